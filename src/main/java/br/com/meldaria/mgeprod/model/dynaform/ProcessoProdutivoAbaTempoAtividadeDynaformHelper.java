/*
 * Gives the dynaform a toolbar with the personalized filter and form configurator switched off,
 * keeping every other setting as a new manager has it.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ProcessoProdutivoAbaTempoAtividadeDynaformHelper extends
		DynaformHelperAdapter {
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		toolBar.setUsePersonalizedFilter(false);
		toolBar.setUseFormConfigger(false);
		return toolBar;
	}
}
