/*
 * Loads, for one production order launch (NULOP), the dependency settings between intermediate and
 * finished products. It indexes them first by intermediate-product sequence, then by the (PI, PA)
 * product-control pair. carregarConfiguracoes runs one joined query and checks each row's
 * finished-product control against the process's multi-control flag. It builds a
 * ConfiguracoesDependencia from each row and files it through addConfiguracao, and getConfiguracao
 * later finds a row by sequence and product pair. The map grows in place, so repeated loads add
 * up, and a later entry with the same sequence and pair replaces the earlier one.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.dwfdata.listeners.ProdutoAcabadoListener;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducao.ConfiguracoesDependencia;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfiguracoesDependenciasManager {

	/**
	 * Keyed by SEQOPPI; each value holds that sequence's settings keyed by PI/PA pair.
	 */
	private HashMap<BigDecimal, DependenciasLancamento> configuracoes = new HashMap<BigDecimal, DependenciasLancamento>();

	public final ArrayList<BigDecimal> getSeqOPPIs() {
		// Returns a new list of the keys, in HashMap order, not sorted.
		ArrayList<BigDecimal> seqOpPis = new ArrayList<BigDecimal>();
		seqOpPis.addAll(this.configuracoes.keySet());

		return seqOpPis;
	};

	public void carregarConfiguracoes(BigDecimal nulop, JdbcWrapper jdbc) throws Exception {

		NativeSql queAtributosPA = new NativeSql(jdbc);
		queAtributosPA.appendSql("SELECT DLOP.NULOP, DLOP.SEQOPPI, DLOP.SEQOP SEQOPPA, LPI.TIPOSUBOP, LPI.TIPONROLOTE, LPI.TIPOPI, LPI.AGUARDARSUBOP, DLOP.CODPRODPI, DLOP.CONTROLEPI, DLOP.CODPRODPA, DLOP.CONTROLEPA, PRC.MULTICONTROLE, PRC.CODPRC, PRO.TIPCONTEST ");
		queAtributosPA.appendSql("FROM ");
		queAtributosPA.appendSql("  TPRDLOP DLOP ");
		queAtributosPA.appendSql("  JOIN TPRILOP ILOP ON (DLOP.NULOP = ILOP.NULOP  ");
		queAtributosPA.appendSql("        AND DLOP.SEQOP = ILOP.SEQOP) ");
		queAtributosPA.appendSql("\tJOIN TGFPRO PRO ON (PRO.CODPROD = DLOP.CODPRODPA) ");
		queAtributosPA.appendSql("  JOIN TPRPRC PRC ON (ILOP.IDPROC = PRC.IDPROC) ");
		// A single-space LPI control acts as a wildcard that matches any order control, so one
		// order dependency can join to more than one LPI row.
		queAtributosPA.appendSql("  JOIN TPRLPI LPI ON (LPI.CODPRODPI = DLOP.CODPRODPI  ");
		queAtributosPA.appendSql("        AND ((LPI.CONTROLEPI = DLOP.CONTROLEPI) OR (LPI.CONTROLEPI = ' ' )) ");
		queAtributosPA.appendSql("        AND LPI.CODPRODPA = DLOP.CODPRODPA ");
		queAtributosPA.appendSql("        AND (LPI.CONTROLEPA = ' ' OR LPI.CONTROLEPA = DLOP.CONTROLEPA)  ");
		queAtributosPA.appendSql("        AND LPI.IDPROC = ILOP.IDPROC) ");
		queAtributosPA.appendSql("WHERE ");
		queAtributosPA.appendSql("  DLOP.NULOP = :NULOP");
		queAtributosPA.setNamedParameter("NULOP", nulop);

		ResultSet rs = null;
		try {
		rs = queAtributosPA.executeQuery();
		while (rs.next()) {
			ConfiguracoesDependencia cofigDependencia;
			boolean isProdutoAcabadoTipoControleEstoqueLista = "S".equals(rs.getString("TIPCONTEST"));
			boolean isProcessoMultiControle = "S".equals(rs.getString("MULTICONTROLE"));
			
			String controleProdutoAcabado = ComercialUtils.trimControleEstoque(rs.getString("CONTROLEPA"));
			
			// For list-controlled finished products, a multi-control process needs a non-blank
			// control and a single-control process needs the blank " "; e.g. a multi-control
			// process with control " " throws.
			if(isProdutoAcabadoTipoControleEstoqueLista) {
				if ((isProcessoMultiControle && " ".equals(controleProdutoAcabado)) || (!isProcessoMultiControle && !" ".equals(controleProdutoAcabado))) {
					throw new Exception(I18nServerSideBundle.getString("validaLancarProcMultiContr", ProdutoAcabadoListener.class, new Object[] {rs.getString("SEQOPPA"), rs.getString("CODPRC")}));
				}
			} else {
				// The first operand is always true in this branch, so the test reduces to "control
				// is not blank": any non-blank finished-product control is rejected, whether the
				// process is multi-control or not.
				if(!isProdutoAcabadoTipoControleEstoqueLista && (isProcessoMultiControle && !" ".equals(controleProdutoAcabado)) || (!isProcessoMultiControle && !" ".equals(controleProdutoAcabado))) { 
					throw new Exception(I18nServerSideBundle.getString("validaLancarProcMultiContr", ProdutoAcabadoListener.class, new Object[] {rs.getString("SEQOPPA"), rs.getString("CODPRC")}));
				}
			}
			

			cofigDependencia = new ConfiguracoesDependencia();
			cofigDependencia.seqopPi = rs.getBigDecimal("SEQOPPI");
			cofigDependencia.seqopPa = rs.getBigDecimal("SEQOPPA");
			cofigDependencia.tipoSubOP = TipoSubOP.fromString(rs.getString("TIPOSUBOP"));
			cofigDependencia.tipoPi = TipoProdutoIntermediario.fromString(rs.getString("TIPOPI"));
			cofigDependencia.tipoNroLote = TipoLotePI.fromString(rs.getString("TIPONROLOTE"));
			cofigDependencia.aguardarSubOP = "S".equals(rs.getString("AGUARDARSUBOP"));
			cofigDependencia.codprodPi = rs.getBigDecimal("CODPRODPI");
			cofigDependencia.controlePi = ComercialUtils.trimControleEstoque(rs.getString("CONTROLEPI"));
			cofigDependencia.codprodPa = rs.getBigDecimal("CODPRODPA");
			// Kept untrimmed, unlike controlePi; the pair key in DependenciasLancamento is built
			// from this raw value, and getConfiguracao trims it on read.
			cofigDependencia.controlePa = rs.getString("CONTROLEPA");
			
			addConfiguracao(cofigDependencia);
		}
		} finally {
			// Runs even when a validation throws mid-loop, so the result set and the query
			// resources are always released.
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(queAtributosPA);
		}
	}

	public void addConfiguracao(ConfiguracoesDependencia conf) {
		// Fetches or creates the bucket for the sequence, then stores it again under the same key.
		DependenciasLancamento dependenciasLancamento = this.configuracoes.get(conf.seqopPi);

		if (dependenciasLancamento == null) {
			dependenciasLancamento = new DependenciasLancamento();
		}

		dependenciasLancamento.addConfiguracao(conf);
		this.configuracoes.put(conf.seqopPi, dependenciasLancamento);
	}

	public final DependenciasLancamento getConfiguracoes(BigDecimal seqopPI) {
		return this.configuracoes.get(seqopPI);
	}
	
	/**
	 * Returns the live map, so changes made by the caller change this manager.
	 */
	public final HashMap<BigDecimal, DependenciasLancamento> getConfiguracoes() {
		return this.configuracoes;
	}

	/**
	 * Returns null when the sequence or the exact pair is unknown; on a hit it trims the controls
	 * on the stored object itself, so later readers see the trimmed values.
	 */
	public ConfiguracoesDependencia getConfiguracao(BigDecimal seqopPI, ProdutoControle pi, ProdutoControle pa) {
		ConfiguracoesDependencia conf = null;
		DependenciasLancamento configuracoesPorProdutoControle;

		configuracoesPorProdutoControle = this.configuracoes.get(seqopPI);

		if (configuracoesPorProdutoControle != null) {
			conf = configuracoesPorProdutoControle.getConfiguracoes(pi, pa);
			if (conf != null) {
				conf.controlePa = ComercialUtils.trimControleEstoque(conf.controlePa);
				conf.controlePi = ComercialUtils.trimControleEstoque(conf.controlePi);
			}
		}

		return conf;
	}

	public ConfiguracoesDependencia getConfiguracao(DependenciaLancamentoOPBean dependencia) {
		BigDecimal seqOpPI = dependencia.getSeqopPi();
		BigDecimal codprodPI = dependencia.getCodprodPI();
		String controlePI = dependencia.getControlePI();
		BigDecimal codprodPA = dependencia.getCodprodPA();
		String controlePA = dependencia.getControlePA();

		ProdutoControle pi = new ProdutoControle(codprodPI, controlePI);
		ProdutoControle pa = new ProdutoControle(codprodPA, controlePA);
		return getConfiguracao(seqOpPI, pi, pa);
	}

	/**
	 * Settings for one sequence; adding the same PI/PA pair again replaces the earlier setting.
	 */
	private class DependenciasLancamento {
		HashMap<Pair<ProdutoControle, ProdutoControle>, ConfiguracoesDependencia> configuracoesPorPiPa = new HashMap<Pair<ProdutoControle, ProdutoControle>, ConfiguracoesDependencia>();

		public DependenciasLancamento() {
			super();
		}

		public ConfiguracoesDependencia getConfiguracoes(ProdutoControle pi, ProdutoControle pa) {
			return this.configuracoesPorPiPa.get(new Pair<ProdutoControle, ProdutoControle>(pi, pa));
		}

		public void addConfiguracao(ConfiguracoesDependencia config) {
			ProdutoControle pi = new ProdutoControle(config.codprodPi, config.controlePi);
			ProdutoControle pa = new ProdutoControle(config.codprodPa, config.controlePa);
			this.configuracoesPorPiPa.put(new Pair<ProdutoControle, ProdutoControle>(pi, pa), config);
		}
	}

}
