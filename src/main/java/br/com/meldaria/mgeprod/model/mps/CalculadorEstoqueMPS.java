/*
 * Computes the available stock quantity of a product and lot, separately for finished goods (PA)
 * and raw materials (MP), as the MPS configuration directs. Each public getter reads a mode flag.
 * "N" yields zero, "R" calls a configured stored procedure, and any other value runs a SQL sum
 * over TGFEST. The SQL path builds its query from the location list and an optional custom filter,
 * and each instance caches that query per combination. A null result from either path becomes
 * zero.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalculadorEstoqueMPS {
	private ConfiguracaoMPS configuracaoMPS;
	private JdbcWrapper jdbc;
	/**
	 * Holds the query last returned by buildQueryEstoque; only that method reads or writes it.
	 */
	private NativeSql sqlEstoque;
	/**
	 * Cache of built queries, keyed by the location list's text plus the custom filter.
	 */
	private Map<String, NativeSql> queriesEstoque = new HashMap<String, NativeSql>();
	
	public CalculadorEstoqueMPS(ConfiguracaoMPS configuracaoMPS, JdbcWrapper jdbc) {
		this.configuracaoMPS = configuracaoMPS;
		this.jdbc = jdbc;
	}
	
	/**
	 * "N" returns zero without touching the database, and "R" requires a non-empty procedure name
	 * or throws. Here the three-argument procedure overload is used, which fetches the PA
	 * locations itself.
	 */
	public BigDecimal getQtdEstoquePA(ProdutoControle produto) throws Exception {
		if ("N".equals(configuracaoMPS.getEstoqueAtualPA())) {
			return BigDecimal.ZERO;
		} else {
			BigDecimal qtdEstoque = BigDecimal.ZERO;
			final String nomeProcedure = configuracaoMPS.getNomeProcedurePA();
			final BigDecimal codemp = configuracaoMPS.getCodempFiltroEstoquePA();
			final ArrayList<BigDecimal> locais = configuracaoMPS.getLocaisFiltroEstoquePA();
			final String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoEstoquePA();
			
			if ("R".equals(configuracaoMPS.getEstoqueAtualPA())) {
				// An empty name counts as missing, the same as null.
				if (StringUtils.getEmptyAsNull(nomeProcedure) == null) {
					throw new Exception("Procedure não informada para cálculo de estoque de PA.");
				}
				qtdEstoque = calcularEstoqueProcedure(produto, nomeProcedure, codemp);
			} else {
				qtdEstoque = calcularEstoqueSQL(produto, codemp, locais, filtroPersonalizado);
			}
			
			return qtdEstoque;
		}
	}
	
	public BigDecimal getQtdEstoqueMP(ProdutoControle produto) throws Exception {
		if ("N".equals(configuracaoMPS.getEstoqueAtualMP())) {
			return BigDecimal.ZERO;
		} else {
			BigDecimal qtdEstoque = BigDecimal.ZERO;
			final String nomeProcedure = configuracaoMPS.getNomeProcedureMP();
			final BigDecimal codemp = configuracaoMPS.getCodempFiltroEstoqueMP();
			final ArrayList<BigDecimal> locais = configuracaoMPS.getLocaisFiltroEstoqueMP();
			final String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoEstoqueMP();
			
			if ("R".equals(configuracaoMPS.getEstoqueAtualMP())) {
				if (StringUtils.getEmptyAsNull(nomeProcedure) == null) {
					throw new Exception("Procedure não informada para cálculo de estoque de MP.");
				}
				// MP passes its own locations explicitly, because the three-argument overload
				// would substitute the PA list.
				qtdEstoque = calcularEstoqueProcedure(produto, nomeProcedure, codemp, locais);
			} else {
				qtdEstoque = calcularEstoqueSQL(produto, codemp, locais, filtroPersonalizado);
			}
			
			return qtdEstoque;
		}
	}
	
	/**
	 * Always uses the PA location list, so it only suits PA calls.
	 */
	private BigDecimal calcularEstoqueProcedure(ProdutoControle produto, String nomeProcedure, BigDecimal codemp) throws Exception {
		return calcularEstoqueProcedure(produto, nomeProcedure, codemp, configuracaoMPS.getLocaisFiltroEstoquePA());
	}
	
	/**
	 * Inputs go in this order: product code, lot, company, locations, then the numeric output
	 * P_QTDESTOQUE. The procedure must declare its parameters in that order. For example,
	 * locations [1, 5] are passed as "1,5", and an empty list is passed as null.
	 */
	private BigDecimal calcularEstoqueProcedure(ProdutoControle produto, String nomeProcedure, BigDecimal codemp,
			ArrayList<BigDecimal> locaisFiltro) throws Exception {
		BigDecimal qtdEstoque = null;
		final ProcedureCaller pCaller = new ProcedureCaller(nomeProcedure);
		
		pCaller.addInputParameter(produto.getCodProd());
		pCaller.addInputParameter(produto.getControle());
		pCaller.addInputParameter(codemp);
		final ArrayList<BigDecimal> locais = locaisFiltro;
		String locaisStr = "";
		if (locais.size() > 0) {
			locaisStr = StringUtils.joinArray(locais.toArray(), ",");
		}
		pCaller.addInputParameter(StringUtils.getEmptyAsNull(locaisStr));
		
		pCaller.addOutputParameter(Types.NUMERIC, "P_QTDESTOQUE");
		pCaller.execute(jdbc.getConnection());
		qtdEstoque = pCaller.resultAsBigDecimal("P_QTDESTOQUE");
		// A null output is read as no stock.
		if (qtdEstoque == null) {
			qtdEstoque = BigDecimal.ZERO;
		}
		
		return qtdEstoque;
	}
	
	private BigDecimal calcularEstoqueSQL(ProdutoControle produto, BigDecimal codemp, ArrayList<BigDecimal> locais, 
			String filtroPersonalizado) throws Exception, SQLException {
		BigDecimal qtdEstoque = null;
		final NativeSql sql = buildQueryEstoque(locais, filtroPersonalizado);
		ResultSet rs = null;
		
		try {
			// A null company disables the company condition through ":CODEMP IS NULL". An empty
			// lot is turned into null, so "" matches every lot.
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("CODPROD", produto.getCodProd());
			sql.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(produto.getControle()));
		
			rs = sql.executeQuery();
			// SUM yields one row, and with no matching rows its value is SQL NULL, which becomes
			// zero below.
			if (rs.next()) {
				qtdEstoque = rs.getBigDecimal("ESTOQUE");
			}
			if (qtdEstoque == null) {
				qtdEstoque = BigDecimal.ZERO;
			}
		} finally {
			// Only the result set is closed; the statement stays with the cached query for reuse.
			JdbcUtils.closeResultSet(rs);
		}
		
		return qtdEstoque;
	}
	
	private NativeSql buildQueryEstoque(ArrayList<BigDecimal> locais, String filtroPersonalizado) throws Exception {
		// The query is built once per set of locations and filter. Later calls with the same
		// locations and filter reuse it.
		final String chave = String.valueOf(locais) + "|" + filtroPersonalizado;
		sqlEstoque = queriesEstoque.get(chave);
		if (sqlEstoque == null) {
			boolean possuiFiltroPersonalizado = (StringUtils.getEmptyAsNull(filtroPersonalizado) != null);
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO.CompiledCriteria compiledCriteria = null;
			String compFrom, compWhere;

			if (possuiFiltroPersonalizado) {
				// The custom filter is compiled against the Estoque entity. Its FROM fragment is
				// appended after TGFEST, and its WHERE is wrapped in parentheses so an OR inside
				// it cannot widen the base conditions.
				compiledCriteria = entityFacade.getDAOInstance("Estoque").buildCompiledCriteria(filtroPersonalizado, null, null, true);
			}
			sqlEstoque = new NativeSql(jdbc);
			// Available stock is ESTOQUE minus RESERVADO, summed over every matching row.
			sqlEstoque.appendSql("SELECT SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO) AS ESTOQUE ");
			sqlEstoque.appendSql("FROM TGFEST ");
			if (compiledCriteria != null) {
				compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
				if (compFrom != null) {
					sqlEstoque.appendSql(compFrom);
				}
			}
			sqlEstoque.appendSql(" WHERE (:CODEMP IS NULL OR TGFEST.CODEMP = :CODEMP) ");
			sqlEstoque.appendSql("AND TGFEST.CODPROD = :CODPROD ");
			sqlEstoque.appendSql("AND (:CONTROLE IS NULL OR TGFEST.CONTROLE = :CONTROLE) ");
			// An empty location list adds no location condition, so all locations count.
			if (locais.size() > 0) {
				String inClause = SQLUtils.buildINClauseByValues("TGFEST.CODLOCAL", locais);
				
				sqlEstoque.appendSql("AND ");
				sqlEstoque.appendSql(inClause);
			}
			if (compiledCriteria != null) {
				compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
				if (compWhere != null) {
					sqlEstoque.appendSql(" AND (").appendSql(compWhere).appendSql(")");
				}
			}
			// Lets the cached query keep its prepared statement between calls instead of preparing
			// it again.
			sqlEstoque.setReuseStatements(true);
			queriesEstoque.put(chave, sqlEstoque);
		}
		
		return sqlEstoque;
	}

}
