/*
 * Holds the demanded quantity of one base item, both in its own unit and in a standard unit, along
 * with ordered lists of preferred and alternative substitutes. It reserves one of these items
 * against a shared stock map. verificaEReserva tries the preferred items first, then the base,
 * then the alternatives. It takes the standard-unit quantity from the first item with enough stock
 * and writes the reduced balance back into the map. Because the map is changed, demands checked
 * one after another against the same map compete for the same stock. Quantities can grow through
 * incrementa before reserving.
 */
package br.com.meldaria.mgeprod.model.filtro.bean;

import br.com.meldaria.mgeprod.model.utils.Pair;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DemandaMP
{
	private double quantidade;
	private double quantidadeVolPadrao;
	private String codvol;
	private Pair<BigDecimal, String> mpBase;
	private List<Pair<BigDecimal, String>> mpPreferenciais;
	private List<Pair<BigDecimal, String>> mpAlternativas;
	private Pair<BigDecimal, String> mpSelecionada;
	private boolean verificouTodas;
    
    public DemandaMP( Pair<BigDecimal, String> mpBase, double quantity, String codvol, double qtdEmVolPadrao )
    {
        this.mpBase = mpBase;
        this.quantidade = quantity;
        this.codvol = codvol;
        this.quantidadeVolPadrao = qtdEmVolPadrao;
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
    
   
    /**
     * True once verificaEReserva has picked an item, until resetReserva is called.
     */
    public boolean reservada() {
        return this.mpSelecionada != null;
    }
    
    /**
     * Only forgets the chosen item; stock already deducted from a map is not given back.
     */
    public void resetReserva() {
        this.mpSelecionada = null;
        this.verificouTodas = false;
    }
    
    public boolean verificaEReserva( Map<Pair<BigDecimal, String>, Double> estoqueDisponivel ) {
        // An earlier reservation is kept: the map is left untouched and true is returned, so
        // calling twice never deducts twice.
        if ( this.mpSelecionada != null ) {
            return true;
        }
        
        Double quantidadeEstoque = null;
        
        for( Pair<BigDecimal, String> mpPreferencial : mpPreferenciais ) {
            if ( estoqueDisponivel.containsKey( mpPreferencial  ) ) {
               quantidadeEstoque = estoqueDisponivel.get(mpPreferencial);
               // The comparison uses the standard-unit quantity, not quantidade. For example,
               // stock 10 and a need of 4 selects this item and leaves 6.
               if ( quantidadeEstoque >= this.quantidadeVolPadrao ) {
                   this.mpSelecionada = mpPreferencial;
                   
                   //Atualizando o estoque 
                   if( quantidadeEstoque - this.quantidadeVolPadrao == 0 ){
                      estoqueDisponivel.remove(mpPreferencial);
                   } else {
                      estoqueDisponivel.put(mpPreferencial, quantidadeEstoque - this.quantidadeVolPadrao);
                   }
                   
                   return true;
               }
            }
        }
        
        // processando a MP Base
        quantidadeEstoque = estoqueDisponivel.get(this.mpBase);
        // A missing base entry means no stock left for it, so the alternatives are tried next.
        if( quantidadeEstoque != null && quantidadeEstoque >= this.quantidadeVolPadrao ){
        	this.mpSelecionada = mpBase;
        	
        	//Atualizando o estoque 
            if( quantidadeEstoque - this.quantidadeVolPadrao == 0 ){
                estoqueDisponivel.remove(this.mpBase);
            } else {
                estoqueDisponivel.put(this.mpBase, quantidadeEstoque - this.quantidadeVolPadrao);
            }
            
            return true;
        }
        
        // processando as MPs Alternativas
        for( Pair<BigDecimal, String> mpPreferencial : mpAlternativas ) {
            if ( estoqueDisponivel.containsKey( mpPreferencial  ) ) {
               quantidadeEstoque = estoqueDisponivel.get(mpPreferencial);
               if ( quantidadeEstoque >= this.quantidadeVolPadrao ) {
                   this.mpSelecionada = mpPreferencial;
                   
                   //Atualizando o estoque 
                   if( quantidadeEstoque - this.quantidadeVolPadrao == 0 ){
                       estoqueDisponivel.remove(mpPreferencial);
                   } else {
                       estoqueDisponivel.put(mpPreferencial, quantidadeEstoque - this.quantidadeVolPadrao);
                   }
                   
                   return true;
               }
            }
        }
        // chegou no fim da lista de compatibilidade sem encontrar MP com estoque disponível
        return false;
        
    }

    public Pair<BigDecimal, String> getMpBase(){
        return this.mpBase;
    }
    
    public Pair<BigDecimal, String> getMpSelecionada(){
        return this.mpSelecionada;
    }

    public boolean possuiMPPreferencial(){
        return this.mpPreferenciais != null ? this.mpPreferenciais.size() > 0 : false;
    }
    
    public boolean possuiMPAlternativa(){
        return this.mpAlternativas != null ? this.mpAlternativas.size() > 0 : false;
    }
    /**
     * Lists every item this demand may consume: the base first, then the preferred items, then the
     * alternatives, each once by Pair equality. An item present in both lists appears at its
     * preferred position.
     */
    public List<Pair<BigDecimal, String>> getMpsEnvolvidas(){
    	List<Pair<BigDecimal,String>> mps = new ArrayList<Pair<BigDecimal,String>>();
    	
    	mps.add(this.mpBase);
    	
    	for(Pair<BigDecimal, String> pair:  this.mpPreferenciais){
    		if(!mps.contains(pair)){
    			mps.add(pair);
    		}
    	}
    	
    	for(Pair<BigDecimal, String> pair:  this.mpAlternativas){
    		if(!mps.contains(pair)){
    			mps.add(pair);
    		}
    	}
    	return mps;
    }
    public boolean verificouTodas(){
        return this.verificouTodas;
    }
	/**
	 * Adding a pair already in the preferred list does nothing, but the same pair can still be
	 * added as an alternative.
	 */
	public void incluiMpPreferencial(BigDecimal codprodMPAlt, String controleMPAlt) 
	{
		Pair<BigDecimal, String> pair = new Pair<BigDecimal, String>(codprodMPAlt,controleMPAlt);
		if(!this.mpPreferenciais.contains(pair))
		{
			this.mpPreferenciais.add(pair);
		}
	}
	public void incluiMpAlternativa(BigDecimal codprodMPAlt, String controleMPAlt) 
	{
		Pair<BigDecimal, String> pair = new Pair<BigDecimal, String>(codprodMPAlt,controleMPAlt);
		if(!this.mpAlternativas.contains(pair))
		{
			this.mpAlternativas.add(pair);
		}
	}

	/**
	 * Adds to both quantities only when the unit code equals the one fixed at construction. For
	 * example, 2 UN plus 3 UN gives 5. Any other unit throws InvalidParameterException, and a null
	 * standard-unit quantity adds 0.
	 */
	public void incrementa(Double quantidadeMPNecessaria, String codVolMPNecessaria,
			Double quantidadeMPNecessariaVolPadrao) {
		
		if(codVolMPNecessaria.equals(this.codvol)){
			this.quantidade += quantidadeMPNecessaria;
			this.quantidadeVolPadrao += quantidadeMPNecessariaVolPadrao != null ? quantidadeMPNecessariaVolPadrao : 0;
		}else{
			throw new InvalidParameterException("codvol incompatível.");
		}
		
	}

}
