// Stand-in for the host: turns the parameters of a personalized filter into values, in order.
// Each child of <parameters> is one value, typed by its "type" attribute: I or F numbers
// (BigDecimal), D a date dd/MM/yyyy, H a date-time dd/MM/yyyy HH:mm:ss (Timestamp), anything
// else text. An empty value is null; no element gives an empty list.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class ParameterUtils {

	public static Collection<Object> processParameters(Element parameters) throws Exception {
		Collection<Object> valores = new ArrayList<Object>();
		if (parameters == null) {
			return valores;
		}
		for (Element param : (List<Element>) parameters.getChildren()) {
			String texto = param.getTextTrim();
			String tipo = param.getAttributeValue("type", "S");
			if (texto.isEmpty()) {
				valores.add(null);
			} else if ("I".equals(tipo) || "F".equals(tipo)) {
				valores.add(new BigDecimal(texto));
			} else if ("D".equals(tipo)) {
				valores.add(new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(texto).getTime()));
			} else if ("H".equals(tipo)) {
				valores.add(new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(texto).getTime()));
			} else {
				valores.add(texto);
			}
		}
		return valores;
	}
}
