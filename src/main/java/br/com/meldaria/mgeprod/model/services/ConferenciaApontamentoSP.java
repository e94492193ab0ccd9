/*
 * Remote EJB interface declaring five operations, each taking a ServiceContext and returning
 * nothing, so any result has to travel in that context's response body. Callers must handle
 * MGEModelException as well as the RemoteException of the remote call.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: ConferenciaApontamentoSP
 */
public interface ConferenciaApontamentoSP extends EJBObject {
    void getStatusConferencia(ServiceContext ctxConferencia) throws MGEModelException, RemoteException;

    void finalizarConferencia(ServiceContext ctxConferencia) throws MGEModelException, RemoteException;

    void registrarProdutoConferenciaManual(ServiceContext ctxConferencia) throws MGEModelException, RemoteException;

    void registrarProdutoConferenciaCodBarras(ServiceContext ctxConferencia) throws MGEModelException, RemoteException;

    void getProdutoConferencia(ServiceContext ctxConferencia) throws MGEModelException, RemoteException;
}
