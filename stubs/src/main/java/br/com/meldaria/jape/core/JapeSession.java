// Stand-in for the host: the persistence session. Sessions nest per thread (open/close); close listeners run
// when the outermost handle closes. Session properties are kept per thread for the current host call
// (the runner clears them with clearProperties). Autonomous transactions suspend the caller's JTA
// transaction and run the body in a new one.
package br.com.meldaria.jape.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.meldaria.host.HostDatabase;

public class JapeSession {
	private static final ThreadLocal<Map<String, Object>> propriedades = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<JapeSession> atual = new ThreadLocal<JapeSession>();

	private int nivel;
	private int findersMaxRows = -1;
	private final List<Runnable> closeListeners = new ArrayList<Runnable>();

	public interface NewTXBody {
		Object run() throws Exception;
	}

	public static class SessionHandle {
		private final JapeSession session;
		private boolean fechado;

		private SessionHandle(JapeSession session) {
			this.session = session;
		}

		/** Limit of rows the finders return in this session; -1 (the default) means no limit. */
		public void setFindersMaxRows(int maxRows) {
			session.findersMaxRows = maxRows;
		}
	}

	public static SessionHandle open() {
		JapeSession s = getCurrentSession();
		s.nivel++;
		return new SessionHandle(s);
	}

	public static void close(SessionHandle hnd) {
		if (hnd == null || hnd.fechado) {
			return;
		}
		hnd.fechado = true;
		JapeSession s = hnd.session;
		if (--s.nivel > 0) {
			return;
		}
		if (atual.get() == s) {
			atual.remove();
		}
		List<Runnable> listeners = new ArrayList<Runnable>(s.closeListeners);
		s.closeListeners.clear();
		for (Runnable r : listeners) {
			r.run();
		}
	}

	/** The thread's session (made on demand when none is open). */
	public static JapeSession getCurrentSession() {
		JapeSession s = atual.get();
		if (s == null) {
			s = new JapeSession();
			atual.set(s);
		}
		return s;
	}

	public void addCloseListener(Runnable listener) {
		closeListeners.add(listener);
	}

	/** Row limit set on the current session for finders (-1: none). */
	public static int getFindersMaxRows() {
		JapeSession s = atual.get();
		return s == null ? -1 : s.findersMaxRows;
	}

	/** Runs body in a transaction of its own (the caller's is suspended and resumed after); a failure comes wrapped. */
	public static Object execWithAutonomousTX(NewTXBody body) throws Exception {
		try {
			return HostDatabase.inNewTransaction(body::run);
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public static void putProperty(String name, Object value) {
		propriedades.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return propriedades.get().get(name);
	}

	public static Object getProperty(String name, Object defaultValue) {
		Object v = getProperty(name);
		return v == null ? defaultValue : v;
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		Object v = getProperty(name);
		if (v == null) {
			return defaultValue;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v.toString().trim();
		return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
	}

	public static String getPropertyAsString(String name) {
		Object v = getProperty(name);
		return v == null ? null : v.toString();
	}

	public static BigDecimal getPropertyAsBigDecimal(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** Forgets every property of the current thread (the runner calls it around each host call). */
	public static void clearProperties() {
		propriedades.get().clear();
	}
}
