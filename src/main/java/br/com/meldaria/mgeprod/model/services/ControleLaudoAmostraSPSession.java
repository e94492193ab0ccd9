/*
 * Subclass of ControleLaudoAmostraSPBean whose lifecycle callbacks forward to the parent, so the
 * container's session context reaches the field that aprovarLaudos uses on failure; ejbCreate does
 * nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ControleLaudoAmostraSPSession extends ControleLaudoAmostraSPBean implements SessionBean {
	
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}	

	/**
	 * Has no counterpart in the parent and leaves the stored context unchanged.
	 */
	public void unsetSessionContext() {
	}


	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}


	public void ejbCreate() throws CreateException {
	}
}
