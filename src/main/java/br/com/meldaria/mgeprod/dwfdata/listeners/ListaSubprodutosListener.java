/*
 * Validates rows of the by-product list (table TPRLSP) before the persistence layer inserts,
 * updates or deletes them, and throws an Exception to stop the operation. Updates and deletes
 * always call validaVersionamento. Inserts call it too, unless the session flag for duplicating a
 * production process is set. validaVersionamento runs the two checks of the shared versioning
 * helper and then updates the change date of the production process. Inserts also run the control,
 * duplicate and quantity checks. Updates run the control and duplicate checks only when their
 * fields change.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ListaSubprodutosListener extends PersistenceEventAdapter {

    /**
     * Obtained once per listener instance and used only by validaVersionamento.
     */
    VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

    public ListaSubprodutosListener() throws Exception {
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        // Returning here skips every check, versioning included, so rows copied while a production
        // process is duplicated are inserted as they are; the flag is read as false when absent.
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)) {
            return;
        }

        DynamicVO vo = (DynamicVO) event.getVo();

        validarControle(vo);
        validaVersionamento(vo);
        validarSubProdutoJaExiste(vo);
        validarQuantidade(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        // Updates ignore the duplication flag, so versioning is always checked and the change date
        // updated first.
        validaVersionamento(vo);

        // A change to TIPOCONTROLESP runs the control check, and a change to any key field runs
        // the duplicate check. Both run when both kinds of field change.
        if (modifingFields.isModifing("TIPOCONTROLESP")) {
            validarControle(vo);
        }
        if (modifingFields.isModifing("CODPRODPA") ||
                modifingFields.isModifing("CONTROLESP") ||
                modifingFields.isModifing("CONTROLEPA") ||
                modifingFields.isModifing("CODPRODSP")) {
            validarSubProdutoJaExiste(vo);
        }
        // Quantity is checked on every update, whether or not EXIGEAPONTAMENTO or QTDMISTURA
        // changed.
        validarQuantidade(vo);

    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaVersionamento(vo);
    }

    /**
     * Only the inherit type 'H' is checked: the PA product, found by CODPRODPA, must have
     * TIPCONTEST 'S'. Any other type, null included, passes.
     */
    private void validarControle(DynamicVO vo) throws Exception {

        if ("H".equals(vo.asString("TIPOCONTROLESP"))) {
            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{vo.asBigDecimal("CODPRODPA")});
            if (!"S".equals(produtoVO.asString("TIPCONTEST"))) {
                throw new Exception("Tipo de Controle 'Herdar do PA' inválido. Produto '" + produtoVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + "' não possui Controle Adicional controlado por Lista.");
            }
        }
    }

    /**
     * Throws when another row of the same flow element (IDEFX) links the same PA and by-product
     * with overlapping controls. A null control is sent as a single space. By SQL precedence a
     * space matches a row with any control, while a real control matches rows with that control or
     * with none. For example, a null CONTROLEPA matches every row of the pair, and 'L1' matches
     * rows with 'L1' or null.
     */
    private void validarSubProdutoJaExiste(DynamicVO vo) throws Exception {

        BigDecimal idEfx = vo.asBigDecimal("IDEFX");
        BigDecimal codProdSP = vo.asBigDecimal("CODPRODSP");
        String controleSP = vo.asString("CONTROLESP") == null ? " " : vo.asString("CONTROLESP");
        BigDecimal codProdPA = vo.asBigDecimal("CODPRODPA");
        String controlePA = vo.asString("CONTROLEPA") == null ? " " : vo.asString("CONTROLEPA");

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT * ");
        sql.appendSql(" 	FROM TPRLSP LSP");
        sql.appendSql(" WHERE LSP.IDEFX = :IDEFX ");
        sql.appendSql("		AND CODPRODPA = :CODPRODPA ");
        sql.appendSql(" AND (:CONTROLEPA = ' ' AND CONTROLEPA IS NOT NULL ");
        sql.appendSql(" 	 OR :CONTROLEPA != ' ' AND CONTROLEPA = :CONTROLEPA OR CONTROLEPA IS NULL) ");
        sql.appendSql("	AND CODPRODSP = :CODPRODSP ");
        sql.appendSql(" AND (:CONTROLESP = ' ' AND CONTROLESP IS NOT NULL ");
        sql.appendSql(" 	 OR :CONTROLESP != ' ' AND CONTROLESP = :CONTROLESP OR CONTROLESP IS NULL)");
        // On update the row itself is left out, so a change of its own control is not a duplicate.
        if (vo.asBigDecimal("SEQSP") != null) {
            sql.appendSql(" AND LSP.SEQSP <> :SEQSP ");
            sql.setNamedParameter("SEQSP", vo.asBigDecimal("SEQSP"));
        }

        sql.setNamedParameter("IDEFX", idEfx);
        sql.setNamedParameter("CODPRODPA", codProdPA);
        sql.setNamedParameter("CONTROLEPA", controlePA);
        sql.setNamedParameter("CODPRODSP", codProdSP);
        sql.setNamedParameter("CONTROLESP", controleSP);
        ResultSet result = null;
        try {
            result = sql.executeQuery();

            if (result.next()) {
                // The PA product is looked up only for the text of the message.
                DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdPA});
                throw new Exception("O Subproduto já está vinculado na 'Lista de Subprodutos' do Produto (PA) '" + codProdPA + " " + produtoVO.asString("DESCRPROD") + " " + controlePA + "'.");
            }
        } finally {
            // Closing the result set and releasing the NativeSql in finally also covers the case
            // where the duplicate exception above is thrown.
            if (result != null) {
                result.close();
            }
            NativeSql.releaseResources(sql);
        }
    }

    private void validarQuantidade(DynamicVO vo) throws Exception {
        // Only rows that require recording need a positive QTDMISTURA; for example 0 or -1 throws
        // and 0.5 passes.
        if (vo.asBoolean("EXIGEAPONTAMENTO") && vo.asDouble("QTDMISTURA") <= 0) {
            throw new Exception(I18nServerSideBundle.getString("msgErroQtdMaiorZero", ListaMateriaisAtividadeListener.class));
        }
    }

    /**
     * The change date is updated only after both checks pass, since a throwing check stops the
     * method before the last line.
     */
    private void validaVersionamento(DynamicVO vo) throws Exception {
        procProdHelper.validaUltimaVersaoProcesso(vo);
        procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
        ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
    }

}
