/*
 * Runs a SQL text and named parameters supplied by the caller, and reads the first column of the
 * first row as a number. avaliar returns true only when that number is above zero. Any exception
 * is printed and turned into false.
 */
package br.com.meldaria.mgeprod.model.filtro;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class FiltroSQL implements FlowFilter
{
	private JdbcWrapper jdbc;
	private String querySQL;
	Map<String, Object> queryParams;

	public FiltroSQL(JdbcWrapper jdbc, String querySQL, Map<String, Object> queryParams)
	{
		this.jdbc = jdbc;
		this.querySQL = querySQL;
		this.queryParams = queryParams;
	}

	@Override
	public boolean avaliar()
	{
		NativeSql queFiltroSQL = null;
		try
		{
			queFiltroSQL = new NativeSql(this.jdbc);
			queFiltroSQL.appendSql(this.querySQL);
			for(Map.Entry<String, Object> entry : queryParams.entrySet())
			{
				queFiltroSQL.setNamedParameter(entry.getKey(), entry.getValue());
			}

			ResultSet rsFiltroSQL = queFiltroSQL.executeQuery();

			// An empty result gives false, and so does a first column of zero or less. For
			// example, SELECT COUNT(*) returning 3 gives true.
			if (rsFiltroSQL.next() && rsFiltroSQL.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception e)
		{
			System.out.println("Falha ao avaliar expressão (filtro SQL)");
			System.out.println(e.getMessage());
			return false;
		}
		finally
		{
			NativeSql.releaseResources(queFiltroSQL);

		}

	}

}
