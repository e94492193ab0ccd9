/*
 * Processes the rows a CRUD query returns for production operations. It drops rows whose activity
 * the operation helper rejects, fills computed fields from the production helper, and sorts the
 * rows by priority. The three passes work on the same list and change it in place: first filter
 * and collect IDIPROC values, then fill fields by IDIPROC, then sort.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.OperacaoProducaoHelper;
import br.com.meldaria.mgeprod.model.helper.ProducaoHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperacaoProducaoCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterResult(Collection result) throws Exception {
        // The result must be a List whose iterator supports remove, because rejected rows are
        // removed in place.
        List<DynamicVO> listVO = (List<DynamicVO>) result;
        List<BigDecimal> listOrdens = new ArrayList<BigDecimal>();

        OperacaoProducaoHelper helperOP = OperacaoProducaoHelper.getInstance();
        for (Iterator<DynamicVO> it = listVO.iterator(); it.hasNext(); ) {
            DynamicVO itVO = it.next();
            if (!helperOP.validaExecutanteAtividade(itVO.asBigDecimal("IDIATV"))) {
                it.remove();
            } else {
                // Only kept rows add their IDIPROC, so computed fields are built just for them.
                // The same IDIPROC can appear more than once.
                listOrdens.add(itVO.asBigDecimal("IDIPROC"));
            }
        }

        ProducaoHelper helper = ProducaoHelper.getInstance();
        Map<BigDecimal, ProducaoHelper.CamposCalculadosProducao> camposCalculado = helper.buildCamposCalculadosProducao(listOrdens);

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // With no computed fields, the rows keep their values and are only sorted.
        if (!camposCalculado.isEmpty()) {
            for (DynamicVO vo : listVO) {
                BigDecimal prioridadeWC = null;
                // One query runs per row, even when no computed fields exist for its IDIPROC. The
                // first work center with a positive priority for the row's instance and element is
                // taken, and the finder sets no order among them.
                Collection<DynamicVO> wcIntance = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                        "WorkCenterPorInstanciaProcesso",
                        "this.IDIPROC = ? AND this.IDEFX = ? AND this.PRIORIDADE > 0",
                        new Object[]{vo.asBigDecimal("IDIPROC"), vo.asBigDecimal("IDEFX")}));
                if (!wcIntance.isEmpty()) {
                    prioridadeWC = wcIntance.iterator().next().asBigDecimal("PRIORIDADE");
                }

                ProducaoHelper.CamposCalculadosProducao campos = camposCalculado.get(vo.asBigDecimal("IDIPROC"));
                if (campos != null) {
                    vo.setProperty("NROLOTE", campos.getNroLote());
                    vo.setProperty("CODPRODPA", campos.getCodProdPA());
                    vo.setProperty("CODGRUPOPRODPA", campos.getCodGrupoProdPA());
                    vo.setProperty("DESCRGRUPOPRODPA", campos.getCodGrupoProdPA());
                    vo.setProperty("REFERENCIA", campos.getReferencia());
                    vo.setProperty("CONTROLEPA", campos.getControlePA());
                    vo.setProperty("COMPLDESCPA", campos.getComplDescPA());
                    vo.setProperty("CODVOLPA", campos.getCodVolPA());
                    vo.setProperty("DESCRPRODPA", campos.getDescrProdPA());
                    vo.setProperty("QTDPRODUZIR", campos.getQtdProduzir());
                    vo.setProperty("MULTIPRODUTO", campos.getMultiProduto());
                    // A work-center priority wins over the computed one; for example, computed 5
                    // and work center 2 give 2.
                    vo.setProperty("PRIORIDADE", prioridadeWC == null ? campos.getPrioridade() : prioridadeWC);
                    vo.setProperty("DESCRGRUPOPRODPA", campos.getDecrGrupoProdPA());
                }
            }
        }

        // Sorts ascending by PRIORIDADE with null read as zero. Collections.sort is stable, so
        // rows with equal priority keep their query order.
        Collections.sort(listVO, new Comparator<DynamicVO>() {
            @Override
            public int compare(DynamicVO vo1, DynamicVO vo2) {
                return vo1.asBigDecimalOrZero("PRIORIDADE").compareTo(vo2.asBigDecimalOrZero("PRIORIDADE"));
            }
        });
    }
}
