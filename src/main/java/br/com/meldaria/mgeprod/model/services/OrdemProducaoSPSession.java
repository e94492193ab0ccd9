/*
 * Session bean class for OrdemProducaoSP. It inherits business logic from OrdemProducaoSPBean and
 * only forwards lifecycle callbacks to it.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OrdemProducaoSPSession extends OrdemProducaoSPBean implements SessionBean
{

		public void ejbActivate() throws EJBException, RemoteException
		{
				super.ejbActivate();
		}

		public void ejbPassivate() throws EJBException, RemoteException
		{
				super.ejbPassivate();
		}

		public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
		{
				super.setSessionContext(ctx);
		}

		/**
		 * Intentionally does nothing here; the superclass receives no notice of the context being
		 * unset.
		 */
		public void unsetSessionContext()
		{
		}

		public void ejbRemove() throws EJBException, RemoteException
		{
				super.ejbRemove();
		}

		/**
		 * Empty, so a create() call on the home performs no additional initialisation in this
		 * class.
		 */
		public void ejbCreate() throws CreateException
		{
		}

}
