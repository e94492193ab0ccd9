// Stand-in for the host's commercial core: the plain JDBC access its other stand-in classes share.
// Every statement runs on the connection of the current transaction
// (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection(), never closed here), with
// its values as parameters. Not called by the module itself.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComercialDB {

	private ComercialDB() {
	}

	public static Connection conn() throws Exception {
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
	}

	/** Rows as maps keyed by upper-case column label. */
	public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					// NUMBER columns may answer with a negative scale (3E+1): kept plain
					row.put(md.getColumnLabel(i).toUpperCase(), v instanceof BigDecimal && ((BigDecimal) v).scale() < 0 ? ((BigDecimal) v).setScale(0) : v);
				}
				result.add(row);
			}
		}
		return result;
	}

	/** The first row, or null. */
	public static Map<String, Object> row(String sql, Object... params) throws Exception {
		List<Map<String, Object>> r = rows(sql, params);
		return r.isEmpty() ? null : r.get(0);
	}

	public static int update(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		}
	}

	/** Column name to java.sql.Types of a table, in table order. */
	public static Map<String, Integer> columns(String table) throws Exception {
		Map<String, Integer> cols = new LinkedHashMap<String, Integer>();
		try (PreparedStatement ps = conn().prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0"); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
			}
		}
		return cols;
	}

	/** Inserts the non-null values whose keys are columns of the table. */
	public static void insert(String table, Map<String, Object> values) throws Exception {
		Map<String, Integer> cols = columns(table);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() != null && cols.containsKey(e.getKey())) {
				names.append(names.length() > 0 ? ", " : "").append(e.getKey());
				marks.append(marks.length() > 0 ? ", " : "").append('?');
				params.add(e.getValue());
			}
		}
		update("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params.toArray());
	}

	public static BigDecimal big(Object o) {
		if (o == null || o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		return o instanceof Number ? new BigDecimal(o.toString()) : new BigDecimal(o.toString().trim());
	}

	public static BigDecimal bigOrZero(Object o) {
		BigDecimal b = big(o);
		return b == null ? BigDecimal.ZERO : b;
	}

	public static String str(Object o) {
		return o == null ? null : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
	}

	private static PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = conn().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
