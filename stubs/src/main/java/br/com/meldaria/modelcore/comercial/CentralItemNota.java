// Stand-in for the host's commercial core: recalculates an item's values after a field changed.
// Here the total only: VLRTOT = QTDNEG x VLRUNIT - VLRDESC; taxes and prices are left out.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class CentralItemNota {

	/** campo changed from valorAnterior on itemVO (an item of note nuNota); the VO gets its new total. */
	public void recalcularValores(String campo, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota) throws Exception {
		BigDecimal qtd = ComercialDB.bigOrZero(itemVO.asBigDecimal("QTDNEG"));
		BigDecimal vlrUnit = ComercialDB.bigOrZero(itemVO.asBigDecimal("VLRUNIT"));
		itemVO.setProperty("VLRTOT", qtd.multiply(vlrUnit).subtract(ComercialDB.bigOrZero(itemVO.asBigDecimal("VLRDESC"))));
	}
}
