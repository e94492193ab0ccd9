// Stand-in for the host: the primary key of an entity row (its key column values, in dictionary order).
package br.com.meldaria.jape.dao;

import java.util.Arrays;

public class EntityPrimaryKey {
	private final Object[] values;

	public EntityPrimaryKey(Object... values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
