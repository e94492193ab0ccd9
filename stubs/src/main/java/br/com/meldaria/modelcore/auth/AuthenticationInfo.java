// Stand-in for the host: the logged-in user of the current request. The runner binds one to the
// thread for each call (makeCurrent) and releases it at the end (unbindCurrent).
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {

	private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<AuthenticationInfo>();

	private final String name;
	private final BigDecimal userID;

	public AuthenticationInfo(String name, BigDecimal userID) {
		this.name = name;
		this.userID = userID;
	}

	/** The user bound to this thread, or null outside a request. */
	public static AuthenticationInfo getCurrent() {
		return CURRENT.get();
	}

	public AuthenticationInfo makeCurrent() {
		CURRENT.set(this);
		return this;
	}

	public static void unbindCurrent() {
		CURRENT.remove();
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public String getName() {
		return name;
	}
}
