/*
 * Remote EJB home for the conference service. The constants give its component and global JNDI
 * names, and create returns the remote interface.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConferenciaApontamentoSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/ConferenciaApontamentoSP";
    String JNDI_NAME = "mge/mgeprod/ejb/session/ConferenciaApontamentoSP";

    ConferenciaApontamentoSP create() throws CreateException, RemoteException;
}
