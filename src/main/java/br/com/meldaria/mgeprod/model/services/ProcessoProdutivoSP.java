/*
 * Declares the remote contract of the ProcessoProdutivoSP session EJB, obtained from
 * ProcessoProdutivoSPHome.create(). It groups operations that add, update and remove elements,
 * events, lanes, gateways and transitions, plus calls that initialise, validate, publish and
 * duplicate a diagram. Every method takes a single ServiceContext, returns void and declares
 * MGEModelException and RemoteException. Any required order, such as validating before publishing,
 * is not expressed in these signatures.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ProcessoProdutivoSP extends EJBObject //NOSONAR
{

		/**
		 * The adicionar... methods each handle one kind of diagram item through separate remote
		 * calls, so adding several kinds means several round trips.
		 */
		public abstract void adicionarElemento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void adicionarEvento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void adicionarLanes(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void adicionarGateway(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void atualizarTamanhoLanes(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void atualizarElemento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void atualizarEvento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void adicionarTransicao(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * Each removal is its own call with no batch variant here. Removing several items
		 * therefore costs one remote call per item type.
		 */
		public abstract void removerElemento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void removerEvento(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void removerGateway(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void removerTransicao(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * inicializaDiagrama, validarDiagrama and publicarDiagrama are independent entry points.
		 * Nothing here stops publicarDiagrama from being called without a prior validarDiagrama.
		 */
		public abstract void inicializaDiagrama(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getMateriasPrimas(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getSubprodutos(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void publicarDiagrama(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void validarDiagrama(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getProdutosPAProcesso(ServiceContext sctx) throws MGEModelException, RemoteException;

		public abstract void getControlesProdutoPAProcesso(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		/**
		 * duplicarProcessoProdutivo and validaVersionamentoPA follow the same
		 * single-ServiceContext, void pattern as the rest.
		 */
		public abstract void duplicarProcessoProdutivo(ServiceContext sctx) throws MGEModelException,
				RemoteException;

		public abstract void validaVersionamentoPA(ServiceContext sctx) throws MGEModelException,RemoteException;

}
