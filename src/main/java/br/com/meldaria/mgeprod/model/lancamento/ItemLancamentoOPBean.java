/*
 * Holds one process step of a production order launch in memory: the process settings, the work
 * center picked for each allocation (alocacoesWC), the CODPARCTERC picked for each activity
 * (terceiros) and the finished products with their dependencies. A step is built in one of two
 * ways. It can be created from a process record and filled through atualizaProcesso, addProduto
 * and the alterar methods, or it can be read back whole by load. persistir writes the step row
 * first, then the allocation, partner and product rows, all under the seqop read back from the
 * created step. asXMLElement renders the same maps, plus available stock per product, for display.
 * All three maps are HashMaps, so their iteration order is not fixed.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map.Entry;

import org.jdom.Element;

public class ItemLancamentoOPBean {
    private BigDecimal nulop;
    private BigDecimal seqop;
    /**
     * Stays null until carregaProcesso loads it or persistir reads it back from the created row.
     */
    private BigDecimal ordem = null;
    private BigDecimal codprc;
    /**
     * Written as "S" or "N" by persistir; carregaProcesso sets it true only for an exact "S".
     */
    private boolean compartilha = true;
    private BigDecimal idproc;
    private BigDecimal codplp;
    /**
     * This and the lot fields below are filled only by carregaProcesso or their setters, so a bean
     * built with the public constructor keeps false and null here.
     */
    private boolean multicontrole = false;
    private BigDecimal codEmp;
    private String tipoNroLote;
    private String usaTerceiro;
    private String defTerceiro;
    private String tipoFragNroLote;
    private String mascNroLote;
    /**
     * Derived from PROCDESMONTE and exported to XML as "S" for DESMONTE and "N" otherwise.
     */
    private TipoProcesso tipoProcesso;
    private String exigePedido;
    private BigDecimal nunota;
    private BigDecimal seqnota;

    /**
     * Values of TIPALOCACAO.
     */
    private static final String ALOCACAO_PADRAO = "P";
    /**
     * In atualizaAlocacoesWC a missing work center is an error for "P", "A" and "O"; "A" and "O"
     * rows are always stored without a work center. In asXMLElement, "E" reports the category of
     * the chosen work center.
     */
    private static final String ALOCACAO_ANTECIPADO = "A";
    private static final String ALOCACAO_ORDEM = "O";
    private static final String ALOCACAO_ESPECIFICO = "E";

    /**
     * IDAWC to CODWCP; a null value means no work center is chosen yet, and persistir still writes
     * a row for it.
     */
    private HashMap<BigDecimal, BigDecimal> alocacoesWC = new HashMap<>();
    /**
     * IDEFX to CODPARCTERC, where the partner may be null. When DEFTERCEIRO is "O" the only key is
     * zero, and asXMLElement writes an empty activity description for it.
     */
    private HashMap<BigDecimal, BigDecimal> terceiros = new HashMap<>();
    /**
     * Keyed by CODPROD and CONTROLE of the product bean, so adding the same pair again replaces
     * the earlier bean.
     */
    private HashMap<Pair<BigDecimal, String>, ProdutoLancamentoOPBean> produtos = new HashMap<>();

    /**
     * Used by load, which assigns nulop and seqop directly and then runs the loaders.
     */
    public ItemLancamentoOPBean() {
    }

    /**
     * seqop stays null until persistir assigns it, and alocacoesWC and terceiros stay empty until
     * atualizaProcesso or addProduto fill them. PROCDESMONTE counts as disassembly only when it
     * equals "S" exactly.
     */
    public ItemLancamentoOPBean(BigDecimal nulop, BigDecimal codplp, DynamicVO processoVO, JdbcWrapper jdbc) throws Exception {
        this.nulop = nulop;
        this.codplp = codplp;
        idproc = processoVO.asBigDecimal("IDPROC");
        codprc = processoVO.asBigDecimal("CODPRC");
        usaTerceiro = processoVO.asString("USATERCEIRO");
        defTerceiro = processoVO.asString("DEFTERCEIRO");
        tipoProcesso = "S".equals(processoVO.asString("PROCDESMONTE")) ? TipoProcesso.DESMONTE : TipoProcesso.PRODUCAO;
        exigePedido = processoVO.asString("EXIGEPEDIDO");
    }

    /**
     * Returns the live map, so changes made by a caller are written by persistir and shown by
     * asXMLElement.
     */
    public final HashMap<BigDecimal, BigDecimal> getAlocacoesWC() {
        return alocacoesWC;
    }

    public final HashMap<BigDecimal, BigDecimal> getTerceiros() {
        return terceiros;
    }

    /**
     * A live view of the map's values, so later addProduto or removerProduto calls show up in it.
     */
    public final Collection<ProdutoLancamentoOPBean> getProdutos() {
        return produtos.values();
    }

    /**
     * Looks up the exact pair given; unlike estaProduzindoPA, a null controle is not replaced.
     */
    public ProdutoLancamentoOPBean getProduto(BigDecimal codprod, String controle) {
        return produtos.get(new Pair<>(codprod, controle));
    }

    /**
     * The fields are reassigned first because atualizaAlocacoesWC binds idproc and
     * atualizaTerceiros reads idproc, usaTerceiro and defTerceiro. The allocations use the codplp
     * this bean already holds.
     */
    public void atualizaProcesso(DynamicVO processoVO, JdbcWrapper jdbc) throws Exception {
        usaTerceiro = processoVO.asString("USATERCEIRO");
        defTerceiro = processoVO.asString("DEFTERCEIRO");
        idproc = processoVO.asBigDecimal("IDPROC");
        codprc = processoVO.asBigDecimal("CODPRC");
        tipoProcesso = processoVO.asBoolean("PROCDESMONTE") ? TipoProcesso.DESMONTE : TipoProcesso.PRODUCAO;
        exigePedido = processoVO.asString("EXIGEPEDIDO");
        atualizaAlocacoesWC(jdbc, codplp);
        atualizaTerceiros();
    }

    /**
     * Rebuilds terceiros from scratch, and leaves it empty when usaTerceiro is "N". Candidate
     * partners are read only when usaTerceiro is "S" and at least one product exists. Otherwise
     * every activity is still added, with a null partner: for example, a null usaTerceiro passes
     * the first test but skips the lookup.
     */
    public void atualizaTerceiros() throws Exception {
        terceiros.clear();
        if (!"N".equals(usaTerceiro)) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            /**
             * HashMap auxiliar com o codparcterc definido para cada atividade.<br>
             * Para atividades com mais de um terceiro definido, usa-se o terceiro
             * preferencial (ou nenhum, caso não exista).
             */
            HashMap<BigDecimal, BigDecimal> terceiroPorAtividade = new HashMap<>();
            if ("S".equals(usaTerceiro) && produtos.size() > 0) {
                JdbcWrapper jdbc = null;
                try {
                    jdbc = entityFacade.getJdbcWrapper();
                    // Takes the CODPROD of the first product the HashMap yields; with several
                    // products, which one is used is not fixed.
                    BigDecimal codprod = produtos.entrySet().iterator().next().getKey().getLeft();
                    Collection<DynamicVO> terceirosProcessoProdutivoVO = entityFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("TerceiroProcessoProdutivo", "this.IDPROC = ? AND this.CODPRODPA = ?", new Object[]{idproc, codprod }));

                    for (DynamicVO terceiroProcessoProdutivoVO : terceirosProcessoProdutivoVO) {
                        BigDecimal codParcTerc = terceiroProcessoProdutivoVO.asBigDecimal("CODPARCTERC");
                        BigDecimal idEfx = terceiroProcessoProdutivoVO.asBigDecimal("IDEFX");

                        // The first row for an activity keeps its partner, and any further row for
                        // it replaces that partner with the preferential one, or with null if
                        // there is none. For example, rows for activity 5 with partners 10 and 20,
                        // where 20 is marked preferential, leave 5 mapped to 20.
                        if (terceiroPorAtividade.containsKey(idEfx)) {
                            codParcTerc = this.getTerceiroPreferencial(jdbc, idEfx, codprod);
                            terceiroPorAtividade.put(idEfx, codParcTerc);
                        } else {
                            terceiroPorAtividade.put(idEfx, codParcTerc);
                        }
                    }
                } finally {
                    // Runs even when the finder or the preferential query throws, so the wrapper
                    // from getJdbcWrapper is always closed.
                    JdbcWrapper.closeSession(jdbc);
                }
            }

            // With "O" a single entry keyed by zero is stored. Its partner is non-null only if a
            // candidate row had IDEFX equal to zero.
            if ("O".equals(defTerceiro)) {
                BigDecimal idEfx = BigDecimal.ZERO;
                BigDecimal codParcTerc = terceiroPorAtividade.get(idEfx);
                terceiros.put(idEfx, codParcTerc);
            } else {
                // Otherwise there is one entry for each activity of the process whose EXECTERCEIRO
                // is not "N". Each takes the partner collected above, or null.
                Collection<DynamicVO> atividadesVO = entityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("Atividade", "this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ?) AND this.EXECTERCEIRO != ? ", new Object[]{idproc, "N"}));
                for (DynamicVO atividadeVO : atividadesVO) {
                    BigDecimal idEfx = atividadeVO.asBigDecimal("IDEFX");
                    BigDecimal codParcTerc = terceiroPorAtividade.get(idEfx);
                    terceiros.put(idEfx, codParcTerc);
                }
            }
        }
    }

    /**
     * carregaProcesso must run first because it sets idproc, codplp and tipoNroLote, which the
     * other loaders read. carregaTerceiros reads the process again on its own.
     */
    public static ItemLancamentoOPBean load(BigDecimal nulop, BigDecimal seqop, EntityFacade entityFacade) throws Exception {
        ItemLancamentoOPBean item = new ItemLancamentoOPBean();
        item.nulop = nulop;
        item.seqop = seqop;
        item.carregaProcesso(entityFacade);
        item.carregaAlocacoes(entityFacade);
        item.carregaProdutos(entityFacade);
        item.carregaTerceiros(entityFacade);
        return item;
    }

    /**
     * A null controle is searched as a single space, so callers may pass null for products without
     * a control.
     */
    public boolean estaProduzindoPA(BigDecimal codprod, String controle) {
        if (controle == null) {
            controle = " ";
        }
        Pair<BigDecimal, String> codprodControle = new Pair<>(codprod, controle);

        return produtos.containsKey(codprodControle);
    }

    /**
     * Creates the step row and then the child rows. The child rows use the seqop read back from
     * the created entity, not the value held before the call.
     */
    public void persistir() throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO itemLancamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItemDeLancamentoDeOP");
        itemLancamentoVO.setProperty("NULOP", nulop);
        itemLancamentoVO.setProperty("SEQOP", seqop);
        itemLancamentoVO.setProperty("ORDEM", ordem);
        itemLancamentoVO.setProperty("COMPARTILHA", (compartilha ? "S" : "N"));
        itemLancamentoVO.setProperty("IDPROC", idproc);
        itemLancamentoVO.setProperty("CODPLP", codplp);
        itemLancamentoVO.setProperty("NUNOTA", nunota);
        itemLancamentoVO.setProperty("SEQNOTA", seqnota);

        // SEQOP and ORDEM are read back from the created entity so that the loops below and the
        // products use the values as stored.
        itemLancamentoVO = (DynamicVO) entityFacade.createEntity("ItemDeLancamentoDeOP", (EntityVO) itemLancamentoVO).getValueObject();
        this.seqop = itemLancamentoVO.asBigDecimal("SEQOP");
        this.ordem = itemLancamentoVO.asBigDecimal("ORDEM");

        // Writes one row per allocation, including those whose CODWCP is still null.
        for (Entry<BigDecimal, BigDecimal> entry : alocacoesWC.entrySet()) {
            BigDecimal idawc = entry.getKey();
            BigDecimal codwcp = entry.getValue();

            DynamicVO alocacaoWCLancamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AlocacaoDeWorkCenterLctoOP");
            alocacaoWCLancamentoVO.setProperty("NULOP", nulop);
            alocacaoWCLancamentoVO.setProperty("SEQOP", seqop);
            alocacaoWCLancamentoVO.setProperty("IDPROC", idproc);
            alocacaoWCLancamentoVO.setProperty("IDAWC", idawc);
            alocacaoWCLancamentoVO.setProperty("CODWCP", codwcp);
            entityFacade.createEntity("AlocacaoDeWorkCenterLctoOP", (EntityVO) alocacaoWCLancamentoVO);
        }

        // Writes one row per activity. The key zero used in "O" mode is written as IDEFX zero.
        for (Entry<BigDecimal, BigDecimal> entry : terceiros.entrySet()) {
            BigDecimal idatv = entry.getKey();
            BigDecimal codparc = entry.getValue();
            DynamicVO terceirosLancamentoVO =
                    (DynamicVO) entityFacade.getDefaultValueObjectInstance("TerceiroLancamentoDeOP");
            terceirosLancamentoVO.setProperty("NULOP", nulop);
            terceirosLancamentoVO.setProperty("SEQOP", seqop);
            terceirosLancamentoVO.setProperty("IDEFX", idatv);
            terceirosLancamentoVO.setProperty("CODPARCTERC", codparc);
            entityFacade.createEntity("TerceiroLancamentoDeOP", (EntityVO) terceirosLancamentoVO);
        }

        // Each product receives the new seqop before it persists itself.
        for (Entry<Pair<BigDecimal, String>, ProdutoLancamentoOPBean> entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produtoBean = entry.getValue();
            produtoBean.setSeqop(seqop);
            produtoBean.persistir();
        }
    }

    /**
     * Passes the seqop held when called, so it belongs after persistir has set it.
     */
    public void persistirDependencias() throws Exception {
        for (Entry<Pair<BigDecimal, String>, ProdutoLancamentoOPBean> entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produtoBean = entry.getValue();
            produtoBean.persistirDependencias(seqop);
        }
    }

    /**
     * Fills alocacoesWC from the saved allocation rows of this nulop and seqop; a row with a
     * repeated IDAWC overwrites the earlier entry.
     */
    private void carregaAlocacoes(EntityFacade entityFacade) throws Exception {
        produtos.clear();
        Collection<DynamicVO> alocacoesVO = entityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("AlocacaoDeWorkCenterLctoOP",
                        "this.NULOP = ? AND this.SEQOP = ?", new Object[]{nulop, seqop}));

        for (DynamicVO alocacaoVO : alocacoesVO) {
            alocacoesWC.put(alocacaoVO.asBigDecimal("IDAWC"), alocacaoVO.asBigDecimal("CODWCP"));
        }
    }

    /**
     * Reads the step row by its key (nulop, seqop) and then its process row. codEmp comes from the
     * step's PlantaManufatura relation, not from the process.
     */
    private void carregaProcesso(EntityFacade entityFacade) throws Exception {
        DynamicVO itemLancamentoVO =
                (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemDeLancamentoDeOP", new Object[]{nulop, seqop});
        idproc = itemLancamentoVO.asBigDecimal("IDPROC");
        ordem = itemLancamentoVO.asBigDecimal("ORDEM");
        compartilha = "S".equals(itemLancamentoVO.asString("COMPARTILHA"));
        codplp = itemLancamentoVO.asBigDecimal("CODPLP");

        DynamicVO processoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
                new Object[]{idproc});
        codprc = processoVO.asBigDecimal("CODPRC");
        multicontrole = processoVO.asBoolean("MULTICONTROLE");
        codEmp = itemLancamentoVO.asDymamicVO("PlantaManufatura").asBigDecimal("CODEMP");
        tipoNroLote = processoVO.asString("TIPONROLOTE");
        usaTerceiro = processoVO.asString("USATERCEIRO");
        defTerceiro = processoVO.asString("DEFTERCEIRO");
        tipoFragNroLote = processoVO.asString("TIPOFRAGNROLOTE");
        mascNroLote = processoVO.asString("MASCNROLOTE");
        tipoProcesso = processoVO.asBoolean("PROCDESMONTE") ? TipoProcesso.DESMONTE : TipoProcesso.PRODUCAO;
        exigePedido = processoVO.asString("EXIGEPEDIDO");
    }

    /**
     * Saved partner rows take precedence. Without saved rows, placeholders are built with partner
     * zero: one entry keyed by zero in "O" mode, otherwise one per activity whose EXECTERCEIRO is
     * not "N". When USATERCEIRO is "N", nothing is loaded.
     */
    private void carregaTerceiros(EntityFacade entityFacade) throws Exception {
        terceiros.clear();

        DynamicVO processoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
                new Object[]{idproc});
        if (!"N".equals(processoVO.asString("USATERCEIRO"))) {
            Collection<DynamicVO> terceirosVO = entityFacade
                    .findByDynamicFinderAsVO(new FinderWrapper("TerceiroLancamentoDeOP",
                            "this.NULOP = ? AND this.SEQOP = ?", new Object[]{nulop, seqop}));

            if (terceirosVO.size() == 0) {
                if ("O".equals(processoVO.asString("DEFTERCEIRO"))) {
                    terceiros.put(BigDecimal.ZERO, BigDecimal.ZERO);
                } else {
                    Collection<DynamicVO> atividadesVO = entityFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("Atividade", "this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ?) AND this.EXECTERCEIRO != ? ", new Object[]{idproc, "N"}));
                    for (DynamicVO atividadeVO : atividadesVO) {
                        terceiros.put(atividadeVO.asBigDecimal("IDEFX"), BigDecimal.ZERO);
                    }
                }
            } else {
                for (DynamicVO terceiroVO : terceirosVO) {
                    terceiros.put(terceiroVO.asBigDecimal("IDEFX"), terceiroVO.asBigDecimal("CODPARCTERC"));
                }
            }
        }
    }

    /**
     * Rebuilds products from their saved rows. NROLOTE is kept only when the process lot type is
     * "MN". EDITADO must not be null, because equals is called on it.
     */
    private void carregaProdutos(EntityFacade entityFacade) throws Exception {
        produtos.clear();
        Collection<DynamicVO> produtosVO = entityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ProdutoLancamentoDeOP",
                        "this.NULOP = ? AND this.SEQOP = ?", new Object[]{nulop, seqop}));

        for (DynamicVO produtoVO : produtosVO) {
            ProdutoLancamentoOPBean produtoBean = new ProdutoLancamentoOPBean(nulop, seqop, idproc,
                    produtoVO.asBigDecimal("CODPRODPA"), produtoVO.asString("CONTROLEPA"));
            produtoBean.setEditado(produtoVO.asString("EDITADO").equals("S"));

            if ("MN".equals(getTipoNroLote())) {
                produtoBean.setNrolote(produtoVO.asString("NROLOTE"));
            } else {
                produtoBean.setNrolote(null);
            }

            // TAMLOTE is read as a double and converted back to BigDecimal.
            produtoBean.setTamlote(BigDecimalUtil.valueOf(produtoVO.asDouble("TAMLOTE")));
            // Dependencies and alternative materials are loaded with this step's seqop, and
            // dependencies also with its codplp.
            produtoBean.carregaDependencias(seqop, entityFacade, codplp);
            produtoBean.carregaMaterialAlternativo(seqop, entityFacade);
            produtos.put(
                    new Pair<>(produtoBean.getCodprod(), produtoBean.getControle()),
                    produtoBean);
        }
    }

    public BigDecimal getNulop() {
        return nulop;
    }

    protected void setNulop(BigDecimal nulop) {
        this.nulop = nulop;
    }

    public BigDecimal getSeqop() {
        return seqop;
    }

    /**
     * Also pushes the new seqop to every product, keeping them in step with the item.
     */
    protected void setSeqop(BigDecimal seqop) {
        this.seqop = seqop;
        for (var entry : produtos.entrySet())
            entry.getValue().setSeqop(this.seqop);
    }

    public BigDecimal getOrdem() {
        return ordem;
    }

    protected void setOrdem(BigDecimal ordem) {
        this.ordem = ordem;
    }

    public Boolean getCompartilha() {
        return compartilha;
    }

    /**
     * A null argument throws on unboxing into the primitive field.
     */
    protected void setCompartilha(Boolean compartilha) {
        this.compartilha = compartilha;
    }

    public BigDecimal getIdproc() {
        return idproc;
    }

    protected void setIdproc(BigDecimal idproc) {
        this.idproc = idproc;
    }

    public BigDecimal getCodplp() {
        return codplp;
    }

    protected void setCodplp(BigDecimal codplp) {
        this.codplp = codplp;
    }

    public BigDecimal getNunota() {
        return nunota;
    }

    public void setNunota(BigDecimal nunota) {
        this.nunota = nunota;
    }

    public BigDecimal getSeqnota() {
        return seqnota;
    }

    public void setSeqnota(BigDecimal seqnota) {
        this.seqnota = seqnota;
    }

    /**
     * Builds a "processo" element with the step attributes, then adds "alocacoes", "produtos" and
     * "terceiros" children. The process row is fetched again for descriptive fields that the bean
     * does not keep. jdbc is used only for the stock query.
     */
    public Element asXMLElement(JdbcWrapper jdbc, ConfiguracoesEstoque configEstoque) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO processoVO =
                (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[]{idproc});

        Element itemLancamentoOPElement = new Element("processo");

        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "seqop", seqop);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "ordem", ordem);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "idproc", idproc);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "codprc", codprc);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "codplp", codplp);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "descrabrev", processoVO.asString("DESCRABREV"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "multicontrole", processoVO.asString("MULTICONTROLE"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "tiponrolote", processoVO.asString("TIPONROLOTE"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "defterceiro", processoVO.asString("DEFTERCEIRO"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "usaterceiro", processoVO.asString("USATERCEIRO"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "exigePedido", exigePedido);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "procdesmonte", tipoProcesso == TipoProcesso.DESMONTE ? "S" : "N");
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "nunota", nunota);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "seqnota", seqnota);
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "lotecuringa", processoVO.asString("LOTECURINGA"));
        XMLUtils.setAttibuteValue(itemLancamentoOPElement, "versao", processoVO.asBigDecimal("VERSAO"));
        Element alocacoesElement = new Element("alocacoes");
        for (Entry<BigDecimal, BigDecimal> entry : alocacoesWC.entrySet()) {
            Element alocacaoElement = new Element("alocacao");
            BigDecimal idawc = entry.getKey();
            BigDecimal codwcp = entry.getValue();
            BigDecimal codcwc = null;
            String nomewcp = null;
            DynamicVO workCenterVO = null;

            DynamicVO alocacaoWorkCenterVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                    "AlocacaoWorkCenterProcesso", new Object[]{idproc, idawc});

            // With a chosen work center, the name and category come from it. Without one, the
            // category comes from the process allocation and the name stays null.
            if (codwcp != null) {
                workCenterVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", new Object[]{codwcp});
                nomewcp = workCenterVO.asString("NOME");
                codcwc = workCenterVO.asBigDecimal("CODCWC");
            } else {
                codcwc = alocacaoWorkCenterVO.asBigDecimal("CODCWC");
            }

            DynamicVO categoriaWorkCenterVO =
                    (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CategoriaWorkCenter", new Object[]{codcwc});

            XMLUtils.setAttibuteValue(alocacaoElement, "idawc", idawc);
            XMLUtils.setAttibuteValue(alocacaoElement, "codwcp", codwcp);
            XMLUtils.setAttibuteValue(alocacaoElement, "nome", nomewcp);
            // For "E" allocations the category is read from the chosen work center, or from the
            // process allocation while no work center has been chosen.
            if (ALOCACAO_ESPECIFICO.equals(alocacaoWorkCenterVO.asString("TIPALOCACAO"))) {
                XMLUtils.setAttibuteValue(alocacaoElement, "codcwc", codcwc);
            } else {
                XMLUtils.setAttibuteValue(alocacaoElement, "codcwc", alocacaoWorkCenterVO.asBigDecimal("CODCWC"));
            }
            // The description uses codcwc from above, so with a chosen work center it describes
            // that center's category.
            XMLUtils.setAttibuteValue(alocacaoElement, "descricao_categoria", categoriaWorkCenterVO.asString("DESCRICAO"));
            XMLUtils.setAttibuteValue(alocacaoElement, "tipalocacao", alocacaoWorkCenterVO.asString("TIPALOCACAO"));
            alocacoesElement.addContent(alocacaoElement);
        }
        itemLancamentoOPElement.addContent(alocacoesElement);

        // Fetches available stock per product and control for this step; the flag and zero value
        // are passed as given.
        NativeSql queryEstoque = configEstoque.getEstoquePAQuery(jdbc, nulop, seqop, codplp, false, BigDecimalUtil.ZERO_VALUE);

        ResultSet rs = queryEstoque.executeQuery();

        HashMap<ProdutoControle, BigDecimal> estoquePorProdutoControle = new HashMap<>();

        // One entry per CODPROD and CONTROLE; if the query returns a pair twice, the later row
        // wins.
        while (rs.next()) {
            BigDecimal codprod = rs.getBigDecimal("CODPROD");
            String controle = rs.getString("CONTROLE");
            BigDecimal qtd = rs.getBigDecimal("DISPONIVEL");
            ProdutoControle produtoControle = new ProdutoControle(codprod, controle);
            estoquePorProdutoControle.put(produtoControle, qtd);
        }

        rs.close();

        Element produtosElement = new Element("produtos");
        for (Entry<Pair<BigDecimal, String>, ProdutoLancamentoOPBean> entry : produtos.entrySet()) {
            Element produtoElement = entry.getValue().asXMLElement();

            Pair<BigDecimal, String> pa = entry.getKey();
            ProdutoControle produtoControle = new ProdutoControle(pa.getLeft(), pa.getRight());
            BigDecimal qtdEstoque = estoquePorProdutoControle.get(produtoControle);

            // A product absent from the stock result is shown with stock zero.
            if (qtdEstoque == null) {
                qtdEstoque = BigDecimal.ZERO;
            }

            XMLUtils.setAttibuteValue(produtoElement, "estoque", qtdEstoque);
            produtosElement.addContent(produtoElement);
        }
        itemLancamentoOPElement.addContent(produtosElement);

        Element terceirosElement = new Element("terceiros");
        for (Entry<BigDecimal, BigDecimal> entry : terceiros.entrySet()) {
            Element terceiroElement = new Element("terceiro");
            BigDecimal idatv = entry.getKey();
            BigDecimal codparc = entry.getValue();
            String nomeParc = null;
            // The partner name is looked up only when a partner is set; otherwise descparc gets
            // null.
            if (codparc != null) {
                DynamicVO parceiroVO =
                        (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codparc});
                nomeParc = parceiroVO.asString("NOMEPARC");
            }

            XMLUtils.setAttibuteValue(terceiroElement, "idefx", idatv);
            // Key zero is the "O"-mode entry, which has no activity row, so its description is
            // empty.
            if (!idatv.equals(BigDecimal.ZERO)) {
                DynamicVO atividadeVO =
                        (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[]{idatv});
                XMLUtils.setAttibuteValue(terceiroElement, "descatv", atividadeVO.asString("ElementoFluxo.DESCRICAO"));
            } else {
                XMLUtils.setAttibuteValue(terceiroElement, "descatv", "");
            }
            XMLUtils.setAttibuteValue(terceiroElement, "codparc", codparc);
            XMLUtils.setAttibuteValue(terceiroElement, "descparc", nomeParc);
            terceirosElement.addContent(terceiroElement);
        }
        itemLancamentoOPElement.addContent(terceirosElement);

        return itemLancamentoOPElement;
    }

    /**
     * The new product takes this step's seqop and idproc; nulop is taken from the argument, not
     * from the field.
     */
    public ProdutoLancamentoOPBean addProduto(BigDecimal nulop, BigDecimal codprod, String controle) throws Exception {
        ProdutoLancamentoOPBean produto = new ProdutoLancamentoOPBean(nulop, seqop, idproc, codprod, controle);
        produtos.put(new Pair<>(produto.getCodprod(), produto.getControle()), produto);

        // Partners are computed when the map first reaches one entry, because atualizaTerceiros
        // reads candidates by the first product's CODPROD. Adding more products does not recompute
        // them.
        if (produtos.size() == 1) {
            atualizaTerceiros();
        }

        return produto;
    }

    /**
     * Rebuilds alocacoesWC from the work centers that the process allocates for planta codplp, and
     * throws when a required work center is missing.
     */
    public void atualizaAlocacoesWC(JdbcWrapper jdbc, BigDecimal codplp) throws Exception {
        NativeSql queCentrosDeTrabalhoPorProcesso =
                (NativeSql) JapeSession.getProperty("br.com.mgeprod.queCentrosDeTrabalhoPorProcesso");

        // The statement is created once per JapeSession and stored under a session property. Later
        // calls reuse it and only rebind IDPROC and CODPLP.
        if (queCentrosDeTrabalhoPorProcesso == null) {
            queCentrosDeTrabalhoPorProcesso = new NativeSql(jdbc);
            queCentrosDeTrabalhoPorProcesso.loadSql(getClass(), "LancamentoOrdemProducao_queCentrosDeTrabalhoPorProcesso.sql");
            queCentrosDeTrabalhoPorProcesso.setReuseStatements(true);
            JapeSession.putProperty("br.com.mgeprod.queCentrosDeTrabalhoPorProcesso", queCentrosDeTrabalhoPorProcesso);
        }

        queCentrosDeTrabalhoPorProcesso.setNamedParameter("IDPROC", idproc);
        queCentrosDeTrabalhoPorProcesso.setNamedParameter("CODPLP", codplp);

        ResultSet resultSet = null;
        try {
            resultSet = queCentrosDeTrabalhoPorProcesso.executeQuery();
            // Cleared only after the query succeeds, so a failing query leaves the old
            // allocations. An exception raised inside the loop leaves them partly rebuilt.
            alocacoesWC.clear();
            while (resultSet.next()) {
                BigDecimal codWcp = resultSet.getBigDecimal("CODWCP");
                // A missing work center fails for "P", "A" and "O", each with its own message.
                // Other types, such as "E", go on and are stored with a null work center.
                if (codWcp == null) {
                    if (ALOCACAO_PADRAO.equals(resultSet.getString("TIPALOCACAO"))) {
                        throw new Exception(
                                String.format(
                                        "Erro ao alocar Centro de Trabalho para o processo '%s'. Não existe " +
                                                "um Centro de Trabalho Padrão para a categoria %s.",
                                        resultSet.getString("DESCRABREV"), resultSet.getString("DESCRICAO")));
                    } else if (ALOCACAO_ANTECIPADO.equals(resultSet.getString("TIPALOCACAO")) ||
                            ALOCACAO_ORDEM.equals(resultSet.getString("TIPALOCACAO"))) {
                        throw new Exception(
                                String.format(
                                        "Erro ao alocar Centro de Trabalho para o processo '%s'. Não existe " +
                                                "um Centro de Trabalho desta planta vinculado para a categoria %s.",
                                        resultSet.getString("DESCRABREV"), resultSet.getString("DESCRICAO")));
                    }
                }

                // "A" and "O" rows are stored without a work center even when the query found one.
                // For example, IDAWC 3 of type "O" with CODWCP 7 is stored as 3 mapped to null,
                // and is expected to be chosen later through alterarAlocacaoWorkCenter.
                if (ALOCACAO_ANTECIPADO.equals(resultSet.getString("TIPALOCACAO")) ||
                        ALOCACAO_ORDEM.equals(resultSet.getString("TIPALOCACAO"))) {
                    alocacoesWC.put(resultSet.getBigDecimal("IDAWC"), null);
                } else {
                    alocacoesWC.put(resultSet.getBigDecimal("IDAWC"), codWcp);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Uses the pair exactly as given, with no replacement of a null controle, and returns the
     * removed bean or null.
     */
    public ProdutoLancamentoOPBean removerProduto(BigDecimal codprod, String controle) {
        return produtos.remove(new Pair(codprod, controle));
    }

    /**
     * May add an activity key that atualizaTerceiros did not produce; persistir writes whatever
     * keys are present.
     */
    public void alterarTerceiro(BigDecimal idatv, BigDecimal novoCodParcTerc) {
        terceiros.put(idatv, novoCodParcTerc);
    }

    /**
     * As with partners, any IDAWC given is kept and persisted.
     */
    public void alterarAlocacaoWorkCenter(BigDecimal idawc, BigDecimal novoCodwcp) {
        alocacoesWC.put(idawc, novoCodwcp);
    }

    public int getQtdProdutos() {
        return produtos.size();
    }

    public BigDecimal getCodprc() {
        return codprc;
    }

    protected void setCodprc(BigDecimal codprc) {
        this.codprc = codprc;
    }

    /**
     * Delegates to every product; the seqop passed in names the dependencies to drop, not this
     * step's own seqop.
     */
    public void removerDependenciasDeProcesso(BigDecimal seqop) {
        for (var entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produto = entry.getValue();
            produto.removerDependenciasDeProcesso(seqop);
        }
    }

    /**
     * Every product is asked even after one reports a removal, because the call comes before the
     * flag is checked. The result is true if any product removed something.
     */
    public boolean removerDependenciasDeProduto(BigDecimal seqop, BigDecimal codprod, String controle) {
        boolean removeuAlguma = false;
        for (var entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produto = entry.getValue();
            boolean removeu = produto.removerDependenciasDeProduto(seqop, codprod, controle);
            if(!removeuAlguma)
                removeuAlguma = removeu;
        }
        return removeuAlguma;
    }

    /**
     * Collects each distinct SEQOP of the intermediate products this step depends on, in
     * first-seen order. contains relies on BigDecimal.equals, so values that differ only in scale
     * count as different.
     */
    public final ArrayList<BigDecimal> getSeqopDependencias() {
        ArrayList<BigDecimal> seqopDependencias = new ArrayList<>();

        for (var entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produto = entry.getValue();
            Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();

            for (DependenciaLancamentoOPBean dependencia : dependencias) {
                BigDecimal seqopPI = dependencia.getSeqopPi();

                if (!seqopDependencias.contains(seqopPI))
                    seqopDependencias.add(seqopPI);
            }
        }

        return seqopDependencias;
    }

    public String getTipoNroLote() {
        return tipoNroLote;
    }

    protected void setTipoNroLote(String tipoNroLote) {
        this.tipoNroLote = tipoNroLote;
    }

    public String getUsaTerceiro() {
        return usaTerceiro;
    }

    protected void setUsaTerceiro(String usaTerceiro) {
        this.usaTerceiro = usaTerceiro;
    }

    public String getDefTerceiro() {
        return defTerceiro;
    }

    protected void setDefTerceiro(String defTerceiro) {
        this.defTerceiro = defTerceiro;
    }

    public String getTipoFragNroLote() {
        return tipoFragNroLote;
    }

    protected void setTipoFragNroLote(String tipoFragNroLote) {
        this.tipoFragNroLote = tipoFragNroLote;
    }

    public String getMascNroLote() {
        return mascNroLote;
    }

    protected void setMascNroLote(String mascNroLote) {
        this.mascNroLote = mascNroLote;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    protected void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public boolean isMulticontrole() {
        return multicontrole;
    }

    protected void setMulticontrole(boolean multicontrole) {
        this.multicontrole = multicontrole;
    }

    public Boolean isProcessoDesmonte() {
        return tipoProcesso == TipoProcesso.DESMONTE;
    }

    public String getExigePedido() {
        return exigePedido;
    }

    public void setExigePedido(String exigePedido) {
        this.exigePedido = exigePedido;
    }

    /**
     * Selects dependencies whose intermediate product matches the given product's seqop, codprod
     * and controle. compareTo ignores BigDecimal scale, and it is called on the dependency's
     * values, so those must not be null.
     */
    public ArrayList<DependenciaLancamentoOPBean> getDependencias(ProdutoLancamentoOPBean produto) {
        ArrayList<DependenciaLancamentoOPBean> dependencias = new ArrayList<>();

        for (var entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produtoBean = entry.getValue();
            Collection<DependenciaLancamentoOPBean> deps = produtoBean.getDependencias();

            for (DependenciaLancamentoOPBean dependencia : deps)
                if (dependencia.getSeqopPi().compareTo(produto.getSeqop()) == 0 &&
                        dependencia.getCodprodPI().compareTo(produto.getCodprod()) == 0 &&
                        dependencia.getControlePI().compareTo(produto.getControle()) == 0)
                    dependencias.add(dependencia);
        }

        return dependencias;
    }

    /**
     * A flat list of every product's dependencies, duplicates included.
     */
    public ArrayList<DependenciaLancamentoOPBean> getDependencias() {
        ArrayList<DependenciaLancamentoOPBean> dependencias = new ArrayList<>();

        for (var entry : produtos.entrySet()) {
            ProdutoLancamentoOPBean produtoBean = entry.getValue();
            Collection<DependenciaLancamentoOPBean> deps = produtoBean.getDependencias();

            for (DependenciaLancamentoOPBean dependencia : deps)
                dependencias.add(dependencia);
        }

        return dependencias;
    }

    /**
     * Runs a query, cached by statement id, for the partner marked PREFERENCIAL = 'S' for this
     * process, activity and product.
     */
    private BigDecimal getTerceiroPreferencial(JdbcWrapper jdbc, BigDecimal idEfx, BigDecimal codProdPA) throws Exception {
        ResultSet rsetIsUserFromGroup = null;
        try {
            NativeSql sqlTercPref = new NativeSql(jdbc);
            sqlTercPref.setReuseStatements(true);
            sqlTercPref.setIdStatementFromCache("ItemLancamentoOPBean_sqlTercPref.sql");
                sqlTercPref.appendSql("SELECT TXPP.CODPARCTERC ");
                sqlTercPref.appendSql("\tFROM TPRTXPP TXPP ");
                sqlTercPref.appendSql("\tWHERE TXPP.IDPROC = :IDPROC ");
                sqlTercPref.appendSql("\t  AND TXPP.IDEFX = :IDEFX ");
                sqlTercPref.appendSql("   AND TXPP.CODPRODPA = :CODPRODPA ");
                sqlTercPref.appendSql("   AND TXPP.PREFERENCIAL = 'S'");
            sqlTercPref.setNamedParameter("IDPROC", idproc);
            sqlTercPref.setNamedParameter("IDEFX", idEfx);
            sqlTercPref.setNamedParameter("CODPRODPA", codProdPA);
            rsetIsUserFromGroup = sqlTercPref.executeQuery();
            // Returns null when no preferential row exists. If several exist, the first row
            // returned by the database wins.
            if (!rsetIsUserFromGroup.next())
                return null;
            return rsetIsUserFromGroup.getBigDecimal("CODPARCTERC");
        } finally {
            JdbcUtils.closeResultSet(rsetIsUserFromGroup);
        }
    }

}
