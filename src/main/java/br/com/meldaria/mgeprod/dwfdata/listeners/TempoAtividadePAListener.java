/*
 * Before insert and update, rejects activity-time records that fill both CODCWC and CODWCP, so
 * each record refers to at most one of them.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class TempoAtividadePAListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarDados(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarDados(vo);
	}

	private void validarDados(DynamicVO vo) throws Exception {
		// Missing values count as zero. CODCWC=3 with CODWCP null passes, while CODCWC=3 with
		// CODWCP=7 fails.
		if (vo.asBigDecimalOrZero("CODCWC").longValue() != 0L && vo.asBigDecimalOrZero("CODWCP").longValue() != 0L) {
			throw new Exception(I18nServerSideBundle.getString("msgErroConfiguracaoCategoriaXCentroTrabalho", TempoAtividadePAListener.class));
		}
	}
}
