// Stand-in for the host's commercial core: note printing. Printing itself is left out: the printer
// chosen for a note is kept in the session, and confirming the note turns it into a print request
// (<impressao NUNOTA=".." IMPRESSORA=".."/>) on the rule bus, which the caller hands back in its
// answer.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;

import org.jdom.Element;

public class ImpressaoNotaHelpper {
	private static final String CHAVE = "comercial.impressora.nota_";

	public static void addDocumentPrinterOnSession(BigDecimal nuNota, String nomeImpressora) throws Exception {
		JapeSession.putProperty(CHAVE + nuNota, nomeImpressora);
	}

	/** The print request for the note when a printer was set for it in this session, else null. */
	static Element getImpressaoSolicitada(BigDecimal nuNota) throws Exception {
		String impressora = JapeSession.getPropertyAsString(CHAVE + nuNota);
		if (impressora == null) {
			return null;
		}
		Element imp = new Element("impressao");
		imp.setAttribute("NUNOTA", ComercialDB.str(nuNota));
		imp.setAttribute("IMPRESSORA", impressora);
		return imp;
	}
}
