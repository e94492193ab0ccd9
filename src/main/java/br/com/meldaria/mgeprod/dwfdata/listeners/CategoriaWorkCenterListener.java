/*
 * Validates work-center category records before insert or update. The capacity limits must be
 * ordered, and a default work center, when one is set, must belong to this category. Insert always
 * runs both checks, and update runs each check only when its columns are modified. A failure
 * throws an Exception, which stops the write.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class CategoriaWorkCenterListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifingAny("QTDCAPACIDADEMIN,QTDCAPACIDADEMAX,QTDCAPACIDADEPAD")) {
			validarCapacidade(vo);
		}
		
		if(modFields.isModifing("CODWCPPADRAO")){
			validaCentroTrabalhoPadrao(event);
		}

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarCapacidade(vo);
		validaCentroTrabalhoPadrao(event);
	}

	/**
	 * Enforces min <= default <= max, and the first rule found broken is the one reported. For
	 * example, min 4, max 8, default 3 passes the first two checks and fails the last.
	 */
	private void validarCapacidade(DynamicVO vo) throws Exception {
		double capMinima = vo.asDouble("QTDCAPACIDADEMIN");
		double capMaxima = vo.asDouble("QTDCAPACIDADEMAX");
		double capPadrao = vo.asDouble("QTDCAPACIDADEPAD");

		if (capMinima > capMaxima) {
			throw new Exception("A Capacidade Mínima não pode ser maior que a Capacidade Máxima.");
		}
		if (capPadrao > capMaxima) {
			throw new Exception("A Capacidade Padrão não pode ser maior que a Capacidade Máxima.");
		}
		if (capPadrao < capMinima) {
			throw new Exception("A Capacidade Padrão não pode ser menor que a Capacidade Mínima.");
		}
	}
	
	private void validaCentroTrabalhoPadrao(PersistenceEvent event) throws Exception{
		DynamicVO categoriaWorkCenterVO = (DynamicVO) event.getVo();
		// With no default work center there is nothing to check, so no lookup is made.
		if(categoriaWorkCenterVO.asBigDecimal("CODWCPPADRAO") != null){
			// Loads the chosen work center by primary key through the DWF facade to read its own
			// category code.
			DynamicVO workCetnerVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("WorkCenter", new Object[] { categoriaWorkCenterVO.asBigDecimal("CODWCPPADRAO") });
			// Categories are compared as ints. A work center in category 3 passes for a record
			// whose CODCWC is 3, and any other value throws.
			if(workCetnerVO.asBigDecimal("CODCWC").intValue() != categoriaWorkCenterVO.asBigDecimal("CODCWC").intValue()){
				throw new Exception("Centro de trabalho não pertence a está categoria.");
			}
		}
	}
	
}
