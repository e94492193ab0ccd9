/*
 * Applies the versioning checks, the change-timestamp update and unpublishing to transition-filter
 * records on insert, update and delete. Inserts return early when the duplication session flag is
 * true, so records inserted while it is set skip all four steps.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class FiltroPorTransicaoListener extends PersistenceEventAdapter {
	
	/**
	 * Both helpers are fetched once in the constructor and shared by every event this instance
	 * handles.
	 */
	VersionamentoProcessoProdutivoHelper versProcProdHelper;
	ProcessoProdutivoHelper procProdHelper;

	public FiltroPorTransicaoListener() throws Exception {
		versProcProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
		procProdHelper = ProcessoProdutivoHelper.getInstance();
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Defaults to false when the property is absent, so an ordinary insert runs the full
		// validation.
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
		
		// The checks come first, and if either throws, neither the timestamp nor the publication
		// state is touched.
		versProcProdHelper.validaUltimaVersaoProcesso(vo);
		versProcProdHelper.validaVersionamentoProcesso(vo);
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
		
		procProdHelper.despublicacaoProcessoProdutivo(vo);
	}

}
