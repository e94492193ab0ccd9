// Stand-in for the host's commercial core: confirms a note. The header and its items become
// confirmed (STATUSNOTA 'L'; DTMOV set when empty) and each item moves stock as EstoqueHelpper
// describes; a printer set for the note in the session becomes a print request on the rule bus.
// Invoicing, finance, taxes and the host's confirmation rules are left out.
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.jdom.Element;

public class ConfirmacaoNotaHelper {

	/** silenciosa: confirmation without questions to the user; the stand-in never asks any. */
	public static void confirmarNota(BigDecimal nuNota, BarramentoRegra barramento, boolean silenciosa) throws Exception {
		Map<String, Object> cab = ComercialDB.row("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ? FOR UPDATE", nuNota);
		if (cab == null) {
			throw new Exception("Nota " + ComercialDB.str(nuNota) + " não existe.");
		}
		if ("L".equals(cab.get("STATUSNOTA"))) {
			throw new Exception("Nota " + ComercialDB.str(nuNota) + " já está confirmada.");
		}
		EstoqueHelpper.movimentarNota(nuNota, 1);
		ComercialDB.update("UPDATE TGFCAB SET STATUSNOTA = 'L', DTMOV = COALESCE(DTMOV, ?), DTALTER = ? WHERE NUNOTA = ?", new Timestamp(TimeUtils.getToday()), TimeUtils.getNow(), nuNota);
		ComercialDB.update("UPDATE TGFITE SET STATUSNOTA = 'L' WHERE NUNOTA = ?", nuNota);
		Element impressao = ImpressaoNotaHelpper.getImpressaoSolicitada(nuNota);
		if (impressao != null && barramento != null) {
			barramento.getImpressoesSolicitadas().add(impressao);
		}
	}
}
