package br.com.meldaria.mgeprod.model.services.activiti;

import java.math.BigDecimal;

/**
 * Serviço que não realiza nenhuma operação própria.
 * As operações de estoque da atividade continuam sendo feitas por {@link ServiceTask}.
 */
public class NoOPServiceTask extends ServiceTask {

	/**
	 * Empty on purpose. execute still registers the activity, forwards repositories and runs entry
	 * and exit stock operations around this call.
	 */
	@Override
	protected void executar(BigDecimal idIProc, BigDecimal idEfx) {
		// Do Nothing
	}

}
