/*
 * Remote home for the production-deviation bean, holding its component and global JNDI names and
 * creating DesvioProducaoSP instances.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DesvioProducaoSPHome extends EJBHome {
	static String COMP_NAME = "java:comp/env/ejb/DesvioProducaoSP";
	static String JNDI_NAME = "mge/mgeprod/ejb/session/DesvioProducaoSP";

	public DesvioProducaoSP create() throws CreateException, RemoteException;
}
