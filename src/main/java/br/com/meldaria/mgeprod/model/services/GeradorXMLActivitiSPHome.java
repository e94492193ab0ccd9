/*
 * Remote home for the XML generator bean, giving its component and global JNDI names and creating
 * GeradorXMLActivitiSP instances.
 */
package br.com.meldaria.mgeprod.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeradorXMLActivitiSPHome extends EJBHome {

    static String COMP_NAME = "java:comp/env/ejb/GeradorXMLActivitiSP";
    static String JNDI_NAME = "mge/mgeprod/ejb/session/GeradorXMLActivitiSP";
    
    public GeradorXMLActivitiSP create() throws CreateException, RemoteException;
    
}
