/*
 * Keeps a production-order launch draft in memory: a map of processes keyed by SEQOP, each holding
 * its products, plus two indexes of intermediate-product (PI) dependencies keyed by
 * "codprod:controle". Loading reads the LancamentoDeOP header and its ItemDeLancamentoDeOP rows.
 * Persisting deletes every row of the launch, rewrites processes and then dependencies, and
 * reloads. Inserting a finished product picks a process, sizes its lot, and for production
 * processes recursively adds the PIs it needs, either sharing an existing process or creating one,
 * and links them through dependencies. Lot-size changes then flow down the dependency chain,
 * netting available stock when a PI is set to consider it.
 */
package br.com.meldaria.mgeprod.model.lancamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.ProdutoIntermediario;
import br.com.meldaria.mgeprod.model.helper.SeletorProcessoProdutivo;
import br.com.meldaria.mgeprod.model.helper.TipoSubOP;
import br.com.meldaria.mgeprod.model.services.LancamentoOrdemProducaoSPBean;
import br.com.meldaria.mgeprod.model.utils.OrdemProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class LancamentoOP {
    /**
     * Launch key. It stays null until load sets it or persistir reads it back from the created
     * header row. load rejects null and zero.
     */
    private BigDecimal nulop = null;
    private String descricao = null;
    /**
     * Written to and read from the REUTILIZAR column as "S" or "N".
     */
    private boolean reutilizar = false;
    private JdbcWrapper jdbc;
    /**
     * This flag reaches the selector only through setUsarSomenteProcessoPadrao. A selector
     * installed later through setSeletorProcessoProdutivo does not get it from here.
     */
    private boolean usarSomenteProcessosPadrao = false;
    /**
     * Initial COMPARTILHA value given to each new finished-product process built by inserirPA or
     * inserirPAComProcessoEspecifico.
     */
    private boolean compartilharProcessosPA = false;
    /**
     * When true, incluirProdutosIntermediarios swallows ProcessoNaoEncontradoException for a PI,
     * so that PI and its chain are left out instead of aborting the whole insertion.
     */
    private boolean ignorarPISemProcessoProdutivo = false;
    private SeletorProcessoProdutivo seletorProcessoProdutivo;
    /**
     * Processes keyed by SEQOP. Dependencies refer to processes by these keys through getProcesso,
     * so a dependency whose SEQOP is missing here makes the lookups that follow it fail with a
     * NullPointerException.
     */
    protected HashMap<BigDecimal, ItemLancamentoOPBean> processos;
    private BigDecimal numps;
    /**
     * One dependency per PI, keyed "codprodPI:controlePI", for example "1234:A". A later put for
     * the same PI replaces the earlier entry. getProdutosIntermediarios and getQtdDependenciaPorPI
     * read only this map.
     */
    private Map<String, DependenciaLancamentoOPBean> dependenciasPorProduto = new HashMap<String, DependenciaLancamentoOPBean>();
    /**
     * Every dependency added through inserirDependencia, grouped under "codprodPA:controlePA" of
     * the product that needs the PI.
     */
    private Map<String, Collection<DependenciaLancamentoOPBean>> dependenciasPorProdutoPA = new HashMap<String, Collection<DependenciaLancamentoOPBean>>();

    /**
     * Built lazily by the first alterarTamanhoLoteProduto call from a bundled SQL resource. Later
     * calls then reuse it with new named parameters.
     */
    private NativeSql queAtributosPA;
    
    /**
     * Gates the stock-aware sizing and the reuse of open sub-OPs in inserirPI, getTamloteAjustado
     * and alterarTamanhoLoteProduto. When false, PI quantities are taken straight from the bill of
     * materials.
     */
    private boolean usaConfigPI = true;

    /**
     * Debug dump of each process with its NUNOTA and products. The SEQOPs appear in HashMap order,
     * not in ORDEM.
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer("Lan\u00e7amentoOP {\n\tNULOP: ").append(this.nulop).append(",\n");

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = processos.entrySet().iterator();
        while (itProcesso.hasNext()) {

            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();

            BigDecimal seqop = entry.getKey();
            ItemLancamentoOPBean item = entry.getValue();

            sb.append("\tSEQOP: ").append(seqop).append(",\n");
            sb.append("\tNUNOTA: ").append(item.getNunota()).append(",\n");
            sb.append("\tProdutos Acabados: {\n");

            Collection<ProdutoLancamentoOPBean> produtos = item.getProdutos();
            for (ProdutoLancamentoOPBean produtoLancamentoOPBean : produtos) {
                sb.append("\t\t" + produtoLancamentoOPBean.toString()).append(",\n");
            }

            sb.append("\t}\n");
        }

        sb.append("}\n");

        return sb.toString();

    }

    /**
     * The selector is built on the same connection. nulop stays null and the map stays empty until
     * load, the inserir methods or setProcessos fill them.
     */
    public LancamentoOP(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
        processos = new HashMap<BigDecimal, ItemLancamentoOPBean>();
        seletorProcessoProdutivo = new SeletorProcessoProdutivo(jdbc);
    }

    /**
     * Each process can contribute at most one match, through getProduto. The result order follows
     * the HashMap, so callers must not rely on it.
     */
    public ArrayList<ProdutoLancamentoOPBean> getProdutos(BigDecimal codprod, String controle) {
        ArrayList<ProdutoLancamentoOPBean> produtos = new ArrayList<ProdutoLancamentoOPBean>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = processos.entrySet().iterator();
        while (itProcesso.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();
            ItemLancamentoOPBean itemLanamento = entry.getValue();

            ProdutoLancamentoOPBean produto = itemLanamento.getProduto(codprod, controle);
            if (produto != null) {
                produtos.add(produto);
            }
        }
        return produtos;
    }

    /**
     * Flattens the products of every process into one list, in HashMap order.
     */
    public ArrayList<ProdutoLancamentoOPBean> getProdutos() {
        ArrayList<ProdutoLancamentoOPBean> produtos = new ArrayList<ProdutoLancamentoOPBean>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = processos.entrySet().iterator();
        while (itProcesso.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();
            ItemLancamentoOPBean itemLanamento = entry.getValue();
            produtos.addAll(itemLanamento.getProdutos());
        }
        return produtos;
    }

    /**
     * A product counts as finished when getDependencias finds no dependency for it in any process.
     * Each product triggers a scan of all processes, so the cost grows with processes times
     * products.
     */
    public ArrayList<ProdutoLancamentoOPBean> getProdutosAcabados() {
        ArrayList<ProdutoLancamentoOPBean> produtosAcabados = new ArrayList<ProdutoLancamentoOPBean>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = processos.entrySet().iterator();
        while (itProcesso.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();
            ItemLancamentoOPBean itemLanamento = entry.getValue();

            Collection<ProdutoLancamentoOPBean> produtos = itemLanamento.getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                if (getDependencias(produto).isEmpty()) {
                    produtosAcabados.add(produto);
                }
            }
        }
        return produtosAcabados;
    }

    /**
     * Collapses the one-per-PI index into product/control pairs mapped to QTDNECESSARIOPI. The
     * value is that of the dependency currently stored for the PI, which alterarTamanhoLoteProduto
     * may already have summed across PAs.
     */
    public HashMap<ProdutoControle, BigDecimal> getQtdDependenciaPorPI() {
        HashMap<ProdutoControle, BigDecimal> qtdPorPI = new HashMap<ProdutoControle, BigDecimal>();
        Iterator<Entry<String, DependenciaLancamentoOPBean>> itDependencia = dependenciasPorProduto.entrySet().iterator();
        while (itDependencia.hasNext()) {
            Map.Entry<String, DependenciaLancamentoOPBean> entry = itDependencia.next();
            DependenciaLancamentoOPBean dependencia = entry.getValue();
            ProdutoControle produtoControle = new ProdutoControle(dependencia.getCodprodPI(), dependencia.getControlePI());
            qtdPorPI.put(produtoControle, dependencia.getQtdNecessarioPI());
        }
        return qtdPorPI;
    }

    /**
     * A product counts as intermediate when its key is in dependenciasPorProduto. doLoad does not
     * fill that index, so a freshly loaded launch reports none until dependencies are inserted in
     * this instance.
     */
    public ArrayList<ProdutoLancamentoOPBean> getProdutosIntermediarios() {
        ArrayList<ProdutoLancamentoOPBean> produtosIntermediarios = new ArrayList<ProdutoLancamentoOPBean>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = processos.entrySet().iterator();
        while (itProcesso.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();
            ItemLancamentoOPBean itemLanamento = entry.getValue();

            Collection<ProdutoLancamentoOPBean> produtos = itemLanamento.getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                // This key must be built exactly as inserirDependencia builds it: code, colon,
                // control.
                String piKey = produto.getCodprod() + ":" + produto.getControle();
                if (dependenciasPorProduto.containsKey(piKey)) {
                    produtosIntermediarios.add(produto);
                }
            }
        }
        return produtosIntermediarios;
    }

    public boolean ignorarPISemProcessoProdutivo() {
        return ignorarPISemProcessoProdutivo;
    }

    public void setIgnorarPISemProcessoProdutivo(boolean ignorar) {
        this.ignorarPISemProcessoProdutivo = ignorar;
    }

    public boolean usarSomenteProcessoPadrao() {
        return usarSomenteProcessosPadrao;
    }

    /**
     * Also forwards the flag to the current selector, so processes chosen from now on follow it.
     */
    public void setUsarSomenteProcessoPadrao(boolean somentePadrao) {
        usarSomenteProcessosPadrao = somentePadrao;
        seletorProcessoProdutivo.setUsarSomenteProcessosPadrao(usarSomenteProcessosPadrao);
    }

    public ItemLancamentoOPBean getProcesso(BigDecimal seqop) {
        return processos.get(seqop);
    }

    /**
     * Returns a fresh list of the keys, so callers can change the map while walking it. The order
     * follows the HashMap.
     */
    public final ArrayList<BigDecimal> getSeqOpProcessos() {
        ArrayList<BigDecimal> seqopProcessos = new ArrayList<BigDecimal>();
        seqopProcessos.addAll(processos.keySet());
        return seqopProcessos;
    }

    /**
     * Returns the live map, so changes a caller makes here bypass the ORDEM and dependency upkeep
     * done by the remove and reorder methods.
     */
    public final HashMap<BigDecimal, ItemLancamentoOPBean> getProcessos() {
        return this.processos;
    }

    /**
     * Replaces the map wholesale and leaves both dependency indexes as they were.
     */
    public void setProcessos(HashMap<BigDecimal, ItemLancamentoOPBean> value) {
        this.processos = value;
    }


    /**
     * Builds the list by looking for ORDEM 1, 2, 3 and so on. Each outer pass scans until it finds
     * the next number, appends that item and starts over. For ORDEMs {2, 1, 3}, passes append 1,
     * then 2, then 3. When a pass finds no next number, it appends the lowest-ORDEM item it saw
     * and returns at once, so nothing after a gap is listed. An empty map returns an empty list.
     */
    public ArrayList<ItemLancamentoOPBean> getListaDeOrdensDeProducaoOrdenada() {

        ArrayList<ItemLancamentoOPBean> listaProcessos = new ArrayList<ItemLancamentoOPBean>();
        double ultimaOrdemInserida = 0;

        ItemLancamentoOPBean proximoItemDeMenorOrdem = null;
        // Each pass either appends one item or returns, so the loop ends after at most size
        // passes.
        while (listaProcessos.size() < this.processos.size()) {
            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
            while (itProcessos.hasNext()) {
                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
                ItemLancamentoOPBean item = entry.getValue();

                // Tracks the smallest ORDEM seen in this pass. It is reset to null after a hit, so
                // only a pass with no hit keeps a candidate for the early return.
                if (proximoItemDeMenorOrdem == null)
                    proximoItemDeMenorOrdem = item;
                else if (item.getOrdem().doubleValue() < proximoItemDeMenorOrdem.getOrdem().doubleValue())
                    proximoItemDeMenorOrdem = item;

                double ordem = item.getOrdem().doubleValue();
                // ORDEM is compared as a double against the last appended number plus one, so an
                // ORDEM of 2.0 matches when 1 was the last appended. Every item must have a
                // non-null ORDEM.
                if (ordem == (ultimaOrdemInserida + 1)) {
                    listaProcessos.add(item);
                    ultimaOrdemInserida++;
                    proximoItemDeMenorOrdem = null;
                    break;
                }
            }
            // Sem sequência contínua de ordens: encerra com o item de menor ordem encontrado
            if (proximoItemDeMenorOrdem != null) {
                listaProcessos.add(proximoItemDeMenorOrdem);
                ultimaOrdemInserida = proximoItemDeMenorOrdem.getOrdem().doubleValue();
                return listaProcessos;
            }
        }
        return listaProcessos;
    }

    /**
     * Always takes the first key of a fresh iterator, because removerProcesso changes the map and
     * a running iterator would fail. Each removal also strips dependencies and renumbers ORDEM in
     * the database.
     */
    public void removerTodosProcessos() {
        while (this.processos.size() > 0)
            removerProcesso(this.processos.entrySet().iterator().next().getKey());
    }

    public void removerProduto(BigDecimal seqop, BigDecimal codprod, String controle) throws ItemLancamentoNaoEncontradoException {
        removerProduto(seqop, codprod, controle, false);
    }

    /**
     * If the process has exactly one product, the whole process is removed, along with other
     * processes' dependencies on it, and produtoRemovido stays null, so nothing cascades.
     * Otherwise only the product is removed, every process drops its dependencies on that product,
     * and the process is marked shareable whenever one did. With removerPis the call recurses into
     * each PI the product depended on, carrying the flag down the chain. Throws when seqop is not
     * in the map.
     */
    public void removerProduto(BigDecimal seqop, BigDecimal codprod, String controle, boolean removerPis) throws ItemLancamentoNaoEncontradoException {
        ItemLancamentoOPBean processo = processos.get(seqop);
        ProdutoLancamentoOPBean produtoRemovido = null;

        if (processo == null) {
            throw new ItemLancamentoNaoEncontradoException("Item de lan\u00e7amento de OP de sequencia SEQOP = " + seqop + " n\u00e3o encontrado no lan\u00e7amento NULOP = " + nulop + ".");
        }

        if (processo.getQtdProdutos() == 1) {
            removerProcesso(seqop);
        }
        else {
            produtoRemovido = processo.removerProduto(codprod, controle);
        }

        if (produtoRemovido == null) {
            return;
        }
        else {
            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itOrdens = this.processos.entrySet().iterator();
            while (itOrdens.hasNext()) {

                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itOrdens.next();
                ItemLancamentoOPBean itemLancamento = entry.getValue();

                if (itemLancamento.removerDependenciasDeProduto(processo.getSeqop(), produtoRemovido.getCodprod(), produtoRemovido.getControle())) {

                    // This flag is set on the process that lost the product, not on the process
                    // whose dependency was removed.
                    processo.setCompartilha(true);
                }
            }
            if (removerPis) {
                Collection<DependenciaLancamentoOPBean> dependencias = produtoRemovido.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    BigDecimal seqopPi = dependencia.getSeqopPi();
                    BigDecimal codprodPi = dependencia.getCodprodPI();
                    String controlePi = dependencia.getControlePI();
                    removerProduto(seqopPi, codprodPi, controlePi, removerPis);
                }
            }
        }
    }

    /**
     * Static entry point for an existing launch. It sets the key before doLoad, which queries by
     * it.
     */
    public static LancamentoOP load(BigDecimal nulop, JdbcWrapper jdbc) throws Exception {
        if (nulop == null || nulop.equals(BigDecimal.ZERO))
            throw new InvalidParameterException("NULOP inv\u00e1lido");

        LancamentoOP lancamento = new LancamentoOP(jdbc);
        lancamento.nulop = nulop;
        lancamento.doLoad();
        return lancamento;
    }

    /**
     * Reads the header first and turns a FinderException into
     * RascunhoLancamentoOperacaoInvalidoException. Each stored item is then loaded and its columns
     * copied in. Entries are put by SEQOP, overwriting any bean with the same key, while map
     * entries with no stored row are kept.
     */
    private void doLoad() throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO lancamentoOPVO = null;
        try {
            lancamentoOPVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("LancamentoDeOP", new Object[] { nulop });
        }
        catch (FinderException e) {
            throw new RascunhoLancamentoOperacaoInvalidoException("Rascunho de Lan\u00e7amento n\u00e3o encontrado");
        }
        descricao = lancamentoOPVO.asString("DESCRICAO");
        numps = lancamentoOPVO.asBigDecimal("NUMPS");
        // Only "S" counts as true. Null or any other value gives false.
        reutilizar = "S".equals(lancamentoOPVO.asString("REUTILIZAR"));

        Collection<DynamicVO> itensLancamentoOP = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemDeLancamentoDeOP", "this.NULOP = ?", new Object[] { nulop }));

        for (DynamicVO itemLancamentoOPVO : itensLancamentoOP) {
            ItemLancamentoOPBean itemLancamentoOP = ItemLancamentoOPBean.load(nulop, itemLancamentoOPVO.asBigDecimal("SEQOP"), entityFacade);
            itemLancamentoOP.setCodplp(itemLancamentoOPVO.asBigDecimal("CODPLP"));
            itemLancamentoOP.setIdproc(itemLancamentoOPVO.asBigDecimal("IDPROC"));
            itemLancamentoOP.setOrdem(itemLancamentoOPVO.asBigDecimal("ORDEM"));
            // Calls equals on the column value, so a null COMPARTILHA throws NullPointerException.
            itemLancamentoOP.setCompartilha((itemLancamentoOPVO.asString("COMPARTILHA").equals("S")) ? true : false);
            itemLancamentoOP.setNunota(itemLancamentoOPVO.asBigDecimal("NUNOTA"));
            itemLancamentoOP.setSeqnota(itemLancamentoOPVO.asBigDecimal("SEQNOTA"));
            processos.put(itemLancamentoOP.getSeqop(), itemLancamentoOP);
        }
    }

    /**
     * Stops at the first process producing the PA, so the list holds at most one SEQOP. Which one
     * depends on HashMap order when several match.
     */
    public List<BigDecimal> getSeqItensProduzindoPA(ProdutoControle pa) {
        List<BigDecimal> seqOps = new ArrayList<BigDecimal>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
        while (itProcessos.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
            ItemLancamentoOPBean itemLancamento = entry.getValue();
            if (itemLancamento.estaProduzindoPA(pa.getCodProd(), pa.getControle())) {
                seqOps.add(itemLancamento.getSeqop());
                break;
            }
        }
        return seqOps;
    }

    /**
     * Does nothing when nulop is null. Rows that carry the launch's NULOP are deleted first and
     * the LancamentoDeOP header last.
     */
    public void excluir() throws Exception {
        if (nulop != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            entityFacade.removeByCriteria(new FinderWrapper("TerceiroLancamentoDeOP", "this.NULOP = ?", new Object[] { nulop }));
            entityFacade.removeByCriteria(new FinderWrapper("DependenciaLancamentoOP", "this.NULOP = ?", new Object[] { nulop }));
            entityFacade.removeByCriteria(new FinderWrapper("ProdutoLancamentoDeOP", "this.NULOP = ?", new Object[] { nulop }));
            entityFacade.removeByCriteria(new FinderWrapper("AlocacaoDeWorkCenterLctoOP", "this.NULOP = ?", new Object[] { nulop }));
            entityFacade.removeByCriteria(new FinderWrapper("ItemDeLancamentoDeOP", "this.NULOP = ?", new Object[] { nulop }));
            entityFacade.removeByCriteria(new FinderWrapper("MateriaPrimaAltLancamento", "this.NULOP = ? ", new Object[] { nulop }));
            entityFacade.removeEntity("LancamentoDeOP", new Object[] { nulop });
        }
    }

    /**
     * Saves by deleting every stored row of the launch and writing the in-memory state again, so
     * anything stored but not in memory is lost. An empty description is replaced by the localized
     * "labelSemNome" text. The NULOP is read back from the created header, then processes are
     * written, then their dependencies, and finally the launch is reloaded.
     */
    public BigDecimal persistir() throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        excluir();

        DynamicVO lancamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("LancamentoDeOP");
        if (descricao == null || "".equals(descricao)) {
            descricao = I18nServerSideBundle.getString("labelSemNome", LancamentoOrdemProducaoSPBean.class);
        }

        lancamentoVO.setProperty("NULOP", nulop);
        lancamentoVO.setProperty("NUMPS", numps);
        lancamentoVO.setProperty("DESCRICAO", descricao);
        lancamentoVO.setProperty("REUTILIZAR", reutilizar ? "S" : "N");

        lancamentoVO = (DynamicVO) entityFacade.createEntity("LancamentoDeOP", (EntityVO) lancamentoVO).getValueObject();
        // From here on, nulop holds the key of the created header row.
        nulop = lancamentoVO.asBigDecimal("NULOP");

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
        while (itProcessos.hasNext()) {
            itProcessos.next().getValue().persistir();
        }

        // Dependencies are written in a second pass, after every process row exists, because a
        // dependency names both a PA process and a PI process by SEQOP.
        itProcessos = this.processos.entrySet().iterator();
        while (itProcessos.hasNext()) {
            itProcessos.next().getValue().persistirDependencias();
        }

        // Reload re-reads the header and the processes from the rows just written, replacing the
        // in-memory beans that share their SEQOPs.
        reload();
        return lancamentoVO.asBigDecimal("NULOP");
    }

    public BigDecimal getNulop() {
        return this.nulop;
    }

    public void setNulop(BigDecimal nulop) {
        this.nulop = nulop;
    }

    public String getDescricao() {
        return this.descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * The processes are written in ORDEM order 1, 2, 3 and so on. The removes below work on a
     * copy of processos, so the launch keeps its processes. ORDEM is compared with compareTo, so
     * an ORDEM of 1.0 is matched by the counter 1.
     */
    public Element asXMLElement(ConfiguracoesEstoque configEstoque) throws Exception {
        Element lancamentoOPElement = new Element("lancamento");
        XMLUtils.setAttibuteValue(lancamentoOPElement, "nulop", this.nulop);
        XMLUtils.setAttibuteValue(lancamentoOPElement, "descricao", this.descricao);
        XMLUtils.setAttibuteValue(lancamentoOPElement, "reutilizar", reutilizar ? "S" : "N");

        Element processosElement = new Element("processos");
        Collection<ItemLancamentoOPBean> listaProcessos = new ArrayList<ItemLancamentoOPBean>(this.processos.values());
        // Example with ORDEMs {2, 3}: counter 1 emits nothing, counter 2 emits ORDEM 2, counter 3
        // emits ORDEM 3. Two items with ORDEM 2 are emitted at counters 2 and 3, one per step.
        BigDecimal ordem = BigDecimal.ONE;
        // The loop ends once the counter has reached the ORDEM of every remaining item.
        while (listaProcessos.size() > 0) {
            Iterator<ItemLancamentoOPBean> itProcessos = listaProcessos.iterator();
            while (itProcessos.hasNext()) {
                ItemLancamentoOPBean itemLancamentoOPBean = itProcessos.next();
                if (itemLancamentoOPBean.getOrdem().compareTo(ordem) <= 0) {
                    processosElement.addContent(itemLancamentoOPBean.asXMLElement(jdbc, configEstoque));
                    // The item is removed from the copy during iteration, which is only allowed
                    // because the break right after abandons that iterator.
                    listaProcessos.remove(itemLancamentoOPBean);
                    break;
                }
            }
            ordem = ordem.add(BigDecimal.ONE);
        }
        lancamentoOPElement.addContent(processosElement);
        return lancamentoOPElement;
    }

    /**
     * Adds a product to an existing process, keeping that process's CODPLP. Production or teardown
     * follows isProcessoDesmonte, which decides whether PIs are pulled in. Throws
     * ItemLancamentoNaoEncontradoException for an unknown SEQOP.
     */
    public void inserirPAemOP(BigDecimal seqop, BigDecimal codprod, String controle) throws Exception {
        if (getProcesso(seqop) == null) {
            throw new ItemLancamentoNaoEncontradoException("Processo de sequ\u00eancia " + seqop + " n\u00e3o encontrado no lan\u00e7amento " + nulop + ".");
        }
        else {
            TipoProcesso tipoProcesso = (getProcesso(seqop).isProcessoDesmonte()) ? TipoProcesso.DESMONTE : TipoProcesso.PRODUCAO;
            inserirPA(seqop, codprod, controle, this.getProcesso(seqop).getCodplp(), tipoProcesso);
        }
    }

    /**
     * Creates a new production process for the product. The selector chooses it, and the lot comes
     * from the TPRLPA defaults.
     */
    public BigDecimal inserirOPProducao(BigDecimal codprod, String controle, BigDecimal codPlp) throws Exception {
        return inserirPA(null, codprod, controle, codPlp, TipoProcesso.PRODUCAO);
    }

    /**
     * A non-null nunota also tells the selector the order has a sales order. A non-null tamLote
     * skips the TPRLPA default but is still adjusted for minimum and multiple.
     */
    public BigDecimal inserirOPProducao(BigDecimal codprod, String controle, BigDecimal codPlp, BigDecimal nunota, BigDecimal tamLote, BigDecimal sequencia) throws Exception {
        return inserirPA(null, codprod, controle, codPlp, TipoProcesso.PRODUCAO, nunota, tamLote, sequencia);
    }

    /**
     * Teardown processes get no PIs, because inserirPA only calls incluirProdutosIntermediarios
     * for PRODUCAO.
     */
    public BigDecimal inserirOPDesmonte(BigDecimal codprod, String controle, BigDecimal codPlp) throws Exception {
        return inserirPA(null, codprod, controle, codPlp, TipoProcesso.DESMONTE);
    }

    /**
     * temPedido is passed on to the selector, which may pick differently for processes tied to a
     * sales order.
     */
    private BigDecimal getProcessoProdutivoParaProduto(BigDecimal codprod, String controle, BigDecimal codPlp, TipoProcesso tipoProcesso, Boolean temPedido) throws Exception {

        ProdutoControle produto = new ProdutoControle(codprod, controle);
        return seletorProcessoProdutivo.getProcessoParaProduto(produto, codPlp, tipoProcesso, temPedido);
    }

    /**
     * An item without SEQOP is written first, and its SEQOP is read afterwards for the map key.
     * persistirProcesso must therefore leave a SEQOP on the item, or it is stored under a null
     * key.
     */
    protected BigDecimal inserirItemLancamento(ItemLancamentoOPBean item) throws Exception {
        if (item.getSeqop() == null) {
            persistirProcesso(item);
        }
        processos.put(item.getSeqop(), item);
        return item.getSeqop();
    }

    /**
     * Same flow as inserirPA, but the caller names the IDPROC instead of asking the selector. A
     * new process is always created. The ProdutoAcabado row is tried with the exact control, then
     * with the blank control " ". The lot is TAMLOTEPAD as stored, with no minimum or multiple
     * adjustment. Throws ProdutoIncompativelComProcessoException when neither row exists.
     */
    public BigDecimal inserirPAComProcessoEspecifico(BigDecimal idproc, ProdutoControle produto, BigDecimal codPlp, TipoProcesso tipoProcesso) throws Exception {
        BigDecimal seqopInserido = null;
        BigDecimal tamlote;
        ItemLancamentoOPBean itemLancamento = null;
        DynamicVO processoVO = loadProcessoProdutivoVO(idproc);

        itemLancamento = buildItemLancamentoOPBean(codPlp, processoVO, jdbc);
        itemLancamento.setCompartilha(this.compartilharProcessosPA);

        DynamicVO produtoAcabadoVO = null;
        try {
            produtoAcabadoVO = loadProdutoAcabadoVO(idproc, produto.getCodProd(), produto.getControle());
        }
        catch (ObjectNotFoundException e) {
            try {
                produtoAcabadoVO = loadProdutoAcabadoVO(idproc, produto.getCodProd(), " ");
            }
            catch (ObjectNotFoundException e2) {
                throw new ProdutoIncompativelComProcessoException("O processo IDPROC " + idproc + " n\u00e3o est\u00e1 configurado para produzir o produto " + produto + ".");
            }
        }

        tamlote = produtoAcabadoVO.asBigDecimal("TAMLOTEPAD");

        ProdutoLancamentoOPBean produtoLancamento = itemLancamento.addProduto(nulop, produto.getCodProd(), produto.getControle());
        produtoLancamento.setTamlote(tamlote);

        // The item goes into the map before PIs are added, because inserirDependencia looks the PA
        // process up by this SEQOP.
        seqopInserido = inserirItemLancamento(itemLancamento);

        if (tipoProcesso == TipoProcesso.PRODUCAO) {
            incluirProdutosIntermediarios(codPlp, produtoLancamento);
        }
        return seqopInserido;
    }

    protected DynamicVO loadProcessoProdutivoVO(BigDecimal idproc) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idproc });
    }

    /**
     * The control is trimmed with trimControleEstoque before the key lookup, unlike the lookups in
     * getTamloteAjustado.
     */
    protected DynamicVO loadProdutoAcabadoVO(BigDecimal idproc, BigDecimal codprod, String controle) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, ComercialUtils.trimControleEstoque(controle) });
    }

    /**
     * The new item's work-center allocations are refreshed for the given plant right after
     * construction.
     */
    protected ItemLancamentoOPBean buildItemLancamentoOPBean(BigDecimal codplp, DynamicVO processoVO, JdbcWrapper jdbc) throws Exception {
        ItemLancamentoOPBean itemLancamentoOPBean = new ItemLancamentoOPBean(nulop, codplp, processoVO, jdbc);
        itemLancamentoOPBean.atualizaAlocacoesWC(jdbc, codplp);
        return itemLancamentoOPBean;
    }

    /**
     * seqop null means a new process: the selector picks the IDPROC and a fresh item is built.
     * Otherwise the product joins the existing process and uses its IDPROC. With no lot given,
     * TPRLPA is searched first for the trimmed control, then for " ". The lot then gets its
     * minimum and multiple adjustment, a configured lot wildcard, and the sales-order fields. New
     * items are added to the map, and production PIs are added last.
     */
    private BigDecimal inserirPA(BigDecimal seqop, BigDecimal codprod, String controle, BigDecimal codPlp, TipoProcesso tipoProcesso, BigDecimal nunota, BigDecimal tamLote, BigDecimal sequencia) throws Exception {
        BigDecimal seqopInserido = seqop;
        BigDecimal tamlote = tamLote;
        BigDecimal idproc = null;
        ResultSet rset = null;
        ItemLancamentoOPBean itemLancamento = null;
        DynamicVO processoVO = null;

        if (seqop == null) {
            idproc = getProcessoProdutivoParaProduto(codprod, controle, codPlp, tipoProcesso, nunota != null);

            processoVO = loadProcessoProdutivoVO(idproc);

            itemLancamento = buildItemLancamentoOPBean(codPlp, processoVO, jdbc);
            itemLancamento.setCompartilha(this.compartilharProcessosPA);
        }
        else {
            itemLancamento = getProcesso(seqop);
            idproc = itemLancamento.getIdproc();
        }

        // The cached TPRLPA rows only include TAMLOTEPAD > 0, so when neither lookup matches the
        // lot stays zero before adjustment.
        if (tamlote == null) {
            tamlote = BigDecimal.ZERO;
            rset = getTamanhoLoteProdutoAcabadoInCache(jdbc, idproc, codprod, ComercialUtils.trimControleEstoque(controle));
            if (rset.next()) {
                tamlote = rset.getBigDecimal("TAMLOTEPAD");
            }
            else {
                ResultSet rsetSemControle = getTamanhoLoteProdutoAcabadoInCache(jdbc, idproc, codprod, " ");
                if (rsetSemControle.next())
                    tamlote = rsetSemControle.getBigDecimal("TAMLOTEPAD");
                rsetSemControle.close();
            }
            rset.close();
        }

        ProdutoLancamentoOPBean produto = itemLancamento.addProduto(nulop, codprod, controle);

        tamlote = getCalcularTamloteAjustadoMinMultiplo(tamlote, idproc, codprod, controle);

        produto.setTamlote(tamlote);

        if (processoVO == null) {
            processoVO = loadProcessoProdutivoVO(idproc);
        }

        // A process with TIPONROLOTE "MN" and a non-empty LOTECURINGA presets that wildcard as the
        // product's lot number. Any other TIPONROLOTE leaves the lot number untouched.
        boolean processoProdutivoUsaLoteCuringa = "MN".equals(processoVO.asString("TIPONROLOTE")) && StringUtils.isNotEmpty(processoVO.asString("LOTECURINGA"));
        if (processoProdutivoUsaLoteCuringa) {
            produto.setNrolote(processoVO.asString("LOTECURINGA"));
        }

        // Only non-null values overwrite, so adding a product to an existing process keeps its
        // current NUNOTA and SEQNOTA.
        if (nunota != null)
            itemLancamento.setNunota(nunota);

        if (sequencia != null)
            itemLancamento.setSeqnota(sequencia);

        if (seqop == null) {
            seqopInserido = inserirItemLancamento(itemLancamento);
        }

        // PIs are added after the process is in the map, because inserirDependencia resolves the
        // PA process by SEQOP.
        if (tipoProcesso == TipoProcesso.PRODUCAO) {
            incluirProdutosIntermediarios(codPlp, produto);
        }

        return seqopInserido;
    }

    /**
     * Looks up ProdutoAcabado with the control as given, falling back to the blank control " ".
     * When the control is already " ", the not-found exception is rethrown.
     * ProducaoUtils.calcularTamloteAjustadoMinMultiplo then applies that row's minimum and
     * multiple rules to tamlote.
     */
    public BigDecimal getCalcularTamloteAjustadoMinMultiplo(BigDecimal tamlote, BigDecimal idproc, BigDecimal codprod, String controle) throws Exception {

        DynamicVO produtoAcabadoVO = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, controle });
        }
        catch (ObjectNotFoundException e) {

            if (" ".equals(controle))
                throw e;

            produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, " " });
        }

        return tamlote = ProducaoUtils.calcularTamloteAjustadoMinMultiplo(produtoAcabadoVO, tamlote);
    }

    /**
     * Filters one shared in-memory copy of TPRLPA rows with TAMLOTEPAD > 0, cached under a fixed
     * key and registered as observing TPRLPA. Null IDPROC or CODPRODPA in a row counts as zero.
     * The row control is trimmed and compared with equals, so callers must pass an already trimmed
     * control and numbers of the same scale. The caller closes the returned ResultSet.
     */
    public static ResultSet getTamanhoLoteProdutoAcabadoInCache(JdbcWrapper jdbcWrapper, final BigDecimal idProc, final BigDecimal codProdPA, final String controle) throws Exception {
        final String cacheKey = ComercialUtils.class.getName() + ":" + "getTamanhoLoteProdutoAcabadoInCache" + "_cache@";

        InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {

            public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
                sql.appendSql("SELECT TAMLOTEPAD, IDPROC, CODPRODPA, CONTROLEPA FROM TPRLPA WHERE TAMLOTEPAD > 0");
                ds.addObservingTable("TPRLPA");
            }
        });
        InMemoryDataSet.Query q = mds.query();

        return q.filter(new InMemoryDataSet.Filter() {

            public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
                BigDecimal rowIdproc = BigDecimalUtil.getValueOrZero(r.asBigDecimal("IDPROC"));
                BigDecimal rowCodProdPA = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODPRODPA"));
                String rowControle = ComercialUtils.trimControleEstoque(r.asString("CONTROLEPA"));

                return (idProc.equals(rowIdproc) && codProdPA.equals(rowCodProdPA) && rowControle.equals(controle));
            }
        }).exec();
    }

    /**
     * Short form with no sales order, no given lot and no sequence.
     */
    private BigDecimal inserirPA(BigDecimal seqop, BigDecimal codprod, String controle, BigDecimal codPlp, TipoProcesso tipoProcesso) throws Exception {
        return inserirPA(seqop, codprod, controle, codPlp, tipoProcesso, null, null, null);
    }

    /**
     * Asks the helper for the PIs this product's process needs and inserts each one. Stamping
     * tamLotePA lets inserirPI scale variable quantities by the PA lot. inserirPI calls back here
     * for a PI placed in a new process, so the recursion follows the PI chain to its end.
     */
    private void incluirProdutosIntermediarios(BigDecimal codPlp, ProdutoLancamentoOPBean produto) throws Exception, ProcessoNaoEncontradoException {
        List<ProdutoIntermediario> pisNecessarios = ProcessoProdutivoHelper.getInstance().getPIsNecessarios(produto.getIdproc(), produto.getCodprod(), produto.getControle(), jdbc);

        for (ProdutoIntermediario piBean : pisNecessarios) {
            piBean.tamLotePA = produto.getTamlote();

            try {
                inserirPI(produto.getSeqop(), codPlp, produto.getCodprod(), produto.getControle(), piBean, produto.getIdproc());
            }
            catch (ProcessoNaoEncontradoException e) {
                if (!ignorarPISemProcessoProdutivo)
                    throw e;
            }
        }
    }

    /**
     * Links a PA product to the PI process seqopPI. Stock-aware PIs record the need qtdNecessario
     * and the plant's available stock. Others record zero for both. The dependency joins the PA
     * product and both indexes. TIPONROLOTE "A" makes the PI process non-shareable, and any other
     * value makes it shareable. Unless the PI product was edited by hand, its lot is then
     * recomputed and changed when it differs.
     */
    private void inserirDependencia(BigDecimal codprodPA, String controlePA, BigDecimal sequenciaProcessoPA, ProdutoIntermediario piBean, BigDecimal sequenciaProcessoPI, BigDecimal qtdDependencia, BigDecimal qtdNecessario) throws Exception {
        ItemLancamentoOPBean processoPA = getProcesso(sequenciaProcessoPA);
        ItemLancamentoOPBean processoPI = getProcesso(sequenciaProcessoPI);

        DependenciaLancamentoOPBean dependencia = new DependenciaLancamentoOPBean(piBean.codprod, piBean.controle, sequenciaProcessoPI, codprodPA, controlePA, sequenciaProcessoPA);
        dependencia.setQtdpi(qtdDependencia);
        dependencia.setTipoSubOP(piBean.tipoSubOp);
        dependencia.setConsideraEstoque(piBean.consideraQtdEst);

        if (!piBean.consideraQtdEst) {
            dependencia.setQtdNecessarioPI(BigDecimal.ZERO);
            dependencia.setQtdEstoquePI(BigDecimal.ZERO);
        }
        else {
            dependencia.setQtdNecessarioPI(qtdNecessario);
            dependencia.setQtdEstoquePI(getQtdEstoquePI(processoPI.getCodplp(), piBean.codprod));
        }
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // The lot-number type is taken from the most specific PI row for this PA, PI and PA
        // process. It decides just below whether the PI process can be shared.
        DynamicVO produtoItermediarioVO = OrdemProducaoUtils.getProdutoIntermediarioVOMaisEspecifico(new ProdutoControle(codprodPA, controlePA), new ProdutoControle(piBean.codprod, piBean.controle), processoPA.getIdproc(), entityFacade);

        dependencia.setTipoNroLote(produtoItermediarioVO.asString("TIPONROLOTE"));

        processoPA.getProduto(codprodPA, controlePA).inserirDependencia(dependencia);

        this.dependenciasPorProduto.put(dependencia.getCodprodPI() + ":" + dependencia.getControlePI(), dependencia);

        String paKey = dependencia.getCodprodPA() + ":" + dependencia.getControlePA();
        Collection<DependenciaLancamentoOPBean> depenciasPA = this.dependenciasPorProdutoPA.get(paKey);
        if (depenciasPA != null)
            depenciasPA.add(dependencia);
        else {
            Collection<DependenciaLancamentoOPBean> dependenciasPA = new ArrayList<DependenciaLancamentoOPBean>();
            dependenciasPA.add(dependencia);
            this.dependenciasPorProdutoPA.put(paKey, dependenciasPA);
        }
        if ("A".equals(dependencia.getTipoNroLote())) {
            processoPI.setCompartilha(false);
        }
        else {
            processoPI.setCompartilha(true);
        }

        ProdutoLancamentoOPBean produtoPI = processoPI.getProduto(piBean.codprod, piBean.controle);
        if (!produtoPI.getEditado()) {
            BigDecimal tamloteAjustado = null;
            if (piBean.consideraQtdEst) {
                // For a stock-aware PI, the lot becomes the sum of qtdpi over every dependency on
                // this PI sequence, whatever its stock flag. Example: dependencies of 10 and 15
                // give 25.
                BigDecimal qtdDependenciaAnterioresPI = getNecessidadePIMesmaSequenciaConsiderarEstoque(produtoPI.getCodprod(), produtoPI.getControle(), produtoPI.getSeqop(), true);
                qtdDependencia = qtdDependenciaAnterioresPI;
                tamloteAjustado = qtdDependencia;
            }
            else {
                // Without stock, the qtdpi values on this PI sequence are summed and adjusted for
                // minimum and multiple. Then atualizaTamLotePI recomputes the whole launch before
                // the resize below.
                BigDecimal qtdDependencias = getQtdDependenciasPINoLancamento(piBean.codprod, piBean.controle, sequenciaProcessoPI);
                tamloteAjustado = getTamloteAjustado(processoPI.getIdproc(), produtoPI.getCodprod(), produtoPI.getControle(), qtdDependencias, processoPA.getCodplp());
                atualizaTamLotePI();
            }

            // alterarTamanhoLoteProduto is called with setEditado false, so the PI stays under
            // automatic sizing and the change continues down its own dependencies.
            if (!tamloteAjustado.equals(produtoPI.getTamlote())) {
                alterarTamanhoLoteProduto(processoPI.getSeqop(), produtoPI.getCodprod(), produtoPI.getControle(), tamloteAjustado, false);
            }
        }

    }

    private BigDecimal getQtdDependenciasPINoLancamento(BigDecimal codprodPI, String controlePI, BigDecimal sequenciaProcessoPI) {
        return getQtdDependenciasPINoLancamento(codprodPI, controlePI, sequenciaProcessoPI, false);
    }

    /**
     * Sums qtdpi, or QTDNECESSARIOPI when usarNecessidadePI is set, over every dependency in the
     * launch on this PI code, control and PI SEQOP. Example: dependencies of 10 and 5 give 15, and
     * no match gives zero.
     */
    private BigDecimal getQtdDependenciasPINoLancamento(BigDecimal codprodPI, String controlePI, BigDecimal sequenciaProcessoPI, boolean usarNecessidadePI) {
        BigDecimal qtdDependencias = BigDecimal.ZERO;
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getCodprodPI().equals(codprodPI) && dependencia.getControlePI().equals(controlePI) && dependencia.getSeqopPi().equals(sequenciaProcessoPI)) {
                        if (usarNecessidadePI)
                            qtdDependencias = qtdDependencias.add(dependencia.getQtdNecessarioPI());
                        else {
                            qtdDependencias = qtdDependencias.add(dependencia.getQtdpi());
                        }
                    }
                }
            }
        }

        return qtdDependencias;
    }

    /**
     * Finds the PI's process in the PA's plant, using only the first selector row, and either
     * reuses a compatible process in the launch or builds a new one. It computes the PI quantity
     * from the bill of materials and the PA lot, sets or grows the PI lot, records the dependency,
     * and recurses into the PI's own PIs unless an existing PI product was reused. The result set
     * is closed in finally, also when ProcessoNaoEncontradoException is thrown.
     */
    private void inserirPI(BigDecimal seqopPA, BigDecimal codplpPA, BigDecimal codprodPA, final String controlePA, ProdutoIntermediario piBean, BigDecimal idProdPA) throws Exception {
        BigDecimal seqopPI = null;

        NativeSql query = seletorProcessoProdutivo.buildQueryProcessoParaProduto(new ProdutoControle(piBean.codprod, piBean.controle), codplpPA, TipoProcesso.PRODUCAO);
        ResultSet resultSet = null;

        try {
            resultSet = query.executeQuery();

            BigDecimal idprocPI = null;
            BigDecimal codPlpPI = null;
            if (resultSet.next()) {
                idprocPI = resultSet.getBigDecimal("IDPROC");
                codPlpPI = resultSet.getBigDecimal("CODPLP");

                // Reuse is only tried when usaConfigPI is on and the PI's sub-OP type is
                // SEMPRE_USAR_EM_ABERTO or INICIA_SE_NAO_EXISTIR_EM_ABERTO. Other types always get
                // a new process.
                if (this.usaConfigPI && (TipoSubOP.SEMPRE_USAR_EM_ABERTO.getText().equals(piBean.tipoSubOp) || TipoSubOP.INICIA_SE_NAO_EXISTIR_EM_ABERTO.getText().equals(piBean.tipoSubOp)) && seqopPI == null) {
                    final BigDecimal idproc = resultSet.getBigDecimal("IDPROC");
                    final BigDecimal codPlp = resultSet.getBigDecimal("CODPLP");

                    BigDecimal seqOpPI = BigDecimal.ZERO;
                    // A non-zero result is the PI SEQOP already used by a dependency of the same
                    // type, and only that process may then be reused. Zero allows the first
                    // compatible process.
                    seqOpPI = verificarTipoSubOPLancamento(piBean.tipoSubOp, piBean.codprod, piBean.controle);

                    // Procura um processo compartilhável já existente no lançamento que produza o PI
                    Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
                    while (itProcessos.hasNext()) {
                        final Entry<BigDecimal, ItemLancamentoOPBean> next = itProcessos.next();
                        ItemLancamentoOPBean processo = next.getValue();
                        // Every process in the map must hold at least one product, or next()
                        // throws NoSuchElementException.
                        ProdutoLancamentoOPBean primeiroProduto = processo.getProdutos().iterator().next();

                        // A process is skipped when it is not shareable, runs a different IDPROC,
                        // is in another plant (checked only when the selector returned a plant),
                        // is the PA's own process, or makes another product first. A process that
                        // is not multicontrole is also skipped when the control differs.
                        if (!processo.getCompartilha() || !processo.getIdproc().equals(idproc) || (codPlp != null && !processo.getCodplp().equals(codPlp)) || processo.getSeqop().equals(seqopPA) ||
                            !primeiroProduto.getCodprod().equals(piBean.codprod) || (!processo.isMulticontrole() && !primeiroProduto.getControle().equals(piBean.controle))) {
                            continue;
                        }
                        if ((seqOpPI.compareTo(BigDecimal.ZERO) != 0) && (seqOpPI.compareTo(processo.getSeqop()) == 0)) {
                            idprocPI = idproc;
                            codPlpPI = codPlp;
                            seqopPI = processo.getSeqop();
                            break;
                        }
                        else if (seqOpPI.compareTo(BigDecimal.ZERO) == 0) {
                            idprocPI = idproc;
                            codPlpPI = codPlp;
                            seqopPI = processo.getSeqop();
                            break;
                        }
                    }
                    // When no process was reused, the selector's process and plant are kept, so a
                    // new process is built below.
                    if (idprocPI == null) {
                        idprocPI = idproc;
                        codPlpPI = codPlp;
                    }
                }
            }

            if (idprocPI == null) {
                throw new ProcessoNaoEncontradoException(String.format("Nenhum processo produtivo encontrado para o produto intermedi\u00e1rio Produto = %s, Controle = %s e Planta de Manufatura = %s .", piBean.codprod, piBean.controle, codplpPA));
            }
            if (codPlpPI == null) {
                // A selector row without a plant inherits the PA's plant.
                codPlpPI = codplpPA;
            }

            ProdutoLancamentoOPBean produtoPI = null;
            // Raw need for this PA: the PI's bill-of-materials line scaled by piBean.tamLotePA.
            BigDecimal qtdDependenciaPI = getQtdDependenciaDePIParaPA(idprocPI, piBean, piBean.tamLotePA, jdbc);
            BigDecimal qtdDepencdicaPIAjustada = null;

            boolean verificarPIDePI = true;

            // Reuse branch. A PI not yet in the process is added with an adjusted lot. An existing
            // non-edited PI has its lot or quantity recomputed. verificarPIDePI is cleared only
            // for an existing PI product, whose own PIs were already expanded.
            if (seqopPI != null && this.usaConfigPI) {
                ItemLancamentoOPBean processoCompativel = getProcesso(seqopPI);

                produtoPI = processoCompativel.getProduto(piBean.codprod, piBean.controle);

                if (produtoPI == null) {
                    produtoPI = processoCompativel.addProduto(this.nulop, piBean.codprod, piBean.controle);

                    qtdDepencdicaPIAjustada = getTamloteAjustado(processoCompativel.getIdproc(), piBean.codprod, piBean.controle, qtdDependenciaPI, codPlpPI, codprodPA, controlePA, idProdPA);

                    produtoPI.setTamlote(qtdDepencdicaPIAjustada);
                }
                else {

                    if (!produtoPI.getEditado()) {

                        if (piBean.consideraQtdEst) {

                            // When the launch's global need still exceeds stock, the raw need is
                            // used. Otherwise the quantity is netted against stock and earlier
                            // dependencies in getCalcQtdDependenciaPI.
                            if (verificaNecessidadePINoLancamento(produtoPI.getCodprod(), produtoPI.getControle(), codPlpPI)) {
                                qtdDepencdicaPIAjustada = qtdDependenciaPI;
                            }
                            else { 
                                BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), codprodPA, controlePA);
                                BigDecimal qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                                BigDecimal sumNecessidadeGlobalComDependencia = qtdNecessidadeGlobal.add(qtdDependenciaPI);
                                
                                qtdDepencdicaPIAjustada = getCalcQtdDependenciaPI(sumNecessidadeGlobalComDependencia, qtdDependenciaPI, qtdDependenciasAnterioresPI, produtoPI.getCodprod(), codPlpPI, produtoPI.getControle());
                            }
                        }

                        else {

                            // Without stock, the PI lot grows to the sum of existing dependencies
                            // plus this one, adjusted for minimum and multiple, and the change
                            // continues down the chain.
                            BigDecimal qtdDependenciasExistentes = getQtdDependenciasPINoLancamento(piBean.codprod, piBean.controle, processoCompativel.getSeqop());
                            BigDecimal qtdDependenciasAtualizada = qtdDependenciasExistentes.add(qtdDependenciaPI);
                            qtdDepencdicaPIAjustada = getTamloteAjustado(processoCompativel.getIdproc(), piBean.codprod, piBean.controle, qtdDependenciasAtualizada, codPlpPI, codprodPA, controlePA, idProdPA);
                            alterarTamanhoLoteProduto(processoCompativel.getSeqop(), piBean.codprod, piBean.controle, qtdDepencdicaPIAjustada, false);

                        }

                    }
                    verificarPIDePI = false;
                }
            }
            else {

                DynamicVO processoPIVO = loadProcessoProdutivoVO(idprocPI);

                ItemLancamentoOPBean novoProcesso = buildItemLancamentoOPBean(codPlpPI, processoPIVO, jdbc);

                produtoPI = novoProcesso.addProduto(this.nulop, piBean.codprod, piBean.controle);

                // Stock-aware global need is the sum of QTDNECESSARIOPI over every stock-aware
                // dependency on this PI. Example: global 30 and stock 50 give -20, so the quantity
                // becomes 30 + new need 10 - 50 - earlier dependencies, clamped to 0. Global 30
                // and stock 25 give 5, so the raw need is adjusted normally.
                BigDecimal qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                BigDecimal qtdDependencia = qtdNecessidadeGlobal.subtract(getQtdEstoquePI(codPlpPI, produtoPI.getCodprod()));

                if (qtdDependencia.compareTo(BigDecimal.ZERO) < 0) {
                    // ONE only serves to make getCalcQtdDependenciaPI compute, because it returns
                    // zero for a non-positive quantity.
                    qtdDependencia = BigDecimal.ONE;
                    BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), codprodPA, controlePA);
                    BigDecimal sumNecessidadeGlobalComDependencia = qtdNecessidadeGlobal.add(qtdDependenciaPI);
                    qtdDepencdicaPIAjustada = getCalcQtdDependenciaPI(sumNecessidadeGlobalComDependencia, qtdDependencia, qtdDependenciasAnterioresPI, produtoPI.getCodprod(), codPlpPI, produtoPI.getControle());
                }
                else {
                    qtdDepencdicaPIAjustada = getTamloteAjustado(novoProcesso.getIdproc(), produtoPI.getCodprod(), produtoPI.getControle(), qtdDependenciaPI, codPlpPI, codprodPA, controlePA, idProdPA);
                }

                produtoPI.setTamlote(qtdDepencdicaPIAjustada);

                seqopPI = inserirItemLancamento(novoProcesso);
            }

            // With stock and usaConfigPI, qtdpi gets the netted quantity while the need keeps the
            // raw one. Otherwise both get the raw quantity.
            if (piBean.consideraQtdEst && this.usaConfigPI) {
                inserirDependencia(codprodPA, controlePA, seqopPA, piBean, seqopPI, qtdDepencdicaPIAjustada, qtdDependenciaPI);
            }
            else {
                inserirDependencia(codprodPA, controlePA, seqopPA, piBean, seqopPI, qtdDependenciaPI, qtdDependenciaPI);
            }

            if (verificarPIDePI) {
                incluirProdutosIntermediarios(codPlpPI, produtoPI);
            }
        }
        finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Subtracts available stock from the PI lot, clamping at zero. Example: lot 100 and stock 30
     * give 70, while stock 120 gives 0. Stock of zero or less leaves the lot unchanged. Only the
     * product code is used for the stock lookup.
     */
    public BigDecimal considerarQtdEstoquePI(Pair<BigDecimal, String> produtoControle, BigDecimal codPlpPI, BigDecimal tamLotePI) throws Exception {

        BigDecimal qtdEst = getQtdEstoquePI(codPlpPI, produtoControle.getLeft());

        if (qtdEst.compareTo(BigDecimal.ZERO) > 0) {
            if (tamLotePI.compareTo(qtdEst) > 0)
                tamLotePI = tamLotePI.subtract(qtdEst);
            else
                tamLotePI = BigDecimalUtil.ZERO_VALUE;
        }

        return tamLotePI;
    }

    /**
     * Available stock of the product in the plant, taken from the DISPONIVEL column of the first
     * row of the stock query, or zero when there is no row. The result is cached per product code
     * alone, so codPlpPI only matters when that cache entry is missing.
     */
    private BigDecimal getQtdEstoquePI(BigDecimal codPlpPI, BigDecimal codProdPI) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        ConfiguracoesEstoque config = ConfiguracoesEstoque.load(BigDecimalUtil.ZERO_VALUE, entityFacade);

        BigDecimal qtdEst = config.getCachePi(codProdPI);
        if (qtdEst == null) {
            qtdEst = BigDecimal.ZERO;

            NativeSql queryEstoque = config.getEstoquePAQuery(jdbc, nulop, BigDecimalUtil.ZERO_VALUE, codPlpPI, true, codProdPI);

            ResultSet rs = queryEstoque.executeQuery();

            if (rs.next()) {
                qtdEst = rs.getBigDecimal("DISPONIVEL");
            }
            rs.close();
            config.putCachePi(codProdPI, qtdEst);
        }
        return qtdEst;
    }

    /**
     * Single point through which inserirItemLancamento writes a process that has no SEQOP yet.
     */
    protected void persistirProcesso(ItemLancamentoOPBean novoProcesso) throws Exception {
        novoProcesso.persistir();
    }

    /**
     * Removes a process from memory only, and can first strip other processes' dependencies on it.
     * ORDEM values above the removed one shift down by one. Example: remove ORDEM 2 of 4, leaving
     * size 3; since 2 < 4, ORDEMs 3 and 4 become 2 and 3. Removing the last ORDEM shifts nothing.
     * Stored rows then get ORDEM 1..n in the order the finder returns them, and failures there are
     * only printed.
     */
    public ItemLancamentoOPBean removerProcesso(BigDecimal seqop, boolean removerDependencias) {
        if (removerDependencias) {
            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
            while (itProcessos.hasNext()) {
                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
                if (!entry.getKey().equals(seqop)) {
                    ItemLancamentoOPBean processo = entry.getValue();
                    processo.removerDependenciasDeProcesso(seqop);
                }
            }
        }

        ItemLancamentoOPBean processoRemovido = processos.remove(seqop);

        if ((processoRemovido != null) && (processoRemovido.getOrdem() != null) && (processoRemovido.getOrdem().doubleValue() < (processos.size() + 1))) {
            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
            while (itProcessos.hasNext()) {
                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
                ItemLancamentoOPBean processo = entry.getValue();
                if (processo.getOrdem().compareTo(processoRemovido.getOrdem()) > 0) {
                    processo.setOrdem(processo.getOrdem().subtract(BigDecimal.ONE));
                }
            }
        }

        try {
            Collection<PersistentLocalEntity> atividadesEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ItemDeLancamentoDeOP", "this.NULOP = ?", new Object[] { nulop }));

            int i = 1;
            for (PersistentLocalEntity atividadeEntity : atividadesEntity) {
                DynamicVO atividadeVO = (DynamicVO) atividadeEntity.getValueObject();
                atividadeVO.setProperty("ORDEM", new BigDecimal(i));
                atividadeEntity.setValueObject((EntityVO) atividadeVO);
                i++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return processoRemovido;
    }

    public ItemLancamentoOPBean removerProcesso(BigDecimal seqop) {
        return removerProcesso(seqop, true);
    }

    /**
     * Moves a process to a new ORDEM and shifts the ones in between. Moving 2 to 4 of 5: ORDEMs 3
     * and 4 become 2 and 3. Moving 4 to 2: ORDEMs 2 and 3 become 3 and 4. Targets above the number
     * of processes or below 1 are ignored. An unknown SEQOP throws NullPointerException.
     */
    public void setOrdemProcesso(BigDecimal seqop, BigDecimal ordem) {
        ItemLancamentoOPBean processo = processos.get(seqop);
        BigDecimal ordemAtual = processo.getOrdem();

        if (ordemAtual.compareTo(ordem) == 0)
            return;

        if (ordem.compareTo(ordemAtual) > 0) {
            if (ordem.compareTo(new BigDecimal(processos.size())) > 0)
                return;

            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
            while (itProcessos.hasNext()) {
                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
                ItemLancamentoOPBean item = entry.getValue();
                if (item == processo) {
                    continue;
                }
                else {
                    if (item.getOrdem().compareTo(ordemAtual) > 0) {
                        if (item.getOrdem().compareTo(ordem) <= 0) {
                            item.setOrdem(item.getOrdem().subtract(BigDecimal.ONE));
                        }
                    }
                    else {
                        continue;
                    }
                }
            }
            processo.setOrdem(ordem);
        }
        else {
            if (ordem.compareTo(BigDecimal.ONE) < 0)
                return;

            Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
            while (itProcessos.hasNext()) {
                Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
                ItemLancamentoOPBean item = entry.getValue();
                if (item == processo) {
                    continue;
                }

                if (item.getOrdem().compareTo(ordem) >= 0) {
                    if (item.getOrdem().compareTo(ordemAtual) < 0) {
                        item.setOrdem(item.getOrdem().add(BigDecimal.ONE));
                    }
                }
            }
            processo.setOrdem(ordem);
        }
    }

    /**
     * Swaps the process with the one at ORDEM + 1. Example: ORDEM 2 of 3 becomes 3, and the one at
     * 3 becomes 2. Already last is a no-op.
     */
    public void incrementarOrdemProcesso(BigDecimal seqop) {
        ItemLancamentoOPBean processo = processos.get(seqop);
        BigDecimal ordemAtual = processo.getOrdem();

        if (ordemAtual.intValue() == processos.size())
            return;

        BigDecimal odemNova = ordemAtual.add(BigDecimal.ONE);
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
        while (itProcessos.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
            ItemLancamentoOPBean item = entry.getValue();
            if (item.getOrdem().compareTo(odemNova) == 0) {
                item.setOrdem(ordemAtual);
                break;
            }
        }
        processo.setOrdem(odemNova);

    }

    /**
     * Swaps the process with the one at ORDEM - 1. ORDEM 1 is a no-op.
     */
    public void decrementarOrdemProcesso(BigDecimal seqop) {
        ItemLancamentoOPBean processo = processos.get(seqop);
        BigDecimal ordemAtual = processo.getOrdem();

        if (ordemAtual.equals(BigDecimal.ONE))
            return;

        BigDecimal odemNova = ordemAtual.subtract(BigDecimal.ONE);
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcessos = this.processos.entrySet().iterator();
        while (itProcessos.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcessos.next();
            ItemLancamentoOPBean item = entry.getValue();
            if (item.getOrdem().compareTo(odemNova) == 0) {
                item.setOrdem(ordemAtual);
                break;
            }
        }
        processo.setOrdem(odemNova);

    }

    /**
     * PI bill-of-materials coordinates (IDEFX, SEQMP) cached per
     * "codprodPA:codprodPI:controlePA:controlePI:idprocPA". Entries live as long as this instance.
     */
    Map<String, ProdutoIntermediario> cachePIInfo = new HashMap<String, ProdutoIntermediario>();

    /**
     * Sets a product's lot and pushes the change down its dependencies. setEditado true marks the
     * product, so automatic recalculations leave its own lot alone. Each dependency gets a
     * recomputed need and qtdpi, merges with another PA's entry for the same PI in the index, and
     * resizes its non-edited PI lot recursively. The recursion ends where a product has no
     * dependencies.
     */
    public void alterarTamanhoLoteProduto(BigDecimal seqop, BigDecimal codprod, String controle, BigDecimal novoTamLote, boolean setEditado) throws Exception {
        ItemLancamentoOPBean processo = getProcesso(seqop);
        ProdutoLancamentoOPBean produto = processo.getProduto(codprod, controle);
        if (setEditado)
            produto.setEditado(true);

        // The five-argument form passes no PA, so no stock is netted here. Only the minimum and
        // multiple are applied.
        novoTamLote = getTamloteAjustado(processo.getIdproc(), produto.getCodprod(), produto.getControle(), novoTamLote, processo.getCodplp());
        produto.setTamlote(novoTamLote);
        Collection<DependenciaLancamentoOPBean> dependenciasDoProduto = produto.getDependencias();

        if (queAtributosPA == null) {
            queAtributosPA = new NativeSql(jdbc);
            queAtributosPA.loadSql(LancamentoOP.class, "LancamentoOrdemProducao_queBuscaPIComoMP.sql");
            queAtributosPA.setReuseStatements(true);
        }

        for (DependenciaLancamentoOPBean dependencia : dependenciasDoProduto) {
            BigDecimal seqopPI = dependencia.getSeqopPi();
            BigDecimal codprodPI = dependencia.getCodprodPI();
            String controlePI = dependencia.getControlePI();
            BigDecimal qtdPI = dependencia.getQtdpi();
            ItemLancamentoOPBean processoPI = getProcesso(seqopPI);
            ProdutoLancamentoOPBean produtoPI = processoPI.getProduto(codprodPI, controlePI);

            String key = codprod + ":" + codprodPI + ":" + controle + ":" + controlePI + ":" + processo.getIdproc();
            ProdutoIntermediario piBean = null;

            // On a cache miss the bundled query finds the PI's bill-of-materials line for this PA.
            // When it returns no row, the dependency is skipped entirely.
            if (!cachePIInfo.containsKey(key)) {
                queAtributosPA.setNamedParameter("CODPRODPA", codprod);
                queAtributosPA.setNamedParameter("CODPRODPI", codprodPI);
                queAtributosPA.setNamedParameter("CONTROLEPA", controle);
                queAtributosPA.setNamedParameter("CONTROLEPI", controlePI);
                queAtributosPA.setNamedParameter("IDPROCPA", processo.getIdproc());

                ResultSet resultSet = queAtributosPA.executeQuery();
                if (!resultSet.next()) {
                    System.out.println("Representa\u00e7\u00e3o do PI (TPRLPI) como MP (TPRLMP) n\u00e3o encontrada.");
                    resultSet.close();
                    continue;
                }

                BigDecimal idefx = resultSet.getBigDecimal("IDEFX");

                BigDecimal seqmp = resultSet.getBigDecimal("SEQMP");
                piBean = new ProdutoIntermediario(codprodPI, controlePI, idefx, seqmp);
                cachePIInfo.put(key, piBean);
                resultSet.close();
            }
            else {
                piBean = cachePIInfo.get(key);
            }

            BigDecimal qtdDependenciaPIAnterior = getQtdDependenciaDePIParaPA(processoPI.getIdproc(), piBean, qtdPI, jdbc);

            // New need for the new lot. It is stored as QTDNECESSARIOPI even for a PI edited by
            // hand, whose own lot is then left unchanged.
            BigDecimal qtdDependenciaPINova = getQtdDependenciaDePIParaPA(processoPI.getIdproc(), piBean, novoTamLote, jdbc);
            dependencia.setQtdNecessarioPI(qtdDependenciaPINova);
            dependencia.setQtdEstoquePI(getQtdEstoquePI(processoPI.getCodplp(), piBean.codprod));

            if (!qtdPI.equals(qtdDependenciaPIAnterior)) {
                System.out.println("Alerta: Aparentemente o c\u00e1lculo da quantidade de PI ser\u00e1 feita usando outra entrada da TPRLMP.");
            }

            if (produtoPI.getEditado()) {
                continue;
            }

            BigDecimal qtdNecessidadeGlobal = BigDecimal.ZERO;

            if (this.usaConfigPI) {
                if (dependencia.isConsideraEstoque()) {
                    // Stock-aware PI with an ordinary sub-OP type. Need from other PA sequences of
                    // the same type minus stock decides the path. A negative result nets the
                    // global need against stock and earlier dependencies, otherwise the new need
                    // is adjusted with stock netting.
                    if (!TipoSubOP.SEMPRE_USAR_EM_ABERTO.getText().equals(dependencia.getTipoSubOP()) && !TipoSubOP.INICIA_SE_NAO_EXISTIR_EM_ABERTO.getText().equals(dependencia.getTipoSubOP())) {

                        BigDecimal necessidadeMesmoTipoSubOP = getNecessidadePIMesmoTipoSubOP(produtoPI.getCodprod(), produtoPI.getControle(), dependencia.getSeqOPPA(), dependencia.getTipoSubOP());

                        BigDecimal qtdDependenciaPI = necessidadeMesmoTipoSubOP.subtract(getQtdEstoquePI(processoPI.getCodplp(), produtoPI.getCodprod()));

                        if (qtdDependenciaPI.compareTo(BigDecimal.ZERO) < 0) {
                            qtdDependenciaPI = BigDecimal.ONE;

                            BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), codprod, controle);

                            qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());

                            qtdDependenciaPINova = getCalcQtdDependenciaPI(qtdNecessidadeGlobal, qtdDependenciaPI, qtdDependenciasAnterioresPI, produtoPI.getCodprod(), processoPI.getCodplp(), produtoPI.getControle());
                        }
                        else {
                            qtdDependenciaPINova = getTamloteAjustado(processoPI.getIdproc(), piBean.codprod, piBean.controle, qtdDependenciaPINova, processoPI.getCodplp(), codprod, controle, processo.getIdproc());
                        }
                        dependencia.setQtdpi(qtdDependenciaPINova);

                    }
                    else {

                        // Open sub-OP types. The quantity is netted only when the same-type need
                        // is below stock, else the raw new need is kept. atualizaTamLotePI then
                        // recomputes the launch.
                        BigDecimal qtdDepencdicaPIAjustada = BigDecimal.ZERO;

                        BigDecimal necessidadeMesmoTipoSubOP = getNecessidadePIMesmoTipoSubOP(produtoPI.getCodprod(), produtoPI.getControle(), dependencia.getSeqOPPA(), dependencia.getTipoSubOP());

                        qtdDepencdicaPIAjustada = necessidadeMesmoTipoSubOP.subtract(getQtdEstoquePI(processoPI.getCodplp(), produtoPI.getCodprod()));

                        if (qtdDepencdicaPIAjustada.compareTo(BigDecimal.ZERO) < 0) {
                            BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), codprod, controle);
                            qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                            qtdDepencdicaPIAjustada = getCalcQtdDependenciaPI(qtdNecessidadeGlobal, qtdDependenciaPINova, qtdDependenciasAnterioresPI, produtoPI.getCodprod(), processoPI.getCodplp(), produtoPI.getControle());
                        }
                        else {
                            qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                            qtdDepencdicaPIAjustada = qtdDependenciaPINova;
                        }
                        dependencia.setQtdpi(qtdDepencdicaPIAjustada);

                        atualizaTamLotePI();
                    }
                }
                else {

                    dependencia.setQtdpi(qtdDependenciaPINova);
                }
            }
            else {
                dependencia.setQtdpi(qtdDependenciaPINova);
            }

            // When another PA already holds the index entry for this PI, its need and qtdpi are
            // added to this dependency. This one then replaces it, so the index keeps a running
            // total for the PI. Example: 10 from the other PA plus 15 here stores 25.
            if (qtdDependenciaPINova.doubleValue() > 0) {
                DependenciaLancamentoOPBean dependenciaLancamento = this.dependenciasPorProduto.get(dependencia.getCodprodPI() + ":" + dependencia.getControlePI());
                if (dependenciaLancamento != null) {
                    // These keys concatenate without the colon used by the index keys. They are
                    // only compared with each other.
                    String dependenciaProdPA = dependenciaLancamento.getCodprodPA() + dependenciaLancamento.getControlePA();
                    String dependenciaProdPI = dependenciaLancamento.getCodprodPI() + dependenciaLancamento.getControlePI();
                    // Mesmo PI requerido por outro PA: acumula as quantidades
                    if (!dependenciaProdPA.equals(dependencia.getCodprodPA() + dependencia.getControlePA()) && dependenciaProdPI.equals(dependencia.getCodprodPI() + dependencia.getControlePI())) {

                        dependencia.setQtdNecessarioPI(dependencia.getQtdNecessarioPI().add(dependenciaLancamento.getQtdNecessarioPI()));

                        dependencia.setQtdpi(dependencia.getQtdpi().add(dependenciaLancamento.getQtdpi()));
                    }
                    this.dependenciasPorProduto.put(dependencia.getCodprodPI() + ":" + dependencia.getControlePI(), dependencia);
                }
            }


            if (!produtoPI.getEditado()) {


                BigDecimal novoTamLotePI;
                // Zero global need means the path above didn't compute it or the sum is zero, so
                // the PI lot is the plain sum of qtdpi on its SEQOP. Otherwise it is global need
                // minus stock, at least zero, plus the stock-free needs. Example: 40 - 25 = 15,
                // plus 5 gives 20.
                if (qtdNecessidadeGlobal.compareTo(BigDecimal.ZERO) == 0) {
                    novoTamLotePI = getQtdDependenciasPINoLancamento(codprodPI, controlePI, seqopPI);
                }
                else {

                    novoTamLotePI = qtdNecessidadeGlobal.subtract(getQtdEstoquePI(processoPI.getCodplp(), produtoPI.getCodprod()));
                    if (novoTamLotePI.compareTo(BigDecimal.ZERO) < 0)
                        novoTamLotePI = BigDecimal.ZERO;

                    BigDecimal necessidadePISemConsiderarEstoque = getNecessidadePIMesmaSequenciaConsiderarEstoque(produtoPI.getCodprod(), produtoPI.getControle(), produtoPI.getSeqop());

                    novoTamLotePI = novoTamLotePI.add(necessidadePISemConsiderarEstoque);
                }
                
                alterarTamanhoLoteProduto(seqopPI, produtoPI.getCodprod(), produtoPI.getControle(), novoTamLotePI, false);
            }

        }
    }

    /**
     * Changes the lot number in memory only. persistir or alterTamLote writes it to the database.
     */
    public void alterarNumeroLoteProduto(BigDecimal seqop, BigDecimal codprod, String controle, String novoNumLote) {
        ItemLancamentoOPBean processo = getProcesso(seqop);
        ProdutoLancamentoOPBean produto = processo.getProduto(codprod, controle);

        produto.setNrolote(novoNumLote);
    }

    /**
     * Short form without PA, so stock is never netted and only the minimum and multiple rules
     * apply.
     */
    protected BigDecimal getTamloteAjustado(BigDecimal idproc, BigDecimal codprod, String controle, BigDecimal tamlote, BigDecimal codPlpPI) throws Exception {
        return getTamloteAjustado(idproc, codprod, controle, tamlote, codPlpPI, null, null, null);
    }

    /**
     * With a PA given, the lot is first netted against stock when usaConfigPI is on, the PI
     * considers stock for that PA and process, and global need no longer exceeds stock.
     * ProdutoAcabado is then looked up with the exact control, falling back to " ". Only a
     * positive lot gets the minimum and multiple adjustment, so zero or negative lots come back
     * unchanged.
     */
    protected BigDecimal getTamloteAjustado(BigDecimal idproc, BigDecimal codprod, String controle, BigDecimal tamlote, BigDecimal codPlpPI, final BigDecimal codprodPA, final String controlePA, BigDecimal idprocPA) throws Exception {
        DynamicVO produtoAcabadoVO = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        if (codprodPA != null) {
            Pair<BigDecimal, String> produtoControlePA = new Pair<BigDecimal, String>(codprodPA, controlePA);
            Pair<BigDecimal, String> produtoControlePI = new Pair<BigDecimal, String>(codprod, controle);
            if (this.usaConfigPI && produtoPiConsideraEstoque(produtoControlePI, produtoControlePA, idprocPA) && !verificaNecessidadePINoLancamento(codprod, controle, codPlpPI)) {

                tamlote = considerarQtdEstoquePI(produtoControlePI, codPlpPI, tamlote);

            }
        }

        try {
            produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, controle });
        }
        catch (ObjectNotFoundException e) {
            if (" ".equals(controle))
                throw e;

            produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, " " });
        }

        if (tamlote.doubleValue() > 0) {
            tamlote = ProducaoUtils.calcularTamloteAjustadoMinMultiplo(produtoAcabadoVO, tamlote);
        }

        return tamlote;

    }

    /**
     * Switches a process to another IDPROC. Its products' dependencies are saved and cleared, and
     * the former PI processes are marked shareable but stay in the launch. Each product gets a
     * re-adjusted lot, the new IDPROC and a lot wildcard. The PIs needed under the process's
     * IDPROC after atualizaProcesso are matched by code and control against the saved
     * dependencies. A match reuses that PI process, otherwise inserirPI runs.
     */
    public void alterarIdproc(BigDecimal seqop, BigDecimal novoIdproc) throws Exception {
        ItemLancamentoOPBean processo = getProcesso(seqop);
        DynamicVO processoVO = loadProcessoProdutivoVO(novoIdproc);

        processo.atualizaProcesso(processoVO, jdbc);

        Collection<ProdutoLancamentoOPBean> produtos = processo.getProdutos();
        Collection<DependenciaLancamentoOPBean> dependenciasAnteriores = new ArrayList<DependenciaLancamentoOPBean>();

        for (ProdutoLancamentoOPBean produto : produtos) {

            Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();

            // Dependencies from all products go into one pool, so a PI process first linked to one
            // product may be reused for another product of the same process.
            dependenciasAnteriores.addAll(dependencias);

            for (DependenciaLancamentoOPBean dependencia : dependencias) {
                getProcesso(dependencia.getSeqopPi()).setCompartilha(true);
            }

            produto.removerDependencias();
        }

        boolean processoProdutivoUsaLoteCuringa = "MN".equals(processoVO.asString("TIPONROLOTE")) && StringUtils.isNotEmpty(processoVO.asString("LOTECURINGA"));
        for (ProdutoLancamentoOPBean produto : produtos) {

            BigDecimal tamloteAjustado = getTamloteAjustado(novoIdproc, produto.getCodprod(), produto.getControle(), produto.getTamlote(), processo.getCodplp());

            produto.setTamlote(tamloteAjustado);
            produto.setIdproc(novoIdproc);

            if (processoProdutivoUsaLoteCuringa) {
                produto.setNrolote(processoVO.asString("LOTECURINGA"));
            }

            List<ProdutoIntermediario> pisNecessarios = ProcessoProdutivoHelper.getInstance().getPIsNecessarios(processo.getIdproc(), produto.getCodprod(), produto.getControle(), jdbc);

            for (ProdutoIntermediario piBean : pisNecessarios) {
                piBean.tamLotePA = produto.getTamlote();
                boolean dependenciaResolvida = false;
                // Reaproveita a OP de PI de uma dependência anterior, se houver
                for (DependenciaLancamentoOPBean dependencia : dependenciasAnteriores) {
                    BigDecimal codprodPI = dependencia.getCodprodPI();
                    String controlePI = dependencia.getControlePI();
                    BigDecimal seqopPI = dependencia.getSeqopPi();

                    if (codprodPI.equals(piBean.codprod) && controlePI.equals(piBean.controle)) {
                        BigDecimal idprocPI = getProcesso(seqopPI).getIdproc();
                        BigDecimal qtdDependenciaPI = getQtdDependenciaDePIParaPA(idprocPI, piBean, piBean.tamLotePA, jdbc);
                        inserirDependencia(produto.getCodprod(), produto.getControle(), processo.getSeqop(), piBean, seqopPI, qtdDependenciaPI, qtdDependenciaPI);

                        ItemLancamentoOPBean processoPI = getProcesso(seqopPI);
                        ProdutoLancamentoOPBean produtoPI = processoPI.getProduto(codprodPI, controlePI);

                        if (!produtoPI.getEditado()) {
                            // The reused PI's lot becomes the adjusted sum of all dependencies on
                            // it, and is changed only when it differs and was not edited by hand.
                            BigDecimal qtdDependenciasPI = getQtdDependenciasPINoLancamento(codprodPI, controlePI, seqopPI);
                            BigDecimal novoTamLotePI = getTamloteAjustado(processoPI.getIdproc(), codprodPI, controlePI, qtdDependenciasPI, processo.getCodplp(), produto.getCodprod(), produto.getControle(), novoIdproc);
                            if (!(produtoPI.getTamlote().equals(novoTamLotePI)))
                                alterarTamanhoLoteProduto(seqopPI, codprodPI, controlePI, novoTamLotePI, false);
                        }

                        dependenciaResolvida = true;
                        break;
                    }
                }

                if (dependenciaResolvida == false) {
                    inserirPI(processo.getSeqop(), processo.getCodplp(), produto.getCodprod(), produto.getControle(), piBean, novoIdproc);
                }

            }
        }
    }

    /**
     * Static. Reads the PI's line in ListaMateriaisAtividade by IDEFX and SEQMP. TIPOQTD "V"
     * scales QTDMISTURA by the PA lot, for example 0.5 × 200 = 100. "F" uses QTDMISTURA whatever
     * the lot. Any other type leaves the quantity null. The result is converted from the line's
     * unit CODVOL to the product's own CODVOL.
     */
    public static BigDecimal getQtdDependenciaDePIParaPA(BigDecimal idprocPI, ProdutoIntermediario piBean, BigDecimal tamlotePA, JdbcWrapper jdbc) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal qtdDependenciaPI = null;
        DynamicVO representacaoPIcomoMP = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ListaMateriaisAtividade", new Object[] { piBean.idefx, piBean.seqmp });

        String tipoQtd = representacaoPIcomoMP.asString("TIPOQTD");
        BigDecimal qtdMistura = representacaoPIcomoMP.asBigDecimal("QTDMISTURA");

        if ("V".equals(tipoQtd)) {
            qtdDependenciaPI = qtdMistura.multiply(tamlotePA);
        }
        else if ("F".equals(tipoQtd)) {
            qtdDependenciaPI = qtdMistura;
        }

        DynamicVO matPrimaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { representacaoPIcomoMP.asBigDecimal("CODPRODMP") });
        qtdDependenciaPI = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(matPrimaVO, qtdDependenciaPI, representacaoPIcomoMP.asString("CONTROLEMP"), representacaoPIcomoMP.asString("CODVOL"), matPrimaVO.asString("CODVOL"));

        return qtdDependenciaPI;
    }

    /**
     * Drops one PA-to-PI link. When a link was removed, the PI process is marked shareable again.
     * Unknown SEQOPs or products throw NullPointerException.
     */
    public void removerDependencia(BigDecimal seqop, BigDecimal codprodpa, String controlepa, BigDecimal seqoppi, BigDecimal codprodpi, String controlepi) {

        ItemLancamentoOPBean processoPA = getProcesso(seqop);
        ProdutoLancamentoOPBean produtoPA = processoPA.getProduto(codprodpa, controlepa);

        if (produtoPA
                        .removerDependenciasDeProduto(seqoppi, codprodpi, controlepi)) {
            ItemLancamentoOPBean processoPI = getProcesso(seqoppi);
            processoPI.setCompartilha(true);
        }
    }

    /**
     * Collects, from every process, the dependencies that getDependencias reports for the given
     * product.
     */
    public ArrayList<DependenciaLancamentoOPBean> getDependencias(ProdutoLancamentoOPBean produto) {
        ArrayList<DependenciaLancamentoOPBean> dependencias = new ArrayList<DependenciaLancamentoOPBean>();
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itProcesso = this.processos.entrySet().iterator();
        while (itProcesso.hasNext()) {
            Map.Entry<BigDecimal, ItemLancamentoOPBean> entry = itProcesso.next();
            ItemLancamentoOPBean processo = entry.getValue();
            dependencias.addAll(processo.getDependencias(produto));
        }
        return dependencias;
    }

    public boolean getReutilizar() {
        return reutilizar;
    }

    public void setReutilizar(boolean reutilizar) {
        this.reutilizar = reutilizar;
    }

    public void setNumps(BigDecimal numps) {
        this.numps = numps;
    }

    public BigDecimal getNumps() {
        return this.numps;
    }

    public void setSeletorProcessoProdutivo(SeletorProcessoProdutivo seletorProcessoProdutivo) {
        this.seletorProcessoProdutivo = seletorProcessoProdutivo;
    }

    public boolean getCompartilharProcessosPA() {
        return compartilharProcessosPA;
    }

    public void setCompartilharProcessosPA(boolean compartilharProcessosPA) {
        this.compartilharProcessosPA = compartilharProcessosPA;
    }

    /**
     * Clears NUNOTA on every process whose getExigePedido isn't "N", null included. The whole
     * launch is saved again only if at least one process changed.
     */
    public void removerPedidos() throws Exception {
        boolean persistir = false;
        for (ItemLancamentoOPBean processo : getProcessos().values()) {
            if (!"N".equals(processo.getExigePedido())) {
                processo.setNunota(null);
                persistir = true;
            }
        }

        if (persistir) {
            persistir();
        }
    }

    /**
     * When the map is non-empty, the ordered list's first pass always appends an item, so this is
     * true exactly when at least one process exists, provided every ORDEM is set.
     */
    public boolean contemOrdensDeProducao() {
        return !getListaDeOrdensDeProducaoOrdenada().isEmpty();
    }

    public Map<String, DependenciaLancamentoOPBean> getDependenciasPorProduto() {
        return this.dependenciasPorProduto;
    }

    public void setDependenciasPorProduto(Map<String, DependenciaLancamentoOPBean> dependenciasPorProduto) {
        this.dependenciasPorProduto = dependenciasPorProduto;
    }

    public Map<String, Collection<DependenciaLancamentoOPBean>> getDependenciasPorProdutoPA() {
        return dependenciasPorProdutoPA;
    }

    public void setDependenciasPorProdutoPA(Map<String, Collection<DependenciaLancamentoOPBean>> dependenciasPorProdutoPA) {
        this.dependenciasPorProdutoPA = dependenciasPorProdutoPA;
    }

    /**
     * Reloads into this instance. Stored processes replace beans with the same SEQOP, while the
     * dependency indexes and cachePIInfo stay as they were.
     */
    public void reload() throws Exception {
        doLoad();
    }

    public boolean isUsaConfigPI() {
        return usaConfigPI;
    }

    public void setUsaConfigPI(boolean usaConfigPI) {
        this.usaConfigPI = usaConfigPI;
    }

    /**
     * Inner, non-static class, so each instance is bound to a LancamentoOP. doLoad throws it when
     * the header row is missing.
     */
    public class RascunhoLancamentoOperacaoInvalidoException extends Exception {

        public RascunhoLancamentoOperacaoInvalidoException(String msg) {
            super(msg);
        }
    }

    /**
     * Writes a product's in-memory TAMLOTE and NROLOTE to its stored row, and writes each
     * dependency's QTDPI, recursing into every PI product. The rows must already exist, because
     * the primary-key lookups fail otherwise. A PI reached through two paths is written once per
     * path.
     */
    public void alterTamLote(BigDecimal codprod, String controle, BigDecimal seqOp) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        ItemLancamentoOPBean processo = getProcesso(seqOp);

        ProdutoLancamentoOPBean produto = processo.getProduto(codprod, controle);

        PersistentLocalEntity produtoAcabadoEntity = entityFacade.findEntityByPrimaryKey("ProdutoLancamentoDeOP", new Object[] { codprod, controle, nulop, seqOp });

        DynamicVO paVO = (DynamicVO) produtoAcabadoEntity.getValueObject();
        paVO.setProperty("TAMLOTE", produto.getTamlote());
        paVO.setProperty("NROLOTE", produto.getNrolote());

        produtoAcabadoEntity.setValueObject((EntityVO) paVO);

        Collection<DependenciaLancamentoOPBean> dependenciasDoProduto = produto.getDependencias();

        for (DependenciaLancamentoOPBean dependencia : dependenciasDoProduto) {
            BigDecimal seqopPI = dependencia.getSeqopPi();
            BigDecimal codprodPI = dependencia.getCodprodPI();
            String controlePI = dependencia.getControlePI();

            PersistentLocalEntity dependenciaEntity = entityFacade.findEntityByPrimaryKey("DependenciaLancamentoOP", new Object[] { nulop, seqOp, codprod, controle, seqopPI, codprodPI, controlePI });
            DynamicVO piVO = (DynamicVO) dependenciaEntity.getValueObject();
            piVO.setProperty("QTDPI", dependencia.getQtdpi());

            dependenciaEntity.setValueObject((EntityVO) piVO);

            alterTamLote(codprodPI, controlePI, seqopPI);
        }
    }

    /**
     * Deletes the stored rows of one process and, recursively, of every PI process its products
     * depend on. The in-memory map is not changed. For each product it deletes third-party rows,
     * work-center allocations, alternative raw materials and outgoing dependency rows. Any
     * dependency rows that point at this product as a PI are then deleted, and the product and
     * item rows are removed.
     */
    public void removeItemDaBase(BigDecimal seqOp) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        ItemLancamentoOPBean processo = getProcesso(seqOp);
        if (processo != null) {

            Collection<ProdutoLancamentoOPBean> produtos = processo.getProdutos();

            for (ProdutoLancamentoOPBean prodBean : produtos) {

                entityFacade.removeByCriteria(new FinderWrapper("TerceiroLancamentoDeOP", "this.NULOP = ? AND this.SEQOP = ?", new Object[] { nulop, seqOp }));

                entityFacade.removeByCriteria(new FinderWrapper("AlocacaoDeWorkCenterLctoOP", "this.NULOP = ? AND this.SEQOP = ? AND this.IDPROC = ?", new Object[] { nulop, seqOp, prodBean.getIdproc() }));
                entityFacade.removeByCriteria(new FinderWrapper("MateriaPrimaAltLancamento", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? ", new Object[] { nulop, seqOp, prodBean.getCodprod(), prodBean.getControle() }));
                Collection<DependenciaLancamentoOPBean> dependenciasDoProduto = prodBean.getDependencias();

                for (DependenciaLancamentoOPBean dependencia : dependenciasDoProduto) {
                    entityFacade.removeEntity("DependenciaLancamentoOP", new Object[] { nulop, seqOp, prodBean.getCodprod(), prodBean.getControle(), dependencia.getSeqopPi(), dependencia.getCodprodPI(), dependencia.getControlePI() });
                    removeItemDaBase(dependencia.getSeqopPi());
                }

                // Dependency rows in which this process is the PI side. They are deleted before
                // the product and item rows.
                Collection<DynamicVO> dependenciaVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("DependenciaLancamentoOP", "this.NULOP = ? AND this.SEQOPPI = ? AND this.CODPRODPI = ? AND this.CONTROLEPI = ?", new Object[] { nulop, seqOp, prodBean.getCodprod(), prodBean.getControle() }));
                if (dependenciaVO.isEmpty()) {
                    entityFacade.removeEntity("ProdutoLancamentoDeOP", new Object[] { prodBean.getCodprod(), prodBean.getControle(), nulop, seqOp });
                    entityFacade.removeEntity("ItemDeLancamentoDeOP", new Object[] { nulop, seqOp });

                }
                else {
                    entityFacade.removeByCriteria(new FinderWrapper("DependenciaLancamentoOP", "this.NULOP = ? AND this.SEQOPPI = ? AND this.CODPRODPI = ? AND this.CONTROLEPI = ?", new Object[] { nulop, seqOp, prodBean.getCodprod(), prodBean.getControle() }));

                    entityFacade.removeEntity("ProdutoLancamentoDeOP", new Object[] { prodBean.getCodprod(), prodBean.getControle(), nulop, seqOp });
                    entityFacade.removeEntity("ItemDeLancamentoDeOP", new Object[] { nulop, seqOp });
                }
            }
        }
    }

    /**
     * Nets a PI quantity: total need minus stock minus earlier dependencies, clamped at zero.
     * Example: 40 - 25 - 5 = 10. A qtdDependenciaPI of zero or less returns zero, which is why
     * callers pass ONE to force the computation.
     */
    private BigDecimal getCalcQtdDependenciaPI(BigDecimal somaNecessidadePI, BigDecimal qtdDependenciaPI, BigDecimal qtdDependenciasAnteriores, BigDecimal codProdPI, BigDecimal codPlpPI, String controlePI) throws Exception {
        BigDecimal qtdDependenciaOP = BigDecimal.ZERO;
        BigDecimal qtdEstoque = getQtdEstoquePI(codPlpPI, codProdPI);
        if (qtdDependenciaPI.compareTo(BigDecimal.ZERO) > 0) {
            qtdDependenciaOP = somaNecessidadePI.subtract(qtdEstoque).subtract(qtdDependenciasAnteriores);
        }
        if (qtdDependenciaOP.compareTo(BigDecimal.ZERO) < 0) {
            qtdDependenciaOP = BigDecimal.ZERO;
        }
        return qtdDependenciaOP;
    }

    private BigDecimal getQtdDependenciaAnterioresPI(BigDecimal codProdPI, String controlePI, BigDecimal codProdPA, String controlePA) throws Exception {
        return getQtdDependenciaAnterioresPI(codProdPI, controlePI, codProdPA, controlePA, null);
    }

    /**
     * Sums qtdpi of stock-aware dependencies on the PI from PA products whose code differs from
     * codProdPA but whose control equals controlePA. seqPI limits the sum to one PI SEQOP, and
     * null accepts any.
     */
    private BigDecimal getQtdDependenciaAnterioresPI(BigDecimal codProdPI, String controlePI, BigDecimal codProdPA, String controlePA, BigDecimal seqPI) throws Exception {
        BigDecimal qtdDependenciaPI = BigDecimal.ZERO;
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getCodprodPI().compareTo(codProdPI) == 0 && dependencia.getControlePI().equals(controlePI) && produto.getCodprod().compareTo(codProdPA) != 0 && produto.getControle().equals(controlePA)) {
                        if (seqPI == null) {
                            if (dependencia.isConsideraEstoque()) {
                                qtdDependenciaPI = qtdDependenciaPI.add(dependencia.getQtdpi());
                            }
                        }
                        else {
                            if ((seqPI.compareTo(dependencia.getSeqopPi()) == 0) && (dependencia.isConsideraEstoque()))
                                qtdDependenciaPI = qtdDependenciaPI.add(dependencia.getQtdpi());
                        }

                    }
                }
            }
        }
        return qtdDependenciaPI;
    }

    /**
     * Sums QTDNECESSARIOPI over every stock-aware dependency on this PI code and control in the
     * launch. Example: 10 + 20 gives 30. Dependencies without stock never count.
     */
    private BigDecimal getAtualizaNecessidadeGlobal(BigDecimal codProdPI, String controlePI) throws Exception {
        BigDecimal qtdNecessidadeGlobal = BigDecimal.ZERO;
        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getCodprodPI().compareTo(codProdPI) == 0 && dependencia.getControlePI().equals(controlePI) && dependencia.isConsideraEstoque()) {
                        qtdNecessidadeGlobal = qtdNecessidadeGlobal.add(dependencia.getQtdNecessarioPI());
                    }
                }
            }

        }
        return qtdNecessidadeGlobal;
    }

    /**
     * Walks every product in the launch. Products without dependencies are resized to their
     * current lot, which re-applies the minimum and multiple. For each dependency on a non-edited
     * PI, stock-aware ordinary types may get a recomputed qtdpi. Open types also set the PI lot
     * directly to global need minus stock, or zero, without adjustment or recursion. Dependencies
     * without stock resize the PI to the sum of all qtdpi on its SEQOP.
     */
    public void atualizaTamLotePI() throws Exception {

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();

        while (itPAs.hasNext()) {

            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();

            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();

                if (dependencias.isEmpty()) {
                    alterarTamanhoLoteProduto(produto.getSeqop(), produto.getCodprod(), produto.getControle(), produto.getTamlote(), false);
                    continue;
                }
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    ItemLancamentoOPBean processo = getProcesso(dependencia.getSeqopPi());
                    ProdutoLancamentoOPBean produtoPI = processo.getProduto(dependencia.getCodprodPI(), dependencia.getControlePI());

                    if (produtoPI.getEditado()) {
                        continue;
                    }

                    if (dependencia.isConsideraEstoque()) {
                        if (!TipoSubOP.SEMPRE_USAR_EM_ABERTO.getText().equals(dependencia.getTipoSubOP()) && !TipoSubOP.INICIA_SE_NAO_EXISTIR_EM_ABERTO.getText().equals(dependencia.getTipoSubOP())) {

                            BigDecimal necessidadeMesmoTipoSubOP = getNecessidadePIMesmoTipoSubOP(produtoPI.getCodprod(), produtoPI.getControle(), dependencia.getSeqOPPA(), dependencia.getTipoSubOP());

                            BigDecimal qtdDependenciaPI = necessidadeMesmoTipoSubOP.subtract(getQtdEstoquePI(processo.getCodplp(), produtoPI.getCodprod()));
                            BigDecimal qtdDependenciaPINova;
                            if (qtdDependenciaPI.compareTo(BigDecimal.ZERO) < 0) {
                                qtdDependenciaPI = BigDecimal.ONE;
                                BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), produto.getCodprod(), produto.getControle());
                                BigDecimal qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                                qtdDependenciaPINova = getCalcQtdDependenciaPI(qtdNecessidadeGlobal, qtdDependenciaPI, qtdDependenciasAnterioresPI, produtoPI.getCodprod(), processo.getCodplp(), produtoPI.getControle());
                            }
                            else {
                                // When the other PA sequences' need still exceeds stock, the
                                // stored qtdpi is kept.
                                qtdDependenciaPINova = dependencia.getQtdpi();
                            }
                            dependencia.setQtdpi(qtdDependenciaPINova);

                        }
                        else {

                            BigDecimal qtdDepencdicaPIAjustada = BigDecimal.ZERO;
                            BigDecimal qtdNecessidadeGlobal = BigDecimal.ZERO;

                            BigDecimal tamLotePI = BigDecimal.ZERO;

                            BigDecimal necessidadeMesmoTipoSubOP = getNecessidadePIMesmoTipoSubOP(produtoPI.getCodprod(), produtoPI.getControle(), dependencia.getSeqOPPA(), dependencia.getTipoSubOP());

                            qtdDepencdicaPIAjustada = necessidadeMesmoTipoSubOP.subtract(getQtdEstoquePI(processo.getCodplp(), produtoPI.getCodprod()));

                            if (qtdDepencdicaPIAjustada.compareTo(BigDecimal.ZERO) < 0) {

                                BigDecimal qtdDependenciasAnterioresPI = getQtdDependenciaAnterioresPI(produtoPI.getCodprod(), produtoPI.getControle(), produto.getCodprod(), produto.getControle());

                                qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());

                                qtdDepencdicaPIAjustada = getCalcQtdDependenciaPI(qtdNecessidadeGlobal, dependencia.getQtdpi(), qtdDependenciasAnterioresPI, produtoPI.getCodprod(), processo.getCodplp(), produtoPI.getControle());
                            }
                            else {
                                qtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(produtoPI.getCodprod(), produtoPI.getControle());
                                qtdDepencdicaPIAjustada = dependencia.getQtdpi();
                            }

                            dependencia.setQtdpi(qtdDepencdicaPIAjustada);
                            tamLotePI = qtdNecessidadeGlobal.subtract(getQtdEstoquePI(processo.getCodplp(), produtoPI.getCodprod()));

                            if (tamLotePI.compareTo(BigDecimal.ZERO) <= 0) {
                                produtoPI.setTamlote(BigDecimal.ZERO);
                            }
                            else {
                                produtoPI.setTamlote(tamLotePI);
                            }
                        }
                    }
                    else {

                        BigDecimal necessidadeMesmoTipoSubOP = getNecessidadePIMesmaSequenciaConsiderarEstoque(produtoPI.getCodprod(), produtoPI.getControle(), dependencia.getSeqopPi(), true);
                        alterarTamanhoLoteProduto(dependencia.getSeqopPi(), dependencia.getCodprodPI(), dependencia.getControlePI(), necessidadeMesmoTipoSubOP, false);
                    }
                }
            }
        }
    }

    /**
     * Reads the PIs required by the PA under the given process and returns the stock flag of the
     * last one matching the PI code and control. No match returns false.
     */
    private boolean produtoPiConsideraEstoque(Pair<BigDecimal, String> produtoControle, Pair<BigDecimal, String> produtoControlePA, BigDecimal idProc) throws Exception {
        List<ProdutoIntermediario> pisNecessarios = ProcessoProdutivoHelper.getInstance().getPIsNecessarios(idProc, produtoControlePA.getLeft(), produtoControlePA.getRight(), jdbc);

        boolean consideraEstoque = false;
        for (ProdutoIntermediario pi : pisNecessarios) {
            if (pi.codprod.compareTo(produtoControle.getLeft()) == 0 && pi.controle.equals(produtoControle.getRight())) {
                consideraEstoque = pi.consideraQtdEst;
            }
        }

        return consideraEstoque;
    }

    /**
     * Returns the PI SEQOP of a dependency with this sub-OP type, PI code and control, or ZERO
     * when none exists. The break leaves only the dependency loop, so scanning goes on through
     * other products and processes, and a later match replaces an earlier one.
     */
    private BigDecimal verificarTipoSubOPLancamento(String tipoSubOP, BigDecimal codProdPI, String controlePI) throws Exception {
        BigDecimal seqOP = BigDecimal.ZERO;

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getTipoSubOP().equals(tipoSubOP) && dependencia.getCodprodPI().compareTo(codProdPI) == 0 && dependencia.getControlePI().equals(controlePI)) {
                        seqOP = dependencia.getSeqopPi();
                        break;
                    }
                }
            }
        }
        return seqOP;
    }

    /**
     * True while the launch's global need for the PI exceeds available stock. Example: need 30 and
     * stock 25 give true, while need 30 and stock 30 give false.
     */
    private boolean verificaNecessidadePINoLancamento(BigDecimal codProdPI, String controlePI, BigDecimal codPlpPI) throws Exception {
        BigDecimal ajusteQtdNecessidadeGlobal = getAtualizaNecessidadeGlobal(codProdPI, controlePI);
        ajusteQtdNecessidadeGlobal = ajusteQtdNecessidadeGlobal.subtract(getQtdEstoquePI(codPlpPI, codProdPI));
        return ajusteQtdNecessidadeGlobal.doubleValue() > 0;
    }

    /**
     * Sums QTDNECESSARIOPI of stock-aware dependencies on the PI with the same sub-OP type.
     * Dependencies whose PA SEQOP equals seqPA are excluded, so the caller's own need is left out.
     */
    private BigDecimal getNecessidadePIMesmoTipoSubOP(BigDecimal codProdPI, String controlePI, BigDecimal seqPA, String tipoSubOP) throws Exception {
        BigDecimal qtdNecessidadePI = BigDecimal.ZERO;

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getCodprodPI().compareTo(codProdPI) == 0 && dependencia.getControlePI().equals(controlePI) && dependencia.getSeqOPPA().compareTo(seqPA) != 0 && dependencia.isConsideraEstoque() && dependencia.getTipoSubOP().equals(tipoSubOP)) {
                        qtdNecessidadePI = qtdNecessidadePI.add(dependencia.getQtdNecessarioPI());
                    }
                }
            }
        }

        return qtdNecessidadePI;

    }

    private BigDecimal getNecessidadePIMesmaSequenciaConsiderarEstoque(BigDecimal codProdPI, String controlePI, BigDecimal seqPI) throws Exception {

        return getNecessidadePIMesmaSequenciaConsiderarEstoque(codProdPI, controlePI, seqPI, false);
    }

    /**
     * Sums qtdpi of dependencies on this PI SEQOP. With consideraEstoque false only dependencies
     * without stock count, while true counts every dependency.
     */
    private BigDecimal getNecessidadePIMesmaSequenciaConsiderarEstoque(BigDecimal codProdPI, String controlePI, BigDecimal seqPI, boolean consideraEstoque) throws Exception {
        BigDecimal qtdNecessidadePI = BigDecimal.ZERO;

        Iterator<Entry<BigDecimal, ItemLancamentoOPBean>> itPAs = this.processos.entrySet().iterator();
        while (itPAs.hasNext()) {
            java.util.Map.Entry<BigDecimal, ItemLancamentoOPBean> entryPA = itPAs.next();
            Collection<ProdutoLancamentoOPBean> produtos = entryPA.getValue().getProdutos();
            for (ProdutoLancamentoOPBean produto : produtos) {
                Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
                for (DependenciaLancamentoOPBean dependencia : dependencias) {
                    if (dependencia.getCodprodPI().compareTo(codProdPI) == 0 && dependencia.getControlePI().equals(controlePI) && seqPI.compareTo(dependencia.getSeqopPi()) == 0) {

                        if (consideraEstoque == false) {

                            if (dependencia.isConsideraEstoque() == false) {

                                qtdNecessidadePI = qtdNecessidadePI.add(dependencia.getQtdpi());

                            }
                        }
                        else {

                            qtdNecessidadePI = qtdNecessidadePI.add(dependencia.getQtdpi());
                        }
                    }
                }
            }
        }

        return qtdNecessidadePI;
    }

}
