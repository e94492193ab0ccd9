/*
 * Passes each element-property row to ProcessoProdutivoHelper.despublicacaoProcessoProdutivo
 * before it is inserted, updated or deleted, so any exception raised there cancels the operation.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;

public class PropriedadeElementoListener extends PersistenceEventAdapter {
	
	/**
	 * Single helper instance shared by all three hooks.
	 */
	ProcessoProdutivoHelper procProdHelper = ProcessoProdutivoHelper.getInstance();

	public PropriedadeElementoListener() throws Exception {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO elementoVO = (DynamicVO) event.getVo();
		procProdHelper.despublicacaoProcessoProdutivo(elementoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO elementoVO = (DynamicVO) event.getVo();
		procProdHelper.despublicacaoProcessoProdutivo(elementoVO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO elementoVO = (DynamicVO) event.getVo();
		procProdHelper.despublicacaoProcessoProdutivo(elementoVO);
	}
	
}
