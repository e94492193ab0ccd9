/*
 * Decides whether avaliar passes from a setup type read by the query in queTipoSetupWC.sql, which
 * is bound to a base id and a process id. Only the first row is read, and when there is no row the
 * answer is false.
 */
package br.com.meldaria.mgeprod.model.filtro;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FiltroSetupWC implements FlowFilter 
{
	private BigDecimal idefxBase;
	private BigDecimal idiProc;
	private JdbcWrapper jdbc;

	public FiltroSetupWC(JdbcWrapper jdbc, BigDecimal idefxBase, BigDecimal idiproc)
	{
		this.idefxBase = idefxBase;
		this.idiProc = idiproc;
		this.jdbc = jdbc;
	}

	@Override
	public boolean avaliar() throws Exception
	{
		NativeSql queCodWc = new NativeSql(this.jdbc);
		try
		{
		queCodWc.loadSql(this.getClass(), "queTipoSetupWC.sql");
		queCodWc.setNamedParameter("IDEFX", this.idefxBase);
		queCodWc.setNamedParameter("IDIPROC", this.idiProc);
		ResultSet rs = queCodWc.executeQuery();

		if (rs.next())
		{
			String tipoSetup = rs.getString("TIPOSETUP");
			// Type N gives false, S gives true, C gives true, and any other code gives false.
			if (tipoSetup.equals("N"))
			{
				return false;
			}
			else if (tipoSetup.equals("S"))
			{
				return true;
			}
			else
			{
				rs.getBigDecimal("CODWCP");
				if (tipoSetup.equals("C"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		}
		finally
		{
			NativeSql.releaseResources(queCodWc);
		}

	}

}
