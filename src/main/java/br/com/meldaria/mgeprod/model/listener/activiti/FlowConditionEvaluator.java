/*
 * Decides whether a flow transition may be taken. eval reads the TPRFXT filter rows for the given
 * IDEFX in SEQUENCIA order, builds one FlowFilter per row according to TIPOFILTRO, and evaluates
 * it. Results are grouped by filter type: within a type, one true filter is enough, and across
 * types, every type must be true. The "S" type reads IDIATV and NUAPO from the JapeSession
 * property that AtividadeListener stores before it completes an activity.
 */
package br.com.meldaria.mgeprod.model.listener.activiti;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.filtro.FiltroMP;
import br.com.meldaria.mgeprod.model.filtro.FiltroPA;
import br.com.meldaria.mgeprod.model.filtro.FiltroSQL;
import br.com.meldaria.mgeprod.model.filtro.FiltroSetupWC;
import br.com.meldaria.mgeprod.model.filtro.FlowFilter;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.utils.ActivitiUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;

public class FlowConditionEvaluator implements Serializable {
	
	public FlowConditionEvaluator() {
		super();
	}
	
	public boolean eval(DelegateExecution de, String strIDEFX) throws Exception {
			BigDecimal idefx = null;
			
			String procDefId = de.getProcessDefinitionId();
			BigDecimal idiproc = ControleProcessoHelper.getIDIPROCByIDWFLOW(de.getProcessInstanceId());
			// The process key is the definition id up to its first colon, so "key:3:1234" gives
			// "key"; an id with no colon makes substring throw.
			BigDecimal idproc = ActivitiUtils
					.converteActivitiToSkwProcessId(procDefId.substring(0, procDefId.indexOf(":")));
			// The process instance lookups above run before this check, and a non-numeric strIDEFX
			// ends eval with InvalidParameterException.
			try {
				idefx = new BigDecimal(strIDEFX);
			} catch (NumberFormatException nfe) {
				System.out.println("IDEFX inválido. Deve ser uma string numérica");
				throw new InvalidParameterException("strIDEFX inválido. Deve ser uma string numérica");
			}

		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queFiltrosTransicao = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
		queFiltrosTransicao.appendSql("SELECT * ");
		queFiltrosTransicao.appendSql("FROM TPRFXT ");
		queFiltrosTransicao.appendSql("WHERE IDEFX = :IDEFX ");
		queFiltrosTransicao.appendSql("ORDER BY SEQUENCIA ASC");
		queFiltrosTransicao.setNamedParameter("IDEFX", idefx);
		rs = queFiltrosTransicao.executeQuery();
		FlowFilter filtro = null;
		
		// Resultado acumulado por tipo de filtro: basta um filtro verdadeiro por tipo
		class EvalResult {
			boolean result;
		}
		Map<String, EvalResult> resultByType = new HashMap<String, EvalResult>();
		
		while (rs.next()) {
			BigDecimal sequenciaFxt = rs.getBigDecimal("SEQUENCIA");
			BigDecimal codProdPA = rs.getBigDecimal("CODPRODPA");
			String controlePA = rs.getString("CONTROLEPA");
			BigDecimal codEmp = rs.getBigDecimal("CODEMP");
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
			BigDecimal codProdMP = rs.getBigDecimal("CODPRODMP");
			BigDecimal idefxBase = rs.getBigDecimal("IDEFXBASE");
			String controleMP = rs.getString("CONTROLEMP");
			String tipoFiltro = rs.getString("TIPOFILTRO");
			
			EvalResult evalResult = resultByType.get(tipoFiltro);
			// The first row of a type creates its entry as false, so a type whose rows are all
			// skipped by the PA pre-check still counts as false and makes eval return false.
			if (evalResult == null) {
				resultByType.put(tipoFiltro, evalResult = new EvalResult());
			}
			
			// Once a type is true, its later rows are neither built nor evaluated.
			if (!evalResult.result) {
				if ("E".equals(tipoFiltro)) {
					if (idefxBase != null) {
						filtro = new FiltroMP(sequenciaFxt, idiproc, idefxBase, codProdMP, controleMP, jdbc, idefx);
					}else{
						throw new Exception("IDEFXBASE não informado para filtro do tipo 'E' na transição '"+idefx+"'");
					}
				} else if ("P".equals(tipoFiltro)) {
					if (codProdPA != null) {
						filtro = new FiltroPA(idiproc, codProdPA, controlePA, jdbc);
					}else{
						throw new Exception("CODPRODPA não informado para filtro do tipo 'P' na transição '"+idefx+"'");
					}
				} else {
					// For the remaining types, a row with CODPRODPA first has to pass a PA filter;
					// if that filter fails, the row is skipped and the type's result is left
					// unchanged.
					if (codProdPA != null) {
						FlowFilter filtroPA = new FiltroPA(idiproc, codProdPA, controlePA, jdbc);
						if (!filtroPA.avaliar()) {
							continue;
						}
					}
					
					if ("S".equals(tipoFiltro)) {
						// The session map supplies the current activity instance, so the SQL
						// filter can refer to IDIATV and NUAPO alongside the row's own product,
						// batch, company and location values.
						HashMap<String, BigDecimal> dadosRepo = (HashMap<String, BigDecimal>) JapeSession.getProperty("br.com.meldaria.mgeprod.movimentar.automatico.repositorio");
						
						String querySQL = rs.getString("EXPSQL");
						HashMap<String, Object> queryParams = new HashMap<String, Object>();
						queryParams.put("CODPRODPA", codProdPA);
						queryParams.put("CONTROLEPA", controlePA);
						queryParams.put("CODPRODMP", codProdMP);
						queryParams.put("CONTROLEMP", controleMP);
						queryParams.put("CODEMP", codEmp);
						queryParams.put("CODLOCAL", codLocal);
						queryParams.put("IDPROC", idproc);
						queryParams.put("IDIPROC", idiproc);
						queryParams.put("IDIATV", dadosRepo.get("IDIATV"));
						queryParams.put("NUAPO", dadosRepo.get("NUAPO"));
						filtro = new FiltroSQL(jdbc, querySQL, queryParams);
					} else if ("W".equals(tipoFiltro)) {
						if (idefxBase != null) {
							filtro = new FiltroSetupWC(jdbc, idefxBase, idiproc);
						} else {
							System.out.println("IDEFXBASE não informado para filtro do tipo 'W'.");
							throw new Exception("IDEFXBASE não informado para filtro do tipo 'W'.");
						}
					}
				}
				// Accumulates with OR, so with rows E false, E true, P false the map ends with E
				// true and P false.
				evalResult.result = evalResult.result || filtro.avaliar();
			}
		}
		
		// Combines the types with AND, so the example above returns false; when there are no rows,
		// the map is empty and eval returns true.
		for (EvalResult er:resultByType.values()) {
			if (!er.result) return false;
		}
		
		return true;
		} finally {
			// Runs on every exit, including the exceptions thrown for a missing IDEFXBASE or
			// CODPRODPA.
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(queFiltrosTransicao);
		}
	}
	
}
