/*
 * Applies the production-process versioning checks to form-element records on insert, update and
 * delete, then updates the process change timestamp through ProcessoProdutivoHelper. Inserts
 * bypass all steps while the session flag br.com.meldaria.mgeprod.duplicando.processo.produtivo is
 * true. Update and delete are always checked.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class FormularioElementoListener extends PersistenceEventAdapter {
	
	/**
	 * Singleton fetched once in the constructor, and any exception from getInstance propagates
	 * from the constructor.
	 */
	VersionamentoProcessoProdutivoHelper procProdHelper;

	public FormularioElementoListener() throws Exception {
		procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// An absent property reads as false, so ordinary inserts are validated.
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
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
		
		// Both checks must pass before the timestamp is updated, and a throwing check stops the
		// write.
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProcesso(vo);
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}

}
