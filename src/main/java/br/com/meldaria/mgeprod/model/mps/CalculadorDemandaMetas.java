/*
 * Computes goal-based (TGFMET) demand per product and control over a date window, prorating goals
 * that fall in a partial first or last month. The constructor chooses the goal settings from the
 * config: the turnover-projection set when the type is PROJECAO_DE_GIRO, the regular set
 * otherwise. calcular builds the goal subquery, injects it into the caller's template at $DEMANDA,
 * and sums the prorated quantities per ProdutoControle in row order. Products flagged for control
 * explosion also get a zero entry for each control listed in TGFPRO.LISCONTEST.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoDemanda;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CalculadorDemandaMetas implements CalculadorDemandaMPS {
	
	private JdbcWrapper jdbc;
	private boolean utilizarMetaSimplificada;
	private String filtroPersonalizado;
	private ArrayList<String> metas;
	private Timestamp dataInicial;
	private Timestamp dataFinal;
	private boolean planejamentoPorControle;
	/**
	 * Null until calcular runs, which isCalculado relies on. Insertion order follows the query
	 * rows.
	 */
	private LinkedHashMap<ProdutoControle, BigDecimal> demandaPorProduto;
	/**
	 * When true, the template's "LEFT JOIN ($DEMANDA)" becomes an INNER JOIN, dropping products
	 * without goal rows.
	 */
	private boolean isSomenteProdutosComDemanda;
	public CalculadorDemandaMetas(ConfiguracaoMPS config, Timestamp dataInicial, Timestamp dataFinal, JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
		this.planejamentoPorControle = config.isPlanejamentoPorControle();
		getConfigTipoDemanda(config);
	}
		
	/** 
	 * Verifica se o metodo {@code calcular} já foi executado.
	 * **/
	public boolean isCalculado() {
		return demandaPorProduto != null;
	}
	
	/** Método principal da classe **/
	public void calcular(StringBuffer filtroPA) throws Exception {
		// A fresh map on each call replaces earlier results. If no goal source is configured, the
		// map stays empty.
		demandaPorProduto = new LinkedHashMap<ProdutoControle, BigDecimal>();
		// metas is only read when simplified goals are off, so it must be non-null in that case.
		if (this.utilizarMetaSimplificada || metas.size() != 0
				|| StringUtils.getEmptyAsNull(filtroPersonalizado) != null) {

			NativeSql sqlExplosaoControleLista = new NativeSql(jdbc);
			sqlExplosaoControleLista.appendSql("SELECT LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD");
			// One statement is reused for each exploded product in the row loop.
			sqlExplosaoControleLista.setReuseStatements(true);

			NativeSql query = buildQuery(filtroPA);
			ResultSet rs = null;
			try {
				rs = query.executeQuery();

				while (rs.next()) {
					Timestamp dataMeta = rs.getTimestamp("DTREF");
					BigDecimal qtdMeta = rs.getBigDecimal("QTD");
					BigDecimal codprod = rs.getBigDecimal("CODPROD");
					String controle = rs.getString("CONTROLE");

					ProdutoControle produtoControle = new ProdutoControle(codprod, controle);

					BigDecimal metaProporcionalizada = BigDecimal.ZERO;

					// A row without DTREF still registers its product, with zero demand.
					if (dataMeta != null) {
						metaProporcionalizada = calcularMetaProporcional(dataMeta, qtdMeta);
					}

					// Goals from several months of the same product and control add up into one
					// entry.
					if (demandaPorProduto.containsKey(produtoControle)) {
						BigDecimal demandaAtualizada = demandaPorProduto.get(produtoControle)
								.add(metaProporcionalizada);
						demandaPorProduto.put(produtoControle, demandaAtualizada);
					} else {
						demandaPorProduto.put(produtoControle, metaProporcionalizada);
					}
					
					// Atualiza a lista de controles do produto
					if("S".equals(rs.getString("EXPLCONTROLE"))) {
						sqlExplosaoControleLista.setNamedParameter("CODPROD", codprod);
						ResultSet rset = null;
						try {
							rset = sqlExplosaoControleLista.executeQuery();
							if(rset.next()) {
								// Each line of LISCONTEST becomes a control, and a null list is
								// treated as empty. Controls already present keep their sums; only
								// new ones are added with zero.
								Collection<String> listaControles = Arrays.asList(StringUtils.getNullAsEmpty(rset.getString("LISCONTEST")).split("\n"));
								for(String controleProduto : listaControles) {
									ProdutoControle produtoExplosao = new ProdutoControle(codprod, controleProduto);
									if(!demandaPorProduto.containsKey(produtoExplosao)) {
										demandaPorProduto.put(produtoExplosao, BigDecimal.ZERO);
									}
								}
							}
						}finally {
							JdbcUtils.closeResultSet(rset);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(query);
				NativeSql.releaseResources(sqlExplosaoControleLista);
			}
		}
	}

	// Realiza o calculo da proporção da meta para o periodo.
	protected BigDecimal calcularMetaProporcional(Timestamp dataMeta, BigDecimal qtdMeta) {
		// DTREF is compared with month starts, so each goal stands for a whole month and is scaled
		// by the share of that month inside the window.
		BigDecimal qtdMetaProporcionalizada = BigDecimal.ZERO;
		Timestamp dtInicialPrimeiroDiaMes = new Timestamp(TimeUtils.getMonthStart(dataInicial.getTime()));
		Timestamp dtFinalPrimeiroDiaMes = new Timestamp(TimeUtils.getMonthStart(dataFinal.getTime()));
		
		if (dataMeta.compareTo(dtInicialPrimeiroDiaMes) == 0) {// Se meta está disposta no mesmo mês do
                                                                 // DTINI informado.
			if (dataMeta.compareTo(dtFinalPrimeiroDiaMes) == 0) { // Se meta está disposta no mesmo mês do
                                                                   // período informado.
				TimeUtils.Intervalo intervalo = new TimeUtils.Intervalo(dataFinal.getTime() - dataInicial.getTime());
				long diasIntervalo = intervalo.getDias() + 1;
				double qtdDiasNoMes = getTotalDiasNoMes(dataFinal); // Total de Dias do mês do dtFinal.
				// The long-by-double division is done in floating point, so partial shares are not
				// truncated to zero.
				qtdMetaProporcionalizada = BigDecimal.valueOf(diasIntervalo / qtdDiasNoMes * qtdMeta.doubleValue());

			} else { // A data está contida no mês do DTINI, e o DTFINAL está depois desse mês.
				// Example: dataInicial on day 20 of a 30-day month gives 1 + (30 - 20) = 11 days,
				// so a goal of 300 yields 11/30 * 300 = 110.
				long diasIntervalo = getTotalDiasAteFimDoMes(dataInicial);
				double qtdDiasNoMes = getTotalDiasNoMes(dataInicial); // Total de Dias do mês do dtInicial.
				qtdMetaProporcionalizada = BigDecimal.valueOf(diasIntervalo / qtdDiasNoMes * qtdMeta.doubleValue());
			}

		} else if (dataMeta.compareTo(dtFinalPrimeiroDiaMes) == 0) { // Meta não está no mês do DTINI, porém está no DTFINAL.
			TimeUtils.Intervalo intervalo = new TimeUtils.Intervalo(dataFinal.getTime() - dtFinalPrimeiroDiaMes.getTime());
			long diasIntervalo = intervalo.getDias() + 1;
			double qtdDiasNoMes = getTotalDiasNoMes(dataFinal); // Total de Dias do mês do dtFinal.
			qtdMetaProporcionalizada = BigDecimal.valueOf(diasIntervalo / qtdDiasNoMes * qtdMeta.doubleValue());
		} else { // Meta totalmente contida no intervalo de DTINI e DTFINAL
			// Months strictly between the first and last month count in full; the query excludes
			// goals outside the window's months.
			qtdMetaProporcionalizada = qtdMeta;
		}

		return qtdMetaProporcionalizada;
	}

	private int getTotalDiasNoMes(Timestamp timestamp) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp.getTime());
		// getActualMaximum gives 28 to 31, for example 29 for February of a leap year.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private int getTotalDiasAteFimDoMes(Timestamp timestamp) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp.getTime());
		return 1 + (cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH));
	}

	public LinkedHashMap<ProdutoControle, BigDecimal> getDemandaPorProduto() throws Exception {
		return this.demandaPorProduto;
	}

	private NativeSql buildQuery(StringBuffer filtroPA) throws Exception {

		StringBuffer queryDemanda = new StringBuffer();
		queryDemanda.append(" SELECT TGFMET.CODPROD, ");
		// With per-control planning the goal's control is kept, except for TIPCONTEST 'L'
		// products, which collapse to a blank. Without it every control collapses to a blank, so a
		// product's goals sum into one entry.
		if (planejamentoPorControle) {
			queryDemanda.append(
					" (CASE WHEN ( TGFPRO.TIPCONTEST = 'L' ) THEN ' ' ELSE TGFMET.CONTROLE END) AS CONTROLE, ");
		} else {
			queryDemanda.append("  ' ' AS CONTROLE, ");
		}
		queryDemanda.append(" TGFMET.DTREF, TGFMET.QTDPREV AS QTD ");
		queryDemanda.append(" FROM TGFMET INNER JOIN TGFPRO ON (TGFMET.CODPROD = TGFPRO.CODPROD) ");
		queryDemanda.append(" WHERE DTREF >= :DTINI AND DTREF <= :DTFIN ");
		if (this.utilizarMetaSimplificada) {
			queryDemanda.append(" AND CODMETA IN (SELECT CODMETA FROM TGMCFG WHERE SIMPLIFICADA = 'P') ");
		} else {
			queryDemanda.append(" AND ").append(SQLUtils.buildINClauseByValues("CODMETA", metas));
		}

		// The custom filter is appended verbatim, in parentheses, as raw SQL.
		if (filtroPersonalizado != null && !StringUtils.isEmpty(filtroPersonalizado)) {
			queryDemanda.append(" AND ( ").append(filtroPersonalizado).append(" ) ");
		}

		NativeSql query = new NativeSql(jdbc);
		query.appendSql(filtroPA.toString());
		if(isSomenteProdutosComDemanda) {
			// This must run before the $DEMANDA substitution, because it matches the placeholder
			// text literally.
			StringUtils.replaceString("LEFT JOIN ($DEMANDA)", "INNER JOIN ($DEMANDA)", query.getSqlBuf(), true);
		}
		StringUtils.replaceString("$DEMANDA", queryDemanda.toString(), query.getSqlBuf(), true);
		query.removeSQLComment("METAS");
		// Both bounds are moved to their month start so they match DTREF. Example: a window from
		// the 10th of March to the 20th of May selects goals dated March 1 through May 1.
		Timestamp dtini = new Timestamp(TimeUtils.getMonthStart(dataInicial.getTime()));
		Timestamp dtfin = new Timestamp(TimeUtils.getMonthStart(dataFinal.getTime()));
		query.setNamedParameter("DTINI", dtini);
		query.setNamedParameter("DTFIN", dtfin);

		return query;
	}

	@Override
	public HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> getDemandaPorPeriodo() {
		//Implementação Vazia.
		return new HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>>();
	}

	/**
	 * Chooses between the two goal setting groups; the other TipoDemanda values share the regular
	 * group.
	 */
	private void getConfigTipoDemanda(ConfiguracaoMPS config) {
		if(config.getTipoDemanda() == TipoDemanda.PROJECAO_DE_GIRO) {
			this.utilizarMetaSimplificada = config.getUtilizarMetaSimplificadaProjecaoGiro();
			this.filtroPersonalizado = config.getFiltroPersonalizadoMetasProjecaoGiro();
			this.metas = config.getMetasProjecaoGiro();
		}else {
			this.utilizarMetaSimplificada = config.getUtilizarMetaSimplificada();
			this.filtroPersonalizado = config.getFiltroPersonalizadoMetas();
			this.metas = config.getMetas();
		}
	}
	
	/**
	 * <p>Pré-requisito: Chamar antes do método {@code CalculadorDemandaMetas.calcular()}.</p>
	 * <p>Determinar se o calculo deve considerar somente os produtos com demanda.</p>
	 */
	public void setSomenteProdutosComDemanda(boolean value) {
		this.isSomenteProdutosComDemanda = value;
		
	}

}
