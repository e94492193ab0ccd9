/*
 * Records are added with addApontamento, grouped first by codProdPA plus controlePA and then by
 * activity id. baixar then works out how much of each record's open balance (qtdApontada minus
 * qtdBaixada) to take for each requested BaixaPorPA. It only plans the amounts: it returns
 * BaixaPorApontamento entries and leaves every record's qtdBaixada as it was. Records must be
 * added before baixar runs, and the grouping map is kept across calls.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaixaApontamentoHelper {
	
	/**
	 * The outer key is codProdPA and controlePA joined by a colon, and the inner map is keyed by
	 * idAtividade. Each list keeps insertion order until baixar sorts it.
	 */
	private Map<String, Map<Long, List<Apontamento>>> apontamentos =
			new HashMap<String, Map<Long, List<Apontamento>>>();

	private boolean baixarSaldoTotal;

	public void addApontamento(Apontamento ap) {
		// A null controlePA becomes the text null here and in baixar, so such records still match
		// items whose controlePA is null.
		String chaveProduto = ap.codProdPA + ":" + ap.controlePA;
		Map<Long, List<Apontamento>> apontamentosPorPA = apontamentos.get(chaveProduto);
		if (apontamentosPorPA == null) {
			apontamentosPorPA = new HashMap<Long, List<Apontamento>>();
			apontamentos.put(chaveProduto, apontamentosPorPA);
		}
		List<Apontamento> apontamentosPorAtividade = apontamentosPorPA.get(ap.idAtividade);
		if (apontamentosPorAtividade == null) {
			apontamentosPorAtividade = new ArrayList<Apontamento>();
			apontamentosPorPA.put(ap.idAtividade, apontamentosPorAtividade);
		}
		apontamentosPorAtividade.add(ap);
	}

	/**
	 * Returns one ResumoBaixaPorPA per item, in the order of itens, even when no record matches;
	 * its list then stays empty. Each item is computed against the same unchanged balances, so two
	 * items for the same product get identical amounts.
	 */
	public List<ResumoBaixaPorPA> baixar(Collection<BaixaPorPA> itens) {
		// Ordena os apontamentos pela data
		Comparator<Apontamento> sorterByDate = new Comparator<Apontamento>() {
			@Override
			public int compare(Apontamento ap1, Apontamento ap2) {
				// Oldest first, so the earliest records are used up first; every record needs a
				// non-null dhApontamento or this throws NullPointerException.
				return ap1.dhApontamento.compareTo(ap2.dhApontamento);
			}
		};
		Iterator<Map<Long, List<Apontamento>>> ite = apontamentos.values().iterator();
		while (ite.hasNext()) {
			Iterator<List<Apontamento>> ite2 = ite.next().values().iterator();
			while (ite2.hasNext()) {
				Collections.sort(ite2.next(), sorterByDate);
			}
		}

		// Read again on every call, replacing any value given through setBaixarSaldoTotal.
		baixarSaldoTotal = JapeSession.getPropertyAsBoolean("br.com.meldaria.apontamento.producao.ultimo.apontamento", false);

		List<ResumoBaixaPorPA> resumoBaixasPorPA = new ArrayList<ResumoBaixaPorPA>();
		for (BaixaPorPA item : itens) {
			String chavePA = item.codProdPA + ":" + item.controlePA;
			ResumoBaixaPorPA rbp = new ResumoBaixaPorPA(item.codProdPA, item.controlePA);
			Map<Long, List<Apontamento>> apontamentosPorPA = apontamentos.get(chavePA);
			if (apontamentosPorPA != null) {
				Iterator<Map.Entry<Long, List<Apontamento>>> ite1 = apontamentosPorPA.entrySet().iterator();
				while (ite1.hasNext()) {
					Map.Entry<Long, List<Apontamento>> entry = ite1.next();
					List<Apontamento> lstApontamentosPorAtividade = entry.getValue();
					// Reset for each activity, so each activity of the product uses the full item
					// quantity on its own instead of sharing it.
					double qtdBaixaRestante = item.qtdBaixa;
					for (Apontamento apontamento : lstApontamentosPorAtividade) {
						double saldoParaBaixa = apontamento.qtdApontada - apontamento.qtdBaixada;
						// Records with no open balance are skipped and get no entry.
						if (saldoParaBaixa > 0) {
							BaixaPorApontamento baixaApontamento = new BaixaPorApontamento();
							baixaApontamento.apontamento = apontamento;
							rbp.apontamentos.add(baixaApontamento);
							// In this mode the item quantity is ignored and each open record takes
							// its whole balance.
							if (baixarSaldoTotal) {
								baixaApontamento.qtdBaixa = saldoParaBaixa;
								continue;
							}
							// Example: qtdBaixa 10 and sorted balances 6 then 8 give 6 to the
							// first (4 left) and 4 to the second (0 left), and the loop stops.
							// When the remaining amount is the smaller one, min returns it as is,
							// so the subtraction gives exactly 0.0 and the check below is met. A
							// qtdBaixa of 0 still adds one entry of 0 before stopping.
							double qtdBaixar = Math.min(saldoParaBaixa, qtdBaixaRestante);
							qtdBaixaRestante -= qtdBaixar;
							baixaApontamento.qtdBaixa = qtdBaixar;
							if (qtdBaixaRestante == 0.0) break;
						}
					}
				}
			}
			resumoBaixasPorPA.add(rbp);
		}

		return resumoBaixasPorPA;
	}

	public void setBaixarSaldoTotal(boolean baixaTotal) {
		this.baixarSaldoTotal = baixaTotal;
	}

	/**
	 * Request for one product and controlePA pair; the enclosing class reads its private fields
	 * directly.
	 */
	public static class BaixaPorPA {
		private long codProdPA;
		private String controlePA;
		private double qtdBaixa;
		public BaixaPorPA(long codProdPA, String controlePA, double qtdBaixa) {
			this.codProdPA = codProdPA;
			this.controlePA = controlePA;
			this.qtdBaixa = qtdBaixa;
		}
	}

	/**
	 * Planned entries for one BaixaPorPA across all its activities. Within an activity the entries
	 * are in date order, and the activities follow HashMap iteration order.
	 */
	public static class ResumoBaixaPorPA {
		private long codProdPA;
		private String controlePA;
		private List<BaixaPorApontamento> apontamentos;
		public ResumoBaixaPorPA(long codProdPA, String controlePA) {
			this.apontamentos = new ArrayList<BaixaPorApontamento>();
			this.codProdPA = codProdPA;
			this.controlePA = controlePA;
		}
		public long getCodProdPA() {
			return codProdPA;
		}
		public String getControlePA() {
			return controlePA;
		}
		public List<BaixaPorApontamento> getApontamentos() {
			return apontamentos;
		}
	}

	/**
	 * Planned amount for one record; the apontamento field points at the same object stored in the
	 * helper's map.
	 */
	public static class BaixaPorApontamento {
		private Apontamento apontamento;
		private double qtdBaixa;
		public Apontamento getApontamento() {
			return apontamento;
		}
		public double getQtdBaixa() {
			return qtdBaixa;
		}
	}

	/**
	 * Set through its setters. codProdPA, controlePA and idAtividade must be set before
	 * addApontamento, since they place the record in the map. dhApontamento must be set before
	 * baixar sorts the lists.
	 */
	public static class Apontamento {

		private long nuApontamento;
		private int seqApontamento;
		private long idAtividade;
		private Timestamp dhApontamento;
		private long codProdPA;
		private String controlePA;
		private double qtdApontada;
		private double qtdBaixada;
		private double qtdPerda;

		public long getNuApontamento() {
			return nuApontamento;
		}

		public int getSeqApontamento() {
			return seqApontamento;
		}

		public long getIdAtividade() {
			return idAtividade;
		}

		public Timestamp getDhApontamento() {
			return dhApontamento;
		}

		public long getCodProdPA() {
			return codProdPA;
		}

		public String getControlePA() {
			return controlePA;
		}

		public double getQtdApontada() {
			return qtdApontada;
		}

		public double getQtdBaixada() {
			return qtdBaixada;
		}

		public double getQtdPerda() {
			return qtdPerda;
		}

		public void setNuApontamento(long nuApontamento) {
			this.nuApontamento = nuApontamento;
		}

		public void setSeqApontamento(int seqApontamento) {
			this.seqApontamento = seqApontamento;
		}

		public void setIdAtividade(long idAtividade) {
			this.idAtividade = idAtividade;
		}

		public void setDhApontamento(Timestamp dhApontamento) {
			this.dhApontamento = dhApontamento;
		}

		public void setCodProdPA(long codProdPA) {
			this.codProdPA = codProdPA;
		}

		public void setControlePA(String controlePA) {
			this.controlePA = controlePA;
		}

		public void setQtdApontada(double qtdApontada) {
			this.qtdApontada = qtdApontada;
		}

		public void setQtdBaixada(double qtdBaixada) {
			this.qtdBaixada = qtdBaixada;
		}

		public void setQtdPerda(double qtdPerda) {
			this.qtdPerda = qtdPerda;
		}
	}
}
