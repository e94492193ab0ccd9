/*
 * Hides a fixed list of TPRATV fields from the dynaform, regardless of any parameter or record
 * state. Only the invisible-fields hook is overridden; every other hook keeps the
 * DynaformHelperAdapter behaviour.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class SubProcessoDynaformHelper extends DynaformHelperAdapter {
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		// The list is rebuilt on every call, so changes a caller makes to one result never reach
		// later calls.
		Collection<String> fields = new ArrayList<String>();

		fields.add("TPRATV.IDRPADEST");
		fields.add("TPRATV.IDRPAOPER");
		fields.add("TPRATV.IDAWC");
		fields.add("TPRATV.PERMITEPARCIAL");
		fields.add("TPRATV.UNTEMPO");
		fields.add("TPRATV.TEMPOATIVIDADE");
		fields.add("TPRATV.APONTAMP");
		fields.add("TPRATV.APONTAPA");
		fields.add("TPRATV.APONTACOMP");
		fields.add("TPRATV.APONTASP");
		fields.add("TPRATV.PERMITENOVOPA");
		fields.add("TPRATV.TIPOREPROCESSO");
		fields.add("TPRATV.ALTSTATUSPROC");
		fields.add("TPRATV.PERMITENOVOPA");
		fields.add("TPRATV.CODUSULOGON");
		fields.add("TPRATV.LISTAMPPADRAO");
		fields.add("TPRATV.LIBERARWCFINAL");
		fields.add("TPRATV.LIBERARWCMANUAL");
		fields.add("TPRATV.INICIALIZARPA");
		fields.add("TPRATV.QTDBASEAPON");
		fields.add("TPRATV.IDCCQ");
		fields.add("TPRATV.OPERCQ");
		fields.add("TPRATV.VALIDACQ");

		return fields;
	}
}
