/*
 * Reserves quantities of a PI product against open production processes that still have free
 * quantity, and records each reservation under the PI's sequence OP. reservarPI queries free
 * quantities once per product and control through getProcessosProduzindoComQtdLivre and caches
 * them. It then consumes them greedily in query order, so all reservations made on one instance
 * compete for the same free quantity. The getters read the reservation map, and reset discards
 * both maps so the next reservation queries the database again.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GerenciadorEmpenhoPI {

	/**
	 * Connection used only by getProcessosProduzindoComQtdLivre to run the free-quantity query.
	 */
	protected JdbcWrapper jdbc;

	/**
	 * Cache keyed by product and control, where each list holds Pair(idiproc, free quantity);
	 * reservarPI decrements it in place and removes exhausted entries.
	 */
	protected HashMap<ProdutoControle, ArrayList> qtdPIDisponivelEmProcessoPorProduto;
	/**
	 * Reservations recorded so far, keyed by the PI sequence OP; each list may hold several
	 * EmpenhoDePIBean for the same process.
	 */
	private HashMap<BigDecimal, ArrayList> qtdEmpenhadaEmIdiprocPorSeqop;

	public GerenciadorEmpenhoPI(JdbcWrapper jdbc) {
		this.jdbc = jdbc;

		// Initializes both maps so no method sees them null.
		reset();
	}

	/**
	 * Drops cached free quantities and every recorded reservation; afterwards reservarPI queries
	 * the database again.
	 */
	public void reset() {
		this.qtdPIDisponivelEmProcessoPorProduto = new HashMap<ProdutoControle, ArrayList>();
		this.qtdEmpenhadaEmIdiprocPorSeqop = new HashMap<BigDecimal, ArrayList>();
	}

	/**
	 * Returns the distinct process ids reserved for this sequence OP, product and control, in
	 * first-reserved order; empty when nothing matches.
	 */
	public ArrayList<BigDecimal> getIdiprocProcessosEmpenhados(BigDecimal seqOpPI, BigDecimal codprodPI, String controlePI) {
		ArrayList<BigDecimal> idiprocProcessosEmpenhados = new ArrayList<BigDecimal>();
		ArrayList<EmpenhoDePIBean> listaIdiprocQtdReservada = (ArrayList) qtdEmpenhadaEmIdiprocPorSeqop.get(seqOpPI);
		if (listaIdiprocQtdReservada != null) {
			for (EmpenhoDePIBean dependenciaBean : listaIdiprocQtdReservada) {
				if (dependenciaBean.codprodPi.equals(codprodPI) && dependenciaBean.controlePi.equals(controlePI) && !idiprocProcessosEmpenhados.contains(dependenciaBean.idIProcPI)) {
					idiprocProcessosEmpenhados.add(dependenciaBean.idIProcPI);
				}
			}
		}
		return idiprocProcessosEmpenhados;
	}

	public ArrayList<EmpenhoDePIBean> getDependenciasReservadasPI() {
		ArrayList<EmpenhoDePIBean> empenhos = new ArrayList<EmpenhoDePIBean>();

		// Flattens every sequence OP's list into a new list, so changing the result leaves the
		// manager unchanged.
		for (Map.Entry<BigDecimal, ArrayList> entry : qtdEmpenhadaEmIdiprocPorSeqop.entrySet()) {
			empenhos.addAll(entry.getValue());
		}

		return empenhos;
	}

	public ArrayList<EmpenhoDePIBean> getDependenciasReservadasPI(BigDecimal seqopPi) {
		ArrayList<EmpenhoDePIBean> dependencias = qtdEmpenhadaEmIdiprocPorSeqop.get(seqopPi);
		// A known sequence gets the stored list itself, so changes to it alter the recorded
		// reservations; an unknown one gets a fresh empty list that is not stored.
		return (dependencias == null) ? new ArrayList<EmpenhoDePIBean>() : dependencias;
	}

	/**
	 * Appends to the sequence OP's list, creating it on first use; entries for the same process
	 * are not merged.
	 */
	public void incluirReservaDePI(EmpenhoDePIBean empenho) {
		ArrayList<EmpenhoDePIBean> dependencias = qtdEmpenhadaEmIdiprocPorSeqop.get(empenho.seqopPi);
		if (dependencias == null) {
			dependencias = new ArrayList<EmpenhoDePIBean>();
		}

		dependencias.add(empenho);
		qtdEmpenhadaEmIdiprocPorSeqop.put(empenho.seqopPi, dependencias);
	}

	/**
	 * Delegates with numps null.
	 */
	public double reservarPI(DependenciaLancamentoOPBean dependencia, double tamlote, boolean permiteMultiOP) throws Exception {
		return reservarPI(dependencia, tamlote, permiteMultiOP, null);
	}

	/**
	 * Delegates with codplp null, which the query binds as 0.
	 */
	public double reservarPI(DependenciaLancamentoOPBean dependencia, Double tamlote, boolean permiteMultiOP, BigDecimal numps) throws Exception {
		return reservarPI(dependencia, tamlote, permiteMultiOP, numps, null);
	}

	/**
	 * Walks the product's free quantities in order, taking from each until tamlote is covered, and
	 * returns the total taken, which may be below tamlote. Example: free [(A,30),(B,50)], tamlote
	 * 40: with permiteMultiOP true A gives 30 and B 10, leaving (B,40); with false A is skipped
	 * and B gives 40, leaving (B,10).
	 */
	public double reservarPI(DependenciaLancamentoOPBean dependencia, Double tamlote, boolean permiteMultiOP, BigDecimal numps, BigDecimal codplp) throws Exception {
		double qtdTotalReservada = 0;
		boolean reservaNaoSupridaDevidoAConfig = false;
		ProdutoControle produto = new ProdutoControle(dependencia.getCodprodPI(), dependencia.getControlePI());
		ArrayList<Pair<BigDecimal, Double>> listaIdiprocQtdDisponivel;
		// Only the first call for a product queries; later calls reuse the already consumed list
		// whatever numps and codplp they pass.
		if (!qtdPIDisponivelEmProcessoPorProduto.containsKey(produto)) {
			listaIdiprocQtdDisponivel = getProcessosProduzindoComQtdLivre(produto, numps, codplp);
			qtdPIDisponivelEmProcessoPorProduto.put(produto, listaIdiprocQtdDisponivel);
		} else {
			listaIdiprocQtdDisponivel = (ArrayList) qtdPIDisponivelEmProcessoPorProduto.get(produto);
		}
		// Existing reservations for this sequence OP are extended, not replaced.
		ArrayList<EmpenhoDePIBean> listaIdiprocQtdReservada = (ArrayList) qtdEmpenhadaEmIdiprocPorSeqop.get(dependencia.getSeqopPi());
		if (listaIdiprocQtdReservada == null) {
			listaIdiprocQtdReservada = new ArrayList<EmpenhoDePIBean>();
		}

		for (int i = 0; i < listaIdiprocQtdDisponivel.size(); i++) {
			Pair<BigDecimal, Double> parIdiprocQtdDisponivel = listaIdiprocQtdDisponivel.get(i);

			double qtdDisponivel = parIdiprocQtdDisponivel.getRight().doubleValue();
			double qtdReservadaIteracao = 0;

			BigDecimal idiproc = parIdiprocQtdDisponivel.getLeft();

			double tamLotePendenteDeReserva = tamlote - qtdTotalReservada;
			// Partial take: the pair is replaced at the same index by the remainder, so the
			// process stays available to later calls.
			if (qtdDisponivel > tamLotePendenteDeReserva) {
				qtdReservadaIteracao = tamLotePendenteDeReserva;

				double qtdDisponivelRemanescente = qtdDisponivel - qtdReservadaIteracao;
				listaIdiprocQtdDisponivel.remove(parIdiprocQtdDisponivel);
				listaIdiprocQtdDisponivel.add(i, new Pair(idiproc, Double.valueOf(qtdDisponivelRemanescente)));
			} else if (qtdDisponivel == tamLotePendenteDeReserva) {
				qtdReservadaIteracao = qtdDisponivel;
				listaIdiprocQtdDisponivel.remove(parIdiprocQtdDisponivel);
				i--;
			} else if (permiteMultiOP) {
				qtdReservadaIteracao = qtdDisponivel;
				listaIdiprocQtdDisponivel.remove(parIdiprocQtdDisponivel);
				i--;
			} else {
				reservaNaoSupridaDevidoAConfig = true;
			}

			if (qtdReservadaIteracao > 0) {
				EmpenhoDePIBean empenhoPiBean = new EmpenhoDePIBean();
				empenhoPiBean.codprodPi = dependencia.getCodprodPI();
				empenhoPiBean.controlePi = dependencia.getControlePI();
				empenhoPiBean.codprodPa = dependencia.getCodprodPA();
				empenhoPiBean.controlePa = dependencia.getControlePA();
				empenhoPiBean.seqopPi = dependencia.getSeqopPi();
				empenhoPiBean.seqopPa = dependencia.getSeqOPPA();
				empenhoPiBean.qtdDep = qtdReservadaIteracao;
				empenhoPiBean.idIProcPI = idiproc;
				listaIdiprocQtdReservada.add(empenhoPiBean);

				qtdTotalReservada += qtdReservadaIteracao;
				// Exact coverage stops the walk; the comparison is on doubles.
				if (qtdTotalReservada == tamlote.doubleValue()) {
					break;
				}

				// Each take is at most the pending amount, so the total cannot exceed tamlote
				// unless that rule breaks.
				if (qtdTotalReservada > tamlote.doubleValue()) {
					throw new Exception("Erro na alocação de dependências em processo em aberto.");
				}
			}
		}

		// Throws only when the lot is not covered and some process was skipped for lacking enough
		// quantity; a plain shortage, including no open process, returns the partial total.
		// Amounts already taken from the cached list stay taken when this throws.
		if ((qtdTotalReservada != tamlote.doubleValue()) && (reservaNaoSupridaDevidoAConfig)) {
			// A control of a single space selects the message without the control value.
			if (" ".equals(dependencia.getControlePI())) {
				throw new Exception(I18nServerSideBundle.getString("msgErroNaoExisteOPUnicaSuficienteEmExecucao", LancadorOrdemDeProducao.class, new Object[] { dependencia.getCodprodPI(), tamlote }));
			}

			throw new Exception(I18nServerSideBundle.getString("msgErroNaoExisteOPUnicaSuficienteEmExecucaoControle", LancadorOrdemDeProducao.class, 
				    new Object[] { dependencia.getCodprodPI(), dependencia.getControlePI(), tamlote }));
		}

		// Stored only after the checks, so a call that throws records no reservation.
		qtdEmpenhadaEmIdiprocPorSeqop.put(dependencia.getSeqopPi(), listaIdiprocQtdReservada);

		return qtdTotalReservada;
	}

	/**
	 * Runs the bundled SQL resource bound to product, control, numps and codplp (null becomes 0)
	 * and returns Pair(IDIPROC, QTDLIVRE) in the order the query yields rows.
	 */
	protected ArrayList<Pair<BigDecimal, Double>> getProcessosProduzindoComQtdLivre(ProdutoControle produto, BigDecimal numps, BigDecimal codplp) throws Exception {
		NativeSql queProcessoProduzindoPI = new NativeSql(jdbc);
		ArrayList<Pair<BigDecimal, Double>> listaIdiprocQtdDisponivel = new ArrayList();
		ResultSet rs = null;
		try {
		queProcessoProduzindoPI.loadSql(getClass(), "ProcessoProdutivo_queProcessoProduzindoPI.sql");
		queProcessoProduzindoPI.setNamedParameter("CODPROD", produto.getCodProd());
		queProcessoProduzindoPI.setNamedParameter("CONTROLE", produto.getControle());
		queProcessoProduzindoPI.setNamedParameter("NUMPS", numps);
		queProcessoProduzindoPI.setNamedParameter("CODPLP", codplp == null ? Integer.valueOf(0) : codplp);

		rs = queProcessoProduzindoPI.executeQuery();
		while (rs.next()) {
			listaIdiprocQtdDisponivel.add(new Pair(rs.getBigDecimal("IDIPROC"), Double.valueOf(rs.getDouble("QTDLIVRE"))));
		}
		} finally {
			// Closes the result set and releases the statement even when the query fails.
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(queProcessoProduzindoPI);
		}

		return listaIdiprocQtdDisponivel;
	}
}
