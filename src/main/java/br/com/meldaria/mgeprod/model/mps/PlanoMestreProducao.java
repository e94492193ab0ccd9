/*
 * Maintains the item rows of one master production plan, identified by numps: it regenerates them,
 * inserts a product, removes an item, and passes quantity changes down to the intermediate
 * products (PI) used by finished products (PA). GeradorItensMPS does the generation and returns a
 * map from ProdutoControle to ItemPlanoMestreProducao. salvarItens then assigns priorities and
 * saves each item with its period demand rows and child items, while the shared
 * PlanejamentoRecursosManufatura builds each item's BOM with tail inserts held until the batch
 * ends. Removals and quantity updates run a LancamentoOPNaoPersistente in memory to compare how
 * much of each PI a PA needs before and after, add that difference to the PI's indirect demand and
 * recurse into the PI's own PIs. In two-period mode, root items are reloaded and their
 * second-period children are updated or inserted, and JapeSession flags are set around several
 * entity updates and removals.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOPNaoPersistente;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PlanoMestreProducao {

	/**
	 * Key of the PlanoMestreProducao row; every finder, delete and native query in this class is
	 * scoped by it.
	 */
	private BigDecimal numps;
	/**
	 * Loaded once in the constructor from the plan's CODCMPS and handed to the MRP helper; here
	 * only getMrpParaDoisPeriodos is read from it.
	 */
	ConfiguracaoMPS configuracaoMPS;
	private JdbcWrapper jdbc;
	/**
	 * Shared MRP helper that builds the BOM for each saved item; salvarItens switches its
	 * tail-flush mode off and back on around a batch.
	 */
	private PlanejamentoRecursosManufatura mrp;
	/**
	 * SEQIMPS of the last item created by salvarItem, including recursive child saves, so after a
	 * batch it holds whichever row was created last.
	 */
	private BigDecimal seqIMPS;

	/**
	 * The configuration must be loaded before the MRP helper is built, because the same
	 * ConfiguracaoMPS instance is passed to it.
	 */
	public PlanoMestreProducao(BigDecimal numps, JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		this.numps = numps;

		DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{numps});

		configuracaoMPS = new ConfiguracaoMPS();
		configuracaoMPS.carregarConfiguracao(planoMestreVO.asBigDecimal("CODCMPS"));
		mrp = new PlanejamentoRecursosManufatura(numps, configuracaoMPS, jdbc);
	}

	/**
	 * Keeps the items flagged FIXADO = 'S': the fixed products go to the generator, and the delete
	 * is limited to rows with FIXADO = 'N'.
	 */
	public void reprocessarNaoFixados() throws Exception {
		ArrayList<ProdutoControle> produtosMPSFixados = getProdutosFixados();

		reprocessar(produtosMPSFixados, true);
	}

	/**
	 * Full regeneration: no product is kept, so every item row of the plan is deleted before the
	 * new items are saved.
	 */
	public void reprocessar() throws Exception {
		reprocessar(Collections.emptyList());
	}

	public void reprocessar(Collection<ProdutoControle> produtosFixados) throws Exception {
		reprocessar(produtosFixados, false);
	}

	/**
	 * Items are generated from current data and their base MRP quantities computed before the old
	 * rows are deleted, and only then saved; the plan row is read again on each call rather than
	 * cached in a field.
	 */
	public void reprocessar(Collection<ProdutoControle> produtosFixados, boolean removerNaoFixados) throws Exception {
		DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{numps});

		GeradorItensMPS geradorItensMPS = new GeradorItensMPS(planoMestreVO, jdbc);
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre = geradorItensMPS
				.gerarItensMPS(produtosFixados);

		// Each generated item gets its base MRP quantity computed in memory before anything is
		// deleted or saved.
		atualizarQtdBaseMRP(itensPlanoMestre);

		removerItensPlanoMestreProducao(produtosFixados, removerNaoFixados);
		salvarItens(itensPlanoMestre);
	}

	/**
	 * Turns each fixed item row of the plan into a ProdutoControle key; a product that appears in
	 * several fixed rows is added once per row.
	 */
	private ArrayList<ProdutoControle> getProdutosFixados() throws Exception {
		ArrayList<ProdutoControle> produtosMPSFixados = new ArrayList<ProdutoControle>();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// busca produtos controle fixados no mps
		Collection<DynamicVO> itensFixados = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND FIXADO = ?",
						new Object[]{numps, "S"}));

		for (DynamicVO dynamicVO : itensFixados) {
			BigDecimal codprod = dynamicVO.asBigDecimal("CODPROD");
			String controle = dynamicVO.asString("CONTROLE");

			ProdutoControle produtoControle = new ProdutoControle(codprod, controle);
			produtosMPSFixados.add(produtoControle);
		}
		return produtosMPSFixados;
	}

	/**
	 * Refuses a product that already has any item in this plan with the same CODPROD and CONTROLE,
	 * whatever its SEQIMPSPAI. It then generates items for the product with the given process id,
	 * saves them and refreshes the second-period children of all root items.
	 */
	public void inserirProduto(ProdutoControle produto, BigDecimal idproc) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> itensVO = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemPlanoMestreProducao",
						"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
						new Object[]{numps, produto.getCodProd(), produto.getControle()}));
		if (itensVO.size() > 0) {
			throw new Exception("O produto (" + produto + ") já existe no MPS (Cód. " + numps + ").");
		}

		DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{numps});

		GeradorItensMPS geradorItensMPS = new GeradorItensMPS(planoMestreVO, jdbc);
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itens = geradorItensMPS
				.gerarItensAPartirDeProdutoProcesso(produto, idproc);

		salvarItens(itens);

		atualizarItensPeriodosFilhosMPS();

	}

	/**
	 * New items without a priority get consecutive values after the current maximum, and items
	 * that already have one keep it. Example: if the highest stored PRIORIDADE is 4 and three
	 * items lack one, they get 5, 6 and 7 in the map's iteration order, which for a HashMap is not
	 * insertion order.
	 */
	private void salvarItens(HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre) throws Exception {
		if (itensPlanoMestre == null) {
			return;
		}

		// An empty plan yields -1 here, so the first item saved gets priority 0.
		BigDecimal maxPrioridade = getMaxPrioridade();

		BigDecimal proximaPrioridade = maxPrioridade.add(BigDecimal.ONE);

		// BOM tail inserts are held during the loop and flushed once after it, so the gerarBOM
		// calls of every item, children included, feed one batch.
		mrp.setFlushTailBOMInsert(false);
		for (Map.Entry<ProdutoControle, ItemPlanoMestreProducao> entry : itensPlanoMestre.entrySet()) {
			ItemPlanoMestreProducao item = entry.getValue();
			if (item.getPrioridade() == null) {
				item.setPrioridade(proximaPrioridade);
				proximaPrioridade = proximaPrioridade.add(BigDecimal.ONE);
			}
			salvarItem(item);
		}
		mrp.setFlushTailBOMInsert(true);
		mrp.flushPendingBOMInsert();
	}

	/**
	 * MAX over no rows returns one row with NULL, which is mapped to -1 below.
	 */
	private BigDecimal getMaxPrioridade() throws Exception {
		BigDecimal maxPrioridade = null;
		NativeSql sql = new NativeSql(jdbc);

		// busca máxima prioridade
		sql.appendSql("SELECT MAX(PRIORIDADE) AS MAX FROM TPRIMPS WHERE NUMPS = :NUMPS");

		sql.setNamedParameter("NUMPS", numps);

		ResultSet rs = sql.executeQuery();

		if (rs.next()) {
			maxPrioridade = rs.getBigDecimal("MAX");
		}
		rs.close();
		if (maxPrioridade == null) {
			maxPrioridade = BigDecimal.valueOf(-1);
		}
		return maxPrioridade;
	}

	/**
	 * Deletes this plan's item rows in one of three modes: only non-fixed rows, all rows except
	 * the listed products, or all rows.
	 */
	private void removerItensPlanoMestreProducao(Collection<ProdutoControle> produtosFixados,
			boolean removerNaoFixados) throws Exception {
		// Apaga registros da TPRIMPS exceto os fixados.
		NativeSql sqlRemoveIMPS = new NativeSql(jdbc);
		sqlRemoveIMPS.appendSql("DELETE TPRIMPS WHERE NUMPS = :NUMPS ");
		sqlRemoveIMPS.setNamedParameter("NUMPS", numps);

		if (removerNaoFixados) {
			// para reprocessar produtos não fixados:
			sqlRemoveIMPS.appendSql(" AND FIXADO = 'N' ");
			sqlRemoveIMPS.executeUpdate();

		} else if (produtosFixados.size() > 0) {
			// para reprocessar mps que queremos manter alguns produtos fixados:
			ArrayList<Object> variaveis = new ArrayList<Object>();
			// Each kept product adds one AND clause comparing the text 'CODPROD,CONTROLE' (a null
			// CONTROLE read as a space) with a bound parameter. Example: keeping product 10 with
			// control A and product 20 with control B binds '10,A' and '20,B', so only rows
			// matching neither are deleted.
			String criteria = " ";
			for (ProdutoControle produto : produtosFixados) {
				variaveis.add(produto.getCodProd() + "," + produto.getControle());
				criteria += "AND (concatstr( convertToVarchar(CODPROD) , ',' , nullValue(CONTROLE,' ')) <> ?) ";
			}
			sqlRemoveIMPS.appendSql(criteria);
			// Parameters are bound by position, in the same order the clauses were appended to
			// criteria.
			sqlRemoveIMPS.addParameter(variaveis);
			sqlRemoveIMPS.executeUpdate();

		} else {
			// para reprocessar o mps todo:
			sqlRemoveIMPS.executeUpdate();
		}
	}

	public BigDecimal getNumps() {
		return numps;
	}

	/**
	 * Generates the PI items derived from a PA item's VO and saves them; a PI already present
	 * under the same parent gets more indirect demand instead of a new row. Second-period children
	 * are then refreshed.
	 */
	private void inserirProdutosIntermediarios(DynamicVO itemPlanoMestreVO) throws Exception {

		DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{numps});

		GeradorItensMPS geradorItensMPS = new GeradorItensMPS(planoMestreVO, jdbc);
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre = geradorItensMPS
				.gerarItensProdutosIntermediariosAPartirDePA(itemPlanoMestreVO);

		salvarItens(itensPlanoMestre);

		atualizarItensPeriodosFilhosMPS();
	}

	/**
	 * Saves one item and then, depth first, its children, each child taking the new SEQIMPS as its
	 * SEQIMPSPAI. For an intermediate product already stored with the same parent (or as a root
	 * when it has none), no row is created: its QTDDEMINDIRETA is increased and it is marked
	 * PRODINTERM = 'S'. Example: an existing PI row with indirect demand 30 that receives an item
	 * with 12 ends at 42.
	 */
	private void salvarItem(ItemPlanoMestreProducao item) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		ProdutoControle produto = new ProdutoControle(item.getCodprod(), item.getControle());

		// Produto Intermediário (PI)
		// se o produto ja existir (fixado e/ou com outros pi pais) soma
		// quantidade e atualizar
		if (item.isProdutoIntermediario()) {
			Collection itensExistentes = null;

			if (item.getSeqImpsPai() != null) {
				itensExistentes = entityFacade.findByDynamicFinder(
						new FinderWrapper("ItemPlanoMestreProducao",
								"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQIMPSPAI = ?",
								new Object[]{numps, produto.getCodProd(), produto.getControle(),
										item.getSeqImpsPai()}));
			} else {
				itensExistentes = entityFacade.findByDynamicFinder(new FinderWrapper(
						"ItemPlanoMestreProducao",
						"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQIMPSPAI IS NULL",
						new Object[]{numps, produto.getCodProd(), produto.getControle()}));
			}

			if (itensExistentes.size() > 0) {
				// When several rows match, only the first one returned is updated.
				PersistentLocalEntity itemExistentePLE = (PersistentLocalEntity) itensExistentes.iterator().next();
				DynamicVO itemExistenteVO = (DynamicVO) itemExistentePLE.getValueObject();

				itemExistenteVO.setProperty("PRODINTERM", "S");

				itemExistenteVO.setProperty("QTDDEMINDIRETA",
						itemExistenteVO.asBigDecimal("QTDDEMINDIRETA").add(item.getQtdDemandaIndireta()));

				itemExistentePLE.setValueObject((EntityVO) itemExistenteVO);

				// para evitar "rodar" o mesmo produto-pai mais de 1 vez
				// (fixado/pi/outro pai)
				return;
			}
		}

		DynamicVO itemVO = item.buildVO();
		entityFacade.createEntity("ItemPlanoMestreProducao", (EntityVO) itemVO);

		// SEQIMPS is read from the VO after createEntity, so it is the key given on creation; the
		// period rows, the BOM and the children's parent link all depend on it.
		BigDecimal seqImps = itemVO.asBigDecimal("SEQIMPS");

		seqIMPS = seqImps;
		ArrayList<DemandaPorPeriodo> demandasPorPeriodo = item.getDemandaPorPeriodo();
		if (demandasPorPeriodo != null) {
			// Each demand period produces a DetalhesGiro row with the plan, this item's SEQIMPS,
			// the period bounds and the period quantity, all set again on every pass.
			DynamicVO detalheGiroVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("DetalhesGiro");
			for (DemandaPorPeriodo demandaPeriodo : demandasPorPeriodo) {
				detalheGiroVO.setProperty("NUMPS", numps);
				detalheGiroVO.setProperty("SEQIMPS", seqImps);

				detalheGiroVO.setProperty("PERINI", demandaPeriodo.getInicio());
				detalheGiroVO.setProperty("PERFIN", demandaPeriodo.getFim());
				detalheGiroVO.setProperty("QTDGIRO", demandaPeriodo.getDemanda());

				entityFacade.createEntity("DetalhesGiro", (EntityVO) detalheGiroVO).getValueObject();
			}
		}

		// The BOM is built for the item's net quantity to produce with its own process; inside
		// salvarItens, part of these inserts waits for the final flush.
		mrp.gerarBOM(seqImps, produto, item.getIdproc(), item.getQtdProduzirLiquida());

		ArrayList<ItemPlanoMestreProducao> itensFilhos = item.getItensFilhos();
		// Children are saved after their parent so that SEQIMPSPAI refers to a row that already
		// exists; each child's own children are saved in the nested call.
		for (ItemPlanoMestreProducao itemFilho : itensFilhos) {
			itemFilho.setSeqImpsPai(seqImps);
			salvarItem(itemFilho);
		}
	}

	/**
	 * Does nothing unless the configuration enables MRP for two periods; otherwise it loads every
	 * root item of the plan (SEQIMPSPAI null) and updates their second-period children.
	 */
	public void atualizarItensPeriodosFilhosMPS() throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		if (configuracaoMPS.getMrpParaDoisPeriodos()) {
			FinderWrapper finderItemPlanoMestreProducao = new FinderWrapper("ItemPlanoMestreProducao",
					"this.NUMPS = ? AND this.SEQIMPSPAI IS NULL", new Object[]{numps});
			finderItemPlanoMestreProducao.setMaxResults(-1);

			Collection<DynamicVO> itensMPSPai = dwfFacade.findByDynamicFinderAsVO(finderItemPlanoMestreProducao);

			atualizarItensPeriodosFilhosMPS(itensMPSPai);
		}

	}

	/**
	 * Same refresh as the method above but skipping one root item, which removerItem uses after
	 * deleting that item; unlike the method above, it does not check the two-period setting.
	 */
	public void atualizarItensPeriodosFilhosMPSExceto(BigDecimal seqImpsExcluido) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderItemPlanoMestreProducao = new FinderWrapper("ItemPlanoMestreProducao",
				"this.NUMPS = ? AND this.SEQIMPSPAI IS NULL AND this.SEQIMPS != ?",
				new Object[]{numps, seqImpsExcluido});

		finderItemPlanoMestreProducao.setMaxResults(-1);

		Collection<DynamicVO> itensMPSPai = dwfFacade.findByDynamicFinderAsVO(finderItemPlanoMestreProducao);

		atualizarItensPeriodosFilhosMPS(itensMPSPai);
	}

	/**
	 * Rebuilds first-period items from the stored root rows (buildFromVO with periodoUm true),
	 * lets the generator compute their second-period children and recomputes base MRP quantities.
	 * It then writes QTDBASEMRP and PRODINTERM back to each root and updates or inserts each child
	 * under it. The map is keyed by CODPROD plus CONTROLE, so of two roots with the same product
	 * only the last one read stays in it.
	 */
	private void atualizarItensPeriodosFilhosMPS(Collection<DynamicVO> itensMPSPai) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		HashMap<ProdutoControle, ItemPlanoMestreProducao> itens = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();

		for (DynamicVO dynamicVO : itensMPSPai) {
			BigDecimal codprod = dynamicVO.asBigDecimal("CODPROD");
			String controle = dynamicVO.asString("CONTROLE");

			ProdutoControle produto = new ProdutoControle(codprod, controle);

			itens.put(produto, ItemPlanoMestreProducao.buildFromVO(dynamicVO, true));
		}

		DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{numps});

		GeradorItensMPS geradorItensMPS = new GeradorItensMPS(planoMestreVO, jdbc);
		geradorItensMPS.gerarItensPeriodosFilhos(itens);

		atualizarQtdBaseMRP(itens);

		for (Map.Entry<ProdutoControle, ItemPlanoMestreProducao> entry : itens.entrySet()) {
			ItemPlanoMestreProducao item = entry.getValue();

			// The root row is loaded by its key (NUMPS, SEQIMPS) so that the change is written
			// through the persistent entity.
			PersistentLocalEntity itemPrimeiroPeriodoPLE = dwfFacade
					.findEntityByPrimaryKey("ItemPlanoMestreProducao",
							new Object[]{item.getNuMPS(), item.getSeqImps()});

			DynamicVO itemPrimeiroPeriodoVO = (DynamicVO) itemPrimeiroPeriodoPLE.getValueObject();

			itemPrimeiroPeriodoVO.setProperty("QTDBASEMRP", item.getQtdBaseMRP());

			itemPrimeiroPeriodoVO.setProperty("PRODINTERM", item.isProdutoIntermediario() ? "S" : "N");

			itemPrimeiroPeriodoPLE.setValueObject((EntityVO) itemPrimeiroPeriodoVO);

			ArrayList<ItemPlanoMestreProducao> itensFilhos = item.getItensFilhos();

			BigDecimal seqImpsPai = item.getSeqImps();
			// A child row is matched by product, control and this root's SEQIMPS; a match has its
			// computed quantities overwritten, rounded to the root item's DECQTD, while QTDESTOQUE
			// is copied without rounding.
			for (ItemPlanoMestreProducao itemFilho : itensFilhos) {
				Collection<PersistentLocalEntity> itensFilhosPersistidos = dwfFacade
						.findByDynamicFinder(new FinderWrapper("ItemPlanoMestreProducao",
								"this.NUMPS = ? and this.CODPROD = ? and this.CONTROLE = ? and this.SEQIMPSPAI = ?",
								new Object[]{numps, itemFilho.getCodprod(), itemFilho.getControle(), seqImpsPai}));

				if (itensFilhosPersistidos.size() > 0) {
					PersistentLocalEntity itemPLE = (PersistentLocalEntity) itensFilhosPersistidos.iterator().next();
					DynamicVO itemVO = (DynamicVO) itemPLE.getValueObject();

					itemVO.setProperty("IDPROC", itemFilho.getIdproc());
					itemVO.setProperty("CODVOL", itemFilho.getCodvol());
					itemVO.setProperty("QTDGIRMEDIO",
							BigDecimalUtil.getRounded(itemFilho.getQtdGiroMedio(), item.getDecQtd()));
					itemVO.setProperty("QTDGIROMEDIOCALC",
							BigDecimalUtil.getRounded(itemFilho.getQtdGiroMedioCalc(), item.getDecQtd()));
					itemVO.setProperty("QTDDEMBRUTA",
							BigDecimalUtil.getRounded(itemFilho.getQtdDemandaBruta(), item.getDecQtd()));
					itemVO.setProperty("QTDDEMINDIRETA",
							BigDecimalUtil.getRounded(itemFilho.getQtdDemandaIndireta(), item.getDecQtd()));
					itemVO.setProperty("QTDDEMAJUSTADA",
							BigDecimalUtil.getRounded(itemFilho.getQtdDemandaAjustada(), item.getDecQtd()));
					itemVO.setProperty("QTDESTOQUE", itemFilho.getQtdEmEstoque());
					itemVO.setProperty("QTDPRODUZIRCALC",
							BigDecimalUtil.getRounded(itemFilho.getQtdProduzirCalculada(), item.getDecQtd()));
					itemVO.setProperty("QTDPRODUZIRAD",
							BigDecimalUtil.getRounded(itemFilho.getQtdProduzirAdicional(), item.getDecQtd()));
					itemVO.setProperty("QTDPEDCOMPRA", BigDecimalUtil
							.getRounded(itemFilho.getQtdEmPedidosDeCompraPendendtes(), item.getDecQtd()));
					itemVO.setProperty("QTDPRODUZIRLIQ",
							BigDecimalUtil.getRounded(itemFilho.getQtdProduzirLiquida(), item.getDecQtd()));
					itemVO.setProperty("QTDEMOP", BigDecimalUtil.getRounded(itemFilho.getQtdEmOP(), item.getDecQtd()));
					itemVO.setProperty("QTDSALDOPRODUZIR",
							BigDecimalUtil.getRounded(itemFilho.getQtdSaldoAProduzir(), item.getDecQtd()));
					itemVO.setProperty("PERCESTSOBDEMANDA", BigDecimalUtil
							.getRounded(itemFilho.getPercentualEstoqueSobDemanda(), item.getDecQtd()));
					itemVO.setProperty("QTDBASEMRP", BigDecimalUtil.getRounded(itemFilho.getQtdBaseMRP(), item.getDecQtd()));
					itemVO.setProperty("QTDOUTROSPLAN",
							BigDecimalUtil.getRounded(itemFilho.getQtdOutrosPlanejamentos(), item.getDecQtd()));
					itemVO.setProperty("PRODINTERM", itemFilho.isProdutoIntermediario() ? "S" : "N");

					// sinaliza a atualização recursiva do segundo período
					JapeSession.putProperty("br.com.meldaria.producao.recursao.segundo.periodo", true);
					itemPLE.setValueObject((EntityVO) itemVO);
				} else {
					// Filho do segundo período ainda não persistido: insere
					itemFilho.setSeqImpsPai(seqImpsPai);
					// Inserting through salvarItem also creates the child's BOM, its period rows
					// and any children it has.
					salvarItem(itemFilho);
				}
			}
		}
	}

	/**
	 * The PI update runs first, with the PA's new quantity taken as zero, because it reads this
	 * item's row by key to work out the PI quantities. The item row is deleted next, then all its
	 * descendants by SEQIMPSPAI, and last the second-period children of the remaining roots are
	 * refreshed.
	 */
	public void removerItem(DynamicVO itemMPSVO) throws Exception {
		// This local numps hides the field: the delete and the descendant removal use the VO's
		// plan, while the PI update uses the field's.
		BigDecimal numps = itemMPSVO.asBigDecimal("NUMPS");
		BigDecimal seqimps = itemMPSVO.asBigDecimal("SEQIMPS");
		removerProdutosIntermediarios(seqimps);

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		entityFacade.removeEntity("ItemPlanoMestreProducao", new Object[]{numps, seqimps});

		removerItensPeriodosFilhos(numps, seqimps);

		atualizarItensPeriodosFilhosMPSExceto(seqimps);
	}

	private void removerProdutosIntermediarios(BigDecimal seqimps) throws Exception {
		atualizarRecursivamenteProdutosIntermediarios(seqimps, BigDecimal.ZERO);
	}

	private void atualizarRecursivamenteProdutosIntermediarios(BigDecimal seqimps, BigDecimal quantidadeAtualizadaPa)
			throws Exception {
		atualizarRecursivamenteProdutosIntermediarios(seqimps, quantidadeAtualizadaPa, false);
	}

	/**
	 * Adds the change in what a PA requires to each of its PIs, then recurses into each PI with
	 * its new net quantity. For each PI row, the rounded difference is added to QTDDEMINDIRETA,
	 * floored at zero, calculated fields are recomputed and PRODINTERM is set by whether another
	 * PA's BOM still uses the PI. A PI no longer used anywhere, with zero indirect and zero gross
	 * demand, is removed instead.
	 */
	private void atualizarRecursivamenteProdutosIntermediarios(BigDecimal seqimps, BigDecimal quantidadeAtualizadaPa,
			boolean isSegundoPeriodo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// busca PI que esta em outros PA
		NativeSql buscaPiDeOutroPA = new NativeSql(jdbc);
		// Finds BOM lines of this plan that consume the PI under any item other than the current
		// PA and its child row; any returned row means the PI is still needed somewhere else.
		buscaPiDeOutroPA.appendSql(" SELECT BOM.*  ");
		buscaPiDeOutroPA.appendSql(" 	FROM TPRBOM BOM ");
		buscaPiDeOutroPA.appendSql("		 INNER JOIN TPRIMPS IMPS ON (BOM.NUMPS = IMPS.NUMPS AND BOM.SEQIMPS = IMPS.SEQIMPS) ");
		buscaPiDeOutroPA.appendSql(" WHERE BOM.CODPRODMP = :CODPRODPI ");
		buscaPiDeOutroPA.appendSql("	AND BOM.NUMPS = :NUMPS ");
		buscaPiDeOutroPA.appendSql(" 	AND BOM.SEQIMPS NOT IN (:SEQIMPS, (SELECT SEQIMPS FROM TPRIMPS WHERE TPRIMPS.NUMPS = IMPS.NUMPS AND TPRIMPS.SEQIMPSPAI = :SEQIMPS)) ");

		// One statement serves every PI in the loop; only its named parameters change between
		// executions.
		buscaPiDeOutroPA.setReuseStatements(true);
		ResultSet result = null;

		// busca a diferença entre quantidade anterior e nova quantidade de
		// produto controle
		HashMap<ProdutoControle, BigDecimal> diferencaQtdProdutosIntermediarios = getDiferencaQtdProdutosIntermediarios(
				numps, seqimps, quantidadeAtualizadaPa);

		// SEQIMPSPAI IS NULL selects first-period root rows, and IS NOT NULL selects second-period
		// child rows.
		StringBuffer where = new StringBuffer(
				"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQIMPSPAI IS ")
						.append(isSegundoPeriodo ? " NOT " : " ").append(" NULL ");

		// para cada PI associado ao PA verificar se o PI esta em outro PA
		for (Map.Entry<ProdutoControle, BigDecimal> entry : diferencaQtdProdutosIntermediarios.entrySet()) {
			ProdutoControle pi = entry.getKey();
			BigDecimal diferenca = entry.getValue();

			Iterator iterator = entityFacade.findByDynamicFinder(new FinderWrapper(
					"ItemPlanoMestreProducao", where.toString(), new Object[]{numps, pi.getCodProd(), pi.getControle()})).iterator();

			while (iterator.hasNext()) {

				PersistentLocalEntity itemMPS = (PersistentLocalEntity) iterator.next();
				DynamicVO itemMPSVo = (DynamicVO) itemMPS.getValueObject();

				DynamicVO produtoVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[]{itemMPSVo.asBigDecimal("CODPROD")});

				// The difference is rounded to the PI's own DECQTD taken from its Produto row
				// before it is compared or added.
				diferenca = BigDecimalUtil.getRounded(diferenca, produtoVo.asInt("DECQTD"));

				if (diferenca.doubleValue() == 0 && itemMPSVo.asBigDecimal("QTDDEMINDIRETA").doubleValue() > 0
						&& itemMPSVo.asBigDecimal("QTDPRODUZIRLIQ").doubleValue() > 0) {
					// Se uso mais de 1 PA porem a diferença de QtdPIBaixar para
					// PA atual é zero. Não devo alterar demanda e rodar o PI
					// novamente. Devo continuar a verificação e recorrência
					// para o PI-PA em outro PA. Se a diferença_QtdPIBaixar_PA
					// é zero e a QtdProduzirLiquida > 0, pois o PI pode não ter
					// produzido nada.
					continue;
				}
				// Soma com a QtdPI para manter valor PI para o PA atual
				// (item.asBigDecimal("QTDDEMINDIRETA")
				// representa o valor da qtdPI baixada para o PA)

				BigDecimal novaDemandaIndireta = itemMPSVo.asBigDecimal("QTDDEMINDIRETA").add(diferenca);
				// Negative results are clamped: a stored 5 with a difference of -8 gives 0, not
				// -3.
				if (novaDemandaIndireta.compareTo(BigDecimal.ZERO) < 0) {
					novaDemandaIndireta = BigDecimal.ZERO;
				}

				itemMPSVo.setProperty("QTDDEMINDIRETA", novaDemandaIndireta);

				buscaPiDeOutroPA.setNamedParameter("CODPRODPI", pi.getCodProd());
				buscaPiDeOutroPA.setNamedParameter("NUMPS", numps);
				buscaPiDeOutroPA.setNamedParameter("SEQIMPS", seqimps);

				try {
					result = buscaPiDeOutroPA.executeQuery();

					// Recomputed after the new indirect demand is set; the flag is true for
					// first-period rows and false for second-period rows.
					atualizarCamposCalculados(itemMPSVo, !isSegundoPeriodo);

					if (!result.next()) {
						// se nao usa PI em nenhum outro PA.
						// Verifica se PI possui Demanda Bruta
						BigDecimal demandaBruta = itemMPSVo.asBigDecimal("QTDDEMBRUTA");
						if ("S".equals(itemMPSVo.asString("PRODINTERM"))) {
							// Caso esteja setada como produto intermediario verifica se
							// a qtdindireta tambem esta zerada entao removo
							if (itemMPSVo.asBigDecimalOrZero("QTDDEMINDIRETA").doubleValue() == 0
									&& demandaBruta.doubleValue() == 0) {
								// Remove item
								boolean remocaoManual = JapeSession
										.getPropertyAsBoolean("br.com.meldaria.mgeprod.remocao.manual.item.mps", false);
								// The manual-removal flag is saved, cleared for this removal and
								// restored below, and the recursive PI removal flag is set before
								// itemMPS.remove().
								JapeSession.putProperty("br.com.meldaria.mgeprod.remocao.manual.item.mps", false);
								JapeSession.putProperty("br.com.meldaria.mgeprod.remocao.manual.pis.recursivo.mps", true);
								itemMPS.remove();
								boolean isRemove = JapeSession
										.getPropertyAsBoolean("br.com.meldaria.mgeprod.isRemoveItemPlanejamento", false);
								// When the session flag isRemoveItemPlanejamento is true, the
								// first child row of this PI under its own SEQIMPS is removed as
								// well.
								if (isRemove) {
									Collection itemPeriodoFilho = entityFacade.findByDynamicFinder(
											new FinderWrapper("ItemPlanoMestreProducao",
													"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQIMPSPAI = ? ",
													new Object[]{numps, pi.getCodProd(), pi.getControle(),
															itemMPSVo.asBigDecimal("SEQIMPS")}));

									if (!itemPeriodoFilho.isEmpty()) {
										PersistentLocalEntity itemPeriodoFilhoEntity = (PersistentLocalEntity) itemPeriodoFilho
												.iterator().next();
										if (itemPeriodoFilhoEntity != null) {
											itemPeriodoFilhoEntity.remove();
										}
									}
								}
								JapeSession.putProperty("br.com.meldaria.mgeprod.remocao.manual.item.mps",
										remocaoManual);
								// A removed PI is not saved again and is not recursed into.
								continue;
							} else if (demandaBruta.doubleValue() > 0
									&& itemMPSVo.asBigDecimalOrZero("QTDDEMINDIRETA").doubleValue() == 0) {
								// Still has gross demand but no indirect demand: the row stays and
								// only loses its PI flag.
								itemMPSVo.setProperty("PRODINTERM", "N");
							}
						} else {
							itemMPSVo.setProperty("PRODINTERM", "N");
						}
					} else {
						itemMPSVo.setProperty("PRODINTERM", "S");
					}
				} finally {
					JdbcUtils.closeResultSet(result);
				}

				// Read after atualizarCamposCalculados, so the PI's recomputed net quantity drives
				// the recursion below.
				BigDecimal quantidadeAtualizadaPI = itemMPSVo.asBigDecimal("QTDPRODUZIRLIQ");

				// The VO is taken from the entity again after the update, so SEQIMPS comes from
				// the stored row.
				itemMPS.setValueObject((EntityVO) itemMPSVo);
				itemMPSVo = (DynamicVO) itemMPS.getValueObject();
				BigDecimal seqimpsPI = itemMPSVo.asBigDecimal("SEQIMPS");

				// Goes one level down the PI tree, always in first-period mode; a PI whose
				// simulated order has no dependencies gives an empty map, and the recursion stops
				// there.
				atualizarRecursivamenteProdutosIntermediarios(seqimpsPI, quantidadeAtualizadaPI);
			}
		}
	}

	/**
	 * Public entry points to the recursive PI update; the two-argument form uses first-period
	 * rows.
	 */
	public void atualizarQtdProdutosIntermediarios(BigDecimal seqimps, BigDecimal quantidadeAtualizadaPa)
			throws Exception {
		atualizarRecursivamenteProdutosIntermediarios(seqimps, quantidadeAtualizadaPa);
	}

	public void atualizarQtdProdutosIntermediarios(BigDecimal seqimps, BigDecimal quantidadeAtualizadaPa,
			boolean isSegundoPeriodo) throws Exception {
		atualizarRecursivamenteProdutosIntermediarios(seqimps, quantidadeAtualizadaPa, isSegundoPeriodo);
	}

	/**
	 * Rebuilds an item from the VO to recompute the stock-over-demand percentage, the adjusted
	 * demand, the computed and net quantities to produce and the net demand. The values are
	 * written back into the same VO, which is not persisted here.
	 */
	public void atualizarCamposCalculados(DynamicVO itemPlanoMestreVO, boolean periodoUm) throws Exception {
		ItemPlanoMestreProducao itemPlanoMestre = ItemPlanoMestreProducao.buildFromVO(itemPlanoMestreVO, periodoUm);
		itemPlanoMestreVO.setProperty("PERCESTSOBDEMANDA", itemPlanoMestre.getPercentualEstoqueSobDemanda());
		itemPlanoMestreVO.setProperty("QTDDEMAJUSTADA", itemPlanoMestre.getQtdDemandaAjustada());
		itemPlanoMestreVO.setProperty("QTDPRODUZIRCALC", itemPlanoMestre.getQtdProduzirCalculada());
		itemPlanoMestreVO.setProperty("QTDPRODUZIRLIQ", itemPlanoMestre.getQtdProduzirLiquida());
		itemPlanoMestreVO.setProperty("QTDDEMANDALIQ", itemPlanoMestre.getQtdDemandaLiquida());
	}

	/**
	 * Runs an in-memory production order for the PA with its stored IDPROC and the plan's
	 * CODPLANTA. For each PI it returns the change in PI quantity when the PA moves from its
	 * stored net quantity (a negative counts as zero) to novaQtd. Example: a PI needing 20 before
	 * and 35 after gives 15; if novaQtd is zero or less, the same PI gives -20.
	 */
	private HashMap<ProdutoControle, BigDecimal> getDiferencaQtdProdutosIntermediarios(BigDecimal numps,
			BigDecimal seqimps, BigDecimal novaQtd) throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemMPSVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemPlanoMestreProducao",
				new Object[]{numps, seqimps});
		BigDecimal codprod = itemMPSVO.asBigDecimal("CODPROD");
		String controle = itemMPSVO.asString("CONTROLE");
		ProdutoControle produto = new ProdutoControle(codprod, controle);

		BigDecimal idproc = itemMPSVO.asBigDecimal("IDPROC");

		BigDecimal quantidadeAnterior = itemMPSVO.asBigDecimal("QTDPRODUZIRLIQ").doubleValue() < 0 ? BigDecimal.ZERO
				: itemMPSVO.asBigDecimal("QTDPRODUZIRLIQ");

		DynamicVO planoMestreVO = (DynamicVO) entityFacade
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", numps);

		BigDecimal codPlanta = planoMestreVO.asBigDecimal("CODPLANTA");

		LancamentoOPNaoPersistente lancamentoOP = new LancamentoOPNaoPersistente(jdbc);

		lancamentoOP.setUsarSomenteProcessoPadrao(false);
		lancamentoOP.setIgnorarPISemProcessoProdutivo(true);
		lancamentoOP.setAjustarTamanhoLoteMinMultiplo(true);
		lancamentoOP.setUsaConfigPI(false);

		// Inserindo produto
		BigDecimal seqop = lancamentoOP.inserirPAComProcessoEspecifico(idproc, produto, codPlanta,
				TipoProcesso.PRODUCAO);

		// alterar a quantidade para recalcular os pis com a configuracao da
		// engenharia correta (aquela de codprod e controle)
		lancamentoOP.alterarTamanhoLoteProduto(seqop, codprod, controle, quantidadeAnterior, false);

		HashMap<BigDecimal, ItemLancamentoOPBean> processos = lancamentoOP.getProcessos();

		for (Map.Entry<BigDecimal, ItemLancamentoOPBean> entry : processos.entrySet()) {

			ItemLancamentoOPBean itemLancamento = entry.getValue();

			// The PA's own order is skipped; only the PI orders have their process aligned.
			if (itemLancamento.getSeqop().compareTo(seqop) == 0) {
				continue;
			}

			// alterar o idproc de todos os produtos sob os pis para o mesmo
			// idproc definido nos pas inseridos no mps
			Collection<ProdutoLancamentoOPBean> produtosLancamento = itemLancamento.getProdutos();

			for (ProdutoLancamentoOPBean produtoLancamento : produtosLancamento) {

				Collection<DynamicVO> itens = entityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao",
								"this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.PRODINTERM = 'S'",
								new Object[]{numps, produtoLancamento.getCodprod(), produtoLancamento.getControle()}));

				// When the PI exists in the plan, the simulated order takes the plan's IDPROC for
				// it, so requirements follow the processes actually planned.
				if (itens.size() > 0) {
					DynamicVO item = itens.iterator().next();

					BigDecimal itemIdproc = item.asBigDecimal("IDPROC");

					// Somente recalcula o pi que teve o idproc alterado (para
					// economizar processamento)
					if (produtoLancamento.getIdproc().compareTo(itemIdproc) != 0) {
						lancamentoOP.alterarIdproc(produtoLancamento.getSeqop(), itemIdproc);
					}
				}
			}
		}

		// Verificar diferença
		// Com o valor atual fazer uma chamada ao produto controle do PA, pegar
		// as dependencias. Pegar o valor das dependencias com base no getQtdpi()
		// e a diferença entre o valor anterior e o atual.

		ProdutoLancamentoOPBean produtoLancamentoOPBean = lancamentoOP
				.getProdutos(codprod, controle).get(0);

		ArrayList<DependenciaLancamentoOPBean> dependencias = produtoLancamentoOPBean.getDependencias();

		// HashMap onde a chave é ProdutoControle PI e o valor é a diferença
		HashMap<ProdutoControle, BigDecimal> diferencaQtdPorPi = new HashMap<ProdutoControle, BigDecimal>();

		if (dependencias.size() > 0) {
			// Se a quantidade anterior maior que zero
			// Alimentar o diferencaQtdPorPi, para cada produtoIntermediario
			// subtrair o valor anterior pelo zero

			for (DependenciaLancamentoOPBean dependencia : dependencias) {

				BigDecimal codprodpi = dependencia.getCodprodPI();
				String controlepi = dependencia.getControlePI();
				ProdutoControle produtoIntermediario = new ProdutoControle(codprodpi, controlepi);

				BigDecimal qtdDependencia = BigDecimal.ZERO;
				// When the old quantity is not positive, the old requirement counts as zero.
				if (quantidadeAnterior.compareTo(BigDecimal.ZERO) > 0) {
					qtdDependencia = dependencia.getQtdpi();
				}
				// Se a nova quantidade for menor ou igual a zero (Ou seja, o
				// PA foi removido)
				if (novaQtd.compareTo(BigDecimal.ZERO) <= 0) {
					// inverte o sinal pois o PA foi removido
					qtdDependencia = qtdDependencia.multiply(BigDecimal.valueOf(-1));
				}

				// The same PI can appear in more than one dependency; their quantities are added
				// together.
				if (diferencaQtdPorPi.containsKey(produtoIntermediario)) {
					BigDecimal qtdPiAcumulada = qtdDependencia.add(diferencaQtdPorPi.get(produtoIntermediario));
					diferencaQtdPorPi.put(produtoIntermediario, qtdPiAcumulada);
				} else {
					diferencaQtdPorPi.put(produtoIntermediario, qtdDependencia);
				}
			}

			if (novaQtd.compareTo(BigDecimal.ZERO) > 0) {
				// alterar a quantidade para recalcular os pis com a
				// configuracao da engenharia correta (aquela de codprod e
				// controle)
				// Caso a nova quantidade for maior que zero (ou seja, o PA não
				// foi removido)
				lancamentoOP.setUsaConfigPI(false);
				// Resizes to the new quantity, then subtracts the stored old requirement from each
				// PI's new requirement.
				lancamentoOP.alterarTamanhoLoteProduto(seqop, codprod, controle, novaQtd, false);

				dependencias = lancamentoOP.getProdutos(codprod, controle).get(0)
						.getDependencias();

				for (DependenciaLancamentoOPBean dependencia : dependencias) {

					BigDecimal codprodpi = dependencia.getCodprodPI();
					String controlepi = dependencia.getControlePI();
					ProdutoControle produtoIntermediario = new ProdutoControle(codprodpi, controlepi);

					BigDecimal diferenca = dependencia.getQtdpi()
							.subtract(diferencaQtdPorPi.get(produtoIntermediario));
					diferencaQtdPorPi.put(produtoIntermediario, diferenca);
				}
			}
		}

		return diferencaQtdPorPi;

	}

	/**
	 * Deletes every descendant of an item, level by level, with a stack: each popped SEQIMPS has
	 * its children's keys pushed before those children are deleted in bulk by SEQIMPSPAI. The item
	 * itself is not deleted. The manual-removal session flag is cleared during the deletes and
	 * restored at the end.
	 */
	public void removerItensPeriodosFilhos(BigDecimal numps, BigDecimal seqimps) throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		LinkedList<BigDecimal> seqimpsASeremRemovidos = new LinkedList<BigDecimal>();
		seqimpsASeremRemovidos.push(seqimps);

		// Remover vários ItemPlanoMestreProducao
		boolean remocaoManual = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.remocao.manual.item.mps",
				false);
		JapeSession.putProperty("br.com.meldaria.mgeprod.remocao.manual.item.mps", false);

		while (seqimpsASeremRemovidos.size() > 0) {
			BigDecimal seqimpsAtual = seqimpsASeremRemovidos.pop();

			Collection<DynamicVO> itensFilhos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"ItemPlanoMestreProducao", "this.NUMPS = ? AND this.SEQIMPSPAI = ?", new Object[]{numps, seqimpsAtual}));

			for (DynamicVO dynamicVO : itensFilhos) {
				seqimpsASeremRemovidos.push(dynamicVO.asBigDecimal("SEQIMPS"));
			}

			entityFacade.removeByCriteria(new FinderWrapper("ItemPlanoMestreProducao",
					"this.NUMPS = ? AND this.SEQIMPSPAI = ?", new Object[]{numps, seqimpsAtual}));
		}

		JapeSession.putProperty("br.com.meldaria.mgeprod.remocao.manual.item.mps", remocaoManual);
	}

	/**
	 * First removes this PA's share of PI demand, as if its quantity were zero, then regenerates
	 * the PIs from the VO and refreshes second-period children. inserirProdutosIntermediarios
	 * already runs that refresh, so it runs twice.
	 */
	public void atualizarProdutosIntermediarios(DynamicVO itemPlanoMestreVO) throws Exception {
		BigDecimal seqimps = itemPlanoMestreVO.asBigDecimal("SEQIMPS");
		removerProdutosIntermediarios(seqimps);
		inserirProdutosIntermediarios(itemPlanoMestreVO);
		atualizarItensPeriodosFilhosMPS();
	}

	/**
	 * Deletes this plan's DetalhesGiro rows for one item.
	 */
	public void excluirDetalhesDeGiro(BigDecimal seqimps) throws Exception {
		JapeWrapper materialMRPDAO = JapeFactory.dao("DetalhesGiro");
		materialMRPDAO.deleteByCriteria("this.NUMPS = ? AND this.SEQIMPS = ?", new Object[]{numps, seqimps});
	}

	/**
	 * Deletes this plan's MaterialMRP rows for one item.
	 */
	public void excluirTPRBOMRelacionada(BigDecimal seqimps) throws Exception {
		JapeWrapper materialMRPDAO = JapeFactory.dao("MaterialMRP");
		materialMRPDAO.deleteByCriteria("this.NUMPS = ? AND this.SEQIMPS = ?", new Object[]{numps, seqimps});
	}

	/**
	 * Each item computes its own base MRP quantity; the map keys are not used.
	 */
	private void atualizarQtdBaseMRP(HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre) {
		for (Map.Entry<ProdutoControle, ItemPlanoMestreProducao> entry : itensPlanoMestre.entrySet()) {
			ItemPlanoMestreProducao itemPrimeiroPeriodo = entry.getValue();
			itemPrimeiroPeriodo.atualizarQtdBaseMRP();
		}
	}

	/**
	 * Last SEQIMPS created by salvarItem through this instance, or null if nothing has been saved
	 * yet.
	 */
	public BigDecimal getSeqImps() {
		return seqIMPS;
	}
}
