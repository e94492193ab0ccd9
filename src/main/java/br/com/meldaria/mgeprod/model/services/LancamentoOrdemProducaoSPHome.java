/*
 * Home interface that clients look up by name; calling create() on it returns a
 * LancamentoOrdemProducaoSP remote reference.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface LancamentoOrdemProducaoSPHome extends EJBHome
{

		public static final String JNDI_NAME = "mge/mgeprod/ejb/session/LancamentoOrdemProducaoSP";
		/**
		 * Name relative to the component's java:comp/env environment, as opposed to the global
		 * JNDI_NAME above.
		 */
		public static final String COMP_NAME = "java:comp/env/ejb/LancamentoOrdemProducaoSP";

		public abstract LancamentoOrdemProducaoSP create() throws CreateException, RemoteException;

}
