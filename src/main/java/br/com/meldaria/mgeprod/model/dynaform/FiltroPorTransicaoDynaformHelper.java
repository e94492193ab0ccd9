/*
 * Hides the two TPRFXT control fields from the dynaform whenever the boolean parameter
 * com.utiliza.controle is off; when it is on, no field is ignored.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class FiltroPorTransicaoDynaformHelper extends DynaformHelperAdapter {
	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> ignoredFields = new ArrayList<String>();
		// The parameter is read on every call and not stored here.
		if (!MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
			ignoredFields.add("TPRFXT.CONTROLEPA");
			ignoredFields.add("TPRFXT.CONTROLEMP");
		}
		return ignoredFields;
	}
}
