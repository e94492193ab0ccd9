/*
 * Mutable holder with public fields pairing one PI product/control with one PA product/control,
 * plus their seqop and process ids and the quantity qtdDep.
 */
package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;

public class EmpenhoDePIBean {

	public BigDecimal seqopPi;
	public BigDecimal seqopPa;
	public BigDecimal codprodPi;
	public String controlePi;
	public BigDecimal codprodPa;
	public String controlePa;
	public BigDecimal idIProcPI;
	public BigDecimal idiprocPa;
	public double qtdDep;
	
}
