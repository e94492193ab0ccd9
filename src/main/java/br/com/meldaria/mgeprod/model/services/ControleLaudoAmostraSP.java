/*
 * Remote EJB interface declaring one operation, aprovarLaudos, which receives its request through
 * a ServiceContext.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ControleLaudoAmostraSP extends EJBObject {

    public void aprovarLaudos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
