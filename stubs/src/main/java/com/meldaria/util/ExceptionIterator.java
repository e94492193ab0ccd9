/*
 * Stand-in for the host's exception utility: tells whether an exception, or any exception in its
 * chain of causes, is of a given class.
 */
package com.meldaria.util;

public class ExceptionIterator {

	public static boolean isCausedBy(Throwable e, Class<? extends Throwable> type) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
