/*
 * Before insert, loads SerieLancamentoOP by the key NULOP, SEQOP, CODPRODPA and SERIEPA, and
 * rejects the insert if that key already exists.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

public class SerieLancamentoOPListener extends PersistenceEventAdapter {
	

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaEqualsSeries(vo);
	}
	
	private void validaEqualsSeries(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("SerieLancamentoOP", new Object[] {vo.asBigDecimal("NULOP"), vo.asBigDecimal("SEQOP"), vo.asBigDecimal("CODPRODPA"), vo.asString("SERIEPA")});
			// Reached only when the lookup finds a record. A FinderException means no duplicate
			// exists, so the insert proceeds.
			throw new Exception(String.format("Série [%s] já cadastrado.", vo.asString("SERIEPA")));
		} catch (FinderException e) {
			return;
		}

	}

}
