package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeprod.model.helper.WorkCenterHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class WorkCenterSPBean implements SessionBean {

	private SessionContext context;

	/**
	 * Fila de operações do centro de trabalho. Requisição JSON {"codwcp": n, "resourceID": tela};
	 * resposta {"acesso": pode alterar o centro de trabalho, "fila": [...], "cargaHoraria": [...]}.
	 */
	public void buildFilaOperacaoWC(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			ctx.setJsonResponse(buildFila(dwfFacade, jdbc, JsonUtils.getBigDecimal(requestBody, "codwcp"), JsonUtils.getString(requestBody, "resourceID")));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grava a ordem da fila como prioridade (1..n) das atividades no centro de trabalho.
	 * Requisição {"codwcp": n, "resourceID": tela, "fila": [registros da fila na nova ordem]};
	 * responde a fila montada de novo, como buildFilaOperacaoWC.
	 */
	public void salvarPrioridadeFilaWC(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			WorkCenterHelper.getInstance(dwfFacade, jdbc).alterOrderPrioridadeAtividade(requestBody.getAsJsonArray("fila"));

			ctx.setJsonResponse(buildFila(dwfFacade, jdbc, JsonUtils.getBigDecimal(requestBody, "codwcp"), JsonUtils.getString(requestBody, "resourceID")));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The helper keeps its lists between calls, so each build takes a fresh instance; the work
	 * schedule is read from the same instance after the queue has loaded it.
	 */
	private JsonObject buildFila(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codWcp, String resourceId) throws Exception {
		WorkCenterHelper helper = WorkCenterHelper.getInstance(dwfFacade, jdbc);
		JsonObject response = helper.getAcessoEspecialAlterWC(resourceId);
		response.add("fila", helper.getRecordsAllFilaOperacao(codWcp));
		response.add("cargaHoraria", helper.getCargaHorariaJson(codWcp));
		return response;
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
