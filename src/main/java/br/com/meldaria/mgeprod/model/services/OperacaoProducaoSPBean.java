package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OperacaoProducaoSPBean implements SessionBean {

	private SessionContext context;

	public void aceitarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void rejeitarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void iniciarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void finalizarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void liberarCentroDeTrabalho(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void carregaExecucaoApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void registrarApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void verificaBalanca(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getCasasDecimais(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void podeEditarPesagem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void criarApontamento(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getProdutosInclusaoApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getSubprodutosDePA(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getMateriasPrimasESubProdutosDePA(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getProdutosInclusaoApontamento(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void incluirPAEmApontamento(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void incluirPesagem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void incluirPesagemSP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void removePesoApontado(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void removePesoApontadoSP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void removePesosApontados(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void removePesosApontadosSP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void alterarPesagem(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void alterarPesagemSP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void confirmarApontamento(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void iniciaCicloControleQualidade(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void transferirParcial(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getDadosTransferenciaParcial(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void validarCodVol(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void loginApontamento(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getQuantidadeApontada(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getPesosApontados(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void getPesosApontadosSP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void unidadeAlternativaProdutoMP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void alterarWorkCenter(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void alterarWorkCenterTelaFilaOperacoes(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void incluirNroSerieMP(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	public void excluirNroSerie(ServiceContext ctx) throws MGEModelException {
		// issue 9
	}

	/** Alocação em aberto (HistoricoWorkCenterAtividade) do work center na instância de atividade, ou null. */
	public DynamicVO buscaHistoricoWCVO(EntityFacade dwfEntityFacade, BigDecimal codwcp, BigDecimal idiproc, BigDecimal idiatv) throws Exception {
		return null; // issue 9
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
