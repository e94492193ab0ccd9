/*
 * Changes the quantity to produce (the lot size) of a production order and carries the change into
 * the orders that depend on it. `redimensionar` updates the order through `redimensionarOrdem`,
 * which either cancels it or rewrites QTDPRODUZIR and calls `redimensionarLote`.
 * `redimensionarLote` then adjusts serial numbers, pending repository movements, inter-order
 * dependencies and reservation note items. `redimensionarDependentes` then walks the orders that
 * consume this one as an intermediate product, computes their new sizes and repeats the whole
 * process for each of them. Shared state lives on the instance: the loss flag, the accumulated
 * user answers, the warnings list and five prepared queries reused across the recursion. An
 * instance must come from `getInstance`, receive `setIdProc` and any earlier answers before
 * `redimensionar`, and be passed to `releaseResources` afterwards.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Instances are stateful and meant for one resizing request. A `ServiceCanceledException` thrown
 * mid-run stops the request so the client can answer a question and call again with the answers
 * attached.
 */
public class RedimensionamentoLoteHelper {
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    /**
     * Compared with the TIPOQTD column in `getQtdDeMP`. A fixed-type material keeps its mixture
     * quantity whatever the lot size.
     */
    private static final String QUANTIDADE_FIXA = "F";
    /**
     * TIPOQTD value for which the material quantity scales with the lot size (mixture times lot).
     */
    private static final String QUANTIDADE_VARIAVEL = "V";
    private NativeSql queSomaDependencias;
    private NativeSql queBuscaPIComoMP;
    private NativeSql queSomaDependenciasPI;
    private NativeSql queBuscaTPRLPI;
    private NativeSql queBuscaInfoPI;
    /**
     * Set at the start of `redimensionar`. It selects the REDIMENSIONAPAPERDA column and the loss
     * event id in `redimensionarPA`.
     */
    private boolean perda;
    /**
     * Only `NUNCA` and `OPCIONAL` are compared in `redimensionarPA`. Any other value, this one
     * included, lets the dependent order be resized.
     */
    private static final String SEMPRE = "E";
    private static final String OPCIONAL = "O";
    private static final String NUNCA = "U";
    /**
     * Client event raised when an optional dependent order needs a yes/no answer during a normal
     * resize.
     */
    private static final String REDIMENSIONAR_LOTE_OP_PA_EVENT = "br.com.meldaria.mgeprod.redimensionar.op.pa";
    /**
     * Same question as the previous event, raised instead when the resize comes from a loss
     * (`perda` true).
     */
    private static final String REDIMENSIONAR_LOTE_OP_PA_PERDA_EVENT = "br.com.meldaria.mgeprod.redimensionar.op.pa.perda";
    /**
     * Client event carrying the warnings gathered by `addAviso`, sent at the end of
     * `redimensionar`.
     */
    private static final String REDIMENSIONAR_LOTE_OP_PA_AVISOS_EVENT = "br.com.meldaria.mgeprod.redimensionar.op.pa.avisos";
    /**
     * XML returned by the client after a question. It holds the answered `mensagem` and the
     * earlier `respostas`, and is reused to build the next question.
     */
    private Element xmlEventRedimensionarPA;
    /**
     * Answers keyed by the `montaChave` string of a dependent/intermediate order pair. A key that
     * is present makes an optional dependency skip the client question.
     */
    private Map<String, Boolean> respostaRedimensionarPAMap = new HashMap();
    /**
     * Messages for dependent orders whose resize failed with an ordinary exception. They are
     * collected rather than thrown so the remaining orders are still processed.
     */
    private List<String> avisos;
    /**
     * Process id used as part of the ProdutoAcabado key in the serial-number steps. It comes only
     * from `setIdProc`, not from the order being resized, so it must be set before
     * `redimensionar`.
     */
    private BigDecimal idProc;
    /**
     * True once the client has confirmed resizing for manually entered serials. While false,
     * `redimensionarNroSerieTipManualLancamento` stops the service with a client event.
     */
    private boolean respostaRedimensionarSerie;
    private Element elemSeries;

    /**
     * All five prepared queries share the facade's `JdbcWrapper`. Queries needed by only one step
     * are opened and released inside that step instead.
     */
    public static RedimensionamentoLoteHelper getInstance() throws Exception {
        RedimensionamentoLoteHelper helper = new RedimensionamentoLoteHelper();
        helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = helper.dwfEntityFacade.getJdbcWrapper();
        helper.jdbcWrapper = jdbcWrapper;
        helper.queSomaDependencias = new NativeSql(jdbcWrapper, RedimensionamentoLoteHelper.class, "RedimensionamentoLoteHelper_queSomaDependencias.sql");
        // Statement reuse matters because these queries run once per row or per recursion level
        // with new named parameters on the same `NativeSql`.
        helper.queSomaDependencias.setReuseStatements(true);
        helper.queBuscaPIComoMP = new NativeSql(jdbcWrapper, RedimensionamentoLoteHelper.class, "RedimensionamentoLoteHelper_queBuscaPIComoMP.sql");
        helper.queBuscaPIComoMP.setReuseStatements(true);
        helper.queSomaDependenciasPI = new NativeSql(jdbcWrapper, RedimensionamentoLoteHelper.class, "RedimensionamentoLoteHelper_queSomaDependenciasPI.sql");
        helper.queSomaDependenciasPI.setReuseStatements(true);
        helper.queBuscaTPRLPI = new NativeSql(jdbcWrapper, RedimensionamentoLoteHelper.class, "RedimensionamentoLoteHelper_queBuscaTPRLPI.sql");
        helper.queBuscaTPRLPI.setReuseStatements(true);
        helper.queBuscaInfoPI = new NativeSql(jdbcWrapper, RedimensionamentoLoteHelper.class, "RedimensionamentoLoteHelper_queBuscaInfoPI.sql");
        helper.queBuscaInfoPI.setReuseStatements(true);
        helper.avisos = new ArrayList();
        return helper;
    }

    /**
     * Private so that every instance goes through `getInstance` and has its queries prepared.
     */
    private RedimensionamentoLoteHelper() {
    }

    /**
     * Accepts null so callers can release in a finally block even when `getInstance` failed. Only
     * the five shared queries are released here.
     */
    public static void releaseResources(RedimensionamentoLoteHelper helper) {
        if (helper != null) {
            NativeSql.releaseResources(helper.queSomaDependencias);
            NativeSql.releaseResources(helper.queBuscaPIComoMP);
            NativeSql.releaseResources(helper.queSomaDependenciasPI);
            NativeSql.releaseResources(helper.queBuscaTPRLPI);
            NativeSql.releaseResources(helper.queBuscaInfoPI);
        }

    }

    public void setXmlEventRedimensionarPA(Element xmlEventRedimensionarPA) {
        this.xmlEventRedimensionarPA = xmlEventRedimensionarPA;
        if (xmlEventRedimensionarPA != null) {
            // The answers are loaded into the map at once, so `redimensionarPA` can consult them
            // during the next run.
            this.parseRespostaRedimensionarPAXmlToMap();
        }

    }

    /**
     * `novoTamanhoLote` is the target size for a normal resize and the lost quantity when `perda`
     * is true. `idiProc`/`codProdPA`/`controlePA` form the primary key of the order's
     * ProdutoAcabadoAProduzir row.
     */
    public void redimensionar(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal novoTamanhoLote, boolean perda) throws Exception {
        this.perda = perda;
        DynamicVO produtoAcabadoProduzirVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[]{idiProc, codProdPA, controlePA});
        BigDecimal antigoTamanhoLote = produtoAcabadoProduzirVO.asBigDecimal("QTDPRODUZIR");
        if (perda) {
            // Na perda, o valor recebido é a quantidade perdida; apenas as ordens dependentes são redimensionadas
            novoTamanhoLote = antigoTamanhoLote.subtract(novoTamanhoLote);
            this.redimensionarDependentes(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote);
        } else {
            // The order's own resize runs first. Its exceptions (wrong status, finished
            // activities, insufficient balance) stop the request before any dependent order is
            // touched.
            this.redimensionarOrdem(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote);
            this.redimensionarDependentes(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote);
        }

