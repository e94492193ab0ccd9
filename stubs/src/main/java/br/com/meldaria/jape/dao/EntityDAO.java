// Stand-in for the host: data access of one entity on its table. Reads the column types from the table's
// JDBC metadata (cached), loads rows into DynamicVOs, runs finders ("this.FIELD = ?" where clauses),
// inserts, updates and deletes rows firing the listeners the dictionary registers on the entity (inside a
// savepoint, so a listener's exception leaves nothing written), generates keys (never one handed out before)
// and compiles filter expressions.
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ejb.ObjectNotFoundException;

import br.com.meldaria.host.EntityDictionary;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

/**
 * One instance per entity name is cached in DAOS, and one column map per table in COLUMNS; both
 * are static and shared across threads. The first getFields call on a table reads its JDBC
 * metadata and throws IllegalStateException when the table has no columns. Finders and key lookups
 * become SELECTs on the alias THIS_, ordered by the key fields unless an order is given. Each
 * write runs through guarded, which sets a savepoint only when auto-commit is off. fire builds a
 * new instance of each listener class for every event. remove records the row in a per-thread set,
 * so a nested delete of the same row skips the listeners.
 */
public class EntityDAO {
	public static final int OTHER = 0, NUM = 1, STR = 2, TS = 3, CLOB = 4, BLOB = 5;
	private static final Map<String, EntityDAO> DAOS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, EntityPropertyDescriptor>> COLUMNS = new ConcurrentHashMap<>();
	private static final Pattern TOKENS = Pattern.compile("\\$IN\\{(.*?)\\}IN\\$\\s*inCollection\\[\\d*\\]|inCollection\\[\\d*\\]|\\?|\\bthis\\.");
	private static final Pattern REF_FIELD = Pattern.compile("\\b(\\w+)->(\\w+)");
	private static final Pattern PATH = Pattern.compile("\\bthis((?:\\.\\w+)+)");

	private final EntityDictionary.Entity def;

	private EntityDAO(EntityDictionary.Entity def) {
		this.def = def;
	}

	public static EntityDAO forEntity(String name) {
		return DAOS.computeIfAbsent(name, n -> new EntityDAO(EntityDictionary.require(n)));
	}

	public String getEntityName() {
		return def.name;
	}

	public List<String> getKeyFields() {
		return def.keys;
	}

	public EntityDictionary.Entity getDefinition() {
		return def;
	}

	public static Connection connection() throws Exception {
		return new JdbcWrapper().getConnection();
	}

	/** The table's columns by name, in table order. */
	public Map<String, EntityPropertyDescriptor> getFields() {
		Map<String, EntityPropertyDescriptor> m = COLUMNS.get(def.table);
		if (m == null) {
			m = new LinkedHashMap<>();
			try (ResultSet rs = connection().getMetaData().getColumns(null, null, def.table, null)) {
				while (rs.next()) {
					String n = rs.getString("COLUMN_NAME").toUpperCase();
					m.put(n, new EntityPropertyDescriptor(n, new EntityPropertyDescriptor.ColumnMetadata(rs.getInt("DATA_TYPE"),
							rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getString("COLUMN_DEF"))));
				}
			} catch (Exception e) {
				throw new IllegalStateException("Erro lendo as colunas de " + def.table + ": " + e.getMessage(), e);
			}
			if (m.isEmpty())
				throw new IllegalStateException("Tabela " + def.table + " da entidade " + def.name + " não existe");
			COLUMNS.put(def.table, m);
		}
		return m;
	}

	public int kindOf(String field) {
		EntityPropertyDescriptor d = getFields().get(field);
		return d == null ? OTHER : kind(d.getColumnMetadata().getSqlType());
	}

