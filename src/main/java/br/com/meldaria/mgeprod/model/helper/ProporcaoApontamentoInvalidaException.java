/*
 * Checked exception, created with or without a message, that callers must catch or declare.
 */
package br.com.meldaria.mgeprod.model.helper;

public class ProporcaoApontamentoInvalidaException extends Exception {

	public ProporcaoApontamentoInvalidaException(String message) {
		super(message);
	}

	public ProporcaoApontamentoInvalidaException() {
		super();
	}

}
