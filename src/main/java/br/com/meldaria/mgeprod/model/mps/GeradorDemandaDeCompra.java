/*
 * Turns the negative balances of an MRP result for one master production plan into purchase
 * suggestion rows of the "GiroProduto" entity. The constructor loads the plan, reads the company
 * through its manufacturing plant and loads the MPS configuration that holds the turnover-matrix
 * report codes. Each gerarDemanda call first deletes the rows already filed under the period's
 * report code and then inserts one row per item with a negative balance, returning how many rows
 * were inserted. getCodRel resolves each period's report code on first use and caches it, creating
 * or recreating the matrix configuration when needed. Products without purchase permission are
 * skipped, and their codes build up in a text field for the caller.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.mgecomercial.model.utils.MatrizAnaliseGiroConfigUtil;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeradorDemandaDeCompra {

	/**
	 * Plan number used in every MRP query and set once by the constructor.
	 */
	private BigDecimal numps;
	/**
	 * Report codes for each period, null until getCodRel first resolves them, then reused by every
	 * later delete and insert on this instance.
	 */
	private BigDecimal codRelP1;
	private BigDecimal codRelP2;
	private JapeFactory japeFactory;
	/**
	 * Company of the plan's manufacturing plant, written on every row and used as the key for
	 * per-company stock limits.
	 */
	private BigDecimal codemp;
	private ConfiguracaoMPS configuracaoMPS;
	/**
	 * Comma-separated codes of skipped products; it is only ever appended to, so it keeps growing
	 * across calls on the same instance.
	 */
	private String produtosSemPermissaoCompra = "";

	/**
	 * The plan is read through the static JapeFactory.dao, while the later methods fetch their
	 * DAOs from the factory passed in here.
	 */
	public GeradorDemandaDeCompra(JapeFactory japeFactory, BigDecimal numps) throws Exception {
		this.numps = numps;
		this.japeFactory = japeFactory;
		JapeWrapper planoMestreDAO = JapeFactory.dao("PlanoMestreProducao");
		DynamicVO planoMestreVO = planoMestreDAO.findByPK(new Object[] { numps });
		codemp = planoMestreVO.asBigDecimal("PlantaManufatura.CODEMP");
		BigDecimal codConfig = planoMestreVO.asBigDecimal("CODCMPS");
		configuracaoMPS = new ConfiguracaoMPS();
		configuracaoMPS.carregarConfiguracao(japeFactory, codConfig);
	}

	/**
	 * Cria a configuração da matriz de giro para o período
	 * 
	 * @param configuracaoMPS Configuração MPS
	 * @param periodo         Período
	 * @return código da configuração criada
	 * @throws Exception
	 */
	private BigDecimal criarConfiguracaoMatrizGiro(ConfiguracaoMPS configuracaoMPS, PeriodoMRP periodo)
			throws Exception {
		return criarConfiguracaoMatrizGiro(configuracaoMPS, periodo, null);
	}

	/**
	 * The period suffix is added only when the configuration runs MRP for two periods, so with one
	 * period both periods would share the plain description. The code returned is whatever conf
	 * holds after saveConfig, so a given codrel is saved again under the same code.
	 */
	private BigDecimal criarConfiguracaoMatrizGiro(ConfiguracaoMPS configuracaoMPS, PeriodoMRP periodo,
			BigDecimal codrel) throws Exception {
		EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		String descricao = configuracaoMPS.getDescricao();
		if (configuracaoMPS.getMrpParaDoisPeriodos()) {
			switch (periodo) {
			case PERIODO_1:
				descricao += " - Período 1";
				break;
			case PERIODO_2:
				descricao += " - Período 2";
				break;
			default:
				break;
			}
		}
		MatrizAnaliseGiroConfigUtil.MatrizGiroConf conf = new MatrizAnaliseGiroConfigUtil.MatrizGiroConf(codrel,
				descricao);
		MatrizAnaliseGiroConfigUtil.saveConfig(dwfFacade, conf);
		return conf.getCodRel();
	}

	/**
	 * Same as the main constructor, with a new JapeFactory.
	 */
	public GeradorDemandaDeCompra(BigDecimal numps) throws Exception {
		this(new JapeFactory(), numps);
	}

	/**
	 * Defaults to period 1.
	 */
	public int gerarDemanda(ArrayList<ProdutoControle> produtos) throws Exception {
		return gerarDemanda(produtos, PeriodoMRP.PERIODO_1);
	}

	/**
	 * Deleting before inserting means a rerun replaces rows instead of adding to them: running
	 * twice for product 10 with one controle leaves a single row, as long as its balance is still
	 * negative.
	 */
	public int gerarDemanda(ArrayList<ProdutoControle> produtos, PeriodoMRP periodo) throws Exception {
		excluirDemandasExistentes(produtos, periodo);
		return inserirDemandas(produtos, periodo);
	}

	/**
	 * Clears every row under the period's report code and rebuilds them from the whole MRP result.
	 */
	public int gerarDemanda(PeriodoMRP periodo) throws Exception {
		excluirDemandasExistentes(periodo);
		return inserirDemandas(periodo);
	}

	private int inserirDemandas(ArrayList<ProdutoControle> produtos, PeriodoMRP periodo) throws Exception {
		int qtdDemandasInseridas = 0;
		for (ProdutoControle produto : produtos) {
			if (inserirDemanda(produto, periodo)) {
				qtdDemandasInseridas++;
			}
		}
		return qtdDemandasInseridas;
	}

	private int inserirDemandas(PeriodoMRP periodo) throws Exception {
		int qtdDemandasInseridas = 0;

		// Picks only non-intermediate items with a negative balance, matching SEQIMRP 1 for period
		// 1 and 2 for any other period.
		FinderWrapper finderItensResultadoMRP = new FinderWrapper("ItensResultadoMRP",
				"this.NUMPS = ? AND this.PRODINTERM = 'N' AND this.QTDSALDO < 0 AND SEQIMRP = ?",
				new Object[] { numps, (periodo == PeriodoMRP.PERIODO_1 ? 1 : 2) });
		finderItensResultadoMRP.setMaxResults(-1);
		Collection<DynamicVO> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderItensResultadoMRP);

		for (DynamicVO item : itens) {
			BigDecimal codprod = item.asBigDecimal("CODPRODMP");
			String controle = item.asString("CONTROLEMP");
			// Each item is passed on as a product and controle pair, and inserirDemanda looks its
			// MRP row up again.
			if (inserirDemanda(new ProdutoControle(codprod, controle), periodo)) {
				qtdDemandasInseridas++;
			}
		}
		return qtdDemandasInseridas;
	}

	/**
	 * Returns false without saving when the product may not be bought or its balance is not
	 * negative. Otherwise it saves one row and returns true.
	 */
	private boolean inserirDemanda(ProdutoControle produto, PeriodoMRP periodo) throws Exception {
		BigDecimal codprod = produto.getCodProd();
		BigDecimal codrel = getCodRel(periodo);

		JapeWrapper produtoDAO = japeFactory.dao("Produto");
		DynamicVO produtoVO = produtoDAO.findByPK(codprod);
		// Checked before any MRP lookup. Skipping products 10 and then 25 leaves the text "10,
		// 25".
		if (!produtoVO.asBoolean("PERMCOMPPROD")) {
			if (produtosSemPermissaoCompra.length() == 0) {
				produtosSemPermissaoCompra += codprod;
			} else {
				produtosSemPermissaoCompra += ", " + codprod;
			}
			return false;
		}

		String controle = produto.getControle();
		JapeWrapper itensResultadoDAO = japeFactory.dao("ItensResultadoMRP");
		DynamicVO itemMRP = null;
		// Period 1 takes the row with the lowest SEQIMRP for this product and controle, and period
		// 2 the highest. When only one sequence exists, both periods read the same row.
		if (periodo == PeriodoMRP.PERIODO_1) {
			itemMRP = itensResultadoDAO.findOne(
					"this.NUMPS = ? AND this.CODPRODMP = ? AND this.CONTROLEMP = ? AND this.SEQIMRP = "
							+ "(SELECT MIN(SEQIMRP) FROM TPRIMRP WHERE NUMPS = ? AND CODPRODMP = ? AND CONTROLEMP = ?)",
					new Object[] { numps, codprod, controle, numps, codprod, controle });
		} else {
			itemMRP = itensResultadoDAO.findOne(
					"this.NUMPS = ? AND this.CODPRODMP = ? AND this.CONTROLEMP = ? AND this.SEQIMRP = "
							+ "(SELECT MAX(SEQIMRP) FROM TPRIMRP WHERE NUMPS = ? AND CODPRODMP = ? AND CONTROLEMP = ?)",
					new Object[] { numps, codprod, controle, numps, codprod, controle });
		}

		JapeWrapper empProdImpDAO = japeFactory.dao("EmpresaProdutoImpostos");
		DynamicVO empProdImpVO = empProdImpDAO.findByPK(new Object[] { codemp, codprod });

		BigDecimal qtdSaldo = itemMRP.asBigDecimalOrZero("QTDSALDO");
		// Products passed in by the caller are not pre-filtered like the finder results, so a zero
		// or positive balance ends here without creating a row.
		if (qtdSaldo.compareTo(BigDecimal.ZERO) >= 0) {
			return false;
		}
		// A balance of -12.5 becomes 12.5, rounded to 6 decimals, and is used as both purchase
		// suggestions. The MRP quantity fills the maximum, average, minimum and total fields
		// alike.
		qtdSaldo = BigDecimalUtil.getRounded(qtdSaldo.abs(), 6);
		BigDecimal qtdMrp = BigDecimalUtil.getRounded(itemMRP.asBigDecimalOrZero("QTDMRP"), 6);
		JapeWrapper giroProdutoDAO = japeFactory.dao("GiroProduto");
		FluidCreateVO demandaVO = giroProdutoDAO.create();
		demandaVO.set("CODEMP", codemp);
		// The row is stored under location 0, the same location the cost query uses when costs are
		// kept per location.
		demandaVO.set("CODLOCAL", BigDecimal.ZERO);
		demandaVO.set("CODREL", codrel);
		demandaVO.set("CODPROD", codprod);
		demandaVO.set("CONTROLE", controle);
		demandaVO.set("CODVOL", produtoVO.asString("CODVOL"));
		demandaVO.set("CODVOLCOMPRA", produtoVO.asString("CODVOLCOMPRA"));
		demandaVO.set("COMPLDESC", produtoVO.asString("COMPLDESC"));
		demandaVO.set("CODPARCFORN", produtoVO.asBigDecimal("CODPARCFORN"));
		demandaVO.set("CODGRUPOPROD", produtoVO.asBigDecimal("CODGRUPOPROD"));
		demandaVO.set("MARCA", produtoVO.asString("MARCA"));
		demandaVO.set("REFERENCIA", produtoVO.asString("REFERENCIA"));
		demandaVO.set("REFFORN", produtoVO.asString("REFFORN"));
		demandaVO.set("ESTOQUE", itemMRP.asBigDecimal("QTDESTOQUE"));
		demandaVO.set("SUGCOMPRA", qtdSaldo);
		demandaVO.set("SUGCOMPRAGIR", qtdSaldo);
		demandaVO.set("QTDMAXIMA", qtdMrp);
		demandaVO.set("QTDMEDIA", qtdMrp);
		demandaVO.set("QTDMINIMA", qtdMrp);
		demandaVO.set("QTDTOTAL", qtdMrp);

		// Custo mais recente do produto até a data atual
		NativeSql sqlBuscaCustoProduto = new NativeSql(
				br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		// These parameters shape the cost query. They add a controle filter, a location 0 filter,
		// and the plan's company or else company 1.
		boolean paramCustoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		boolean paramCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		boolean paramCustoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");

		sqlBuscaCustoProduto.appendSql(" SELECT MAX(CUS.DTATUAL), CUS.CUSREP, CUS.CUSGER ");
		sqlBuscaCustoProduto.appendSql("\tFROM TGFCUS  CUS ");
		sqlBuscaCustoProduto.appendSql(" WHERE CUS.CODPROD = :CODPROD ");
		if (paramCustoPorControle) {
			sqlBuscaCustoProduto.appendSql(" AND CUS.CONTROLE = :CONTROLE ");
			sqlBuscaCustoProduto.setNamedParameter("CONTROLE", controle);
		}
		if (paramCustoPorLocal) {
			sqlBuscaCustoProduto.appendSql(" AND CUS.CODLOCAL = 0 ");
		}
		if (paramCustoPorEmpresa) {
			sqlBuscaCustoProduto.appendSql(" AND CUS.CODEMP = :CODEMP ");
			sqlBuscaCustoProduto.setNamedParameter("CODEMP", codemp);
		} else {
			sqlBuscaCustoProduto.appendSql(" AND CUS.CODEMP = 1 ");
		}

		sqlBuscaCustoProduto.appendSql("\tAND DTATUAL <= dbDate() ");
		// The subquery keeps only cost rows dated on the latest date up to today for the same
		// product, controle, location and company, and only the first row returned is read.
		sqlBuscaCustoProduto.appendSql("    AND CUS.DTATUAL = (SELECT MAX(DTATUAL) ");
		sqlBuscaCustoProduto.appendSql(" \t\t\t\t\t   \tFROM TGFCUS ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t   WHERE CODPROD = CUS.CODPROD ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t   \tAND CONTROLE = CUS.CONTROLE ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t\tAND CODLOCAL = CUS.CODLOCAL ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t\tAND CODEMP = CUS.CODEMP ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t\tAND DTATUAL <= dbDate() ");
		sqlBuscaCustoProduto.appendSql("\t\t\t\t\t   ) ");
		sqlBuscaCustoProduto.appendSql(" GROUP BY CUS.CUSREP, CUS.CUSGER, CUS.CODEMP ");
		sqlBuscaCustoProduto.setNamedParameter("CODPROD", codprod);
		ResultSet result = sqlBuscaCustoProduto.executeQuery();
		// When no cost row is found, CUSTOREP and CUSTOGER are left unset.
		if (result.next()) {
			demandaVO.set("CUSTOREP", BigDecimalUtil.getRounded(result.getBigDecimal("CUSREP"), 6));
			demandaVO.set("CUSTOGER", BigDecimalUtil.getRounded(result.getBigDecimal("CUSGER"), 6));
		}
		result.close();
		NativeSql.releaseResources(sqlBuscaCustoProduto);
		// Per-company limits win, and each limit falls back to the product's own value on its own.
		// For example, a company ESTMAX of 100 with a null ESTMIN stores 100 and the product's
		// ESTMIN.
		if (empProdImpVO == null) {
			demandaVO.set("ESTMAX", produtoVO.asBigDecimal("ESTMAX"));
			demandaVO.set("ESTMIN", produtoVO.asBigDecimal("ESTMIN"));
		} else {
			BigDecimal estMax = empProdImpVO.asBigDecimal("ESTMAX");
			BigDecimal estMin = empProdImpVO.asBigDecimal("ESTMIN");
			if (estMax == null) {
				estMax = produtoVO.asBigDecimal("ESTMAX");
			}
			demandaVO.set("ESTMAX", estMax);
			if (estMin == null) {
				estMin = produtoVO.asBigDecimal("ESTMIN");
			}
			demandaVO.set("ESTMIN", estMin);
		}
		demandaVO.save();
		return true;
	}

	/**
	 * Builds a Custo lookup with the same rules as the native query: the given company or company
	 * 1, a controle filter when costs are kept per controle, and location 0 when they are kept per
	 * location.
	 */
	private DynamicVO getCusto(BigDecimal codemp, BigDecimal codprod, String controle) throws Exception {
		boolean paramCustoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		boolean paramCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		boolean paramCustoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");
		JapeWrapper custoDAO = japeFactory.dao("Custo");
		String searchQueryCusto = "this.CODEMP = ? AND this.CODPROD = ? ";
		List<Object> params = new ArrayList<Object>();
		if (paramCustoPorEmpresa) {
			params.add(codemp);
		} else {
			params.add(BigDecimal.ONE);
		}
		params.add(codprod);
		if (paramCustoPorControle) {
			searchQueryCusto += "AND this.CONTROLE = ? ";
			params.add(controle);
		}
		if (paramCustoPorLocal) {
			searchQueryCusto += "AND this.LOCAL = ? ";
			params.add(BigDecimal.ZERO);
		}
		return custoDAO.findOne(searchQueryCusto, params.toArray());
	}

	/**
	 * Deletes only rows that match the period's report code together with each product and
	 * controle, leaving other products' rows in place.
	 */
	private void excluirDemandasExistentes(ArrayList<ProdutoControle> produtos, PeriodoMRP periodo) throws Exception {
		JapeWrapper giroProdutoDAO = japeFactory.dao("GiroProduto");
		BigDecimal codrel = getCodRel(periodo);
		for (ProdutoControle produto : produtos) {
			BigDecimal codprod = produto.getCodProd();
			String controle = produto.getControle();
			giroProdutoDAO.deleteByCriteria("this.CODREL = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
					new Object[] { codrel, codprod, controle });
		}
	}

	private void excluirDemandasExistentes(PeriodoMRP periodo) throws Exception {
		JapeWrapper giroProdutoDAO = japeFactory.dao("GiroProduto");
		BigDecimal codrel = getCodRel(periodo);
		giroProdutoDAO.deleteByCriteria("this.CODREL = ?", new Object[] { codrel });
	}

	/**
	 * Period 1 always gets a code. Period 2 gets one only when the configuration runs MRP for two
	 * periods, and otherwise null is returned and is not cached.
	 */
	public BigDecimal getCodRel(PeriodoMRP periodo) throws Exception {
		BigDecimal codrel = null;
		switch (periodo) {
		case PERIODO_1:
			if (codRelP1 == null) {
				codRelP1 = criaAtualizaCodRel(periodo);
			}
			codrel = codRelP1;
			break;
		case PERIODO_2:
			if (codRelP2 == null && configuracaoMPS.getMrpParaDoisPeriodos()) {
				codRelP2 = criaAtualizaCodRel(periodo);
			}
			codrel = codRelP2;
			break;
		default:
			break;
		}
		return codrel;
	}

	/**
	 * With no stored code, a new matrix configuration is created and its code is written back into
	 * the MPS configuration for that period, so later generators reuse it.
	 */
	private BigDecimal criaAtualizaCodRel(PeriodoMRP periodo) throws Exception {
		BigDecimal codRel = configuracaoMPS.getCodrel(periodo);
		if (codRel == null) {
			codRel = criarConfiguracaoMatrizGiro(configuracaoMPS, periodo);
			configuracaoMPS.atualizarCodrel(codRel, periodo);
		} else {
			try {
				// If the stored code can no longer be loaded, the matrix configuration is
				// created again under that code, which is returned.
				MatrizAnaliseGiroConfigUtil.getConfig(br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade(),
						codRel);
			} catch (Exception e) {
				this.criarConfiguracaoMatrizGiro(configuracaoMPS, periodo, codRel);
			}
		}
		return codRel;
	}

	/**
	 * Codes of the products skipped for lack of purchase permission since this instance was built.
	 */
	public String getProdutosSemPermissaoCompra() {
		return produtosSemPermissaoCompra;
	}
}
