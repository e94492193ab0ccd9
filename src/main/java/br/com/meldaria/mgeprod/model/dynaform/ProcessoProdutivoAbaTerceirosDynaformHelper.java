/*
 * Shapes the dynaform by hiding three TPRTXPP fields, hiding the ProdutoAcabado one-to-many tab,
 * and switching off the personalized filter and form configurator in the toolbar. Each override
 * builds a new object per call and shares no state with the others.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class ProcessoProdutivoAbaTerceirosDynaformHelper extends
		DynaformHelperAdapter {
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();

		fields.add("TPRTXPP.IDPROC");
		fields.add("TPRTXPP.IDEFX");
		fields.add("TPRTXPP.CODPRODPA");

		return fields;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<String>();
		abasOcultas.add("ProdutoAcabado");
		return abasOcultas;
	}
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();

		toolBar.setUsePersonalizedFilter(false);
		toolBar.setUseFormConfigger(false);
		return toolBar;
	}
}
