package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OrdemProducaoSPBean implements SessionBean {

	private SessionContext context;

	public void salvarPrioridades(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void inicializarOrdens(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void cancelarOrdens(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void suspenderOrdens(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void getPAdeProcesso(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void getAmostras(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void getSomaNotasProducao(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void substituirProduto(ServiceContext ctx) throws Exception {
		// issue 8
	}

	public void redimensionarLote(ServiceContext ctx) throws Exception {
		// issue 8
	}

	public void removerOperacoesEstoque(ServiceContext ctx) throws Exception {
		// issue 8
	}

	public void editarLote(ServiceContext ctx) throws Exception {
		// issue 8
	}

	public void salvarDependenciaEntreOps(ServiceContext ctx) throws Exception {
		// issue 8
	}

	public void getProdutoAcabadoParaOrdem(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void getMateriaPrimaParaPA(ServiceContext ctx) throws MGEModelException {
		// issue 8
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
