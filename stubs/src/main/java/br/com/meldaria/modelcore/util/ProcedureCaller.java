// Stand-in for the host: calls a database procedure through a JDBC CallableStatement on the given connection.
// On H2 a procedure is a function alias taking the input parameters; the row it returns gives the output
// parameters, in the order they were added, read back by name.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcedureCaller {
	private final String procName;
	private final List<Object> entradas = new ArrayList<Object>();
	private final List<String> saidas = new ArrayList<String>();
	private final Map<String, Object> resultados = new HashMap<String, Object>();

	public ProcedureCaller(String procName) {
		this.procName = procName;
	}

	public void addInputParameter(Object value) {
		entradas.add(value);
	}

	public void addOutputParameter(int sqlType, String name) {
		saidas.add(name);
	}

	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(procName).append('(');
		for (int i = 0; i < entradas.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");
		resultados.clear();
		try (CallableStatement cs = conn.prepareCall(sql.toString())) {
			for (int i = 0; i < entradas.size(); i++) {
				cs.setObject(i + 1, entradas.get(i));
			}
			if (cs.execute()) {
				try (ResultSet rs = cs.getResultSet()) {
					if (rs.next()) {
						for (int i = 0; i < saidas.size(); i++) {
							resultados.put(saidas.get(i), rs.getObject(i + 1));
						}
					}
				}
			}
		}
	}

	public BigDecimal resultAsBigDecimal(String name) {
		Object v = resultados.get(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}
}
