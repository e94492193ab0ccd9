/*
 * Checked exception that only passes its message up to Exception.
 */
package br.com.meldaria.mgeprod.model.helper;

public class ApontamentoInvalidoException extends Exception {
	
	public ApontamentoInvalidoException(String message) {
		super(message);
	}

}
