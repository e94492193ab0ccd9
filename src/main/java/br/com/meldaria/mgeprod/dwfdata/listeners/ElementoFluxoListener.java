/*
 * Handles flow-element persistence events. Insert calls despublicacaoProcessoProdutivo for the
 * element, update requires a description for some element types, and delete removes dependent rows
 * for two element types. Each removal goes through the DWF facade's removeByCriteria, using a
 * subquery built for that case.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ElementoFluxoListener extends PersistenceEventAdapter {
	
	ProcessoProdutivoHelper procProdHelper;

	public ElementoFluxoListener() throws Exception {
		procProdHelper = ProcessoProdutivoHelper.getInstance(); 
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO atividadeVO = (DynamicVO) event.getVo();
		procProdHelper.despublicacaoProcessoProdutivo(atividadeVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO atividadeVO = (DynamicVO) event.getVo();
		
		// The test is on the decimal text of TIPO. A type such as 1100 needs a non-blank
		// description once DESCRICAO is modified, while 2100 does not. A blank description counts
		// as missing.
		if (atividadeVO.asBigDecimal("TIPO").toString().startsWith("1") 
			&& event.getModifingFields().isModifing("DESCRICAO") 
			&& StringUtils.getEmptyAsNull(atividadeVO.asString("DESCRICAO")) == null) 
		{
			throw new Exception("O elemento deve possuir uma descrição.");
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO elementoVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// asBigDecimalOrZero turns a null TIPO into 0, which matches neither branch, so such a
		// delete removes nothing extra. TIPO holds one value, so at most one of the two branches
		// runs.
		if(elementoVO.asBigDecimalOrZero("TIPO").intValue() == 4102) {
			
			// The deleted element's id is compared against the IDEFXLANE of other elements, so its
			// members are the elements that point at it.
			BigDecimal laneId = elementoVO.asBigDecimal("IDEFX");
			
			// Selects the elements listed in TPRTFX whose origin or destination element lies in
			// this lane. For example, lane 50 with members 51 and 52 matches TPRTFX rows whose
			// IDEFXORIG or IDEFXDEST is 51 or 52.
			StringBuffer where = new StringBuffer();
			
			where.append("this.IDEFX IN (");
			where.append("  SELECT IDEFX FROM TPRTFX TFX WHERE");
			where.append("    TFX.IDEFXORIG IN (SELECT EFX2.IDEFX FROM TPREFX EFX2 WHERE EFX2.IDEFXLANE = ?)");
			where.append("    OR");
			where.append("    TFX.IDEFXDEST IN (SELECT EFX2.IDEFX FROM TPREFX EFX2 WHERE EFX2.IDEFXLANE = ?)");
			where.append(")");
			
			// laneId is passed twice, once for each ? in the two subqueries, in the order they
			// appear.
			FinderWrapper finder = new FinderWrapper("ElementoFluxo", where.toString(), new Object[] {laneId, laneId});
			dwfEntityFacade.removeByCriteria(finder);
			
		}
		
		if(elementoVO.asBigDecimalOrZero("TIPO").intValue() == 3314) {
			
			BigDecimal eventPiId = elementoVO.asBigDecimal("IDEFX");
			
			StringBuffer where = new StringBuffer();
			
			where.append("this.IDEFX IN (")
			.append("SELECT IDEFX FROM TPREVPI TFX WHERE IDEFX = ? )");
			
			FinderWrapper finder = new FinderWrapper("EventoProdutoIntermediario", where.toString(), new Object[] {eventPiId});
			dwfEntityFacade.removeByCriteria(finder);
			
		}
		
	}
}
