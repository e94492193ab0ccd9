/*
 * Builds the item tree of a master production schedule from finished-product demand. A filter
 * query over finished products and their default process is passed to calculadorDemanda, whose
 * per-product demand seeds one ItemMPS per product/control pair. From each item the code walks
 * down intermediate products depth-first, and records parent-to-children links in pa_pis and
 * pa_mps. All levels share itensMPS, so a product/control pair reached from several parents
 * accumulates into one instance. recalcularMPS runs removal before recalculation, and period
 * demand is read only after the demand calculator has run with the filter.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.ClassificadoresProdutosHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GeradorMPS {

	private BigDecimal nuMps;
	private EntityFacade entityFacade;
	private JdbcWrapper jdbc;

	private Collection<ProdutoControle> produtosFixados;
	private ConfiguracaoMPS configuracaoMPS;
	private HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> demandaPorPeriodo;
	private HashMap<ProdutoControle, BigDecimal> demandaPorProduto;
	/**
	 * Maps each item to itself, so any new ItemMPS with the same codProd and controle can fetch
	 * the canonical instance that holds the accumulated demand.
	 */
	private Map<ItemMPS, ItemMPS> itensMPS = null;
	/**
	 * Keyed by parent item; each visit to a parent replaces its list of direct intermediate
	 * children.
	 */
	private Map<ItemMPS, Collection<ItemMPS>> pa_pis;
	private Map<ItemMPS, Collection<ItemMPS>> pa_mps;

	CalculadorDemandaMPS calculadorDemanda;
	CalculadorEstoqueMPS calculadorEstoque;

	public GeradorMPS(BigDecimal nuMps) {
	}

	/**
	 * Removal runs first so that the recalculation below starts its accumulation from the state
	 * removal leaves.
	 */
	public void recalcularMPS() throws Exception {
		removerItensMPS();
		recalcularItensMPS();
	}

	private void removerItensMPS() {
	}

	private void recalcularItensMPS() throws Exception {
		DynamicVO planoMestreVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[]{nuMps});

		// Product demand must be computed first because it runs calculadorDemanda.calcular with
		// the filter; period demand is read from the same calculator afterwards.
		demandaPorProduto = getDemandaPorProduto();
		demandaPorPeriodo = calculadorDemanda.getDemandaPorPeriodo();

		// percorre Produtos
		for(Map.Entry<ProdutoControle, BigDecimal> entry : demandaPorProduto.entrySet()) {
			ProdutoControle produto = entry.getKey();

			ItemMPS itemMPS_PA = new ItemMPS(produto.getCodProd(), produto.getControle());

			// 1o. ciclo sempre será com um PA
			if(itensMPS.containsKey(itemMPS_PA)) {
				itemMPS_PA = itensMPS.get(itemMPS_PA);
			} else {
				itemMPS_PA.demandaBrutaItem = entry.getValue();
			}

			// Each visit adds demandaBrutaItem once more: an item with demandaBrutaItem 5 that is
			// reached twice gets 10 added in total.
			itemMPS_PA.demandaBrutaCalculada = itemMPS_PA.demandaBrutaCalculada.add(itemMPS_PA.demandaBrutaItem);

			getProdutosIntermediarios(itemMPS_PA);
			getMateriasPrima(itemMPS_PA);

			// Re-putting an existing key keeps the same instance, because key and value are the
			// same object.
			itensMPS.put(itemMPS_PA, itemMPS_PA);
		}
	}

	private HashMap<ProdutoControle, BigDecimal> getDemandaPorProduto() throws Exception {

		StringBuffer filtroPA = getFiltroPA();

		calculadorDemanda.calcular(filtroPA);
		return calculadorDemanda.getDemandaPorProduto();
	}

	/**
	 * Monta a consulta dos produtos acabados usada para filtrar a demanda
	 */
	private StringBuffer getFiltroPA() throws Exception {
		ArrayList<String> marcas = configuracaoMPS.getFiltroMarcaProdutos();
		String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoProdutos();
		BigDecimal filtroClassificacao = configuracaoMPS.getFiltroClassficacaoProdutos();

		StringBuffer query = new StringBuffer();

		// The outer query regroups the inner rows, summing QTD per product, control, PI count and
		// control-explosion flag.
		query.append(" SELECT X.CODPROD, ");
		query.append(" \t\t  X.CONTROLE, ");
		query.append(" \t\t  SUM(X.QTD) as QTD, ");
		query.append(" \t\t  X.TEM_PI, ");
		query.append(" \t\t  X.EXPLCONTROLE ");
		query.append(" FROM ( ");
		query.append("SELECT DISTINCT TPRLPA.CODPRODPA AS CODPROD, ");
		// A matching demand row supplies its own control; with no matching demand, the process's
		// finished-product control is used.
		query.append(" (CASE WHEN DEMANDA.CODPROD IS NULL THEN TPRLPA.CONTROLEPA ELSE DEMANDA.CONTROLE END ) AS CONTROLE, ");

		// 'S' marks a product whose stock-control type is 'S' but whose process entry has a blank
		// control.
		query.append(" (CASE WHEN TGFPRO.TIPCONTEST = 'S' AND ISNULL (TPRLPA.CONTROLEPA, ' ') = ' ' THEN 'S' ELSE 'N' END) AS EXPLCONTROLE, ");
		query.append(" nullValue(DEMANDA.QTD, 0) AS QTD, ");
		query.append(" /*METAS DEMANDA.DTREF, METAS*/");
		query.append(" /*GIRO_PERIODO*/");
		// Counts the intermediate products registered for the same product, control and process;
		// the outer ORDER BY uses this count to put products with intermediates first.
		query.append(" (SELECT COUNT(TPRLPI.CODPRODPI)  FROM TPRLPI WHERE TPRLPI.CODPRODPA = TPRLPA.CODPRODPA AND TPRLPI.CONTROLEPA = TPRLPA.CONTROLEPA AND TPRLPI.IDPROC = TPRLPA.IDPROC ) AS TEM_PI ");
		query.append(" FROM TPRLPA   ");
		query.append(" \tINNER JOIN TGFPRO ON (TGFPRO.CODPROD = TPRLPA.CODPRODPA)  ");
		query.append("\tINNER JOIN TPRPRC ON (TPRLPA.IDPROC = TPRPRC.IDPROC) /*CRITERIA_FROM*/ ");
		// $DEMANDA is left as a literal token in the returned text, and this ON clause stays open
		// for the optional control condition.
		query.append("   LEFT JOIN ($DEMANDA) DEMANDA ON (DEMANDA.CODPROD = TPRLPA.CODPRODPA  ");

		// When planning is done by control, demand rows also have to agree on control: always for
		// type 'L', for type 'S' only with a blank process control, otherwise by equal control.
		if(configuracaoMPS.isPlanejamentoPorControle()) {
			query.append(" AND (  ");
			query.append("       TGFPRO.TIPCONTEST = 'L'  ");
			query.append("   \tOR ((TGFPRO.TIPCONTEST = 'S' AND  nullValue(TPRLPA.CONTROLEPA, ' ')  = ' ') OR nullValue(TPRLPA.CONTROLEPA, ' ') = DEMANDA.CONTROLE))");
		}

		// Closes the ON clause opened by the LEFT JOIN, so it must come after the optional control
		// condition.
		query.append(" ) ");
		query.append(" WHERE TPRPRC.PADRAO = 'S' /*CRITERIA_WHERE*/ ");

		if(marcas.size() > 0) {
			query.append("AND ");
			String inClause = SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas, 1000);
			query.append(inClause);
		}

		// A blank custom filter is treated as absent; otherwise it is compiled against the Produto
		// entity and spliced into the marker comments.
		if(StringUtils.getEmptyAsNull(filtroPersonalizado) != null) {
			EntityDAO dao = DataDictionaryUtils.getDao("Produto", entityFacade);
			// Each table name maps to itself so the compiled criteria refer to the tables exactly
			// as this query names them.
			Map<String, String> manualAliases = new HashMap<>();
			manualAliases.put("TPRLPA", "TPRLPA");
			manualAliases.put("TGFPRO", "TGFPRO");
			manualAliases.put("TPRPRC", "TPRPRC");
			EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(filtroPersonalizado, manualAliases);

			if(criteria.getWhere() != null) {
				StringUtils.replaceString("/*CRITERIA_WHERE*/", " AND " + criteria.getWhere(), query, false);
			}

			if(criteria.getFrom() != null) {
				StringUtils.replaceString("/*CRITERIA_FROM*/", criteria.getFrom(), query, false);
			}
		}

		if(filtroClassificacao != null) {
			Collection<BigDecimal> classificadores = new ArrayList<>();
			// Only the first matching structure node is used; when none matches, no classification
			// condition is added.
			Collection<DynamicVO> noVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("NoEstrutura", "this.NUEST = ? AND this.CHAVEREGISTRO = ?", new Object[]{4, filtroClassificacao}));
			if(noVO.size() > 0) {
				BigDecimal nuno = noVO.iterator().next().asBigDecimal("NUNO");
				ClassificadoresProdutosHelper classificadorHelper = new ClassificadoresProdutosHelper(jdbc);
				classificadorHelper.preencheCodigos(nuno, classificadores);

				// An empty classifier list adds no condition, so every classification passes.
				if(classificadores.size() > 0) {
					query.append(" AND ");
					query.append(" EXISTS ( ");
					query.append("\tSELECT 1 ");
					query.append("\tFROM TGFCLP CLP ");
					query.append("\tWHERE ");
					query.append("\t\tCLP.CODPROD = TGFPRO.CODPROD AND ");

					query.append(SQLUtils.buildINClauseByValues("CLP.CODCLASSIF", classificadores));
					query.append(" ) ");
				}
			}
		}

		query.append(" ) X ");
		query.append(" GROUP BY X.CODPROD, X.CONTROLE, X.TEM_PI, X.EXPLCONTROLE ");
		query.append(" ORDER BY TEM_PI DESC ");
		return query;
	}

	private void getProdutosIntermediarios(ItemMPS itemMPS) throws Exception {
		// consulta 1o. nivel de PIs
		Collection<ProdutoIMps> pisNecessarios = getPisNecessarios(itemMPS.idProc, itemMPS.codProd, itemMPS.controle);
		// The PI rows are fully read and their result set closed before this loop recurses, which
		// lets nested calls reuse the session-cached statement.
		Collection<ItemMPS> itensMPS_PI = new ArrayList<>();
		for(ProdutoIMps pi : pisNecessarios) {
			ItemMPS itemMPS_PI = new ItemMPS(pi.codProd, pi.controle);

			if(itensMPS.containsKey(itemMPS_PI)) {
				itemMPS_PI = itensMPS.get(itemMPS_PI);
			} else {
				// A PI seen for the first time takes its own demand from demandaPorProduto, or
				// zero if it has no direct demand.
				itemMPS_PI.demandaBrutaItem = BigDecimalUtil.getValueOrZero(demandaPorProduto.get(new ProdutoControle(itemMPS_PI.codProd, itemMPS_PI.controle)));
			}
			itemMPS_PI.demandaBrutaCalculada = itemMPS_PI.demandaBrutaCalculada.add(itemMPS_PI.demandaBrutaItem);
			itensMPS_PI.add(itemMPS_PI);
			itensMPS.put(itemMPS_PI, itemMPS_PI);

			// Chama para possíveis subniveis de PIs
			getProdutosIntermediarios(itemMPS_PI);

			// Chama para o 1o nivel de MPs (MP do PI)
			getMateriasPrima(itemMPS_PI);
		}
		// The parent's child list is stored after all children have been expanded depth-first.
		pa_pis.put(itemMPS, itensMPS_PI);
	}

	private Collection<ProdutoIMps> getPisNecessarios(BigDecimal idProc, BigDecimal codProd, String controle) throws Exception {
		Collection<ProdutoIMps> listaPI = new ArrayList<>();
		ResultSet resultSet = null;
		// The statement is cached in the JapeSession under a fixed key, so every call in the
		// session, recursive ones included, shares one prepared query with reused statements.
		NativeSql queListaPI = (NativeSql) JapeSession.getProperty("br.com.mgeprod.queListaPI");
		try {
			if(queListaPI == null) {
				queListaPI = new NativeSql(jdbc);
				queListaPI.loadSql(this.getClass(), "ProcessoProdutivo_queListaPI.sql");
				queListaPI.setReuseStatements(true);
				JapeSession.putProperty("br.com.mgeprod.queListaPI", queListaPI);
			}

			queListaPI.setNamedParameter("IDPROC", idProc);
			queListaPI.setNamedParameter("CODPRODPA", codProd);
			// Only the query parameter is trimmed; the untrimmed controle is what 'H' rows inherit
			// below.
			queListaPI.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controle));
			resultSet = queListaPI.executeQuery();

			while(resultSet.next()) {
				String controlemp = resultSet.getString("CONTROLEMP");
				// A null control becomes a single space, so such items compare equal to items
				// keyed with " ".
				controlemp = (controlemp == null) ? " " : controlemp;
				String tipoControlemp = resultSet.getString("TIPOCONTROLEMP");
				// For type 'H', the component takes the parent's control instead of its own.
				if("H".equals(tipoControlemp)) {
					controlemp = controle;
				} else if("I".equals(tipoControlemp)) {
				}

				ProdutoIMps pi = new ProdutoIMps();
				pi.codProd = resultSet.getBigDecimal("CODPRODMP");
				pi.controle = controlemp;

				pi.tipoNroLoteSubOp = resultSet.getString("TIPONROLOTE");
				pi.aguardarSubOp = resultSet.getString("AGUARDARSUBOP");
				pi.tipoSubOp = resultSet.getString("TIPOSUBOP");
				listaPI.add(pi);
			}
		} finally {
			JdbcUtils.closeResultSet(resultSet);
		}

		return listaPI;
	}

	/**
	 * Same accumulation as for PIs but without recursion; the item's component list is stored in
	 * pa_mps.
	 */
	private void getMateriasPrima(ItemMPS itemMPS) {
		Collection<ProdutoIMps> materiasPrima = new ArrayList<>();
		Collection<ItemMPS> itensMPS_MP = new ArrayList<>();
		for(ProdutoIMps mp : materiasPrima) {
			ItemMPS itemMPS_MP = new ItemMPS(mp.codProd, mp.controle);
			if(itensMPS.containsKey(itemMPS_MP)) {
				itemMPS_MP = itensMPS.get(itemMPS_MP);
			} else {
				itemMPS_MP.demandaBrutaItem = BigDecimalUtil.getValueOrZero(demandaPorProduto.get(new ProdutoControle(itemMPS_MP.codProd, itemMPS_MP.controle)));
			}
			itemMPS_MP.demandaBrutaCalculada = itemMPS_MP.demandaBrutaCalculada.add(itemMPS_MP.demandaBrutaItem);
			itensMPS_MP.add(itemMPS_MP);
			itensMPS.put(itemMPS_MP, itemMPS_MP);
		}
		pa_mps.put(itemMPS, itensMPS_MP);
	}

	/**
	 * Identity depends only on codProd and controle; idProc, isPA, demand and stock fields do not
	 * affect equality or hashing.
	 */
	class ItemMPS {

		public BigDecimal idProc;
		public boolean isPA;

		BigDecimal nuMps;
		BigDecimal codProd;
		String controle;
		String unidade;
		BigDecimal demandaBrutaItem;
		BigDecimal demandaBrutaCalculada;
		BigDecimal estoque;

		public ItemMPS(BigDecimal codProd, String controle) {
			this.codProd = codProd;
			this.controle = controle;
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof ItemMPS)) {
				return false;
			}
			ItemMPS other = (ItemMPS) o;
			return Objects.equals(codProd, other.codProd) && Objects.equals(controle, other.controle);
		}

		@Override
		public int hashCode() {
			return Objects.hash(codProd, controle);
		}
	}

	/**
	 * Holds one row of the PI query, the component's product, control and sub-order settings,
	 * before it becomes an ItemMPS.
	 */
	class ProdutoIMps {

		public String tipoNroLoteSubOp;
		public String aguardarSubOp;
		public String tipoSubOp;

		BigDecimal codProd;
		String controle;

		BigDecimal demanda;
	}

}
