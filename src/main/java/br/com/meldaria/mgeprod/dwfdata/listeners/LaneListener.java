/*
 * Sends every insert, update and delete of a lane record to
 * ProcessoProdutivoHelper.despublicacaoProcessoProdutivo, passing the lane's value object before
 * the change is persisted.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;

public class LaneListener extends PersistenceEventAdapter {
    /**
     * Helper obtained from getInstance when the listener is built and reused by all three hooks.
     */
    ProcessoProdutivoHelper procProdHelper = ProcessoProdutivoHelper.getInstance();
    public LaneListener() throws Exception {
    }
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO laneVO = (DynamicVO) event.getVo();
        // Any exception thrown by the helper propagates out of the hook unchanged.
        procProdHelper.despublicacaoProcessoProdutivo(laneVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO laneVO = (DynamicVO) event.getVo();
        procProdHelper.despublicacaoProcessoProdutivo(laneVO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO laneVO = (DynamicVO) event.getVo();
        procProdHelper.despublicacaoProcessoProdutivo(laneVO);
    }
}
