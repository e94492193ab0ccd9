/*
 * Remote interface of the session bean implemented by AcompanhamentoProducaoSPBean. Each method
 * receives a ServiceContext, reads its request body and writes any result into the response body
 * instead of returning a value. Business failures arrive as MGEModelException and transport
 * failures as RemoteException.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: AcompanhamentoProducaoSP
 */
public interface AcompanhamentoProducaoSP extends EJBObject {
    void buscaPlanejamentos(ServiceContext ctx) throws MGEModelException, RemoteException;

    void buscaEtapasPlanejamentos(ServiceContext ctx) throws MGEModelException, RemoteException;

    void finalizarEtapa(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void reabrirEtapa(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void concluirPlanejamento(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void gerarProducoes(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void buscaInsumos(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void buscaPedidosInsumoProducao(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void cancelarProducao(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    void cancelarPlanejamento(ServiceContext ctxacomp) throws MGEModelException, RemoteException;

    /**
     * Changes the quantity only while the plan is still before production; a different quantity
     * also regenerates the plan's purchase requisitions.
     */
    void salvarAcompanhamento(ServiceContext ctx) throws MGEModelException, RemoteException;
}
