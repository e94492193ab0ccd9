/*
 * Holds one unavailability record: start and end timestamps, a reason and a lead time, all set by
 * the constructor, plus a shared static label.
 */
package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;

class IndisponibilidadeAtv {
	static String descricao = "INDISPONIBILIDADE";
	Timestamp dhInicial; 
	Timestamp dhFinal;
	String motivo;
	BigDecimal leadTime;

	IndisponibilidadeAtv(Timestamp dhI, Timestamp dhF, String mot, BigDecimal lt) {
		dhInicial = dhI;
		dhFinal = dhF;
		motivo = mot;
		leadTime = lt;
	}
}
