/*
 * On the "start" event of a message element, registers a verifier on the current JapeSession. When
 * that session closes, the verifier opens its own session and runs
 * queVerificaExistenciaPIPendente.sql for the element's IDEFX and the process instance. It sends
 * the PI message through ActivitiProcessEngine only when that query returns no row. "end" events
 * do nothing.
 */
package br.com.meldaria.mgeprod.model.listener.activiti;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;

public class MensagemListener implements ExecutionListener {

	// Executado ao fechar a sessão: envia a mensagem ao PI se não houver PI pendente.
	private static class PiMessageEventVerifier implements Runnable {

		private BigDecimal idiproc;
		private String elementId;

		private PiMessageEventVerifier(String elementId, BigDecimal idiproc) {
			super();
			this.elementId = elementId;
			this.idiproc = idiproc;
		}

		@Override
		public void run() {
			JdbcWrapper jdbc = null;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			ResultSet rs = null;
			
			try {
				hnd = JapeSession.open();
				sql = new NativeSql(jdbc);
				
				// O ID do elemento tem o formato "msg_<IDEFX>"
				BigDecimal idefx = new BigDecimal(elementId.substring("msg_".length()));
				sql.loadSql(this.getClass(), "queVerificaExistenciaPIPendente.sql");
				sql.setNamedParameter("IDEFX", idefx);
				
				sql.setNamedParameter("IDIPROCPA", idiproc);
				rs = sql.executeQuery();
	
				// Any returned row means a pending PI exists, and in that case nothing is sent.
				if (!rs.next()) {
					ActivitiProcessEngine.getInstance().sendMessagePI(idefx, idiproc);
				}
			} catch (Exception e) {
				// Errors are printed and not rethrown, so a failure leaves the message unsent
				// without propagating out of run.
				System.out.println(e.getMessage());
				e.printStackTrace();
			}finally{
				// The result set, the NativeSql and the session opened in run are released whether
				// the query succeeded or not.
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				NativeSql.releaseResources(sql);
				JapeSession.close(hnd);
			}
		}

	}

	@Override
	public void notify(DelegateExecution de) throws Exception {
		String processInstanceId = de.getProcessInstanceId();
		String elementId = de.getCurrentActivityId();
		String eventName = de.getEventName();
		if ("start".equals(eventName)) {
			BigDecimal idiproc = ControleProcessoHelper.getIDIPROCByIDWFLOW(processInstanceId);
			aoIniciarMensagem(idiproc, elementId, de.getId());
		} else if ("end".equals(eventName)) {
		}
	}

	private void aoIniciarMensagem(BigDecimal idiproc, String elementId, String executionID) throws Exception {
		// The check is deferred to the close of the current session instead of running inside
		// notify; executionID is not used here.
		JapeSession.getCurrentSession().addCloseListener(new PiMessageEventVerifier(elementId, idiproc));
	}
}
