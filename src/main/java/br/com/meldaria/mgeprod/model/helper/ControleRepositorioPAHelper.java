/*
 * Seeds a production repository with product/control quantities and reads back what is available
 * or reserved in it, all through the one JdbcWrapper given to the constructor. iniciaRepositorio
 * loads every map entry into a MovimentoRepositorio before asking it to start the repository, and
 * iniciaRepositorioProcesso is the same call with no activity. The two getQuantidadePADisponivel
 * overloads sum stock from different tables: one for a single product/control, one grouped into a
 * map. encaminhaRepositorio acts only when a session property is present, and then moves stock
 * between the repositories of two activities.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ControleRepositorioPAHelper {

	/**
	 * Shared by every NativeSql and MovimentoRepositorio built here; this class never opens or
	 * closes it.
	 */
	JdbcWrapper jdbc;

	public ControleRepositorioPAHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Process-level start: passes a null activity id, so the movement is tied only to idiproc.
	 */
	public void iniciaRepositorioProcesso(BigDecimal idrpa, HashMap<ProdutoControle, BigDecimal> quantidadesPorProdutoControle, BigDecimal idiproc) throws Exception {
		this.iniciaRepositorio(idrpa, quantidadesPorProdutoControle, idiproc, null);
	}

	public void iniciaRepositorio(BigDecimal idrpa, HashMap<ProdutoControle, BigDecimal> quantidadesPorProdutoControle, BigDecimal idiproc, BigDecimal idiatv) throws Exception {

		// All products are added before iniciarRepositorio is called once, so the repository
		// starts with the whole map; an empty map still reaches that call with nothing added.
		MovimentoRepositorio movRepositorio = new MovimentoRepositorio(idiproc, idiatv, jdbc);

		for (Map.Entry<ProdutoControle, BigDecimal> quantidadePorProdutoControle : quantidadesPorProdutoControle.entrySet()) {
			BigDecimal codprod = quantidadePorProdutoControle.getKey().getCodProd();
			String controle = quantidadePorProdutoControle.getKey().getControle();
			BigDecimal qtd = quantidadePorProdutoControle.getValue();
			movRepositorio.adicionarProduto(codprod, controle, qtd);
		}

		movRepositorio.iniciarRepositorio(idrpa);
	}

	/**
	 * Sums ESTOQUE in TPRESR for one repository, process, product and control; nullValue(...,0)
	 * makes a match on no rows give 0 rather than null.
	 */
	public Double getQuantidadePADisponivel(BigDecimal idrpa, String status, BigDecimal idiproc, BigDecimal codprod, String controle) throws Exception {

		Double quantidadeDisponivel = Double.valueOf(0);

		NativeSql quePADisponivel = new NativeSql(jdbc);
		quePADisponivel.appendSql("SELECT nullValue(SUM(ESTOQUE),0) as QUANTIDADE ");
		quePADisponivel.appendSql("FROM TPRESR ");
		quePADisponivel.appendSql("WHERE IDRPA = :IDRPA ");
		quePADisponivel.appendSql("AND IDIPROC = :IDIPROC ");
		quePADisponivel.appendSql("AND CODPRODPA = :CODPRODPA ");
		quePADisponivel.appendSql("AND CONTROLEPA = :CONTROLEPA ");
		// The status filter applies only to "N" or "R"; null or any other value sums rows of every
		// STATUSEXEC.
		if (status != null && (status.equals("N") || status.equals("R"))) {
			quePADisponivel.appendSql("AND STATUSEXEC = :STATUSEXEC ");
			quePADisponivel.setNamedParameter("STATUSEXEC", status);
		}

		quePADisponivel.setNamedParameter("IDRPA", idrpa);
		quePADisponivel.setNamedParameter("IDIPROC", idiproc);
		quePADisponivel.setNamedParameter("CODPRODPA", codprod);
		quePADisponivel.setNamedParameter("CONTROLEPA", controle);

		ResultSet rs = quePADisponivel.executeQuery();

		try {
			// The aggregate yields one row; if none came back, the initial 0 is returned.
			if (rs.next()) {
				quantidadeDisponivel = rs.getDouble("QUANTIDADE");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return quantidadeDisponivel;
	}
	
	/**
	 * Grouped variant over TPRMER, limited to CODCPM 0 and SINAL 1 rows, with one map entry per
	 * product/control pair; no matching rows gives an empty map.
	 */
	public HashMap<ProdutoControle, BigDecimal> getQuantidadePADisponivel(BigDecimal idrpa, String status, BigDecimal idiproc) throws Exception {

		HashMap<ProdutoControle, BigDecimal> mapQuantidadesPorProdutoControle = new HashMap<ProdutoControle, BigDecimal>();

		NativeSql quePADisponivel = new NativeSql(jdbc);
		quePADisponivel.appendSql("SELECT CODPRODPA, CONTROLEPA, SUM(QTD) as QUANTIDADE ");
		quePADisponivel.appendSql("FROM TPRMER ");
		quePADisponivel.appendSql("WHERE IDRPA = :IDRPA ");
		quePADisponivel.appendSql("AND IDIPROC = :IDIPROC ");
		quePADisponivel.appendSql("AND CODCPM = :CODCPM ");
		quePADisponivel.appendSql("AND SINAL = 1 ");
		// This filter differs from the other overload: only null or "T" skips it. For example "N"
		// filters on N, and "X" filters on X and likely matches nothing.
		if (status != null && !"T".equals(status)) {
			quePADisponivel.appendSql("AND STATUSEXEC = :STATUSEXEC ");
			quePADisponivel.setNamedParameter("STATUSEXEC", status);
		}
		quePADisponivel.appendSql("GROUP BY CODPRODPA, CONTROLEPA ");

		quePADisponivel.setNamedParameter("IDRPA", idrpa);
		quePADisponivel.setNamedParameter("IDIPROC", idiproc);
		quePADisponivel.setNamedParameter("CODCPM", 0);

		// rs starts as null so the finally block can run even when executeQuery itself throws.
		ResultSet rs = null;
		try {
			rs = quePADisponivel.executeQuery();
			while (rs.next()) {
				BigDecimal qtdDisponivel = rs.getBigDecimal("QUANTIDADE");
				BigDecimal codprod = rs.getBigDecimal("CODPRODPA");
				String controle = rs.getString("CONTROLEPA");
				mapQuantidadesPorProdutoControle.put(new ProdutoControle(codprod, controle), qtdDisponivel);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return mapQuantidadesPorProdutoControle;
	}

	/**
	 * Does nothing unless the session holds the movement map. It compares the repository of the
	 * activity recorded there (IDEFX) with that of idEfx and transfers between them, using the
	 * IDIATV from the map rather than the idiatv argument.
	 */
	@SuppressWarnings("unchecked")
	public void encaminhaRepositorio(BigDecimal idEfx, BigDecimal idiproc, BigDecimal idiatv, String statusExec) throws Exception {

		// The map is read by the keys "IDEFX" and "IDIATV"; the cast is unchecked, so other value
		// types only fail where they are used.
		HashMap<String, BigDecimal> dadosRepo = (HashMap<String, BigDecimal>) JapeSession
				.getProperty("br.com.meldaria.mgeprod.movimentar.automatico.repositorio");

		if (dadosRepo != null) {
			DynamicVO taskVO = null;
			DynamicVO oldtaskVO = null;
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			taskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idEfx);
			oldtaskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", dadosRepo.get("IDEFX"));

			BigDecimal idrpaOper = oldtaskVO.asBigDecimal("IDRPAOPER");
			BigDecimal idrpaDest = taskVO.asBigDecimal("IDRPAOPER");

			// Example: old 5 and new 5 returns; old null returns; old 5 and new 7 transfers from 5
			// to 7. A null new IDRPAOPER does not stop the transfer.
			if (idrpaOper == null || idrpaOper.equals(idrpaDest)) {
				return;
			}

			MovimentoRepositorio movRepo = new MovimentoRepositorio(idiproc, dadosRepo.get("IDIATV"), jdbc);
			movRepo.transferenciaAutomaticaEntreRepositorios(dadosRepo.get("IDEFX"), idrpaOper, idrpaDest, statusExec);
		}
	}
}
