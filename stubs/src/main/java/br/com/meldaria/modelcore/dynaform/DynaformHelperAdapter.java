// Stand-in for the host: the base of the form helpers. When it builds the form of an entity the
// host asks the registered helper which fields to hide (TABLE.FIELD), which to leave out, which
// one-to-many tabs to hide, and how to set up the toolbar. By default nothing is hidden and the
// toolbar keeps every feature.
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class DynaformHelperAdapter {

	public Collection<String> getInvisibleFields() throws Exception {
		return new ArrayList<String>();
	}

	public Collection<String> getIgnoredFields() throws Exception {
		return new ArrayList<String>();
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		return new ArrayList<String>();
	}

	public DynaformToolBarManager getToolBarManager() throws Exception {
		return new DynaformToolBarManager();
	}
}
