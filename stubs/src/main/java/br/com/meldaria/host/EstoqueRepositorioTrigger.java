// Stand-in for the host's database: the trigger that keeps the balance of each repository (TPRESR) from its movements
// (TPRMER): ESTOQUE adds SINAL x QTD and ESTOQUEPERDA the loss the movement carries, per repository, order, product,
// control, CODCPM and STATUSEXEC; a deleted or changed movement takes its share back.
package br.com.meldaria.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

public class EstoqueRepositorioTrigger implements Trigger {
	private static final String[] CHAVE = { "IDRPA", "IDIPROC", "CODPRODPA", "CONTROLEPA", "CODCPM", "STATUSEXEC" };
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
		if (antes != null) {
			lancar(conn, antes, -1);
		}
		if (depois != null) {
			lancar(conn, depois, 1);
		}
	}

	private Object valor(Object[] linha, String coluna) {
		return linha[colunas.indexOf(coluna)];
	}

	private BigDecimal numero(Object[] linha, String coluna) {
		Object v = valor(linha, coluna);
		return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
	}

	private void lancar(Connection conn, Object[] mov, int fator) throws SQLException {
		BigDecimal f = BigDecimal.valueOf(fator);
		BigDecimal estoque = numero(mov, "QTD").multiply(numero(mov, "SINAL")).multiply(f);
		BigDecimal perda = numero(mov, "QTDPERDA").multiply(f);
		Object[] chave = { valor(mov, "IDRPA"), valor(mov, "IDIPROC"), valor(mov, "CODPRODPA"), valor(mov, "CONTROLEPA") == null ? " " : valor(mov, "CONTROLEPA"),
				valor(mov, "CODCPM") == null ? BigDecimal.ZERO : valor(mov, "CODCPM"), valor(mov, "STATUSEXEC") == null ? "N" : valor(mov, "STATUSEXEC") };
		try (PreparedStatement upd = conn.prepareStatement("UPDATE TPRESR SET ESTOQUE = NVL(ESTOQUE, 0) + ?, ESTOQUEPERDA = NVL(ESTOQUEPERDA, 0) + ? WHERE "
				+ String.join(" = ? AND ", CHAVE) + " = ?")) {
			upd.setBigDecimal(1, estoque);
			upd.setBigDecimal(2, perda);
			for (int i = 0; i < chave.length; i++) {
				upd.setObject(i + 3, chave[i]);
			}
			if (upd.executeUpdate() > 0) {
				return;
			}
		}
		try (PreparedStatement ins = conn.prepareStatement("INSERT INTO TPRESR (" + String.join(", ", CHAVE) + ", ESTOQUE, ESTOQUEPERDA) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (int i = 0; i < chave.length; i++) {
				ins.setObject(i + 1, chave[i]);
			}
			ins.setBigDecimal(7, estoque);
			ins.setBigDecimal(8, perda);
			ins.executeUpdate();
		}
	}
}
