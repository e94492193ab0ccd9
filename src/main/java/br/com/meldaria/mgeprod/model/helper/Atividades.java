/*
 * Holds one activity row as passed to its constructors, and lets callers read fields by upper-case
 * keys through getValueAtv. The short constructor sets only the three identifiers that toString
 * prints. The long one fills every field except prioridade, which no key reads either.
 */
package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;

class Atividades {
	
	BigDecimal idIproc;
	BigDecimal codProdPA;
	String descrProd;
	String controlePA;
	String referencia;
	BigDecimal qtdProduzir;
	String descricao;
	BigDecimal leadTime;
	/**
	 * The four date fields are typed Object, but the long constructor casts any non-null argument
	 * to Timestamp, so a value of another type fails there with ClassCastException.
	 */
	Object dhIniPrev;
	Object dhFinPrev;
	String folga;
	Object dhIniProg;
	Object dhFinProg;
	BigDecimal codWcp;
	String execucao;
	BigDecimal idEfx;
	BigDecimal idIatv;
	BigDecimal tamLotPad;
	int prioridade;
	String folgaExec;
	
	/**
	 * For when only the identifiers are needed; every other field keeps its Java default: null for
	 * the object fields and 0 for prioridade.
	 */
	Atividades(BigDecimal idIproc, BigDecimal codWcp, BigDecimal idEfx) {
		this.idIproc = idIproc;
		this.codWcp = codWcp;
		this.idEfx = idEfx;
	}
	
	Atividades(BigDecimal idIproc, BigDecimal codProdPA, String descrProd, String controlePA, String referencia, BigDecimal qtdProduzir, String descricao, BigDecimal leadTime, 
				Object dhIniPrev, Object dhFinPrev, String folga, Object dhIniProg, Object dhFinProg, BigDecimal codWcp, String execucao, BigDecimal idEfx, 
				BigDecimal idIatv, BigDecimal tamLotPad, String folgaExec) {
		this.idIproc = idIproc;
		this.codProdPA = codProdPA;
		this.descrProd = descrProd;
		this.controlePA = controlePA;
		this.referencia = referencia;
		this.qtdProduzir = qtdProduzir;
		this.descricao = descricao;
		this.leadTime = leadTime;
		// Null stays null; the cast only checks the type, and the field still holds the same
		// object.
		this.dhIniPrev = (dhIniPrev != null) ? (Timestamp)dhIniPrev : null;
		this.dhFinPrev = (dhFinPrev != null) ? (Timestamp)dhFinPrev : null;
		this.folga = folga;
		this.dhIniProg = (dhIniProg != null) ? (Timestamp)dhIniProg : null;
		this.dhFinProg = (dhFinProg != null) ? (Timestamp)dhFinProg : null;
		this.codWcp = codWcp;
		this.execucao = execucao;
		this.idEfx = idEfx;
		this.idIatv = idIatv;
		this.tamLotPad = tamLotPad;
		this.folgaExec = folgaExec;
	}

	/**
	 * Matches the key exactly and case-sensitively; an unknown or null key returns null, which
	 * looks the same as a known key whose field is null. Some keys differ from the field names:
	 * DHFIMPROG reads dhFinProg and TAMLOTEPAD reads tamLotPad.
	 */
	Object getValueAtv(String obj) {
		Object result = null;
		if ("IDIPROC".equals(obj)) {
			result = this.idIproc;
		} else if ("CODPRODPA".equals(obj)) {
			result = this.codProdPA;
		} else if ("DESCRPROD".equals(obj)) {
			result = this.descrProd;
		} else if ("CONTROLEPA".equals(obj)) {
			result = this.controlePA;
		} else if ("REFERENCIA".equals(obj)) {
			result = this.referencia;
		} else if ("QTDPRODUZIR".equals(obj)) {
			result = this.qtdProduzir;
		} else if ("DESCRICAO".equals(obj)) {
			result = this.descricao;
		} else if ("LEADTIME".equals(obj)) {
			result = this.leadTime;
		} else if ("DHINIPREV".equals(obj)) {
			result = this.dhIniPrev;
		} else if ("DHFINPREV".equals(obj)) {
			result = this.dhFinPrev;
		} else if ("FOLGA".equals(obj)) {
			result = this.folga;
		} else if ("DHINIPROG".equals(obj)) {
			result = this.dhIniProg;
		} else if ("DHFIMPROG".equals(obj)) {
			result = this.dhFinProg;
		} else if ("CODWCP".equals(obj)) {
			result = this.codWcp;
		} else if ("EXECUCAO".equals(obj)) {
			result = this.execucao;
		} else if ("IDEFX".equals(obj)) {
			result = this.idEfx;
		} else if ("IDIATV".equals(obj)) {
			result = this.idIatv;
		} else if ("TAMLOTEPAD".equals(obj)) {
			result = this.tamLotPad;
		} else if ("FOLGAEXEC".equals(obj)) {
			result = this.folgaExec;
		}
		return result;
	}

	/**
	 * Prints only the three identifiers, so rows with different details can print the same.
	 */
	@Override
	public String toString() {
		return "Atividades [idIproc=" + idIproc + ", codWcp=" + codWcp + ", idEfx=" + idEfx + "]";
	}
	
}
