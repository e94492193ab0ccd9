// Stand-in for the host's commercial core: the save rule of note items (entity ItemNota,
// registered in host-entities.xml). Changing or removing an item of a confirmed note gives back
// what the item moved in stock and, on change, moves it again with its new values.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Map;

public class ItemNotaListener extends PersistenceEventAdapter {

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		movimentar(event, -1);
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		movimentar(event, 1);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		movimentar(event, -1);
	}

	/** Moves the stored item (as it is in the database now) when its note is confirmed. */
	private void movimentar(PersistenceEvent event, int fator) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		Map<String, Object> cab = ComercialDB.row("SELECT CODEMP, CODEMPNEGOC, TIPMOV, STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?", vo.asBigDecimal("NUNOTA"));
		Map<String, Object> item = ComercialDB.row("SELECT * FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA = ?", vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA"));
		if (cab != null && item != null && "L".equals(cab.get("STATUSNOTA"))) {
			EstoqueHelpper.movimentarItem(cab, item, fator);
		}
	}
}
