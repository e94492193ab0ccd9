// Stand-in for the host: ends a failed service call. The bean's session context is marked
// rollback-only, so the host's transaction for the call rolls back, and the exception goes on
// as MGEModelException with the message of its root cause.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.SessionContext;

public class SPBeanUtils {

	public static void throwExceptionRollingBack(Exception e, SessionContext context) throws MGEModelException {
		if (context != null) {
			context.setRollbackOnly();
		}
		MGEModelException.throwMe(e);
	}
}
