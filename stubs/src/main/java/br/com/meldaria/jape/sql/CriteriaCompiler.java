// Stand-in for the host: compiles a filter expression on an entity ("this.FIELD", "this.Ref.FIELD") into a
// finder whose where clause names the entity's table and whose additional tables hold the joined references.
package br.com.meldaria.jape.sql;

import java.util.Map;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

public class CriteriaCompiler {
	private final EntityDAO dao;
	private final String expression;
	private EntityDAO.CompiledCriteria compiled;

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.dao = dao;
		this.expression = expression;
	}

	public void compile() {
		compiled = dao.buildCompiledCriteria(expression, null, null, true);
	}

	public FinderWrapper buildFinder(Object[] values, Map<String, String> aliases) {
		if (compiled == null || aliases != null)
			compiled = dao.buildCompiledCriteria(expression, null, aliases, true);
		StringBuilder where = new StringBuilder();
		for (String c : compiled.getJoinConditions())
			where.append('(').append(c).append(") AND ");
		String w = compiled.getWhere();
		FinderWrapper f = new FinderWrapper(dao.getEntityName(), w == null && where.length() == 0 ? null
				: where.append(w == null ? "1=1" : "(" + w + ")").toString(), values);
		f.setAdditionalTables(compiled.getTables());
		return f;
	}
}
