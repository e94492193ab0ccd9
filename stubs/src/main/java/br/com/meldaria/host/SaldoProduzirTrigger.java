// Stand-in for the host's database: the trigger that keeps the balance to produce of the master production plan items
// (TPRIMPS.QTDSALDOPRODUZIR = QTDPRODUZIRLIQ - QTDEMOP) on every insert and update.
package br.com.meldaria.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

public class SaldoProduzirTrigger implements Trigger {
	private int liq, emOp, saldo;

	@Override
	public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) throws java.sql.SQLException {
		List<String> colunas = new ArrayList<>();
		try (ResultSet rs = conn.getMetaData().getColumns(null, schema, table, null)) {
			while (rs.next()) {
				colunas.add(rs.getString("COLUMN_NAME"));
			}
		}
		liq = colunas.indexOf("QTDPRODUZIRLIQ");
		emOp = colunas.indexOf("QTDEMOP");
		saldo = colunas.indexOf("QTDSALDOPRODUZIR");
	}

	@Override
	public void fire(Connection conn, Object[] antes, Object[] depois) {
		BigDecimal l = (BigDecimal) depois[liq], o = (BigDecimal) depois[emOp];
		depois[saldo] = l == null ? null : l.subtract(o == null ? BigDecimal.ZERO : o);
	}
}
