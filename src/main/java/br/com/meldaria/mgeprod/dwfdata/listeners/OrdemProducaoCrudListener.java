/*
 * Fills the calculated fields of production order records after a query or an update, then sorts
 * those records by priority. The IDIPROC of every record is gathered, the helper builds the
 * calculated values for all of them in one call, and the values are copied onto each record whose
 * IDIPROC has an entry. The sort reorders the list it was given.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.OrdemProducaoHelper;
import br.com.meldaria.mgeprod.model.helper.ProducaoHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Listener de CRUD que preenche os campos calculados
 * das ordens de produção retornadas na consulta.
 */

public class OrdemProducaoCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterResult(Collection result) throws Exception {
        // The cast does not copy, so the sort below reorders the query result itself.
        List<DynamicVO> listVO = (List<DynamicVO>)result;
        atualizarCamposCalculadosOP(listVO);
    }

    @Override
    public void afterUpdate(DynamicVO vo) throws Exception {
        // Arrays.asList gives a fixed-size list, which is enough because sorting never changes its
        // size.
        atualizarCamposCalculadosOP(Arrays.asList(vo));
    }

    /**
     * Atualiza os campos calculados das ordens de produção e ordena a lista por prioridade.
     * @param listVO ordens de produção a atualizar
     * @throws Exception
     */
    private void atualizarCamposCalculadosOP(List<DynamicVO> listVO) throws Exception {
        // An empty list returns here, so the helper is never called with no orders.
        if(listVO.isEmpty()) { return; }

        List<BigDecimal> listOrdens = new ArrayList<BigDecimal>();

        for (DynamicVO vo : listVO) {
            listOrdens.add(vo.asBigDecimal("IDIPROC"));
        }

        OrdemProducaoHelper helper = OrdemProducaoHelper.getInstance();
        // One batch lookup for all orders, keyed by IDIPROC.
        Map<BigDecimal, ProducaoHelper.CamposCalculadosProducao> camposCalculado = helper.buildCamposCalculadosOP(listOrdens);

        if(!camposCalculado.isEmpty()) {
            for (DynamicVO vo : listVO) {
                ProducaoHelper.CamposCalculadosProducao campos = camposCalculado.get(vo.asBigDecimal("IDIPROC"));
                // A record with no entry keeps its current field values but is still sorted below.
                if(campos != null) {
                    vo.setProperty("NROLOTE", campos.getNroLote());
                    vo.setProperty("CODPRODPA", campos.getCodProdPA());
                    vo.setProperty("REFERENCIA", campos.getReferencia());
                    vo.setProperty("CONTROLEPA", campos.getControlePA());
                    vo.setProperty("COMPLDESCPA", campos.getComplDescPA());
                    vo.setProperty("DESCRPRODPA", campos.getDescrProdPA());
                    // The quantity is rounded to DecQtd decimal places, so DecQtd 2 keeps two
                    // places. DecQtd must not be null here.
                    vo.setProperty("QTDPRODUZIR", BigDecimalUtil.getRounded(campos.getQtdProduzir(), campos.getDecQtd().intValue()));
                    vo.setProperty("MULTIPRODUTO", campos.getMultiProduto());
                    vo.setProperty("DESCRICAO", campos.getDescricao());
                    vo.setProperty("CODEXEC", campos.getExecutante());
                    vo.setProperty("NOMEEXEC", campos.getNomeExecutante());
                    vo.setProperty("NOMERPA", campos.getNomeRepositorio());
                    vo.setProperty("QTDRPA", campos.getQtdRepositorio());
                    vo.setProperty("DECQTD", campos.getDecQtd());
                }
            }
        }
        Collections.sort(listVO, new Comparator<DynamicVO>() {
            @Override
            public int compare(DynamicVO vo1, DynamicVO vo2) {
                // Ascending order, and a missing PRIORIDADE counts as zero, so it sorts before
                // priorities 1, 2 and up.
                return vo1.asBigDecimalOrZero("PRIORIDADE").compareTo(vo2.asBigDecimalOrZero("PRIORIDADE"));
            }
        });
    }
}
