/*
 * Adapts WorkCenterSPBean to the EJB SessionBean contract by forwarding activation, passivation,
 * context setup and removal to the superclass.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class WorkCenterSPSession extends br.com.meldaria.mgeprod.model.services.WorkCenterSPBean implements SessionBean 
{	
	public void 	ejbActivate()   				throws EJBException, RemoteException { super.ejbActivate();   }
	public void 	ejbPassivate()  				throws EJBException, RemoteException { super.ejbPassivate();  }
	public void 	setSessionContext(SessionContext ctx)	throws EJBException, RemoteException { super.setSessionContext(ctx); }
	/**
	 * Empty and not forwarded, unlike the other lifecycle methods, so the superclass is not told
	 * when the context is dropped.
	 */
	public void 	unsetSessionContext()                 			   			     { }
	public void 	ejbRemove()                     	throws EJBException, RemoteException { super.ejbRemove();     }
	/**
	 * Does no setup here; under the EJB lifecycle the container calls it after setSessionContext.
	 */
	public void 	ejbCreate()                          	     	throws CreateException { }

}
