/*
 * Records stock movements of finished products between production repositories and checks an
 * activity's reported quantities before the activity is closed. Each instance is bound at
 * construction to one IDIPROC and one IDIATV value, and every movement row it writes carries both.
 * Every query and finder here filters on IDIPROC. Entry movements come from products queued with
 * adicionarProduto and written by iniciarRepositorio. Transfers go through
 * criarMovimentacaoRepositorio, which writes an outgoing and an incoming row under one IDMER from
 * getNextIDMer. transferenciaAutomaticaEntreRepositorios and validacaoMovimentacaoAutomatica read
 * the same appointments query and stop if any appointment is not in situation C; validaDesvio
 * checks a quantity against the process tolerance.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class MovimentoRepositorio {
    /**
     * Written as IDIPROC on every movement row and bound as the IDIPROC filter of every query and
     * finder here. validaDesvio reads the products to produce by this field, not by its own idproc
     * argument.
     */
    private BigDecimal idiproc;
    /**
     * Only written into the IDIATV column of each movement row; it is never used as a filter.
     */
    private BigDecimal idiatv;
    /**
     * Filled by adicionarProduto and read by iniciarRepositorio. It is never cleared, so a second
     * iniciarRepositorio call writes every queued entry again.
     */
    private Collection<Produto> produtos;

    /**
     * Facade from EntityFacadeFactory. All entity reads, inserts and removals go through it, as
     * does IDMER key generation.
     */
    private EntityFacade entityFacade;
    /**
     * Wrapper supplied by the caller and used for the NativeSql queries and for ApontamentoHelper.
     * The key generator uses the facade's own wrapper instead.
     */
    private JdbcWrapper jdbc;

    public MovimentoRepositorio(BigDecimal idiproc, BigDecimal idiatv, JdbcWrapper jdbc) {
        this.jdbc = jdbc;
        this.idiatv = idiatv;
        this.idiproc = idiproc;

        // Starts empty; calling iniciarRepositorio on an empty list writes nothing.
        this.produtos = new ArrayList<>();
        entityFacade = EntityFacadeFactory.getDWFFacade();
    }

    /**
     * Holder for one queued entry. Its fields are copied into the movement row as CODPRODPA,
     * CONTROLEPA and QTD.
     */
    private static class Produto {
        BigDecimal codigo;
        String controle;
        BigDecimal quantidade;

        Produto(BigDecimal codigo, String controle, BigDecimal quantidade) {
            this.codigo = codigo;
            this.controle = controle;
            this.quantidade = quantidade;
        }
    }

    /**
     * Only queues the entry, with no validation or merging, so adding the same code and controle
     * twice yields two separate entry rows. Nothing is written until iniciarRepositorio runs.
     */
    public void adicionarProduto(BigDecimal codigo, String controle, BigDecimal quantidade) throws Exception {
        this.produtos.add(new Produto(codigo, controle, quantidade));
    }

    /**
     * Writes one entry movement per queued product into repository idrpa, each with its own IDMER,
     * the sign of DirecaoMovimentoEstoque.ENTRADA, STATUSEXEC N and CODCPM zero. No QTDPERDA is
     * set here, unlike the outgoing leg in criarMovimentacaoRepositorio.
     */
    public void iniciarRepositorio(BigDecimal idrpa) throws Exception {
        for (Produto produto : produtos) {
            DynamicVO movimantacaoRepositorioVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MovimentacaoRepositorioPA");

            movimantacaoRepositorioVO.setProperty("IDRPA", idrpa);
            movimantacaoRepositorioVO.setProperty("IDIPROC", this.idiproc);
            // The key is generated from the VO as built so far: IDRPA and IDIPROC are already set,
            // while IDIATV and the product columns are not yet.
            movimantacaoRepositorioVO.setProperty("IDMER", getNextIDMer(movimantacaoRepositorioVO));
            movimantacaoRepositorioVO.setProperty("IDIATV", this.idiatv);

            movimantacaoRepositorioVO.setProperty("CODPRODPA", produto.codigo);
            movimantacaoRepositorioVO.setProperty("CONTROLEPA", produto.controle);

            movimantacaoRepositorioVO.setProperty("QTD", produto.quantidade);
            movimantacaoRepositorioVO.setProperty("SINAL", BigDecimal.valueOf(DirecaoMovimentoEstoque.ENTRADA.getValor()));
            // Each row takes its own timestamp, so the rows of one call may differ in DHMOV.
            movimantacaoRepositorioVO.setProperty("DHMOV", TimeUtils.getNow());

            movimantacaoRepositorioVO.setProperty("STATUSEXEC", "N");

            movimantacaoRepositorioVO.setProperty("CODCPM", BigDecimal.ZERO);
            // Rows are created one at a time inside the loop, so a failure part-way through stops
            // the remaining products from being written.
            entityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimantacaoRepositorioVO);
        }
    }

    /*
     * Método para criar a movimentação de estoque (entrada/ saída) nos repositórios do
     * produto/controle para o idproc específico
     * Caso não existam apontamentos e o estoque do repositório de origem não esteja zerado,
     * faz a movimentação do saldo para o repositório de destino
     */
    public void transferenciaAutomaticaEntreRepositorios(BigDecimal idEfx, BigDecimal idRpaFrom, BigDecimal idRpaTo, String statusExecucao)
            throws Exception {

        // Declared outside the try so the finally block can release them. That block also runs on
        // the early return, when both are still null.
        NativeSql queApontamentosAtividade = null;
        NativeSql queSomaTransfAnteriores = null;

        try {

            // Validação de regra caso os repositórios de origem e destino são iguais, ou se um deles está nulo
            if (idRpaFrom == null || idRpaTo == null || idRpaFrom.longValue() == idRpaTo.longValue()) {
                return;
            }

            // Capturando todos os apontamentos
            queApontamentosAtividade = new NativeSql(this.jdbc, getClass(), "MovimentoRepositorioHelper_queApontamentosAtividade.sql");
            queApontamentosAtividade.setReuseStatements(true);
            queApontamentosAtividade.setFillNamedParametersWithNull(true);
            queApontamentosAtividade.setNamedParameter("IDEFX", idEfx);
            queApontamentosAtividade.setNamedParameter("IDIPROC", this.idiproc);

            // Query para somar as transferências anteriores do produto/controle
            queSomaTransfAnteriores = new NativeSql(this.jdbc, getClass(), "MovimentoRepositorioHelper_queSomaTransfAnteriores.sql");
            // Statements are reused because this sum query is executed again for every appointment
            // row with new parameters.
            queSomaTransfAnteriores.setReuseStatements(true);
            // IDEFX and IDIPROC stay fixed, while CODPRODPA, CONTROLEPA and IDRPA are bound again
            // inside the loop before each execution.
            queSomaTransfAnteriores.setNamedParameter("IDEFX", idEfx);
            queSomaTransfAnteriores.setNamedParameter("IDIPROC", this.idiproc);

            ResultSet rsApontamentosAtividade = queApontamentosAtividade.executeQuery();

            // Mapeando todos os apontamentos da atividade para comparar com os saldos do estoque
            Map<String, BigDecimal> apontamentoPorPA = new HashMap();
            Map<String, BigDecimal> apontamentoPerdaPorPA = new HashMap();

            // Fazendo o forEach e verificando a necessidade de transferencia entre repositórios
            while (rsApontamentosAtividade.next()) {
                // Reset for each row so that a product with no earlier transfers subtracts zero.
                BigDecimal qtdTransferida = BigDecimal.ZERO;

                BigDecimal qtdTransferidaPerda = BigDecimal.ZERO;

                /*
                 * Supondo o cenário de mais de uma informações feitas sobre a etapa 1
                 * 1 - Referente ao apontamento produzido
                 * Primeiro - vai transferir o saldo não apontado da informação 1
                 * Segundo - Para a informação 2 não transferir o saldo não apontado da primeira
                 * informação, pois ele já fora transferido para transferidos, caso contrário vai duplicar o saldo
                 * do repositório principal
                 */

                if (!"C".equals(rsApontamentosAtividade.getString("SITUACAO"))) {
                    throw new Exception("Impossível finalizar atividade, pois exite(m) apontamento(s) pendente(s).");
                }

                queSomaTransfAnteriores.setNamedParameter("CODPRODPA", rsApontamentosAtividade.getBigDecimal("CODPRODPA"));
                queSomaTransfAnteriores.setNamedParameter("CONTROLEPA", rsApontamentosAtividade.getString("CONTROLEPA"));
                queSomaTransfAnteriores.setNamedParameter("IDRPA", idRpaFrom);

                // Only the first row of the sum is read; a missing row or null sums count as zero.
                ResultSet rsSomaTransfAnteriores = queSomaTransfAnteriores.executeQuery();
                if (rsSomaTransfAnteriores.next()) {
                    qtdTransferida = BigDecimalUtil.getValueOrZero(rsSomaTransfAnteriores.getBigDecimal("SOMA_QTD"));
                    qtdTransferidaPerda = BigDecimalUtil.getValueOrZero(rsSomaTransfAnteriores.getBigDecimal("SOMA_QTDPERDA"));
                }
                JdbcUtils.closeResultSet(rsSomaTransfAnteriores);

                // The pending quantity is what was reported minus what already left idRpaFrom for
                // this product and controle. For example, QTDAPONTADA 10 with SOMA_QTD 4 gives 6
                // to move, while SOMA_QTD 10 gives 0 and no movement.
                BigDecimal qtdATransferir = BigDecimalUtil.getValueOrZero(rsApontamentosAtividade.getBigDecimal("QTDAPONTADA")).subtract(qtdTransferida);

                // Loss is netted the same way: QTDPERDA 2 with SOMA_QTDPERDA 0 gives 2. It is only
                // passed on when the quantity itself is positive.
                BigDecimal qtdPerda = BigDecimalUtil.getValueOrZero(rsApontamentosAtividade.getBigDecimal("QTDPERDA")).subtract(qtdTransferidaPerda);

                // Se a quantidade apontada ainda não transferida do produto/controle for > 0, transfere para o TO (etapa seguinte)
                if (qtdATransferir.doubleValue() > 0) {
                    criarMovimentacaoRepositorio(idRpaFrom, idRpaTo, statusExecucao, rsApontamentosAtividade.getBigDecimal("CODPRODPA"), rsApontamentosAtividade.getString("CONTROLEPA"), qtdATransferir, qtdPerda);
                }

                // Adicionando a quantidade apontada em um Map, e a chave sento o PA e controle do estoque
                String chave = rsApontamentosAtividade.getBigDecimal("CODPRODPA") + ":" + rsApontamentosAtividade.getString("CONTROLEPA");
                // A repeated product and controle pair overwrites the earlier value. In this
                // method the map only serves the emptiness test below.
                apontamentoPorPA.put(chave, rsApontamentosAtividade.getBigDecimal("QTDAPONTADA"));
                apontamentoPerdaPorPA.put(chave, rsApontamentosAtividade.getBigDecimal("QTDPERDA"));
            }

            // Se nao houverem apontamentos para serem feitos o envio dos saldos
            if (apontamentoPorPA.isEmpty()) {
                Collection<DynamicVO> estoqueRepositorioPAVOs = this.entityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueRepositorioPA", "this.IDIPROC = ? AND this.IDRPA = ?", new Object[] {this.idiproc, idRpaFrom}));

                if (estoqueRepositorioPAVOs.size() > 0)
                    for (DynamicVO estoqueRepositorioPAVO : estoqueRepositorioPAVOs) {
                        if (estoqueRepositorioPAVO.asBigDecimal("ESTOQUE").doubleValue() > 0) {
                            criarMovimentacaoRepositorio(idRpaFrom, idRpaTo, statusExecucao, estoqueRepositorioPAVO
                                    .asBigDecimal("CODPRODPA"), estoqueRepositorioPAVO
                                    .asString("CONTROLEPA"), estoqueRepositorioPAVO
                                    .asBigDecimal("ESTOQUE"), BigDecimal.ZERO);
                        }
                    }
            }
        } finally {
            // Both statements are released even when the situation check throws.
            NativeSql.releaseResources(queSomaTransfAnteriores);
            NativeSql.releaseResources(queApontamentosAtividade);
        }
    }

    /**
     * Writes a transfer as two MovimentacaoRepositorioPA rows that share one IDMER and one
     * timestamp. The row with sign -1 on idRpaFrom carries quantidade and perda, and the row with
     * sign +1 on idRpaTo carries quantidade only. A null repository skips its leg, so passing only
     * idRpaTo records a plain entry.
     */
    public void criarMovimentacaoRepositorio(BigDecimal idRpaFrom, BigDecimal idRpaTo, String statusExecucao, BigDecimal produto, String controle, BigDecimal quantidade, BigDecimal perda) throws Exception {
        DynamicVO movimantacaoRepositorioVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("MovimentacaoRepositorioPA");

        // The key is drawn once, before either leg, so both legs carry the same IDMER. It is drawn
        // even when both repositories are null and no row gets written.
        BigDecimal idMer = getNextIDMer(movimantacaoRepositorioVO);

        Timestamp now = TimeUtils.getNow();

        // FROM
        if (idRpaFrom != null) {
            movimantacaoRepositorioVO.setProperty("IDMER", idMer);
            movimantacaoRepositorioVO.setProperty("IDRPA", idRpaFrom);
            movimantacaoRepositorioVO.setProperty("IDIPROC", this.idiproc);
            movimantacaoRepositorioVO.setProperty("IDIATV", this.idiatv);

            movimantacaoRepositorioVO.setProperty("CODPRODPA", produto);
            movimantacaoRepositorioVO.setProperty("CONTROLEPA", controle);

            movimantacaoRepositorioVO.setProperty("QTD", quantidade);
            movimantacaoRepositorioVO.setProperty("QTDPERDA", perda);

            movimantacaoRepositorioVO.setProperty("SINAL", BigDecimal.valueOf(-1L));
            movimantacaoRepositorioVO.setProperty("DHMOV", now);

            movimantacaoRepositorioVO.setProperty("STATUSEXEC", statusExecucao);

            movimantacaoRepositorioVO.setProperty("CODCPM", BigDecimal.ZERO);
            this.entityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimantacaoRepositorioVO);
        }

        // TO
        if (idRpaTo != null) {
            // A fresh default instance is built for the incoming leg instead of editing the one
            // already passed to createEntity.
            movimantacaoRepositorioVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("MovimentacaoRepositorioPA");
            movimantacaoRepositorioVO.setProperty("IDMER", idMer);
            movimantacaoRepositorioVO.setProperty("IDRPA", idRpaTo);
            movimantacaoRepositorioVO.setProperty("IDIPROC", this.idiproc);
            movimantacaoRepositorioVO.setProperty("IDIATV", this.idiatv);

            movimantacaoRepositorioVO.setProperty("CODPRODPA", produto);
            movimantacaoRepositorioVO.setProperty("CONTROLEPA", controle);

            // Only QTD is set here; the loss stays on the outgoing leg.
            movimantacaoRepositorioVO.setProperty("QTD", quantidade);

            movimantacaoRepositorioVO.setProperty("SINAL", BigDecimal.valueOf(1L));
            movimantacaoRepositorioVO.setProperty("DHMOV", now);

            movimantacaoRepositorioVO.setProperty("STATUSEXEC", statusExecucao);

            movimantacaoRepositorioVO.setProperty("CODCPM", BigDecimal.ZERO);
            this.entityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimantacaoRepositorioVO);
        }
    }

    /**
     * Builds a new key generator on each call for entity MovimentacaoRepositorioPA and field
     * IDMER, keyed by TPRMER, with the transaction lock turned on, and returns the generated value
     * as a BigDecimal. The vo is handed to the generator inside the KeyGenerateEvent together with
     * the entity DAO and the facade's JDBC wrapper.
     */
    public BigDecimal getNextIDMer(DynamicVO vo) throws Exception {
        TgfNumKeyGen key = new TgfNumKeyGen("MovimentacaoRepositorioPA", "TPRMER", "IDMER");
        key.setUseTxLock(true);
        return (BigDecimal) key.generateKey(new KeyGenerateEvent(this.entityFacade.getDAOInstance("MovimentacaoRepositorioPA"), this.entityFacade.getJdbcWrapper(), (EntityVO) vo));
    }

    // Para verificar se a quantidade informada se encontra dentro do limite de
    // desvio (fórmula: Qtd. a produzir x % desvio)
    public Boolean validaDesvio(BigDecimal idproc, BigDecimal qtd) throws Exception {
        // The process is looked up by the idproc argument, while the products to produce are read
        // by the idiproc field. With no products, or with a null process, the loop checks nothing
        // and the method returns true.
        DynamicVO processoVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", idproc);
        Collection<DynamicVO> pasAProduzirVO = this.entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ?", new Object[] {this.idiproc}));

        for (DynamicVO paAProduzirVO : pasAProduzirVO) {
            double qtdProduzir = paAProduzirVO.asDouble("QTDPRODUZIR");
            DynamicVO produtoVO = paAProduzirVO.asDymamicVO("Produto");

            // The number of decimal places defaults to 2 when the product's DECQTD is null.
            int decQtd = (produtoVO.asBigDecimal("DECQTD") == null) ? 2 : produtoVO.asInt("DECQTD");

            if (processoVO != null) {
                // If the process has neither percentage, the first product returns true at once
                // and later products are not checked.
                if (processoVO.getProperty("PERCDESVIOINF") == null && processoVO.getProperty("PERCDESVIOSUP") == null) {
                    return Boolean.valueOf(true);
                }

                // The reported quantity is rounded to each product's own DECQTD before the
                // comparison.
                double qtdApontada = BigDecimalUtil.getRoundedDouble(qtd.doubleValue(), decQtd);

                // A null or negative percentage turns off that side of the check.
                if (processoVO.getProperty("PERCDESVIOINF") != null && processoVO.asDouble("PERCDESVIOINF") >= 0.0D) {
                    // Lower bound = qtdProduzir × (1 − PERCDESVIOINF/100). For example, 100 to
                    // produce with 5% gives 95, so a reported 94 returns false.
                    double qtdLimiteInferior = qtdProduzir - qtdProduzir * (processoVO.asDouble("PERCDESVIOINF") / 100.0D);
                    qtdLimiteInferior = BigDecimalUtil.getRoundedDouble(qtdLimiteInferior, decQtd);

                    if (qtdApontada < qtdLimiteInferior) {
                        return Boolean.valueOf(false);
                    }
                }
                if (processoVO.getProperty("PERCDESVIOSUP") != null && processoVO.asDouble("PERCDESVIOSUP") >= 0.0D) {
                    // Upper bound = qtdProduzir × (1 + PERCDESVIOSUP/100). For example, 100 with
                    // 10% gives 110, so 111 returns false while 110 passes.
                    double qtdLimiteSuperior = qtdProduzir + qtdProduzir * (processoVO.asDouble("PERCDESVIOSUP") / 100.0D);
                    qtdLimiteSuperior = BigDecimalUtil.getRoundedDouble(qtdLimiteSuperior, decQtd);

                    if (qtdApontada > qtdLimiteSuperior) {
                        return Boolean.valueOf(false);
                    }
                }
            }
        }

        // Reached only when the same reported quantity fell within the bounds of every product;
        // the first product that fails returns false.
        return Boolean.valueOf(true);
    }

    /**
     * Before an activity is closed, checks that its appointments are confirmed and that balances
     * in idRpaFrom match what was reported. On a mismatch it sends the divergences to the client
     * and cancels the service call. Along the way it may zero ESTOQUE, or delete stock rows, for
     * products whose reported quantity plus loss equals the repository's operation quantity.
     */
    public void validacaoMovimentacaoAutomatica(BigDecimal idEfx, BigDecimal idRpaFrom) throws Exception {
        NativeSql queApontamentosAtividade = null;
        NativeSql queValidaUltimoRepositorio = null;

        try {

            // Capturando todos os apontamentos
            queApontamentosAtividade = new NativeSql(this.jdbc, getClass(), "MovimentoRepositorioHelper_queApontamentosAtividade.sql");
            queApontamentosAtividade.setReuseStatements(true);
            queApontamentosAtividade.setFillNamedParametersWithNull(true);
            queApontamentosAtividade.setNamedParameter("IDEFX", idEfx);
            queApontamentosAtividade.setNamedParameter("IDIPROC", this.idiproc);

            ResultSet rsApontamentosAtividade = queApontamentosAtividade.executeQuery();

            // Mapeando todos os apontamentos da atividade para comparar com os
            // saldos do estoque
            Map<String, BigDecimal> apontamentoPorPA = new HashMap();
            Map<String, BigDecimal> apontamentoPerdaPorPA = new HashMap();

            // Colocando todos os apontamentos da atividade em um HASH Map
            while (rsApontamentosAtividade.next()) {
                // Same rule as in the transfer: a single appointment whose SITUACAO is not C
                // aborts before anything is compared.
                if (!"C".equals(rsApontamentosAtividade.getString("SITUACAO"))) {
                    throw new Exception("Impossível finalizar atividade, pois exite(m) apontamento(s) pendente(s).");
                }
                String chave = rsApontamentosAtividade.getBigDecimal("CODPRODPA") + ":" + rsApontamentosAtividade.getString("CONTROLEPA");
                apontamentoPorPA.put(chave, rsApontamentosAtividade.getBigDecimal("QTDAPONTADA"));
                apontamentoPerdaPorPA.put(chave, rsApontamentosAtividade.getBigDecimal("QTDPERDA"));
            }

            // Loaded by idEfx; its APONTAPA flag decides whether an activity without appointments
            // may close.
            DynamicVO atividadeVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[] {idEfx});
            // Validando se o cara realmente apontou
            if (apontamentoPorPA.isEmpty() && atividadeVO.asBoolean("APONTAPA")) {
                throw new Exception("Impossível concluir atividade. Apontamento não realizado ou ainda não confirmado.");
            }

            if (!apontamentoPorPA.isEmpty()) {
                // Caso o saldo do repositório seja diferente da quantidade apontada sera gerado um evento cliente para o usuário tomar decisão.
                if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.ignorar.apontamentos.divergentes", false)) {
                    Element apontamentosDivergentesElem = new Element("apontamentos");
                    // Only stock rows in the source repository with CODCPM 0 and STATUSEXEC N are
                    // compared.
                    Collection<DynamicVO> lstEstoqueRep = this.entityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueRepositorioPA", "this.IDIPROC = ? AND this.IDRPA = ? AND this.CODCPM = 0 AND this.STATUSEXEC = 'N'", new Object[] {this.idiproc, idRpaFrom}));
                    // Reassigned for every stock row, so the final decision sees only the value
                    // from the last row in the list.
                    boolean validaEstoqueFinalizadoComPerda = false;
                    // Once set to true it stays true for the rest of the loop and suppresses the
                    // divergence event.
                    boolean naoValidaRepositorio = false;
                    BigDecimal qtdApontada = BigDecimal.ZERO;

                    for (DynamicVO estoqueRepositorioVO : lstEstoqueRep) {
                        DynamicVO produtoVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {estoqueRepositorioVO.asBigDecimal("CODPRODPA")});
                        // The key is rebuilt from the product's CODPROD so it matches the
                        // CODPRODPA:CONTROLEPA format used to fill the maps. A product without
                        // appointments gets zero from both maps.
                        String chave = produtoVO.asBigDecimal("CODPROD") + ":" + estoqueRepositorioVO.asString("CONTROLEPA");

                        qtdApontada = BigDecimalUtil.getValueOrZero(apontamentoPorPA.get(chave));
                        BigDecimal qtdPerda = BigDecimalUtil.getValueOrZero(apontamentoPerdaPorPA.get(chave));

                        BigDecimal qtdEstoque = estoqueRepositorioVO.asBigDecimalOrZero("ESTOQUE");
                        BigDecimal qtdApontadaComPerda = qtdApontada.add(qtdPerda);

                        Element apontamentoDivergenteElem = new Element("apontamento");
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "CODPRODPA", produtoVO.asBigDecimal("CODPROD"));
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "DESCRPRODPA", produtoVO.asString("DESCRPROD"));
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "CONTROLEPA", estoqueRepositorioVO.asString("CONTROLEPA"));
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "QTDAPONTADA", qtdApontada);
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "QTDPERDA", qtdPerda);
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "SALDO", qtdEstoque);
                        // A positive balance is labelled A menor; a zero or negative balance is
                        // labelled A maior.
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "TIPO", (qtdEstoque.doubleValue() > 0.0D) ? "A menor" : "A maior");
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "DECQTD", produtoVO.asBigDecimal("DECQTD"));
                        // The deviation check receives reported quantity plus loss, so 8 reported
                        // and 2 lost are checked as 10 against the process of the activity's
                        // IDPROC.
                        XMLUtils.setAttibuteValue(apontamentoDivergenteElem, "DESVIO", validaDesvio(atividadeVO.asBigDecimalOrZero("IDPROC"), qtdApontadaComPerda));

                        apontamentosDivergentesElem.addContent(apontamentoDivergenteElem);
                        // validaEstoqueFinalizadoComPerda verifica se o estoque de PA do repositório não foi totalmente encerrado
                        if (estoqueRepositorioVO.asBigDecimalOrZero("ESTOQUE").doubleValue() == 0.0D && estoqueRepositorioVO.asBigDecimalOrZero("ESTOQUEPERDA").doubleValue() != 0.0D) {
                            // Verificar se o estoque de PA zerou
                            validaEstoqueFinalizadoComPerda = false;
                        } else {
                            validaEstoqueFinalizadoComPerda = true;
                        }

                        // A new helper is created for each stock row, using this instance's JDBC
                        // wrapper.
                        ApontamentoHelper apontamentoHelper = new ApontamentoHelper(this.jdbc);

                        BigDecimal qtdSaiuRepositorio = apontamentoHelper.calculaQtdSaiuPARepositorioOperacaoAtividade(this.idiproc, idRpaFrom, estoqueRepositorioVO.asBigDecimal("CODPRODPA"), estoqueRepositorioVO.asString("CONTROLEPA"));

                        BigDecimal qtdRepositorioOperacao = apontamentoHelper.calculaQtdPARepositorioOperacaoAtividade(this.idiproc, idRpaFrom, estoqueRepositorioVO.asBigDecimal("CODPRODPA"), estoqueRepositorioVO.asString("CONTROLEPA"));

                        // compareTo ignores scale, so 10 and 10.00 match.
                        if (qtdRepositorioOperacao.compareTo(qtdApontadaComPerda) == 0) {
                            // The statement from an earlier matching row is released before a new
                            // one is created; the finally block releases the last one.
                            NativeSql.releaseResources(queValidaUltimoRepositorio);
                            queValidaUltimoRepositorio = new NativeSql(this.jdbc, getClass(), "MovimentoRepositorioHelper_queValidaUltimoRepositorio.sql");
                            queValidaUltimoRepositorio.setNamedParameter("IDEFX", idEfx);

                            ResultSet rsValidaUltimoRepositorio = queValidaUltimoRepositorio.executeQuery();
                            // Each returned row sets the flag and repeats the adjustment below. If
                            // no row is returned, the stock is left untouched.
                            while (rsValidaUltimoRepositorio.next()) {
                                naoValidaRepositorio = true;
                                if (estoqueRepositorioVO.asBigDecimalOrZero("ESTOQUEPERDA").doubleValue() > 0.0D) {
                                    // Found by the full six-part key of the current stock row, so
                                    // that single row is updated in place.
                                    PersistentLocalEntity estoqueRepositorioEntity = this.entityFacade.findEntityByPrimaryKey("EstoqueRepositorioPA", new Object[] {estoqueRepositorioVO.asBigDecimal("IDRPA"), estoqueRepositorioVO.asBigDecimal("IDIPROC"), estoqueRepositorioVO.asBigDecimal("CODPRODPA"), estoqueRepositorioVO.asString("CONTROLEPA"), estoqueRepositorioVO.asBigDecimal("CODCPM"), estoqueRepositorioVO.asString("STATUSEXEC")});

                                    DynamicVO estoqueRepositorioAtualizadoVO = (DynamicVO) estoqueRepositorioEntity.getValueObject();
                                    //setando estoque para zero
                                    estoqueRepositorioAtualizadoVO.setProperty("ESTOQUE", BigDecimal.ZERO);
                                    estoqueRepositorioEntity.setValueObject((EntityVO) estoqueRepositorioAtualizadoVO);
                                } else {
                                    // Remoção dos estoques de PAs excedentes
                                    FinderWrapper removeCriteriaEstoqueRepositorio = new FinderWrapper("EstoqueRepositorioPA", "this.IDIPROC = ? AND this.IDRPA = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ?");

                                    removeCriteriaEstoqueRepositorio.setFinderArguments(new Object[] {this.idiproc, idRpaFrom, estoqueRepositorioVO.asBigDecimal("CODPRODPA"), estoqueRepositorioVO.asString("CONTROLEPA")});

                                    removeCriteriaEstoqueRepositorio.setMaxResults(-1);
                                    entityFacade.removeByCriteria(removeCriteriaEstoqueRepositorio);
                                }
                            }
                        }

                        // Se a soma do que já saiu do estoque + o estoque atual do repositório estiver igual ao apontado
                        // isso caracteriza que houve movimentação de todos os itens para a etapa seguinte. Por isso a não validação do repositório
                        if (qtdSaiuRepositorio.add(qtdEstoque).compareTo(qtdApontadaComPerda) == 0) {
                            // For example, 7 already moved out plus 3 left equals 8 reported plus
                            // 2 lost, so the repository counts as fully moved.
                            naoValidaRepositorio = true;
                        }
                    }

                    // The event fires only when stock rows were found, the last row's flag is true
                    // and no row matched. The XML of every compared row is attached as a client
                    // event, then ServiceCanceledException stops the call.
                    if (!(lstEstoqueRep.isEmpty()) && validaEstoqueFinalizadoComPerda && !naoValidaRepositorio) {
                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeprod.apontamentos.divergentes", apontamentosDivergentesElem);
                        throw new ServiceCanceledException();
                    }
                }
            }
        } finally {
            // Runs on both the normal path and the early exceptions; the sum query is not used in
            // this method.
            NativeSql.releaseResources(queValidaUltimoRepositorio);
            NativeSql.releaseResources(queApontamentosAtividade);
        }
    }
}
