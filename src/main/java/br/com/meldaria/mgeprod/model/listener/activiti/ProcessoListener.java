/*
 * Reacts to Activiti execution events, and only on the "end" event, closing the finished process
 * instance and passing its completion up to parent processes. notify resolves the internal process
 * id from the workflow instance id. aoTerminarProcesso then opens one JdbcWrapper from the DWF
 * facade and uses it for three steps in order: record the end timestamp, message parent event
 * waits whose items are all finished, and start parent production orders whose items are all
 * finished. Errors in the messaging step are printed and swallowed. Errors while starting parents
 * are rethrown to the engine.
 */
package br.com.meldaria.mgeprod.model.listener.activiti;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;

public class ProcessoListener implements ExecutionListener {

	@Override
	public void notify(DelegateExecution de) throws Exception {
		
		String processInstanceId = de.getProcessInstanceId();
		String eventName = de.getEventName();
		
		if ("end".equals(eventName)) { // finalização do processo
			// Captured at event time, before any database work, so the recorded end does not
			// include the time the propagation queries take.
			Timestamp endTimestamp = TimeUtils.getNow();
			BigDecimal idiproc = ControleProcessoHelper.getIDIPROCByIDWFLOW(processInstanceId);
			aoTerminarProcesso(idiproc, processInstanceId, endTimestamp);
		}
	}

