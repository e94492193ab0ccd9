/*
 * Session class for the XML generator. gerarXML comes from GeradorXMLActivitiSPBean, and each
 * lifecycle callback and setSessionContext forward to the superclass, so the context field is set
 * there. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GeradorXMLActivitiSPSession extends GeradorXMLActivitiSPBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    
    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

}
