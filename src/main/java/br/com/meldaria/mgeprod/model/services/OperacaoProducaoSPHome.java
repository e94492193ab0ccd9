/*
 * Home interface whose create() hands out OperacaoProducaoSP references. JNDI_NAME is the global
 * lookup name and COMP_NAME the java:comp/env one.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface OperacaoProducaoSPHome extends EJBHome
{

		public static final String JNDI_NAME = "mge/mgeprod/ejb/session/OperacaoProducaoSP";
		public static final String COMP_NAME = "java:comp/env/ejb/OperacaoProducaoSP";

		public abstract OperacaoProducaoSP create() throws CreateException, RemoteException;

}
