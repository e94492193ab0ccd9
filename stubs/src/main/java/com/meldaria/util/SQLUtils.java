/*
 * Stand-in for the host's SQL utility: builds "COLUMN IN (v1,v2,...)" conditions from a collection
 * of values. With a group size, the values are split into groups of at most that size joined as
 * "(COLUMN IN (...) OR COLUMN IN (...))" (with AND when the column ends in NOT, as in
 * "X NOT IN"). With quotes, text values are written as SQL literals ('a', with ' doubled); numbers
 * are always written bare. An empty collection gives a condition that is false (true for NOT).
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SQLUtils {

	public static String buildINClauseByValues(String column, Collection<?> values) {
		return buildINClauseByValues(column, values, Integer.MAX_VALUE, false);
	}

	public static String buildINClauseByValuesWithQuotes(String column, Collection<?> values) {
		return buildINClauseByValues(column, values, Integer.MAX_VALUE, true);
	}

	public static String buildINClauseByValuesWithQuotes(String column, Collection<?> values, int groupSize) {
		return buildINClauseByValues(column, values, groupSize, true);
	}

	public static String buildINClauseByValues(String column, Collection<?> values, int groupSize, boolean quotes) {
		String col = column.trim();
		boolean not = col.toUpperCase().endsWith(" NOT");
		if (values == null || values.isEmpty()) {
			return not ? "1 = 1" : "1 = 0";
		}
		List<String> groups = new ArrayList<String>();
		StringBuilder g = new StringBuilder();
		int n = 0;
		for (Object v : values) {
			g.append(g.length() == 0 ? col + " IN (" : ",").append(literal(v, quotes));
			if (++n % Math.max(groupSize, 1) == 0) {
				groups.add(g.append(")").toString());
				g.setLength(0);
			}
		}
		if (g.length() > 0) {
			groups.add(g.append(")").toString());
		}
		if (groups.size() == 1) {
			return groups.get(0);
		}
		return "(" + String.join(not ? " AND " : " OR ", groups) + ")";
	}

	private static String literal(Object v, boolean quotes) {
		if (v == null) {
			return "NULL";
		}
		String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		return quotes && !(v instanceof Number) ? "'" + s.replace("'", "''") + "'" : s;
	}
}
