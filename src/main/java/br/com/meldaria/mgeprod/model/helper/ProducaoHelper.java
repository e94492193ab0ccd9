/*
 * Loads summary data for each production order into a map keyed by order id: lot number, finished
 * product and its group, quantity to produce, priority and decimal places. getInstance binds a new
 * helper to the DWF entity facade. buildCamposCalculadosProducao opens one JDBC session and
 * prepares a single SQL statement from a resource. It runs that statement once per order through
 * geraCamposCalculados, which turns the first result row into a CamposCalculadosProducao. The
 * session is closed before the map is returned.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProducaoHelper {
	private EntityFacade dwfEntityFacade;

	/**
	 * The constructor is private, so this is the only way to get an instance. Each call creates a
	 * new helper with the facade already set, so buildCamposCalculadosProducao never meets an
	 * unset facade.
	 */
	public static ProducaoHelper getInstance() throws Exception {
		ProducaoHelper helper = new ProducaoHelper();
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	private ProducaoHelper() {

	}

	/**
	 * Orders whose query returns no row are left out of the map. If any step throws, the stack
	 * trace is printed and the loop stops. The map then holds only the orders handled before the
	 * failure.
	 */
	public Map<BigDecimal, CamposCalculadosProducao> buildCamposCalculadosProducao(List<BigDecimal> listOrdens) {
		JdbcWrapper jdbc = null;
		Map<BigDecimal, CamposCalculadosProducao> camposCalculados = new HashMap<BigDecimal, CamposCalculadosProducao>();

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCamposCalculados = new NativeSql(jdbc);
			queCamposCalculados.loadSql(this.getClass(), "ProducaoHelper_queCamposCalculados.sql");
			// dialeto 1 = SQL Server
			boolean isSqlServer = (jdbc.getDialect() == 1);
			// Removes the marker of the detected dialect, so the loaded SQL text depends on
			// whether the database is SQL Server.
			if (isSqlServer) {
				queCamposCalculados.removeSQLComment("$sqlserver$");
			} else {
				queCamposCalculados.removeSQLComment("$oracle$");
			}
			// The same statement runs once per order with only IDIPROC changed.
			queCamposCalculados.setReuseStatements(true);
			
			for (BigDecimal idOrdem : listOrdens) {
				geraCamposCalculados(idOrdem, queCamposCalculados, camposCalculados);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when an exception was caught above, releasing the session taken from the
			// facade.
			JdbcWrapper.closeSession(jdbc);
		}

		return camposCalculados;
	}

	/**
	 * Sets IDIPROC and reads only the first row of the result; any further rows are ignored. If an
	 * id appears twice in the list, the later result replaces the earlier entry.
	 */
	private void geraCamposCalculados(BigDecimal idOrdem, NativeSql queCamposCalculados, Map<BigDecimal, CamposCalculadosProducao> camposCalculados) throws Exception {
		queCamposCalculados.setNamedParameter("IDIPROC", idOrdem);
		ResultSet rs = null;

		try {			
			rs = queCamposCalculados.executeQuery();
			if (rs.next()) {
				CamposCalculadosProducao campos = new CamposCalculadosProducao();
				
				campos.nroLote = rs.getString("NROLOTE");
				campos.codProdPA = rs.getBigDecimal("CODPRODPA");
				campos.referencia = rs.getString("REFERENCIA");
				campos.codGrupoProdPA = rs.getBigDecimal("CODGRUPOPROD");
				campos.decrGrupoProdPA = rs.getString("DESCRGRUPOPROD");
				campos.codGrupoProdPA = rs.getBigDecimal("CODGRUPOPROD");
				campos.controlePA = rs.getString("CONTROLEPA");
				campos.complDescPA = rs.getString("COMPLDESC");
				campos.descrProdPA = rs.getString("DESCRPROD");
				campos.codVolPA = rs.getString("CODVOL");
				campos.qtdProduzir = rs.getBigDecimal("QTDPRODUZIR");
				campos.prioridade = rs.getBigDecimal("PRIORIDADE");
				// A null DECQTD falls back to 2 decimal places.
				campos.decQtd =  ((rs.getBigDecimal("DECQTD") == null) ? new BigDecimal(2) : rs.getBigDecimal("DECQTD")); 

				// For example, QTDPRODUTOS 3 gives "S", while 1 or 0 gives "N".
				if (rs.getInt("QTDPRODUTOS") > 1) {
					campos.multiProduto = "S";
				} else {
					campos.multiProduto = "N";
				}

				camposCalculados.put(idOrdem, campos);
			}
		} finally {
			// Closes the result set whether or not reading the row failed; any exception still
			// propagates and ends the caller's loop.
			JdbcUtils.closeResultSet(rs);
		}
	}
	
	/**
	 * Holds the values read for one order. As a non-static inner class, each instance belongs to a
	 * ProducaoHelper. qtdRepositorio, executante, descricao, nomeExecutante and nomeRepositorio
	 * are not assigned by geraCamposCalculados, so they stay null in instances built there.
	 */
	public class CamposCalculadosProducao {
		BigDecimal codProdPA;
		BigDecimal codGrupoProdPA;
		BigDecimal qtdProduzir;
		BigDecimal qtdRepositorio;
		BigDecimal prioridade;
		BigDecimal executante;
		BigDecimal decQtd;
		String nroLote;
		String controlePA;
		String complDescPA;
		String descrProdPA;
		String decrGrupoProdPA;
		String codVolPA;
		String multiProduto;
		String descricao;
		String nomeExecutante;
		String nomeRepositorio;
		String referencia;
		
		public BigDecimal getCodProdPA() {
			return codProdPA;
		}
		
		public BigDecimal getCodGrupoProdPA() {
			return codGrupoProdPA;
		}
		
		public BigDecimal getQtdProduzir() {
			return qtdProduzir;
		}
		
		public BigDecimal getQtdRepositorio() {
			return qtdRepositorio;
		}
		
		public BigDecimal getPrioridade() {
			return prioridade;
		}
		
		public BigDecimal getExecutante() {
			return executante;
		}
		
		public BigDecimal getDecQtd() {
			return decQtd;
		}
		
		public String getNroLote() {
			return nroLote;
		}
		
		public String getControlePA() {
			return controlePA;
		}
		
		public String getComplDescPA() {
			return complDescPA;
		}
		
		public String getDescrProdPA() {
			return descrProdPA;
		}
		
		public String getCodVolPA() {
			return codVolPA;
		}
		
		public String getMultiProduto() {
			return multiProduto;
		}
		
		public String getDescricao() {
			return descricao;
		}
		
		public String getNomeExecutante() {
			return nomeExecutante;
		}
		
		public String getNomeRepositorio() {
			return nomeRepositorio;
		}

		public String getDecrGrupoProdPA() {
			return decrGrupoProdPA;
		}
		
		public String getReferencia() {
			return referencia;
		}
		
	}
}
