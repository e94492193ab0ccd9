/*
 * Mutable holder for one OP entry, keyed by nulop and seqop, with a codProdPa, plus an idefx and a
 * codParcTerc that are filled in later through the setters.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import java.math.BigDecimal;

public class TerceiroLancamentoOPBean {
	private BigDecimal nulop;
	private BigDecimal seqop;
	private BigDecimal idefx;
	private BigDecimal codProdPa;
	private BigDecimal codParcTerc;
	
	/**
	 * idefx starts at zero rather than null, so getIdefx returns a value before setIdefx is
	 * called, while codParcTerc stays null until it is set.
	 */
	public TerceiroLancamentoOPBean(BigDecimal nulop, BigDecimal seqop, BigDecimal codProdPa){
		this.nulop = nulop;
		this.seqop = seqop;
		this.codProdPa = codProdPa;
		this.idefx = BigDecimal.ZERO;
		this.codParcTerc = null;
	}
	
	public BigDecimal getNulop() {
		return nulop;
	}

	public void setNulop(BigDecimal nulop) {
		this.nulop = nulop;
	}
	
	public BigDecimal getCodProdPa() {
		return codProdPa;
	}

	public void setCodProdPa(BigDecimal codProdPa) {
		this.codProdPa = codProdPa;
	}

	public BigDecimal getSeqop() {
		return seqop;
	}
	public void setSeqop(BigDecimal seqop) {
		this.seqop = seqop;
	}
	public BigDecimal getIdefx() {
		return idefx;
	}
	public void setIdefx(BigDecimal idefx) {
		this.idefx = idefx;
	}
	public BigDecimal getCodParcTerc() {
		return codParcTerc;
	}
	public void setCodParcTerc(BigDecimal codParcTerc) {
		this.codParcTerc = codParcTerc;
	}
}
