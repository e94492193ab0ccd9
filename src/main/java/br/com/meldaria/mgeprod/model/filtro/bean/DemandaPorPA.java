/*
 * Groups demands by their base code/control pair, merging repeated requests for the same pair into
 * one DemandaMP. It attaches substitutes only to entries that already exist, so incluiDemandaMP
 * must run for a base before its preferred or alternative items can be added.
 */
package br.com.meldaria.mgeprod.model.filtro.bean;

import br.com.meldaria.mgeprod.model.utils.Pair;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemandaPorPA
{
	private Map<Pair<BigDecimal, String>,DemandaMP> demandasPorMPBase; 
	
	public DemandaPorPA()
	{
		this.demandasPorMPBase = new HashMap<Pair<BigDecimal, String>,DemandaMP>();
	}
	
	/**
	 * Combines the candidate items of all demands without repeats. Since the demands come from a
	 * HashMap, the order across bases is not fixed.
	 */
	public List<Pair<BigDecimal, String>> getMpsEnvolvidas()
	{
		List<Pair<BigDecimal, String>> mps = new ArrayList<Pair<BigDecimal, String>>();
		for(Map.Entry<Pair<BigDecimal, String>,DemandaMP> entry : this.demandasPorMPBase.entrySet())
		{
			DemandaMP demanda = entry.getValue();
			List<Pair<BigDecimal,String>> mpsPorMpBase = demanda.getMpsEnvolvidas();
			for(Pair<BigDecimal,String> pair : mpsPorMpBase)
			{
				if(!mps.contains(pair))
				{
					mps.add(pair);
				}
			}
		}
		return mps;
	}
	
	public boolean contemMPBase(BigDecimal codprodMP, String controleMP)
	{
		Pair<BigDecimal, String> parMPControle = new Pair<BigDecimal, String>(codprodMP,controleMP);
		return contemMPBase(parMPControle);
	}
	
	public boolean contemMPBase(Pair<BigDecimal, String> parMPControle)
	{
		return this.demandasPorMPBase.containsKey(parMPControle);
	}
	
	/**
	 * Returns a new list of the current demands, so adding to or removing from it leaves the map
	 * alone. The DemandaMP objects themselves are shared.
	 */
	public List<DemandaMP> getDemandasMP(){
		return new ArrayList<DemandaMP>(demandasPorMPBase.values());
	}
	
	/**
	 * The base must already exist through incluiDemandaMP. Otherwise nothing is added, as a base
	 * left out of the stock check has no demand to take the option.
	 */
	public void incluiMPPreferencial(BigDecimal codprodMP, String controleMP, BigDecimal codprodMPAlt, String controleMPAlt) 
	{
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP,controleMP);
		DemandaMP bean = this.demandasPorMPBase.get(mpBase);
		if (bean != null) {
			bean.incluiMpPreferencial(codprodMPAlt,controleMPAlt);
		}
	}
	/**
	 * Uses the same lookup as the preferred case, but the pair goes into the list tried after the
	 * base.
	 */
	public void incluiMPAlternativa(BigDecimal codprodMP, String controleMP, BigDecimal codprodMPAlt, String controleMPAlt) 
	{
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP,controleMP);
		DemandaMP bean = this.demandasPorMPBase.get(mpBase);
		if (bean != null) {
			bean.incluiMpAlternativa(codprodMPAlt,controleMPAlt);
		}
	}

	public void incluiDemandaMP(BigDecimal codprodMP, String controleMP, Double quantidadeMPNecessaria, String codVolMPNecessaria,
			Double quantidadeMPNecessariaVolPadrao) {
		
		// The control part may be null, but the code may not.
		if(codprodMP == null){
			throw new InvalidParameterException("codprodMP não pode ser null.");
		}
		
		Pair<BigDecimal, String> mpBase = new Pair<BigDecimal, String>(codprodMP,controleMP);
		// A repeated pair is merged through incrementa, which throws when the unit code differs
		// from the first request's. For example, 2 KG followed by 1 KG becomes one demand of 3 KG.
		if(this.demandasPorMPBase.containsKey(mpBase)){
			this.demandasPorMPBase.get(mpBase).incrementa(quantidadeMPNecessaria,codVolMPNecessaria,quantidadeMPNecessariaVolPadrao);
		}else{
			// A null standard-unit quantity starts the new demand at 0.0.
			DemandaMP demanda = new DemandaMP(mpBase, quantidadeMPNecessaria, codVolMPNecessaria,
					quantidadeMPNecessariaVolPadrao == null ? 0.0 : quantidadeMPNecessariaVolPadrao);
			demandasPorMPBase.put(mpBase, demanda);
		}
	}
}
