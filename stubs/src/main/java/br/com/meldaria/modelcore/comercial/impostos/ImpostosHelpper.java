// Stand-in for the host's commercial core: taxes of a note. Tax calculation is left out (no tax is
// charged); the note total is kept: totalizarNota sums the items' VLRTOT and salvarNota writes it
// to TGFCAB.VLRNOTA.
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialDB;

import java.math.BigDecimal;

public class ImpostosHelpper {
	private BigDecimal nuNota;
	private BigDecimal vlrNota;

	public void carregarNota(DynamicVO cabVO) throws Exception {
		this.nuNota = cabVO.asBigDecimal("NUNOTA");
		this.vlrNota = null;
	}

	/** No ICMS is charged by the stand-in. */
	public void calculaICMS(boolean recalcular) throws Exception {
	}

	public void totalizarNota(BigDecimal nuNota) throws Exception {
		this.nuNota = nuNota;
		this.vlrNota = ComercialDB.bigOrZero(ComercialDB.row("SELECT SUM(COALESCE(VLRTOT, 0)) AS VLR FROM TGFITE WHERE NUNOTA = ?", nuNota).get("VLR"));
	}

	public void salvarNota() throws Exception {
		if (vlrNota != null) {
			ComercialDB.update("UPDATE TGFCAB SET VLRNOTA = ? WHERE NUNOTA = ?", vlrNota, nuNota);
		}
	}
}