	public static int kind(int sqlType) {
		switch (sqlType) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return NUM;
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
			return STR;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return TS;
		case Types.CLOB: case Types.NCLOB:
			return CLOB;
		case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			return BLOB;
		default:
			return OTHER;
		}
	}

	/** The value in the type the column holds: BigDecimal, String, Timestamp (text yyyy-MM-dd or dd/MM/yyyy, with optional time), char[] (CLOB) or byte[]. */
	public static Object convert(int kind, Object v) {
		if (v == null)
			return null;
		String s = v instanceof char[] ? new String((char[]) v) : v.toString();
		switch (kind) {
		case NUM:
			if (v instanceof BigDecimal)
				return v;
			if (v instanceof Boolean)
				return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
			return s.trim().isEmpty() ? null : new BigDecimal(s.trim());
		case STR:
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : s;
		case TS:
			if (v instanceof Timestamp)
				return v;
			if (v instanceof java.util.Date)
				return new Timestamp(((java.util.Date) v).getTime());
			if (v instanceof Number)
				return new Timestamp(((Number) v).longValue());
			if (v instanceof java.time.LocalDateTime)
				return Timestamp.valueOf((java.time.LocalDateTime) v);
			s = s.trim();
			if (s.matches("\\d\\d/\\d\\d/\\d{4}.*"))
				s = s.substring(6, 10) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2) + s.substring(10);
			return s.isEmpty() ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.length() == 16 ? s + ":00" : s);
		case CLOB:
			return v instanceof char[] ? v : s.toCharArray();
		default:
			return v;
		}
	}

	private static Object read(ResultSet rs, String col, int kind) throws SQLException {
		switch (kind) {
		case NUM:
			return rs.getBigDecimal(col);
		case STR:
			return rs.getString(col);
		case TS:
			return rs.getTimestamp(col);
		case CLOB:
			String s = rs.getString(col);
			return s == null ? null : s.toCharArray();
		case BLOB:
			return rs.getBytes(col);
		default:
			return rs.getObject(col);
		}
	}

	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof char[] || v instanceof Character)
				v = convert(STR, v);
			else if (v instanceof java.util.Date && !(v instanceof Timestamp))
				v = new Timestamp(((java.util.Date) v).getTime());
			ps.setObject(i + 1, v);
		}
	}

	public static int execute(String sql, List<Object> params) throws Exception {
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		}
	}

	public List<DynamicVO> query(String sql, List<Object> params) throws Exception {
		List<DynamicVO> l = new ArrayList<>();
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicVO vo = new DynamicVO(this);
					for (EntityPropertyDescriptor d : getFields().values())
						vo.setProperty(d.getName(), read(rs, d.getName(), kind(d.getColumnMetadata().getSqlType())));
					vo.marcarComoLido();
					l.add(vo);
				}
			}
		}
		return l;
	}

	/** Rows matching a finder where clause: "this.FIELD" is the entity's column, "Ref->FIELD" a referenced row's, "?" and "inCollection[n]" take args in order. */
	public List<DynamicVO> find(String where, Object[] args, String orderBy, int max, boolean forUpdate) throws Exception {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT THIS_.* FROM ").append(def.table).append(" THIS_");
		if (where != null && !where.trim().isEmpty())
			sql.append(" WHERE ").append(translate(refFields(where), args, params));
		String ob = orderBy != null && !orderBy.trim().isEmpty() ? orderBy.replaceAll("\\bthis\\.", "THIS_.")
				: def.keys.stream().map(k -> "THIS_." + k).collect(Collectors.joining(", "));
		if (!ob.isEmpty())
			sql.append(" ORDER BY ").append(ob);
		if (max > 0)
			sql.append(" FETCH FIRST ").append(max).append(" ROWS ONLY");
		if (forUpdate)
			sql.append(" FOR UPDATE");
		return query(sql.toString(), params);
	}

	/** "Ref->FIELD", a field of the row a many-to-one reference of this entity points at, as a subquery. */
	private String refFields(String where) {
		Matcher m = REF_FIELD.matcher(where);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			EntityDictionary.Ref ref = def.refs.get(m.group(1));
			if (ref == null)
				throw new IllegalArgumentException("Referência " + m.group(1) + " não existe em " + def.name);
			StringBuilder r = new StringBuilder("(SELECT R_.").append(m.group(2)).append(" FROM ").append(EntityDictionary.require(ref.entity).table).append(" R_ WHERE ");
			for (int i = 0; i < ref.localColumns.size(); i++)
				r.append(i > 0 ? " AND R_." : "R_.").append(ref.targetColumns.get(i)).append(" = THIS_.").append(ref.localColumns.get(i));
			m.appendReplacement(sb, Matcher.quoteReplacement(r.append(')').toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String translate(String where, Object[] args, List<Object> params) {
		Matcher m = TOKENS.matcher(where);
		StringBuffer sb = new StringBuffer();
		int n = 0;
		while (m.find()) {
			String t = m.group(), r;
			if (t.equals("?")) {
				params.add(arg(args, n++));
				r = "?";
			} else if (t.startsWith("this"))
				r = "THIS_.";
			else {
				Object a = arg(args, n++);
				Collection<?> c = a instanceof Collection ? (Collection<?>) a : Arrays.asList((Object[]) a);
				params.addAll(c);
				String in = "IN (" + String.join(", ", Collections.nCopies(c.size(), "?")) + ")";
				if (m.group(1) != null)
					r = c.isEmpty() ? "(1=0)" : "(" + m.group(1).replaceAll("\\bthis\\.", "THIS_.") + " " + in + ")";
				else
					r = c.isEmpty() ? "IN (NULL)" : in;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Object arg(Object[] args, int i) {
		if (args == null || i >= args.length)
			throw new IllegalArgumentException("Argumento " + i + " do finder não informado");
		return args[i];
	}

	/** The row of the key (values in key order, or one EntityPrimaryKey), or null. */
	public DynamicVO findByPK(Object... key) throws Exception {
		if (key.length == 1 && key[0] instanceof EntityPrimaryKey)
			key = ((EntityPrimaryKey) key[0]).getValues();
		if (def.keys.isEmpty() || key.length != def.keys.size())
			throw new IllegalArgumentException("Chave de " + def.name + " " + def.keys + " não confere com " + Arrays.toString(key));
		Object[] k = new Object[key.length];
		for (int i = 0; i < k.length; i++)
			if ((k[i] = convert(kindOf(def.keys.get(i)), key[i])) == null)
				return null;
		List<DynamicVO> l = find(keyWhere("this."), k, null, 0, false);
		return l.isEmpty() ? null : l.get(0);
	}

	private String keyWhere(String prefix) {
		return def.keys.stream().map(k -> prefix + k + " = ?").collect(Collectors.joining(" AND "));
	}

	/** A new VO with the table's column defaults. */
	public DynamicVO newDefaultVO() throws Exception {
		DynamicVO vo = new DynamicVO(this);
		List<EntityPropertyDescriptor> ds = getFields().values().stream()
				.filter(d -> d.getColumnMetadata().getDefaultValue() != null).collect(Collectors.toList());
		if (!ds.isEmpty())
			try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT " + ds.stream()
					.map(d -> d.getColumnMetadata().getDefaultValue()).collect(Collectors.joining(", ")) + " FROM DUAL")) {
				rs.next();
				for (int i = 0; i < ds.size(); i++)
					vo.setProperty(ds.get(i).getName(), rs.getObject(i + 1));
			}
		return vo;
	}

	/** Fills a null key column (the only one left null, numeric) with the next value among the rows sharing the other key columns (nextValue). */
	public void generateKey(DynamicVO vo) throws Exception {
		List<String> nulls = def.keys.stream().filter(k -> vo.getProperty(k) == null).collect(Collectors.toList());
		if (nulls.size() != 1 || kindOf(nulls.get(0)) != NUM)
			return;
		StringBuilder w = new StringBuilder();
		List<Object> p = new ArrayList<>();
		for (String k : def.keys)
			if (!k.equals(nulls.get(0))) {
				w.append(w.length() == 0 ? " WHERE " : " AND ").append(k).append(" = ?");
				p.add(vo.getProperty(k));
			}
		vo.setProperty(nulls.get(0), nextValue(def.table, nulls.get(0), w.toString(), p));
	}

	/** The next key: one above both the highest in the table and the highest handed out before (TSICHV), which it records. */
	public static BigDecimal nextValue(String table, String column, String where, List<Object> params) throws Exception {
		List<Object> chave = Arrays.asList(table, column, where + params);
		try (PreparedStatement ps = connection().prepareStatement("SELECT GREATEST(NVL((SELECT MAX(" + column + ") FROM " + table + where
				+ "), 0), NVL((SELECT ULTIMO FROM TSICHV WHERE TABELA = ? AND CAMPO = ? AND FILTRO = ?), 0)) + 1 FROM DUAL")) {
			List<Object> p = new ArrayList<>(params);
			p.addAll(chave);
			bind(ps, p);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				BigDecimal next = rs.getBigDecimal(1);
				List<Object> m = new ArrayList<>(chave);
				m.add(next);
				execute("MERGE INTO TSICHV (TABELA, CAMPO, FILTRO, ULTIMO) KEY (TABELA, CAMPO, FILTRO) VALUES (?, ?, ?, ?)", m);
				return next;
			}
		}
	}

	/** Inserts the VO (key generated when missing) with its listeners; the VO gets the stored row. */
	public DynamicVO insert(DynamicVO vo) throws Exception {
		return guarded(() -> {
			generateKey(vo);
			fire(PersistenceEvent.BEFORE_INSERT, vo, null, new ModifingFields(null, vo, getFields().keySet()));
			generateKey(vo);
			List<String> cols = new ArrayList<>();
			List<Object> p = new ArrayList<>();
			for (String c : getFields().keySet())
				if (vo.getProperty(c) != null) {
					cols.add(c);
					p.add(vo.getProperty(c));
				}
			execute("INSERT INTO " + def.table + (cols.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", cols)
					+ ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")"), p);
			DynamicVO saved = def.keys.isEmpty() ? null : findByPK(vo.getPrimaryKey());
			if (saved != null)
				for (String c : getFields().keySet())
					vo.setProperty(c, saved.getProperty(c));
			fire(PersistenceEvent.AFTER_INSERT, vo, null, new ModifingFields(null, vo, getFields().keySet()));
			return vo.buildClone();
		});
	}

	/** Writes the VO over the row of the key with its listeners; false when no field changed. */
	public boolean update(EntityPrimaryKey pk, DynamicVO vo) throws Exception {
		DynamicVO old = findByPK(pk);
		if (old == null)
			throw new ObjectNotFoundException("Registro não encontrado: " + def.name + " " + pk);
		if (new ModifingFields(old, vo, vo.camposAlterados(getFields().keySet())).isEmpty())
			return false;
		return guarded(() -> {
			fire(PersistenceEvent.BEFORE_UPDATE, vo, old, new ModifingFields(old, vo, vo.camposAlterados(getFields().keySet())));
			ModifingFields mf = new ModifingFields(old, vo, vo.camposAlterados(getFields().keySet()));
			if (!mf.isEmpty()) {
				List<Object> p = new ArrayList<>();
				for (String c : mf.getFields())
					p.add(vo.getProperty(c));
				p.addAll(Arrays.asList(((EntityPrimaryKey) old.getPrimaryKey()).getValues()));
				execute("UPDATE " + def.table + " SET " + mf.getFields().stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
						+ " WHERE " + keyWhere(""), p);
			}
			fire(PersistenceEvent.AFTER_UPDATE, vo, old, mf);
			return true;
		});
	}

	/** Deletes the row of the key with its listeners; false when it does not exist and need not. */
	public boolean remove(EntityPrimaryKey pk, boolean mustExist) throws Exception {
		DynamicVO old = findByPK(pk);
		if (old == null) {
			if (mustExist)
				throw new ObjectNotFoundException("Registro não encontrado: " + def.name + " " + pk);
			return false;
		}
		// a listener that removes the very row being removed deletes it without firing the listeners again
		String marca = def.name + Arrays.asList(((EntityPrimaryKey) old.getPrimaryKey()).getValues());
		boolean reentrante = !REMOVENDO.get().add(marca);
		try {
			return guarded(() -> {
				ModifingFields none = new ModifingFields(old, old, def.keys);
				if (!reentrante)
					fire(PersistenceEvent.BEFORE_DELETE, old, old, none);
				execute("DELETE FROM " + def.table + " WHERE " + keyWhere(""), Arrays.asList(((EntityPrimaryKey) old.getPrimaryKey()).getValues()));
				if (!reentrante)
					fire(PersistenceEvent.AFTER_DELETE, old, old, none);
				return true;
			});
		} finally {
			if (!reentrante)
				REMOVENDO.get().remove(marca);
		}
	}

	private static final ThreadLocal<java.util.Set<String>> REMOVENDO = ThreadLocal.withInitial(java.util.HashSet::new);

	private static <T> T guarded(Callable<T> body) throws Exception {
		Connection c = connection();
		Savepoint sp = null;
		try {
			if (!c.getAutoCommit())
				sp = c.setSavepoint();
		} catch (SQLException e) {
			sp = null;
		}
		try {
			return body.call();
		} catch (Exception | Error e) {
			if (sp != null)
				try {
					c.rollback(sp);
				} catch (SQLException ignored) {
				}
			throw e;
		}
	}

	private void fire(int type, DynamicVO vo, DynamicVO old, ModifingFields mf) throws Exception {
		for (String cn : def.listeners) {
			PersistenceEventAdapter l = (PersistenceEventAdapter) Class.forName(cn).getDeclaredConstructor().newInstance();
			PersistenceEvent e = new PersistenceEvent(vo, old, mf, type, new JdbcWrapper());
			switch (type) {
			case PersistenceEvent.BEFORE_INSERT: l.beforeInsert(e); break;
			case PersistenceEvent.AFTER_INSERT: l.afterInsert(e); break;
			case PersistenceEvent.BEFORE_UPDATE: l.beforeUpdate(e); break;
			case PersistenceEvent.AFTER_UPDATE: l.afterUpdate(e); break;
			case PersistenceEvent.BEFORE_DELETE: l.beforeDelete(e); break;
			default: l.afterDelete(e);
			}
		}
	}

	/** Loads the many-to-one references of a VO that came from elsewhere (null names: all of them). */
	public void populateDeattachedValueObject(DynamicVO vo, Collection<String> refNames, boolean clearFirst) {
		if (clearFirst)
			vo.clearReferences();
		for (EntityDictionary.Ref r : def.refs.values())
			if (!r.many && (refNames == null || refNames.contains(r.name)))
				vo.asDymamicVO(r.name);
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider();
	}

	public class SQLProvider {
		public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() {
			return getFields();
		}
	}

	public CompiledCriteria buildCompiledCriteria(String expression, Object[] params) {
		return buildCompiledCriteria(expression, params, null, true);
	}

	public CompiledCriteria buildCompiledCriteria(String expression, Map<String, String> aliases) {
		return buildCompiledCriteria(expression, null, aliases, true);
	}

	/**
	 * Compiles a filter expression on this entity: "this.FIELD" becomes the table's column (named by its table
	 * name, or by the alias the map gives the table), "this.Ref.FIELD" joins the referenced tables.
	 */
	public CompiledCriteria buildCompiledCriteria(String expression, Object[] params, Map<String, String> aliases, boolean useTableName) {
		String self = aliases != null && aliases.containsKey(def.table) ? aliases.get(def.table) : def.table;
		Map<String, String> tables = new LinkedHashMap<>(), pathAlias = new HashMap<>();
		List<String> conds = new ArrayList<>();
		Matcher m = PATH.matcher(expression);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] parts = m.group(1).substring(1).split("\\.");
			String alias = self, path = "";
			EntityDAO cur = this;
			for (int i = 0; i < parts.length - 1; i++) {
				EntityDictionary.Ref r = cur.def.refs.get(parts[i]);
				if (r == null)
					throw new IllegalArgumentException("Referência " + parts[i] + " não existe em " + cur.def.name);
				cur = forEntity(r.entity);
				String a = pathAlias.get(path += "." + parts[i]);
				if (a == null) {
					pathAlias.put(path, a = "R_" + (pathAlias.size() + 1));
					tables.put(a, cur.def.table);
					List<String> on = new ArrayList<>();
					for (int j = 0; j < r.localColumns.size(); j++)
						on.add(a + "." + r.targetColumns.get(j) + " = " + alias + "." + r.localColumns.get(j));
					conds.add(String.join(" AND ", on));
				}
				alias = a;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(alias + "." + parts[parts.length - 1]));
		}
		m.appendTail(sb);
		String where = sb.toString();
		return new CompiledCriteria(tables, conds, where.trim().isEmpty() ? null : where,
				params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params)));
	}

	public static class CompiledCriteria {
		private final Map<String, String> tables;
		private final List<String> joinConditions;
		private final String where;
		private final List<Object> params;

		CompiledCriteria(Map<String, String> tables, List<String> joinConditions, String where, List<Object> params) {
			this.tables = tables;
			this.joinConditions = joinConditions;
			this.where = where;
			this.params = params;
		}

		/** Joins of the referenced tables, to follow the entity's table in a FROM; null when none. */
		public String getFrom() {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (Map.Entry<String, String> t : tables.entrySet())
				sb.append(" LEFT JOIN ").append(t.getValue()).append(' ').append(t.getKey()).append(" ON (").append(joinConditions.get(i++)).append(')');
			return sb.length() == 0 ? null : sb.toString();
		}

		public String getWhere() {
			return where;
		}

		public List<Object> getParams() {
			return params;
		}

		/** Referenced tables by alias. */
		public Map<String, String> getTables() {
			return tables;
		}

		public List<String> getJoinConditions() {
			return joinConditions;
		}
	}
}
