/*
 * Groups DemandaMP objects by their base MP pair, so repeated demands for the same pair are summed
 * into one entry. incluiDemandaMP must create the entry before incluiMPPreferencial or
 * incluiMPAlternativa is called for that base, because those methods look the entry up and call it
 * directly. getMpsEnvolvidas merges every entry's MP list without repeats.
 */
package br.com.meldaria.mgeprod.filtro.bean;

import br.com.meldaria.mgeprod.model.utils.Pair;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemandaPorPA {

	/**
	 * A new Pair built from the same code and control must find the existing entry, which HashMap
	 * resolves through Pair's equals and hashCode.
	 */
	private Map<Pair<BigDecimal, String>, DemandaMP> demandasPorMPBase;

	public DemandaPorPA() {
		demandasPorMPBase = new HashMap<Pair<BigDecimal, String>, DemandaMP>();
	}

	public List<Pair<BigDecimal, String>> getMpsEnvolvidas() {
		List<Pair<BigDecimal, String>> mps = new ArrayList<Pair<BigDecimal, String>>();
		// HashMap iteration order is unspecified, so the order of the merged list can vary,
		// although each pair appears once.
		for (Map.Entry<Pair<BigDecimal, String>, DemandaMP> entry : demandasPorMPBase.entrySet()) {
			DemandaMP demanda = entry.getValue();
			List<Pair<BigDecimal, String>> mpsPorMpBase = demanda.getMpsEnvolvidas();
			for (Pair<BigDecimal, String> pair : mpsPorMpBase) {
				if(!mps.contains(pair)) {
					mps.add(pair);
				}
			}
		}
		return mps;
	}

	public boolean contemMPBase(BigDecimal codprodMP, String controleMP) {
		Pair<BigDecimal, String> parMPControle = new Pair<BigDecimal, String>(codprodMP, controleMP);
		return this.contemMPBase(parMPControle);
	}

	public boolean contemMPBase(Pair<BigDecimal, String> parMPControle) {
		return demandasPorMPBase.containsKey(parMPControle);
	}

	/**
	 * Returns a new array in HashMap iteration order, and the DemandaMP objects in it are the live
	 * entries.
	 */
	public DemandaMP[] getDemandasMP() {
		return demandasPorMPBase.values().toArray(new DemandaMP[0]);
	}

	public void incluiMPPreferencial(BigDecimal codprodMP, String controleMP, BigDecimal codprodMPAlt,
			String controleMPAlt) {
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP, controleMP);
		// Here get returns null when no demand exists for this base, so incluiDemandaMP must
		// already have run for the same pair.
		DemandaMP bean = demandasPorMPBase.get(mpBase);
		bean.incluiMpPreferencial(codprodMPAlt, controleMPAlt);
	}

	public void incluiMPAlternativa(BigDecimal codprodMP, String controleMP, BigDecimal codprodMPAlt,
			String controleMPAlt) {
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP, controleMP);
		DemandaMP bean = demandasPorMPBase.get(mpBase);
		bean.incluiMpAlternativa(codprodMPAlt, controleMPAlt);
	}

	public void incluiDemandaMP(BigDecimal codprodMP, String controleMP, Double quantidadeMPNecessaria,
			String codVolMPNecessaria, Double quantidadeMPNecessariaVolPadrao) {
		
		// Only the product code is required; a null control is accepted as part of the key.
		if(codprodMP == null) {
			throw new InvalidParameterException("codprodMP não pode ser null.");
		}
		
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP, controleMP);
		// An existing entry delegates to incrementa, which rejects a different unit. A new entry
		// stores a null standard quantity as 0, while quantidadeMPNecessaria must be non-null
		// because it is unboxed.
		if(demandasPorMPBase.containsKey(mpBase)) {
			demandasPorMPBase.get(mpBase).incrementa(quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
		}else {
			DemandaMP demanda = new DemandaMP(mpBase, quantidadeMPNecessaria, codVolMPNecessaria,
					quantidadeMPNecessariaVolPadrao == null ? 0d : quantidadeMPNecessariaVolPadrao);
			demandasPorMPBase.put(mpBase, demanda);
		}
	}

}
