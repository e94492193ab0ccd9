/*
 * Fills calculated deviation fields on each loaded production-order record from the first row of a
 * native SQL query. The constructor opens a JDBC session on the DWF facade and prepares the query
 * once. beforeLoadRecord then runs the query for each record, using that record's IDIPROC and
 * values read from the session. afterResult closes the session and releases the query, so it has
 * to come after every record load.
 */
package br.com.meldaria.mgeprod.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.services.DesvioProducaoSPBean;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class DesvioProducaoPAOrdemProducaoMP extends CRUDServiceListenerAdapter {
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * The wrapper comes from the DWF facade when the object is built, and the query shares it for
	 * as long as the listener lives.
	 */
	private JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
	
	private NativeSql queBuscaDesviosOP;
	
	public DesvioProducaoPAOrdemProducaoMP() throws Exception {
		jdbc.openSession();
		queBuscaDesviosOP = new NativeSql(jdbc, DesvioProducaoSPBean.class, "DesvioProducaoSPBean_queBuscaOPsPAabaMP.sql");
		// Statements are reused so that one prepared query serves every record loaded before
		// afterResult.
		queBuscaDesviosOP.setReuseStatements(true);
	}

	public void beforeLoadRecord(DynamicVO opVO) throws Exception {

		// This is enabled before any setProperty below, because those calls write values computed
		// by the query rather than loaded fields.
		opVO.setAceptTransientProperties(true);
		
		// Seta o valor do parâmetro IDIPROC a partir do registro carregado
		ProducaoUtils.insertNamedParameter(queBuscaDesviosOP, "IDIPROC", opVO.getProperty("IDIPROC"));
		
		// TIPOCUSTO, COMPOSICAO, CODPRODPA and CONTROLEPA are read from the current JapeSession,
		// so whoever calls the service must set them.
		String custo = JapeSession.getPropertyAsString("TIPOCUSTO");
		
		String composicao = JapeSession.getPropertyAsString("COMPOSICAO");
		
		BigDecimal codProdPA = JapeSession.getPropertyAsBigDecimal("CODPRODPA");
		
		String controlePA = JapeSession.getPropertyAsString("CONTROLEPA");
		
		ProducaoUtils.insertNamedParameter(queBuscaDesviosOP, "CODPRODPA", codProdPA);
			
		ProducaoUtils.insertNamedParameter(queBuscaDesviosOP, "CONTROLEPA", controlePA);
		
		// A cost type of "R" selects CUSGER, while any other value, including null, selects
		// CUSREP.
		StringUtils.replaceString("$TIPOCUSTO", "R".equals(custo) ? "CUSGER" : "CUSREP", queBuscaDesviosOP.getSqlBuf()); 
		
		// A composition of "N" turns the placeholder into a LEFT join, and any other value,
		// including null, gives an INNER join.
		StringUtils.replaceString("$JOIN_CONSIDERA_FORMULA", "N".equals(composicao) ? "LEFT" : "INNER", queBuscaDesviosOP.getSqlBuf());
		
		ResultSet rsetDesviosOP = queBuscaDesviosOP.executeQuery(); 
		
		// Only the first row is read, and when there is no row the deviation properties stay unset
		// on the VO.
		if (rsetDesviosOP.next()) {
	
			opVO.setProperty("QTDPREVISTA", rsetDesviosOP.getBigDecimal("QTDPREVISTA"));
			
			opVO.setProperty("QTDCONSUMO", rsetDesviosOP.getBigDecimal("QTDCONSUMO"));
			
			opVO.setProperty("QTDDESVIO", rsetDesviosOP.getBigDecimal("QTDDESVIO"));
			
			opVO.setProperty("CUSDESVIO", rsetDesviosOP.getBigDecimal("CUSDESVIO"));

			opVO.setProperty("PERCDESVIO", rsetDesviosOP.getBigDecimal("PERCDESVIO"));

		}
		
		// The result set is closed for each record, while the statement stays open for reuse.
		JdbcUtils.closeResultSet(rsetDesviosOP);
		
	}
	
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper.closeSession(jdbc);
		NativeSql.releaseResources(queBuscaDesviosOP);
	}

}
