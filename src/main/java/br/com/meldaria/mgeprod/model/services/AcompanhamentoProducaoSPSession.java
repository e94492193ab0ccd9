/*
 * Container-facing subclass of AcompanhamentoProducaoSPBean that forwards ejbActivate,
 * ejbPassivate, setSessionContext and ejbRemove to the parent's methods. Forwarding
 * setSessionContext is what fills the parent's private context field that the rollback path reads.
 * ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AcompanhamentoProducaoSPSession extends AcompanhamentoProducaoSPBean implements SessionBean {
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}
