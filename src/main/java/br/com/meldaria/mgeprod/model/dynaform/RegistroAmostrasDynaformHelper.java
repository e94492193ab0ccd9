/*
 * Supplies a dynaform toolbar in which only the personalized filter is switched off; the form
 * configurator and navigator buttons keep whatever a new manager has.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class RegistroAmostrasDynaformHelper extends DynaformHelperAdapter {
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
        toolBar.setUsePersonalizedFilter(false);
        return toolBar;
	}
}
