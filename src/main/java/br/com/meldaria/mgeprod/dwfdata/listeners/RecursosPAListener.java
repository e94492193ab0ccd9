/*
 * Enforces the capacity factor rule on records before insert and update. Mode "F" requires
 * FATORCAPACIDADE to be greater than zero, and any other mode sets it to null. On update the rule
 * runs only when MODCAPACIDADE or FATORCAPACIDADE is among the modified fields.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RecursosPAListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ModifingFields mod = event.getModifingFields();
		mod.setReavaliate(true);
		if (mod.isModifingAny("MODCAPACIDADE,FATORCAPACIDADE")) {
			validaFatorCapacidade(vo);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaFatorCapacidade(vo);
	}

	private void validaFatorCapacidade(DynamicVO vo) throws Exception {
		String modCapacidade = vo.asString("MODCAPACIDADE");
		if ("F".equals(modCapacidade)) {
			// A factor of zero or less, such as 0 or -1, rejects the save with an exception.
			if (vo.asInt("FATORCAPACIDADE") <= 0) {
				throw new Exception("O Fator Capacidade do Recurso deve ser maior que zero.");
			}
		} else {
			vo.setProperty("FATORCAPACIDADE", null);
		}
	}
}
