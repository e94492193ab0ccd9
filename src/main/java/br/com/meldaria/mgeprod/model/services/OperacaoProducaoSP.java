/*
 * Declares the remote contract of the OperacaoProducaoSP session EJB, which callers obtain from
 * OperacaoProducaoSPHome.create(). Each operation receives a single ServiceContext and returns
 * void. Problems therefore reach the caller only as MGEModelException or RemoteException. Writing
 * "abstract" on the interface and its methods is redundant in Java: interface methods are
 * implicitly public and abstract, so these modifiers change nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * As an EJBObject subtype this is a remote view. Arguments are passed by value across the call, so
 * a ServiceContext handed in must be serializable for the call to succeed.
 */
public abstract interface OperacaoProducaoSP extends EJBObject
{

		/**
		 * The four activity-instance calls (accept, reject, start, finish) share one signature.
		 * Nothing in this interface enforces an order between them.
		 */
		public abstract void aceitarInstanciaAtividades(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void rejeitarInstanciaAtividades(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void iniciarInstanciaAtividades(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void finalizarInstanciaAtividades(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void liberarCentroDeTrabalho(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void carregaExecucaoApontamentoTotem(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void registrarApontamentoTotem(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void verificaBalanca(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getCasasDecimais(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void podeEditarPesagem(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void criarApontamento(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * getProdutosInclusaoApontamentoTotem and getProdutosInclusaoApontamento are distinct
		 * methods, not overloads. Both take only a ServiceContext, so Java could not tell them
		 * apart by their parameters anyway.
		 */
		public abstract void getProdutosInclusaoApontamentoTotem(ServiceContext sctx) throws MGEModelException,RemoteException;

		public abstract void getSubprodutosDePA(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void getMateriasPrimasESubProdutosDePA(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getProdutosInclusaoApontamento(ServiceContext sctx) throws MGEModelException,RemoteException;

		public abstract void incluirPAEmApontamento(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * incluirPesagem, removePesoApontado, removePesosApontados, alterarPesagem and
		 * getPesosApontados each have an ...SP twin with an identical signature. The contract
		 * gives no distinction between the members of each pair beyond the name.
		 */
		public abstract void incluirPesagem(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void incluirPesagemSP(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void removePesoApontado(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void removePesoApontadoSP(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void removePesosApontados(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void removePesosApontadosSP(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void alterarPesagem(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void alterarPesagemSP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void confirmarApontamento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void iniciaCicloControleQualidade(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void transferirParcial(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getDadosTransferenciaParcial(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void validarCodVol(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void loginApontamento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getQuantidadeApontada(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getPesosApontados(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void getPesosApontadosSP(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void unidadeAlternativaProdutoMP(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		/**
		 * alterarWorkCenter and alterarWorkCenterTelaFilaOperacoes likewise share one signature,
		 * so the caller picks the behaviour by method name alone.
		 */
		public abstract void alterarWorkCenter(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void alterarWorkCenterTelaFilaOperacoes(ServiceContext sctx) throws MGEModelException, RemoteException;
		
		public abstract void incluirNroSerieMP(ServiceContext sctx) throws MGEModelException,RemoteException;
		
		/**
		 * excluirNroSerie is also declared on LancamentoOrdemProducaoSP. The two are separate
		 * remote methods on different beans and are resolved independently.
		 */
		public abstract void excluirNroSerie(ServiceContext sctx) throws MGEModelException,RemoteException;
		
}
