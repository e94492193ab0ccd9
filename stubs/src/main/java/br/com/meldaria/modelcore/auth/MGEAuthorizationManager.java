// Stand-in for the host: the special accesses a user has on a screen (resource). Read from the
// host tables: TSIUSU.SUPERVISOR ('S' makes the user a supervisor, who passes every check) and
// TSIAUT (RESOURCEID, CODUSU, NOME = access key, STATUS = 'S' granted / 'N' denied).
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

public class MGEAuthorizationManager {

	/**
	 * Answers &lt;authorization resourceId=".." isSup="S|N"&gt; with one
	 * &lt;access name="KEY" status="true|false"/&gt; per access stored for the user on the resource.
	 */
	public static Element getAuthorizationConfig(String resourceId, BigDecimal codUsu) throws Exception {
		Element config = new Element("authorization");
		config.setAttribute("resourceId", String.valueOf(resourceId));
		config.setAttribute("isSup", "N");

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			Connection conn = jdbc.getConnection();

			try (PreparedStatement ps = conn.prepareStatement("SELECT SUPERVISOR FROM TSIUSU WHERE CODUSU = ?")) {
				ps.setBigDecimal(1, codUsu);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && "S".equals(rs.getString(1))) {
						config.setAttribute("isSup", "S");
					}
				}
			}

			try (PreparedStatement ps = conn.prepareStatement("SELECT NOME, STATUS FROM TSIAUT WHERE RESOURCEID = ? AND CODUSU = ? ORDER BY NOME")) {
				ps.setString(1, resourceId);
				ps.setBigDecimal(2, codUsu);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Element access = new Element("access");
						access.setAttribute("name", rs.getString("NOME"));
						access.setAttribute("status", String.valueOf("S".equals(rs.getString("STATUS"))));
						config.addContent(access);
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return config;
	}
}
