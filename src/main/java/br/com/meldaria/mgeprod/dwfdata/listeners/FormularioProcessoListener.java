/*
 * Before each insert, update or delete of a form record, runs the two versioning checks of
 * VersionamentoProcessoProdutivoHelper and then calls atualizaDhAlterProcessoProdutivo on
 * ProcessoProdutivoHelper with the same VO. Inserts skip all of this while the session property
 * for productive-process duplication is true.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

/**
 * Listener do formulario de processo. Valida o versionamento do processo
 * produtivo antes de inclusoes, alteracoes e exclusoes.
 */
public class FormularioProcessoListener extends PersistenceEventAdapter {

	/**
	 * Obtained once per listener instance through getInstance() and reused by every event this
	 * listener handles.
	 */
	VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

	public FormularioProcessoListener() throws Exception {
		super();
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Only inserts honour the duplication flag; updates and deletes are validated whatever the
		// session holds.
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;
		
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaVersionamento(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaVersionamento(vo);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaVersionamento(vo);
	}
	
	private void validaVersionamento(DynamicVO vo) throws Exception {

		// Both checks run before the alteration call, so a check that throws stops the method
		// before atualizaDhAlterProcessoProdutivo is reached.
		this.procProdHelper.validaUltimaVersaoProcesso(vo);
		this.procProdHelper.validaVersionamentoProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);

	}
	
}
