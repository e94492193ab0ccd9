/*
 * Fills finished-product deviation and cost fields on each loaded production-order record from the
 * first row of a native SQL query. The constructor opens a JDBC session on the DWF facade and
 * prepares the query once. beforeLoadRecord binds the record's IDIPROC, adjusts the SQL from
 * session properties and copies the columns onto the VO. afterResult closes the session and
 * releases the query, so it must follow all record loads.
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

import java.sql.ResultSet;
import java.util.Collection;

public class DesvioProducaoPAOrdemProducaoPA extends CRUDServiceListenerAdapter {
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
	
	private NativeSql queBuscaDesviosOP;
	
	public DesvioProducaoPAOrdemProducaoPA() throws Exception {
		jdbc.openSession();
		queBuscaDesviosOP = new NativeSql(jdbc, DesvioProducaoSPBean.class, "DesvioProducaoSPBean_queBuscaOPsPAabaPA.sql");
		// Statements are reused so that the one prepared query is executed again for every record
		// in the listing.
		queBuscaDesviosOP.setReuseStatements(true);
	}

	public void beforeLoadRecord(DynamicVO opVO) throws Exception {

		// This is enabled before the setProperty calls below, because they store values computed
		// by the query, not loaded fields.
		opVO.setAceptTransientProperties(true);
		
		// Seta o valor do parâmetro IDIPROC a partir do registro carregado
		ProducaoUtils.insertNamedParameter(queBuscaDesviosOP, "IDIPROC", opVO.getProperty("IDIPROC"));
		
		// TIPOCUSTO and COMPOSICAO come from the current JapeSession and must be set by the
		// service caller.
		String custo = JapeSession.getPropertyAsString("TIPOCUSTO");
		
		String composicao = JapeSession.getPropertyAsString("COMPOSICAO");
		
		// A cost type of "R" selects CUSGER, and any other value, including null, selects CUSREP.
		StringUtils.replaceString("$TIPOCUSTO", "R".equals(custo) ? "CUSGER" : "CUSREP", queBuscaDesviosOP.getSqlBuf()); 
		
		// A composition of "N" produces a LEFT join, and anything else, including null, produces
		// an INNER join.
		StringUtils.replaceString("$JOIN_CONSIDERA_FORMULA", "N".equals(composicao) ? "LEFT" : "INNER", queBuscaDesviosOP.getSqlBuf());

		ResultSet rsetDesviosOP = queBuscaDesviosOP.executeQuery(); 
		
		// Only the first row is used, so when the query returns nothing all eight properties stay
		// unset.
		if (rsetDesviosOP.next()) {
	
			opVO.setProperty("QTDPREVISTA", rsetDesviosOP.getBigDecimal("QTDPREVISTA"));
			
			opVO.setProperty("QTDPRODUZIDA", rsetDesviosOP.getBigDecimal("QTDPRODUZIDA"));
			
			opVO.setProperty("QTDDESVIOPA", rsetDesviosOP.getBigDecimal("QTDDESVIOPA"));
			
			opVO.setProperty("CUSDESVIOPA", rsetDesviosOP.getBigDecimal("CUSDESVIOPA"));
			
			opVO.setProperty("PERCDESVIOPA", rsetDesviosOP.getBigDecimal("PERCDESVIOPA"));
			
			opVO.setProperty("CUSPREVISTO", rsetDesviosOP.getBigDecimal("CUSPREVISTO"));
			
			opVO.setProperty("CUSREALIZADO", rsetDesviosOP.getBigDecimal("CUSREALIZADO"));
			
			opVO.setProperty("CUSDESVIOMP", rsetDesviosOP.getBigDecimal("CUSDESVIOMP"));

		}
		
		// The result set is closed for each record, while the statement is kept until afterResult
		// releases it.
		JdbcUtils.closeResultSet(rsetDesviosOP);
	}
	
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper.closeSession(jdbc);
		NativeSql.releaseResources(queBuscaDesviosOP);
	}

}
