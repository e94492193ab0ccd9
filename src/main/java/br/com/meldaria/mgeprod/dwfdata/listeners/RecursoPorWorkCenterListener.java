/*
 * Validates the capacity factor of a resource record before it is inserted or updated. When the
 * capacity mode is "F" the factor must be positive; in any other mode the factor is cleared.
 * Inserts are always validated, while updates are validated only when either of the two fields
 * changes.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RecursoPorWorkCenterListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO atributoVO = (DynamicVO) event.getVo();
		validaFatorCapacidade(atributoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO atributoVO = (DynamicVO) event.getVo();

		ModifingFields mod = event.getModifingFields();
		// Marks the modified fields for re-evaluation ahead of the check, which may itself change
		// FATORCAPACIDADE.
		mod.setReavaliate(true);
		if (mod.isModifingAny("MODCAPACIDADE,FATORCAPACIDADE")) {
			validaFatorCapacidade(atributoVO);
		}
	}
	
	private void validaFatorCapacidade(DynamicVO vo) throws Exception {
		String modCapacidade = vo.asString("MODCAPACIDADE");
		if ("F".equals(modCapacidade)) {
			if (vo.asInt("FATORCAPACIDADE") <= 0) {
				throw new Exception("O Fator Capacidade do Recurso deve ser maior que zero.");
			}
		} else {
			// Any mode other than "F", including null, drops the factor. For example, mode "X"
			// with factor 5 is saved with no factor.
			vo.setProperty("FATORCAPACIDADE", null);
		}
	}

}
