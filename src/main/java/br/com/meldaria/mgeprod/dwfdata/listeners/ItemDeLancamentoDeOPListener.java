/*
 * Fills in a missing ORDEM on TPRILOP items before they are stored: when ORDEM is null it becomes
 * one more than the highest ORDEM already stored for the same NULOP. Inserts always go through
 * this; updates only when ORDEM is among the modified fields.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ItemDeLancamentoDeOPListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		validaOrdem(itemVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("ORDEM")) {
			validaOrdem((DynamicVO) event.getVo());
		}
	}
	
	private void validaOrdem(DynamicVO itemVO) throws MGEModelException {
		// A given ORDEM is kept as is, even if another item already uses it; e.g. stored orders 1,
		// 2 and 5 for the NULOP give a new item ORDEM 6.
		if(itemVO.asBigDecimal("ORDEM") == null) {
			BigDecimal maxOrdem = getMaxOrdem(itemVO.asBigDecimal("NULOP"));
			itemVO.setProperty("ORDEM", maxOrdem.add(BigDecimal.ONE));
		}
	}

	/**
	 * Reads the maximum with a native query on a JDBC wrapper from the DWF facade, returning zero
	 * when nothing is found.
	 */
	private BigDecimal getMaxOrdem(BigDecimal nulop) throws MGEModelException {
		BigDecimal max = BigDecimal.ZERO;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			NativeSql maxQuery = new NativeSql(jdbc);
			maxQuery.appendSql("SELECT MAX(ORDEM) AS ORDEM_MAX FROM TPRILOP WHERE NULOP = :NULOP");
			maxQuery.setNamedParameter("NULOP", nulop);

			ResultSet resultSet = maxQuery.executeQuery();

			if (resultSet.next()) {
				max = resultSet.getBigDecimal("ORDEM_MAX");

				// MAX over no rows yields null, so the first item of a NULOP gets ORDEM 0 + 1 = 1.
				if (max == null) {
					max = BigDecimal.ZERO;
				}
			}
		} catch (Exception e) {
			// Any failure, including the query itself, is rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and failure alike, so the wrapper obtained above is always closed.
			JdbcWrapper.closeSession(jdbc);
		}

		return max;
	}
}
