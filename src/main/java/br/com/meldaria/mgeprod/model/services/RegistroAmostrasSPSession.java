/*
 * Concrete session bean that forwards the container's activate, passivate, remove and
 * setSessionContext callbacks to RegistroAmostrasSPBean, so the stored context reaches its
 * rollback handling. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;

@SuppressWarnings("serial")
public class RegistroAmostrasSPSession extends RegistroAmostrasSPBean implements javax.ejb.SessionBean{
	public void ejbActivate() throws EJBException, java.rmi.RemoteException
	{
		super.ejbActivate();
	}
	public void ejbPassivate() throws EJBException, java.rmi.RemoteException
	{
		super.ejbPassivate();
	}
	public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException
	{
		super.setSessionContext(ctx);
	}
	public void unsetSessionContext()
	{
		//no code
	}
	public void ejbRemove() throws EJBException, java.rmi.RemoteException
	{
		super.ejbRemove();
	}
	
	public void ejbCreate() throws CreateException {
		
	}
}
