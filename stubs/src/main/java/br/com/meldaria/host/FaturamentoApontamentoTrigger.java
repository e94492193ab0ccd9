// Stand-in for the host's database: the trigger that keeps the billed quantity of each reported line (TPRAPA) from its
// billing rows (TPRFAP): an inserted row adds its QTD to QTDFAT of the line NUAPO/SEQAPA (to QTDFATSP when SEQITE is
// zero, as the module writes the by-products' rows), a deleted row takes it back.
package br.com.meldaria.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

public class FaturamentoApontamentoTrigger implements Trigger {
	private final List<String> colunas = new ArrayList<>();

	@Override
	public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) throws SQLException {
		try (ResultSet rs = conn.getMetaData().getColumns(null, schema, table, null)) {
			while (rs.next()) {
				colunas.add(rs.getString("COLUMN_NAME"));
			}
		}
	}

	@Override
	public void fire(Connection conn, Object[] antes, Object[] depois) throws SQLException {
		Object[] linha = depois != null ? depois : antes;
		BigDecimal qtd = valor(linha, "QTD") == null ? BigDecimal.ZERO : new BigDecimal(valor(linha, "QTD").toString());
		String campo = new BigDecimal(valor(linha, "SEQITE").toString()).signum() == 0 ? "QTDFATSP" : "QTDFAT";
		try (PreparedStatement upd = conn.prepareStatement("UPDATE TPRAPA SET " + campo + " = NVL(" + campo + ", 0) + ? WHERE NUAPO = ? AND SEQAPA = ?")) {
			upd.setBigDecimal(1, depois != null ? qtd : qtd.negate());
			upd.setObject(2, valor(linha, "NUAPO"));
			upd.setObject(3, valor(linha, "SEQAPA"));
			upd.executeUpdate();
		}
	}

	private Object valor(Object[] linha, String coluna) {
		return linha[colunas.indexOf(coluna)];
	}
}
