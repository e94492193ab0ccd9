/*
 * Mutable holder for an intermediate product. The constructor fills codprod, controle, idefx and
 * seqmp, and callers set the remaining public fields directly; until then they stay null or false.
 */
package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;

public class ProdutoIntermediario {
	public BigDecimal codprod;
	public String controle;
	public BigDecimal tamLote;
	public BigDecimal idefx;
	public BigDecimal seqmp;
	public BigDecimal tamLotePA;
	public String tipoNroLoteSubOp;
	public String tipoSubOp;
	public String aguardarSubOp;
	public boolean consideraQtdEst;
	
	public ProdutoIntermediario(BigDecimal codprod, String controle, BigDecimal idefx, BigDecimal seqmp) {
		this.codprod = codprod;
		this.controle = controle;
		this.idefx = idefx;
		this.seqmp = seqmp;
	}
}
