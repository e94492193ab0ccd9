/*
 * EJB home for the sample registration service, giving its component and JNDI lookup names and a
 * create method for its remote interface.
 */
package br.com.meldaria.mgeprod.model.services;

public interface RegistroAmostrasSPHome extends javax.ejb.EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegistroAmostrasSP";

	public static final String JNDI_NAME = "mge/mgeprod/ejb/session/RegistroAmostrasSP";

	public RegistroAmostrasSP create() throws javax.ejb.CreateException,
			java.rmi.RemoteException;
}
