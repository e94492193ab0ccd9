/*
 * Declares the remote contract of the PlanoMestreProducaoSP session EJB, obtained through
 * PlanoMestreProducaoSPHome.create(). Each of its operations takes one ServiceContext, returns
 * void and declares MGEModelException and RemoteException. Callers therefore handle one exception
 * pair for every call, and receive no return value from any of them.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PlanoMestreProducaoSP extends EJBObject
{

		public abstract void reprocessarMPS(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void inserirProdutoMPS(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * executarMRP, gerarOP and gerarNecessidadeDeCompra are separate calls. The interface does
		 * not chain them, so a caller wanting several must invoke each one itself.
		 */
		public abstract void executarMRP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void gerarOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void gerarNecessidadeDeCompra(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void fixarDesafixar(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * salvarPrioridade and salvarPrioridadeOrdensProducao have identical parameters and differ
		 * only by name, so neither can be an overload of the other.
		 */
		public abstract void salvarPrioridade(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getOrdensParaProgramacao(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void gerarOPProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * gerarProgramacao, gerarProgramacaoInicial, confirmarProgramacao, salvarProgramacao,
		 * removerProgramacao and refazerProgramacao form one family. Their call order is not fixed
		 * by this interface.
		 */
		public abstract void gerarProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void gerarProgramacaoInicial(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void confirmarProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void salvarPrioridadeOrdensProducao(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void salvarProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void removerProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void refazerProgramacao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void buscarInformacaoAtividade(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		/**
		 * alterarStatusOP follows the same pattern: one ServiceContext in, no result returned.
		 */
		public abstract void alterarStatusOP(ServiceContext sctx) throws MGEModelException, RemoteException;

}
