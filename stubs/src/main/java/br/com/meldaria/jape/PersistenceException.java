// Stand-in for the host: a checked exception of the persistence layer (a save refused).
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}
}
