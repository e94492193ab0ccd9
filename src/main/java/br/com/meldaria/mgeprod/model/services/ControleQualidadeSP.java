/*
 * Remote EJB interface for a quality-control service with eight operations covering workflow
 * start, sample generation, sample approval, report conclusion and several lookups. Each takes the
 * request's ServiceContext, returns nothing, and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ControleQualidadeSP extends EJBObject{
	public void iniciarFluxo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarAmostras(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void aprovarReprovarAmostras(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void concluirLaudo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscarTiposAmostrasProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscarDadosLaudosAmostras(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void verificaEventoCtrleQualiddETarefaAmostrgm(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscarPadroesClassificacao(ServiceContext ctx) throws MGEModelException, RemoteException;
}
