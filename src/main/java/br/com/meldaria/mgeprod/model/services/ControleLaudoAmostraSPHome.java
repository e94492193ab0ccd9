/*
 * EJB home for the ControleLaudoAmostraSP session, fixing its JNDI and java:comp lookup names and
 * declaring create, which returns a ControleLaudoAmostraSP.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ControleLaudoAmostraSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/mgeprod/ejb/session/ControleLaudoAmostraSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ControleLaudoAmostraSP";
	
	public ControleLaudoAmostraSP create() throws CreateException, RemoteException;	
}
