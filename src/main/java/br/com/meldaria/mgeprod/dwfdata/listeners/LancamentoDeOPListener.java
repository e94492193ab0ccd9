/*
 * Stamps DHINC with the JVM clock's current time on each new record, by setting the property on
 * the event's value object just before insertion; no other event is handled here.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class LancamentoDeOPListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO lancamentoVO = (DynamicVO) event.getVo();

        // Ao incluir um novo lançamento, marca a data de inclusão
        lancamentoVO.setProperty("DHINC", new Timestamp(System.currentTimeMillis()));
    }
}
