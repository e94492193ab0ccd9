/*
 * Builds and saves the stock-movement notes for one production order instance and one task
 * instance. criarNota produces a generic or transfer note from a list of item beans, and
 * criarNotaProducao produces a production ("F") note from ResumoPA summaries. Both copy a model
 * header and override it with the stock operation's settings, save it through a CACHelper, send
 * every item in one "itens" XML batch, and optionally confirm the note silently. Messages,
 * approval requests, print requests and primary keys from each step are merged into the caller's
 * DadosBarramento. Production notes also link each material, tariff and service item to its
 * finished-product item, may write off stock reservations, and then set lot validity and
 * manufacturing dates.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgeprod.model.utils.AgrupadorMateriasPrimasPorProdutoAcabado;
import br.com.meldaria.mgeprod.model.utils.AgrupadorServicosRWCPorUnidade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ControleLoteHelper;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * State fixed at construction (company, order instance, task instance, third-party partner and the
 * process locations) is shared by every note this instance builds. The two NativeSql fields are
 * created on first use and then reused, so an instance stays bound to the JdbcWrapper it was
 * given.
 */
public class GeradorNotasOperacoesEstoqueHelper {
    private static final String NUMERACAO_MANUAL = "S";
    public static final String NOTA_PRODUCAO = "F";
    public static final String NOTA_TRANSFERENCIA = "T";
    public static final String TARIFA_CIP = "3";
    /**
     * ATUALESTMP value on the operation type that changes how material items are built. In
     * production notes it gives RESERVA "S" (unless stock update is deferred) and ATUALESTOQUE 1.
     * In geraNovoItemNota it stops ATUALESTMP being copied and makes the item use the ATUALEST
     * mapping instead.
     */
    private static final int ATUALIZA_ESTOQUE_MP_RESERVA = 2;
    private final BigDecimal codEmp;
    /**
     * Created lazily by getVariacaoFCP and kept with reusable statements, so every later PA only
     * rebinds parameters.
     */
    private NativeSql sqlVariacaoFCPPAs;
    /**
     * Created lazily by getRsetBuscaItensBaixaReservaMPs and reused for each material checked for
     * a reservation order.
     */
    private NativeSql queBuscaItensBaixaReservaMPs;
    private BigDecimal idiproc;
    private BigDecimal codLocalManufatura;
    private BigDecimal codLocalAlmoxarife;
    private final EntityFacade entityFacade;
    private final JdbcWrapper jdbc;
    private final ServiceContext ctx;
    /**
     * tipoUso value whose stock sign is inverted when the production process is a disassembly.
     */
    private static final String MATERIAL_CONSUMIDO = "C";
    private DynamicVO taskInstanceVO;
    private boolean executadaEmTerceiro;
    /**
     * Zero when the task instance has no CODPARCTERC, and in that case executadaEmTerceiro is
     * false.
     */
    private BigDecimal codParcTerceiro;

    /**
     * Reads the third-party partner from the task instance, then loads the order header
     * (CabecalhoInstanciaProcesso) by idiproc and takes the manufacturing and warehouse locations
     * from its ProcessoProdutivo. Those locations are the last fallbacks used by
     * resolverLocalDestino and criarNota. If the order instance does not exist, the finder's
     * ObjectNotFoundException propagates out of the constructor.
     */
    public GeradorNotasOperacoesEstoqueHelper(ServiceContext ctx, BigDecimal codEmp, BigDecimal idiproc, DynamicVO taskInstanceVO, JdbcWrapper jdbc) throws Exception {
        this.codEmp = codEmp;
        this.jdbc = jdbc;
        this.ctx = ctx;
        this.idiproc = idiproc;
        this.entityFacade = EntityFacadeFactory.getDWFFacade();
        this.taskInstanceVO = taskInstanceVO;
        this.codParcTerceiro = taskInstanceVO.asBigDecimalOrZero("CODPARCTERC");
        this.executadaEmTerceiro = !this.codParcTerceiro.equals(BigDecimal.ZERO);
        DynamicVO ordemVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
        DynamicVO procVO = ordemVO.asDymamicVO("ProcessoProdutivo");
        this.codLocalManufatura = procVO.asBigDecimal("CODLOCALMANUFATURA");
        this.codLocalAlmoxarife = procVO.asBigDecimal("CODLOCALALMOXARIFE");
    }

