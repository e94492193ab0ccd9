/*
 * Supplies a dynaform toolbar with the personalized filter, the form configurator and the
 * navigator's remove, attachment, add and copy buttons switched off, leaving all other settings as
 * a new manager has them.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ProcessoProdutivoAbaPIDynaformHelper extends DynaformHelperAdapter {
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		toolBar.setUsePersonalizedFilter(false);
		toolBar.setUseFormConfigger(false);
		toolBar.setUseDBNavRemoveButton(false);
		toolBar.setUseDBNavAttachmentButton(false);
		toolBar.setUseDBNavAddButton(false);
		toolBar.setUseDBNavCopyButton(false);
		return toolBar;
	}
}
