/*
 * EJB home for WorkCenterSP, defining its component and JNDI lookup names and a create method
 * returning the remote interface.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface WorkCenterSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/WorkCenterSP";
	
	public static final String JNDI_NAME = "mge/mgeprod/ejb/session/WorkCenterSP";

	public abstract WorkCenterSP create() throws CreateException, RemoteException;
}
