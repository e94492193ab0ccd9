// Stand-in for the host's commercial core: automatic lot choice for note items. Before an item is
// included, a lot-controlled product (TGFPRO.TIPCONTEST 'L') leaving or reserving stock with no
// control gets the lot that expires first (unexpired, then by CONTROLE) whose own stock available
// (ESTOQUE - RESERVADO) in the item's company and location covers the whole quantity. With no such
// lot the item keeps the blank control; splitting across lots is left out.
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.modelcore.comercial.ComercialDB;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Map;

public class LoteAutomaticoHelper {

	/** item: the TGFITE values about to be included (filled in by CACHelper); cab: the TGFCAB row. */
	public void beforeIncluirAlterarItem(Map<String, Object> item, Map<String, Object> cab) throws Exception {
		int sinal = ComercialDB.bigOrZero(item.get("ATUALESTOQUE")).signum();
		boolean sai = sinal < 0 || (sinal > 0 && "S".equals(item.get("RESERVA")));
		if (!sai || !" ".equals(item.get("CONTROLE"))) {
			return;
		}
		Map<String, Object> pro = ComercialDB.row("SELECT TIPCONTEST FROM TGFPRO WHERE CODPROD = ?", item.get("CODPROD"));
		if (pro == null || !"L".equals(pro.get("TIPCONTEST"))) {
			return;
		}
		Map<String, Object> lote = ComercialDB.row("SELECT CONTROLE FROM TGFEST WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND CODPARC = 0 AND TIPO = 'P' AND CONTROLE <> ' '"
				+ " AND COALESCE(ESTOQUE, 0) - COALESCE(RESERVADO, 0) >= ? AND (DTVAL IS NULL OR DTVAL >= ?)"
				+ " ORDER BY CASE WHEN DTVAL IS NULL THEN 1 ELSE 0 END, DTVAL, CONTROLE",
				item.get("CODEMP"), item.get("CODPROD"), ComercialDB.bigOrZero(item.get("CODLOCALORIG")), ComercialDB.bigOrZero(item.get("QTDNEG")), new Timestamp(TimeUtils.getToday()));
		if (lote != null) {
			item.put("CONTROLE", lote.get("CONTROLE"));
		}
	}
}
