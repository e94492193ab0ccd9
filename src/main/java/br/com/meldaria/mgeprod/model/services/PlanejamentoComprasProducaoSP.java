/*
 * Declares the remote contract of the PlanejamentoComprasProducaoSP session EJB, reached through
 * its home's create(). Every operation takes one ServiceContext and returns nothing.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PlanejamentoComprasProducaoSP extends EJBObject //NOSONAR
{

		public abstract void buscaPlanejamento(ServiceContext sctx) throws MGEModelException, RemoteException;

		/**
		 * Only buscaPlanejamento declares MGEModelException. This method and the remaining ones
		 * declare java.lang.Exception, which also covers it, so callers need a broad catch.
		 */
		public abstract void getVendasProdutos(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void getMetasPopUp(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void salvaMeta(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void gerarPlanejamentoProducao(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void atualizaLinha(ServiceContext sctx) throws java.lang.Exception, RemoteException;

		public abstract void getLotesProducao(ServiceContext sctx) throws java.lang.Exception, RemoteException;

}
