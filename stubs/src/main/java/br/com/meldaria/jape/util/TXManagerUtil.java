// Stand-in for the host: looks up the JTA transaction manager of the host (HostDatabase's).
package br.com.meldaria.jape.util;

import javax.transaction.TransactionManager;

import br.com.meldaria.host.HostDatabase;

public class TXManagerUtil {

	public static TransactionManager lookup() {
		return HostDatabase.getTransactionManager();
	}
}
