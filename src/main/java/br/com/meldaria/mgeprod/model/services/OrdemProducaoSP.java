/*
 * Declares the remote contract of the OrdemProducaoSP session EJB, obtained through
 * OrdemProducaoSPHome.create(). Every method takes one ServiceContext and returns void. The
 * declared checked exceptions differ across the methods, which affects how callers must handle
 * them.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface OrdemProducaoSP extends EJBObject
{

		public abstract void salvarPrioridades(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void inicializarOrdens(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void cancelarOrdens(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void suspenderOrdens(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getPAdeProcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getAmostras(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getSomaNotasProducao(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * From substituirProduto through salvarDependenciaEntreOps, the methods declare
		 * java.lang.Exception instead of MGEModelException. Callers must therefore catch or
		 * rethrow any checked exception, not only the model one. The last two methods return to
		 * MGEModelException.
		 */
		public abstract void substituirProduto(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void redimensionarLote(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void removerOperacoesEstoque(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void editarLote(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void salvarDependenciaEntreOps(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void getProdutoAcabadoParaOrdem(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getMateriaPrimaParaPA(ServiceContext sctx) throws MGEModelException, RemoteException;

}
