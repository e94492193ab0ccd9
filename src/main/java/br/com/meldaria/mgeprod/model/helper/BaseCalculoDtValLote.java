/*
 * Three one-letter string codes, given as interface constants.
 */
package br.com.meldaria.mgeprod.model.helper;

public interface BaseCalculoDtValLote {
	
	String DATA_INICIALIZACAO_OP = "I";
	String DATA_PRIMEIRA_NOTA_PRODUCAO = "F";
	String MENOR_DATA_VALIDADE_MPS = "M";
}
