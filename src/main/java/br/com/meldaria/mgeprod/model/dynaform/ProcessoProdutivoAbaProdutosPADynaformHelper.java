/*
 * Shapes the dynaform by switching off the personalized filter and form configurator in the
 * toolbar and by hiding the TPRMPA.USOMPA field.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProcessoProdutivoAbaProdutosPADynaformHelper extends
		DynaformHelperAdapter {
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		toolBar.setUsePersonalizedFilter(false);
		toolBar.setUseFormConfigger(false);

		return toolBar;
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {

		// A new list is built on each call, so the result always holds just this one field.
		List<String> fieldsInvisibleList = new ArrayList<String>();

		fieldsInvisibleList.add("TPRMPA.USOMPA");

		return fieldsInvisibleList;
	}
}
