/*
 * Runs versioning validation, the change-timestamp update and unpublishing on every insert, update
 * and delete of intermediate-product events. Unlike the cycle and candidate listeners, it uses
 * validaVersionamentoProdutoPAProcesso for the second check and also calls
 * despublicacaoProcessoProdutivo. Inserts skip everything when the duplication session flag is
 * true.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class EventoProdutoIntermediarioListener extends PersistenceEventAdapter {

	/**
	 * Both helpers are fetched once in the constructor and shared by all events this instance
	 * handles.
	 */
	VersionamentoProcessoProdutivoHelper versProcProdHelper;
	ProcessoProdutivoHelper procProdHelper;

	public EventoProdutoIntermediarioListener() throws Exception {
		versProcProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
		procProdHelper = ProcessoProdutivoHelper.getInstance();
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// An absent flag reads as false, so ordinary inserts are validated.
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

		// If either check throws, the write is aborted before the timestamp or the publication
		// state changes.
		versProcProdHelper.validaUltimaVersaoProcesso(vo);
		versProcProdHelper.validaVersionamentoProdutoPAProcesso(vo);
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
		
		procProdHelper.despublicacaoProcessoProdutivo(vo);
	}

}
