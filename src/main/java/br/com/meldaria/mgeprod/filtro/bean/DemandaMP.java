/*
 * Tracks the demand for one base MP, identified by a product code and control pair, together with
 * ordered lists of preferred and alternative substitutes. Quantities build up through incrementa
 * as long as the unit stays the same. verificaEReserva then tries preferred entries, the base and
 * alternatives, in that order, and deducts quantidadeVolPadrao from the first one with enough
 * stock. Once a selection exists, later calls return true without touching stock until
 * resetReserva clears it.
 */
package br.com.meldaria.mgeprod.filtro.bean;

import br.com.meldaria.mgeprod.model.utils.Pair;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DemandaMP {

	private double quantidade;
	/**
	 * This standard-unit quantity, not quantidade, is what verificaEReserva compares against stock
	 * and subtracts from it.
	 */
	private double quantidadeVolPadrao;

	private String codvol;
	private Pair<BigDecimal, String> mpBase;
	private List<Pair<BigDecimal, String>> mpPreferenciais;
	private List<Pair<BigDecimal, String>> mpAlternativas;
	/**
	 * This field is null until verificaEReserva succeeds, and reservada reports whether it is set.
	 */
	private Pair<BigDecimal, String> mpSelecionada;

	private boolean verificouTodas;

	public DemandaMP(Pair<BigDecimal, String> mpBase, double quantidade, String codvol, double quantidadeVolPadrao) {
		this.mpBase = mpBase;
		this.quantidade = quantidade;
		this.codvol = codvol;
		this.quantidadeVolPadrao = quantidadeVolPadrao;

		this.mpPreferenciais = new ArrayList<Pair<BigDecimal, String>>();
		this.mpAlternativas = new ArrayList<Pair<BigDecimal, String>>();
		this.mpSelecionada = null;
		this.verificouTodas = false;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public double getQuantidadeVolPadrao() {
		return quantidadeVolPadrao;
	}

	public String getCodVol() {
		return codvol;
	}

	public boolean reservada() {
		return mpSelecionada != null;
	}

	public void resetReserva() {
		mpSelecionada = null;
		verificouTodas = false;
	}

	/**
	 * Mutates the caller's map. The chosen entry is reduced by quantidadeVolPadrao, or removed
	 * when it would reach exactly zero; for example, stock 10 and demand 4 leaves 6, while stock 4
	 * and demand 4 removes the key. When no candidate has enough stock, it returns false and
	 * leaves the map unchanged.
	 */
	public boolean verificaEReserva(Map<Pair<BigDecimal, String>, Double> estoqueDisponivel) {

		// An earlier reservation short-circuits here, so calling again does not deduct the stock
		// twice.
		if (mpSelecionada != null)
			return true;

		Double quantidadeEstoque = null;

		for (Pair<BigDecimal, String> mpPreferencial : mpPreferenciais) {
			if (estoqueDisponivel.containsKey(mpPreferencial)) {
				quantidadeEstoque = estoqueDisponivel.get(mpPreferencial);
				if (quantidadeEstoque >= quantidadeVolPadrao) {
					mpSelecionada = mpPreferencial;
					// ajusta o estoque de MP preferencial
					if (quantidadeEstoque - quantidadeVolPadrao == 0)
						estoqueDisponivel.remove(mpPreferencial);
					else
						estoqueDisponivel.put(mpPreferencial, quantidadeEstoque - quantidadeVolPadrao);
					return true;
				}
			}
		}

		// Procura no estoque pela MP Base
		quantidadeEstoque = estoqueDisponivel.get(mpBase);
		if (quantidadeEstoque != null && quantidadeEstoque >= quantidadeVolPadrao) {
			mpSelecionada = mpBase;
			// ajusta o estoque de MP Base
			if (quantidadeEstoque - quantidadeVolPadrao == 0)
				estoqueDisponivel.remove(mpBase);
			else
				estoqueDisponivel.put(mpBase, quantidadeEstoque - quantidadeVolPadrao);
			return true;
		}

		// Alternatives are tried only after both the preferred entries and the base fall short,
		// and they use the same deduction rule.
		for (Pair<BigDecimal, String> mpPreferencial : mpAlternativas) {
			if (estoqueDisponivel.containsKey(mpPreferencial)) {
				quantidadeEstoque = estoqueDisponivel.get(mpPreferencial);
				if (quantidadeEstoque >= quantidadeVolPadrao) {
					mpSelecionada = mpPreferencial;
					// ajusta o estoque de MP alternativa
					if (quantidadeEstoque - quantidadeVolPadrao == 0)
						estoqueDisponivel.remove(mpPreferencial);
					else
						estoqueDisponivel.put(mpPreferencial, quantidadeEstoque - quantidadeVolPadrao);
					return true;
				}
			}
		}

		return false;
	}

	public Pair<BigDecimal, String> getMpBase() {
		return mpBase;
	}

	public Pair<BigDecimal, String> getMpSelecionada() {
		return mpSelecionada;
	}

	public boolean possuiMPPreferencial() {
		return mpPreferenciais != null ? (mpPreferenciais.size() > 0) : false;
	}

	public boolean possuiMPAlternativa() {
		return mpAlternativas != null ? (mpAlternativas.size() > 0) : false;
	}

	/**
	 * Returns the base first, then the preferred and alternative entries in insertion order,
	 * skipping repeats such as an alternative equal to the base.
	 */
	public List<Pair<BigDecimal, String>> getMpsEnvolvidas() {
		List<Pair<BigDecimal, String>> mps = new ArrayList<Pair<BigDecimal, String>>();
		mps.add(mpBase);
		
		for (Pair<BigDecimal, String> pair : mpPreferenciais) {
			if(!mps.contains(pair)) {
				mps.add(pair);
			}
		}
		for (Pair<BigDecimal, String> pair : mpAlternativas) {
			if(!mps.contains(pair)) {
				mps.add(pair);
			}
		}
		
		return mps;
	}

	public boolean verificouTodas() {
		return verificouTodas;
	}

	/**
	 * The contains check relies on Pair equality, so adding the same code and control pair twice
	 * keeps a single entry and preserves its original priority.
	 */
	public void incluiMpPreferencial(BigDecimal codprodMPAlt, String controleMPAlt) {
		Pair<BigDecimal, String> pair = new Pair<BigDecimal, String>(codprodMPAlt, controleMPAlt);
		if(!mpPreferenciais.contains(pair)) {
			mpPreferenciais.add(pair);
		}
	}

	public void incluiMpAlternativa(BigDecimal codprodMPAlt, String controleMPAlt) {
		Pair<BigDecimal, String> pair = new Pair<BigDecimal, String>(codprodMPAlt, controleMPAlt);
		if(!mpAlternativas.contains(pair)) {
			mpAlternativas.add(pair);
		}
	}

	/**
	 * Adds to both totals only when the unit matches the one fixed at construction, otherwise it
	 * throws InvalidParameterException. A null standard quantity adds zero, but codVolMPNecessaria
	 * and quantidadeMPNecessaria must be non-null.
	 */
	public void incrementa(Double quantidadeMPNecessaria, String codVolMPNecessaria,
			Double quantidadeMPNecessariaVolPadrao) {
		if(codVolMPNecessaria.equals(codvol)) {
			this.quantidade += quantidadeMPNecessaria;
			this.quantidadeVolPadrao += quantidadeMPNecessariaVolPadrao != null ? quantidadeMPNecessariaVolPadrao : 0;
		}
		else throw new InvalidParameterException("codvol incompatível.");
	}

}
