/*
 * Remote interface for the production-deviation service. It declares nine operations:
 * loadGraficoDesvio plus eight loads over MP, PA and OP and their pairings. Each takes only a
 * ServiceContext and returns nothing, so any data reaches the caller through that context. Each
 * may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DesvioProducaoSP extends EJBObject {
	
	public void loadDesvioMP(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadDesvioPA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadGraficoDesvio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadDesvioPA_MP(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadDesvioMP_PA(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void loadDesvioMP_OP(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadDesvioPA_OP(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadDesvioOP_PA(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void loadDesvioOP_MP(ServiceContext ctx) throws MGEModelException, RemoteException;

}
