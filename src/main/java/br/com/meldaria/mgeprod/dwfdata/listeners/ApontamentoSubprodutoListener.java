/*
 * Guards subproduct rows attached to a finished-product production entry (ApontamentoPA, keyed by
 * NUAPO and SEQAPA) before they are inserted, updated or deleted. Every event first runs
 * validaQtdBaixadaPA, which loads the parent entry and rejects the change once any subproduct
 * quantity has been written off. Insert and update then run validarDados for the row's own content
 * rules. Because of that order, a locked parent reports the write-off error even when the row's
 * data is also invalid. Each check fetches the parent separately through the DWF facade.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.utils.SubprodutosUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ApontamentoSubprodutoListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        validaQtdBaixadaPA(event);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaQtdBaixadaPA(event);
        validarDados(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaQtdBaixadaPA(event);
        validarDados(event);
    }

    private void validarDados(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO apontamentoSubprodutoVO = (DynamicVO) event.getVo();
        // The key array must follow ApontamentoPA's primary key order, NUAPO then SEQAPA, both
        // read from the subproduct row.
        DynamicVO apontamentoPAVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApontamentoPA", new Object[] { apontamentoSubprodutoVO.asBigDecimal("NUAPO"), apontamentoSubprodutoVO.asBigDecimal("SEQAPA") });
        // A product may not be its own subproduct: if the parent's CODPRODPA is 10 and CODPRODSP
        // is also 10, the row is rejected before the unit check runs.
        if(apontamentoPAVO.asLong("CODPRODPA") == apontamentoSubprodutoVO.asLong("CODPRODSP")){
            throw new IllegalStateException("Produto acabado não pode ser usado como Subproduto dele mesmo: " + apontamentoSubprodutoVO.asLong("CODPRODSP"));
        }
        SubprodutosUtils.validarUnidade(apontamentoSubprodutoVO.asBigDecimal("CODPRODSP"),apontamentoSubprodutoVO.asString("CONTROLESP"), apontamentoSubprodutoVO.asString("CODVOL"));
    }

    private void validaQtdBaixadaPA(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO apontamentoSubprodutoVO = (DynamicVO) event.getVo();
        DynamicVO apontamentoPAVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApontamentoPA", new Object[] { apontamentoSubprodutoVO.asBigDecimal("NUAPO"), apontamentoSubprodutoVO.asBigDecimal("SEQAPA") });
        // A null QTDFATSP counts as zero, so only a positive amount such as 0.5 blocks the change,
        // while null or 0 lets it through.
        if(apontamentoPAVO.asBigDecimalOrZero("QTDFATSP").doubleValue() > 0){
            StringBuffer msgBuff = new StringBuffer();
            msgBuff.append("Apontamento não pode ser alterado. Produto: ");
            msgBuff.append(apontamentoPAVO.asBigDecimal("CODPRODPA"));
            // The parent's control value is added to the message only when the
            // com.utiliza.controle parameter is on.
            if(MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
                msgBuff.append(" Controle: ");
                msgBuff.append(apontamentoPAVO.asString("CONTROLEPA"));
            }
            msgBuff.append(" possui quantidade baixada de Subproduto!");
            throw new Exception(msgBuff.toString());
        }
    }
}
