/*
 * Before a raw-material alternative is deleted, renumbers the alternatives that follow it so their
 * ORDEM has no gap. It loads the rows that share the PA, raw material, both controls and operation
 * (NULOP, SEQOP) and have a higher ORDEM. Each of these rows gets the next number, starting from
 * the deleted row's own ORDEM.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class MateriaPrimaAltLancamento extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO mpAltVO = (DynamicVO) event.getVo();

		BigDecimal ordem = mpAltVO.asBigDecimal("ORDEM");
		BigDecimal codProdPA = mpAltVO.asBigDecimal("CODPRODPA");
		String controlePA = mpAltVO.asString("CONTROLEPA");
		BigDecimal codProdMP = mpAltVO.asBigDecimal("CODPRODMP");
		String controleMP = mpAltVO.asString("CONTROLEMP");
		BigDecimal nulop = mpAltVO.asBigDecimal("NULOP");
		BigDecimal seqop = mpAltVO.asBigDecimal("SEQOP");

		StringBuffer criteria = new StringBuffer();

		criteria.append(" this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.CODPRODMP = ? AND this.CONTROLEMP = ? ");
		criteria.append(" AND this.NULOP = ? AND this.SEQOP = ? AND this.ORDEM > ? ");

		// Both controls go through trimControleEstoque before they are bound. The comparison uses
		// plain equality.
		FinderWrapper finder = new FinderWrapper("MateriaPrimaAltLancamento", criteria.toString(), new Object[] {
				codProdPA, ComercialUtils.trimControleEstoque(controlePA), codProdMP,
				ComercialUtils.trimControleEstoque(controleMP), nulop, seqop, ordem });

		// Ascending order is needed so the new numbers follow the old sequence.
		finder.setOrderBy("ORDEM ASC");

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<PersistentLocalEntity> listRecords = entityFacade.findByDynamicFinder(finder);

		// Renumera as alternativas seguintes a partir da ordem excluída
		for (PersistentLocalEntity mpAlternativaEntiy : listRecords) {
			DynamicVO materiaPrimaAltVO = (DynamicVO) mpAlternativaEntiy.getValueObject();
			// Worked example: deleting ORDEM 2 of 1, 2, 3, 4 turns 3 into 2 and 4 into 3. Each
			// changed value object is handed back to its entity.
			materiaPrimaAltVO.setProperty("ORDEM", ordem);
			mpAlternativaEntiy.setValueObject((EntityVO) materiaPrimaAltVO);
			ordem = ordem.add(BigDecimal.ONE);
		}
	}
}
