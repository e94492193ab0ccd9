/*
 * Computes master-plan demand from firm orders. It builds a SQL fragment of product, control and
 * quantity from confirmed, pending order items whose operation type is flagged to generate demand,
 * limited by a configured date field. It puts that fragment into a caller-supplied query at the
 * $DEMANDA placeholder. calcular runs the query and sums quantities per product/control pair, and
 * getDemandaPorProduto returns that map, so calcular must run first. Demand split by period is not
 * produced here.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoPeriodoPedidosFirmes;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CalculadorDemandaPedidosFirmes implements CalculadorDemandaMPS {
    private TipoPeriodoPedidosFirmes tipoPeriodo;
    private String filtroPersonalizado;
    private Timestamp dataInicioPedidos;
    private Timestamp dataFinalPedidos;
    private boolean planejamentoPorControle;
    private JdbcWrapper jdbc;
    /**
     * Filled by calcular and null before it runs; insertion order follows the order in which
     * product/control pairs first appear in the result set.
     */
    private LinkedHashMap<ProdutoControle, BigDecimal> demandaPorProduto;

    /**
     * Configuration is read once here, so later changes to config are not seen; the dates can
     * still be replaced through the setters before calcular, because the query reads the fields
     * when it is built.
     */
    public CalculadorDemandaPedidosFirmes(ConfiguracaoMPS config, Timestamp dataInicialPedidos, Timestamp dataFinalPedidos, JdbcWrapper jdbc) {
        this.jdbc = jdbc;
        tipoPeriodo = config.getTipoPeriodoPedidosFirmes();
        filtroPersonalizado = config.getFiltroPersonalizadoPedidosFirmes();
        planejamentoPorControle = config.isPlanejamentoPorControle();
        setDataFinalPedidos(dataFinalPedidos);
        setDataInicioPedidos(dataInicialPedidos);
    }

    @Override
    public void calcular(StringBuffer filtroPA) throws Exception {
        // A new map on each call keeps repeated runs from adding onto earlier totals.
        demandaPorProduto = new LinkedHashMap<>();
        NativeSql query = buildQueryDemanda(filtroPA);
        ResultSet rs = null;

        // Prepared once and reused for every exploded row, with only CODPROD rebound each time.
        NativeSql sqlExplosaoControleLista = new NativeSql(jdbc);
        sqlExplosaoControleLista.appendSql("SELECT LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD");
        sqlExplosaoControleLista.setReuseStatements(true);

        try {
            rs = query.executeQuery();
            while (rs.next()) {
                BigDecimal codprod = rs.getBigDecimal("CODPROD");
                BigDecimal qtdneg = rs.getBigDecimal("QTD");
                String controle = rs.getString("CONTROLE");

                ProdutoControle produtoControle = new ProdutoControle(codprod, controle);

                // Rows for the same pair are summed, e.g. (10, ' ', 5) and (10, ' ', 3) give 8 for
                // product 10.
                if (demandaPorProduto.containsKey(produtoControle)) {
                    BigDecimal demandaAtualizada = demandaPorProduto.get(produtoControle).add(qtdneg);
                    demandaPorProduto.put(produtoControle, demandaAtualizada);
                } else {
                    demandaPorProduto.put(produtoControle, qtdneg);
                }

                // EXPLCONTROLE is not selected by the demand fragment, so the outer query in
                // filtroPA must supply it.
                if ("S".equals(rs.getString("EXPLCONTROLE"))) {
                    sqlExplosaoControleLista.setNamedParameter("CODPROD", codprod);
                    ResultSet rset = null;
                    try {
                        rset = sqlExplosaoControleLista.executeQuery();
                        if (rset.next()) {
                            // Each line of LISCONTEST is one control; a null column is read as
                            // empty text before splitting.
                            Collection<String> listaControles = Arrays.asList(StringUtils.getNullAsEmpty(rset.getString("LISCONTEST")).split("\n"));
                            for (String controleProduto : listaControles) {
                                ProdutoControle produtoExplosao = new ProdutoControle(codprod, controleProduto);
                                // Pairs already present keep their summed quantity; listed
                                // controls with no orders are added with zero demand, so they
                                // still appear in the plan.
                                if (!demandaPorProduto.containsKey(produtoExplosao)) {
                                    demandaPorProduto.put(produtoExplosao, BigDecimal.ZERO);
                                }
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rset);
                    }
                }
            }
        } finally {
            // Runs even when a query throws, so the result set and both statements are always
            // released.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(query);
            NativeSql.releaseResources(sqlExplosaoControleLista);
        }
    }

    @Override
    public LinkedHashMap<ProdutoControle, java.math.BigDecimal> getDemandaPorProduto() throws Exception {
        return demandaPorProduto;
    }

    private NativeSql buildQueryDemanda(StringBuffer filtroPA) throws Exception {


        StringBuffer queryDemanda = new StringBuffer();
        queryDemanda.append(" SELECT TGFITE.CODPROD,  ");
        // When planning by control, products whose TIPCONTEST is 'L' still collapse to a blank
        // control; otherwise every row gets a blank control.
        if (planejamentoPorControle) {
            queryDemanda.append(" (CASE WHEN ( TGFPRO.TIPCONTEST = 'L' ) THEN ' ' ELSE TGFITE.CONTROLE END) AS CONTROLE,  ");
        } else {
            queryDemanda.append(" ' ' AS CONTROLE, ");
        }
        if (tipoPeriodo == TipoPeriodoPedidosFirmes.PREVISAO_ENTREGA_POR_ITENS) {
            // Items with delivery schedule rows contribute each scheduled quantity; items with
            // none fall back to the item's QTDNEG. The GROUP BY added later then sums these
            // values.
            queryDemanda.append(" SUM(CASE WHEN TGFDTP.NUNOTA IS NULL THEN nullValue(TGFITE.QTDNEG, 0) ELSE nullValue(TGFDTP.QTD, 0) END) AS QTD");
        } else {
            queryDemanda.append(" nullValue(TGFITE.QTDNEG, 0) AS QTD ");
        }
        queryDemanda.append(" FROM TGFITE INNER JOIN TGFPRO ON (TGFITE.CODPROD = TGFPRO.CODPROD) ");
        queryDemanda.append(" INNER JOIN TGFCAB ON (TGFITE.NUNOTA = TGFCAB.NUNOTA) ");
        queryDemanda.append(" INNER JOIN TGFTOP ON (TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER) ");
        if (tipoPeriodo == TipoPeriodoPedidosFirmes.PREVISAO_ENTREGA_POR_ITENS) {
            queryDemanda.append("LEFT JOIN TGFDTP ON (TGFITE.NUNOTA = TGFDTP.NUNOTA AND TGFITE.SEQUENCIA = TGFDTP.SEQUENCIA) ");
        }
        queryDemanda.append("WHERE ");
        // The custom filter is wrapped in parentheses and joined with AND, so an OR inside it
        // cannot bypass the fixed conditions that follow.
        if ((this.filtroPersonalizado != null) && (!StringUtils.isEmpty(this.filtroPersonalizado))) {
            queryDemanda.append(" ( ");
            queryDemanda.append(this.filtroPersonalizado);
            queryDemanda.append(" ) AND");
        }
        queryDemanda.append(" TGFTOP.GERADEMANDAMPS = 'S' ");
        queryDemanda.append(" AND (TGFCAB.STATUSNOTA = 'L' AND TGFCAB.PENDENTE = 'S') ");
        // Chooses which date must fall in the period; BETWEEN includes both PERINI and PERFIN.
        switch (tipoPeriodo) {
            case NEGOCIACAO:
                queryDemanda.append(" AND TGFCAB.DTNEG BETWEEN :PERINI AND :PERFIN ");
                break;
            case PREVISAO_ENTREGA_NOTA:
                queryDemanda.append(" AND TGFCAB.DTPREVENT BETWEEN :PERINI AND :PERFIN ");
                break;
            case DATA_MOVIMENTO:
                queryDemanda.append(" AND TGFCAB.DTMOV BETWEEN :PERINI AND :PERFIN ");
                break;
            case PREVISAO_ENTREGA_POR_ITENS:
                // A schedule row's own forecast date takes priority; only items without one are
                // matched on the header's forecast date.
                queryDemanda.append(" AND ((TGFDTP.DTPREV IS NOT NULL AND TGFDTP.DTPREV BETWEEN :PERINI AND :PERFIN) ");
                queryDemanda.append("   OR (TGFDTP.DTPREV IS NULL AND TGFCAB.DTPREVENT BETWEEN :PERINI AND :PERFIN)) ");
                // Only this mode aggregates; the other modes return one row per item, which
                // calcular sums anyway.
                queryDemanda.append(" GROUP BY TGFITE.CODPROD, " +
                        "(CASE WHEN ( TGFPRO.TIPCONTEST = 'L' ) THEN ' ' ELSE TGFITE.CONTROLE END), " +
                        "TGFPRO.TIPCONTEST ");
                break;
        }
        NativeSql query = new NativeSql(jdbc);

        // filtroPA must contain the $DEMANDA marker, which is replaced by the fragment built
        // above; the named parameters are bound afterwards, so they also apply inside the
        // substituted text.
        query.appendSql(filtroPA.toString());
        StringUtils.replaceString("$DEMANDA", queryDemanda.toString(), query.getSqlBuf(), true);

        query.setNamedParameter("PERINI", dataInicioPedidos);
        query.setNamedParameter("PERFIN", dataFinalPedidos);
        return query;
    }

    public Timestamp getDataInicioPedidos() {
        return dataInicioPedidos;
    }


    public void setDataInicioPedidos(Timestamp dataInicioPedidos) {
        this.dataInicioPedidos = dataInicioPedidos;
    }


    public Timestamp getDataFinalPedidos() {
        return dataFinalPedidos;
    }


    public void setDataFinalPedidos(Timestamp dataFinalPedidos) {
        this.dataFinalPedidos = dataFinalPedidos;
    }

    /**
     * Returns a new empty map on every call, since this calculator has no demand split by period.
     */
    @Override
    public HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> getDemandaPorPeriodo() {
        return new HashMap<>();
    }
}
