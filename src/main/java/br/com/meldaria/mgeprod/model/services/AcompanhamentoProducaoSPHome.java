/*
 * Home interface whose create returns the AcompanhamentoProducaoSP remote interface; the two
 * constants hold the component-environment name and the global JNDI name under which it is looked
 * up.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: AcompanhamentoProducaoSP
 */
public interface AcompanhamentoProducaoSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/AcompanhamentoProducaoSP";
    String JNDI_NAME = "mge/mgeprod/ejb/session/AcompanhamentoProducaoSP";

    AcompanhamentoProducaoSP create() throws CreateException, RemoteException;
}
