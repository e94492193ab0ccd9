// Stand-in for the host: the context of the current host call (logged user and flags); it shares the
// per-thread property store of JapeSession.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;

public class JapeSessionContext {

	public static void putProperty(String name, Object value) {
		JapeSession.putProperty(name, value);
	}

	public static Object getRequiredProperty(String name) {
		Object v = JapeSession.getProperty(name);
		if (v == null) {
			throw new IllegalStateException("Propriedade de sessao obrigatoria ausente: " + name);
		}
		return v;
	}
}
