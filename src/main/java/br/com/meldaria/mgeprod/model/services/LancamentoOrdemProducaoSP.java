/*
 * Declares the remote business contract of the LancamentoOrdemProducaoSP session EJB. A client
 * calls create() on LancamentoOrdemProducaoSPHome, receives this interface, and each call travels
 * over RMI to a bean instance that the container manages. Every operation has the same shape: one
 * ServiceContext argument, no return value, MGEModelException for model failures and
 * RemoteException for transport failures. The interface itself imposes no order between calls.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this a remote component view, which is why each method must list
 * RemoteException. Callers also inherit getEJBHome, getHandle, remove and isIdentical from it.
 */
public interface LancamentoOrdemProducaoSP extends EJBObject {

		/**
		 * Because the method is void, nothing comes back as a return value. A caller learns of
		 * failure only when MGEModelException or RemoteException is thrown.
		 */
		public void lancarOrdensDeProducao(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void atualizarDescricaoLancamentoOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void deletarLancamentoOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getNovoLancamentoOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void editarLancamentoOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getLancamentoOP(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void alterarAtributoProduto(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void alterarAlocacaoWorkCenter(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void alterarTerceiroProcessoProdutivo(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void alterarAtributoProcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getLancamentosOPSalvos(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void removerProcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void removerDependencia(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void removerProduto(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void inserirProduto(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getConfiguracoesEstoque(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getListaMaterialAlternativo(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void getListaExtratoMateriais(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void salvarConfiguracoesEstoque(ServiceContext sctx) throws MGEModelException, RemoteException;

		public void salvarMaterialAlternativo(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * lancarOPPeloItemDoPedido and lancarOrdensDeProducao are separate remote methods with
		 * identical parameters, so the caller selects between them by name alone.
		 */
		public void lancarOPPeloItemDoPedido(ServiceContext sctx) throws MGEModelException,RemoteException;
		
		public void getListaProdutoAcabadoLancamentoOP(ServiceContext sctx) throws MGEModelException,RemoteException;
		
		public void geraNroSerie(ServiceContext sctx) throws MGEModelException,RemoteException;
		
		public void excluirNroSerie(ServiceContext sctx) throws MGEModelException,RemoteException;
		
		/**
		 * The last three operations keep the same signature pattern. Any method added here also
		 * needs a matching public method in the bean class behind
		 * LancamentoOrdemProducaoSPSession, or deployment cannot bind the call.
		 */
		public void incluirNroSerie(ServiceContext sctx) throws MGEModelException,RemoteException;
}
