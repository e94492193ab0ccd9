// Stand-in for the host: the value object of an entity row. Property names are the table's columns (upper
// case); values are kept in the column's type (BigDecimal, String, Timestamp, char[] for CLOB). Dotted
// names ("Produto.DESCRPROD") and asDymamicVO/asCollection follow the entity's references.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.*;

import br.com.meldaria.host.EntityDictionary;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

public class DynamicVO implements EntityVO {
	private final EntityDAO dao;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DynamicVO> refs = new HashMap<>();
	private boolean aceptTransientProperties;
	// fields set since the row was read: an update writes only these, as the host's value objects track them
	private final Set<String> alterados = new HashSet<>();
	private boolean lido;

	public DynamicVO(EntityDAO dao) {
		this.dao = dao;
		for (String f : dao.getFields().keySet())
			values.put(f, null);
	}

	public EntityDAO getDAO() {
		return dao;
	}

	public Object getProperty(String name) {
		int p = name.lastIndexOf('.');
		if (p < 0)
			return values.get(name);
		DynamicVO r = asDymamicVO(name.substring(0, p));
		return r == null ? null : r.getProperty(name.substring(p + 1));
	}

	public void setProperty(String name, Object value) {
		if (dao.getFields().containsKey(name))
			value = EntityDAO.convert(dao.kindOf(name), value);
		else if (!aceptTransientProperties && !values.containsKey(name))
			throw new IllegalArgumentException("Campo " + name + " não existe na entidade " + dao.getEntityName());
		values.put(name, value);
		alterados.add(name);
		refs.clear();
	}

	/** Marks the VO as just read from its row: nothing set on it yet. */
	public void marcarComoLido() {
		alterados.clear();
		lido = true;
	}

	/** Of the given fields, those set since the row was read (all of them for a VO not read from a row). */
	public Collection<String> camposAlterados(Collection<String> campos) {
		if (!lido)
			return campos;
		List<String> l = new ArrayList<>(campos);
		l.retainAll(alterados);
		return l;
	}

	/** The names of the VO's properties, columns and transient ones (the runner answers them). */
	public Set<String> getPropertyNames() {
		return Collections.unmodifiableSet(values.keySet());
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public void setAceptTransientProperties(boolean acept) {
		aceptTransientProperties = acept;
	}

	public BigDecimal asBigDecimal(String name) {
		Object v = getProperty(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : (BigDecimal) EntityDAO.convert(EntityDAO.NUM, v);
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? BigDecimal.ZERO : v;
	}

	public String asString(String name) {
		Object v = getProperty(name);
		return v == null ? null : v instanceof char[] ? new String((char[]) v) : v.toString();
	}

	public int asInt(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0 : v.intValue();
	}

	public long asLong(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0 : v.longValue();
	}

	public double asDouble(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0 : v.doubleValue();
	}

	/** 'S' (or Boolean.TRUE) is true. */
	public boolean asBoolean(String name) {
		Object v = getProperty(name);
		return v instanceof Boolean ? (Boolean) v : "S".equals(asString(name));
	}

	public Timestamp asTimestamp(String name) {
		return (Timestamp) EntityDAO.convert(EntityDAO.TS, getProperty(name));
	}

	public char[] asClob(String name) {
		return (char[]) EntityDAO.convert(EntityDAO.CLOB, getProperty(name));
	}

	/** The row a many-to-one reference (or a dotted chain of them) points to, or null. */
	public DynamicVO asDymamicVO(String refName) {
		int p = refName.indexOf('.');
		if (p > 0) {
			DynamicVO r = asDymamicVO(refName.substring(0, p));
			return r == null ? null : r.asDymamicVO(refName.substring(p + 1));
		}
		if (!refs.containsKey(refName)) {
			List<DynamicVO> l = follow(refName);
			refs.put(refName, l.isEmpty() ? null : l.get(0));
		}
		return refs.get(refName);
	}

	/** The rows of a one-to-many reference. */
	public Collection<DynamicVO> asCollection(String refName) {
		return follow(refName);
	}

	private List<DynamicVO> follow(String refName) {
		EntityDictionary.Ref r = dao.getDefinition().refs.get(refName);
		if (r == null)
			throw new IllegalArgumentException("Referência " + refName + " não existe na entidade " + dao.getEntityName());
		StringBuilder where = new StringBuilder();
		Object[] args = new Object[r.localColumns.size()];
		for (int i = 0; i < args.length; i++) {
			if ((args[i] = values.get(r.localColumns.get(i))) == null)
				return new ArrayList<>();
			where.append(i == 0 ? "" : " AND ").append("this.").append(r.targetColumns.get(i)).append(" = ?");
		}
		try {
			return EntityDAO.forEntity(r.entity).find(where.toString(), args, null, r.many ? 0 : 1, false);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void clearReferences() {
		refs.clear();
	}

	public DynamicVO buildClone() {
		DynamicVO c = new DynamicVO(dao);
		c.values.putAll(values);
		c.aceptTransientProperties = aceptTransientProperties;
		c.alterados.addAll(alterados);
		c.lido = lido;
		return c;
	}

	/** An EntityPrimaryKey with the key columns' values. */
	public Object getPrimaryKey() {
		return new EntityPrimaryKey(dao.getKeyFields().stream().map(values::get).toArray());
	}

	/** Sets the key columns (all to null when the key is null). */
	public void setPrimaryKey(EntityPrimaryKey pk) {
		List<String> keys = dao.getKeyFields();
		for (int i = 0; i < keys.size(); i++)
			setProperty(keys.get(i), pk == null ? null : pk.getValues()[i]);
	}

	@Override
	public String toString() {
		return dao.getEntityName() + values;
	}
}
