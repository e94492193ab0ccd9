// Stand-in for the host: the business exception of the services. It carries the message of the
// root cause, so the client sees the text the failing rule wrote and not that of its wrappers.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(Exception cause) {
		super(mensagemRaiz(cause), cause);
	}

	/**
	 * Rethrows the exception as MGEModelException; one that already is goes on unchanged.
	 */
	public static void throwMe(Exception e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e);
	}

	/** The message of the deepest cause that has one; without any, the name of the root cause. */
	static String mensagemRaiz(Throwable t) {
		String mensagem = null;
		Throwable raiz = t;
		for (Throwable c = t; c != null; c = c.getCause()) {
			raiz = c;
			if (c.getMessage() != null) {
				mensagem = c.getMessage();
			}
		}
		return mensagem != null ? mensagem : (raiz == null ? null : raiz.getClass().getName());
	}
}
