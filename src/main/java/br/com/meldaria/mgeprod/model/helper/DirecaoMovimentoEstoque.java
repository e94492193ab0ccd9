/*
 * Direction of a stock movement, with getValor giving its sign: 1 for ENTRADA, -1 for SAIDA.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum DirecaoMovimentoEstoque {
	
	ENTRADA (1),
	SAIDA (-1);
	
	private final int valor;
	
	private DirecaoMovimentoEstoque(int val){
		this.valor = val;
	}
	
	public int getValor(){
		return valor;
	}

}
