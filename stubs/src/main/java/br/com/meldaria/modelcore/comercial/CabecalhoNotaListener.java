// Stand-in for the host's commercial core: the save rule of note headers (entity CabecalhoNota,
// registered in host-entities.xml). Removing a note gives back the stock its confirmation moved
// and removes its items; other links (e.g. TGFVAR) are the caller's.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Map;

public class CabecalhoNotaListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		BigDecimal nuNota = ((DynamicVO) event.getVo()).asBigDecimal("NUNOTA");
		Map<String, Object> cab = ComercialDB.row("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		if (cab != null && "L".equals(cab.get("STATUSNOTA"))) {
			EstoqueHelpper.movimentarNota(nuNota, -1);
		}
		ComercialDB.update("DELETE FROM TGFITE WHERE NUNOTA = ?", nuNota);
	}
}
