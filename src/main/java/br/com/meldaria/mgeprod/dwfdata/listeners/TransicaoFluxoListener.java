/*
 * Hooks insert, update and delete events on flow transition records and sends each one through the
 * same helper calls: the two versioning checks, then atualizaDhAlterProcessoProdutivo, then
 * despublicacaoProcessoProdutivo. Both helpers are fetched once per listener through getInstance
 * and kept in fields. Inserts skip every step while the productive-process duplication session
 * property is true; updates and deletes have no such bypass.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

/**
 * Listener de validacao da Tabela Transicao do Fluxo.
 * 
 */
public class TransicaoFluxoListener extends PersistenceEventAdapter {

	VersionamentoProcessoProdutivoHelper versProcProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	ProcessoProdutivoHelper procProdHelper = ProcessoProdutivoHelper.getInstance();
	
	
	
	
	public TransicaoFluxoListener() throws Exception {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// When this flag is set, the insert returns before any helper runs, so the copied
		// transitions are neither validated nor passed to the later helper calls.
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

	/**
	 * The two validations run first, so if either throws, the update of the alteration date and
	 * the despublication call are never reached.
	 */
	private void validaVersionamento(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		versProcProdHelper.validaUltimaVersaoProcesso(vo);
		versProcProdHelper.validaVersionamentoProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
		procProdHelper.despublicacaoProcessoProdutivo(vo);
	
	}


}
