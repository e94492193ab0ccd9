/*
 * Handles flow-event persistence. Every insert, update and delete runs the versioning checks, the
 * change-timestamp update and unpublishing. Events whose flow element is of type 3310 also set
 * PERMITEPARCIAL on the attached activity. Inserts skip validation when the duplication session
 * flag is true. The flag is set to "S" in afterInsert, once the event row exists, and back to "N"
 * in beforeDelete, before the row is removed.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class EventoFluxoListener extends PersistenceEventAdapter {
	
	VersionamentoProcessoProdutivoHelper versProcProdHelper;
	ProcessoProdutivoHelper procProdHelper;

	public EventoFluxoListener() throws Exception {
		versProcProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
		procProdHelper = ProcessoProdutivoHelper.getInstance();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaVersionamento(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaVersionamento(vo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO eventoFluxoVO = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Validation runs first, so a rejected delete never reaches the activity update.
		validaVersionamento(eventoFluxoVO);

		// The event's IDEFX points at its flow element, and that element's TIPO decides whether an
		// activity is attached.
		DynamicVO elementoFluxoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { eventoFluxoVO.asBigDecimal("IDEFX") });
		Integer tipo = elementoFluxoVO.asInt("TIPO");
		
		// Caso o evento esteja sendo anexado 
		if(3310 == tipo.intValue()) {
			atualizaAtividadePermiteParcial(entityFacade, eventoFluxoVO, "N"); // Define como N para indicar que foi desvinculado
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO eventoFluxoVO = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO elementoFluxoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { eventoFluxoVO.asBigDecimal("IDEFX") });
		Integer tipo = elementoFluxoVO.asInt("TIPO");
		
		// Caso o evento esteja sendo anexado 
		if(3310 == tipo.intValue()) {
			atualizaAtividadePermiteParcial(entityFacade, eventoFluxoVO, "S"); // Define como S para indicar que foi vinculado
		}
	}

	/**
	 * Loads the activity keyed by the event's IDEFXANEXADO, changes PERMITEPARCIAL on its value
	 * object, and hands the object back through setValueObject so the entity carries the new
	 * value.
	 */
	private void atualizaAtividadePermiteParcial(EntityFacade entityFacade, DynamicVO eventoFluxoVO, String value) throws Exception {
		BigDecimal idefxAnexado = eventoFluxoVO.asBigDecimal("IDEFXANEXADO");
		PersistentLocalEntity atividade = entityFacade.findEntityByPrimaryKey("Atividade", new Object[] { idefxAnexado });
		DynamicVO atividadeVO = (DynamicVO) atividade.getValueObject();
		atividadeVO.setProperty("PERMITEPARCIAL", value);
		atividade.setValueObject((EntityVO) atividadeVO);
	}
	
	/**
	 * Both version checks run before the timestamp update and unpublishing, so a failed check
	 * leaves both of those untouched.
	 */
	private void validaVersionamento(DynamicVO vo) throws Exception {
		versProcProdHelper.validaUltimaVersaoProcesso(vo);
		versProcProdHelper.validaVersionamentoProcesso(vo);
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
		
		procProdHelper.despublicacaoProcessoProdutivo(vo);
	}
	
}
