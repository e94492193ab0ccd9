/*
 * Checks whether a TPRIPA row exists for the given process id and product code, and also for the
 * given control when one is set. avaliar returns true as soon as one row is found. The query is
 * built fresh on each call, and its resources are released even when execution throws.
 */
package br.com.meldaria.mgeprod.model.filtro;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;

public class FiltroPA implements FlowFilter
{
	private BigDecimal idiproc;
	private BigDecimal codProdPa;
	private String controlePa;
	private JdbcWrapper jdbc;

	public FiltroPA(BigDecimal idiproc, BigDecimal codProdPa, String controlePa, JdbcWrapper jdbc)
	{
		this.idiproc = idiproc;
		this.codProdPa = codProdPa;
		this.controlePa = controlePa;
		this.jdbc = jdbc;
	}

	@Override
	public boolean avaliar() throws Exception
	{

		NativeSql quePA = null;
		try
		{
			quePA = new NativeSql(this.jdbc);

			quePA.appendSql("SELECT 1 ");
			quePA.appendSql("FROM TPRIPA ");
			quePA.appendSql("WHERE TPRIPA.IDIPROC = :IDIPROC ");
			quePA.appendSql("AND TPRIPA.CODPRODPA = :CODPRODPA ");

			// A null control leaves out this condition, so a row with any control matches.
			if (controlePa != null)
			{
				quePA.appendSql("AND TPRIPA.CONTROLEPA = :CONTROLEPA");
				quePA.setNamedParameter("CONTROLEPA", controlePa);
			}
			quePA.setNamedParameter("IDIPROC", idiproc);
			quePA.setNamedParameter("CODPRODPA", codProdPa);

			return quePA.executeQuery().next();
		}
		finally
		{
			NativeSql.releaseResources(quePA);
		}

	}

}
