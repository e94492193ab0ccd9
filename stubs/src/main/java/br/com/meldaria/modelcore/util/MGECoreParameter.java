// Stand-in for the host: system parameters, read from table TSIPAR (TIPO 'T' text, 'I' number, 'L' logical).
package br.com.meldaria.modelcore.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import br.com.meldaria.host.HostDatabase;

public class MGECoreParameter {

	/** The parameter's value as String, BigDecimal or Boolean according to its TIPO; null when absent. */
	public static Object getParameter(String chave) throws Exception {
		try (Connection conn = HostDatabase.getDataSource().getConnection();
				PreparedStatement st = conn.prepareStatement("SELECT TIPO, TEXTO, INTEIRO, LOGICO FROM TSIPAR WHERE CHAVE = ?")) {
			st.setString(1, chave);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String tipo = rs.getString("TIPO");
				if ("I".equals(tipo)) {
					return rs.getBigDecimal("INTEIRO");
				}
				if ("L".equals(tipo)) {
					return Boolean.valueOf("S".equals(rs.getString("LOGICO")));
				}
				return rs.getString("TEXTO");
			}
		}
	}

	public static boolean getParameterAsBoolean(String chave) throws Exception {
		return Boolean.TRUE.equals(getParameter(chave));
	}
}
