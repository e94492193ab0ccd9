/*
 * Before each insert, update or delete of a repository-initialization record, runs the two
 * versioning checks and then atualizaDhAlterProcessoProdutivo on the event's VO. Inserts are
 * skipped while the duplication session flag is set.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

public class InicializacaoRepositorioListener extends PersistenceEventAdapter {

	VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

	public InicializacaoRepositorioListener() throws Exception {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Duplication bypass covers inserts only; updates and deletes are always validated.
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
		this.validaVersionamento(event);
	}

	/**
	 * Order matters: the alteration call runs only if both validations return without throwing.
	 */
	private void validaVersionamento(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.procProdHelper.validaUltimaVersaoProcesso(vo);
		this.procProdHelper.validaVersionamentoProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}

}
