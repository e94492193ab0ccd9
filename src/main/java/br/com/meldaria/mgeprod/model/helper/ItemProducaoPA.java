/*
 * Holds a product code, lot quantity, lot number and control, set once by the constructor and
 * visible only within the package.
 */
package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;

public class ItemProducaoPA {
	
	BigDecimal codProd;
	BigDecimal qtdLote;
	String numLote;
	String controle;
	
	public ItemProducaoPA(BigDecimal codProd, BigDecimal qtdLote,
			String numLote, String controle) {
		super();
		this.codProd = codProd;
		this.qtdLote = qtdLote;
		this.numLote = numLote;
		this.controle = controle;
	}
	
	
}