	private void aoTerminarProcesso(BigDecimal idiproc, String idExecWflow, Timestamp endTimestamp) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		
		ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
		// The end is recorded first, on the same connection the two following lookups use.
		cph.registraFimDeProcesso(idiproc, endTimestamp);
		enviarMensagensEventoEsperaPI(idiproc, jdbc);
		iniciarProcesosPai(idiproc, idExecWflow, dwfEntityFacade, jdbc);
	}

	/**
	 * Groups the rows of queBuscaEventosAguardarPI.sql by (IDIPROCPA, IDEFX), collecting each
	 * waiting item's (CODPRODPI, CONTROLEPI) pair. For each group it sends the event message only
	 * if no item still has a child process with status other than 'F' under that parent.
	 * Exceptions are printed and not propagated, so the caller still goes on to
	 * iniciarProcesosPai.
	 */
	private void enviarMensagensEventoEsperaPI(BigDecimal idiprocFinalizado, JdbcWrapper jdbc) {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "queBuscaEventosAguardarPI.sql");
			sql.setNamedParameter("IDIPROCPI", idiprocFinalizado);
			rs = sql.executeQuery();
			// Necesário controlar a IDIPROCPA pois pode ter multi instância no
			// subprocesso.
			HashMap<Pair<BigDecimal, BigDecimal>, ArrayList<Pair<BigDecimal, String>>> listaDePIPorEvento = new HashMap<Pair<BigDecimal, BigDecimal>, ArrayList<Pair<BigDecimal, String>>>();
			while (rs.next()) {
				BigDecimal idiprocPA = rs.getBigDecimal("IDIPROCPA");
				BigDecimal idefx = rs.getBigDecimal("IDEFX");
				BigDecimal codprodPI = rs.getBigDecimal("CODPRODPI");
				String controlePI = rs.getString("CONTROLEPI");

				Pair<BigDecimal, BigDecimal> eventoProcesso = new Pair<BigDecimal, BigDecimal>(idiprocPA, idefx);
				Pair<BigDecimal, String> produtoControle = new Pair<BigDecimal, String>(codprodPI, controlePI);
				
				ArrayList<Pair<BigDecimal, String>> listaDePI = null;
				if(listaDePIPorEvento.containsKey(eventoProcesso)) {
					listaDePI = listaDePIPorEvento.get(eventoProcesso);
				}else {
					listaDePI = new ArrayList<Pair<BigDecimal,String>>();					
				}
				listaDePI.add(produtoControle);
				// Putting back an existing list is harmless; for a new key this stores the list
				// just created.
				listaDePIPorEvento.put(eventoProcesso, listaDePI);
			}
			// The first result set is closed here because rs and sql are reused for the per-item
			// queries below.
			rs.close();
			
			for(Map.Entry<Pair<BigDecimal, BigDecimal>, ArrayList<Pair<BigDecimal, String>>> entry : listaDePIPorEvento.entrySet()) {
				BigDecimal idEfxEvento = entry.getKey().getRight();
				BigDecimal idIProcPA = entry.getKey().getLeft();
				ArrayList<Pair<BigDecimal, String>> listaDePI = entry.getValue();
				boolean resultWaitPI = true;
				
				for(Pair<BigDecimal, String> pair : listaDePI) {
					// Builds the "product,control" text compared against the concatenation in the
					// WHERE clause, where a null CONTROLEPI is replaced by a blank.
					String auxiliarInClause = pair.getLeft().toString() + "," + ComercialUtils.trimControleEstoque(pair.getRight().toString());
					String sqlString = "SELECT IDEP.IDIPROCPI " + 
							"	FROM TPRIDEP IDEP " + 
							"	JOIN TPRIPROC IPROC "
							+ "ON (IDEP.IDIPROCPI = IPROC.IDIPROC)"
							+ " WHERE IDIPROCPA = :IDIPROCPA " + 
							"	AND IPROC.STATUSPROC != 'F' " + 
							"	AND (concatstr( convertToVarchar(CODPRODPI) , ',' , nullValue(CONTROLEPI,' ')) = ?) ";
					
					// The previous statement is released before each new one, and the cache id set
					// below lets every iteration reuse one prepared statement.
					rs.close();
					NativeSql.releaseResources(sql);
					sql = new NativeSql(jdbc);
			        sql.setReuseStatements(true);
			        sql.setIdStatementFromCache("ProcessoListener_enviarMensagensEventoEsperaPI");
					sql.appendSql(sqlString);
					sql.setNamedParameter("IDIPROCPA", idIProcPA);
					sql.addParameter(auxiliarInClause);
					rs = sql.executeQuery();
					// The flag stays true only while every item query returns no rows. For
					// example, with two items, if the second finds an unfinished child, true &
					// false gives false and that event is not messaged.
					resultWaitPI &= !rs.next();
				}

				if(resultWaitPI) {
					ActivitiProcessEngine.getInstance().sendMessagePI(idEfxEvento, idIProcPA);
				}
			}
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} finally {
			// Closes whatever the last iteration left open; errors here are only printed.
			try {
				if (rs != null) {
					rs.close();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * método inicializa todos os PA_PRODUCAO que estão aguardando os PIs
	 * @param idiproc
	 * @param jdbc
	 * @param idExecWflow
	 * @throws Exception
	 */
	private void iniciarProcesosPai(BigDecimal idiproc, String idExecWflow, EntityFacade dwfEntityFacade, JdbcWrapper jdbc)
			throws Exception {

		// Walks the rows as a control break on IDIPROCPA, so it needs the query to return each
		// parent's rows next to each other. A parent is started only when every one of its rows
		// has PIFINALIZADO = 'S'.
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "queBuscaProcessosAguardandoPI.sql");
			sql.setNamedParameter("IDIPROCPI", idiproc);
			rs = sql.executeQuery();
			if (rs.next()) {
				// Necesário controlar a IDIPROCPA pois pode ter multi instância no
				// subprocesso.
				BigDecimal idiprocPAAtual = null;
				boolean iniciarPA = false;

				ControleProcessoHelper controleProcessoHelper = new ControleProcessoHelper(jdbc);
				do {
					BigDecimal idiprocpa = rs.getBigDecimal("IDIPROCPA");
					boolean piFinalizado = "S".equals(rs.getString("PIFINALIZADO"));

					// A new parent value closes the previous group: that group is started if all
					// its rows were finished, and tracking restarts from this row.
					if (idiprocPAAtual == null || !idiprocPAAtual.equals(idiprocpa)) {
						if (idiprocPAAtual != null) {
							if (iniciarPA) {
								controleProcessoHelper.iniciaOrdemDeProducao(idiprocPAAtual);
							}
						}
						idiprocPAAtual = idiprocpa;
						iniciarPA = piFinalizado;
					} else {
						// Once a row of the group is unfinished the flag stays false. Example:
						// rows (P1,S), (P1,N), (P2,S) leave P1 unstarted and start P2 after the
						// loop.
						if (iniciarPA) {
							iniciarPA = piFinalizado;
						}
					}
				} while (rs.next());

				// The last group has no following row to trigger the flush, so it is handled here.
				if (idiprocPAAtual != null && iniciarPA) {
					controleProcessoHelper.iniciaOrdemDeProducao(idiprocPAAtual);
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Rethrown after logging, unlike the messaging step, so the end listener fails when a
			// parent cannot be started.
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
		}
	}
	
}
