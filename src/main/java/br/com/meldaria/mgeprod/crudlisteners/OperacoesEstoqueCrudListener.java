/*
 * Keeps each stock operation linked to a flow element of the process named by the session property
 * IDPROC. On insert without IDEFX, it sets QUANDO and TIPOITENS and looks up an ElementoFluxo of
 * TIPO 1111 for that process. If none exists, it creates one together with an Atividade that
 * carries the same IDEFX. After a delete, both are removed once no operation still references that
 * IDEFX.
 */
package br.com.meldaria.mgeprod.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OperacoesEstoqueCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Vincula a operação ao elemento de fluxo do processo, criando-o se ainda não existir
		if (vo.getProperty("IDEFX") == null) {
			// These defaults are applied only when the operation has no flow element yet.
			vo.setProperty("QUANDO", "EN");
			vo.setProperty("TIPOITENS", "MT");
			
			DynamicVO elementoFluxoVO;
			// IDPROC must be a String session property that holds a number: a null value throws
			// NullPointerException, non-numeric text throws NumberFormatException, and either one
			// aborts the insert.
			BigDecimal idproc = new BigDecimal((String) JapeSession.getProperty("IDPROC"));
			ArrayList<DynamicVO> elementosVO = ((ArrayList<DynamicVO>) entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ElementoFluxo", "this.TIPO = 1111 AND this.IDPROC = ?", new Object[] { idproc})));

			if (elementosVO.size() == 0) {
				elementoFluxoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ElementoFluxo");
				elementoFluxoVO.setProperty("TIPO", new BigDecimal(1111));
				elementoFluxoVO.setProperty("IDPROC", idproc);
				// The VO returned by createEntity is kept so that IDEFX is read from the created
				// entity rather than from the unsaved default instance.
				elementoFluxoVO = (DynamicVO) entityFacade.createEntity("ElementoFluxo", (EntityVO) elementoFluxoVO).getValueObject();

				DynamicVO atividadeVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Atividade");
				// The Atividade is keyed by the element's IDEFX, which lets afterDelete remove
				// both with the same key.
				atividadeVO.setProperty("IDEFX", elementoFluxoVO.asBigDecimal("IDEFX"));
				atividadeVO.setProperty("IDPROC", idproc);
				entityFacade.createEntity("Atividade", (EntityVO) atividadeVO);
			} else
				elementoFluxoVO = elementosVO.get(0);

			// When the finder returns several elements, the first one in its order is linked.
			vo.setProperty("IDEFX", elementoFluxoVO.asBigDecimal("IDEFX"));
		}

	}

	public void afterDelete(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Remove a atividade e o elemento de fluxo quando não restam operações vinculadas
		ArrayList<DynamicVO> elementosVO = ((ArrayList<DynamicVO>) entityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("OperacoesEstoque", "this.IDEFX = ?",
						new Object[] { vo.asBigDecimal("IDEFX") })));

		// This runs after the delete, so the removed row no longer counts, and zero remaining
		// means the element is unused. The Atividade is removed first because it carries the
		// element's IDEFX.
		if (elementosVO.size() == 0) {
			entityFacade.removeEntity("Atividade", new Object[] { vo.asBigDecimal("IDEFX") });
			entityFacade.removeEntity("ElementoFluxo", new Object[] { vo.asBigDecimal("IDEFX") });
		}
	}
}
