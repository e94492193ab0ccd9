/*
 * Pairs a materiaPrima with a materialSubstituido, both product-control keys, together with a mix
 * quantity and an order value; all four have a plain getter and setter.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import java.math.BigDecimal;

public class MaterialAlternativoBean {
	
	private ProdutoControle materiaPrima;
	
	private ProdutoControle materialSubstituido;
	
	private BigDecimal qtdMistura;
	
	private BigDecimal ordem;
	
	/**
	 * No argument is checked, so any field may hold null.
	 */
	public MaterialAlternativoBean(ProdutoControle mp, ProdutoControle mpSub, BigDecimal qtdMistura, BigDecimal ordem) {
		this.materiaPrima = mp;
		this.materialSubstituido = mpSub;
		this.qtdMistura = qtdMistura;
		this.ordem = ordem;
	}

	public ProdutoControle getMateriaPrima() {
		return materiaPrima;
	}



	public void setMateriaPrima(ProdutoControle materiaPrima) {
		this.materiaPrima = materiaPrima;
	}



	public ProdutoControle getMaterialSubstituido() {
		return materialSubstituido;
	}



	public void setMaterialSubstituido(ProdutoControle materialSubstituido) {
		this.materialSubstituido = materialSubstituido;
	}



	public BigDecimal getQtdMistura() {
		return qtdMistura;
	}



	public void setQtdMistura(BigDecimal qtdMistura) {
		this.qtdMistura = qtdMistura;
	}



	public BigDecimal getOrdem() {
		return ordem;
	}



	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}



}
