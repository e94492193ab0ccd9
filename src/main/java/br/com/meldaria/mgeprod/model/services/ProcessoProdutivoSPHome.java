/*
 * Home interface whose create() returns ProcessoProdutivoSP references. JNDI_NAME is the global
 * name and COMP_NAME the java:comp/env one.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ProcessoProdutivoSPHome extends EJBHome //NOSONAR
{

		public static final String JNDI_NAME = "mge/mgeprod/ejb/session/ProcessoProdutivoSP";

		public static final String COMP_NAME = "java:comp/env/ejb/ProcessoProdutivoSP";

		public abstract ProcessoProdutivoSP create() throws CreateException, RemoteException;

}
