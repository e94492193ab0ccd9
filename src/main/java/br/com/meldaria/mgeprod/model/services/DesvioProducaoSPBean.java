/*
 * Serves production deviation queries as session-bean service methods. Each public load method
 * opens a JAPE session and a JDBC session, loads one of several SQL templates from the class's
 * resources, and switches sections of the template on by tag. It then either hands the template to
 * processSqlParameters or binds a few attributes directly. The resulting rows are turned into an
 * XML entities element appended to the response body. processSqlDate rewrites the $DTNEG
 * placeholder for period grouping, and the Bimestre, Trimestre and Semestre builders supply its
 * month-bucket CASE expressions. Most methods read a JSON config object; loadDesvioOP_PA and
 * loadDesvioOP_MP read XML config attributes instead.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Apart from the stored session context, every load method works only with locals, so calls share
 * no query state and each builds its own sessions and SQL.
 */
public class DesvioProducaoSPBean implements SessionBean {
    /**
     * Container-provided context, set through setSessionContext.
     */
    private SessionContext context;

    /**
     * Lists deviations grouped by raw material or by finished product. TELA_DESVIO picks the
     * template: DESVIOMP gives the main one and any other value the PA one. TIPO picks the
     * grouping section, with MP selecting POR_MP and anything else POR_PA.
     */
    public void loadDesvioMP(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaMPs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Every parameter below is read from the config object of the JSON request body.
            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");
            String telaDesvio = JsonUtils.getString(params, "TELA_DESVIO");
            if (("DESVIOMP".equals(telaDesvio))) {
                sqlBuscaMPs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducao.sql");
            } else {
                sqlBuscaMPs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            }
            String tipo = JsonUtils.getString(params, "TIPO");
            if ("MP".equals(tipo)) {
                sqlBuscaMPs.removeSQLComment("POR_MP");
            } else {
                sqlBuscaMPs.removeSQLComment("POR_PA");
            }
            // These four sections are switched on for both TIPO branches and both templates.
            sqlBuscaMPs.removeSQLComment("QTDS_DESVIOS");
            sqlBuscaMPs.removeSQLComment("PERC_DESVIOS");
            sqlBuscaMPs.removeSQLComment("CUS_DESVIOS");
            sqlBuscaMPs.removeSQLComment("UTILIZA_DECQTD");


            // false makes any product-group filter name PROMP.CODGRUPOPROD rather than
            // PROPA.CODGRUPOPROD.
            processSqlParameters(sqlBuscaMPs, params, false);
            // Sections and parameters must all be settled before this call, since the query runs
            // whatever the buffer holds at this point.
            resultSet = sqlBuscaMPs.executeQuery();
            // Each result row becomes one entity element under an entities root, which is appended
            // to the response body.
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            // Any exception from opening sessions, building the SQL or running it is passed to
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {
            // Cleanup runs on success and on failure; each release call gets the variable as it
            // stands, which may still be null if an earlier step threw.
            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaMPs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Always uses the PA template grouped by finished product. TIPO_DESVIO equal to CONSUMO also
     * switches on the TIPO_CONSUMO section. isPA is true, so a product-group filter names
     * PROPA.CODGRUPOPROD.
     */
    public void loadDesvioPA(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaMPs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");

            String tipo_desvio = JsonUtils.getString(params, "TIPO_DESVIO");

            sqlBuscaMPs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            sqlBuscaMPs.removeSQLComment("POR_PA");
            if ("CONSUMO".equals(tipo_desvio)) {
                sqlBuscaMPs.removeSQLComment("TIPO_CONSUMO");
            }
            sqlBuscaMPs.removeSQLComment("QTDS_DESVIOS");
            sqlBuscaMPs.removeSQLComment("PERC_DESVIOS");
            sqlBuscaMPs.removeSQLComment("CUS_DESVIOS");
            sqlBuscaMPs.removeSQLComment("UTILIZA_DECQTD");


            processSqlParameters(sqlBuscaMPs, params, true);

            resultSet = sqlBuscaMPs.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaMPs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Builds the per-period chart series. The template follows TELA_DESVIO as in loadDesvioMP,
     * POR_PERIODO is always on, and the quantity and cost sections depend on the three flags
     * below.
     */
    public void loadGraficoDesvio(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaDetalhesPeriodoMP = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");

            // Each flag is true only for the exact strings DESVIOMP, MP and true; VISAO_GERAL must
            // be the text true, not any other spelling.
            boolean telaDesvioMP = ("DESVIOMP".equals(JsonUtils.getString(params, "TELA_DESVIO")));
            boolean tipoDesvioMP = ("MP".equals(JsonUtils.getString(params, "TIPO")));
            boolean visaoGeralDesvio = ("true".equals(JsonUtils.getString(params, "VISAO_GERAL")));

            if (telaDesvioMP) {
                sqlBuscaDetalhesPeriodoMP = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducao.sql");
            } else {
                sqlBuscaDetalhesPeriodoMP = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            }

            sqlBuscaDetalhesPeriodoMP.removeSQLComment("POR_PERIODO");

            // Outside the overview, the MP screen takes QTDS_DESVIOS and CUS_DESVIOS. The PA
            // screen with TIPO MP takes GRAFICO_MP, QTDS_MP and CUS_MP instead. The PA screen with
            // any other TIPO takes the deviation sections. In the overview only CUS_DESVIOS is
            // switched on, whatever the screen.
            if (!visaoGeralDesvio) {
                if (telaDesvioMP) {
                    sqlBuscaDetalhesPeriodoMP.removeSQLComment("QTDS_DESVIOS");
                    sqlBuscaDetalhesPeriodoMP.removeSQLComment("CUS_DESVIOS");
                } else {
                    if (tipoDesvioMP) {
                        sqlBuscaDetalhesPeriodoMP.removeSQLComment("GRAFICO_MP");
                        sqlBuscaDetalhesPeriodoMP.removeSQLComment("QTDS_MP");
                        sqlBuscaDetalhesPeriodoMP.removeSQLComment("CUS_MP");
                    } else {
                        sqlBuscaDetalhesPeriodoMP.removeSQLComment("QTDS_DESVIOS");
                        sqlBuscaDetalhesPeriodoMP.removeSQLComment("CUS_DESVIOS");
                    }
                }
            } else {
                sqlBuscaDetalhesPeriodoMP.removeSQLComment("CUS_DESVIOS");
            }
            // Wherever the template text contains MP_INFO.DECQTD, the chart query uses the
            // constant 2 instead. UTILIZA_DECQTD is not switched on in this method.
            StringUtils.replaceString("MP_INFO.DECQTD", "2", sqlBuscaDetalhesPeriodoMP.getSqlBuf());
            // Fills $DTNEG with the period expression for AGRUPAMENTO; with no AGRUPAMENTO the
            // grouping is monthly.
            processSqlDate(sqlBuscaDetalhesPeriodoMP, JsonUtils.getString(params, "AGRUPAMENTO"), jdbc);
            // isPA is the negation of the screen flag, so the group filter names the product table
            // that matches the template loaded above.
            processSqlParameters(sqlBuscaDetalhesPeriodoMP, params, !telaDesvioMP);
            resultSet = sqlBuscaDetalhesPeriodoMP.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaDetalhesPeriodoMP);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Uses the main template grouped by finished product with the deviation sections. Unlike
     * loadDesvioMP, it does not switch on UTILIZA_DECQTD and never reads TELA_DESVIO or TIPO.
     */
    public void loadDesvioPA_MP(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaPAs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");

            sqlBuscaPAs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducao.sql");
            sqlBuscaPAs.removeSQLComment("POR_PA");
            sqlBuscaPAs.removeSQLComment("QTDS_DESVIOS");
            sqlBuscaPAs.removeSQLComment("PERC_DESVIOS");
            sqlBuscaPAs.removeSQLComment("CUS_DESVIOS");


            processSqlParameters(sqlBuscaPAs, params, false);
            resultSet = sqlBuscaPAs.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaPAs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Uses the PA template grouped by raw material, with the MP-specific quantity, percentage and
     * cost sections.
     */
    public void loadDesvioMP_PA(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaPAs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");


            JsonUtils.getString(params, "TIPO");
            String telaDesvio = JsonUtils.getString(params, "TELA_DESVIO");

            sqlBuscaPAs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            sqlBuscaPAs.removeSQLComment("POR_MP");
            sqlBuscaPAs.removeSQLComment("QTDS_MP");
            sqlBuscaPAs.removeSQLComment("PERC_MP");
            sqlBuscaPAs.removeSQLComment("CUS_MP");
            // The PA template is always loaded here, yet the group filter field still follows
            // TELA_DESVIO: DESVIOMP gives PROMP and anything else PROPA.
            processSqlParameters(sqlBuscaPAs, params, (!"DESVIOMP".equals(telaDesvio)));
            resultSet = sqlBuscaPAs.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaPAs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Runs the queBuscaMPsOP template with no section switched on here. Every adjustment comes
     * from processSqlParameters, using the PROMP group field.
     */
    public void loadDesvioMP_OP(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaOPsMP = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");

            sqlBuscaOPsMP = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queBuscaMPsOP.sql");

            processSqlParameters(sqlBuscaOPsMP, params, false);
            resultSet = sqlBuscaOPsMP.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaOPsMP);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Lists PA deviations per production order on the PA template, with period grouping applied
     * through processSqlDate.
     */
    public void loadDesvioPA_OP(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaOPsMP = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("config");

            sqlBuscaOPsMP = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            processSqlDate(sqlBuscaOPsMP, JsonUtils.getString(params, "AGRUPAMENTO"), jdbc);
            processSqlParameters(sqlBuscaOPsMP, params, true);
            // Unlike the other loaders, the only section switch comes after processSqlParameters,
            // and POR_ORDEM is the only section this method turns on.
            sqlBuscaOPsMP.removeSQLComment("POR_ORDEM");
            resultSet = sqlBuscaOPsMP.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaOPsMP);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Takes its config from XML attributes, all required: IDIPROC, TIPOCUSTO and COMPOSICAO. It
     * binds only IDIPROC and fixes the control flag itself. It skips processSqlParameters
     * entirely, so none of the JSON-driven options take effect here.
     */
    public void loadDesvioOP_PA(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaPAs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element configElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

            BigDecimal idproc = XMLUtils.getRequiredAttributeAsBigDecimal(configElement, "IDIPROC");
            String tipoCusto = XMLUtils.getRequiredAttributeAsString(configElement, "TIPOCUSTO");
            String composicao = XMLUtils.getRequiredAttributeAsString(configElement, "COMPOSICAO");

            sqlBuscaPAs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");

            if ("D".equals(composicao)) {
                NativeSql unionConsideraMpForaFormula = new NativeSql(
                        EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), this.getClass(),
                        "DesvioProducaoSPBean_queConsiderarForaFormula.sql");
                StringUtils.replaceString(
                        "/*CONSIDERAR_FORA_FORMULA*/", unionConsideraMpForaFormula.getSqlBuf().toString(),
                        sqlBuscaPAs.getSqlBuf());
            }

            sqlBuscaPAs.removeSQLComment("POR_PA");
            sqlBuscaPAs.removeSQLComment("QTDS_DESVIOS");
            sqlBuscaPAs.removeSQLComment("PERC_DESVIOS");
            sqlBuscaPAs.removeSQLComment("CUS_DESVIOS");
            sqlBuscaPAs.removeSQLComment("UTILIZA_DECQTD");
            // G maps to CUSGER; R and every other value map to CUSREP.
            StringUtils.replaceString("$TIPOCUSTO", "G".equals(tipoCusto) ? "CUSGER" : ("R".equals(tipoCusto) ? "CUSREP" : "CUSREP"), sqlBuscaPAs.getSqlBuf());
            // Control comparison is forced on by writing the literal 'S' in place of
            // $CONSIDERA_CONTROLE.
            StringUtils.replaceString("$CONSIDERA_CONTROLE", "'S'", sqlBuscaPAs.getSqlBuf());

            // IDIPROC is the only named parameter this method binds.
            ProducaoUtils.insertNamedParameter(sqlBuscaPAs, "IDIPROC", idproc);

            resultSet = sqlBuscaPAs.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaPAs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Works like loadDesvioOP_PA but groups by raw material. Besides IDIPROC it requires CODPRODPA
     * and takes an optional CONTROLEPA, and it binds all three.
     */
    public void loadDesvioOP_MP(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        NativeSql sqlBuscaMPs = null;
        ResultSet resultSet = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element configElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

            BigDecimal codProdPa = XMLUtils.getRequiredAttributeAsBigDecimal(configElement, "CODPRODPA");
            String composicao = XMLUtils.getRequiredAttributeAsString(configElement, "COMPOSICAO");
            String controlePa = XMLUtils.getAttributeAsString(configElement, "CONTROLEPA"); //<--Não obrigatório.
            String tipoCusto = XMLUtils.getRequiredAttributeAsString(configElement, "TIPOCUSTO");
            BigDecimal idproc = XMLUtils.getRequiredAttributeAsBigDecimal(configElement, "IDIPROC");

            sqlBuscaMPs = new NativeSql(jdbc, this.getClass(), "DesvioProducaoSPBean_queDesvioProducaoPA.sql");
            if ("D".equals(composicao)) {
                NativeSql unionConsideraMpForaFormula = new NativeSql(
                        EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), this.getClass(),
                        "DesvioProducaoSPBean_queConsiderarForaFormula.sql");
                StringUtils.replaceString(
                        "/*CONSIDERAR_FORA_FORMULA*/", unionConsideraMpForaFormula.getSqlBuf().toString(),
                        sqlBuscaMPs.getSqlBuf());
            }

            sqlBuscaMPs.removeSQLComment("POR_MP");
            sqlBuscaMPs.removeSQLComment("QTDS_MP");
            sqlBuscaMPs.removeSQLComment("PERC_MP");
            sqlBuscaMPs.removeSQLComment("CUS_MP");
            sqlBuscaMPs.removeSQLComment("UTILIZA_DECQTD");
            StringUtils.replaceString("$TIPOCUSTO", "G".equals(tipoCusto) ? "CUSGER" : ("R".equals(tipoCusto) ? "CUSREP" : "CUSREP"), sqlBuscaMPs.getSqlBuf());

            StringUtils.replaceString("$CONSIDERA_CONTROLE", "'S'", sqlBuscaMPs.getSqlBuf());

            ProducaoUtils.insertNamedParameter(sqlBuscaMPs, "CODPRODPA", codProdPa);
            // When the attribute is absent, controlePa holds whatever getAttributeAsString returns
            // and is passed on unchanged.
            ProducaoUtils.insertNamedParameter(sqlBuscaMPs, "CONTROLEPA", controlePa);
            ProducaoUtils.insertNamedParameter(sqlBuscaMPs, "IDIPROC", idproc);

            resultSet = sqlBuscaMPs.executeQuery();
            Element returnElement = XMLUtils.buildXMLFromResultSet("entities", "entity", resultSet);
            ctx.getBodyElement().addContent(returnElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlBuscaMPs);
            JdbcUtils.closeResultSet(resultSet);
        }
    }


    /**
     * Applies the JSON options shared by most loaders to a template that is already chosen. It
     * splices optional union templates into marker comments, replaces $-placeholders with text,
     * switches on filter sections and binds named parameters. isPA only decides which product
     * table's group column the group filter names. It edits the SQL buffer, so it must run before
     * executeQuery.
     */
    private void processSqlParameters(NativeSql sql, JsonObject params, boolean isPA) throws Exception {
        if ("S".equals(JsonUtils.getString(params, "APENAS_COM_DESVIO"))) {
            sql.removeSQLComment("APENAS_COM_DESVIO");
            // APENAS_COM_DESVIO is bound in both branches, S or N, so the template can reference
            // it whether or not the filter section is on.
            sql.setNamedParameter("APENAS_COM_DESVIO", "S");
        } else {
            sql.setNamedParameter("APENAS_COM_DESVIO", "N");
        }

        // Same splice as in the XML-driven loaders, but driven by the JSON COMPOSICAO value.
        if ("D".equals(JsonUtils.getString(params, "COMPOSICAO"))) {
            NativeSql unionConsideraMpForaFormula = new NativeSql(
                    EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), this.getClass(),
                    "DesvioProducaoSPBean_queConsiderarForaFormula.sql");
            StringUtils.replaceString(
                    "/*CONSIDERAR_FORA_FORMULA*/", unionConsideraMpForaFormula.getSqlBuf().toString(),
                    sql.getSqlBuf());
        }

        // CONSIDERA_MPS_ALT equal to S does two things: it splices the alternative-MP union into
        // its marker and switches on the MPS_ALTERNATIVAS section.
        if ("S".equals(JsonUtils.getString(params, "CONSIDERA_MPS_ALT"))) {
            NativeSql unionConsideraMPsAlternativas = new NativeSql(
                    EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), this.getClass(),
                    "DesvioProducaoSPBean_queConsiderarMPsAlternativas.sql");
            StringUtils.replaceString(
                    "/*CONSIDERAR_MPS_ALTERNATIVAS*/", unionConsideraMPsAlternativas.getSqlBuf().toString(),
                    sql.getSqlBuf());
            sql.removeSQLComment("MPS_ALTERNATIVAS");
        }

        // A missing or unknown TIPOCUSTO also lands on CUSREP.
        String tipoCusto = JsonUtils.getString(params, "TIPOCUSTO");
        StringUtils.replaceString("$TIPOCUSTO", "G".equals(tipoCusto) ? "CUSGER" : ("R".equals(tipoCusto) ? "CUSREP" : "CUSREP"), sql.getSqlBuf());

        // Read once and reused below. It fills $CONSIDERA_CONTROLE with 'S' or 'N', and it decides
        // whether the control values are bound.
        boolean consideraControle = "S".equals(JsonUtils.getString(params, "CONSIDERA_CONTROLE"));
        StringUtils.replaceString("$CONSIDERA_CONTROLE", consideraControle ? "'S'" : "'N'", sql.getSqlBuf());

        // The request's MEDIAS value is bound under the name MEDIAS_TODOS.
        ProducaoUtils.insertNamedParameter(sql, "MEDIAS_TODOS", JsonUtils.getString(params, "MEDIAS"));

        // These are bound unconditionally, unlike DTFIM below.
        ProducaoUtils.insertNamedParameter(sql, "IDIPROC", JsonUtils.getBigDecimal(params, "IDIPROC"));
        ProducaoUtils.insertNamedParameter(sql, "CODPLP", JsonUtils.getBigDecimal(params, "CODPLP"));
        ProducaoUtils.insertNamedParameter(sql, "DTINI", JsonUtils.getTimestamp(params, "DTINI"));
        // DTFIM is bound only when the key exists in config, so a request without an end date
        // leaves that parameter unset.
        if (JsonUtils.getJsonElement(params, "DTFIM") != null) {
            ProducaoUtils.insertNamedParameter(sql, "DTFIM", JsonUtils.getTimestamp(params, "DTFIM"));
        }

        ProducaoUtils.insertNamedParameter(sql, "CODPRODMP", JsonUtils.getBigDecimal(params, "CODPRODMP"));
        ProducaoUtils.insertNamedParameter(sql, "CODPRODPA", JsonUtils.getBigDecimal(params, "CODPRODPA"));
        // With a group code, the group hierarchy from ProducaoUtils becomes an IN clause in place
        // of $IN_GRUPO_PROD, and the CODGRUPOPROD section is switched on. Without one, the
        // placeholder is left in the buffer and the section is not switched on.
        if (JsonUtils.getBigDecimal(params, "CODGRUPOPROD") != null) {
            Collection<BigDecimal> gruposProdutoHieraquia = ProducaoUtils.getHierarquiaGrupoProduto(JsonUtils.getBigDecimal(params, "CODGRUPOPROD"));
            // The spaces around the column name keep it apart from the surrounding SQL when the IN
            // clause is pasted in.
            String fieldName = (isPA) ? " PROPA.CODGRUPOPROD " : " PROMP.CODGRUPOPROD ";
            StringUtils.replaceString("$IN_GRUPO_PROD",
                    SQLUtils.buildINClauseByValues(fieldName, gruposProdutoHieraquia),
                    sql.getSqlBuf());
            sql.removeSQLComment("CODGRUPOPROD");
        }

        // CONTROLEMP and CONTROLEPA are bound only when control is considered, matching the 'S'
        // written into $CONSIDERA_CONTROLE.
        if (consideraControle) {
            ProducaoUtils.insertNamedParameter(sql, "CONTROLEMP", JsonUtils.getString(params, "CONTROLEMP"));
            ProducaoUtils.insertNamedParameter(sql, "CONTROLEPA", JsonUtils.getString(params, "CONTROLEPA"));
        }
    }

    /**
     * Reduces a product-group code to the prefix formed by its non-zero leading levels. The code
     * is formatted with the mge.mascara.grupoproduto mask and split on dots. Levels are then
     * joined from the first until one parses to zero. If the masked text were 1.02.00, the parts
     * 1, 02 and 00 build 1 then 102 and stop at 00, returning 102.
     */
    public BigDecimal getPrefixoGrupoProdutoSintetico(BigDecimal codigoGrupo) throws Exception {
        // A zero code is returned unchanged without consulting the mask.
        if (codigoGrupo.doubleValue() == 0) {
            return codigoGrupo;
        }
        String grupoProdutoComMascara = AplicaMascaraUtils
                .aplicaMascaraGrupoProduto((String) MGECoreParameter.getParameter("mge.mascara.grupoproduto"), codigoGrupo);
        // A mask without dots yields one part, which is returned as the whole number.
        String[] prefixosNivel = grupoProdutoComMascara.split("\\.");

        if (prefixosNivel.length == 1) {
            return new BigDecimal(prefixosNivel[0]);
        } else {

            String prefixo = prefixosNivel[0];
            // The first level is always kept. The loop stops at the first zero level, so later
            // non-zero levels are dropped: 1.00.03 gives 1. A non-numeric level makes
            // Integer.valueOf throw.
            for (int i = 1; (i < prefixosNivel.length) && (Integer.valueOf(prefixosNivel[i]) != 0); i++) {
                prefixo += prefixosNivel[i];
            }
            return new BigDecimal(prefixo);
        }
    }

    /**
     * Builds the SQL expression that labels DTNEG by period and writes it in place of $DTNEG. Only
     * the first character of agrupamentoData is read: D day, W week, M month, B two-month, Q
     * quarter, S half-year.
     */
    private void processSqlDate(NativeSql sql, String agrupamentoData, JdbcWrapper jdbc) throws Exception {
        // Dialect 0 is treated as Oracle, giving TO_CHAR and || concatenation; any other dialect
        // gets FORMAT, DATENAME and + concatenation.
        boolean isOracle = jdbc.getDialect() == 0/* DbType.ORACLE*/;
        String dataTrunc = null;
        // A null grouping defaults to monthly; an empty string would make charAt(0) throw.
        if (agrupamentoData == null) {
            agrupamentoData = "M";
        }
        // The year text is used only by the B, Q and S cases, which put it after the bucket number
        // and a slash.
        String year = (isOracle) && true ? "TO_CHAR((DTNEG), 'yyyy')" : "FORMAT((DTNEG), 'yyyy')";
        switch (agrupamentoData.charAt(0)) {
            case 'D':
                dataTrunc = isOracle ? "TO_CHAR(TO_DATE((DTNEG)), 'dd/MM/yyyy')" : "FORMAT((DTNEG), 'dd/MM/yyyy')";
                break;
            case 'W':
                dataTrunc = isOracle ? " TO_CHAR(TO_DATE((DTNEG)), 'WW/yyyy') " : " DATENAME(wk, DTNEG) +  '/' + FORMAT(DTNEG, 'yyyy') ";
                break;
            case 'M':
                dataTrunc = isOracle ? "TO_CHAR(TO_DATE((DTNEG)), 'Mon/yyyy')" : "FORMAT((DTNEG), 'MMM/yyyy')";
                break;
            case 'B':
                String bimetre = buildBimestre();
                // For B with a DTNEG in month 7, the CASE yields '4', and the label is '4', then
                // '/', then the four-character year.
                dataTrunc = isOracle ? bimetre + " || '/' || " + year : bimetre + " + '/' + " + year;
                break;
            case 'Q':
                String trimestre = buildTrimestre();
                dataTrunc = isOracle ? trimestre + "|| '/' || " + year : trimestre + "+ '/' + " + year;
                break;
            case 'S':
                String semestre = buildSemestre();
                dataTrunc = isOracle ? semestre + " || '/' || " + year : semestre + " + '/' + " + year;
                break;
            default:
                break;

        }

        StringUtils.replaceString("$DTNEG", dataTrunc, sql.getSqlBuf());
    }

    /**
     * Maps months 1–2 to '1', 3–4 to '2' and so on, up to 11–12 to '6'. Buckets are strings so
     * they can be concatenated with the year. The tabs and newlines inside are only whitespace in
     * the SQL.
     */
    private String buildBimestre() {
        StringBuilder truncString = new StringBuilder();
        truncString.append(" (CASE ");
        truncString.append("\tWHEN (getMonth((DTNEG)) <= 2) THEN '1'\t\t");
        truncString.append("    WHEN (getMonth((DTNEG)) >= 3 AND getMonth((DTNEG)) <= 4) THEN '2'\t\t\n");
        truncString.append("    WHEN (getMonth((DTNEG)) >= 5 AND getMonth((DTNEG)) <= 6) THEN '3'\t\t\n");
        truncString.append("    WHEN (getMonth((DTNEG)) >= 7 AND getMonth((DTNEG)) <= 8) THEN '4'\t\t\n");
        truncString.append("    WHEN (getMonth((DTNEG)) >= 9 AND getMonth((DTNEG)) <= 10) THEN '5'\t\n");
        truncString.append("    WHEN (getMonth((DTNEG)) >= 11) THEN '6'\t");
        truncString.append(" END) ");
        return truncString.toString();
    }

    /**
     * Quarter buckets: months 1–3 give '1', 4–6 '2', 7–9 '3', and 10 or later '4'. Month 5, for
     * example, fails the first WHEN and matches the second, yielding '2'.
     */
    private String buildTrimestre() {
        StringBuilder truncString = new StringBuilder();
        truncString.append(" (CASE ");
        truncString.append("\tWHEN (getMonth((DTNEG)) <= 3) THEN '1'\t");
        truncString.append("\tWHEN (getMonth((DTNEG)) >= 4 AND getMonth((DTNEG)) <= 6) THEN '2'\t\t");
        truncString.append("\tWHEN (getMonth((DTNEG)) >= 7 AND getMonth((DTNEG)) <= 9) THEN '3'\t\t");
        truncString.append("\tWHEN (getMonth((DTNEG)) >= 10 ) THEN '4'\t");
        truncString.append(" END) ");
        return truncString.toString();
    }

    /**
     * Half-year buckets: months up to 6 give '1' and months 7 or later give '2'.
     */
    private String buildSemestre() {
        StringBuilder truncString = new StringBuilder();
        truncString.append(" (CASE ");
        truncString.append("\tWHEN (getMonth((DTNEG)) <= 6) THEN '1'\t");
        truncString.append("\tWHEN (getMonth((DTNEG)) >= 7) THEN '2'\t");
        truncString.append(" END) ");
        return truncString.toString();
    }

    /**
     * The container lifecycle callbacks do nothing, since the bean keeps no per-call resources in
     * fields.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Keeps the container's context in the context field.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
