/*
 * Decides which lab reports of a lot are rejected and marks passing reports approved.
 * avaliacaoLaudosLotes groups the given reports by product, note and sample, evaluates only the
 * highest-numbered report of each group through analisaResultadoCaracteristicas, and spreads a
 * failure to every report of the same group. analisaResultadoCaracteristicas compares each result
 * with its characteristic's limits and may write APROVADO back to the entity.
 * checarCaracteristicasSemResultado is a separate static check that fails when any item of the
 * given reports still lacks a result.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContoleLaudoAmostraHelper {

    EntityFacade dwfFacede = null;

    public static void checarCaracteristicasSemResultado(EntityFacade dwFacade, Collection<BigDecimal> numLaudos) throws Exception {
        // Matches ItemLaudo rows whose NUCLL is in the collection and whose RESULTADO is null; one
        // such row is enough to reject the whole batch.
        Collection<PersistentLocalEntity> itensSemResultado = dwFacade.findByDynamicFinder(
                new FinderWrapper("ItemLaudo", " this.NUCLL inCollection[0] AND this.RESULTADO IS NULL", new Object[]{numLaudos}));
        if (!itensSemResultado.isEmpty()) {
            throw new IllegalArgumentException("Todas as características devem ter resultados.  Verifique o(s) laudo(s) " + numLaudos);
        }
    }

    public Collection<BigDecimal> avaliacaoLaudosLotes(EntityFacade dwfFacade, ArrayList<BigDecimal> laudosLote, String lote) throws Exception {
        NativeSql sqlUltimoLaudo = null;
        try {
            Set<BigDecimal> laudosReprovado = new HashSet<BigDecimal>();
            // Created outside the loop and released in the finally block, so the statement is
            // freed even when a lookup or evaluation throws.
            sqlUltimoLaudo = new NativeSql(dwfFacade.getJdbcWrapper());
            Map<String, Set<BigDecimal>> laudosPorProdutoLote = new HashMap<String, Set<BigDecimal>>();
            sqlUltimoLaudo.appendSql(" SELECT MAX(NUCLL) AS NUCLL ");
            sqlUltimoLaudo.appendSql(" 	FROM TGACLL CLL, ");
            sqlUltimoLaudo.appendSql("		 TGFRAM RAM ");
            sqlUltimoLaudo.appendSql(" WHERE CLL.NURAM = RAM.NURAM ");
            sqlUltimoLaudo.appendSql("	AND CLL.NURAM = :NURAM ");
            sqlUltimoLaudo.appendSql("  AND RAM.CONTROLE = :LOTE ");
            sqlUltimoLaudo.appendSql("  AND RAM.CODPROD = :CODPROD ");
            // The same parameterized query runs once per distinct key, so the statement is kept
            // for reuse across iterations.
            sqlUltimoLaudo.setReuseStatements(true);
            for (BigDecimal numLaudo : laudosLote) {
                DynamicVO cabLaudoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoLaudo", numLaudo);
                // The key has the form "10:55:3" (product, note, sample); reports sharing it are
                // treated as one group and evaluated together.
                String chave = cabLaudoVO.asInt("CODPROD") + ":" + cabLaudoVO.asInt("NUNOTA") + ":"
                        + cabLaudoVO.asInt("NURAM");
                Set<BigDecimal> laudos = null;
                // The query and evaluation run only for the first report of each key; later
                // reports with that key just join the existing set.
                if (!laudosPorProdutoLote.containsKey(chave)) {
                    sqlUltimoLaudo.setNamedParameter("CODPROD", cabLaudoVO.asBigDecimal("CODPROD"));
                    sqlUltimoLaudo.setNamedParameter("NURAM", cabLaudoVO.asBigDecimal("NURAM"));
                    sqlUltimoLaudo.setNamedParameter("LOTE", lote);
                    ResultSet rsetUltimoLaudo = sqlUltimoLaudo.executeQuery();
                    if (rsetUltimoLaudo.next()) {
                        // Only the latest report (MAX(NUCLL)) for the sample, lot and product is
                        // checked; if it fails, its number is recorded as rejected.
                        if (!analisaResultadoCaracteristicas(dwfFacade, rsetUltimoLaudo.getBigDecimal("NUCLL"))) {
                            laudosReprovado.add(rsetUltimoLaudo.getBigDecimal("NUCLL"));
                        }
                    }
                    rsetUltimoLaudo.close();
                    laudos = new HashSet<BigDecimal>();
                    laudosPorProdutoLote.put(chave, laudos);
                } else {
                    laudos = laudosPorProdutoLote.get(chave);
                }
                laudos.add(numLaudo);
            }
            // Spreads rejection to whole groups: with 100 and 101 under one key and 101 failing,
            // the set {101} becomes {100, 101}.
            for (String chave : laudosPorProdutoLote.keySet()) {
                Set<BigDecimal> laudos = laudosPorProdutoLote.get(chave);
                // iterate over a copy, since the set is extended inside the loop
                for (BigDecimal laudoReprovado : new HashSet<BigDecimal>(laudosReprovado)) {
                    if (laudos.contains(laudoReprovado)) {
                        laudosReprovado.addAll(laudos);
                    }
                }
            }
            return laudosReprovado;
        } finally {
            NativeSql.releaseResources(sqlUltimoLaudo);
        }
    }

    private boolean analisaResultadoCaracteristicas(EntityFacade dwfFacade, BigDecimal numUltimoLaudo) throws Exception {
        boolean isResult = true;
        PersistentLocalEntity laudoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoLaudo", numUltimoLaudo);
        DynamicVO laudoVO = (DynamicVO) laudoEntity.getValueObject();
        // A report already marked "S" is accepted without querying its results.
        if (!"S".equals(laudoVO.asString("APROVADO"))) {
            NativeSql itensAvaliacao = new NativeSql(dwfFacade.getJdbcWrapper());
            try {
            itensAvaliacao.appendSql(" SELECT CLI.MINIMO ");
            itensAvaliacao.appendSql("  	  ,CLI.MAXIMO ");
            itensAvaliacao.appendSql("        ,CLR.RESULTADO ");
            itensAvaliacao.appendSql("  FROM TGACLR CLR ");
            // The LEFT JOIN leaves MINIMO and MAXIMO null when no limit row matches, and a null
            // bound is treated as no limit, so such results never fail.
            itensAvaliacao.appendSql("    LEFT JOIN TGACLI CLI ON(CLI.CODCLT = CLR.CODCLT AND CLI.CODCLC = CLR.CODCLC) ");
            itensAvaliacao.appendSql("  WHERE ");
            itensAvaliacao.appendSql("    CLR.NUCLL = :NUCLL ");
            itensAvaliacao.appendSql("  AND ( ");
            // Selects only results below the minimum or above the maximum; any returned row means
            // the report fails.
            itensAvaliacao.appendSql("  	NOT(CLI.MINIMO IS NULL OR CLR.RESULTADO >= CLI.MINIMO) ");
            itensAvaliacao.appendSql("  OR ");
            itensAvaliacao.appendSql("   NOT(CLI.MAXIMO IS NULL OR CLR.RESULTADO <= CLI.MAXIMO) ");
            itensAvaliacao.appendSql("      ) ");
            itensAvaliacao.setNamedParameter("NUCLL", numUltimoLaudo);
            ResultSet resultSet = itensAvaliacao.executeQuery();
            if (resultSet.next()) {
                isResult = false;
            }

            if (isResult == true) {
                // Only "N" is switched to "S" and persisted through setValueObject; any other
                // non-"S" value still returns true but is left unchanged.
                if ("N".equals(laudoVO.asString("APROVADO"))) {
                    laudoVO.setProperty("APROVADO", "S");
                    laudoEntity.setValueObject((EntityVO) laudoVO);
                }
            }
            resultSet.close();
            } finally {
                NativeSql.releaseResources(itensAvaliacao);
            }
        }
        return isResult;
    }

}
