/*
 * Holds the data of one raw material requirement in the schedule. nuMps and seqMps place it,
 * codprodMp and controleMp name the material, qtdMistura and tipoQtd describe the mixture
 * quantity, and qtdTotal holds the total needed. Each field has a plain getter and setter with no
 * validation or defaults, so every value stays null until it is set.
 */
package br.com.meldaria.mgeprod.model.mps;

import java.math.BigDecimal;

public class MaterialMRP {

	private BigDecimal nuMps;
	private BigDecimal seqMps;
	private BigDecimal codprodMp;
	private String controleMp;
	
	private BigDecimal qtdMistura;
	//tipo da qtd de mistura
	private String tipoQtd;	

	//qtdTotal (Quantidade total de mp necessária para lote qtdBruta) 
	private BigDecimal qtdTotal;
	
	public BigDecimal getNuMps() {
		return nuMps;
	}
	public void setNuMps(BigDecimal nuMps) {
		this.nuMps = nuMps;
	}
	public BigDecimal getSeqMps() {
		return seqMps;
	}
	public void setSeqMps(BigDecimal seqMps) {
		this.seqMps = seqMps;
	}
	public BigDecimal getCodprodMp() {
		return codprodMp;
	}
	public void setCodprodMp(BigDecimal codprodMp) {
		this.codprodMp = codprodMp;
	}
	public String getControleMp() {
		return controleMp;
	}
	public void setControleMp(String controleMp) {
		this.controleMp = controleMp;
	}
	public BigDecimal getQtdMistura() {
		return qtdMistura;
	}
	public void setQtdMistura(BigDecimal qtdMistura) {
		this.qtdMistura = qtdMistura;
	}
	public String getTipoQtd() {
		return tipoQtd;
	}
	public void setTipoQtd(String tipoQtd) {
		this.tipoQtd = tipoQtd;
	}
	public BigDecimal getQtdTotal() {
		return qtdTotal;
	}
	public void setQtdTotal(BigDecimal qtdTotal) {
		this.qtdTotal = qtdTotal;
	}
	

}
