/*
 * Enforces the capacity ordering minimum <= default <= maximum on workcenter-per-PA records.
 * Inserts always validate. Updates validate only when one of the three capacity fields is being
 * modified, so records with inconsistent stored values can still be edited in other fields.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Listener de validacao de capacidades da tabela Workcenter por PA
 */
public class WorkCenterPorPAListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final ModifingFields modFields = event.getModifingFields();
		
		if (modFields.isModifingAny("QTDCAPACIDADEMIN,QTDCAPACIDADEMAX,QTDCAPACIDADEPAD")) {
			validarCapacidade(vo);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		validarCapacidade(vo);
		
	}
	
	/**
	 * Each comparison is strict, so equal values pass; for example, min 5, default 5 and max 5 is
	 * accepted. Min 3, default 1, max 9 fails the last test.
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
}
