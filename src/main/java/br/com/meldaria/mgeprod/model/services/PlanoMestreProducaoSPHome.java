/*
 * Home interface whose create() returns PlanoMestreProducaoSP references. It exposes both a global
 * JNDI name and a java:comp/env name.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PlanoMestreProducaoSPHome extends EJBHome
{

		public static final String JNDI_NAME = "mge/mgeprod/ejb/session/PlanoMestreProducaoSP";

		public static final String COMP_NAME = "java:comp/env/ejb/PlanoMestreProducaoSP";

		public abstract PlanoMestreProducaoSP create() throws CreateException, RemoteException;

}
