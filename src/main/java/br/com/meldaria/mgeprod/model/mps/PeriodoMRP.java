package br.com.meldaria.mgeprod.model.mps;

/**
 * Declaration order sets ordinal(): PERIODO_1 is 0 and PERIODO_2 is 1.
 */
public enum PeriodoMRP {
	  PERIODO_1, //primeiro período do MRP
	  PERIODO_2; //segundo período do MRP
}
