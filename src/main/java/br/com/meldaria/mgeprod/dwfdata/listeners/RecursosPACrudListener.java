/*
 * Before a CRUD insert, replaces CONTROLEPA with the result of ComercialUtils.trimControleEstoque
 * applied to its current string value.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class RecursosPACrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        // trim no controle de estoque.
        vo.setProperty("CONTROLEPA",ComercialUtils.trimControleEstoque(vo.asString("CONTROLEPA")));
    }
}
