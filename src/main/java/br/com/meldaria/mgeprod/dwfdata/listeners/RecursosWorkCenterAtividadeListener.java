/*
 * Guards changes to resource-per-activity records with the productive process versioning rules.
 * Insert, update and delete all route through validaVersionamento. It runs the shared helper's two
 * version validations and then updates the process change timestamp through
 * ProcessoProdutivoHelper. Inserts skip all of this when the session property for duplicating a
 * productive process is true.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class RecursosWorkCenterAtividadeListener extends PersistenceEventAdapter {

	/**
	 * Obtained once in the constructor and reused by every event this listener handles.
	 */
	VersionamentoProcessoProdutivoHelper procProdHelper;

	public RecursosWorkCenterAtividadeListener() throws Exception {
		super();
		procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;

		validaVersionamento(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaVersionamento(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validaVersionamento(event);
	}
	
	private void validaVersionamento(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}
}
