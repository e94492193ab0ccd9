/*
 * Remote EJB interface with two work-center operations, each taking a ServiceContext that carries
 * the request and receives the response.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface WorkCenterSP extends EJBObject {
	
	public abstract void buildFilaOperacaoWC(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	public abstract void salvarPrioridadeFilaWC(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
