/*
 * Declares the remote contract of the RegistroAmostrasSP session EJB. Both of its operations take
 * one ServiceContext, return void and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RegistroAmostrasSP extends EJBObject
{

		public abstract void desmembrar(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void aprovarReprovarAmostra(ServiceContext sctx) throws MGEModelException, RemoteException;

}
