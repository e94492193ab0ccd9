// Stand-in for the host: key generator of a numeric column, giving the next number of the table (never one handed out before).
package br.com.meldaria.modelcore.dwfdata.keygen;

import java.util.ArrayList;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.KeyGenerateEvent;

public class TgfNumKeyGen {
	private final String entityName, table, column;
	private boolean useTxLock;

	public TgfNumKeyGen(String entityName, String table, String column) {
		this.entityName = entityName;
		this.table = table;
		this.column = column;
	}

	/** The next number is read in the caller's transaction either way. */
	public void setUseTxLock(boolean useTxLock) {
		this.useTxLock = useTxLock;
	}

	public Object generateKey(KeyGenerateEvent event) throws Exception {
		return EntityDAO.nextValue(table, column, "", new ArrayList<>());
	}
}
