/*
 * Builds MPS items (ItemPlanoMestreProducao keyed by ProdutoControle) for one plan record by
 * sizing an unsaved LancamentoOPNaoPersistente launch level by level. gerarItensMPS gets gross
 * demand per product, inserts an order per product, resizes each level's lots to the item's net
 * quantity so that the next level's indirect demand follows from them, then adds items for
 * products seen only as dependencies. With two periods configured, a second launch seeded with the
 * first one's dependency maps and processes gives every first-period item one child item. Each
 * item also pulls pending purchase-order, open-order and other-plan quantities through SQL, and
 * the other public methods rebuild items into fresh maps.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.SeletorProcessoProdutivo;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOPNaoPersistente;
import br.com.meldaria.mgeprod.model.lancamento.ProcessoNaoEncontradoException;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoDemanda;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.ClassificadoresProdutosHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public class GeradorItensMPS {
	
	/**
	 * Shared by every query, launch, calculator and process lookup built here; nothing in this
	 * class opens or closes it.
	 */
	private JdbcWrapper jdbc;
	
	/**
	 * Plan number: filters the saved ItemPlanoMestreProducao lookups, keys the open-order cache,
	 * binds the open-order query and is passed into every item built.
	 */
	private BigDecimal numps;

	/**
	 * Loaded once in the constructor from the plan's CODCMPS; its flags decide the period count,
	 * purchase-order use, the demand type and every product filter in getFiltroPA.
	 */
	private ConfiguracaoMPS configuracaoMPS;

	/**
	 * Plan start and end dates bound the other-plans query and the metas demand recalculation, and
	 * are passed, with the order dates below, to the demand builder.
	 */
	private Timestamp dataInicioPlano;

	private Timestamp dataInicioPedidos;

	private Timestamp dataFinalPlano;
	
	private Timestamp dataFinalPedidos;

	private BigDecimal plantaManufatura;
	
	/**
	 * Demand adjustment percent read from PERCAJUSTEDEM and handed unchanged to each
	 * ItemPlanoMestreProducao constructor.
	 */
	private BigDecimal ajusteDeDemandaPercentual;
	
	/**
	 * Demand source; both entry points that read it call getDemandaPorProduto, which runs
	 * calcular, before reading getDemandaPorPeriodo.
	 */
	CalculadorDemandaMPS calculadorDemanda;
	
	/**
	 * Stock source for first-period and single-product items;
	 * gerarItensProdutosIntermediariosAPartirDePA builds its own local instance instead.
	 */
	CalculadorEstoqueMPS calculadorEstoque;
	
	/**
	 * Built lazily on first use and then reused, with only its named parameters rebound on each
	 * call.
	 */
	private NativeSql queryQtdOutrosPlanejamentos;
	
	/**
	 * Built once on first use, so the custom filter and operation groups read at that moment stay
	 * fixed for the life of this instance.
	 */
	private NativeSql queryPedidosPendentes;
	
	/**
	 * Current in-memory launch; each generating method replaces it, and buildItemPlanoMestre and
	 * buildItemPeriodoFilho read whichever one is current, so they must run after it is set.
	 */
	private LancamentoOPNaoPersistente lancamentoOP;
	
	/**
	 * Products whose items are not recalculated in the first period: a fixed PA's lot is sized
	 * from its saved net quantity, and a fixed PI gets no new item.
	 */
	private Collection<ProdutoControle> produtosFixados;
	
	/**
	 * First-period items by product; each may later receive one child item for the next period
	 * through addItemFilho.
	 */
	private HashMap<ProdutoControle, ItemPlanoMestreProducao> itensMPS;
	
	private LinkedHashMap<String, ItemLancamentoOPBean> produtosAcabadosInseridos = new LinkedHashMap<String, ItemLancamentoOPBean>(); 
	
	/**
	 * Dependency maps and processes taken from the first-period launch at its end and injected
	 * into the next-period launch; until that happens they are the empty maps created here.
	 */
	private Map<String, DependenciaLancamentoOPBean> dependenciasPorProduto = new HashMap<String, DependenciaLancamentoOPBean>();

	private Map<String, Collection<DependenciaLancamentoOPBean>> dependenciasPorProdutoPA = new HashMap<String, Collection<DependenciaLancamentoOPBean>>();
	
	private HashMap<BigDecimal, ItemLancamentoOPBean> processos = new HashMap<BigDecimal, ItemLancamentoOPBean>(); 
	
	public GeradorItensMPS(DynamicVO planoMestreVO, JdbcWrapper jdbcWrapper) throws Exception{
		jdbc = jdbcWrapper;
		numps = planoMestreVO.asBigDecimal("NUMPS");
		configuracaoMPS = new ConfiguracaoMPS();
		configuracaoMPS.carregarConfiguracao(planoMestreVO.asBigDecimal("CODCMPS"));
		dataInicioPlano = planoMestreVO.asTimestamp("DTINICMPS");
		dataFinalPlano = planoMestreVO.asTimestamp("DTFINMPS");
		dataInicioPedidos = planoMestreVO.asTimestamp("DTINIPED");
		dataFinalPedidos = planoMestreVO.asTimestamp("DTFINPED");
		plantaManufatura = planoMestreVO.asBigDecimal("CODPLANTA");
		ajusteDeDemandaPercentual = planoMestreVO.asBigDecimal("PERCAJUSTEDEM");
		// The configuration and all four dates must already be set here, because both calculator
		// builders read them.
		calculadorDemanda = buildCalculadorDemandaMPS();
		calculadorEstoque = buildCalculadorEstoqueMPS();
		// Empty until gerarItensMPS supplies the caller's collection.
		produtosFixados = new ArrayList<ProdutoControle>();
		itensMPS = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();
	}
	
	/**
	 * Returns the live map last built or injected, not a copy, so changes made by callers are seen
	 * by later period generation.
	 */
	public HashMap<ProdutoControle, ItemPlanoMestreProducao> getItensMPSGerados() {
		return itensMPS;
	}

	/**
	 * Builds the first period and, when configured, the next one; the order is required because
	 * the next period reads the dependency maps and processes the first period leaves in the
	 * fields.
	 */
	public HashMap<ProdutoControle, ItemPlanoMestreProducao> gerarItensMPS(
			Collection<ProdutoControle> produtosFixados) throws Exception {
		this.produtosFixados = produtosFixados;
		// A new map on every call, so items from an earlier run are not mixed in; a caller holding
		// the previous map keeps it unchanged.
		itensMPS = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();
		gerarItensPrimeiroPeriodo(); //TODO: Como compartilhar os produtos entre os primeiros e segundo período?
		gerarItensPeriodosFilhos();
		return itensMPS;
	}
	/**
	 * Runs exactly the same steps as gerarItensMPS and returns the same kind of map.
	 */
	public HashMap<ProdutoControle, ItemPlanoMestreProducao> gerarItensMPS2(
			Collection<ProdutoControle> produtosFixados) throws Exception {
		this.produtosFixados = produtosFixados;
		itensMPS = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();
		gerarItensPrimeiroPeriodo(); //TODO: Como compartilhar os produtos entre os primeiros e segundo período?
		gerarItensPeriodosFilhos();
		return itensMPS;
	}

	/**
	 * Attaches next-period items to a first-period map supplied by the caller; the dependency maps
	 * and processes it seeds from are those left by this instance's last first-period run, or the
	 * empty initial maps if there was none.
	 */
	public void gerarItensPeriodosFilhos(
			HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPrimeiroPeriodo)
			throws Exception {
		// The caller's map becomes itensMPS itself, so children are attached to the caller's own
		// item objects.
		this.itensMPS = itensPrimeiroPeriodo;		
		gerarItensPeriodosFilhos();
	}

	private void gerarItensPeriodosFilhos() throws Exception {
		int qtdPeriodos = 1;
		if (configuracaoMPS.getMrpParaDoisPeriodos()) {
			qtdPeriodos = 2;
		}
		// Runs once when two periods are configured and not at all otherwise: qtdPeriodos 2 gives
		// only i = 1, qtdPeriodos 1 gives no pass.
		for (int i = 1; i < qtdPeriodos; i++){
			gerarItensProximoPeriodo();
		}
	}

	/**
	 * Builds first-period items from gross demand and, at the end, copies the launch's dependency
	 * state into the fields for the next period.
	 */
	private void gerarItensPrimeiroPeriodo() throws Exception {
		//Demanda bruta
		HashMap<ProdutoControle, BigDecimal> demandaPorProduto = getDemandaPorProduto();				
		HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> demandaPorPeriodo = calculadorDemanda.getDemandaPorPeriodo();
		// The launch skips PIs without a production process, does not adjust lots to minimum or
		// multiple, shares PA processes and ignores PI configuration; all four are set before the
		// first insert.
		lancamentoOP = new LancamentoOPNaoPersistente(jdbc);
		lancamentoOP.setIgnorarPISemProcessoProdutivo(true);
		lancamentoOP.setAjustarTamanhoLoteMinMultiplo(false);
		lancamentoOP.setCompartilharProcessosPA(true);
		lancamentoOP.setUsaConfigPI(false);
		//Inserir PAs
		for (Entry<ProdutoControle, BigDecimal> entry : demandaPorProduto.entrySet()){
			// One order per product with gross demand is inserted before any lot is sized, so the
			// whole dependency tree exists in the launch when sizing starts.
			ProdutoControle produto = entry.getKey();
			// A ProcessoNaoEncontradoException leaves that product without an order and the loop
			// goes on; the size check keeps a product already produced in the launch from getting
			// a second order.
			try {
				if (lancamentoOP.getSeqItensProduzindoPA(produto).size() == 0){//Verificar porque não está vindo listas vazias
					lancamentoOP.inserirOPProducao(produto.getCodProd(),
												   produto.getControle(),
												   plantaManufatura);
				}
			} catch (ProcessoNaoEncontradoException e) {
				//continuar
			}
		}
		//Inserir PIs
		ajustarTamanhoDosLotesPrimeiroPeriodo(demandaPorProduto, demandaPorPeriodo);
		//Gerar itens de MPS para PI que ainda não existem no MPS
		HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = calculaDemandaIndiretaPorProduto();
		// Runs after the level-by-level lot sizing, so these indirect quantities reflect the final
		// lots of every level. Each product that is not fixed and still has no item gets one, with
		// gross demand from the demand map when it has an entry and zero otherwise.
		for (Entry<ProdutoControle, BigDecimal> entry : demandaIndiretaPorProdControle.entrySet()){
			BigDecimal demandaIndireta = entry.getValue();
			ProdutoControle produto = entry.getKey();
			if (!produtosFixados.contains(produto)){
				ItemPlanoMestreProducao itemPlanoMestre = itensMPS.get(produto);
				// Products already sized as PA during lot sizing keep the item built for them
				// there.
				if (itemPlanoMestre == null){
					BigDecimal estoque = calculadorEstoque.getQtdEstoquePA(produto);
					BigDecimal demandaBruta = BigDecimal.ZERO;
					if (demandaPorProduto.containsKey(produto)){
						demandaBruta = demandaPorProduto.get(produto);
					}
					// This overload looks up the default production process first; a
					// ProcessoNaoEncontradoException here is not caught and ends gerarItensMPS.
					itemPlanoMestre = buildItemPlanoMestre(produto, demandaBruta, demandaIndireta, estoque, true);
					ArrayList<DemandaPorPeriodo> demandaProdutoPorPeriodo = demandaPorPeriodo.get(produto);
					if (demandaProdutoPorPeriodo != null){
						itemPlanoMestre.setDemandaPorPeriodo(demandaProdutoPorPeriodo);
						// Average turnover is taken from the item's gross demand as read after the
						// period list is attached.
						itemPlanoMestre.setQtdGiroMedio(itemPlanoMestre.getQtdDemandaBruta());
					}
					itensMPS.put(produto, itemPlanoMestre);
				}
			}
		}
		// Saved only after all sizing, so gerarItensProximoPeriodo can start its own launch from
		// the same processes and dependencies.
		dependenciasPorProduto = lancamentoOP.getDependenciasPorProduto();
		dependenciasPorProdutoPA = lancamentoOP.getDependenciasPorProdutoPA();
		processos = lancamentoOP.getProcessos();
	}
	
	/**
	 * Reads from the current launch, so the result changes whenever a lot is resized; callers
	 * needing current values call it after resizing.
	 */
	private final HashMap<ProdutoControle, BigDecimal> calculaDemandaIndiretaPorProduto() {
		return lancamentoOP.getQtdDependenciaPorPI();
	}

	/**
	 * Sizes lots one dependency level at a time: each pass sizes the current set, then gathers the
	 * products of the PI processes they depend on that have dependencies themselves, stopping when
	 * a pass gathers none. A level is sized before the next is gathered because the next level's
	 * indirect demand comes from these lots.
	 */
	private void ajustarTamanhoDosLotesPrimeiroPeriodo(HashMap<ProdutoControle, BigDecimal> demandaPorProduto,
									 				   HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> demandaPorPeriodo) throws Exception {
		ArrayList<ProdutoLancamentoOPBean> produtosAcabados = lancamentoOP.getProdutosAcabados();
		do{
			ajustarTamLotePAs(produtosAcabados, demandaPorProduto, demandaPorPeriodo);
			ArrayList<ProdutoLancamentoOPBean> piComDependencias = new ArrayList<ProdutoLancamentoOPBean>();
			for (ProdutoLancamentoOPBean paLancamentoOPBean : produtosAcabados){//PA que gerou os PIs
				ArrayList<DependenciaLancamentoOPBean> dependenciasPA = paLancamentoOPBean.getDependencias();
				for (DependenciaLancamentoOPBean dependenciaPALancamentoOPBean : dependenciasPA){
					BigDecimal seqopPi = dependenciaPALancamentoOPBean.getSeqopPi();
					ItemLancamentoOPBean processoPi = lancamentoOP.getProcesso(seqopPi);
					Collection<ProdutoLancamentoOPBean> produtosPI = processoPi.getProdutos();//produtos que depende do PI (PA ou PI)
					for (ProdutoLancamentoOPBean piLancamentoOPBean : produtosPI){
						// Products without dependencies are left out of the next pass, and a
						// product already gathered in this pass is not added twice.
						if (piLancamentoOPBean.getDependencias().size() > 0 && !piComDependencias.contains(piLancamentoOPBean)){
							piComDependencias.add(piLancamentoOPBean);
						}
					}
				}
			}
			// The gathered products become the next pass's input; an empty list ends the loop.
			produtosAcabados = piComDependencias;
		}while (produtosAcabados.size() > 0);//se houver PIs que também são PAs. (PAs que são dependentes)
	}

    /**
     * Sizes each given product that has a gross demand entry: a non-fixed product gets an item
     * built from stock, gross and indirect demand and stored in itensMPS, a fixed one uses its
     * saved net quantity, and either way its lot in the launch is resized to that quantity.
     */
    private void ajustarTamLotePAs(//
    		ArrayList<ProdutoLancamentoOPBean> produtosAcabados,//
			HashMap<ProdutoControle, BigDecimal> demandaPorProduto,//
			HashMap<ProdutoControle, 
			ArrayList<DemandaPorPeriodo>>demandaPorPeriodo) throws Exception {
    	//Alterar tamanho dos lotes de PAs
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Read once per pass, after the previous level was resized, so indirect demand produced by
		// parent lots is included.
		HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = calculaDemandaIndiretaPorProduto();
		for (ProdutoLancamentoOPBean produtoAcabadoLancamento : produtosAcabados){
			BigDecimal codprodPA = produtoAcabadoLancamento.getCodprod();
			String controlePA = produtoAcabadoLancamento.getControle();
			ProdutoControle produtoAcabado = new ProdutoControle(codprodPA, controlePA);
			BigDecimal demandaBruta = demandaPorProduto.get(produtoAcabado);
			// Products with no gross demand entry keep their lot as inserted and get no item in
			// this pass.
			if (demandaBruta != null){
				BigDecimal qtdProduzirLiquida = BigDecimal.ZERO, estoque;
				if (!produtosFixados.contains(produtoAcabado)){
					estoque = calculadorEstoque.getQtdEstoquePA(produtoAcabado);
					BigDecimal demandaIndireta = demandaIndiretaPorProdControle.get(produtoAcabado);
					if (demandaIndireta == null)
						demandaIndireta = BigDecimal.ZERO;
					// Uses the launch bean's process id directly instead of a fresh process
					// lookup, so no ProcessoNaoEncontradoException is raised by a lookup here.
					ItemPlanoMestreProducao itemPlanoMestre = buildItemPlanoMestre(produtoAcabadoLancamento.getIdproc(), produtoAcabado, demandaBruta, demandaIndireta, estoque, true);
					ArrayList<DemandaPorPeriodo> demandaProdutoPorPeriodo = demandaPorPeriodo.get(produtoAcabado);
					if (demandaProdutoPorPeriodo != null){
						itemPlanoMestre.setDemandaPorPeriodo(demandaProdutoPorPeriodo);
						itemPlanoMestre.setQtdGiroMedio(itemPlanoMestre.getQtdDemandaBruta());
					}
					// A product reached again on a later pass replaces its earlier item, which
					// then carries the newer indirect demand.
					itensMPS.put(produtoAcabado, itemPlanoMestre);
					qtdProduzirLiquida = itemPlanoMestre.getQtdProduzirLiquida();
				}else{
					//produtos fixados
					Collection<DynamicVO> result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS=? AND this.CODPROD= ? AND this.CONTROLE = ?", 
																														   new Object[]{numps,
																																		produtoAcabado.getCodProd(),
																																		produtoAcabado.getControle()}));
					// Takes the first saved item for this plan, product and control; an empty
					// result makes next() throw NoSuchElementException.
					DynamicVO vo = result.iterator().next();
					qtdProduzirLiquida = vo.asBigDecimal("QTDPRODUZIRLIQ");
				}
				// Negative net quantities become zero lots: -30 gives 0, while 45 stays 45.
				if (qtdProduzirLiquida.compareTo(BigDecimal.ZERO) < 0){
					qtdProduzirLiquida = BigDecimal.ZERO;
				}
				
				lancamentoOP.setUsaConfigPI(false);
				lancamentoOP.alterarTamanhoLoteProduto(produtoAcabadoLancamento.getSeqop(), produtoAcabadoLancamento.getCodprod(), produtoAcabadoLancamento.getControle(), qtdProduzirLiquida, false);
			}
		}
	}

	/**
	 * Runs the configured demand calculator on the PA query; for PROJECAO_DE_GIRO it then fills
	 * gaps from a metas calculator limited to products with demand, over the plan dates.
	 */
	private HashMap<ProdutoControle, BigDecimal> getDemandaPorProduto() throws Exception {
			StringBuffer filtroPA = getFiltroPA();
			calculadorDemanda.calcular(filtroPA);
			HashMap<ProdutoControle, BigDecimal> demandaPorProduto = calculadorDemanda.getDemandaPorProduto();
			if (configuracaoMPS.getTipoDemanda() == TipoDemanda.PROJECAO_DE_GIRO){
				//Recalcular demais produtos na área de Metas
				CalculadorDemandaMetas calculadorDemandaMetas = new CalculadorDemandaMetas(configuracaoMPS, dataInicioPlano, dataFinalPlano, this.jdbc);
				calculadorDemandaMetas.setSomenteProdutosComDemanda(true);
				calculadorDemandaMetas.calcular(filtroPA);
				for (Entry<ProdutoControle, BigDecimal> entry : calculadorDemandaMetas.getDemandaPorProduto().entrySet()){
					ProdutoControle prodControle = entry.getKey();
					BigDecimal demanda = entry.getValue();
					// The zero test uses intValue, which truncates: a demand of 0.4 counts as zero
					// and is replaced by the metas value, while 1.2 is kept.
					if (!demandaPorProduto.containsKey(prodControle)
						 || demandaPorProduto.get(prodControle).intValue() == 0){
						demandaPorProduto.put(prodControle, demanda);
					}
				}
			}
			return demandaPorProduto;
	}
	
	/**
	 * Builds, without running it, the PA query grouped by product and control. $DEMANDA and the
	 * GIRO_PERIODO and METAS markers are left in the text; the CRITERIA markers are replaced only
	 * when a custom filter compiles to a from or where part, and any left over stay as SQL
	 * comments.
	 */
	private StringBuffer getFiltroPA() throws Exception{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		ArrayList<String> marcas = configuracaoMPS.getFiltroMarcaProdutos();
		String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoProdutos();
		BigDecimal filtroClassificacao = configuracaoMPS.getFiltroClassficacaoProdutos(); 
		
		StringBuffer query = new StringBuffer();
		query.append(" SELECT X.CODPROD, ");
		query.append(" \t\t  X.CONTROLE, ");
		query.append(" \t\t  SUM(X.QTD) as QTD, ");
		query.append(" \t\t  X.TEM_PI, ");
		query.append(" \t\t  /*GIRO_PERIODO_X*/ ");
		query.append(" \t\t  /*METAS X.DTREF, METAS*/ ");
		query.append(" \t\t  X.EXPLCONTROLE " );
		query.append(" FROM ( ");
		query.append("SELECT TPRLPA.CODPRODPA AS CODPROD, ");
		query.append(" (CASE WHEN DEMANDA.CODPROD IS NULL THEN TPRLPA.CONTROLEPA ELSE DEMANDA.CONTROLE END ) AS CONTROLE, "); //Necessário para o caso do controle nulo na TPRLPA (produto que veio por dependência)
		query.append(" (CASE WHEN TGFPRO.TIPCONTEST = 'S' AND nullValue(TPRLPA.CONTROLEPA, ' ') = ' ' THEN 'S' ELSE 'N' END) AS EXPLCONTROLE, "); //produto que será explodido para obter os controles associados   
		query.append(" nullValue(DEMANDA.QTD, 0) AS QTD, ");
		query.append(" /*METAS DEMANDA.DTREF, METAS*/");//inserida no método getFiltroProdutoPAComDemanda, da classe CalculadorDemandaMetas
		query.append(" /*GIRO_PERIODO*/");//inserida no método getFiltroProdutoPAComDemanda, da classe CalculadorDemandaGiro
		query.append(" (SELECT COUNT(TPRLPI.CODPRODPI)  FROM TPRLPI WHERE TPRLPI.CODPRODPA = TPRLPA.CODPRODPA AND TPRLPI.CONTROLEPA = TPRLPA.CONTROLEPA AND TPRLPI.IDPROC = TPRLPA.IDPROC ) AS TEM_PI ");//O idproc não poder ser PI;
		query.append(" FROM TPRLPA   ");
		query.append(" \tINNER JOIN TGFPRO ON (TGFPRO.CODPROD = TPRLPA.CODPRODPA)  ");
		query.append("\tINNER JOIN TPRPRC ON (TPRLPA.IDPROC = TPRPRC.IDPROC) /*CRITERIA_FROM*/ ");

		// normalmente DEMANDA conterá somente TIPCONTEST = 'S', mas em alguns casos
		// podemos ter produtos com TIPCONTEST = 'N' através de dependências
		query.append("   LEFT JOIN ($DEMANDA) DEMANDA ON (DEMANDA.CODPROD = TGFPRO.CODPROD  ");
		// With planning by control, a demand row joins only when the product's TIPCONTEST is 'L',
		// when it is 'S' with a blank PA control, or when the PA control equals the demand
		// control; without it the join is on product alone.
		if (configuracaoMPS.isPlanejamentoPorControle()){
			query.append(" AND (  ");
			query.append("       TGFPRO.TIPCONTEST = 'L'  ");
			query.append("   \tOR ((TGFPRO.TIPCONTEST = 'S' AND  nullValue(TPRLPA.CONTROLEPA, ' ')  = ' ') OR nullValue(TPRLPA.CONTROLEPA, ' ') = DEMANDA.CONTROLE))"); //TODO: Verificar tipo de parchamento com outra classe que utiliza o campo TIPCONTEST para verificar qual query de demanda utilizar. 
		} 
		query.append(" ) ");
		// Only default processes in the highest version among rows with the same CODPRC are read.
		query.append(" WHERE TPRPRC.PADRAO = 'S'  ");
		query.append("  AND TPRPRC.VERSAO =  (SELECT MAX(PRC.VERSAO) AS VERSAO FROM TPRPRC PRC WHERE PRC.CODPRC = TPRPRC.CODPRC) /*CRITERIA_WHERE*/");
		// The brand condition is appended after the CRITERIA_WHERE marker, so a custom where
		// clause inserted later lands before it; with no brands no condition is added.
		if (marcas.size() > 0){
			query.append("AND ");
			String inClause = SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas, 1000);
			query.append(inClause);
		}
		// The custom filter is compiled against the Produto entity, with the three tables mapped
		// to their own names so the compiled parts refer to the tables of this query.
		if (StringUtils.getEmptyAsNull(filtroPersonalizado) != null){
			EntityDAO dao = DataDictionaryUtils.getDao("Produto", entityFacade);
			Map<String, String> manualAliases = new HashMap<String, String>();
			manualAliases.put("TPRLPA", "TPRLPA");
			manualAliases.put("TGFPRO", "TGFPRO");
			manualAliases.put("TPRPRC", "TPRPRC");
			EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(filtroPersonalizado, manualAliases);
			if (criteria.getWhere() != null){
				StringUtils.replaceString("/*CRITERIA_WHERE*/", " AND " + criteria.getWhere(), query, false);
			}
			if (criteria.getFrom() != null){
				StringUtils.replaceString("/*CRITERIA_FROM*/", criteria.getFrom(), query, false);
			}			
		}
		// A classification filter adds a condition only when its structure node exists and yields
		// at least one code; otherwise products are not filtered by classification.
		if (filtroClassificacao != null){
			Collection<BigDecimal> classificadores = new ArrayList<BigDecimal>();
			Collection<DynamicVO> noVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("NoEstrutura", "this.NUEST = ? AND this.CHAVEREGISTRO = ?", 
																												   new Object[]{4, filtroClassificacao}));//CHAVEREGISTRO é o campo com o CODCLASSIF (o preenchimento do NO faz com que esse campo seja preenchido com o CODCLASSIF)
			if (noVO.size() > 0){
				BigDecimal nuno = noVO.iterator().next().asBigDecimal("NUNO");
				ClassificadoresProdutosHelper classificadorHelper = new ClassificadoresProdutosHelper(jdbc);
				classificadorHelper.preencheCodigos(nuno, classificadores);
				if (classificadores.size() > 0){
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
		// Closes the inner select; the outer query sums QTD per product, control, TEM_PI and
		// EXPLCONTROLE.
		query.append(" ) X ");
		query.append(" GROUP BY X.CODPROD, X.CONTROLE, X.TEM_PI, ");
		query.append(" /*GIRO_PERIODO_X*/ ");
		query.append(" /*METAS X.DTREF, METAS*/ ");
		query.append(" X.EXPLCONTROLE ");
		// Rows whose PA has PI links come first, since TEM_PI counts them and sorts descending.
		query.append(" ORDER BY TEM_PI DESC ");
		return query;
	}
	
	/**
	 * Returns the QTD of the first row of the stored query for this product, control, plan date
	 * range and situation, or zero when there is no row.
	 */
	private BigDecimal getQtdOutrosPlanejamentos(ProdutoControle produto) throws Exception{
		BigDecimal qtdOutrosPlanejamentos = BigDecimal.ZERO;
		NativeSql query = buildQueryQtdOutrosPlanejamentos();
		query.setNamedParameter("CODPROD", produto.getCodProd());
		query.setNamedParameter("CONTROLE", produto.getControle());
		query.setNamedParameter("DTINI", dataInicioPlano);
		query.setNamedParameter("DTFIN", dataFinalPlano);
		query.setNamedParameter("SITUACAO", "C");//PLANO_MESTRE_CALCULADO
		ResultSet rs = query.executeQuery();
		if(rs.next()){
			qtdOutrosPlanejamentos = rs.getBigDecimal("QTD");
		}
		rs.close();
		return qtdOutrosPlanejamentos;
	}
	
	private NativeSql buildQueryQtdOutrosPlanejamentos() throws Exception {
		if (queryQtdOutrosPlanejamentos == null){
			queryQtdOutrosPlanejamentos = new NativeSql(jdbc);
			queryQtdOutrosPlanejamentos.loadSql(this.getClass(), 
					   							"GeradorItensMPS_queQtdOutrosPlanejamentos.sql");
			queryQtdOutrosPlanejamentos.setReuseStatements(true);
		}
		return queryQtdOutrosPlanejamentos;
	}
	
	/**
	 * Builds the pending purchase-order query once: it sums ordered minus delivered quantity,
	 * nulls as zero, over items of headers with TIPMOV 'O', STATUSNOTA 'L' and PENDENTE 'S',
	 * optionally limited to configured TGFTOP groups and to a custom ItemNota filter.
	 */
	private NativeSql buildQueryQtdPedidosPendentes() throws Exception{
		
		if (queryPedidosPendentes == null){
			
			String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoPedidoCompraPA();
			boolean possuiFiltroPersonalizado = StringUtils.getEmptyAsNull(filtroPersonalizado) != null;
			EntityDAO.CompiledCriteria compiledCriteria = null;
			if (possuiFiltroPersonalizado){
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				compiledCriteria = entityFacade.getDAOInstance("ItemNota").buildCompiledCriteria(filtroPersonalizado, null, null, true);
			}
			
			ArrayList<String> topsPedidoDeCompraPA = configuracaoMPS.getGrupoTopsPedidoDeCompraPA();

			queryPedidosPendentes = new NativeSql(jdbc);
			queryPedidosPendentes.setReuseStatements(true);
			queryPedidosPendentes.appendSql("SELECT SUM(nullValue(TGFITE.QTDNEG, 0) - nullValue(TGFITE.QTDENTREGUE, 0)) AS QTD "); 
			queryPedidosPendentes.appendSql("FROM TGFITE ");
			if (compiledCriteria != null) {
				String compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
				if (compFrom != null) {
					// The custom from part goes right after TGFITE and before WHERE.
					queryPedidosPendentes.appendSql(compFrom);
				}
			}
			queryPedidosPendentes.appendSql("WHERE TGFITE.NUNOTA IN ( ");
			queryPedidosPendentes.appendSql("  SELECT NUNOTA "); 
			// TGFTOP is joined only when groups are configured, since the group condition is its
			// only use.
			if (topsPedidoDeCompraPA.size() > 0){
				queryPedidosPendentes.appendSql("  FROM TGFCAB JOIN TGFTOP ON (TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER) ");
			}else{
				queryPedidosPendentes.appendSql("  FROM TGFCAB "); 				
			}
			queryPedidosPendentes.appendSql("  WHERE TGFCAB.TIPMOV = 'O' ");
			if (topsPedidoDeCompraPA.size() > 0){				
				queryPedidosPendentes.appendSql("  AND ");
				String inClause = SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.GRUPO", topsPedidoDeCompraPA, 1000);				
				queryPedidosPendentes.appendSql(inClause);
			}
			queryPedidosPendentes.appendSql("  AND (TGFCAB.STATUSNOTA = 'L' AND TGFCAB.PENDENTE = 'S') ) ");
			queryPedidosPendentes.appendSql("AND TGFITE.CODPROD = :CODPROD ");
			// A null :CONTROLE lets the item match any control of the product.
			queryPedidosPendentes.appendSql("AND (:CONTROLE IS NULL OR TGFITE.CONTROLE = :CONTROLE) ");
			
			if (compiledCriteria != null) {
				String compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
				if (compWhere != null) {
					// The custom where part is wrapped in parentheses so an OR inside it cannot
					// widen the conditions before it.
					queryPedidosPendentes.appendSql(" AND (").appendSql(compWhere).appendSql(")");
				}
			}			
		}
		return queryPedidosPendentes;
	}
	
	/**
	 * Returns zero without querying when purchase orders are not to be considered.
	 */
	private BigDecimal getQtdPedidosDeCompraPendentes(ProdutoControle produto) throws Exception {
		
		BigDecimal qtdProdutoEmPedidosDeCompraPendente = BigDecimal.ZERO;
		
		if (!configuracaoMPS.isConsiderarPedidosCompraPA()){
			return qtdProdutoEmPedidosDeCompraPendente;
		}
		
		NativeSql query = buildQueryQtdPedidosPendentes();
		query.setFillNamedParametersWithNull(true);
		query.setNamedParameter("CODPROD", produto.getCodProd());		
		ResultSet resultSet = null;
		try {
			// CONTROLE is bound only for a non-empty control; otherwise the fill-with-null setting
			// leaves it null, so the IS NULL branch covers every control of the product.
			if (StringUtils.getEmptyAsNull(produto.getControle()) != null) {
				query.setNamedParameter("CONTROLE", produto.getControle());
			}
			
			resultSet = query.executeQuery();
			
			if (resultSet.next()){
				qtdProdutoEmPedidosDeCompraPendente = resultSet.getBigDecimal("QTD");
			}
			
			// SUM over no matching rows yields NULL, which becomes zero here.
			if (qtdProdutoEmPedidosDeCompraPendente == null) {
				qtdProdutoEmPedidosDeCompraPendente = BigDecimal.ZERO;
			}
			
		} finally {
			// Closes the result set even when the query or reading fails.
			JdbcUtils.closeResultSet(resultSet);
		}

		return qtdProdutoEmPedidosDeCompraPendente;
	}	
	
	/**
	 * Looks up the product's default production process for the plan's plant, then delegates;
	 * gerarItensProdutosIntermediariosAPartirDePA catches ProcessoNaoEncontradoException around
	 * this call.
	 */
	private ItemPlanoMestreProducao buildItemPlanoMestre(ProdutoControle produto, BigDecimal demandaBruta, BigDecimal demandaIndireta, BigDecimal estoque, boolean itemPeriodoUm) throws Exception{
		//Produto sem PI cadastrado
		BigDecimal idproc = getProcessoProdutivoParaProduto(produto, plantaManufatura, true);
		return buildItemPlanoMestre(idproc, produto, demandaBruta, demandaIndireta, estoque, itemPeriodoUm);
	}
	
	/**
	 * Builds one item for the first period when itemPeriodoUm is true, sets its demand and stock,
	 * and marks it as PI when the launch lists a dependency for its product and control.
	 */
	private ItemPlanoMestreProducao buildItemPlanoMestre(BigDecimal idproc, ProdutoControle produto, BigDecimal demandaBruta, BigDecimal demandaIndireta, BigDecimal estoque, boolean itemPeriodoUm) throws Exception{
		ItemPlanoMestreProducao item = new ItemPlanoMestreProducao(numps, idproc, produto, configuracaoMPS, ajusteDeDemandaPercentual, itemPeriodoUm);
		item.setQtdDemandaBruta(demandaBruta);
		item.setQtdDemandaIndireta(demandaIndireta);
		item.setQtdEmEstoque(estoque);
		
		Map<String, DependenciaLancamentoOPBean> dependencias = lancamentoOP.getDependenciasPorProduto();
		// The key has the form codprod:controle, the same form the next-period sizing uses; a null
		// control becomes the text null, e.g. 123:null.
		if(!dependencias.isEmpty() && dependencias.containsKey(produto.getCodProd() + ":" + produto.getControle())){
			item.setProdutoIntermediario(true);
		}
		
		// Up to three lookups run for every item built: pending purchase orders (skipped when
		// disabled), open orders and other plans.
		BigDecimal qtdPedidosDeCompraPendentes = getQtdPedidosDeCompraPendentes(produto);
		item.setQtdEmPedidosDeCompraPendentes(qtdPedidosDeCompraPendentes);
		BigDecimal qtdEmOP = getQtdEmOrdensDeProducao(produto);
		item.setQtdEmOP(qtdEmOP);
		BigDecimal qtdOutrosPlanejamentos = getQtdOutrosPlanejamentos(produto);
		item.setQtdOutrosPlanejamentos(qtdOutrosPlanejamentos);
		return item;
	}
	
	/**
	 * Creates a new selector per call, limited to default processes when asked, for the production
	 * process type.
	 */
	private BigDecimal getProcessoProdutivoParaProduto(ProdutoControle produto, BigDecimal codPlanta, boolean somenteProcessoPadrao) throws Exception{
		SeletorProcessoProdutivo seletorProcesso = new SeletorProcessoProdutivo(jdbc);
		seletorProcesso.setUsarSomenteProcessosPadrao(somenteProcessoPadrao);
		return seletorProcesso.getProcessoParaProduto(produto, codPlanta, TipoProcesso.PRODUCAO);
	}
	
	/**
	 * Returns the TOTAL of the first matching row of the cached open-order data set, or zero when
	 * none matches; the result set is closed in all cases.
	 */
	private BigDecimal getQtdEmOrdensDeProducao(ProdutoControle produto) throws Exception{
		BigDecimal qtdEmOrdensDeProducao = BigDecimal.ZERO;
		ResultSet rs = null;
		try{
			rs = getRsetQtdEmOrdensDeProducao(jdbc, numps, produto.getCodProd(), produto.getControle());
			if (rs.next()){
				qtdEmOrdensDeProducao = rs.getBigDecimal("TOTAL");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return qtdEmOrdensDeProducao;
	}
	
	public static ResultSet getRsetQtdEmOrdensDeProducao(JdbcWrapper jdbcWrapper, final BigDecimal numps, final BigDecimal codProdPA, final String controle) throws Exception {
		// The data set is shared per plan number through this key, so every product of one plan
		// filters the same data set.
		String cacheKey = ComercialUtils.class.getName() + ":getQtdEmOrdensDeProducao_cache@" + numps;
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey , jdbcWrapper, new InMemoryDataSet.DatasetPreparer(){
			public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
				// Loaded from a resource and bound to the plan number only; product and control
				// are filtered in memory below.
				sql.loadSql(getClass(), "PlanoMestreProducao_queQtdEmOrdensDeProducao.sql");
				sql.setNamedParameter("NUMPS", numps);				
				ds.addObservingTable("TPRIPROC");
				ds.addObservingTable("TPRIPA");				
			}
		});
		InMemoryDataSet.Query q = mds.query();
		return q.filter(new InMemoryDataSet.Filter() {
			// A null CODPRODPA counts as zero and the row's control is trimmed before comparing; a
			// null controle argument never matches, because String.equals(null) is false.
			public boolean aceptRow(Row r) {
				BigDecimal rowCodProdPA = BigDecimalUtil.getValueOrZero( r.asBigDecimal("CODPRODPA") );
				String rowControle = ComercialUtils.trimControleEstoque(r.asString("CONTROLEPA"));
				return codProdPA.equals(rowCodProdPA) && rowControle.equals(controle);
			}
		}).exec();
	}

	/**
	 * Rebuilds items for one product under a chosen process plus its PIs into a new map; itensMPS
	 * is untouched, but demand is recalculated and the lancamentoOP field is replaced.
	 */
	public HashMap<ProdutoControle, ItemPlanoMestreProducao> gerarItensAPartirDeProdutoProcesso(
			ProdutoControle produto, BigDecimal idproc) throws Exception {
		HashMap<ProdutoControle, BigDecimal> demandaPorProduto = getDemandaPorProduto();	
		HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> demandaPorPeriodo = calculadorDemanda.getDemandaPorPeriodo();
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();		
		//1- Recalcular itens relacionados a este processo e produto
		//Cria PA no MPS com o processo selecionado, calcula demanda indireta, estoque e define o seu tamanho de lote
		lancamentoOP = new LancamentoOPNaoPersistente(jdbc);
		lancamentoOP.setIgnorarPISemProcessoProdutivo(true);
		lancamentoOP.setUsaConfigPI(false);
		BigDecimal seqop = lancamentoOP.inserirPAComProcessoEspecifico(idproc, produto, plantaManufatura, TipoProcesso.PRODUCAO);
		ProdutoLancamentoOPBean produtoLancamentoOPBean = lancamentoOP.getProcesso(seqop).getProduto(produto.getCodProd(), produto.getControle());
		BigDecimal demandaBruta = demandaPorProduto.get(produto);
		if (demandaBruta == null){
			demandaBruta = BigDecimal.ZERO;
		}
		BigDecimal estoque = calculadorEstoque.getQtdEstoquePA(produto);
		// The product itself gets zero indirect demand and gross demand zero when the demand map
		// has no entry for it.
		ItemPlanoMestreProducao itemPlanoMestre = buildItemPlanoMestre(idproc, produto, demandaBruta, BigDecimal.ZERO, estoque, true);
		ArrayList<DemandaPorPeriodo> demandaProdutoPorPeriodo = demandaPorPeriodo.get(produto);
		if (demandaProdutoPorPeriodo != null){
			itemPlanoMestre.setDemandaPorPeriodo(demandaProdutoPorPeriodo);
			itemPlanoMestre.setQtdGiroMedio(itemPlanoMestre.getQtdDemandaBruta());
		}
		itensPlanoMestre.put(produto, itemPlanoMestre);
		// A negative net quantity is clamped to zero before resizing, so the PIs below are sized
		// from a non-negative lot.
		BigDecimal qtdProduzirLiquida = itemPlanoMestre.getQtdProduzirLiquida();
		if (qtdProduzirLiquida.compareTo(BigDecimal.ZERO) < 0)
			qtdProduzirLiquida = BigDecimal.ZERO;
		lancamentoOP.setUsaConfigPI(false);
		lancamentoOP.alterarTamanhoLoteProduto(produtoLancamentoOPBean.getSeqop(), produto.getCodProd(), produto.getControle(), qtdProduzirLiquida, false);
		// Read after the resize, so their lot sizes follow the product's net quantity.
		ArrayList<ProdutoLancamentoOPBean> produtosIntermediarios = lancamentoOP.getProdutosIntermediarios();
		//Calcular demanda indireta
		HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = new HashMap<ProdutoControle, BigDecimal>();
		// Sums lot sizes per PI product and control: two entries of 10 and 5 for the same PI give
		// an indirect demand of 15.
		for( ProdutoLancamentoOPBean produtoIntermediario : produtosIntermediarios){
			ProdutoControle produtoControle = new ProdutoControle(produtoIntermediario.getCodprod(), produtoIntermediario.getControle());
			BigDecimal demandaIndireta = demandaIndiretaPorProdControle.get(produtoControle); 
			if (demandaIndireta == null){
				demandaIndiretaPorProdControle.put( produtoControle, produtoIntermediario.getTamlote());
			}else{
				demandaIndiretaPorProdControle.put( produtoControle, demandaIndireta.add(produtoIntermediario.getTamlote()));				
			}
		}
		//Gerar itens de MPS para cada PI obtido
		for (Entry<ProdutoControle, BigDecimal> entry : demandaIndiretaPorProdControle.entrySet()){
			BigDecimal demandaIndireta = entry.getValue();
			ProdutoControle produtoIntermediario = entry.getKey();
			// The sum map's keys are distinct and the result map holds only the chosen product
			// before this loop, so an existing item is found only when a PI is that product
			// itself, which then takes the summed indirect demand.
			ItemPlanoMestreProducao itemPlanoMestrePI = itensPlanoMestre.get(produtoIntermediario);
			if (itemPlanoMestrePI == null){
				BigDecimal estoquePI = calculadorEstoque.getQtdEstoquePA(produtoIntermediario);
				demandaBruta = BigDecimal.ZERO;
				if (demandaPorProduto.containsKey(produtoIntermediario)){
					demandaBruta = demandaPorProduto.get(produtoIntermediario);
				}
				itemPlanoMestrePI = buildItemPlanoMestre(produtoIntermediario, demandaBruta, demandaIndireta, estoquePI, true);
				itemPlanoMestrePI.setProdutoIntermediario(true);
				demandaProdutoPorPeriodo = demandaPorPeriodo.get(produtoIntermediario);
				if (demandaProdutoPorPeriodo != null){
					itemPlanoMestrePI.setDemandaPorPeriodo(demandaProdutoPorPeriodo);
					itemPlanoMestrePI.setQtdGiroMedio(itemPlanoMestrePI.getQtdDemandaBruta());
				}
				itensPlanoMestre.put(produtoIntermediario, itemPlanoMestrePI);
			}else{
				itemPlanoMestrePI.setQtdDemandaIndireta(demandaIndireta);
			}
		}
		return itensPlanoMestre;
	}
	
	/**
	 * Builds items for the PIs of one saved item that have no saved MPS item yet; the saved item's
	 * own values are reused, and its new item only sizes its lot and is not returned.
	 */
	public HashMap<ProdutoControle, ItemPlanoMestreProducao> gerarItensProdutosIntermediariosAPartirDePA(
			DynamicVO itemPlanoMestreVO) throws Exception {
		BigDecimal estoque = itemPlanoMestreVO.asBigDecimal("QTDESTOQUE");
		BigDecimal demandaBruta = itemPlanoMestreVO.asBigDecimal("QTDDEMBRUTA");
		BigDecimal demandaIndireta = itemPlanoMestreVO.asBigDecimal("QTDDEMINDIRETA");
		BigDecimal idproc = itemPlanoMestreVO.asBigDecimal("IDPROC");
		BigDecimal codprod = itemPlanoMestreVO.asBigDecimal("CODPROD");
		String controle = itemPlanoMestreVO.asString("CONTROLE");
		ProdutoControle produto = new ProdutoControle(codprod, controle);
		
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itensPlanoMestre = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();
		
		lancamentoOP = new LancamentoOPNaoPersistente(jdbc);
		lancamentoOP.setUsarSomenteProcessoPadrao(false); // Inserir a PA utilizando o processo informado.
		lancamentoOP.setIgnorarPISemProcessoProdutivo(true);
		lancamentoOP.setAjustarTamanhoLoteMinMultiplo(false);
		lancamentoOP.setUsaConfigPI(false);
		
		BigDecimal seqop = lancamentoOP.inserirPAComProcessoEspecifico(idproc, produto, plantaManufatura, TipoProcesso.PRODUCAO);
		ProdutoLancamentoOPBean produtoAcabado = lancamentoOP.getProcesso(seqop).getProduto(produto.getCodProd(), produto.getControle());
		ItemPlanoMestreProducao itemPlanoMestre = buildItemPlanoMestre(idproc, produto, demandaBruta, demandaIndireta, estoque, true);
		// If only items needing production are shown and the net quantity is exactly zero, nothing
		// is sized and an empty map is returned.
		if (!configuracaoMPS.isExibirSomenteProdutosComNecessidadeProducao() ||//Se mostrar todos... 
			itemPlanoMestre.getQtdProduzirLiquida().compareTo(BigDecimal.ZERO) != 0){//ou esse item tenha necessidade de produção
			// The lot is sized to the net quantity, with negatives becoming zero through max.
			lancamentoOP.alterarTamanhoLoteProduto(produtoAcabado.getSeqop(), produtoAcabado.getCodprod(), produtoAcabado.getControle(), itemPlanoMestre.getQtdProduzirLiquida().max(BigDecimal.ZERO), false);
			//TODO alterar tamanho lote PI às vezes está chamando no branch errado
			//Removendo produtos intermediários (PI e PI de PI) que já existem na lista de itens do MPS.
			//Assim, teremos na LancamentoOPNaoPersistente apenas as dependências desconhecidas, ou seja, que não possuem item de MPS
			removerPIdePIExistentesNoMPS(lancamentoOP);
			// Read after removerPIdePIExistentesNoMPS, so PIs that already have a saved item are
			// no longer counted.
			ArrayList<ProdutoLancamentoOPBean> produtosIntermediarios = lancamentoOP.getProdutosIntermediarios();
			//Calcular demanda indireta para as dependencias desconhecidas
			HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = new HashMap<ProdutoControle, BigDecimal>();
			for( ProdutoLancamentoOPBean produtoLancamentoOP : produtosIntermediarios){
				ProdutoControle produtoControle = new ProdutoControle(produtoLancamentoOP.getCodprod(), produtoLancamentoOP.getControle());
				BigDecimal demandaIndiretaPI = demandaIndiretaPorProdControle.get(produtoControle); 
				if (demandaIndiretaPI == null){
					demandaIndiretaPorProdControle.put( produtoControle, produtoLancamentoOP.getTamlote());
				}else{
					demandaIndiretaPorProdControle.put( produtoControle, demandaIndiretaPI.add(produtoLancamentoOP.getTamlote()));				
				}
			}
			
			// A fresh stock calculator is used for these PIs instead of the field's instance.
			CalculadorEstoqueMPS calculadorEstoque = buildCalculadorEstoqueMPS();
			//Gerar itens de MPS para cada PI obtido
			for (Entry<ProdutoControle, BigDecimal> entry : demandaIndiretaPorProdControle.entrySet()){
				BigDecimal demandaIndiretaPI = entry.getValue();
				ProdutoControle produtoIntermediario = entry.getKey();
				ItemPlanoMestreProducao itemPlanoMestrePI = itensPlanoMestre.get(produtoIntermediario);
				if (itemPlanoMestrePI == null){
					BigDecimal estoquePI = calculadorEstoque.getQtdEstoquePA(produtoIntermediario);
					try{
						// These PIs get zero gross demand; a PI without a production process is
						// skipped by the catch below and gets no item.
						itemPlanoMestrePI = buildItemPlanoMestre(produtoIntermediario, BigDecimal.ZERO, demandaIndiretaPI, estoquePI, true);
						itemPlanoMestrePI.setProdutoIntermediario(true);
						itensPlanoMestre.put(produtoIntermediario, itemPlanoMestrePI);
					}catch(ProcessoNaoEncontradoException e){
						//PI sem processo cadastrado em ProdutoPlanta
						/*Esta Exception ocorre agora devido à alteração que foi feita para não inserir PI sem processo cadastrado em 
						 * ProdutoPlanta (ignorarPISemProcessoProdutivo. Como o PI não está no MPS, logo ele não está no odp
						 * e consequentemente o usuário não poderá associar um processo ProdutoPlanta para ele.
						 */
					}
				}else{
					itemPlanoMestrePI.setQtdDemandaIndireta(demandaIndiretaPI);
				}
			}
		}
		return itensPlanoMestre;
	}

	/**
	 * For each dependency of each PI in the launch, removes the PI's product from its process when
	 * the plan already has a saved item for it. Dependencies whose process is no longer in the
	 * launch are skipped. Returns the same launch it received.
	 */
	private LancamentoOPNaoPersistente removerPIdePIExistentesNoMPS(LancamentoOPNaoPersistente lancamentoOP) throws Exception {
		ArrayList<ProdutoLancamentoOPBean> produtosIntermediarios = lancamentoOP.getProdutosIntermediarios();
		for( ProdutoLancamentoOPBean produtoLancamentoOP : produtosIntermediarios){
			ArrayList<DependenciaLancamentoOPBean> dependencias = produtoLancamentoOP.getDependencias();
			for (DependenciaLancamentoOPBean dependencia : dependencias){
				BigDecimal codprodPI = dependencia.getCodprodPI();
				String controlePI = dependencia.getControlePI();
				ProdutoControle pi = new ProdutoControle(codprodPI, controlePI);
				if (existePINoMPS(pi) && lancamentoOP.getProcesso(dependencia.getSeqopPi()) != null){
					lancamentoOP.removerProduto(dependencia.getSeqopPi(), codprodPI, controlePI, true);
				}
			}
		}
		return lancamentoOP;
	}

	/**
	 * One finder query per call against saved items of this plan; true when any item matches the
	 * product and control.
	 */
	private boolean existePINoMPS(ProdutoControle pi) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> itensMPS = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ?", 
																									new Object[]{numps,
																												pi.getCodProd(),
																												pi.getControle()}));
		return itensMPS.size() > 0;
	}
	
	/**
	 * Builds next-period items: a new launch is seeded with the first period's processes and
	 * dependency maps, non-PI items get an order with their last item's process, lots are sized
	 * level by level, remaining PIs get items, and each first-period item gets its child.
	 */
	private void gerarItensProximoPeriodo() throws Exception{
		//Obter demanda indireta no próximo período realizando os seguintes passos:
		//1. Colocar PA para produzir no issuing branch, ou seja, até o menor nível?
		//2. Calcular demanda indireta para os PIs obtidos.
		//3. Gerar itens de MPS para os PI que não possuam itens de MPS.
		HashMap<ProdutoControle, ItemPlanoMestreProducao> itensProximoPeriodo = new HashMap<ProdutoControle, ItemPlanoMestreProducao>();
		lancamentoOP = new LancamentoOPNaoPersistente(jdbc);
		lancamentoOP.setUsarSomenteProcessoPadrao(true);//Em alguns casos não é mais possível obter o id do processo padrão, de acordo com as config do usuário. Como não será alterado pelas opções do usuário, então forço o sistema em usar somente o processo padrão para calcular o próximo período.)
		lancamentoOP.setIgnorarPISemProcessoProdutivo(true);
		lancamentoOP.setAjustarTamanhoLoteMinMultiplo(false);
		lancamentoOP.setCompartilharProcessosPA(true);
		// Seeded so the new launch starts from the processes and dependencies the first period
		// built.
		lancamentoOP.setDependenciasPorProduto(dependenciasPorProduto);
		lancamentoOP.setDependenciasPorProdutoPA(dependenciasPorProdutoPA);
		lancamentoOP.setProcessos(processos);
		lancamentoOP.setUsaConfigPI(false);
		//1. Colocar PA para produzir no issuing branch, ou seja, até o menor nível?
		for (Entry<ProdutoControle, ItemPlanoMestreProducao> entry : itensMPS.entrySet()){
			ProdutoControle produto = entry.getKey();
			ItemPlanoMestreProducao itemUltimoPeriodo = entry.getValue().getUltimoItem();//Buscar último período para obter o idproc e processo padrão (não repetido).
			// Only non-PI items without an order already in the launch get one, using the process
			// id of the item's last period.
			if (!itemUltimoPeriodo.isProdutoIntermediario() && lancamentoOP.getSeqItensProduzindoPA(produto).size() == 0){
				lancamentoOP.inserirPAComProcessoEspecifico(itemUltimoPeriodo.getIdproc(), produto, plantaManufatura, TipoProcesso.PRODUCAO);
			}
		}
		ajustarTamanhoDosLotesPeriodoFilho(itensProximoPeriodo);
		//2. Calcular demanda indireta para os PIs obtidos.
		HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = calculaDemandaIndiretaPorProduto();
		//3. Gerar itens de MPS para os PI que não possuam itens de MPS.
		for (Entry<ProdutoControle, BigDecimal> entry : demandaIndiretaPorProdControle.entrySet()){
			BigDecimal demandaIndireta = entry.getValue();
			ProdutoControle produto = entry.getKey();
			ItemPlanoMestreProducao itemPlanoMestre = itensProximoPeriodo.get(produto);
			// Only products with a first-period item and no child yet get one here; the child's
			// stock is the absolute value of a negative last-period net quantity, e.g. -40 gives
			// 40, while any non-negative value gives 0.
			if (itemPlanoMestre == null && itensMPS.containsKey(produto)){//verifica o produto no MPS para evitar erros de null
				ItemPlanoMestreProducao itemPlanoMestreUltimoPeriodo = itensMPS.get(produto).getUltimoItem();
				BigDecimal idproc = itemPlanoMestreUltimoPeriodo.getIdproc();
				BigDecimal giroMedioUltimoPeriodo = itemPlanoMestreUltimoPeriodo.getQtdGiroMedio();
				BigDecimal qtdDemandaBruta = itemPlanoMestreUltimoPeriodo.getQtdDemandaBruta();//Mesma quantidade de infos do 1o periodo
				BigDecimal qtdEstoque = BigDecimal.ZERO;
				if (itemPlanoMestreUltimoPeriodo.getQtdProduzirLiquida().compareTo(BigDecimal.ZERO) < 0){
					qtdEstoque = itemPlanoMestreUltimoPeriodo.getQtdProduzirLiquida().abs();
				}
				
				BigDecimal qtdProduzirAdicional = itemPlanoMestreUltimoPeriodo.getQtdProduzirAdicional();
				
				itemPlanoMestre = buildItemPeriodoFilho(produto, idproc, giroMedioUltimoPeriodo, qtdDemandaBruta, demandaIndireta, qtdEstoque, qtdProduzirAdicional);
				itensProximoPeriodo.put(produto, itemPlanoMestre);
			}
		}
		//Associar itens gerados para os próximos períodos
		for (Entry<ProdutoControle, ItemPlanoMestreProducao> entry : itensMPS.entrySet()){
			// Every first-period item must now have a child; a product without one stops
			// generation with an exception, and children attached to earlier entries stay
			// attached.
			ProdutoControle produto = entry.getKey();
			ItemPlanoMestreProducao itemPrimeiroPeriodo = entry.getValue();
			ItemPlanoMestreProducao itemProximoPeriodo = itensProximoPeriodo.get(produto);
			if (itemProximoPeriodo != null){
				itemPrimeiroPeriodo.addItemFilho(itemProximoPeriodo);
			}else{
				//Necessário checar itemProximoPeriodo.
				throw new Exception("Erro na geração dos itens de períodos futuros (períodos filhos).");
			}
		}
		
	}
	
	/**
	 * Sizes next-period lots level by level: each pass sizes the current products, then gathers
	 * every product of the PI processes listed for them in the launch's PA dependency map. Unlike
	 * the first-period loop, products without dependencies are gathered too; the loop ends when a
	 * pass gathers nothing.
	 */
	private void ajustarTamanhoDosLotesPeriodoFilho(
			HashMap<ProdutoControle, ItemPlanoMestreProducao> itensProximoPeriodo
			) throws Exception {
		
		ArrayList<ProdutoLancamentoOPBean> produtosAcabados = lancamentoOP.getProdutosAcabados();
		// Fetched once before the loop; keys have the form codprod:controle.
		Map<String, Collection<DependenciaLancamentoOPBean>> dependenciasPorProdutoPA = lancamentoOP.getDependenciasPorProdutoPA();
		do{
			ajustarTamLotePeriodosFilhos(itensProximoPeriodo, produtosAcabados);
			ArrayList<ProdutoLancamentoOPBean> piComDependencias = new ArrayList<ProdutoLancamentoOPBean>();
			for (ProdutoLancamentoOPBean paLancamentoOPBean : produtosAcabados){//PA que gerou os PIs
				String paKey = paLancamentoOPBean.getCodprod() + ":" + paLancamentoOPBean.getControle();
				if(dependenciasPorProdutoPA.containsKey(paKey)){
					Collection<DependenciaLancamentoOPBean> dependenciasPALancamentoOPBean = dependenciasPorProdutoPA.get(paKey);
					for (DependenciaLancamentoOPBean dependenciaLancamentoOPBean : dependenciasPALancamentoOPBean){
						BigDecimal seqopPi = dependenciaLancamentoOPBean.getSeqopPi();
						ItemLancamentoOPBean processoPi = lancamentoOP.getProcesso(seqopPi);
						Collection<ProdutoLancamentoOPBean> produtosPI = processoPi.getProdutos();//produtos que depende do PI (PA ou PI)
						for (ProdutoLancamentoOPBean piLancamentoOPBean : produtosPI){
							if (!piComDependencias.contains(piLancamentoOPBean)){
								piComDependencias.add(piLancamentoOPBean);
							}
						}
					}
				}
			}
			produtosAcabados = piComDependencias;
		}while (produtosAcabados.size() > 0);
	}

	/**
	 * For each given product that has a first-period item, builds its child from the last period's
	 * turnover, gross demand and additional quantity plus the current indirect demand, stores it
	 * and resizes its lot to the child's net quantity.
	 */
	private void ajustarTamLotePeriodosFilhos(
			HashMap<ProdutoControle,ItemPlanoMestreProducao> itensProximoPeriodo,
			ArrayList<ProdutoLancamentoOPBean> produtosAcabados 
			) throws Exception{
		
		// Read once per pass, after the parent lots of the previous pass were resized.
		HashMap<ProdutoControle, BigDecimal> demandaIndiretaPorProdControle = calculaDemandaIndiretaPorProduto();
		for (ProdutoLancamentoOPBean produtoAcabadoLancamentoOP : produtosAcabados){//PAs que tem filhos para este período
			BigDecimal codprodPA = produtoAcabadoLancamentoOP.getCodprod();
			String controlePA = produtoAcabadoLancamentoOP.getControle();
			ProdutoControle produto = new ProdutoControle(codprodPA, controlePA);
			//verificar se este PA (produto acabado) faz parte do MPS
			ItemPlanoMestreProducao itemMPSPrimeiroPeriodo = itensMPS.get(produto);
			if (itemMPSPrimeiroPeriodo != null){
				BigDecimal idproc = produtoAcabadoLancamentoOP.getIdproc();
				ItemPlanoMestreProducao itemUltimoPeriodo = itemMPSPrimeiroPeriodo.getUltimoItem();//Utilizado último período para obter o idproc (saber se cliente alterou o processo do produto) e o processo padrão (assumindo uso do compartilhamento) - Também usar o último período, pois pode ser que o primeiro período não gerou o PI (por meio de compartilhamento de processo, independente do último período) para um produto que não possuía dependentes.
				BigDecimal giroMedioUltimoPeriodo = itemUltimoPeriodo.getQtdGiroMedio();
				BigDecimal demandaBruta = itemUltimoPeriodo.getQtdDemandaBruta();
				BigDecimal demandaIndireta = demandaIndiretaPorProdControle.get(produto);
				if (null == demandaIndireta) {
					demandaIndireta = BigDecimal.ZERO;
				}
				
				BigDecimal qtdProduzirAdicional = itemUltimoPeriodo.getQtdProduzirAdicional();
				
				BigDecimal estoque = BigDecimal.ZERO;
				// Carry-over stock: a last-period net quantity of -25 gives stock 25, while zero
				// or positive gives 0.
				if (itemUltimoPeriodo.getQtdProduzirLiquida().compareTo(BigDecimal.ZERO) < 0){
					estoque = itemUltimoPeriodo.getQtdProduzirLiquida().abs();
				}
				ItemPlanoMestreProducao item = buildItemPeriodoFilho(produto, idproc, giroMedioUltimoPeriodo,
						demandaBruta, demandaIndireta, estoque, qtdProduzirAdicional);
				
				// A product reached again on a later pass replaces its earlier child.
				itensProximoPeriodo.put(produto, item);
				BigDecimal qtdProduzirLiquida = item.getQtdProduzirLiquida();
				if (qtdProduzirLiquida.compareTo(BigDecimal.ZERO) < 0)
					qtdProduzirLiquida = BigDecimal.ZERO;
				lancamentoOP.setUsaConfigPI(false);
				lancamentoOP.alterarTamanhoLoteProduto(produtoAcabadoLancamentoOP.getSeqop(),
													   produtoAcabadoLancamentoOP.getCodprod(), 
													   produtoAcabadoLancamentoOP.getControle(), 
													   qtdProduzirLiquida,
													   false);
			}
		}
	}
	
	/**
	 * Builds a next-period item without database lookups: the additional quantity is dropped
	 * unless configured, turnover is copied from the last period, and the item is flagged as PI
	 * when any dependency in the current launch names this product and control.
	 */
	private ItemPlanoMestreProducao buildItemPeriodoFilho(ProdutoControle produto, BigDecimal idproc,
			BigDecimal giroMedioUltimoPeriodo, BigDecimal demandaBruta,
			BigDecimal demandaIndireta, BigDecimal estoque, BigDecimal qtdProduzirAdicional) throws Exception {
		
		if (!configuracaoMPS.getConsideraQtdAdicional()) {
			qtdProduzirAdicional = BigDecimal.ZERO;
		}
		
		// The false flag builds it as an item that is not of the first period.
		ItemPlanoMestreProducao item = new ItemPlanoMestreProducao(numps, idproc, produto, configuracaoMPS, ajusteDeDemandaPercentual, false);
		item.setQtdDemandaBruta(demandaBruta);//Média móvel será utilizada como giro médio no próximo período. Dessa forma não há necessidade em inserir período na tela de edição para os itens de períodos filhos.
		item.setQtdEmEstoque(estoque);
		item.setQtdGiroMedioCalc(giroMedioUltimoPeriodo);
		item.setQtdGiroMedio(giroMedioUltimoPeriodo);
		item.setQtdProduzirAdicional(qtdProduzirAdicional);
		item.setQtdDemandaIndireta(demandaIndireta);
		
		//Produto que aparece como dependência de algum processo é intermediário
		for(ItemLancamentoOPBean ite : lancamentoOP.getProcessos().values()){
			// Objects.equals lets a null dependency control match a null product control.
			for(ProdutoLancamentoOPBean prod : ite.getProdutos()){
				for(DependenciaLancamentoOPBean depen : prod.getDependencias()){
					if(depen.getCodprodPI().equals(produto.getCodProd())
						&& Objects.equals(depen.getControlePI(), produto.getControle())){
						item.setProdutoIntermediario(true);
						// break leaves only the innermost loop; the remaining products are still
						// scanned, which cannot clear the flag.
						break;
					}
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Used by the constructor and again for a fresh local instance when PIs of a saved item are
	 * built.
	 */
	private CalculadorEstoqueMPS buildCalculadorEstoqueMPS() {
		return new CalculadorEstoqueMPS(configuracaoMPS, jdbc);
	}
	
	/**
	 * Passes the order and plan date ranges and the configuration to the builder, which returns
	 * the calculator used for all demand reads.
	 */
	private CalculadorDemandaMPS buildCalculadorDemandaMPS() throws Exception {
		CalculadorDemandaBuilder calculadorDemandaBuilder = new CalculadorDemandaBuilder(dataInicioPedidos, dataFinalPedidos, dataInicioPlano, dataFinalPlano, jdbc);
		return calculadorDemandaBuilder.buildCalculadorDemanda(configuracaoMPS);
	}

}
