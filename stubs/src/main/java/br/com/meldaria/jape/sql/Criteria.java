// Stand-in for the host: a filter expression built from tokens joined by AND, with their parameters.
package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
	private final StringBuilder expression = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public void addTokenAnd(String token, Collection<Object> tokenParams) {
		if (expression.length() > 0)
			expression.append(" AND ");
		expression.append(token);
		if (tokenParams != null)
			params.addAll(tokenParams);
	}

	public List<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return expression.toString();
	}
}
