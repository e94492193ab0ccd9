/*
 * Before insert, looks up SerieMateriaPrima by IDIPROC, CODPRODMP and SERIEMP and fails if a
 * record is found. This stops the same raw-material series from being registered twice for one
 * item.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

public class SerieMateriaPrimaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaEqualsSeries(vo);
	}
	
	private void validaEqualsSeries(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("SerieMateriaPrima", new Object[] {vo.asBigDecimal("IDIPROC"), vo.asBigDecimal("CODPRODMP"), vo.asString("SERIEMP")});
			throw new Exception(String.format("Série [%s] já cadastrado.", vo.asString("SERIEMP")));
		} catch (FinderException ignored) {
			return;
		}

	}

}
