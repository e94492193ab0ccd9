package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class WorkCenterSPBean implements SessionBean {

	private SessionContext context;

	public void buildFilaOperacaoWC(ServiceContext ctx) throws Exception {
		// issue 10
	}

	public void salvarPrioridadeFilaWC(ServiceContext ctx) throws Exception {
		// issue 10
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
