/*
 * Builds XML for a process on request. gerarXML reads the processId attribute of the required
 * params element, asks the GeradorXMLActivitiHelper from getInstance to build the XML, and appends
 * the result to the response body. The work runs inside a JapeSession opened first and closed in
 * finally, and any failure is rethrown through MGEModelException.throwMe. setSessionContext stores
 * the context, and the other lifecycle callbacks are empty.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgeprod.model.helper.GeradorXMLActivitiHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GeradorXMLActivitiSPBean implements SessionBean {

    private SessionContext context;
    
    public void gerarXML(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        
        try {

            hnd = JapeSession.open();
            
            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // processId is read from an attribute of params, not from a child element as in the
            // quality-control service.
            BigDecimal processId = XMLUtils.getAttributeAsBigDecimal(element, "processId");
            
            GeradorXMLActivitiHelper helper = GeradorXMLActivitiHelper.getInstance();
            
            ctx.getBodyElement().addContent(helper.buildXML(processId));
            
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
		} finally {
            JapeSession.close(hnd);
        }
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
        context = ctx;
    }
}