    /**
     * Loads the model note named by the operation's NUNOTAMODELO and hands it to
     * getCabecalhoNotaVO. A missing model is reported through a localized message formatted with
     * that model number, instead of the bare finder exception.
     */
    private DynamicVO getCabecalhoNotaModeloVO(DynamicVO operacaoEstoque, String tipmov) throws Exception {
        DynamicVO cabModeloVO = null;
        BigDecimal nuNotaModelo = operacaoEstoque.asBigDecimal("NUNOTAMODELO");
        try {
            cabModeloVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaModelo});
        } catch (ObjectNotFoundException onf) {
            throw new Exception(String.format(I18nServerSideBundle.getString("errModeloDeNotaNaoExiste", GeradorNotasOperacoesEstoqueHelper.class), nuNotaModelo));
        }

        return this.getCabecalhoNotaVO(operacaoEstoque, cabModeloVO, tipmov);
    }

    /**
     * Turns the loaded model VO into the header of a new note. Clearing the primary key, the
     * references and NUNOTA detaches it from the model, so the later save produces a separate
     * note. The returned VO is the same instance that was passed in, now changed.
     */
    private DynamicVO getCabecalhoNotaVO(DynamicVO operacaoEstoque, DynamicVO cabModeloVO, String tipmov) throws Exception {
        cabModeloVO.setPrimaryKey((EntityPrimaryKey)null);
        cabModeloVO.clearReferences();
        // With USARPARCTERC "S" the partner must come from the task instance. A task without
        // CODPARCTERC aborts the note, and the error names the order and the activity instance.
        boolean usarTerceiro = "S".equals(operacaoEstoque.asString("USARPARCTERC"));
        BigDecimal codparc;
        if (usarTerceiro) {
            if (this.codParcTerceiro.equals(BigDecimal.ZERO)) {
                throw new Exception("Impossível obter o parceiro terceiro para geração da nota de produção. Nro. OP " + this.idiproc + ", instancia atividade " + this.taskInstanceVO.asBigDecimal("IDIATV") + ".");
            }

            codparc = this.codParcTerceiro;
        } else {
            codparc = operacaoEstoque.asBigDecimalOrZero("CODPARC");
        }

        // Each operation field overrides the model only when it is positive. For example, CODNAT 0
        // or missing keeps the model's nature, while CODNAT 1010 replaces it. The same rule is
        // applied to cost centre, project, sale type and operation type below.
        if (codparc.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODPARC", codparc);
        }

        BigDecimal codcencus = operacaoEstoque.asBigDecimalOrZero("CODCENCUS");
        if (codcencus.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODCENCUS", codcencus);
        }

        BigDecimal codproj = operacaoEstoque.asBigDecimalOrZero("CODPROJ");
        if (codproj.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODPROJ", codproj);
        }

        BigDecimal codnat = operacaoEstoque.asBigDecimalOrZero("CODNAT");
        if (codnat.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODNAT", codnat);
        }

        BigDecimal codtipvenda = operacaoEstoque.asBigDecimalOrZero("CODTIPVENDA");
        if (codtipvenda.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODTIPVENDA", codtipvenda);
        }

        BigDecimal codtipoper = operacaoEstoque.asBigDecimalOrZero("CODTIPOPER");
        if (codtipoper.compareTo(BigDecimal.ZERO) > 0) {
            cabModeloVO.setProperty("CODTIPOPER", codtipoper);
        }

        // Movement and billing dates and the type/operation timestamps from the model are cleared.
        // Negotiation and entry/exit times are set to now, the status to pending ("P"), and the
        // note is tied to this order instance through IDIPROC.
        cabModeloVO.setProperty("NUNOTA", (Object)null);
        cabModeloVO.setProperty("DTMOV", (Object)null);
        cabModeloVO.setProperty("HRMOV", (Object)null);
        cabModeloVO.setProperty("DTFATUR", (Object)null);
        cabModeloVO.setProperty("DHTIPVENDA", (Object)null);
        cabModeloVO.setProperty("DHTIPOPER", (Object)null);
        // Company comes from the fallback chain in resolverEmpresaOrigem: operation, then model,
        // then constructor company.
        cabModeloVO.setProperty("CODEMP", this.resolverEmpresaOrigem(operacaoEstoque, cabModeloVO));
        cabModeloVO.setProperty("DTNEG", TimeUtils.getNow());
        cabModeloVO.setProperty("NUPCA", (Object)null);
        cabModeloVO.setProperty("TIPMOV", tipmov);
        cabModeloVO.setProperty("STATUSNOTA", "P");
        cabModeloVO.setProperty("IDIPROC", this.idiproc);
        cabModeloVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.getToday()));
        cabModeloVO.setProperty("HRENTSAI", TimeUtils.getNow());
        return cabModeloVO;
    }

    /**
     * Fallback chain for the destination location: the operation's value, then the CODLOCALWC of
     * the task's work center (only when the task has CODWCP), then the process manufacturing
     * location. The result is never null, and all-empty gives zero. Example: CODLOCALDEST empty,
     * CODWCP 7 whose CODLOCALWC is 200, gives 200.
     */
    private BigDecimal resolverLocalDestino(BigDecimal codLocalOperacaoEstoque, DynamicVO taskInstanceVO) throws Exception {
        BigDecimal result = codLocalOperacaoEstoque;
        if (BigDecimalUtil.isEmpty(result) && taskInstanceVO.asBigDecimal("CODWCP") != null) {
            DynamicVO workCenterVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", taskInstanceVO.asBigDecimal("CODWCP"));
            result = workCenterVO.asBigDecimal("CODLOCALWC");
        }

        if (BigDecimalUtil.isEmpty(result)) {
            result = this.codLocalManufatura;
        }

        return BigDecimalUtil.getValueOrZero(result);
    }

    /**
     * Saves the header built from the model, turns every item bean (except skipped products) into
     * an XML item, saves them in one batch and optionally confirms the note. Returns the generated
     * NUNOTA. Everything reported by the rules engine along the way is merged into
     * dadosBarramento.
     */
    public BigDecimal criarNota(BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, String tipmov, Collection<OperacoesEstoqueAtividade.ItemNotaBean> itensNota) throws Exception {
        // Set before the header is saved and not removed in this method, so it stays in the
        // JapeSession after the call returns.
        JapeSession.putProperty("mgeprod.is.nota.processo.produtivo", true);
        CACHelper cacHelper = new CACHelper();
        // The lot listener is registered only on this CACHelper, so it applies to the header and
        // item saves of this note.
        cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
        DynamicVO cabNotaTransferenciaVO = this.getCabecalhoNotaModeloVO(operacaoEstoqueVO, tipmov);
        boolean usarParcTerc = "S".equals(operacaoEstoqueVO.asString("USARPARCTERC"));
        // A positive CODLOCALORIG on the operation wins; otherwise the warehouse location loaded
        // in the constructor is used. Example: CODLOCALORIG 0 with almoxarife 15 gives 15.
        BigDecimal codLocalOrigem = operacaoEstoqueVO.asInt("CODLOCALORIG") > 0 ? operacaoEstoqueVO.asBigDecimal("CODLOCALORIG") : this.codLocalAlmoxarife;
        BigDecimal codLocalDestino = this.resolverLocalDestino(operacaoEstoqueVO.asBigDecimal("CODLOCALDEST"), this.taskInstanceVO);
        BigDecimal codemporig = cabNotaTransferenciaVO.asBigDecimal("CODEMP");
        BigDecimal codempdest = null;
        // Only transfer notes get a negotiation company, resolved from the operation, then the
        // model, then the origin company.
        if (NOTA_TRANSFERENCIA.equals(tipmov)) {
            codempdest = this.resolverEmpresaDestino(operacaoEstoqueVO, cabNotaTransferenciaVO, codemporig);
            cabNotaTransferenciaVO.setProperty("CODEMPNEGOC", codempdest);
        }

        // Both "T" and "R" are substrings of "T-R", so either movement type is rejected when the
        // header ends up with a sale type (CODTIPVENDA), whether it came from the model or from
        // the operation.
        if ("T-R".indexOf(tipmov) >= 0 && !BigDecimalUtil.isEmpty(cabNotaTransferenciaVO.asBigDecimal("CODTIPVENDA"))) {
            throw new Exception("Para notas de Transferência (T) e Recebimento (R) não é permitido informar Tipo de Negociação. Verifique as configurações da Operação de Estoque/Modelos de Notas e Pedidos.");
        } else {
            // Saving the header runs the header rules. The returned BarramentoRegra holds the
            // saved entity, whose NUNOTA is only known after this call, so the items can only be
            // built afterwards.
            BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(this.ctx, PrePersistEntityState.build(this.entityFacade, "CabecalhoNota", cabNotaTransferenciaVO, (EntityPrimaryKey)null, (EntityPrimaryKey)null));
            dadosBarramento.addMensagem(bRegrasCab.getMensagens());
            this.addLiberacaoSolicitada(dadosBarramento, bRegrasCab.getLiberacoesSolicitadas());
            dadosBarramento.addImpressaoSolicitada(bRegrasCab.getImpressoesSolicitadas());
            dadosBarramento.addPKEnvolvida((EntityPrimaryKey)bRegrasCab.getState().getEntity().getPrimaryKey());
            BigDecimal nuNota = ((DynamicVO)bRegrasCab.getState().getEntity().getValueObject()).asBigDecimal("NUNOTA");
            Element itensElem = new Element("itens");
            // The operation type is read from the saved header's CODTIPOPER once and reused for
            // every item's stock and pending flags.
            DynamicVO tipoOperacaoVO = ComercialUtils.getTipoOperacao(cabNotaTransferenciaVO.asBigDecimal("CODTIPOPER"));
            Iterator itNota = itensNota.iterator();

            // The outer loop body runs exactly once: after the iterator is drained, the items are
            // saved, the note is confirmed and the method returns.
            while(true) {
                while(itNota.hasNext()) {
                    OperacoesEstoqueAtividade.ItemNotaBean itemNotaBean = (OperacoesEstoqueAtividade.ItemNotaBean)itNota.next();
                    DynamicVO produtoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemNotaBean.produto.getCodProd()});
                    // Products whose USOPROD is "3" get no item on this note.
                    if (!"3".equals(produtoVO.asString("USOPROD"))) {
                        // For products that use locations, the note's origin replaces the bean's
                        // location when the bean has none or the operation sets UTILIZALOCALORIG
                        // to "S". The assignment changes the caller's bean.
                        if ("S".equals(produtoVO.asString("USALOCAL")) && (BigDecimalUtil.isEmpty(itemNotaBean.codlocalorig) || "S".equals(operacaoEstoqueVO.asString("UTILIZALOCALORIG")))) {
                            itemNotaBean.codlocalorig = codLocalOrigem;
                        }

                        itensElem.addContent(this.geraNovoItemNota(nuNota, itemNotaBean, itemNotaBean.codlocalorig, codLocalDestino, codemporig, tipoOperacaoVO, tipmov, produtoVO.asString("USOPROD"), usarParcTerc));
                    }
                }

                // The batch is sent only when at least one item was built. If every product was
                // skipped, the header is still kept and confirmed with no items.
                if (!itensElem.getChildren().isEmpty()) {
                    BarramentoRegra.DadosBarramento dadosBarramentoItens = cacHelper.incluirAlterarItem(nuNota, this.ctx, itensElem, true);
                    dadosBarramento.addMensagem(dadosBarramentoItens.getMensagens());
                    this.addLiberacaoSolicitada(dadosBarramento, dadosBarramentoItens.getLiberacoesSolicitadas());
                    dadosBarramento.addImpressaoSolicitada(dadosBarramentoItens.getImpressoesSolicitadas());
                }

                // Confirmation comes after the item batch, so the items are part of what the
                // confirmation rules see.
                this.confirmarNota(dadosBarramento, operacaoEstoqueVO, this.taskInstanceVO, nuNota);
                return nuNota;
            }
        }
    }

    /**
     * Builds the XML for one item of a criarNota note. SEQUENCIA is sent empty, while production
     * notes number their items explicitly. codEmp is the header's origin company, not the
     * constructor's.
     */
    private Element geraNovoItemNota(BigDecimal nuNota, OperacoesEstoqueAtividade.ItemNotaBean mpBean, BigDecimal codlocal, BigDecimal codlocaldest, BigDecimal codEmp, DynamicVO tipoOperacaoVO, String tipmov, String usoProd, boolean usarParcTerceiro) throws Exception {
        // A session property keyed by product code is set to "true" for each item built. It is not
        // cleared here.
        JapeSession.putProperty(String.format("central.notas.pode.efetivar_%s", mpBean.produto.getCodProd()), "true");
        Element itemElem = new Element("item");
        itemElem.addContent((new Element("NUNOTA")).setText(nuNota.toString()));
        itemElem.addContent((new Element("SEQUENCIA")).setText((String)null));
        itemElem.addContent((new Element("CODPROD")).setText(mpBean.produto.getCodProd().toString()));
        itemElem.addContent((new Element("CODEMP")).setText(codEmp.toString()));
        itemElem.addContent((new Element("PENDENTE")).setText(tipoOperacaoVO.asString("PENDENTE")));
        // Choosing the stock sign: a material ("M") uses ATUALESTMP as is unless it equals the
        // reservation value; every other case maps ATUALEST. Example: "M" with ATUALESTMP 1 gives
        // "1". "M" with ATUALESTMP 2 and ATUALEST "B" gives "-1". ATUALEST "R" gives an empty
        // value, "E" gives "1", and anything else gives "0".
        if ("M".equals(usoProd) && ATUALIZA_ESTOQUE_MP_RESERVA != tipoOperacaoVO.asInt("ATUALESTMP")) {
            itemElem.addContent((new Element("ATUALESTOQUE")).setText(String.valueOf(tipoOperacaoVO.asInt("ATUALESTMP"))));
        } else if ("B".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            itemElem.addContent((new Element("ATUALESTOQUE")).setText("-1"));
        } else if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            itemElem.addContent((new Element("ATUALESTOQUE")).setText((String)null));
        } else if ("E".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            itemElem.addContent((new Element("ATUALESTOQUE")).setText("1"));
        } else {
            itemElem.addContent((new Element("ATUALESTOQUE")).setText("0"));
        }

        itemElem.addContent((new Element("STATUSNOTA")).setText("P"));
        itemElem.addContent((new Element("VLRSUBST")).setText("0"));
        itemElem.addContent((new Element("USOPROD")).setText(usoProd));
        itemElem.addContent((new Element("PERCDESC")).setText("0"));
        itemElem.addContent((new Element("VLRDESC")).setText("0"));
        itemElem.addContent((new Element("CODVOL")).setText(mpBean.codvol.toString()));
        itemElem.addContent((new Element("CONTROLE")).setText(mpBean.produto.getControle()));
        itemElem.addContent((new Element("QTDNEG")).setText(mpBean.qtdneg.toString()));
        // A null origin location is sent as "0".
        itemElem.addContent((new Element("CODLOCALORIG")).setText(codlocal != null ? codlocal.toString() : "0"));
        DynamicVO produtoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{mpBean.produto.getCodProd().toString()});
        // Products that use lot status take the operation type's STATUSBAIXAEST; all others are
        // sent with "N".
        if ("S".equals(produtoVO.asString("USASTATUSLOTE"))) {
            itemElem.addContent((new Element("STATUSLOTE")).setText(tipoOperacaoVO.asString("STATUSBAIXAEST")));
        } else {
            itemElem.addContent((new Element("STATUSLOTE")).setText("N"));
        }

        // Third-party stock fields are written only when the order ran at a third party and the
        // operation opts in. TERCEIROS "S" is added unless ATUALESTTERC is "N".
        if (this.executadaEmTerceiro && usarParcTerceiro) {
            String atualEstTerc = tipoOperacaoVO.asString("ATUALESTTERC");
            itemElem.addContent((new Element("ATUALESTTERC")).setText(atualEstTerc));
            if (!"N".equals(atualEstTerc)) {
                itemElem.addContent((new Element("TERCEIROS")).setText("S"));
            }
        }

        // Destination location and destination control are sent only for transfers. codlocaldest
        // comes from resolverLocalDestino, which returns zero rather than null.
        if (NOTA_TRANSFERENCIA.equals(tipmov)) {
            itemElem.addContent((new Element("CODLOCALDEST")).setText(codlocaldest.toString()));
            itemElem.addContent((new Element("CONTROLEDEST")).setText(mpBean.produto.getControle()));
        }

        return itemElem;
    }

    /**
     * Builds a production note. Each ResumoPA yields one finished-product item followed by its
     * material, CIP tariff and service items, numbered one after another and each linked to the PA
     * item. The whole set is saved in one batch; a callback writes off reservations for the
     * flagged materials after they are saved. The note is then optionally confirmed, and lot dates
     * are updated unless the process is a disassembly or isRefugo is true.
     */
    public BigDecimal criarNotaProducao(BarramentoRegra.DadosBarramento dadosBarramento, Collection<ResumoPA> listaResumoPA, DynamicVO operacaoEstoqueVO, String tipmov, BigDecimal idproc, boolean isRefugo) throws Exception {
        // Only movement type "F" is accepted here; every other type must go through criarNota.
        if (!NOTA_PRODUCAO.equals(tipmov)) {
            throw new Exception("tipmov deve ser do tipo \"F - Produção\".");
        } else {
            JapeSession.putProperty("mgeprod.is.nota.processo.produtivo", true);
            boolean usarParcTerceiro = "S".equals(operacaoEstoqueVO.asString("USARPARCTERC"));
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            // idproc names the production process definition, while this.idiproc is the order
            // instance; both are needed by the lookups below.
            DynamicVO processoProdutivoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[]{idproc});
            DynamicVO cabNotaProducaoVO = this.getCabecalhoNotaModeloVO(operacaoEstoqueVO, tipmov);
            DynamicVO topVO = ComercialUtils.getTipoOperacao(cabNotaProducaoVO.asBigDecimal("CODTIPOPER"));
            // When the operation type sets BASENUMERACAO "S", the note number is the order
            // instance id.
            if ("S".equals(topVO.asString("BASENUMERACAO"))) {
                cabNotaProducaoVO.setProperty("NUMNOTA", this.idiproc);
            }

            // Used as a set of material product codes whose stock is left unmoved at insertion
            // because a reservation order exists. All keys are added while the XML is built,
            // before the batch save that fires the callback.
            final Map<String, BigDecimal> mpsReservamEstoque = new HashMap();
            CACHelper cacHelper = new CACHelper();
            // Itens de MP com pedido de reserva têm a reserva baixada após serem gravados
            cacHelper.setItemNotaCallBack(new CACHelper.ItemNotaCallBack() {
                public void afterSave(PrePersistEntityState itemState) throws Exception {
                    DynamicVO itemVO = (DynamicVO)itemState.getEntity().getValueObject();
                    // Matching is by product code only, so every saved item with that code,
                    // including each lot-split copy, triggers a reservation write-off.
                    String chave = itemVO.asBigDecimal("CODPROD").toString();
                    if (mpsReservamEstoque.containsKey(chave)) {
                        GeradorNotasOperacoesEstoqueHelper.this.baixaReservaMPs(dadosBarramento, itemVO, GeradorNotasOperacoesEstoqueHelper.this.idiproc, topVO);
                    }

                }
            });
            // The callback is registered before the header save, so it is in place when the item
            // batch is saved on this same CACHelper.
            BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(this.ctx, PrePersistEntityState.build(entityFacade, "CabecalhoNota", cabNotaProducaoVO, (EntityPrimaryKey)null, (EntityPrimaryKey)null));
            dadosBarramento.addMensagem(bRegrasCab.getMensagens());
            this.addLiberacaoSolicitada(dadosBarramento, bRegrasCab.getLiberacoesSolicitadas());
            dadosBarramento.addImpressaoSolicitada(bRegrasCab.getImpressoesSolicitadas());
            dadosBarramento.addPKEnvolvida((EntityPrimaryKey)bRegrasCab.getState().getEntity().getPrimaryKey());
            DynamicVO cabVO = (DynamicVO)bRegrasCab.getState().getEntity().getValueObject();
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            Element itensElem = new Element("itens");
            boolean isAdiarAtualizacaoEstoque = topVO.asBoolean("ADIARATUALEST");
            // One counter numbers every item of the note. Example: PA at 1, its two materials at 2
            // and 3, one tariff at 4, one service at 5, and the next PA starts at 6.
            int seq = 1;
            boolean isProcessoDesmonte = processoProdutivoVO.asBoolean("PROCDESMONTE");
            EntityDAO dao = entityFacade.getDAOInstance("ItemNota");
            // The column size of CONTROLE is read from the ItemNota mapping and used to cut lot
            // numbers that are too long.
            EntityPropertyDescriptor descriptorCampoControle = (EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get("CONTROLE");
            Iterator itreResumoPA = listaResumoPA.iterator();

            while(itreResumoPA.hasNext()) {
                ResumoPA resumoPA = (ResumoPA)itreResumoPA.next();
                OperacoesEstoqueAtividade.PABean pa = resumoPA.getPABean();
                // The FCP variation of each PA is sent as the PA's VARIACAOFCP and VLRIPI, and as
                // VARIACAOFCP on its materials and tariffs.
                BigDecimal variacaoFCP = this.getVariacaoFCP(pa, operacaoEstoqueVO.asBigDecimal("IDEFX"));
                int sequenciaPA = seq;
                // Stores where the PA item sits, so atualizarDataValidade can reload that item
                // after the save.
                resumoPA.setSequenciaNaNotaProducao(BigDecimal.valueOf((long)sequenciaPA));
                DynamicVO produtoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{pa.codProdPA});
                // The PA's stock sign is 0 when the operation type defers stock update, -1 for
                // ATUALEST "B", 1 for "E", and 0 for any other value.
                int atualizaEstoque = 0;
                if (!topVO.asBoolean("ADIARATUALEST")) {
                    if ("B".equals(topVO.asString("ATUALEST"))) {
                        atualizaEstoque = -1;
                    } else if ("E".equals(topVO.asString("ATUALEST"))) {
                        atualizaEstoque = 1;
                    }
                }

                String controle = pa.controle;
                // For lot-controlled PAs (TIPCONTEST "L") the control becomes the NROLOTE planned
                // for this order, cut to the column size. Example: a column of 10 and a
                // 12-character lot keep the first 10. An empty NROLOTE keeps pa.controle.
                if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
                    DynamicVO produtoAcabadoVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[]{this.idiproc, pa.codProdPA, ComercialUtils.trimControleEstoque(pa.controle)});
                    String nroLote = produtoAcabadoVO.asString("NROLOTE");
                    int tamanhoCampoControle = descriptorCampoControle.getColumnMetadata().getColumnSize();
                    if (StringUtils.isNotEmpty(nroLote)) {
                        controle = nroLote.length() > tamanhoCampoControle ? nroLote.substring(0, tamanhoCampoControle) : nroLote;
                    }
                }

                Element itemElem = new Element("item");
                itemElem.addContent((new Element("NUNOTA")).setText((String)null));
                itemElem.addContent((new Element("SEQUENCIA")).setText(String.valueOf(sequenciaPA)));
                itemElem.addContent((new Element("CODPROD")).setText(pa.codProdPA.toString()));
                itemElem.addContent((new Element("CODVOL")).setText(produtoVO.asString("CODVOL")));
                itemElem.addContent((new Element("CONTROLE")).setText(controle));
                BigDecimal codLocalOrigPA = BigDecimal.ZERO;
                // The PA's origin location is resolved only for products that use locations, and
                // buscarLocalOperacaoEstoque throws when none can be found. Other products are
                // sent with location 0.
                if (produtoVO.asBoolean("USALOCAL")) {
                    BigDecimal codigoWorkCenter = this.taskInstanceVO.asBigDecimalOrZero("CODWCP");
                    codLocalOrigPA = buscarLocalOperacaoEstoque(operacaoEstoqueVO, processoProdutivoVO, codigoWorkCenter);
                }

                itemElem.addContent((new Element("CODLOCALORIG")).setText(codLocalOrigPA.toString()));
                itemElem.addContent((new Element("VARIACAOFCP")).setText(variacaoFCP.toString()));
                itemElem.addContent((new Element("VLRIPI")).setText(variacaoFCP.toString()));
                itemElem.addContent((new Element("QTDNEG")).setText(pa.qtdBase.toString()));
                itemElem.addContent((new Element("OBSERVACAO")).setText(""));
                itemElem.addContent((new Element("ATUALESTOQUE")).setText(String.valueOf(atualizaEstoque)));
                itemElem.addContent((new Element("PENDENTE")).setText(topVO.asString("PENDENTE")));
                itemElem.addContent((new Element("CODEMP")).setText(String.valueOf(cabVO.asBigDecimal("CODEMP"))));
                itemElem.addContent((new Element("STATUSNOTA")).setText("P"));
                // PA items never reserve and never move third-party stock, whatever the operation
                // says.
                itemElem.addContent((new Element("RESERVA")).setText("N"));
                itemElem.addContent((new Element("ATUALESTTERC")).setText("N"));
                itemElem.addContent((new Element("TERCEIROS")).setText("N"));
                itemElem.addContent((new Element("DESVIOPADRAO")).setText("0"));
                itemElem.addContent((new Element("DESVIOPADRAOINF")).setText("0"));
                itemElem.addContent((new Element("PERCDESC")).setText("0"));
                itemElem.addContent((new Element("VLRDESC")).setText("0"));
                itemElem.addContent((new Element("STATUSLOTE")).setText(EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST"))));
                itemElem.addContent((new Element("USOPROD")).setText("V"));
                itensElem.addContent(itemElem);
                ++seq;
                // The PA's materials are regrouped by the agrupador, and the grouped beans are the
                // ones turned into items.
                AgrupadorMateriasPrimasPorProdutoAcabado agrupador = new AgrupadorMateriasPrimasPorProdutoAcabado(resumoPA.getMateriais());
                Collection<OperacoesEstoqueAtividade.MPBean> listaMPsAgrupadas = agrupador.agruparListaMPCodVol();
                Iterator itMPs = listaMPsAgrupadas.iterator();

                while(itMPs.hasNext()) {
                    OperacoesEstoqueAtividade.MPBean mp = (OperacoesEstoqueAtividade.MPBean)itMPs.next();
                    Element mpElem = new Element("item");
                    JapeSession.putProperty(String.format("central.notas.pode.efetivar_%s", mp.produto.getCodProd()), "true");
                    mpElem.addContent((new Element("NUNOTA")).setText((String)null));
                    mpElem.addContent((new Element("SEQUENCIA")).setText(String.valueOf(seq)));
                    mpElem.addContent((new Element("CODPROD")).setText(mp.produto.getCodProd().toString()));
                    mpElem.addContent((new Element("CODEMP")).setText(String.valueOf(cabVO.asBigDecimal("CODEMP"))));
                    mpElem.addContent((new Element("PENDENTE")).setText(topVO.asString("PENDENTE")));
                    mpElem.addContent((new Element("STATUSNOTA")).setText("P"));
                    mpElem.addContent((new Element("VLRSUBST")).setText("0"));
                    mpElem.addContent((new Element("USOPROD")).setText("M"));
                    // Starts from the operation type's ATUALESTTERC, which the third-party branch
                    // below may overwrite on the same element.
                    mpElem.addContent((new Element("ATUALESTTERC")).setText(topVO.asString("ATUALESTTERC")));
                    mpElem.addContent((new Element("PERCDESC")).setText("0"));
                    mpElem.addContent((new Element("VLRDESC")).setText("0"));
                    mpElem.addContent((new Element("CONTROLE")).setText(mp.produto.getControle()));
                    mpElem.addContent((new Element("VARIACAOFCP")).setText(variacaoFCP.toString()));
                    DynamicVO matPrimaVO;
                    if (this.executadaEmTerceiro && usarParcTerceiro) {
                        String atualEstTerc = topVO.asString("ATUALESTTERC");
                        mpElem.getChild("ATUALESTTERC").setText(atualEstTerc);
                        if (!"N".equals(atualEstTerc)) {
                            mpElem.addContent((new Element("TERCEIROS")).setText("S"));
                        }
                    }

                    matPrimaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{mp.produto.getCodProd()});
                    mpElem.addContent((new Element("CODVOL")).setText(mp.codvol));
                    mpElem.addContent((new Element("QTDNEG")).setText(mp.qtdmistura.toString()));
                    mpElem.addContent((new Element("QTDCONFERIDA")).setText(mp.qtdmistura.toString()));
                    mpElem.addContent((new Element("QTDFORMULA")).setText(mp.qtdmistura.toString()));
                    // Reservation is requested only when the type uses the reservation value and
                    // stock update is not deferred.
                    mpElem.addContent((new Element("RESERVA")).setText(topVO.asInt("ATUALESTMP") == ATUALIZA_ESTOQUE_MP_RESERVA && !isAdiarAtualizacaoEstoque ? "S" : "N"));
                    mpElem.addContent((new Element("BASESUBSTIT")).setText(mp.qtdmistura.toString()));
                    if ("S".equals(matPrimaVO.asString("USALOCAL"))) {
                        // Uses the bean's own location, not the one resolved for the PA.
                        mpElem.addContent((new Element("CODLOCALORIG")).setText(mp.codlocalorig.toString()));
                    } else {
                        mpElem.addContent((new Element("CODLOCALORIG")).setText("0"));
                    }

                    // Product and control are read back from the element just built and used for
                    // the reservation-order query.
                    BigDecimal codProdMP = XMLUtils.getContentChildAsBigDecimal(mpElem, "CODPROD");
                    String controleMP = XMLUtils.getContentChildAsString(mpElem, "CONTROLE");
                    boolean baixaReservaEstoque = this.mpTemPedidoReservaEstoque(codProdMP, controleMP, this.idiproc);
                    mpElem.addContent((new Element("VLRDESCBONIF")).setText("1"));
                    // Stock sign of a material, step by step: deferred update gives 0. The
                    // reservation value gives 1. Otherwise, an existing reservation order gives 0
                    // and records the product so the callback writes off the reservation.
                    // Otherwise ATUALESTMP is used as is. A disassembly then negates consumed
                    // materials (1 becomes -1), and USOPROD "3" forces 0 last of all.
                    int topAtualEstMp = topVO.asInt("ATUALESTMP");
                    if (isAdiarAtualizacaoEstoque) {
                        topAtualEstMp = 0;
                    } else if (topAtualEstMp == ATUALIZA_ESTOQUE_MP_RESERVA) {
                        topAtualEstMp = 1;
                    } else if (baixaReservaEstoque) {
                        topAtualEstMp = 0;
                        mpsReservamEstoque.put(codProdMP.toString(), null);
                    }

                    if (isProcessoDesmonte && MATERIAL_CONSUMIDO.equals(mp.tipoUso)) {
                        topAtualEstMp *= -1;
                    }

                    if ("3".equals(matPrimaVO.asString("USOPROD"))) {
                        topAtualEstMp = 0;
                    }

                    mpElem.addContent((new Element("ATUALESTOQUE")).setText(String.valueOf(topAtualEstMp)));
                    mpElem.addContent((new Element("STATUSLOTE")).setText("N"));
                    // A lot-controlled material with a blank control cannot be sent as one item.
                    // In a disassembly that is an error; otherwise the quantity is split across
                    // available lots by explodirMPPorLote. continue skips the single-item path
                    // below.
                    if (" ".equals(ComercialUtils.trimControleEstoque(mp.produto.getControle())) && "L".equals(matPrimaVO.asString("TIPCONTEST"))) {
                        if (isProcessoDesmonte) {
                            throw new Exception(String.format("Em OP do tipo desmonte o apontamento de lote em materiais com controle adicional igual à lote é obrigatório, então aponte um lote para o produto '%s - %s'.", mp.produto.getCodProd(), matPrimaVO.asString("DESCRPROD")));
                        }

                        Collection<Element> lstMpPorLoteDesmenbradoElem = this.explodirMPPorLote(mpElem, topVO.asString("STATUSBAIXAEST"));
                        Iterator itMpPorLote = lstMpPorLoteDesmenbradoElem.iterator();

                        while(itMpPorLote.hasNext()) {
                            Element mpPorLoteElem = (Element)itMpPorLote.next();
                            // Post-increment gives each copy the next number and leaves seq at the
                            // next free value. Each copy is linked to the PA separately.
                            mpPorLoteElem.getChild("SEQUENCIA").setText(String.valueOf(seq++));
                            this.registraTGFVARItemMP(nuNota, BigDecimal.valueOf((long)sequenciaPA), mpPorLoteElem);
                            itensElem.addContent(mpPorLoteElem);
                        }
                        continue;
                    }

                    // For lot-status products with an explicit control, the status comes from the
                    // stock row (company, product, location, control, partner 0, type "P"). If
                    // that row is missing, the "N" set above is kept.
                    if ("S".equals(matPrimaVO.asString("USASTATUSLOTE")) && !" ".equals(ComercialUtils.trimControleEstoque(mp.produto.getControle()))) {
                        try {
                            DynamicVO mpEstVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Estoque", new Object[]{cabVO.asBigDecimal("CODEMP"), mp.produto.getCodProd(), mp.codlocalorig, mp.produto.getControle(), BigDecimal.ZERO, "P"});
                            mpElem.getChild("STATUSLOTE").setText(mpEstVO.asString("STATUSLOTE"));
                        } catch (ObjectNotFoundException ignored) {
                        }
                    }

                    itensElem.addContent(mpElem);
                    // The link is created right away, before the item batch is saved, using the
                    // sequence already written in the element.
                    this.registraTGFVARItemMP(nuNota, BigDecimal.valueOf((long)sequenciaPA), mpElem);
                    ++seq;
                }

                // One item per CIP tariff of the PA; seq advances in the loop header.
                for(Iterator itTarifas = resumoPA.getTarifasCIP().iterator(); itTarifas.hasNext(); ++seq) {
                    DynamicVO tarifasCIP = (DynamicVO)itTarifas.next();
                    DynamicVO produtoTarifaVO = tarifasCIP.asDymamicVO("TarifasCIP");
                    // A tariff whose product record is missing aborts the whole note with a
                    // message naming the tariff, the PA and the process.
                    this.validaProdutoTarifa(produtoTarifaVO, tarifasCIP, processoProdutivoVO);
                    Element tarifaCIPElem = new Element("item");
                    tarifaCIPElem.addContent((new Element("NUNOTA")).setText((String)null));
                    tarifaCIPElem.addContent((new Element("SEQUENCIA")).setText(String.valueOf(seq)));
                    tarifaCIPElem.addContent((new Element("CODPROD")).setText(produtoTarifaVO.asBigDecimal("CODPROD").toString()));
                    tarifaCIPElem.addContent((new Element("CODEMP")).setText(String.valueOf(cabVO.asBigDecimal("CODEMP"))));
                    tarifaCIPElem.addContent((new Element("PENDENTE")).setText(topVO.asString("PENDENTE")));
                    tarifaCIPElem.addContent((new Element("STATUSNOTA")).setText("P"));
                    tarifaCIPElem.addContent((new Element("VLRSUBST")).setText("0"));
                    tarifaCIPElem.addContent((new Element("USOPROD")).setText("M"));
                    tarifaCIPElem.addContent((new Element("ATUALESTTERC")).setText(topVO.asString("ATUALESTTERC")));
                    tarifaCIPElem.addContent((new Element("PERCDESC")).setText("0"));
                    tarifaCIPElem.addContent((new Element("VLRDESC")).setText("0"));
                    tarifaCIPElem.addContent((new Element("CODVOL")).setText(produtoTarifaVO.asString("CODVOL")));
                    tarifaCIPElem.addContent((new Element("VARIACAOFCP")).setText(variacaoFCP.toString()));
                    tarifaCIPElem.addContent((new Element("CODLOCALORIG")).setText("0"));
                    // Tariff quantity is the PA base quantity times the tariff's QTD. Example: 50
                    // × 0.2 = 10.0. A missing QTD counts as zero.
                    String qtd = pa.qtdBase.multiply(tarifasCIP.asBigDecimalOrZero("QTD")).toString();
                    tarifaCIPElem.addContent((new Element("QTDNEG")).setText(qtd));
                    tarifaCIPElem.addContent((new Element("QTDCONFERIDA")).setText(qtd));
                    tarifaCIPElem.addContent((new Element("BASESUBSTIT")).setText(qtd));
                    tarifaCIPElem.addContent((new Element("VLRDESCBONIF")).setText("0"));
                    // Tariffs and services are always sent with ATUALESTOQUE "0", so they never
                    // move stock.
                    tarifaCIPElem.addContent((new Element("ATUALESTOQUE")).setText("0"));
                    itensElem.addContent(tarifaCIPElem);
                    this.registraTGFVARItemMP(nuNota, BigDecimal.valueOf((long)sequenciaPA), tarifaCIPElem);
                }

                // Services are regrouped like materials and go in as USOPROD "S" items linked to
                // the PA.
                AgrupadorServicosRWCPorUnidade agrupadorServico = new AgrupadorServicosRWCPorUnidade(resumoPA.getServicosRWC());
                Collection<OperacoesEstoqueAtividade.ServicoRWCBean> listaServicosRWCAgrupadas = agrupadorServico.agruparListaServicoCodVol();
                Iterator itServicos = listaServicosRWCAgrupadas.iterator();

                while(itServicos.hasNext()) {
                    OperacoesEstoqueAtividade.ServicoRWCBean servicoRWC = (OperacoesEstoqueAtividade.ServicoRWCBean)itServicos.next();
                    Element servicoRWCElem = new Element("item");
                    servicoRWCElem.addContent((new Element("NUNOTA")).setText((String)null));
                    servicoRWCElem.addContent((new Element("SEQUENCIA")).setText(String.valueOf(seq)));
                    servicoRWCElem.addContent((new Element("CODPROD")).setText(servicoRWC.produto.getCodProd().toString()));
                    servicoRWCElem.addContent((new Element("CODEMP")).setText(String.valueOf(cabVO.asBigDecimal("CODEMP"))));
                    servicoRWCElem.addContent((new Element("PENDENTE")).setText(topVO.asString("PENDENTE")));
                    servicoRWCElem.addContent((new Element("STATUSNOTA")).setText("P"));
                    servicoRWCElem.addContent((new Element("VLRSUBST")).setText("0"));
                    servicoRWCElem.addContent((new Element("USOPROD")).setText("S"));
                    servicoRWCElem.addContent((new Element("PERCDESC")).setText("0"));
                    servicoRWCElem.addContent((new Element("VLRDESC")).setText("0"));
                    servicoRWCElem.addContent((new Element("CONTROLE")).setText(servicoRWC.produto.getControle()));
                    servicoRWCElem.addContent((new Element("CODVOL")).setText(servicoRWC.codvol));
                    servicoRWCElem.addContent((new Element("QTDNEG")).setText(servicoRWC.qtd.toString()));
                    servicoRWCElem.addContent((new Element("ATUALESTOQUE")).setText("0"));
                    itensElem.addContent(servicoRWCElem);
                    this.registraTGFVARItemMP(nuNota, BigDecimal.valueOf((long)sequenciaPA), servicoRWCElem);
                    ++seq;
                }
            }

            // The single batch save runs the item rules. The reservation callback fires from
            // inside this call, once for each saved item.
            if (!itensElem.getChildren().isEmpty()) {
                BarramentoRegra.DadosBarramento dadosBarramentoItens = cacHelper.incluirAlterarItem(nuNota, this.ctx, itensElem, true);
                dadosBarramento.addMensagem(dadosBarramentoItens.getMensagens());
                this.addLiberacaoSolicitada(dadosBarramento, dadosBarramentoItens.getLiberacoesSolicitadas());
                dadosBarramento.addImpressaoSolicitada(dadosBarramentoItens.getImpressoesSolicitadas());
            }

            // Lot dates are set only after confirmation. Disassembly and refuse notes leave the
            // lots untouched.
            this.confirmarNota(dadosBarramento, operacaoEstoqueVO, this.taskInstanceVO, nuNota);
            if (!isProcessoDesmonte && !isRefugo) {
                this.atualizarDataValidade(listaResumoPA, nuNota, this.idiproc, idproc);
            }

            return nuNota;
        }
    }

    /**
     * Fallback chain for where a produced item enters stock: the operation's CODLOCALDESTPERDA,
     * then its CODLOCALORIG, then the work center's CODLOCALWC, then the process
     * CODLOCALMANUFATURA. Example: the first two are zero and work center 7 has CODLOCALWC 0, so
     * the manufacturing location 30 is used. All zero throws. idWorkCenterAtividade must be
     * non-null; zero means the task has no work center.
     */
    public static BigDecimal buscarLocalOperacaoEstoque(DynamicVO operacaoEstoqueVO, DynamicVO processoProdutivoVO, BigDecimal idWorkCenterAtividade) throws Exception {
        BigDecimal codLocalOrigPA = operacaoEstoqueVO.asBigDecimalOrZero("CODLOCALDESTPERDA");
        if (codLocalOrigPA.equals(BigDecimal.ZERO)) {
            codLocalOrigPA = operacaoEstoqueVO.asBigDecimalOrZero("CODLOCALORIG");
        }

        if (codLocalOrigPA.equals(BigDecimal.ZERO)) {
            // The work center is looked up only for a non-zero id.
            if (!idWorkCenterAtividade.equals(BigDecimal.ZERO)) {
                DynamicVO workCenterVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("WorkCenter", new Object[]{idWorkCenterAtividade});
                codLocalOrigPA = workCenterVO.asBigDecimalOrZero("CODLOCALWC");
            }

            if (codLocalOrigPA.equals(BigDecimal.ZERO)) {
                codLocalOrigPA = processoProdutivoVO.asBigDecimalOrZero("CODLOCALMANUFATURA");
            }
        }

        if (codLocalOrigPA.equals(BigDecimal.ZERO)) {
            throw new Exception("Impossível determinar local de origem de PA para geração de nota de produção.");
        } else {
            return codLocalOrigPA;
        }
    }

    /**
     * True when the reservation-order query returns at least one row. The result set is closed in
     * every case.
     */
    private boolean mpTemPedidoReservaEstoque(BigDecimal codProdMP, String controleMP, BigDecimal idIproc) throws Exception {
        ResultSet rsetBuscaItensBaixaReservaMPs = null;

        boolean temPedidoReserva;
        try {
            rsetBuscaItensBaixaReservaMPs = this.getRsetBuscaItensBaixaReservaMPs(codProdMP, controleMP, idIproc);
            temPedidoReserva = rsetBuscaItensBaixaReservaMPs.next();
        } finally {
            JdbcUtils.closeResultSet(rsetBuscaItensBaixaReservaMPs);
        }

        return temPedidoReserva;
    }

    /**
     * Binds product, control and order instance on the shared query. Lot-controlled products are
     * searched with "*" in place of a specific control.
     */
    private ResultSet getRsetBuscaItensBaixaReservaMPs(BigDecimal codProdMP, String controleMP, BigDecimal idIproc) throws Exception {
        if (this.queBuscaItensBaixaReservaMPs == null) {
            this.queBuscaItensBaixaReservaMPs = new NativeSql(this.jdbc, this.getClass(), "GeradorNotasOperacoesEstoqueHelper_queBuscaItensBaixaReservaMPs.sql");
            this.queBuscaItensBaixaReservaMPs.setReuseStatements(true);
        }

        DynamicVO produtoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdMP);
        String controle = ComercialUtils.trimControleEstoque(controleMP);
        controle = "L".equals(produtoVO.asString("TIPCONTEST")) ? "*" : controle;
        this.queBuscaItensBaixaReservaMPs.setNamedParameter("CODPROD", codProdMP);
        this.queBuscaItensBaixaReservaMPs.setNamedParameter("CONTROLE", controle);
        this.queBuscaItensBaixaReservaMPs.setNamedParameter("IDIPROC", idIproc);
        return this.queBuscaItensBaixaReservaMPs.executeQuery();
    }

    /**
     * Runs from the item callback once an item flagged for reservation has been saved. It writes
     * off the reservation for the item, validates stock with the note's status and the operation
     * type, and merges any approval requests. Finally it sets the saved item's ATUALESTOQUE to -1,
     * since the item was inserted with 0.
     */
    private void baixaReservaMPs(BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO itemVO, BigDecimal idIproc, DynamicVO topVO) throws Exception {
        EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
        estoqueHelpper.baixaReservaMPs(itemVO, idIproc);
        // Read on every call and passed to stock validation unchanged.
        boolean paramAceitaComSenha = MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha");
        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), paramAceitaComSenha, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, cabVO.asString("STATUSNOTA"));
        // Marked as not a transfer between locations before validating.
        params.setTransferenciaDeLocais(false);
        Collection<LiberacaoSolicitada> liberacoes = new ArrayList();
        Collection<String> mensagens = new ArrayList();
        estoqueHelpper.validarEstoque(params, liberacoes, mensagens, (PrePersistEntityState)null);
        if (!liberacoes.isEmpty()) {
            this.addLiberacaoSolicitada(dadosBarramento, liberacoes);
        }

        // The item is reloaded by note and sequence and written back, so the sign change goes to
        // the persisted entity rather than to the callback's VO.
        PersistentLocalEntity itemNotaEntity = this.entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
        DynamicVO itemNotaVO = (DynamicVO)itemNotaEntity.getValueObject();
        itemNotaVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
        itemNotaEntity.setValueObject((EntityVO)itemNotaVO);
    }

    // Vincula o item (MP, tarifa ou serviço) ao item do PA na própria nota
    private void registraTGFVARItemMP(BigDecimal nuNota, BigDecimal seqPA, Element itemMPElem) throws Exception {
        // The same note is both origin and target. SEQUENCIA is the linked item and SEQUENCIAORIG
        // the PA, so a material at 3 under a PA at 1 gives the pair (note, 3) → (note, 1).
        DynamicVO ligacaoVO = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        ligacaoVO.setProperty("NUNOTA", nuNota);
        ligacaoVO.setProperty("NUNOTAORIG", nuNota);
        ligacaoVO.setProperty("SEQUENCIA", XMLUtils.getContentChildAsBigDecimal(itemMPElem, "SEQUENCIA"));
        ligacaoVO.setProperty("SEQUENCIAORIG", seqPA);
        this.entityFacade.createEntity("CompraVendavariosPedido", (EntityVO)ligacaoVO);
    }

    // Distribui a quantidade da MP entre os lotes disponíveis, dos que vencem primeiro em diante
    private Collection<Element> explodirMPPorLote(Element itemMpElem, String statusLote) throws Exception {
        // Each copy is a clone of the original element with its own quantity, control and lot
        // status, so all other fields carry over.
        Collection<Element> result = new ArrayList();
        BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(itemMpElem, "CODPROD");
        BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(itemMpElem, "CODEMP");
        BigDecimal codLocalOrig = XMLUtils.getContentChildAsBigDecimal(itemMpElem, "CODLOCALORIG");
        BigDecimal qtdRestante = XMLUtils.getContentChildAsBigDecimal(itemMpElem, "QTDNEG");
        String codVol = XMLUtils.getContentChildAsString(itemMpElem, "CODVOL");
        String controleMP = XMLUtils.getContentChildAsString(itemMpElem, "CONTROLE");
        DynamicVO prodVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
        // When the item's unit differs from the product's base unit, the needed quantity is
        // converted to the base unit so it can be compared with stock. Each allocated slice is
        // converted back to the item's unit.
        boolean volumeAlternativo = false;
        if (!codVol.equals(prodVO.asString("CODVOL"))) {
            qtdRestante = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdRestante, controleMP, codVol, prodVO.asString("CODVOL"));
            volumeAlternativo = true;
        }

        List<Object> params = new ArrayList();
        // Candidate lots must have positive free stock (stock minus reserved) at this company and
        // location, partner 0, type "P", a non-blank control, and no expiry or an expiry of today
        // or later. Their status must match the operation's when the product uses lot status;
        // otherwise any non-null status is accepted.
        String where = "(this.ESTOQUE - this.RESERVADO) > 0 AND this.CODPROD = ? AND";
        params.add(codProd);
        where = where + " (this.CODLOCAL = ?) AND";
        params.add(codLocalOrig);
        where = where + " this.CODPARC = 0 AND this.TIPO = 'P' AND";
        where = where + " this.CONTROLE <> ' ' AND";
        where = where + " this.CODEMP = ? AND";
        params.add(codEmp);
        where = where + " ((Produto->USASTATUSLOTE = 'N' AND this.STATUSLOTE IS NOT NULL) OR this.STATUSLOTE = ? ) AND";
        params.add(statusLote);
        where = where + " (this.DTVAL IS NULL OR this.DTVAL >= ?)";
        params.add(new Timestamp(TimeUtils.getToday()));
        FinderWrapper finderLote = new FinderWrapper("Estoque", where, params.toArray());
        // No result cap, and the order is by expiry then control, so lots that expire first are
        // consumed first.
        finderLote.setMaxResults(-1);
        finderLote.setOrderBy("this.DTVAL, this.CONTROLE");
        List<DynamicVO> estoques = (List)this.entityFacade.findByDynamicFinderAsVO(finderLote);
        Iterator<DynamicVO> estoqueIte = estoques.iterator();

        // Greedy allocation: each lot gives the smaller of its free stock and what is still
        // needed. Example: 10 needed, lot A with 6 free and lot B with 8 free gives items of 6 and
        // 4.
        while(estoqueIte.hasNext() && qtdRestante.doubleValue() > 0.0) {
            DynamicVO estoqueVO = (DynamicVO)estoqueIte.next();
            BigDecimal qtdDisponivel = estoqueVO.asBigDecimalOrZero("ESTOQUE").subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
            BigDecimal qtdNeg = qtdDisponivel.doubleValue() <= qtdRestante.doubleValue() ? qtdDisponivel : qtdRestante;
            BigDecimal qtdNegItem = qtdNeg;
            Element novoItem = (Element)itemMpElem.clone();
            if (volumeAlternativo) {
                qtdNegItem = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdNeg, controleMP, prodVO.asString("CODVOL"), codVol);
            }

            novoItem.getChild("QTDNEG").setText(qtdNegItem.toString());
            novoItem.getChild("CONTROLE").setText(estoqueVO.asString("CONTROLE"));
            novoItem.getChild("STATUSLOTE").setText(estoqueVO.asString("STATUSLOTE"));
            result.add(novoItem);
            qtdRestante = qtdRestante.subtract(qtdNeg);
        }

        // Any remainder means stock is short. The method throws instead of returning a partial
        // split.
        if (qtdRestante.doubleValue() > 0.0) {
            throw new Exception(String.format("Não foi possível obter o estoque necessário da Máteria-prima %s - %s no Local %s.", prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD"), codLocalOrig));
        } else {
            return result;
        }
    }

    /**
     * Sets validity and manufacturing dates on the order's planned finished products and on the
     * stock lots of the PA items. It requires each ResumoPA's sequenciaNaNotaProducao to point to
     * an item of nuNota, which criarNotaProducao records. Planned dates already present are
     * reused; missing ones are derived from BASCALCDTVAL.
     */
    public void atualizarDataValidade(Collection<ResumoPA> listaResumoPA, BigDecimal nuNota, BigDecimal idiproc, BigDecimal idproc) throws Exception {
        NativeSql queMenorDtValidadeMPs = null;

        try {
            queMenorDtValidadeMPs = new NativeSql(this.jdbc, this.getClass(), "GeradorNotasOperacoesEstoqueHelper_queMenorDtValidadeMPs.sql");
            queMenorDtValidadeMPs.setReuseStatements(true);
            Iterator itreResumoPA = listaResumoPA.iterator();

            while(itreResumoPA.hasNext()) {
                ResumoPA resumoPA = (ResumoPA)itreResumoPA.next();
                OperacoesEstoqueAtividade.PABean pa = resumoPA.getPABean();
                // The PA item gives the company, product, location and control of the stock lot to
                // update.
                DynamicVO itemNotaProdutoPAVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, resumoPA.sequenciaNaNotaProducao});
                DynamicVO produtoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{pa.codProdPA});
                PersistentLocalEntity produtoAcabadoAProduzirEntity = this.entityFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir", new Object[]{idiproc, pa.codProdPA, ComercialUtils.trimControleEstoque(pa.controle)});
                DynamicVO produtoAcabadoAProduzirVO = (DynamicVO)produtoAcabadoAProduzirEntity.getValueObject();
                Timestamp dataValidade = produtoAcabadoAProduzirVO.asTimestamp("DTVAL");
                Timestamp dataFabricacao = produtoAcabadoAProduzirVO.asTimestamp("DTFAB");
                LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo(itemNotaProdutoPAVO.asBigDecimal("CODEMP"), itemNotaProdutoPAVO.asBigDecimal("CODPROD"), itemNotaProdutoPAVO.asBigDecimal("CODLOCALORIG"), itemNotaProdutoPAVO.asString("CONTROLE"));
                DynamicVO produtoAcabadoVO = null;
                // When no ProdutoAcabado row exists for the PA's control, the row with a blank
                // control is used instead.
                try {
                    produtoAcabadoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{idproc, pa.codProdPA, ComercialUtils.trimControleEstoque(pa.controle)});
                } catch (ObjectNotFoundException e) {
                    produtoAcabadoVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{idproc, pa.codProdPA, " "});
                }

                if (produtoVO.asBoolean("USALOTEDTVAL")) {
                    // Base "I" needs a validity date already on the planned product; without one
                    // the note fails.
                    if ("I".equals(produtoAcabadoVO.asString("BASCALCDTVAL")) && dataValidade == null) {
                        throw new Exception("Não foi possivel gerar a Data de Validade do Lote para o produto " + produtoVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + "\n" + "Verifique a configuração 'Base para cálculo da Dt.Validade' no processo produtivo.");
                    }

                    if ("F".equals(produtoAcabadoVO.asString("BASCALCDTVAL"))) {
                        if (dataValidade == null) {
                            // Base "F" computes now plus the product's PRAZOVAL through
                            // TimeUtils.add and clears the time. This happens only when no
                            // validity date was planned.
                            Timestamp dtVal = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), produtoVO.asInt("PRAZOVAL"), 5));
                            dataValidade = TimeUtils.clearTime(dtVal);
                            produtoAcabadoAProduzirVO.setProperty("DTVAL", dataValidade);
                        }
                    } else if ("M".equals(produtoAcabadoVO.asString("BASCALCDTVAL"))) {
                        // Base "M" takes the query's first column for this note and PA sequence,
                        // when it is earlier than any planned date. Example: planned 2030-06-01
                        // with an earlier result of 2030-03-15 gives 2030-03-15.
                        queMenorDtValidadeMPs.setNamedParameter("NUNOTA", nuNota);
                        queMenorDtValidadeMPs.setNamedParameter("SEQUENCIA", itemNotaProdutoPAVO.asBigDecimal("SEQUENCIA"));
                        ResultSet rsMenorDtValidadeMPs = queMenorDtValidadeMPs.executeQuery();
                        if (rsMenorDtValidadeMPs.next()) {
                            Timestamp menorDtValMPs = rsMenorDtValidadeMPs.getTimestamp(1);
                            if (menorDtValMPs != null && (dataValidade == null || menorDtValMPs.before(dataValidade))) {
                                dataValidade = menorDtValMPs;
                            }
                        }

                        // With no planned date and no result from the query, no validity can be
                        // set, and the error names the product and its control.
                        if (dataValidade == null) {
                            String controle = StringUtils.getEmptyAsNull(pa.controle);
                            throw new Exception("Não foi possível calcular a data de validade para o produto " + produtoVO.asBigDecimal("CODPROD") + (controle == null ? "" : controle) + ". Não foram encontradas MPs com data de validade.");
                        }

                        JdbcUtils.closeResultSet(rsMenorDtValidadeMPs);
                        produtoAcabadoAProduzirVO.setProperty("DTVAL", TimeUtils.clearTime(dataValidade));
                    }
                }

                if (produtoVO.asBoolean("USALOTEDTFAB")) {
                    // Base "I" also needs a planned manufacturing date. Otherwise a missing
                    // manufacturing date defaults to today without time.
                    if ("I".equals(produtoAcabadoVO.asString("BASCALCDTVAL")) && dataFabricacao == null) {
                        throw new Exception("Não foi possivel gerar a Data de Fabricação do Lote para o produto " + produtoVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + "\n" + "Verifique a configuração 'Base para cálculo da Dt.Validade' no processo produtivo.");
                    }

                    if (dataFabricacao == null) {
                        dataFabricacao = TimeUtils.clearTime(TimeUtils.getNow());
                        produtoAcabadoAProduzirVO.setProperty("DTFAB", dataFabricacao);
                    }
                }

                // The planned product is saved first, then the dates go to the stock lot. Each
                // date is written only when it is not null.
                produtoAcabadoAProduzirEntity.setValueObject((EntityVO)produtoAcabadoAProduzirVO);
                ControleLoteHelper controleLote = new ControleLoteHelper(loteInfo);
                if (dataValidade != null) {
                    controleLote.salvarValidadeEstoque(dataValidade, this.entityFacade);
                }

                if (dataFabricacao != null) {
                    controleLote.salvarFabricacaoEstoque(dataFabricacao, this.entityFacade);
                }
            }

        } finally {
            NativeSql.releaseResources(queMenorDtValidadeMPs);
        }
    }

    /**
     * Confirms only when the operation has CONFIRMAR set. The printer is registered on the session
     * before confirmation, and the silent-confirmation rules are used. The approval-limit flag is
     * forced to true during the call and restored to its previous value in finally, even if
     * confirmation fails.
     */
    private void confirmarNota(BarramentoRegra.DadosBarramento dadosBarramento, DynamicVO operacaoEstoqueVO, DynamicVO taskInstanceVO, BigDecimal nuNota) throws Exception {
        if (operacaoEstoqueVO.asBoolean("CONFIRMAR")) {
            String nomeImpressora = this.resolverNomeImpressora(operacaoEstoqueVO, taskInstanceVO);
            if (StringUtils.isNotEmpty(nomeImpressora)) {
                ImpressaoNotaHelpper.addDocumentPrinterOnSession(nuNota, nomeImpressora);
            }

            BarramentoRegra bRegrasConfirmacao = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
            Boolean oldValue = (Boolean)JapeSession.getProperty("ignorar.liberacao.alcada", Boolean.FALSE);

            try {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
                ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegrasConfirmacao, true);
                dadosBarramento.addMensagem(bRegrasConfirmacao.getMensagens());
                this.addLiberacaoSolicitada(dadosBarramento, bRegrasConfirmacao.getLiberacoesSolicitadas());
                dadosBarramento.addImpressaoSolicitada(bRegrasConfirmacao.getImpressoesSolicitadas());
            } finally {
                JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
            }
        }

    }

    /**
     * Appends into the collection dadosBarramento returns, skipping any request it already
     * contains (by equals), so the same request reported by several steps is kept once.
     */
    private void addLiberacaoSolicitada(BarramentoRegra.DadosBarramento dadosBarramento, Collection<LiberacaoSolicitada> liberacoes) throws Exception {
        Collection<LiberacaoSolicitada> liberacoesExistentes = dadosBarramento.getLiberacoesSolicitadas();
        Iterator itLiberacoes = liberacoes.iterator();

        while(itLiberacoes.hasNext()) {
            LiberacaoSolicitada liberacao = (LiberacaoSolicitada)itLiberacoes.next();
            if (!liberacoesExistentes.contains(liberacao)) {
                liberacoesExistentes.add(liberacao);
            }
        }

    }

    /**
     * Origin company chain: the operation's CODEMPORIG, then the model's CODEMP, then the company
     * given to the constructor.
     */
    private BigDecimal resolverEmpresaOrigem(DynamicVO operacaoEstoque, DynamicVO cabModeloVO) {
        BigDecimal codemporig = operacaoEstoque.asBigDecimal("CODEMPORIG");
        if (codemporig == null) {
            codemporig = cabModeloVO.asBigDecimal("CODEMP");
        }

        if (codemporig == null) {
            codemporig = this.codEmp;
        }

        return codemporig;
    }

    /**
     * Destination company chain: the operation's CODEMPDEST, then the model's CODEMPNEGOC, then
     * the origin company, so a transfer with neither set stays within one company.
     */
    private BigDecimal resolverEmpresaDestino(DynamicVO operacaoEstoqueVO, DynamicVO cabModeloVO, BigDecimal codemporig) {
        BigDecimal codempdest = operacaoEstoqueVO.asBigDecimal("CODEMPDEST");
        if (codempdest == null) {
            codempdest = cabModeloVO.asBigDecimal("CODEMPNEGOC");
        }

        if (codempdest == null) {
            codempdest = codemporig;
        }

        return codempdest;
    }

    /**
     * SELIMPRESSORA "E" requires the operation's own printer name. "W" uses the task's work center
     * printer, which may be empty and then gives null. Any other value gives null, and no printer
     * is registered.
     */
    private String resolverNomeImpressora(DynamicVO operacaoEstoque, DynamicVO taskInstanceVO) throws Exception {
        String selImpressora = operacaoEstoque.asString("SELIMPRESSORA");
        String nomeImpressora = null;
        if ("E".equals(selImpressora)) {
            nomeImpressora = StringUtils.getEmptyAsNull(operacaoEstoque.asString("NOMEIMPRESSORA"));
            if (nomeImpressora == null) {
                throw new Exception("Erro interno: Impressão da Operação de Estoque esta configurada como 'Especifica' mas Impressora não está informada.");
            }
        } else if ("W".equals(selImpressora)) {
            try {
                DynamicVO workCenterVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", taskInstanceVO.asBigDecimal("CODWCP"));
                nomeImpressora = StringUtils.getEmptyAsNull(workCenterVO.asString("NOMEIMPRESSORA"));
            } catch (FinderException e) {
                throw new FinderException("Erro interno: Impossível resolver impressora padrão do work center.");
            }
        }

        return nomeImpressora;
    }

    /**
     * Accumulates everything billed for one finished product across appointments: materials,
     * subproducts and services merged by product, control, location and unit, plus the billed
     * appointments and the CIP tariffs. criarNotaProducao reads it, and sequenciaNaNotaProducao is
     * filled in there.
     */
    public static class ResumoPA {
        private OperacoesEstoqueAtividade.PABean paBean;
        private Map<String, FaturamentoApontamentoBean> apontamentosFaturados = new HashMap();
        private Map<String, OperacoesEstoqueAtividade.MPBean> materiais = new HashMap();
        private Collection<DynamicVO> tarifasCIP = new ArrayList();
        private BigDecimal sequenciaNaNotaProducao;
        private Map<String, OperacoesEstoqueAtividade.SubprodutoBean> subprodutos = new HashMap();
        private Map<String, OperacoesEstoqueAtividade.ServicoRWCBean> servicosRWC = new HashMap();

        public BigDecimal getSequenciaNaNotaProducao() {
            return this.sequenciaNaNotaProducao;
        }

        public void setSequenciaNaNotaProducao(BigDecimal sequenciaNaNotaProducao) {
            this.sequenciaNaNotaProducao = sequenciaNaNotaProducao;
        }

        public ResumoPA(OperacoesEstoqueAtividade.PABean paBean, BigDecimal nuApontamentoBase) {
            this.paBean = paBean;
        }

        public OperacoesEstoqueAtividade.PABean getPABean() {
            return this.paBean;
        }

        /**
         * The first entry for an appointment (number and sequence) is kept, and a later qtdFat for
         * the same pair is ignored. Materials merge by "product:control:location:unit". Example:
         * two beans with the same key and quantities 2 and 3 leave the first bean stored with 5.
         * The bean passed in first is the one stored and changed.
         */
        public void addMaterial(OperacoesEstoqueAtividade.MPBean mp, BigDecimal nuApontamento, BigDecimal seqApontamento, BigDecimal qtdFat) {
            String chaveFaturamento = FaturamentoApontamentoBean.buildKey(nuApontamento, seqApontamento);
            if (!this.apontamentosFaturados.containsKey(chaveFaturamento)) {
                this.apontamentosFaturados.put(chaveFaturamento, new FaturamentoApontamentoBean(nuApontamento, seqApontamento, qtdFat));
            }

            String chaveMp = mp.produto.getCodProd() + ":" + mp.produto.getControle() + ":" + mp.codlocalorig + ":" + mp.codvol;
            OperacoesEstoqueAtividade.MPBean mpBean = this.materiais.get(chaveMp);
            if (mpBean == null) {
                this.materiais.put(chaveMp, mp);
            } else {
                mpBean.qtdmistura = mpBean.qtdmistura.add(mp.qtdmistura);
            }

        }

        /**
         * Same merging as materials, for subproducts by the same four-part key.
         */
        public void addSubproduto(OperacoesEstoqueAtividade.SubprodutoBean sp, BigDecimal nuApontamento, BigDecimal seqApontamento, BigDecimal qtdFat) {
            String chaveFaturamento = FaturamentoApontamentoBean.buildKey(nuApontamento, seqApontamento);
            if (!this.apontamentosFaturados.containsKey(chaveFaturamento)) {
                this.apontamentosFaturados.put(chaveFaturamento, new FaturamentoApontamentoBean(nuApontamento, seqApontamento, qtdFat));
            }

            String chaveSp = sp.produto.getCodProd() + ":" + sp.produto.getControle() + ":" + sp.codlocalorig + ":" + sp.codvol;
            OperacoesEstoqueAtividade.SubprodutoBean spBean = this.subprodutos.get(chaveSp);
            if (spBean == null) {
                this.subprodutos.put(chaveSp, sp);
            } else {
                spBean.qtdmistura = spBean.qtdmistura.add(sp.qtdmistura);
            }

        }

        /**
         * Same merging for services, adding qtd instead of qtdmistura.
         */
        public void addServicoRWC(OperacoesEstoqueAtividade.ServicoRWCBean rec, BigDecimal nuApontamento, BigDecimal seqApontamento, BigDecimal qtdFat) {
            String chaveFaturamento = FaturamentoApontamentoBean.buildKey(nuApontamento, seqApontamento);
            if (!this.apontamentosFaturados.containsKey(chaveFaturamento)) {
                this.apontamentosFaturados.put(chaveFaturamento, new FaturamentoApontamentoBean(nuApontamento, seqApontamento, qtdFat));
            }

            String chave = rec.produto.getCodProd() + ":" + rec.produto.getControle() + ":" + rec.codlocalorig + ":" + rec.codvol;
            OperacoesEstoqueAtividade.ServicoRWCBean recBean = this.servicosRWC.get(chave);
            if (recBean == null) {
                this.servicosRWC.put(chave, rec);
            } else {
                recBean.qtd = recBean.qtd.add(rec.qtd);
            }

        }

        /**
         * These getters return live views of the maps, so later adds show up in collections
         * already handed out.
         */
        public Collection<OperacoesEstoqueAtividade.MPBean> getMateriais() {
            return this.materiais.values();
        }

        public Collection<OperacoesEstoqueAtividade.SubprodutoBean> getSubprodutos() {
            return this.subprodutos.values();
        }

        public Collection<OperacoesEstoqueAtividade.ServicoRWCBean> getServicosRWC() {
            return this.servicosRWC.values();
        }

        public Collection<FaturamentoApontamentoBean> getApontamentosFaturados() {
            return this.apontamentosFaturados.values();
        }

        public Collection<DynamicVO> getTarifasCIP() {
            return this.tarifasCIP;
        }

        /**
         * Must run after the materials are added: with no materials it does nothing and the tariff
         * list stays empty. Otherwise it replaces the list with the process tariffs for this PA
         * and control, except those whose product is already one of the materials. Lot-controlled
         * PAs are matched with a blank control.
         */
        public void addTarifasCIP(BigDecimal idProc) throws Exception {
            String controle = this.paBean.controle;
            DynamicVO produtoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{this.paBean.codProdPA});
            if ("L".equals(produtoVO.asString("TIPCONTEST"))) {
                controle = " ";
            }

            controle = ComercialUtils.trimControleEstoque(controle);
            Collection<BigDecimal> mpsInseridos = new ArrayList();
            Iterator itMateriais = this.materiais.values().iterator();

            while(itMateriais.hasNext()) {
                OperacoesEstoqueAtividade.MPBean mp = (OperacoesEstoqueAtividade.MPBean)itMateriais.next();
                mpsInseridos.add(mp.produto.getCodProd());
            }

            if (!mpsInseridos.isEmpty()) {
                this.tarifasCIP = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TarifasCIPPA", "this.IDPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? AND NOT $IN{this.CODPRODTAR}IN$ inCollection[3]", new Object[]{idProc, this.paBean.codProdPA, controle, mpsInseridos}));
            }

        }

        /**
         * Holds one billed appointment with its quantity; the fields are set only in the
         * constructor.
         */
        public static class FaturamentoApontamentoBean {
            private BigDecimal nuApontamento;
            private BigDecimal seqApontamento;
            private BigDecimal qtdFat;

            public FaturamentoApontamentoBean(BigDecimal nuApontamento, BigDecimal seqApontamento, BigDecimal qtdFat) {
                this.nuApontamento = nuApontamento;
                this.seqApontamento = seqApontamento;
                this.qtdFat = qtdFat;
            }

            /**
             * Key joining number and sequence with ":". Example: 100 and 2 give "100:2".
             */
            public static String buildKey(BigDecimal nuApontamento, BigDecimal seqApontamento) {
                return nuApontamento + ":" + seqApontamento;
            }

            public BigDecimal getNuApontamento() {
                return this.nuApontamento;
            }

            public BigDecimal getSeqApontamento() {
                return this.seqApontamento;
            }

            public BigDecimal getQtdFat() {
                return this.qtdFat;
            }
        }
    }

    /**
     * Returns the first column of the first row for this PA, control and IDEFX, or zero when the
     * query returns no rows. Parameters are rebound on the shared query at each call.
     */
    private BigDecimal getVariacaoFCP(OperacoesEstoqueAtividade.PABean pa, BigDecimal idEfx) throws Exception {
        if (this.sqlVariacaoFCPPAs == null) {
            this.sqlVariacaoFCPPAs = new NativeSql(this.jdbc, this.getClass(), "GeradorNotasOperacoesEstoqueHelper_queVariacaoFCPPAs.sql");
            this.sqlVariacaoFCPPAs.setReuseStatements(true);
        }

        BigDecimal variacaoFCP = BigDecimal.ZERO;
        this.sqlVariacaoFCPPAs.setNamedParameter("CODPRODPA", pa.codProdPA);
        this.sqlVariacaoFCPPAs.setNamedParameter("CONTROLEPA", pa.controle);
        this.sqlVariacaoFCPPAs.setNamedParameter("IDEFX", idEfx);
        ResultSet rsetVariacaoFCPPAs = this.sqlVariacaoFCPPAs.executeQuery();
        if (rsetVariacaoFCPPAs.next()) {
            variacaoFCP = rsetVariacaoFCPPAs.getBigDecimal(1);
        }

        rsetVariacaoFCPPAs.close();
        return variacaoFCP;
    }

    /**
     * The tariff's linked product is null when it does not exist or was removed. The note is then
     * aborted with a message naming the tariff product, the PA with its control when present, and
     * the process code.
     */
    private void validaProdutoTarifa(DynamicVO produtoTarifaVO, DynamicVO tarifasCIP, DynamicVO processoProdutivoVO) throws Exception {
        if (produtoTarifaVO == null) {
            StringBuffer msg = new StringBuffer("Tarifa: ").append(tarifasCIP.asBigDecimal("CODPRODTAR")).append(", vinculada à tarifa CIP do PA: ");
            msg.append(tarifasCIP.asBigDecimal("CODPRODPA"));
            if (!StringUtils.isEmpty(tarifasCIP.asString("CONTROLEPA"))) {
                msg.append(" - ").append(tarifasCIP.asString("CONTROLEPA"));
            }

            msg.append(", no processo produtivo: ").append(processoProdutivoVO.asBigDecimal("CODPRC"));
            msg.append(", não existe ou foi removida. Verifique o cadastro das tarifas CIP");
            throw new Exception(msg.toString());
        }
    }
}
