// Stand-in for the host: the fields a save changes, with their old and new values.
package br.com.meldaria.jape.event;

import java.math.BigDecimal;
import java.util.*;

import br.com.meldaria.jape.vo.DynamicVO;

public class ModifingFields {
	private final Map<String, Object[]> fields = new LinkedHashMap<>();
	private boolean reavaliate;

	/** The names whose value differs between old (null on insert) and vo. */
	public ModifingFields(DynamicVO old, DynamicVO vo, Collection<String> names) {
		for (String n : names) {
			Object o = old == null ? null : old.getProperty(n), v = vo.getProperty(n);
			if (!same(o, v))
				fields.put(n, new Object[] { o, v });
		}
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		if (a instanceof char[] && b instanceof char[])
			return Arrays.equals((char[]) a, (char[]) b);
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[]) a, (byte[]) b);
		return a.equals(b);
	}

	public boolean isModifing(String field) {
		return fields.containsKey(field);
	}

	/** True when any of the comma separated fields changes. */
	public boolean isModifingAny(String fieldList) {
		for (String f : fieldList.split(","))
			if (isModifing(f.trim()))
				return true;
		return false;
	}

	public Object getOldValue(String field) {
		Object[] v = fields.get(field);
		return v == null ? null : v[0];
	}

	public Object getNewValue(String field) {
		Object[] v = fields.get(field);
		return v == null ? null : v[1];
	}

	/** Asks the save to compare the fields again after the listener (the save always does). */
	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}

	public Set<String> getFields() {
		return fields.keySet();
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}
}
