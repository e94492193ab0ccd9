// Stand-in for the host: a dynamic finder on an entity: a where clause in which "this.FIELD" is the entity's
// column and "?" (or "inCollection[n]", a collection) takes the finder arguments in order, plus order by,
// max results and for update.
package br.com.meldaria.jape.util;

import java.util.Map;

public class FinderWrapper {
	private final String entityName, where;
	private Object[] values;
	private String orderBy;
	private int maxResults;
	private boolean forUpdate;
	private Map<String, String> additionalTables;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, null);
	}

	public FinderWrapper(String entityName, String where, Object[] values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/** Zero or less: no limit. */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

	/** Tables (by alias) a compiled criteria joins in its where clause. */
	public Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public void setAdditionalTables(Map<String, String> additionalTables) {
		this.additionalTables = additionalTables;
	}
}