        // Reached only when no exception escaped. A cancelled or failed run sends no warnings
        // event.
        this.lancarAvisosEvent();
    }

    /**
     * Works in two passes over the same `PI` structure. The first computes each dependent's new
     * lot size in memory, and the second applies the non-zero changes and recurses from each
     * changed order as the new intermediate product.
     */
    private void redimensionarDependentes(BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI, BigDecimal antigoTamanhoLotePI, BigDecimal novoTamanhoLotePI) throws Exception {
        ResultSet rsetBuscaPIComoMP = null;
        // Null when the info query returns no rows, meaning nothing consumes this order, which
        // also ends the recursion.
        PI pi = this.getPI(idiProcPI, codProdPI, controlePI);

        try {
            if (pi == null) {
                return;
            }

            // Equal sizes fall into the reducing branch with a zero remainder, so no dependent
            // changes.
            boolean aumentar = novoTamanhoLotePI.doubleValue() > antigoTamanhoLotePI.doubleValue();

            // Dependents are grouped by PA product and control. Each group gets its own remainder
            // for the quantity being distributed.
            for (String paRef : pi.getPAsDependentes()) {
                List<PA> paLst = pi.getListaOpPAsDependentes(paRef);
                Iterator<PA> itePA = paLst.iterator();
                BigDecimal qtdRestante;
                if (aumentar) {
                    // When growing, the remainder is never decreased. Every accepted PA in the
                    // group grows by the full difference converted through its mixture quantity.
                    qtdRestante = novoTamanhoLotePI.subtract(antigoTamanhoLotePI);

                    while(itePA.hasNext()) {
                        PA pa = itePA.next();
                        if (this.redimensionarPA(pa.idiProc, pa.codProd, pa.controle, pi.idiProc, pi.codProd, pi.controle)) {
                            rsetBuscaPIComoMP = this.abreQueBuscaPIComoMP(pa.idProc, pa.codProd, pa.controle, pi.codProd, pi.controle, pa.processoDesmonte);
                            if (rsetBuscaPIComoMP.next()) {
                                // Example: the intermediate grows by 30 and QTDMISTURA is 2, so
                                // each accepted PA of 10 becomes 25. `MATH_CTX` bounds the
                                // precision of inexact quotients, and a QTDMISTURA of zero makes
                                // `divide` throw `ArithmeticException`.
                                BigDecimal fatorPAPI = qtdRestante.divide(rsetBuscaPIComoMP.getBigDecimal("QTDMISTURA"), BigDecimalUtil.MATH_CTX);
                                pa.novoTamanhoLote = pa.antigoTamanhoLote.add(fatorPAPI);
                            }

                            // Closed per row because the next iteration reopens the same reused
                            // query.
                            rsetBuscaPIComoMP.close();
                        }
                    }
                } else {
                    // When shrinking, the reduction is taken from the PAs in query order until it
                    // is used up, so earlier orders absorb it first.
                    qtdRestante = antigoTamanhoLotePI.subtract(novoTamanhoLotePI);

                    while(itePA.hasNext() && qtdRestante.doubleValue() > (double)0.0F) {
                        PA pa = itePA.next();
                        if (this.redimensionarPA(pa.idiProc, pa.codProd, pa.controle, pi.idiProc, pi.codProd, pi.controle)) {
                            rsetBuscaPIComoMP = this.abreQueBuscaPIComoMP(pa.idProc, pa.codProd, pa.controle, pi.codProd, pi.controle, pa.processoDesmonte);
                            if (rsetBuscaPIComoMP.next()) {
                                // Example: remainder 30, QTDMISTURA 2 and PA lot 10 give a factor
                                // of 15 and a new lot of -5. A negative or zero lot later makes
                                // `redimensionarOrdem` cancel that order.
                                BigDecimal fatorPAPI = qtdRestante.divide(rsetBuscaPIComoMP.getBigDecimal("QTDMISTURA"), BigDecimalUtil.MATH_CTX);
                                pa.novoTamanhoLote = pa.antigoTamanhoLote.subtract(fatorPAPI);
                                if (pa.novoTamanhoLote.doubleValue() <= qtdRestante.doubleValue()) {
                                    // Continuing the example, a negative lot leaves 30 - 10 x 2 =
                                    // 10 for the next PA. A lot of 20 would become 5 (not
                                    // negative), and the remainder would drop to zero.
                                    qtdRestante = pa.novoTamanhoLote.signum() < 0 ? qtdRestante.subtract(pa.antigoTamanhoLote.multiply(rsetBuscaPIComoMP.getBigDecimal("QTDMISTURA"))) : BigDecimal.ZERO;
                                } else {
                                    // Example: a PA of 50 becomes 35, which is more than the
                                    // remainder of 30, so the reduction is considered fully
                                    // placed.
                                    qtdRestante = BigDecimal.ZERO;
                                }
                            }

                            rsetBuscaPIComoMP.close();
                        }
                    }
                }
            }

            for (String paRef : pi.getPAsDependentes()) {
                List<PA> paLst = pi.getListaOpPAsDependentes(paRef);

                for (PA pa : paLst) {
                    // PAs left at their initial size (declined, not reached or without a mixture
                    // row) are skipped, which also stops recursion along that branch.
                    if (pa.antigoTamanhoLote.doubleValue() != pa.novoTamanhoLote.doubleValue()) {
                        try {
                            this.redimensionarOrdem(pa.idiProc, pa.codProd, pa.controle, pa.antigoTamanhoLote, pa.novoTamanhoLote);
                        } catch (ServiceCanceledException serviceCanceledException) {
                            // Rethrown so a client question raised deeper in the chain still
                            // cancels the whole request instead of becoming a warning.
                            throw serviceCanceledException;
                        } catch (Exception e) {
                            this.addAviso("Não foi possível executar o redimensionamento completo da Ordem " + pa.idiProc + " dependente da Ordem " + pi.idiProc + ". " + e.getMessage());
                        }

                        // Runs even when the order's own resize failed and only a warning was
                        // recorded, so its dependents still follow the computed sizes.
                        this.redimensionarDependentes(pa.idiProc, pa.codProd, pa.controle, pa.antigoTamanhoLote, pa.novoTamanhoLote);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetBuscaPIComoMP);
        }

    }

    /**
     * Returns false for `NUNCA` and the stored answer for `OPCIONAL` when one exists. It returns
     * true for any other value. A missing TPRLPI row is an error.
     */
    private boolean redimensionarPA(BigDecimal idiProcPA, BigDecimal codProdPA, String controlePA, BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        ResultSet rsetTPRLPI = this.abreQueBuscaTPRLPI(idiProcPA, codProdPA, controlePA, codProdPI, controlePI);
        String redimensionar = null;
        if (rsetTPRLPI.next()) {
            // Loss resizes read a separate setting, so a dependency can follow normal resizes but
            // not losses, or the reverse.
            redimensionar = this.perda ? rsetTPRLPI.getString("REDIMENSIONAPAPERDA") : rsetTPRLPI.getString("REDIMENSIONAPA");
            boolean result = true;
            if (NUNCA.equals(redimensionar)) {
                result = false;
            } else if (OPCIONAL.equals(redimensionar)) {
                // The key pairs the dependent order with the intermediate order. The same pair met
                // again in a later run finds the stored answer.
                String chave = this.montaChave(idiProcPA, codProdPA, controlePA, idiProcPI, codProdPI, controlePI);
                if (!this.respostaRedimensionarPAMap.isEmpty() && this.respostaRedimensionarPAMap.containsKey(chave)) {
                    result = (Boolean)this.respostaRedimensionarPAMap.get(chave);
                } else {
                    // Sem resposta do usuário para esta dependência: pergunta via evento e cancela o serviço
                    Element perguntaRedimensionarPAElem = this.buildPerguntaRedimensionarPAToXml(idiProcPA, codProdPA, controlePA, idiProcPI, codProdPI, controlePI);
                    String eventId = this.perda ? REDIMENSIONAR_LOTE_OP_PA_PERDA_EVENT : REDIMENSIONAR_LOTE_OP_PA_EVENT;
                    // The question element carries the earlier answers. The client can therefore
                    // return all of them, and the retried run passes every already-answered pair.
                    ServiceContext.getCurrent().addClientEvent(eventId, perguntaRedimensionarPAElem);
                    throw new ServiceCanceledException();
                }
            }

            return result;
        } else {
            // Every dependent order listed by the info query is expected to have this
            // representation row.
            throw new Exception("Representação do PI (TPRLPI).");
        }
    }

    /**
     * Sizes of zero or less cancel the order instead of resizing it, which is how the negative
     * sizes produced in `redimensionarDependentes` are handled.
     */
    private void redimensionarOrdem(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal antigoTamanhoLote, BigDecimal novoTamanhoLote) throws Exception {
        if (novoTamanhoLote.doubleValue() <= (double)0.0F) {
            Element ordensElem = new Element("ordens");
            Element clientEventParamsElem = new Element("clientEventParams");
            // Request-body parameters and the session flag are set before
            // `cancelarOrdemDeProducao` so they are in place while it runs with this service
            // context.
            XMLUtils.addAttributeElement(clientEventParamsElem, "deleteNotaConfirmada", Boolean.TRUE);
            ordensElem.addContent(clientEventParamsElem);
            ServiceContext ctx = ServiceContext.getCurrent();
            ctx.getRequestBody().addContent(ordensElem);
            JapeSession.putProperty("br.com.meldaria.mgeprod.libera.wc", Boolean.TRUE);
            ControleProcessoHelper cph = new ControleProcessoHelper(this.jdbcWrapper);
            cph.cancelarOrdemDeProducao(idiProc, ctx);
        } else {
            DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[]{idiProc});
            // A STATUSPROC that occurs inside "R-A", such as "R" or "A", passes. An empty status
            // is rejected before `indexOf` runs.
            if (!StringUtils.isEmpty(cabecalhoInstanciaProcessoVO.asString("STATUSPROC")) && "R-A".indexOf(cabecalhoInstanciaProcessoVO.asString("STATUSPROC")) != -1) {
                DynamicVO processoProdutivoVO = cabecalhoInstanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
                PersistentLocalEntity produtoAcabadoProduzirEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir", new Object[]{idiProc, codProdPA, controlePA});
                DynamicVO produtoAcabadoProduzirVO = (DynamicVO)produtoAcabadoProduzirEntity.getValueObject();
                // The stored quantity is rounded to the product's quantity decimals.
                // `redimensionarLote` still receives the unrounded value.
                produtoAcabadoProduzirVO.setProperty("QTDPRODUZIR", ProducaoUtils.getValorArredondadoPorDecQtd(codProdPA, novoTamanhoLote));
                // Setting the value object back on the entity is what writes the new QTDPRODUZIR.
                produtoAcabadoProduzirEntity.setValueObject((EntityVO)produtoAcabadoProduzirVO);
                // The process definition supplies the disassembly flag and the initial repository
                // id. Both change which materials and movements the later steps touch.
                this.redimensionarLote(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote, processoProdutivoVO.asBoolean("PROCDESMONTE"), processoProdutivoVO.asInt("IDRPAINICIAL"), cabecalhoInstanciaProcessoVO.asString("STATUSPROC"));
            } else {
                throw new Exception("Para realizar o Redimensionamento de Lote a Ordem de Produção deve estar Criada ou Em andamento.");
            }
        }
    }

    private void redimensionarLote(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal antigoTamanhoLote, BigDecimal novoTamanhoLote, boolean processoDesmonte, int idRpaInicial, String statusProc) throws Exception {
        // Any activity instance with a final date/time blocks the resize, whatever the direction.
        Collection atividadesFinalizadas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("InstanciaAtividade", "this.IDIPROC = ? AND this.DHFINAL IS NOT NULL", new Object[]{idiProc}));
        if (atividadesFinalizadas.size() > 0) {
            throw new Exception("Não é possível alterar o tamanho do lote em ordens de produção que já tiveram atividades concluídas.");
        } else {
            // Sizes are compared as doubles. Equal sizes skip both branches and only reprocess the
            // reservation items.
            if (novoTamanhoLote.doubleValue() < antigoTamanhoLote.doubleValue()) {
                // On a decrease, both validations run before the serial question and before any
                // movement or dependency in this method is changed.
                this.validarApontamentosAMaiorQueLoteAMenor(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote);
                this.validaNovoTamLoteComSeriesLiberadas(idiProc, codProdPA, novoTamanhoLote);
                // Uses the instance's `idProc`, not `idiProc`. The manual-serial question can
                // cancel the service here, after QTDPRODUZIR was already set by
                // `redimensionarOrdem`.
                this.redimensionarNroSerieTipManualLancamento(this.idProc, codProdPA, controlePA, this.respostaRedimensionarSerie);
                this.reduzirQtdMovRepositorios(idiProc, codProdPA, controlePA, novoTamanhoLote);
                this.alterarTamanhoLoteDependencias(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote, false, processoDesmonte);
            } else if (novoTamanhoLote.doubleValue() > antigoTamanhoLote.doubleValue()) {
                this.redimensionarNroSerieTipManualLancamento(this.idProc, codProdPA, controlePA, this.respostaRedimensionarSerie);
                // Automatic serials are added only when growing. On a decrease existing series are
                // left as they are, limited by the released-series check.
                this.redimensionarNroSerieTipAutomatico(this.idProc, idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote);
                this.aumentarQtdMovRepositorios(idiProc, codProdPA, controlePA, novoTamanhoLote, idRpaInicial, statusProc);
                this.alterarTamanhoLoteDependencias(idiProc, codProdPA, controlePA, antigoTamanhoLote, novoTamanhoLote, true, processoDesmonte);
            }

            // Runs for every direction, including unchanged sizes, so reservation items always
            // reflect the current lot size.
            this.reprocessarOperacoesEstoqueTopReserva(idiProc, codProdPA, controlePA, novoTamanhoLote, processoDesmonte);
        }
    }

    /**
     * Rejects a decrease when any activity already has more quantity reported than the new lot.
     * Example: 80 reported with a new lot of 70 fails and names that activity.
     */
    private void validarApontamentosAMaiorQueLoteAMenor(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal antigoTamanhoLote, BigDecimal novoTamanhoLote) throws Exception, SQLException {
        NativeSql queTotaisApontadosAtividadesLote = null;

        try {
            queTotaisApontadosAtividadesLote = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queTotaisApontadosAtividadesLote.sql");
            queTotaisApontadosAtividadesLote.setNamedParameter("IDIPROC", idiProc);
            queTotaisApontadosAtividadesLote.setNamedParameter("CODPRODPA", codProdPA);
            queTotaisApontadosAtividadesLote.setNamedParameter("CONTROLEPA", controlePA);
            ResultSet rset = queTotaisApontadosAtividadesLote.executeQuery();

            while(rset.next()) {
                if (rset.getDouble("TOTAL_APONTADO") > novoTamanhoLote.doubleValue()) {
                    // The ElementoFluxo lookup serves only to put the activity description in the
                    // message.
                    DynamicVO atividadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", rset.getBigDecimal("IDEFX"));
                    throw new Exception("A atividade '" + atividadeVO.asString("DESCRICAO") + "' já possui qtd. apontada maior que o novo tamanho do lote: " + rset.getDouble("TOTAL_APONTADO") + " > " + novoTamanhoLote);
                }
            }
        } finally {
            NativeSql.releaseResources(queTotaisApontadosAtividadesLote);
        }

    }

    /**
     * Example: variable type with mixture 2 and lot 50 gives 100, and fixed type gives 2 for any
     * lot. Any other TIPOQTD gives zero.
     */
    private BigDecimal getQtdDeMP(String tipoQtd, BigDecimal qtdMistura, BigDecimal tamlotePA) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        if (QUANTIDADE_VARIAVEL.equals(tipoQtd)) {
            result = qtdMistura.multiply(tamlotePA);
        } else if (QUANTIDADE_FIXA.equals(tipoQtd)) {
            result = qtdMistura;
        }

        return result;
    }

    /**
     * Recomputes the negotiated quantity of reservation note items from the process recipe and the
     * new lot. Every note touched is then re-totalled and has its financial side checked once.
     */
    private void reprocessarOperacoesEstoqueTopReserva(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal novoTamanhoLote, boolean processoDesmonte) throws Exception {
        DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdPA);
        String controleEst = ComercialUtils.trimControleEstoque(controlePA);
        // For products whose TIPCONTEST is "L", the reservation search uses "*" as the control
        // instead of the trimmed control.
        controleEst = "L".equals(produtoVO.asString("TIPCONTEST")) ? "*" : controleEst;
        NativeSql queBuscaItensTopReserva = null;
        NativeSql queBuscaMP = null;

        try {
            queBuscaItensTopReserva = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queBuscaItensTopReserva.sql");
            queBuscaItensTopReserva.setNamedParameter("IDIPROC", idiProc);
            queBuscaItensTopReserva.setNamedParameter("CODPRODPA", codProdPA);
            queBuscaItensTopReserva.setNamedParameter("CONTROLEPA", controleEst);
            ResultSet rsetBuscaItensTopReserva = queBuscaItensTopReserva.executeQuery();
            CentralItemNota centralItemNota = new CentralItemNota();
            // Used as a set of note numbers, with null values, so a note with several changed
            // items is recalculated once.
            Map<BigDecimal, Object> nuNotasRecalculo = new HashMap();
            queBuscaMP = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queBuscaMP.sql");
            queBuscaMP.setReuseStatements(true);
            // Edits the SQL text once before the loop. Inside the loop only named parameters
            // change.
            this.addTipoUsoMpInQuery(queBuscaMP, processoDesmonte);
            // Loaded once because the process id is the same for every reservation item.
            DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[]{idiProc});

            while(rsetBuscaItensTopReserva.next()) {
                queBuscaMP.setNamedParameter("IDPROC", cabecalhoInstanciaProcessoVO.asBigDecimal("IDPROC"));
                queBuscaMP.setNamedParameter("CODPRODPA", codProdPA);
                queBuscaMP.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controlePA));
                queBuscaMP.setNamedParameter("CODPRODMP", rsetBuscaItensTopReserva.getBigDecimal("CODPROD"));
                queBuscaMP.setNamedParameter("CONTROLEMP", ComercialUtils.trimControleEstoque(rsetBuscaItensTopReserva.getString("CONTROLE")));
                ResultSet rsetBuscaMP = queBuscaMP.executeQuery();
                // Items whose product/control has no matching material in the recipe keep their
                // quantity.
                if (rsetBuscaMP.next()) {
                    PersistentLocalEntity itemNotaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rsetBuscaItensTopReserva.getBigDecimal("NUNOTA"), rsetBuscaItensTopReserva.getBigDecimal("SEQUENCIA")});
                    DynamicVO itemNotaVO = (DynamicVO)itemNotaEntity.getValueObject();
                    BigDecimal novoQtdNeg = this.getQtdDeMP(rsetBuscaMP.getString("TIPOQTD"), rsetBuscaMP.getBigDecimal("QTDMISTURA"), novoTamanhoLote);
                    // Skipping unchanged items keeps their notes out of the recalculation set.
                    if (novoQtdNeg.doubleValue() == itemNotaVO.asDouble("QTDNEG")) {
                        continue;
                    }

                    // Não reduz abaixo do que já foi entregue
                    if (novoQtdNeg.doubleValue() < rsetBuscaItensTopReserva.getDouble("QTDENTREGUE")) {
                        // Example: new quantity 20 with 25 already delivered stores 25.
                        novoQtdNeg = BigDecimal.valueOf(rsetBuscaItensTopReserva.getDouble("QTDENTREGUE"));
                    }

                    itemNotaVO.setProperty("QTDNEG", novoQtdNeg);
                    // Recalculated before `setValueObject`, so the saved item carries values
                    // derived from the new QTDNEG.
                    centralItemNota.recalcularValores("QTDNEG", "0", itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));
                    itemNotaEntity.setValueObject((EntityVO)itemNotaVO);
                    nuNotasRecalculo.put(itemNotaVO.asBigDecimal("NUNOTA"), null);
                }

                JdbcUtils.closeResultSet(rsetBuscaMP);
            }

            if (!nuNotasRecalculo.isEmpty()) {
                ImpostosHelpper impHelpper = new ImpostosHelpper();

                for (BigDecimal nuNota : nuNotasRecalculo.keySet()) {
                    // For each note, the header is loaded, ICMS is recalculated, the note is
                    // totalled and saved. This order follows the `ImpostosHelpper` calls as
                    // written.
                    DynamicVO cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                    impHelpper.carregarNota(cabVO);
                    impHelpper.calculaICMS(true);
                    impHelpper.totalizarNota(cabVO.asBigDecimal("NUNOTA"));
                    impHelpper.salvarNota();
                    // Re-read after saving so the financial check gets the saved header alongside
                    // the header from before the recalculation.
                    DynamicVO cabVONew = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")});
                    // Financial checking is skipped when CODTIPVENDA is zero.
                    if (cabVONew.asInt("CODTIPVENDA") != 0) {
                        CentralFinanceiro finHelper = new CentralFinanceiro();
                        finHelper.inicializaNota(cabVONew, cabVO);
                        finHelper.checarFinanceiro();
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(queBuscaMP);
            NativeSql.releaseResources(queBuscaItensTopReserva);
        }
    }

    /**
     * Builds the TIPOUSOMP IN clause with "N", plus "R" for disassembly processes. It removes the
     * TIPOS_USO_MP comment marker and substitutes the `${tiposUsoMp}` placeholder directly in the
     * query's SQL buffer.
     */
    private void addTipoUsoMpInQuery(NativeSql query, boolean processoDesmonte) throws Exception {
        Collection<String> tiposUsoMP = new ArrayList();
        tiposUsoMP.add("N");
        if (processoDesmonte) {
            tiposUsoMP.add("R");
        }

        query.removeSQLComment("TIPOS_USO_MP");
        StringUtils.replaceString("${tiposUsoMp}", SQLUtils.buildINClauseByValues("TIPOUSOMP", tiposUsoMP, 1000, true), query.getSqlBuf(), false);
    }

    /**
     * For each repository and sign whose pending total exceeds the new lot, this takes the excess
     * out of the pending movements in IDMER/SEQMER order. It then rebuilds each affected movement
     * group with the adjusted quantity.
     */
    private void reduzirQtdMovRepositorios(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal novoTamanhoLote) throws Exception {
        NativeSql queTotalMovimentacaoEstoque = null;

        try {
            queTotalMovimentacaoEstoque = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queTotalMovimentacaoEstoque.sql");
            queTotalMovimentacaoEstoque.setNamedParameter("CODPRODPA", codProdPA);
            queTotalMovimentacaoEstoque.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controlePA));
            queTotalMovimentacaoEstoque.setNamedParameter("IDIPROC", idiProc);
            ResultSet rset = queTotalMovimentacaoEstoque.executeQuery();
            FinderWrapper finderMovRepositoriosPorId = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDMER = ? and this.STATUSEXEC = 'N'");
            finderMovRepositoriosPorId.setOrderBy("this.IDMER, this.SEQMER");
            finderMovRepositoriosPorId.setMaxResults(-1);
            FinderWrapper finderMovRepositoriosPorSinal = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.IDRPA = ? and this.SINAL = ? and this.STATUSEXEC = 'N'");
            finderMovRepositoriosPorSinal.setOrderBy("this.IDMER, this.SEQMER");

            while(rset.next()) {
                // Only totals above the new lot are trimmed. A repository already at or below it
                // keeps its movements.
                if (rset.getDouble("QTD") > novoTamanhoLote.doubleValue()) {
                    finderMovRepositoriosPorSinal.setFinderArguments(new Object[]{idiProc, codProdPA, ComercialUtils.trimControleEstoque(controlePA), rset.getBigDecimal("IDRPA"), rset.getBigDecimal("SINAL")});
                    List<DynamicVO> lstMovimentosVO = (List)this.dwfEntityFacade.findByDynamicFinderAsVO(finderMovRepositoriosPorSinal);
                    Iterator<DynamicVO> ite = lstMovimentosVO.iterator();
                    // Example: total 100 and new lot 70 give an excess of 30. Movements of 20 and
                    // 25 become 0 (excess 10 left) and 15.
                    BigDecimal qtdRestante = rset.getBigDecimal("QTD").subtract(novoTamanhoLote);
                    List<DynamicVO> lstMovimentosAjustadosVO = new ArrayList();

                    while(ite.hasNext() && qtdRestante.doubleValue() > (double)0.0F) {
                        DynamicVO movimentoRepositorioVO = ite.next();
                        BigDecimal qtdDisponivel = movimentoRepositorioVO.asBigDecimal("QTD");
                        BigDecimal qtdNeg = null;
                        if (qtdDisponivel.doubleValue() <= qtdRestante.doubleValue()) {
                            qtdNeg = BigDecimal.ZERO;
                            qtdRestante = qtdRestante.subtract(qtdDisponivel);
                        } else {
                            qtdNeg = qtdDisponivel.subtract(qtdRestante);
                            qtdRestante = BigDecimal.ZERO;
                        }

                        movimentoRepositorioVO.setProperty("QTD", qtdNeg);
                        lstMovimentosAjustadosVO.add(movimentoRepositorioVO);
                    }

                    // Recria as movimentações do mesmo IDMER com a quantidade ajustada
                    for (DynamicVO movimentoRepositorioVO : lstMovimentosAjustadosVO) {
                        finderMovRepositoriosPorId.setFinderArguments(new Object[]{movimentoRepositorioVO.asBigDecimal("IDMER")});
                        // The group is read before it is deleted because the same criteria drive
                        // the removal, and the copies are made from these rows.
                        Collection<DynamicVO> lstMovimentosRepositorioVO = this.dwfEntityFacade.findByDynamicFinderAsVO(finderMovRepositoriosPorId);
                        // The whole IDMER group is deleted. Movements brought to zero are
                        // therefore simply removed and not recreated.
                        this.dwfEntityFacade.removeByCriteria(finderMovRepositoriosPorId);
                        if (movimentoRepositorioVO.asBigDecimal("QTD").doubleValue() > (double)0.0F) {
                            BigDecimal qtdAjustado = movimentoRepositorioVO.asBigDecimal("QTD");
                            // One timestamp for every copy in the group, so the recreated
                            // movements share their DHMOV.
                            Timestamp dhMovAjustado = TimeUtils.getNow();

                            for (DynamicVO movRepositorioVO : lstMovimentosRepositorioVO) {
                                DynamicVO movimentoRepositorioVOAjustado = (DynamicVO)movRepositorioVO.buildClone();
                                // The clone has its references cleared before `createEntity`, so a
                                // new row is inserted from plain values.
                                movimentoRepositorioVOAjustado.clearReferences();
                                // Every movement in the group gets the adjusted quantity of the
                                // movement that was trimmed, not its own earlier quantity.
                                movimentoRepositorioVOAjustado.setProperty("QTD", qtdAjustado);
                                movimentoRepositorioVOAjustado.setProperty("DHMOV", dhMovAjustado);
                                this.dwfEntityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO)movimentoRepositorioVOAjustado);
                            }
                        }
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(queTotalMovimentacaoEstoque);
        }
    }

    /**
     * For each intermediate product this order consumes, the needed quantity is compared at the
     * old and new lot sizes. The DependenciaEntreOps rows are then grown or shrunk to match,
     * borrowing free quantity from intermediate orders when growing.
     */
    private void alterarTamanhoLoteDependencias(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal antigoTamanhoLote, BigDecimal novoTamanhoLote, boolean aumentar, boolean processoDesmonte) throws Exception {
        ResultSet rsetSomaDependencias = null;
        ResultSet rsetBuscaPIComoMP = null;

        try {
            FinderWrapper finderBuscaDependencias = new FinderWrapper("DependenciaEntreOps", "this.IDIPROCPA = ? AND this.CODPRODPI = ? AND this.CONTROLEPI = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ?");
            this.queSomaDependencias.setNamedParameter("IDIPROCPA", idiProc);
            this.queSomaDependencias.setNamedParameter("CODPRODPA", codProdPA);
            this.queSomaDependencias.setNamedParameter("CONTROLEPA", controlePA);
            rsetSomaDependencias = this.queSomaDependencias.executeQuery();

            while(rsetSomaDependencias.next()) {
                // The PA control passed is the method argument, while product, intermediate and
                // process come from the dependency row.
                rsetBuscaPIComoMP = this.abreQueBuscaPIComoMP(rsetSomaDependencias.getBigDecimal("IDPROCPA"), rsetSomaDependencias.getBigDecimal("CODPRODPA"), controlePA, rsetSomaDependencias.getBigDecimal("CODPRODPI"), rsetSomaDependencias.getString("CONTROLEPI"), processoDesmonte);
                if (!rsetBuscaPIComoMP.next()) {
                    throw new Exception("Representação do PI (TPRLPI) como MP (TPRLMP) não encontrada.");
                }

                BigDecimal qtdDependenciaPIAnterior = this.getQtdDeMP(rsetBuscaPIComoMP.getString("TIPOQTD"), rsetBuscaPIComoMP.getBigDecimal("QTDMISTURA"), antigoTamanhoLote);
                // Both the old and the new need are rounded to the intermediate product's decimals
                // before comparing. Changes lost in rounding leave the dependencies untouched.
                qtdDependenciaPIAnterior = ProducaoUtils.getValorArredondadoPorDecQtd(rsetSomaDependencias.getBigDecimal("CODPRODPI"), qtdDependenciaPIAnterior);
                BigDecimal qtdDependenciaPINova = this.getQtdDeMP(rsetBuscaPIComoMP.getString("TIPOQTD"), rsetBuscaPIComoMP.getBigDecimal("QTDMISTURA"), novoTamanhoLote);
                qtdDependenciaPINova = ProducaoUtils.getValorArredondadoPorDecQtd(rsetSomaDependencias.getBigDecimal("CODPRODPI"), qtdDependenciaPINova);
                if (qtdDependenciaPIAnterior.doubleValue() == qtdDependenciaPINova.doubleValue()) {
                    continue;
                }

                finderBuscaDependencias.setFinderArguments(new Object[]{rsetSomaDependencias.getBigDecimal("IDIPROCPA"), rsetSomaDependencias.getBigDecimal("CODPRODPI"), rsetSomaDependencias.getString("CONTROLEPI"), rsetSomaDependencias.getBigDecimal("CODPRODPA"), rsetSomaDependencias.getString("CONTROLEPA")});
                Collection<PersistentLocalEntity> lstDependencias = this.dwfEntityFacade.findByDynamicFinder(finderBuscaDependencias);
                Iterator<PersistentLocalEntity> ite = lstDependencias.iterator();
                PersistentLocalEntity dependenciaEntity;
                DynamicVO dependenciaVO;
                if (aumentar) {
                    // Example: mixture 2 (variable) with a lot of 50 growing to 60 raises the need
                    // from 100 to 120, leaving 20 to place.
                    BigDecimal qtdRestante = qtdDependenciaPINova.subtract(qtdDependenciaPIAnterior);
                    List<BigDecimal> lstDepencias = new ArrayList();

                    while(ite.hasNext() && qtdRestante.doubleValue() > (double)0.0F) {
                        dependenciaEntity = ite.next();
                        dependenciaVO = (DynamicVO)dependenciaEntity.getValueObject();
                        BigDecimal qtdEmOPsDependentes = this.buscaSomaDependenciasPI(dependenciaVO.asBigDecimal("IDIPROCPI"), dependenciaVO.asBigDecimal("CODPRODPI"), dependenciaVO.asString("CONTROLEPI"));
                        DynamicVO produtoAcabadoAProduzirVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[]{dependenciaVO.asBigDecimal("IDIPROCPI"), dependenciaVO.asBigDecimal("CODPRODPI"), dependenciaVO.asString("CONTROLEPI")});
                        // Free quantity is the intermediate order's lot minus what all its
                        // dependents already take. Example: 110 minus 100 leaves 10, so QTDDEP
                        // grows by 10 and 10 remains.
                        BigDecimal qtdDisponivel = produtoAcabadoAProduzirVO.asBigDecimal("QTDPRODUZIR").subtract(qtdEmOPsDependentes);
                        if (qtdDisponivel.doubleValue() > (double)0.0F) {
                            BigDecimal qtdDep = qtdDisponivel.doubleValue() <= qtdRestante.doubleValue() ? qtdDisponivel : qtdRestante;
                            dependenciaVO.setProperty("QTDDEP", dependenciaVO.asBigDecimalOrZero("QTDDEP").add(qtdDep));
                            dependenciaEntity.setValueObject((EntityVO)dependenciaVO);
                            qtdRestante = qtdRestante.subtract(qtdDep);
                        }

                        // Every visited order is recorded, even one with no free quantity, so the
                        // search below excludes it.
                        lstDepencias.add(dependenciaVO.asBigDecimal("IDIPROCPI"));
                    }

                    // Saldo restante: busca outras ordens do PI, ignorando as já dependentes
                    if (qtdRestante.doubleValue() > (double)0.0F) {
                        NativeSql queBuscaOPsParaPI = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queBuscaOPsParaPI.sql");
                        try {
                            queBuscaOPsParaPI.setNamedParameter("CODPRODPI", rsetSomaDependencias.getBigDecimal("CODPRODPI"));
                            queBuscaOPsParaPI.setNamedParameter("CONTROLEPI", ComercialUtils.trimControleEstoque(rsetSomaDependencias.getString("CONTROLEPI")));
                            queBuscaOPsParaPI.removeSQLComment("OPS_IGNORADAS");
                            // Turns the visited orders into a NOT IN clause on IDEP.IDIPROCPI
                            // inside the query text before running it.
                            StringUtils.replaceString("${ops_ignoradas}", SQLUtils.buildINClauseByValues("IDEP.IDIPROCPI NOT", lstDepencias, 1000, true), queBuscaOPsParaPI.getSqlBuf(), false);
                            ResultSet rset = queBuscaOPsParaPI.executeQuery();

                            while(rset.next() && qtdRestante.doubleValue() > (double)0.0F) {
                                BigDecimal qtdEmOPsDependentes = this.buscaSomaDependenciasPI(rset.getBigDecimal("IDIPROCPI"), rset.getBigDecimal("CODPRODPI"), ComercialUtils.trimControleEstoque(rset.getString("CONTROLEPI")));
                                DynamicVO produtoAcabadoAProduzirVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[]{rset.getBigDecimal("IDIPROCPI"), rset.getBigDecimal("CODPRODPI"), ComercialUtils.trimControleEstoque(rset.getString("CONTROLEPI"))});
                                BigDecimal qtdDisponivel = produtoAcabadoAProduzirVO.asBigDecimal("QTDPRODUZIR").subtract(qtdEmOPsDependentes);
                                if (qtdDisponivel.doubleValue() > (double)0.0F) {
                                    BigDecimal qtdDep = qtdDisponivel.doubleValue() <= qtdRestante.doubleValue() ? qtdDisponivel : qtdRestante;
                                    DynamicVO dependenciaEntreOPs = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("DependenciaEntreOps");
                                    dependenciaEntreOPs.setProperty("IDIPROCPI", rset.getBigDecimal("IDIPROCPI"));
                                    dependenciaEntreOPs.setProperty("IDIPROCPA", idiProc);
                                    dependenciaEntreOPs.setProperty("CODPRODPI", rset.getBigDecimal("CODPRODPI"));
                                    // The control is stored as returned by the query, while the
                                    // lookups above use the trimmed control.
                                    dependenciaEntreOPs.setProperty("CONTROLEPI", rset.getString("CONTROLEPI"));
                                    dependenciaEntreOPs.setProperty("CODPRODPA", codProdPA);
                                    dependenciaEntreOPs.setProperty("CONTROLEPA", controlePA);
                                    dependenciaEntreOPs.setProperty("QTDDEP", qtdDep);
                                    this.dwfEntityFacade.createEntity("DependenciaEntreOps", (EntityVO)dependenciaEntreOPs);
                                    qtdRestante = qtdRestante.subtract(qtdDep);
                                }
                            }
                        } finally {
                            NativeSql.releaseResources(queBuscaOPsParaPI);
                        }
                    }

                    // Quantity still unplaced after existing and new dependencies aborts with a
                    // message listing the orders tried. Rows already changed in this call are not
                    // undone here.
                    if (qtdRestante.doubleValue() > (double)0.0F) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("O saldo disponível para o Produto " + rsetSomaDependencias.getBigDecimal("CODPRODPI"));
                        if (StringUtils.isNotEmpty(rsetSomaDependencias.getString("CONTROLEPI"))) {
                            sb.append(", Controle " + ComercialUtils.trimControleEstoque(rsetSomaDependencias.getString("CONTROLEPI")));
                        }

                        sb.append(" nas Ordens de Produção " + lstDepencias + " não é suficiente para atender ao novo tamanho do lote [" + qtdDependenciaPINova + "] da Ordem " + idiProc + ", por isso a(s) dependência(s) entre as ordens não foi ajustada.");
                        sb.append(" Verifique e se necessário ajuste manualmente.");
                        throw new Exception(sb.toString());
                    }
                } else {
                    // Example: need drops from 120 to 100. Dependencies of 15 and 30 become
                    // removed (5 left) and 25.
                    BigDecimal qtdRestante = qtdDependenciaPIAnterior.subtract(qtdDependenciaPINova);

                    while(ite.hasNext() && qtdRestante.doubleValue() > (double)0.0F) {
                        dependenciaEntity = ite.next();
                        dependenciaVO = (DynamicVO)dependenciaEntity.getValueObject();
                        BigDecimal qtdDisponivel = dependenciaVO.asBigDecimal("QTDDEP");
                        if (qtdDisponivel.doubleValue() <= qtdRestante.doubleValue()) {
                            // A dependency whose quantity is fully covered by the reduction is
                            // deleted rather than kept at zero.
                            dependenciaEntity.remove();
                            qtdRestante = qtdRestante.subtract(qtdDisponivel);
                            continue;
                        }

                        BigDecimal qtdDep = qtdDisponivel.subtract(qtdRestante);
                        dependenciaVO.setProperty("QTDDEP", qtdDep);
                        dependenciaEntity.setValueObject((EntityVO)dependenciaVO);
                        qtdRestante = BigDecimal.ZERO;
                    }
                }

                // Closed per row because the next row reopens the shared PI-as-material query.
                JdbcUtils.closeResultSet(rsetBuscaPIComoMP);
            }

            JdbcUtils.closeResultSet(rsetSomaDependencias);
        } finally {
            JdbcUtils.closeResultSet(rsetSomaDependencias);
            JdbcUtils.closeResultSet(rsetBuscaPIComoMP);
        }
    }

    /**
     * Returns the total QTDDEP other orders already take from this intermediate order. It gives
     * zero when there is no row or the sum is null.
     */
    private BigDecimal buscaSomaDependenciasPI(BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        ResultSet rsetSomaDependenciasPI = null;
        BigDecimal result = BigDecimal.ZERO;

        try {
            this.queSomaDependenciasPI.setNamedParameter("IDIPROCPI", idiProcPI);
            this.queSomaDependenciasPI.setNamedParameter("CODPRODPI", codProdPI);
            this.queSomaDependenciasPI.setNamedParameter("CONTROLEPI", ComercialUtils.trimControleEstoque(controlePI));
            rsetSomaDependenciasPI = this.queSomaDependenciasPI.executeQuery();
            if (rsetSomaDependenciasPI.next()) {
                result = BigDecimalUtil.getValueOrZero(rsetSomaDependenciasPI.getBigDecimal("QTDDEP"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsetSomaDependenciasPI);
        }

        return result;
    }

    private void aumentarQtdMovRepositorios(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal novoTamanhoLote, int idRpaInicial, String statusProc) throws Exception {
        // Unlike the substring test in `redimensionarOrdem`, only exactly "A" or "R" passes here.
        if (!"A".equals(statusProc) && !"R".equals(statusProc)) {
            throw new Exception("Não é possível alterar o tamanho do lote em ordens de produção com status diferente de \"Criada\" ou \"Em andamento\".");
        } else {
            this.aumentarQtdEmRepositorios(idiProc, codProdPA, controlePA, novoTamanhoLote, idRpaInicial);
        }
    }

    /**
     * Sets the quantity of pending movements that have no counterpart of opposite sign to the new
     * lot size. It does this only when the process defines an initial repository.
     */
    private void aumentarQtdEmRepositorios(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal novoTamanhoLote, int idRpaInicial) throws Exception, PersistenceException {
        NativeSql queAtividadesConcluidas = null;
        NativeSql queAtividadesNaoIniciadas = null;

        try {
            // Movimentações pendentes que ainda não possuem a movimentação de sinal contrário
            StringBuffer buffFinderMovRepositorios = new StringBuffer();
            buffFinderMovRepositorios.append("this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.STATUSEXEC = 'N'");
            buffFinderMovRepositorios.append(" AND NOT EXISTS (");
            buffFinderMovRepositorios.append(" SELECT 1");
            buffFinderMovRepositorios.append(" FROM TPRMER MER2");
            buffFinderMovRepositorios.append(" WHERE this.IDMER = MER2.IDMER");
            buffFinderMovRepositorios.append(" AND this.IDIPROC = MER2.IDIPROC");
            buffFinderMovRepositorios.append(" AND this.IDIATV = MER2.IDIATV");
            buffFinderMovRepositorios.append(" AND this.CODPRODPA = MER2.CODPRODPA");
            buffFinderMovRepositorios.append(" AND this.CONTROLEPA = MER2.CONTROLEPA");
            // The NOT EXISTS matches the same movement id, order, activity, product and control
            // with the sign negated. Movements already paired by an opposite movement are left
            // alone.
            buffFinderMovRepositorios.append(" AND this.SINAL = (MER2.SINAL * -1))");
            FinderWrapper finderMovRepositorios = new FinderWrapper("MovimentacaoRepositorioPA", buffFinderMovRepositorios.toString());
            finderMovRepositorios.setFinderArguments(new Object[]{idiProc, codProdPA, ComercialUtils.trimControleEstoque(controlePA)});
            finderMovRepositorios.setOrderBy("this.IDMER, this.SEQMER");
            Collection<PersistentLocalEntity> lstMovimentosRepositorioEntity = this.dwfEntityFacade.findByDynamicFinder(finderMovRepositorios);
            // An initial repository id of zero or less leaves every movement unchanged.
            if (idRpaInicial > 0) {
                queAtividadesNaoIniciadas = new NativeSql(this.jdbcWrapper, this.getClass(), "RedimensionamentoLoteHelper_queAtividadesNaoIniciadas.sql");
                queAtividadesNaoIniciadas.setReuseStatements(true);

                for (PersistentLocalEntity movimentoRepositorioEntity : lstMovimentosRepositorioEntity) {
                    DynamicVO movimentoRepositorioVO = (DynamicVO)movimentoRepositorioEntity.getValueObject();
                    // The quantity is replaced by the new lot size, not increased by the
                    // difference. Example: 60 becomes 80 when growing to 80.
                    movimentoRepositorioVO.setProperty("QTD", novoTamanhoLote);
                    movimentoRepositorioEntity.setValueObject((EntityVO)movimentoRepositorioVO);
                }
            }

        } finally {
            NativeSql.releaseResources(queAtividadesConcluidas);
            NativeSql.releaseResources(queAtividadesNaoIniciadas);
        }
    }

    /**
     * Both controls are trimmed before binding. The caller reads the returned result set from the
     * reused query.
     */
    private ResultSet abreQueBuscaTPRLPI(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal codProdPI, String controlePI) throws Exception {
        this.queBuscaTPRLPI.setNamedParameter("IDIPROCPA", idiProc);
        this.queBuscaTPRLPI.setNamedParameter("CODPRODPA", codProdPA);
        this.queBuscaTPRLPI.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controlePA));
        this.queBuscaTPRLPI.setNamedParameter("CODPRODPI", codProdPI);
        this.queBuscaTPRLPI.setNamedParameter("CONTROLEPI", ComercialUtils.trimControleEstoque(controlePI));
        return this.queBuscaTPRLPI.executeQuery();
    }

    /**
     * Example: PA order 10, product 5, PI order 7, product 3 give "10:5:<control>:7:3:<control>",
     * with both controls passed through `trimControleEstoque`.
     */
    private String montaChave(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        return idiProc + ":" + codProdPA + ":" + ComercialUtils.trimControleEstoque(controlePA) + ":" + idiProcPI + ":" + codProdPI + ":" + ComercialUtils.trimControleEstoque(controlePI);
    }

    private void parseRespostaRedimensionarPAXmlToMap() {
        // The `mensagem` element holds the key and answer of the question just answered.
        Element mensagemElem = this.xmlEventRedimensionarPA.getChild("mensagem");
        String chaveRef = XMLUtils.getAttributeAsString(mensagemElem, "chave", true);
        Boolean valorRespostaRef = XMLUtils.getAttributeAsBoolean(mensagemElem, "valor");
        Element respostasElem = this.xmlEventRedimensionarPA.getChild("respostas");
        // A resposta da última pergunta passa a integrar as respostas acumuladas
        Element respostaRefElem = new Element("reposta");
        XMLUtils.addAttributeElement(respostaRefElem, "chave", chaveRef);
        XMLUtils.addAttributeElement(respostaRefElem, "valor", valorRespostaRef);
        // The answer is appended to the element itself. When the element is reused for the next
        // question, it carries this answer too.
        respostasElem.addContent(respostaRefElem);
        Iterator iteRespostas = respostasElem.getChildren().iterator();

        while(iteRespostas.hasNext()) {
            Element respostaElem = (Element)iteRespostas.next();
            String chave = XMLUtils.getAttributeAsString(respostaElem, "chave", true);
            Boolean valor = XMLUtils.getAttributeAsBoolean(respostaElem, "valor");
            // A key answered twice keeps the value of its last `resposta` child.
            this.respostaRedimensionarPAMap.put(chave, valor);
        }

    }

    /**
     * Builds the yes/no question for one dependent/intermediate pair. The answer defaults to
     * false, and previously collected answers travel in the same element.
     */
    private Element buildPerguntaRedimensionarPAToXml(BigDecimal idiProcPA, BigDecimal codProdPA, String controlePA, BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        Element eventElem = null;
        Element mensagemElem = null;
        if (this.xmlEventRedimensionarPA == null) {
            eventElem = new Element("eventRedimensionarPA");
            Element respostasElem = new Element("respostas");
            eventElem.addContent(respostasElem);
            mensagemElem = new Element("mensagem");
            eventElem.addContent(mensagemElem);
        } else {
            // Detached so the existing element, with its accumulated `respostas`, can be handed to
            // the client event without its former parent.
            eventElem = (Element)this.xmlEventRedimensionarPA.detach();
            mensagemElem = this.xmlEventRedimensionarPA.getChild("mensagem");
        }

        // Overwrites the key and answer left from the previous question, so `mensagem` always
        // describes only the pair asked now.
        XMLUtils.addAttributeElement(mensagemElem, "chave", this.montaChave(idiProcPA, codProdPA, controlePA, idiProcPI, codProdPI, controlePI));
        XMLUtils.addAttributeElement(mensagemElem, "valor", false);
        mensagemElem.setText("Deseja realizar o Redimensionamento de lote da Ordem " + idiProcPA + " que depende da Ordem " + idiProcPI + "?");
        return eventElem;
    }

    private ResultSet abreQueBuscaPIComoMP(BigDecimal idProcPA, BigDecimal codProdPA, String controlePA, BigDecimal codProdPI, String controlePI, boolean processoDesmonte) throws Exception {
        // Rewrites the SQL text on each call before binding. The PA and PI controls are bound as
        // passed, without trimming.
        this.addTipoUsoMpInQuery(this.queBuscaPIComoMP, processoDesmonte);
        this.queBuscaPIComoMP.setNamedParameter("CODPRODPA", codProdPA);
        this.queBuscaPIComoMP.setNamedParameter("CODPRODPI", codProdPI);
        this.queBuscaPIComoMP.setNamedParameter("CONTROLEPA", controlePA);
        this.queBuscaPIComoMP.setNamedParameter("CONTROLEPI", controlePI);
        this.queBuscaPIComoMP.setNamedParameter("IDPROCPA", idProcPA);
        return this.queBuscaPIComoMP.executeQuery();
    }

    private ResultSet abreQueBuscaInfoPI(BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        this.queBuscaInfoPI.setNamedParameter("IDIPROCPI", idiProcPI);
        this.queBuscaInfoPI.setNamedParameter("CODPRODPI", codProdPI);
        this.queBuscaInfoPI.setNamedParameter("CONTROLEPI", controlePI);
        return this.queBuscaInfoPI.executeQuery();
    }

    /**
     * Builds one `PI` from the info query rows, one row per dependent order. It returns null when
     * there are no rows.
     */
    private PI getPI(BigDecimal idiProcPI, BigDecimal codProdPI, String controlePI) throws Exception {
        ResultSet rsetSomaDependentes = null;
        PI pi = null;

        try {
            rsetSomaDependentes = this.abreQueBuscaInfoPI(idiProcPI, codProdPI, controlePI);

            while(rsetSomaDependentes.next()) {
                if (pi == null) {
                    pi = new PI();
                    pi.idiProc = rsetSomaDependentes.getBigDecimal("IDIPROCPI");
                    pi.codProd = rsetSomaDependentes.getBigDecimal("CODPRODPI");
                    // The intermediate's identity is taken from the first row only.
                    pi.controle = rsetSomaDependentes.getString("CONTROLEPI");
                }

                // Agrupa as ordens dependentes por produto/controle do PA
                String chave = rsetSomaDependentes.getBigDecimal("CODPRODPA") + ":" + ComercialUtils.trimControleEstoque(rsetSomaDependentes.getString("CONTROLEPA"));
                List<PA> listaPA = (List)pi.dependentesMap.get(chave);
                if (listaPA == null) {
                    listaPA = new ArrayList();
                    pi.dependentesMap.put(chave, listaPA);
                }

                PA pa = new PA();
                pa.idiProc = rsetSomaDependentes.getBigDecimal("IDIPROCPA");
                pa.idProc = rsetSomaDependentes.getBigDecimal("IDPROCPA");
                // A "S" in PROCDESMONTEPA, in either case, marks the dependent as a disassembly
                // process. This changes the material usage types in its queries.
                pa.processoDesmonte = "S".equalsIgnoreCase(rsetSomaDependentes.getString("PROCDESMONTEPA"));
                pa.codProd = rsetSomaDependentes.getBigDecimal("CODPRODPA");
                pa.controle = rsetSomaDependentes.getString("CONTROLEPA");
                // New size starts equal to the old one. PAs not reached or declined in the first
                // pass of `redimensionarDependentes` are skipped in the second.
                pa.antigoTamanhoLote = rsetSomaDependentes.getBigDecimal("QTDPRODUZIRPA");
                pa.novoTamanhoLote = pa.antigoTamanhoLote;
                listaPA.add(pa);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetSomaDependentes);
        }

        return pi;
    }

    private void addAviso(String msg) {
        if (this.avisos == null) {
            this.avisos = new ArrayList();
        }

        this.avisos.add(msg);
    }

    /**
     * Returns the live list, so the caller sees warnings added later in the same run.
     */
    public List<String> getAvisos() {
        if (this.avisos == null) {
            this.avisos = new ArrayList();
        }

        return this.avisos;
    }

    /**
     * Wraps each warning in an `aviso` element under `avisos`. When there are no warnings, no
     * event is sent.
     */
    private void lancarAvisosEvent() {
        List<String> avisos = this.getAvisos();
        if (!avisos.isEmpty()) {
            Element avisosElem = new Element("avisos");

            for (String aviso : avisos) {
                Element msgElem = new Element("aviso");
                msgElem.addContent(aviso);
                avisosElem.addContent(msgElem);
            }

            ServiceContext.getCurrent().addClientEvent(REDIMENSIONAR_LOTE_OP_PA_AVISOS_EVENT, avisosElem);
        }

    }

    private boolean isPAControladoPorSerie(BigDecimal codProdPa) throws Exception {
        DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdPa});
        // TIPCONTEST "E" marks serial control. The serial steps do nothing for other products.
        return "E".equals(produtoVO.asString("TIPCONTEST"));
    }

    /**
     * Creates one SerieProdutoAcabado row for each sequence number from the old lot up to one
     * below the new lot. This applies only to products whose serials are generated automatically
     * (TIPOGERASERIE "A").
     */
    private void redimensionarNroSerieTipAutomatico(BigDecimal idProc, BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal antigoTamanhoLote, BigDecimal novoTamanhoLote) throws Exception {
        if (this.isPAControladoPorSerie(codProdPA)) {
            DynamicVO produtoAcabadoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{idProc, codProdPA, controlePA});
            DynamicVO produtoAcabadoProduzirVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[]{idiProc, codProdPA, controlePA});
            if ("A".equals(produtoAcabadoVO.asString("TIPOGERASERIE"))) {
                String mascSerie = produtoAcabadoVO.asString("MASCSERIE");
                if (StringUtils.isEmpty(mascSerie)) {
                    throw new Exception("Máscara para série não cadastrada para o produto: " + produtoAcabadoVO.asLong("CODPRODPA"));
                }

                // Substitui o trecho 'L...L' da máscara pelo número do lote da OP completado com zeros
                String mascNroLoteOP = mascSerie.substring(mascSerie.indexOf(76), mascSerie.lastIndexOf(76) + 1);
                String convertMascNroLoteToZero = mascNroLoteOP.replace("L", "0");
                // Keeps the rightmost characters, as many as the L run. Example: LLLL with NROLOTE
                // "12" gives "0012", and LL with "12345" gives "45".
                String formatedNroLoteOP = (convertMascNroLoteToZero + produtoAcabadoProduzirVO.asString("NROLOTE")).substring(produtoAcabadoProduzirVO.asString("NROLOTE").length());
                // `replaceAll` treats the run as a regular expression. A run of L characters
                // matches itself literally.
                mascSerie = mascSerie.replaceAll(mascNroLoteOP, formatedNroLoteOP);
                // Both bounds are truncated by `intValue`. Example: 10 growing to 13 creates
                // sequences 10, 11 and 12.
                int i = antigoTamanhoLote.intValue();

                while(i < novoTamanhoLote.intValue()) {
                    StringFormat sf = new StringFormat();
                    sf.setPattern(mascSerie + "%rev%");
                    sf.setDefaultChar('0');
                    String nroSerie = sf.format(String.valueOf(i));
                    DynamicVO serieProdutoAcabadoVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("SerieProdutoAcabado");
                    serieProdutoAcabadoVO.setProperty("IDIPROC", idiProc);
                    serieProdutoAcabadoVO.setProperty("CODPRODPA", codProdPA);
                    serieProdutoAcabadoVO.setProperty("SERIEPA", nroSerie);
                    // New series start neither lost nor released, so
                    // `validaNovoTamLoteComSeriesLiberadas` does not count them.
                    serieProdutoAcabadoVO.setProperty("PERDA", "N");
                    serieProdutoAcabadoVO.setProperty("LIBERADO", "N");
                    this.dwfEntityFacade.createEntity("SerieProdutoAcabado", (EntityVO)serieProdutoAcabadoVO);
                    ++i;
                }
            }
        }

    }

    /**
     * For manually entered serials (TIPOGERASERIE "L"), the resize stops with a client event until
     * the caller sets `respostaRedimensionarSerie` to true and calls again.
     */
    private void redimensionarNroSerieTipManualLancamento(BigDecimal idProc, BigDecimal codProdPA, String controlePA, boolean respostaRedimensionarSerie) throws Exception {
        if (this.isPAControladoPorSerie(codProdPA)) {
            DynamicVO produtoAcabadoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{idProc, codProdPA, controlePA});
            if ("L".equals(produtoAcabadoVO.asString("TIPOGERASERIE")) && !respostaRedimensionarSerie) {
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeProd.redimencionamento.nroSerieTipoManualLancamento", null);
                throw new ServiceCanceledException();
            }
        }

    }

    /**
     * Rejects a decrease below the number of series already released for this order and product.
     * Example: 8 released with a new lot of 5 fails.
     */
    private void validaNovoTamLoteComSeriesLiberadas(BigDecimal idiProc, BigDecimal codProdPA, BigDecimal novoTamanhoLote) throws Exception {
        NativeSql sqlSeriesLiberadas = new NativeSql(this.jdbcWrapper);
        try {
            sqlSeriesLiberadas.appendSql("SELECT COUNT(*) AS QTD_LIBERADAS ");
            sqlSeriesLiberadas.appendSql("FROM TPRSERPA SERPA ");
            sqlSeriesLiberadas.appendSql("WHERE SERPA.IDIPROC = :IDIPROC ");
            sqlSeriesLiberadas.appendSql("\tAND SERPA.CODPRODPA = :CODPRODPA ");
            sqlSeriesLiberadas.appendSql("\tAND SERPA.LIBERADO = 'S' ");
            sqlSeriesLiberadas.setNamedParameter("IDIPROC", idiProc);
            sqlSeriesLiberadas.setNamedParameter("CODPRODPA", codProdPA);
            ResultSet result = sqlSeriesLiberadas.executeQuery();
            // The count is compared as a double against the new lot, so fractional lots compare
            // directly.
            if (result.next() && novoTamanhoLote.doubleValue() < result.getDouble("QTD_LIBERADAS")) {
                throw new Exception("Impossível realizar o redimensionamento de lote, pois o novo tamanho de lote é menor que a quantidade de séries já liberadas em notas de produção e/ou refugo.");
            } else {
                result.close();
            }
        } finally {
            NativeSql.releaseResources(sqlSeriesLiberadas);
        }
    }

    public BigDecimal getIdProc() {
        return this.idProc;
    }

    /**
     * Must be set before `redimensionar`. The serial steps look up ProdutoAcabado with this id
     * rather than the order's id.
     */
    public void setIdProc(BigDecimal idProc) {
        this.idProc = idProc;
    }

    public boolean isRespostaRedimensionarSerie() {
        return this.respostaRedimensionarSerie;
    }

    /**
     * Set to true on the repeated call after the client confirms the manual-serial question.
     */
    public void setRespostaRedimensionarSerie(boolean respostaRedimensionarSerie) {
        this.respostaRedimensionarSerie = respostaRedimensionarSerie;
    }

    public Element getElemSeries() {
        return this.elemSeries;
    }

    public void setElemSeries(Element elemSeries) {
        this.elemSeries = elemSeries;
    }

    /**
     * One dependent order of an intermediate product. `novoTamanhoLote` is filled in the first
     * pass of `redimensionarDependentes` and applied in the second.
     */
    private class PA {
        BigDecimal idiProc;
        BigDecimal idProc;
        boolean processoDesmonte;
        BigDecimal codProd;
        String controle;
        BigDecimal antigoTamanhoLote;
        BigDecimal novoTamanhoLote;

        private PA() {
        }
    }

    /**
     * One intermediate-product order with its dependent orders grouped under "CODPRODPA:control"
     * keys. Within each group, lists keep the query's row order, which decides who absorbs a
     * reduction first.
     */
    private class PI {
        BigDecimal idiProc;
        BigDecimal codProd;
        String controle;
        Map<String, List<PA>> dependentesMap = new HashMap();

        PI() {
        }

        Set<String> getPAsDependentes() {
            return this.dependentesMap.keySet();
        }

        /**
         * Returns null for a key that was never grouped. Callers only pass keys taken from
         * `getPAsDependentes`.
         */
        List<PA> getListaOpPAsDependentes(String pa) {
            return (List)this.dependentesMap.get(pa);
        }
    }
}
