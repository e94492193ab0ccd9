/*
 * Before each insert, update or delete of a gateway record, runs the same two versioning checks
 * and atualizaDhAlterProcessoProdutivo call, then calls despublicacaoProcessoProdutivo on the same
 * VO. Inserts are skipped entirely while the duplication session flag is set.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class GatewayListener extends PersistenceEventAdapter {

	VersionamentoProcessoProdutivoHelper versProcProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	ProcessoProdutivoHelper procProdHelper = ProcessoProdutivoHelper.getInstance();

	public GatewayListener() throws Exception {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Bypass applies to inserts only; updates and deletes always reach validaVersionamento.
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
		this.versProcProdHelper.validaUltimaVersaoProcesso(vo);
		this.versProcProdHelper.validaVersionamentoProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
		// Runs last, so it is reached only after both validations return without throwing and the
		// alteration call completes.
		procProdHelper.despublicacaoProcessoProdutivo(vo);
	}

}
