/*
 * Home interface whose create() yields OrdemProducaoSP references, with a global JNDI name and a
 * java:comp/env name for lookups.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface OrdemProducaoSPHome extends EJBHome
{

		public static final String JNDI_NAME = "mge/mgeprod/ejb/session/OrdemProducaoSP";

		public static final String COMP_NAME = "java:comp/env/ejb/OrdemProducaoSP";

		public abstract OrdemProducaoSP create() throws CreateException, RemoteException;

}
