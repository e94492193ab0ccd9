package br.com.meldaria.mgeprod.model.filtro;

/**
 * Interface que funciona como Strategy, avaliando se está no fluxo de operações
 */
public interface FlowFilter 
{
	/**
	 * Método que avalia se a operação em questão está no fluxo de operacões.
	 */
	public boolean avaliar() throws Exception;
}
