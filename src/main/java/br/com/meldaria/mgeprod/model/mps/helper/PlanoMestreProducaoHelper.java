/*
 * Checks for and deletes production-process records linked to a master production plan (NUMPS),
 * and starts reprocessing for the plan items a caller did not select. Every SQL statement runs on
 * the JdbcWrapper given to the constructor, each through its own NativeSql that is released after
 * use, while the wrapper itself is never closed here. The two check methods and the delete share
 * one filter: processes of the plan in status AP or P that have at least one TPRPIPROC row.
 */
package br.com.meldaria.mgeprod.model.mps.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.mps.PlanoMestreProducao;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class PlanoMestreProducaoHelper {
    JdbcWrapper jdbc;

    public PlanoMestreProducaoHelper(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Builds the plan on the shared wrapper and gives reprocessar the complement of the selection,
     * meaning every stored plan item not in produtosSelecionados. With plan items A, B and C and
     * only A selected, the list passed on holds B and C.
     */
    public void reprocessarSelecionados(BigDecimal numps, ArrayList<ProdutoControle> produtosSelecionados) throws Exception {
        PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps, this.jdbc);
        ArrayList<ProdutoControle> produtosNaoSelecionados = getProdutosNaoSelecionados(numps, produtosSelecionados);
        planoMestre.reprocessar(produtosNaoSelecionados);
    }

    private ArrayList<ProdutoControle> getProdutosNaoSelecionados(BigDecimal numps, ArrayList<ProdutoControle> produtosSelecionados) throws
            Exception {
        ArrayList<ProdutoControle> produtosNaoSelecionados = new ArrayList<ProdutoControle>();
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> itensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao",
                "this.NUMPS = ?",
                new Object[]{numps}));

        for (DynamicVO dynamicVO : itensVO) {
            BigDecimal codprod = dynamicVO.asBigDecimal("CODPROD");
            String controle = dynamicVO.asString("CONTROLE");
            ProdutoControle produto = new ProdutoControle(codprod, controle);
            // contains uses equals, so whether an item counts as selected depends on how
            // ProdutoControle defines equality; duplicated plan rows that are not selected are
            // added twice.
            if (!produtosSelecionados.contains(produto)) {
                produtosNaoSelecionados.add(produto);
            }
        }
        return produtosNaoSelecionados;
    }

    /**
     * Returns true when the plan has any AP or P process with a TPRPIPROC row. COUNT returns a
     * single row even when nothing matches, so in that case the value is 0 and the result is
     * false.
     */
    public boolean mpsEmProgramacao(BigDecimal numps) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(IPROC.IDIPROC) ");
            sql.appendSql("FROM TPRIPA IPA ");
            sql.appendSql("INNER JOIN TPRIPROC IPROC ON (IPA.IDIPROC = IPROC.IDIPROC) ");
            sql.appendSql("WHERE IPROC.STATUSPROC IN('AP', 'P') ");
            sql.appendSql("AND IPROC.NUMPS = :NUMPS ");
            // The EXISTS clause keeps only processes with at least one TPRPIPROC row; without it,
            // AP/P processes without such rows would be counted too.
            sql.appendSql("AND EXISTS (SELECT 1 ");
            sql.appendSql("				FROM TPRPIPROC PIPROC ");
            sql.appendSql("				WHERE PIPROC.IDIPROC = IPROC.IDIPROC) ");

            sql.setNamedParameter("NUMPS", numps);

            ResultSet rset = sql.executeQuery();

            if (rset.next()) {
                return rset.getInt(1) > 0;
            }
            rset.close();
        } finally {
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    /**
     * Runs the same check as mpsEmProgramacao, limited to processes whose TPRIPA row holds the
     * given product and control.
     */
    public boolean itemMPSEmProgramacao(BigDecimal numps, ProdutoControle produto) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(IPROC.IDIPROC) ");
            sql.appendSql("FROM TPRIPA IPA ");
            sql.appendSql("INNER JOIN TPRIPROC IPROC ON (IPA.IDIPROC = IPROC.IDIPROC) ");
            sql.appendSql("WHERE IPROC.STATUSPROC IN('AP', 'P') ");
            sql.appendSql("AND IPROC.NUMPS = :NUMPS ");
            sql.appendSql("AND EXISTS (SELECT 1 ");
            sql.appendSql("				FROM TPRPIPROC PIPROC ");
            sql.appendSql("				WHERE PIPROC.IDIPROC = IPROC.IDIPROC) ");
            sql.appendSql("AND IPA.CODPRODPA = :CODPRODPA ");
            // A null CONTROLEPA is compared as a single space, so the control sent for a product
            // with no control has to take that same form to match.
            sql.appendSql("AND nullValue(IPA.CONTROLEPA, ' ') = :CONTROLEPA ");

            sql.setNamedParameter("NUMPS", numps);
            sql.setNamedParameter("CODPRODPA", produto.getCodProd());
            sql.setNamedParameter("CONTROLEPA", produto.getControleOrEmpty());

            ResultSet rset = sql.executeQuery();

            if (rset.next()) {
                return rset.getInt(1) > 0;
            }
            rset.close();
        } finally {
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    /**
     * Deletes the processes that mpsEmProgramacao would count; with a null produto it covers every
     * such process in the plan, otherwise only those whose TPRIPA row holds the given product and
     * control.
     */
    public void excluirProgramacaoMPS(BigDecimal numps, ProdutoControle produto) throws Exception {
        NativeSql sql = null;
        NativeSql sql1;
        NativeSql sql2;
        NativeSql sql3;
        NativeSql sql4;
        NativeSql sql5;
        NativeSql sql6;
        NativeSql sql7;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT IPROC.IDIPROC, IPA.CODPRODPA, nullValue(IPA.CONTROLEPA, ' ') AS CONTROLEPA ");
            sql.appendSql("FROM TPRIPA IPA ");
            sql.appendSql("INNER JOIN TPRIPROC IPROC ON (IPA.IDIPROC = IPROC.IDIPROC) ");
            sql.appendSql("WHERE IPROC.STATUSPROC IN('AP', 'P') ");
            sql.appendSql("AND IPROC.NUMPS = :NUMPS ");
            sql.appendSql("AND EXISTS (SELECT 1 ");
            sql.appendSql("				FROM TPRPIPROC PIPROC ");
            sql.appendSql("				WHERE PIPROC.IDIPROC = IPROC.IDIPROC) ");

            sql.setNamedParameter("NUMPS", numps);

            if (produto != null) {
                sql.appendSql("AND IPA.CODPRODPA = :CODPRODPA ");
                sql.appendSql("AND nullValue(IPA.CONTROLEPA, ' ') = :CONTROLEPA ");

                sql.setNamedParameter("CODPRODPA", produto.getCodProd());
                sql.setNamedParameter("CONTROLEPA", produto.getControleOrEmpty());
            }
            
            ResultSet rset = sql.executeQuery();
            // Each result row is one TPRIPA line of a process. Every delete below gets a fresh
            // NativeSql that is released right after its update, so only the outer query stays
            // open across iterations.
            while (rset.next()) {

				// First removes only the matched product's TPRIPA row, keyed by process, product
				// and control as read by the query; TPRIMPA is then cleared with the same
				// three-part key.
				sql1 = new NativeSql(jdbc);
				sql1.appendSql("DELETE TPRIPA WHERE IDIPROC = :IDIPROC AND CODPRODPA = :CODPRODPA AND nullValue(CONTROLEPA, ' ') = :CONTROLEPA ");

				sql1.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql1.setNamedParameter("CODPRODPA", rset.getBigDecimal("CODPRODPA"));
				sql1.setNamedParameter("CONTROLEPA", rset.getString("CONTROLEPA"));
				sql1.executeUpdate();
				NativeSql.releaseResources(sql1);


                sql7 = new NativeSql(jdbc);
                sql7.appendSql("DELETE TPRIMPA WHERE IDIPROC = :IDIPROC AND CODPRODPA = :CODPRODPA AND nullValue(CONTROLEPA, ' ') = :CONTROLEPA ");

				sql7.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql7.setNamedParameter("CODPRODPA", rset.getBigDecimal("CODPRODPA"));
				sql7.setNamedParameter("CONTROLEPA", rset.getString("CONTROLEPA"));
				sql7.executeUpdate();
				NativeSql.releaseResources(sql7);


                // From this point the deletes are keyed by IDIPROC alone, so they remove the
                // process's records whatever the product.
                sql2 = new NativeSql(jdbc);
                sql2.appendSql("DELETE TPRWXIP WHERE IDIPROC = :IDIPROC ");

				sql2.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql2.executeUpdate();
				NativeSql.releaseResources(sql2);

                sql6 = new NativeSql(jdbc);
                sql6.appendSql("DELETE TPRTXAT WHERE IDIPROC = :IDIPROC ");

				sql6.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql6.executeUpdate();
				NativeSql.releaseResources(sql6);

				sql3 = new NativeSql(jdbc);
				sql3.appendSql("DELETE TPRPIPROC WHERE IDIPROC = :IDIPROC ");

				sql3.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql3.executeUpdate();
				NativeSql.releaseResources(sql3);

				// TPRIDEP is cleared in two passes, first for rows that name the process in
				// IDIPROCPA and then for rows that name it in IDIPROCPI, so links on both sides
				// are removed.
				sql4 = new NativeSql(jdbc);
				sql4.appendSql("DELETE TPRIDEP WHERE IDIPROCPA = :IDIPROCPA ");

				sql4.setNamedParameter("IDIPROCPA", rset.getBigDecimal("IDIPROC"));
				sql4.executeUpdate();
				NativeSql.releaseResources(sql4);

				sql5 = new NativeSql(jdbc);
				sql5.appendSql("DELETE TPRIDEP WHERE IDIPROCPI = :IDIPROCPI ");

				sql5.setNamedParameter("IDIPROCPI", rset.getBigDecimal("IDIPROC"));
				sql5.executeUpdate();
				NativeSql.releaseResources(sql5);


                // The TPRIPROC row is deleted last, after every table above that refers to the
                // same IDIPROC has been cleared.
                sql1 = new NativeSql(jdbc);
                sql1.appendSql("DELETE TPRIPROC WHERE IDIPROC = :IDIPROC ");

				sql1.setNamedParameter("IDIPROC", rset.getBigDecimal("IDIPROC"));
				sql1.executeUpdate();
				NativeSql.releaseResources(sql1);

			}

			rset.close();
        } finally {
			NativeSql.releaseResources(sql);
        }
    }
}
