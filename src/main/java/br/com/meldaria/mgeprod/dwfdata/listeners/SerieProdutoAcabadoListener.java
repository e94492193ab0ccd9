/*
 * Before insert, loads SerieProdutoAcabado by IDIPROC, CODPRODPA and SERIEPA. This keeps the same
 * finished-product series from being inserted twice for one key.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

public class SerieProdutoAcabadoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaEqualsSeries(vo);
	}
	
	private void validaEqualsSeries(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("SerieProdutoAcabado", new Object[] {vo.asBigDecimal("IDIPROC"), vo.asBigDecimal("CODPRODPA"), vo.asString("SERIEPA")});
			// Runs only when the lookup returned a record, and the message names the duplicated
			// SERIEPA value. A FinderException below lets the insert continue.
			throw new Exception(String.format("Série [%s] já cadastrado.", vo.asString("SERIEPA")));
		} catch (FinderException ignored) {
			return;
		}

	}

}
