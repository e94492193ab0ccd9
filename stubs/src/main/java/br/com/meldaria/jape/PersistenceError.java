// Stand-in for the host: an unchecked error of the persistence layer, thrown with a message for the user.
package br.com.meldaria.jape;

public class PersistenceError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PersistenceError(String message) {
		super(message);
	}
}
