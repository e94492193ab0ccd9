/*
 * Projects demand per product from past document items: for each product, and optionally each
 * controle value, it sums item quantities over a series of past date windows and averages the
 * total over the window count. calcular drives the work: buildQueryDemanda asks construirPeriodos
 * for the windows, builds the demand SQL and embeds it into the caller's filtroPA template. Each
 * result row then fills two maps, read back through the getters. dataInicio must be set, by the
 * constructor or setDataInicio, before calcular; both maps stay null until calcular has run, and
 * each run replaces them.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.PeriodoProjecaoGiro;
import br.com.meldaria.mgeprod.model.mps.config.TipoPeriodoProjecaoGiro;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalculadorDemandaProjecaoGiro implements CalculadorDemandaMPS {

	/**
	 * Chooses whether windows are matched against the header's DTMOV or DTNEG column.
	 */
	private TipoPeriodoProjecaoGiro tipoPeriodo;
	/**
	 * Number of windows to build, and the divisor for the average in calcular.
	 */
	private int qtdPeriodosProjecaoGiro;
	private PeriodoProjecaoGiro tamanhoPeriodosProjecaoGiro;
	/**
	 * Read only for the LIVRE window size, as the window length in days.
	 */
	private int qtdDiasProjecaoGiro;
	/**
	 * When true, each window is the same span after dataInicio, shifted back one year per window;
	 * otherwise the windows run backwards from the day before dataInicio.
	 */
	private boolean retroagirAnosAntreioresProjecaoGiro;
	private JdbcWrapper jdbc;
	private boolean planejamentoPorControle;

	private Timestamp dataInicio;

	/**
	 * Average demand per window, keyed by product and controle; insertion order follows the result
	 * rows, with exploded controles added after their product's row.
	 */
	private LinkedHashMap<ProdutoControle, BigDecimal> demandaPorProduto;
	private HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> demandaPorPeriodo;

	/**
	 * The configuration is read once here, so later changes to config do not affect this instance.
	 */
	public CalculadorDemandaProjecaoGiro(final ConfiguracaoMPS config, final Timestamp dataInicioPlanoMestre, final JdbcWrapper jdbc) {
		tipoPeriodo = config.getTipoPeriodoProjecaoGiro();
		qtdPeriodosProjecaoGiro = config.getQtdPeriodosProjecaoGiro();
		tamanhoPeriodosProjecaoGiro = config.getTamanhoPeriodosProjecaoGiro();
		qtdDiasProjecaoGiro = config.getQtdDiasProjecaoGiro();
		retroagirAnosAntreioresProjecaoGiro = config.getRetroagirAnosAntreioresProjecaoGiro();
		planejamentoPorControle = config.isPlanejamentoPorControle();
		config.getMrpParaDoisPeriodos();
		dataInicio = dataInicioPlanoMestre;
		this.jdbc = jdbc;
		
	}

	@Override
	public void calcular(final StringBuffer filtroPA) throws Exception {
		if (dataInicio == null) {
			throw new Exception("Data da início não foi configurada.");
		}

		demandaPorProduto = new LinkedHashMap<ProdutoControle, BigDecimal>();
		demandaPorPeriodo = new HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>>();

		NativeSql sqlExplosaoControleLista = new NativeSql(jdbc);

		sqlExplosaoControleLista.appendSql("SELECT LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD");
		// The LISCONTEST lookup runs once per exploded product, so its statement is reused rather
		// than prepared each time.
		sqlExplosaoControleLista.setReuseStatements(true);

		NativeSql query = null;
		ResultSet rs = null;
		try {
			query = buildQueryDemanda(filtroPA);
			rs = query.executeQuery();

			while (rs.next()) {
				BigDecimal codprod = rs.getBigDecimal("CODPROD");
				String controle = rs.getString("CONTROLE");
				BigDecimal qtdneg = rs.getBigDecimal("QTD");
				// Example: QTD 120 over 3 windows gives 40. A window count of zero never reaches
				// this line, because buildQueryDemanda already fails on an empty window list.
				BigDecimal qtdMediaPorPeriodo = qtdneg.divide(BigDecimal.valueOf(qtdPeriodosProjecaoGiro), MathContext.DECIMAL64);

				ProdutoControle parProdutoControle = new ProdutoControle(codprod, controle);

				// A later row with the same product and controle overwrites this value.
				demandaPorProduto.put(parProdutoControle, qtdMediaPorPeriodo);

				if ("S".equals(rs.getString("EXPLCONTROLE"))) {
					sqlExplosaoControleLista.setNamedParameter("CODPROD", codprod);
					ResultSet rset = null;

					try {
						rset = sqlExplosaoControleLista.executeQuery();

						if (rset.next()) {
							// LISCONTEST holds one controle per line, and a null column is read as
							// empty; every listed controle gets an entry so it appears in the plan
							// even without history.
							Collection<String> listaControles = Arrays.asList(StringUtils.getNullAsEmpty(rset.getString("LISCONTEST")).split("\n"));
							for (String controleProduto : listaControles) {

								ProdutoControle produtoExplosao = new ProdutoControle(codprod, controleProduto);
								// A controle that already has real demand keeps its value, and
								// only missing ones receive zero.
								if (!demandaPorProduto.containsKey(produtoExplosao)) {
									demandaPorProduto.put(produtoExplosao, BigDecimal.ZERO);
								}
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rset);
					}
				}

				ArrayList<DemandaPorPeriodo> demandas = new ArrayList<DemandaPorPeriodo>();

				for (int i = 0; i < qtdPeriodosProjecaoGiro; i++) {
					Timestamp dtini = rs.getTimestamp("DTINIP" + i);
					Timestamp dtfin = rs.getTimestamp("DTFINP" + i);
					BigDecimal qtdNegPeriodo = rs.getBigDecimal("TOTALP" + i);
					// Windows whose start column is null are dropped, so the list can be shorter
					// than qtdPeriodosProjecaoGiro.
					if (dtini != null) {
						DemandaPorPeriodo demandaPeriodo = new DemandaPorPeriodo(dtini, dtfin, qtdNegPeriodo);
						demandas.add(demandaPeriodo);
					}
				}

				demandaPorPeriodo.put(parProdutoControle, demandas);
			}
		} finally {
			// Runs even when the query or a lookup fails, releasing both statements and the open
			// result set.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(query);
			NativeSql.releaseResources(sqlExplosaoControleLista);
		}
	}

	@Override
	public LinkedHashMap<ProdutoControle, BigDecimal> getDemandaPorProduto() throws Exception {
		return demandaPorProduto;
	}

	private NativeSql buildQueryDemanda(final StringBuffer filtroPA) throws Exception {
		StringBuffer queryDemanda = new StringBuffer();

		NativeSql query;
		String periodo = null;

		switch (tipoPeriodo) {
		case DATA_MOVIMENTO:
			periodo = "DTMOV";
			break;
		case NEGOCIACAO:
			periodo = "DTNEG";
			break;
		}

		queryDemanda.append(" SELECT TGFITE.CODPROD, ");
		if (planejamentoPorControle) {
			// Lot-controlled products (TIPCONTEST 'L') collapse to a blank controle, so all their
			// lots sum into one entry.
			queryDemanda.append(" (CASE WHEN ( PRO.TIPCONTEST = 'L' ) THEN ' ' ELSE TGFITE.CONTROLE END) AS CONTROLE, ");
		} else {
			queryDemanda.append(" ' ' AS CONTROLE, ");
		}

		StringBuffer periodosGiro = new StringBuffer();
		StringBuffer camposPA = new StringBuffer();
		StringBuffer camposPA_X = new StringBuffer();

		Map<String, Timestamp> periodosNamedParams = new HashMap<String, Timestamp>();

		Collection<Timestamp[]> periodos = construirPeriodos();

		Timestamp ultimaData = null;
		int contador = 0;
		for (Timestamp[] timestamps : periodos) {
			periodosGiro.append(String.format(" :DTINI%d AS DTINIP%d, ", contador, contador));
			periodosGiro.append(String.format(" :DTFIN%d AS DTFINP%d, ", contador, contador));
			// Each item counts as QTDNEG times -1 times the operation's ANALISEGIRO factor, so the
			// factor's sign decides whether it adds or subtracts. Example: QTDNEG 10 with
			// ANALISEGIRO -1 adds 10 to TOTALPn.
			periodosGiro.append(String.format(" SUM(CASE WHEN " + periodo + " BETWEEN :DTINI%d AND :DTFIN%d THEN QTDNEG * -1 * TPO.ANALISEGIRO ELSE 0 END) TOTALP%d, ", contador, contador, contador));

			camposPA.append(String.format(" DEMANDA.DTINIP%d, ", contador, contador));
			camposPA.append(String.format(" DEMANDA.DTFINP%d, ", contador, contador));
			camposPA.append(String.format(" DEMANDA.TOTALP%d, ", contador, contador));

			camposPA_X.append(String.format(" X.DTINIP%d, ", contador, contador));
			camposPA_X.append(String.format(" X.DTFINP%d, ", contador, contador));
			camposPA_X.append(String.format(" X.TOTALP%d, ", contador, contador));

			periodosNamedParams.put("DTINI" + contador, timestamps[0]);
			periodosNamedParams.put("DTFIN" + contador, timestamps[1]);

			// Windows come newest first, so after the loop this holds the start of the oldest
			// window.
			ultimaData = timestamps[0];

			contador++;
		}

		queryDemanda.append(periodosGiro);
		queryDemanda.append(" SUM(TGFITE.QTDNEG * -1 * TPO.ANALISEGIRO) AS QTD ");


		queryDemanda.append(" FROM TGFITE INNER JOIN TGFPRO PRO ON (TGFITE.CODPROD = PRO.CODPROD) ");
		queryDemanda.append(" INNER JOIN TGFCAB ON (TGFCAB.NUNOTA = TGFITE.NUNOTA) ");
		// Matching DHTIPOPER to DHALTER picks the operation-type row in effect for that header.
		queryDemanda.append(" INNER JOIN TGFTOP TPO ON (TGFCAB.CODTIPOPER = TPO.CODTIPOPER AND TGFCAB.DHTIPOPER = TPO.DHALTER) ");
		queryDemanda.append("WHERE TPO.ANALISEGIRO <> 0 ");

		if (retroagirAnosAntreioresProjecaoGiro) {
			// The seed 1 = 2 is always false, so every window can be appended as an OR term.
			// Windows from different years are not contiguous, so each range is tested on its own.
			queryDemanda.append("AND ( 1 = 2 ");
			for (contador = 0; contador < periodos.size(); contador++) {
				queryDemanda.append(String.format("OR ( TGFCAB." + periodo + " >= :DTINI%d AND TGFCAB." + periodo + " <= :DTFIN%d ) ", contador, contador));
			}
			queryDemanda.append(") ");
		} else {
			// Without retroaction the windows are contiguous, so one range from the oldest start
			// to the newest end covers them all.
			queryDemanda.append("AND TGFCAB." + periodo + " >= :DTINIMIN AND TGFCAB." + periodo + " <= :DTFINMAX ");
		}

		if (planejamentoPorControle) {
			queryDemanda.append(" GROUP BY TGFITE.CODPROD, (CASE WHEN ( PRO.TIPCONTEST = 'L' ) THEN ' ' ELSE TGFITE.CONTROLE END), PRO.TIPCONTEST ");
		} else {
			queryDemanda.append(" GROUP BY TGFITE.CODPROD ");
		}

		query = new NativeSql(jdbc);

		query.appendSql(filtroPA.toString());

		// The demand query is spliced into the caller's SQL text, and the per-window column lists
		// fill the two comment placeholders.
		StringUtils.replaceString("$DEMANDA", queryDemanda.toString(), query.getSqlBuf(), true);
		StringUtils.replaceString("/*GIRO_PERIODO*/", camposPA.toString(), query.getSqlBuf(), true);
		StringUtils.replaceString("/*GIRO_PERIODO_X*/", camposPA_X.toString(), query.getSqlBuf(), true);

		query.setNamedParameter("DTINIMIN", ultimaData);
		// The first window is the newest, so its end is the upper bound. With no windows,
		// iterator().next() throws NoSuchElementException.
		query.setNamedParameter("DTFINMAX", periodos.iterator().next()[1]);

		for (Map.Entry<String, Timestamp> entryNamedParam : periodosNamedParams.entrySet()) {
			query.setNamedParameter(entryNamedParam.getKey(), entryNamedParam.getValue());
		}
		return query;
	}

	/**
	 * Moves the given calendar in place and returns its new instant, so the caller's calendar
	 * continues from the computed start.
	 */
	private Timestamp calcularPeriodo(int field, Calendar cal, int amount) {
		cal.add(field, amount);
		return new Timestamp(cal.getTime().getTime());
	}

	private Collection<Timestamp[]> construirPeriodos() {
		ArrayList<Timestamp[]> periodosGerados = new ArrayList<Timestamp[]>();

		GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
		cal.setTimeInMillis(dataInicio.getTime());

		if (retroagirAnosAntreioresProjecaoGiro) {

			// Mesmo intervalo a partir da data de início, deslocado para os anos anteriores
			GregorianCalendar calFinal = (GregorianCalendar) cal.clone();
			GregorianCalendar calInicial = (GregorianCalendar) cal.clone();

			switch (tamanhoPeriodosProjecaoGiro) {
			case SEMANA:
				calFinal.add(Calendar.DAY_OF_WEEK, 7);
				break;
			case QUINZENA:
				calFinal.add(Calendar.DAY_OF_WEEK, 15);
				break;
			case MES:
				calFinal.add(Calendar.MONTH, 1);
				break;
			case BIMESTRE:
				calFinal.add(Calendar.MONTH, 2);
				break;
			case TRIMESTRE:
				calFinal.add(Calendar.MONTH, 3);
				break;
			case QUADRIMESTRE:
				calFinal.add(Calendar.MONTH, 4);
				break;
			case SEMESTRE:
				calFinal.add(Calendar.MONTH, 6);
				break;
			case ANO:
				calFinal.add(Calendar.YEAR, 1);
				break;
			case LIVRE:
				calFinal.add(Calendar.DAY_OF_WEEK, qtdDiasProjecaoGiro);
				break;
			}

			calFinal.add(Calendar.DAY_OF_MONTH, -1);

			int iteracao = 1;

			// Window n is the base window moved back n years, so the list runs newest to oldest.
			while (periodosGerados.size() < qtdPeriodosProjecaoGiro) {
				GregorianCalendar calFinalTemp = (GregorianCalendar) calFinal.clone();
				GregorianCalendar calInicialTemp = (GregorianCalendar) calInicial.clone();

				calFinalTemp.add(Calendar.YEAR, -1 * iteracao);
				calInicialTemp.add(Calendar.YEAR, -1 * iteracao);

				Timestamp[] p = new Timestamp[2];

				p[0] = new Timestamp(calInicialTemp.getTime().getTime());
				p[1] = new Timestamp(calFinalTemp.getTime().getTime());

				periodosGerados.add(p);

				iteracao++;
			}

		} else {
			
			Calendar calBase = new GregorianCalendar();
			calBase.setTimeInMillis(dataInicio.getTime());
			// Non-retroactive windows end the day before dataInicio and are built backwards from
			// there.
			calBase.add(Calendar.DAY_OF_MONTH, -1);
			
			// When dataInicio is the 1st, windows align to calendar boundaries such as whole
			// months or half months; otherwise they are fixed lengths counted back from calBase.
			final boolean isPeriodoFechado	= TimeUtils.getDayOfMonth(dataInicio) == 1;
			Timestamp[] periodo;
			
			for (int i = 0; i < qtdPeriodosProjecaoGiro; i++) {
				periodo	= new Timestamp[2];
				
				switch (tamanhoPeriodosProjecaoGiro) {
				case SEMANA:
					periodo[1]	= new Timestamp (calBase.getTimeInMillis());
					// Going back 6 days from the end gives a 7-day inclusive window.
					calBase.add(Calendar.DAY_OF_WEEK, -6);
					periodo[0]	= new Timestamp(calBase.getTimeInMillis());
					
					periodosGerados.add(periodo);
					break;
				case QUINZENA:
					if ( isPeriodoFechado ) {
						// Starting from a 1st, window 0 (even index) is the second half, days 16
						// to month end; odd indexes are days 1 to 15, so the halves alternate
						// going back.
						final boolean isPrimeiraQuinzena	= ((i % 2) != 0);
						
						if ( isPrimeiraQuinzena ) {
							periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH), calBase.get(Calendar.YEAR));
							periodo[1]		= TimeUtils.buildData(15, calBase.get(Calendar.MONTH), calBase.get(Calendar.YEAR));
						} else {
							periodo[0]		= TimeUtils.buildData(16, calBase.get(Calendar.MONTH), calBase.get(Calendar.YEAR));
							periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						}
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						// The end is calBase and the start is 15 days earlier; calcularPeriodo
						// leaves calBase on that start.
						periodo[0]		= calcularPeriodo(Calendar.DATE, calBase, -15);
					}
					
					periodosGerados.add(periodo);
					break;
				case MES:
					if ( isPeriodoFechado ) {
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH), calBase.get(Calendar.YEAR));
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						// Open month: the window spans calBase one month back to calBase. Example:
						// calBase on the 9th gives the 9th of the prior month to the 9th.
						periodo[0]		= calcularPeriodo(Calendar.MONTH, calBase, -1);
					}
					
					periodosGerados.add(periodo);
					break;
				case BIMESTRE:
					if ( isPeriodoFechado ) {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						calBase.add(Calendar.MONTH, -2);
						// The start passes Calendar's zero-based MONTH plus one to
						// TimeUtils.buildData after stepping back two months; calBase is then
						// reset to that start.
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH) + 1, calBase.get(Calendar.YEAR));
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						periodo[0]		= calcularPeriodo(Calendar.MONTH, calBase, -2);
					}
					
					periodosGerados.add(periodo);
					break;
				case TRIMESTRE:
					if ( isPeriodoFechado ) {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						calBase.add(Calendar.MONTH, -3);
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH) + 1, calBase.get(Calendar.YEAR));
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						periodo[0]		= calcularPeriodo(Calendar.MONTH, calBase, -3);
					}
					
					periodosGerados.add(periodo);
					break;
				case QUADRIMESTRE:
					if ( isPeriodoFechado ) {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						calBase.add(Calendar.MONTH, -4);
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH) + 1, calBase.get(Calendar.YEAR));
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						periodo[0]		= calcularPeriodo(Calendar.MONTH, calBase, -4);
					}
					
					periodosGerados.add(periodo);
					break;
				case SEMESTRE:
					if ( isPeriodoFechado ) {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						calBase.add(Calendar.MONTH, -6);
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH) + 1, calBase.get(Calendar.YEAR));
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						periodo[0]		= calcularPeriodo(Calendar.MONTH, calBase, -6);
					}
					
					periodosGerados.add(periodo);
					break;
				case ANO:
					if ( isPeriodoFechado ) {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						calBase.add(Calendar.YEAR, -1);
						periodo[0]		= TimeUtils.buildData(1, calBase.get(Calendar.MONTH) + 1, calBase.get(Calendar.YEAR));
						
						calBase.setTimeInMillis( periodo[0].getTime() );
					} else {
						periodo[1]		= new Timestamp(calBase.getTimeInMillis());
						periodo[0]		= calcularPeriodo(Calendar.YEAR, calBase, -1);
					}
					
					periodosGerados.add(periodo);
					break;
				case LIVRE:
					periodo[1]			= new Timestamp(calBase.getTimeInMillis());
					// Going back qtdDiasProjecaoGiro - 1 days makes the window that many days
					// inclusive. Example: 30 gives the end date minus 29 days.
					calBase.add(Calendar.DATE, (qtdDiasProjecaoGiro * -1) + 1);
					periodo[0]			= new Timestamp(calBase.getTimeInMillis());
					
					periodosGerados.add(periodo);
					
					calBase.setTimeInMillis( periodo[0].getTime() );
					break;
				}
				
				// Stepping one day back makes the next window end the day before this one starts,
				// so windows neither overlap nor leave gaps.
				calBase.add(Calendar.DATE, -1);
			}
		}
		
		return periodosGerados;
	}

	/**
	 * Needed when the constructor received a null start date, since calcular throws without one.
	 */
	public void setDataInicio(final Timestamp dataInicio) {
		this.dataInicio = dataInicio;
	}

	@Override
	public HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> getDemandaPorPeriodo() throws Exception {
		return demandaPorPeriodo;
	}
	
}
