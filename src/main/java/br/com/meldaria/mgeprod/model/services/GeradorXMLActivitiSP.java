/*
 * Remote interface exposing gerarXML, which takes a ServiceContext and may throw MGEModelException
 * or RemoteException.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeradorXMLActivitiSP extends EJBObject {
	
	public void gerarXML(ServiceContext ctx) throws MGEModelException, RemoteException;

}
