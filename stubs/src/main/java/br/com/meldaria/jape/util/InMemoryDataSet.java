// Stand-in for the host: a query's rows kept in memory under a key and filtered in memory. The rows are read
// again when a table the data set observes has changed since (H2's table modification counter tells).
package br.com.meldaria.jape.util;

import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.SimpleResultSet;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class InMemoryDataSet {

	public interface DatasetPreparer {
		/** Writes the data set's query into sql and names the tables it observes. */
		void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception;
	}

	public interface Filter {
		boolean aceptRow(Row r);

		class Row {
			private final Map<String, Integer> index;
			private final Object[] values;

			Row(Map<String, Integer> index, Object[] values) {
				this.index = index;
				this.values = values;
			}

			public Object getValue(String column) {
				Integer i = index.get(column.toUpperCase());
				if (i == null)
					throw new IllegalArgumentException("Coluna " + column + " não existe no conjunto de dados");
				return values[i];
			}

			public BigDecimal asBigDecimal(String column) {
				return (BigDecimal) EntityDAO.convert(EntityDAO.NUM, getValue(column));
			}

			public String asString(String column) {
				return (String) EntityDAO.convert(EntityDAO.STR, getValue(column));
			}
		}
	}

	public class Query {
		private final List<Filter> filters = new ArrayList<>();

		public Query filter(Filter f) {
			filters.add(f);
			return this;
		}

		/** The rows every filter accepts. */
		public ResultSet exec() {
			SimpleResultSet rs = new SimpleResultSet();
			for (int i = 0; i < names.length; i++)
				rs.addColumn(names[i], types[i], precisions[i], scales[i]);
			for (Object[] r : rows) {
				Filter.Row row = new Filter.Row(index, r);
				if (filters.stream().allMatch(f -> f.aceptRow(row)))
					rs.addRow(r);
			}
			return rs;
		}
	}

	private static final Map<String, InMemoryDataSet> CACHE = new ConcurrentHashMap<>();
	private final Set<String> tables = new LinkedHashSet<>();
	private final List<Object[]> rows = new ArrayList<>();
	private final Map<String, Integer> index = new HashMap<>();
	private String[] names;
	private int[] types, precisions, scales;
	private String stamp;

	public static InMemoryDataSet getDataSet(String key, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception {
		InMemoryDataSet ds = CACHE.get(key);
		if (ds != null && ds.stamp.equals(stamp(ds.tables)))
			return ds;
		ds = new InMemoryDataSet();
		NativeSql sql = new NativeSql(jdbc);
		try {
			preparer.prepare(sql, ds);
			ds.stamp = stamp(ds.tables);
			ResultSet rs = sql.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			ds.names = new String[n];
			ds.types = new int[n];
			ds.precisions = new int[n];
			ds.scales = new int[n];
			for (int i = 0; i < n; i++) {
				ds.names[i] = md.getColumnLabel(i + 1).toUpperCase();
				ds.index.put(ds.names[i], i);
				ds.types[i] = md.getColumnType(i + 1);
				ds.precisions[i] = md.getPrecision(i + 1);
				ds.scales[i] = md.getScale(i + 1);
			}
			while (rs.next()) {
				Object[] r = new Object[n];
				for (int i = 0; i < n; i++)
					r[i] = ds.types[i] == Types.CLOB ? rs.getString(i + 1) : rs.getObject(i + 1);
				ds.rows.add(r);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		CACHE.put(key, ds);
		return ds;
	}

	private static String stamp(Set<String> tables) throws Exception {
		Connection c = EntityDAO.connection();
		StringBuilder sb = new StringBuilder(c.getMetaData().getURL());
		try (PreparedStatement ps = c.prepareStatement("SELECT LAST_MODIFICATION FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?")) {
			for (String t : tables) {
				ps.setString(1, t);
				try (ResultSet rs = ps.executeQuery()) {
					sb.append('|').append(rs.next() ? rs.getLong(1) : -1);
				}
			}
		}
		return sb.toString();
	}

	public void addObservingTable(String table) {
		tables.add(table.toUpperCase());
	}

	public Query query() {
		return new Query();
	}
}
