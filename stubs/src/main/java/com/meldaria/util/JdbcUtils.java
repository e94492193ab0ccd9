/*
 * Stand-in for the host's JDBC utility: closes a result set quietly (null and errors ignored).
 */
package com.meldaria.util;

import java.sql.ResultSet;

public class JdbcUtils {

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ignored) {
			}
		}
	}
}
