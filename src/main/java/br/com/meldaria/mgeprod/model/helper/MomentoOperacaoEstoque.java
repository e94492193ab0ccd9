/*
 * Lists stock-operation moments, each mapped to a two-letter code that getValor returns.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum MomentoOperacaoEstoque {	
	ENTRADA("EN"),
	SAIDA("SA"),
	ACEITE("AC"),	
	APONTAMENTO_PA("PA"),
	PREENCHIMENTO_FORMULARIO("PF"),
	APONTAMENTO_SP("SP"),
	APONTAMENTO_AJUSTE("AJ"),
	USUARIO_INICIA_ATIVIDADE("IN");	
	
	
	private final String valor;
    MomentoOperacaoEstoque(String val){ valor=val; }
    public String getValor(){ return valor; }	
}
