/*
 * Validates and launches a batch of production orders described by a LancamentoOP, linking
 * finished-product (PA) processes to the intermediate-product (PI) processes they depend on. The
 * two public entry points set lancamentoOPBean and then run the private lancarOrdensDeProducao.
 * That run resets per-run state, loads dependency configurations, runs the validations, reserves
 * quantities of open PI orders, and resolves lot numbers. Unless it is only validating, it then
 * instantiates orders through ControleProcessoHelper and writes the PI reservations as
 * DependenciaEntreOps rows. In validation mode registrarErro collects messages in erros; in launch
 * mode it throws, so the first such problem aborts the run. The SEQOP-to-IDIPROC map
 * ordensDeProducaoLancadas is shared by instantiation, the dependency bookkeeping and the getters,
 * and it exists only once a run has started.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ExtratoMateriaisHelper.InfoMateriaPrima;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.services.LancamentoOrdemProducaoSPBean;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationHandler.StateData;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

/**
 * Lanca N ordens de producao.
 */
public class LancadorOrdemDeProducao{

	//atributos:
	protected EntityFacade entityFacade;

	/**
	 * Connection wrapper supplied at construction; every native query in this class runs on it,
	 * and it is also handed to GerenciadorEmpenhoPI, ExtratoMateriaisHelper and LancamentoOP.load.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Captured once at the start of each run and passed to every lot-number generation, so all
	 * lots generated in one run share the same instant.
	 */
	private Timestamp dhInstanciaOrdem;
	/**
	 * Performs the actual order instantiation; instanciarOrdemDeProducao is its only caller here,
	 * and it returns the IDIPROC of the new order.
	 */
	private ControleProcessoHelper controleProcessoHelper;
	/**
	 * The launch being processed, set by the public entry points before each run; reservation and
	 * cleanup steps mutate its processes, products and lot sizes in place.
	 */
	protected LancamentoOP lancamentoOPBean;
	/**
	 * True during a validation run: registrarErro then collects messages instead of throwing, and
	 * gerarLoteAutomatico assigns a placeholder lot instead of consuming numbering.
	 */
	private boolean somenteValidacao;

	//lista de ordens de producao lancadas. Key: SEQOP, Value: IDIPROC.
	protected HashMap<BigDecimal, BigDecimal> ordensDeProducaoLancadas;
	/**
	 * Recreated and loaded for the current NULOP at the start of each run; every
	 * ConfiguracoesDependencia lookup goes through it, so it must be loaded before any dependency
	 * is examined.
	 */
	protected ConfiguracoesDependenciasManager dependenciasManager;
	/**
	 * Created once in the constructor and reset before the reservation phase of each run; it
	 * accumulates the open-order and new-order PI reservations that are persisted at the end of a
	 * launch.
	 */
	protected GerenciadorEmpenhoPI gerenciadorEmpenhoPI;
	/**
	 * Obtained from getInstance at the start of each run and used only by gerarNumlote.
	 */
	NumeracaoLoteOrdemProducaoHelper numeracaoOPHelper;
	/**
	 * Replaced with a new list on every run, so a list obtained from getErros before a later run
	 * does not receive that run's messages.
	 */
	private List<String> erros;
	/**
	 * Non-blocking warnings; like erros, it is replaced on every run.
	 */
	private List<String> alertas;
	//armazena os mensagens de errros da validaçao para relencionar com o Ped. Venda
	// CHAVE : NUNOTA e CODPROD + CONTROLE
	private HashMap<Pair<BigDecimal, ProdutoControle>, String> msgsWarngs;
	
	//queries:
	private NativeSql queSomaNotasProducao;
	/**
	 * Created lazily by validaLoteManual, and only when the disassembly-without-production-note
	 * parameter is on; it is then reused with statement reuse for later products.
	 */
	private NativeSql queSomaEstoqueNotasCompra;
	
	/**
	 * Defaults to true and is read only during validation runs; setValidarSaldoMateriasPrimas can
	 * switch the material-balance check off.
	 */
	private boolean validarSaldoMateriasPrimas = true;

	/**
	 * erros, alertas and msgsWarngs are created here, but ordensDeProducaoLancadas is created only
	 * when a run starts. getQtdOrdensIniciadas and getOrdensLancadas therefore need a prior call
	 * to lancarOrdensDeProducao or validarLancamentoDeProducao. msgsWarngs is never reset by a
	 * run, so it accumulates across runs and across calls to validaAtendimentoPedido.
	 */
	public LancadorOrdemDeProducao(ControleProcessoHelper controleProcessoHelper, EntityFacade entityFacade, JdbcWrapper jdbc)
	{
		this.controleProcessoHelper = controleProcessoHelper;
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;
		
		erros = new ArrayList<String>();
		alertas = new ArrayList<String>();
		msgsWarngs = new HashMap<Pair<BigDecimal, ProdutoControle>, String>();
		
		gerenciadorEmpenhoPI = new GerenciadorEmpenhoPI(jdbc);
	}
	
	/**
	 * Launch mode: uses the given launch object as is, and any registrarErro call aborts the whole
	 * run with an exception.
	 */
	public void lancarOrdensDeProducao(LancamentoOP lancamento) throws Exception {
		this.lancamentoOPBean = lancamento;
		lancarOrdensDeProducao(false);
	}
	
	/**
	 * Validation mode: reloads the launch by NULOP and collects problems in erros and alertas; no
	 * order is instantiated and nothing is persisted.
	 */
	public void validarLancamentoDeProducao(BigDecimal nulop) throws Exception {
		this.lancamentoOPBean = LancamentoOP.load(nulop, jdbc);
		lancarOrdensDeProducao(true);
	}

	
	/**
	 * Returns the list of the most recent run; each run replaces the list rather than clearing it.
	 */
	public final List<String> getErros() {
		return erros;
	}
	
	public final List<String> getAlertas() {
		return alertas;
	}
	
	/**
	 * Counts the distinct SEQOPs instantiated in the current run; a validation run leaves this at
	 * zero.
	 */
	public int getQtdOrdensIniciadas() {
		return ordensDeProducaoLancadas.size();
	}

	/**
	 * Used for processes with no dependencies, which never need to wait for sub-orders.
	 */
	private BigDecimal instanciarOrdemDeProducao(ItemLancamentoOPBean producao) throws Exception
	{
		return instanciarOrdemDeProducao(producao, false);
	}

	/**
	 * Builds one ItemProducaoPA per product plus the alternative materials registered for that
	 * product, updates the conversation progress counters, and then hands everything to
	 * ControleProcessoHelper. The resulting IDIPROC is recorded under the SEQOP so later steps can
	 * find it.
	 */
	private BigDecimal instanciarOrdemDeProducao(ItemLancamentoOPBean producao, boolean aguardarSubOP) throws Exception
	{
		BigDecimal idproc = producao.getIdproc();
		BigDecimal codplp = producao.getCodplp();
		BigDecimal nunota = producao.getNunota();
		BigDecimal seqnota = producao.getSeqnota();
		
		List<ItemProducaoPA> listaPA = new ArrayList<ItemProducaoPA>();
		HashMap<ProdutoControle, List<MaterialAlternativoBean>> materialAlternativo = new HashMap<ProdutoControle, List<MaterialAlternativoBean>>();

		// Outside a service conversation the state is null and every progress update in this
		// method is skipped.
		StateData state = getStateData();
		if (state != null) {
			// A sequence counts as a PI order when another process lists it among its dependency
			// sequences. For example, if sequence 1 depends on sequence 2, launching 2 increments
			// qtd.ops.pi and launching 1 increments qtd.ops.pa.
			if (lancamentoOPParaPI(producao.getSeqop())) {
				// Counters are kept as BigDecimal in the conversation state; a missing counter is
				// treated as zero, so the first order of each kind stores 1.
				BigDecimal qtdOpsPI = (BigDecimal) state.get("qtd.ops.pi");
				if (qtdOpsPI == null) {
					qtdOpsPI = BigDecimal.ZERO;
				}
				state.set("qtd.ops.pi", qtdOpsPI.add(BigDecimal.ONE));
			} else {
				BigDecimal qtdOpsPA = (BigDecimal) state.get("qtd.ops.pa");
				if (qtdOpsPA == null) {
					qtdOpsPA = BigDecimal.ZERO;
				}
				state.set("qtd.ops.pa", qtdOpsPA.add(BigDecimal.ONE));
			}
		}
		
		// Each product is keyed by code plus control, so the map holds one alternative-material
		// list per distinct PA of the process.
		for (ProdutoLancamentoOPBean produto : producao.getProdutos())
		{
			listaPA.add(new ItemProducaoPA(produto.getCodprod(), produto.getTamlote(), produto.getNrolote(), produto.getControle()));
			ProdutoControle pa = new ProdutoControle(produto.getCodprod(), produto.getControle());
			List<MaterialAlternativoBean> listaMpsAlternativas = getListaMPAlternativas(producao.getNulop(), producao.getSeqop(),pa);
			materialAlternativo.put(pa, listaMpsAlternativas);
			
			// The product lookup feeds only the progress text, yet it runs even when there is no
			// conversation state.
			DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{pa.getCodProd()});
			if(state != null) {
				// Overwritten for every product, so after the loop the state shows the last
				// product of the process.
				state.set("produto.em.processamento", pa + " - " + produtoVO.asString("DESCRPROD"));
			}
		}
		
		if(state != null) {
			// Saved once after the loop so the counter and the product text are persisted
			// together.
			state.save();
		}
		
		// NUMPS comes from the launch header while every other argument comes from this process
		// item.
		BigDecimal idiproc = controleProcessoHelper.instanciaOrdemProducao(codplp, idproc, listaPA, producao.getAlocacoesWC(), producao.getTerceiros(), aguardarSubOP, lancamentoOPBean.getNumps(), nunota, materialAlternativo, producao.getNulop(), seqnota, producao.getSeqop());

		// Recording the order here lets lancarProcessoItemLancamento skip an already-launched
		// SEQOP, and lets the dependency phase map PI and PA sequences to IDIPROCs.
		ordensDeProducaoLancadas.put(producao.getSeqop(), idiproc);

		return idiproc;
	}

	/**
	 * Reads the substitutions recorded for this launch, sequence and PA, and turns each row into a
	 * MaterialAlternativoBean pairing the replaced material with its alternative.
	 */
	private List<MaterialAlternativoBean> getListaMPAlternativas(BigDecimal nulop, BigDecimal seqop, ProdutoControle produtoAcabado) throws Exception {
		FinderWrapper finderMpSubstituida = new FinderWrapper("MateriaPrimaAltLancamento", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ? ", new Object[]{nulop, seqop, produtoAcabado.getCodProd(), produtoAcabado.getControle()});
		Collection<DynamicVO> listaMpSub = entityFacade.findByDynamicFinderAsVO(finderMpSubstituida);
		
		List<MaterialAlternativoBean> listMateriais = new ArrayList<MaterialAlternativoBean>();
		for(DynamicVO mpVO : listaMpSub) {
			DynamicVO produtoVO = mpVO.asDymamicVO("Produto");
			// When the product has no DECQTD the mixture quantity is rounded to two decimal
			// places; otherwise it is rounded to the product's own number of decimals.
			int decQtd = produtoVO.asBigDecimal("DECQTD") == null ? 2 : produtoVO.asInt("DECQTD");
			BigDecimal qtdMistura = BigDecimalUtil.getRounded(mpVO.asBigDecimal("QTDMISTURA"), decQtd);
			ProdutoControle materiaPrima = new ProdutoControle(mpVO.asBigDecimal("CODPRODMP"), mpVO.asString("CONTROLEMP"));
			ProdutoControle materialAlternativo = new ProdutoControle(mpVO.asBigDecimal("CODPRODMPALT"), mpVO.asString("CONTROLEMPALT"));
			// A missing ORDEM becomes zero rather than null.
			MaterialAlternativoBean material = new MaterialAlternativoBean(materiaPrima, materialAlternativo, qtdMistura, mpVO.asBigDecimalOrZero("ORDEM"));
			listMateriais.add(material);
		}
		
		return listMateriais;
	}

	
	//classes estaticas.
	protected static class ConfiguracoesDependencia {
		/**
		 * Holds one dependency's settings as loaded by ConfiguracoesDependenciasManager. In this
		 * class tipoNroLote chooses how lots propagate, tipoSubOP chooses whether open PI orders
		 * are reserved, tipoPi is checked against ESTOQUE, and aguardarSubOP decides whether the
		 * PA order waits.
		 */
		public BigDecimal seqopPi;
		public BigDecimal seqopPa;
		/**
		 * Read in tratarUsoDeOPEmAberto, which has separate branches for SEMPRE_INICIA_NOVA,
		 * INICIA_SE_NAO_EXISTIR_EM_ABERTO and SEMPRE_USAR_EM_ABERTO.
		 */
		public TipoSubOP tipoSubOP;
		public TipoProdutoIntermediario tipoPi;
		/**
		 * If any dependency of a PA process has this set, lancarProcessoItemLancamento
		 * instantiates the PA order with the waiting flag.
		 */
		public boolean aguardarSubOP;
		public BigDecimal codprodPi;
		public String controlePi;
		/**
		 * Direction of lot sharing: INDEPENDENTE keeps the lots separate, PI_USA_DO_PA copies the
		 * PA lot into the PI product, and PA_USA_DO_PI copies the PI lot into the PA product.
		 */
		public TipoLotePI tipoNroLote;
		public BigDecimal codprodPa;
		public String controlePa;

		/**
		 * The fields are public and are filled by the manager after construction.
		 */
		public ConfiguracoesDependencia() {}
	}

	
	//metodos main:
	
	private void lancarOrdensDeProducao(boolean somenteValidar) throws Exception
	{
		// Each run starts from fresh error, warning and launched-order collections, so results of
		// an earlier run never leak into this one.
		erros = new ArrayList<String>();
		alertas = new ArrayList<String>();
		// The same instant is used for every lot generated in this run.
		dhInstanciaOrdem = TimeUtils.getNow();
		somenteValidacao = somenteValidar;
		ordensDeProducaoLancadas = new HashMap<BigDecimal,BigDecimal>();
		numeracaoOPHelper = NumeracaoLoteOrdemProducaoHelper.getInstance();
		dependenciasManager = new ConfiguracoesDependenciasManager();
		
		// Must run before any getConfiguracao or getSeqOPPIs call below, because both read what
		// was loaded for this NULOP.
		dependenciasManager.carregarConfiguracoes(lancamentoOPBean.getNulop(), jdbc);
		// Sequences that will produce PA, as listed in the launch header.
		ArrayList<BigDecimal> seqopProcessosPA = lancamentoOPBean.getSeqOpProcessos(); //seqop dos processos q gerarao PA
		ArrayList<BigDecimal> seqopProcessosPI = dependenciasManager.getSeqOPPIs(); //seqop dos processos q gerarao PI

		// When the parameter allowing launches of older process versions is on, the latest-version
		// check in the loop below is skipped.
		boolean validarProcessoDesatualizado = !MGECoreParameter.getParameterAsBoolean("prod.lancar.op.versao.anterior");
		
		//remove sequencia de Processos Produtivos de PI
		for (int i = 0; i < seqopProcessosPA.size(); i++)
		{
			// Drops every sequence that is also a PI, so only top-level PA processes drive the
			// loops below; PI processes are reached through their dependencies. The i-- undoes the
			// shift after a removal: with [1,2,3] where 2 is a PI, removing at i=1 leaves [1,3], i
			// goes back to 0 and then to 1, so 3 is still checked.
			if (seqopProcessosPI.contains(seqopProcessosPA.get(i)))
			{
				seqopProcessosPA.remove(i--);
			}
		}

		// The PI-quantity and material-balance checks run only in validation mode.
		if (somenteValidar) {
			validarQuantidadesPI();
			if (validarSaldoMateriasPrimas) {
				validarSaldoMateriasPrimas();
			}
		}
			
		// validaExigenciaPedidoVenda, validaAlocacoesWC and validarLotePadraoWC append to erros
		// directly, so they never throw, even in launch mode. validarTerceiros goes through
		// registrarErro, and validarTamanhoLote throws in both modes.
		validaExigenciaPedidoVenda();
		validarTerceiros();
		validaAlocacoesWC(seqopProcessosPA);
		validarLotePadraoWC();
		validarTamanhoLote();
		
		// Clears reservations from any earlier run before this run starts reserving open PI
		// orders.
		gerenciadorEmpenhoPI.reset();
		
		// This first pass over the PA sequences may remove PI processes and products and may
		// shrink PI lot sizes through reservations. It must therefore finish before any lot number
		// is resolved.
		for (BigDecimal seqopPA : seqopProcessosPA)
		{
			ItemLancamentoOPBean itemLancamento = lancamentoOPBean.getProcesso(seqopPA);
			tratarUsoDeOPEmAberto(itemLancamento);
			if (validarProcessoDesatualizado) {
				// Only the PA process itself is checked here; PI processes get this check only
				// through validarQuantidadesPI in validation mode.
				validaUltimaVersaoDoProcessoProdutivo(itemLancamento);
			}
			validaLoteCuringaComProdTipoLista(itemLancamento);
			validarOperacaoEstoqueListaMP(itemLancamento.getIdproc());
		}
		
		// The second pass resolves lot numbers after all reservations exist, because inherited
		// lots are read from the reserved open orders. getProcesso can now return null for removed
		// processes, which resolverNumLoteItemLancamento accepts.
		for (BigDecimal seqopPA :  seqopProcessosPA)
		{
			ItemLancamentoOPBean itemLancamento = lancamentoOPBean.getProcesso(seqopPA);
			resolverNumLoteItemLancamento(itemLancamento);
		}

		// Everything from here on instantiates orders and persists rows, so it is skipped in
		// validation mode.
		if (!somenteValidar)
		{
			//remove os produtos com tamanho de lote zero e os processos que ficaram sem produtos
			ArrayList<ItemLancamentoOPBean> ordensDeProducaoOrdenadas = lancamentoOPBean.getListaDeOrdensDeProducaoOrdenada();
			// Products whose lot size is zero are removed together with their dependencies, and a
			// process left with no products is removed entirely. This keeps zero-size orders out
			// of the instantiation loop.
			for(ItemLancamentoOPBean itemLancamento : ordensDeProducaoOrdenadas) {
				for(ProdutoLancamentoOPBean prod : itemLancamento.getProdutos()) {
					if(prod.getTamlote().compareTo(BigDecimal.ZERO) == 0) {
						itemLancamento.removerProduto(prod.getCodprod(), prod.getControle());
						itemLancamento.removerDependenciasDeProduto(itemLancamento.getSeqop(), prod.getCodprod(), prod.getControle());
					}
				}
				
				if(itemLancamento.getProdutos().isEmpty()) {
					lancamentoOPBean.removerProcesso(itemLancamento.getSeqop(), true);
				}
			}
			
			// Re-read after the removals so the launch loop sees only the processes that remain.
			ordensDeProducaoOrdenadas = lancamentoOPBean.getListaDeOrdensDeProducaoOrdenada();
			for(ItemLancamentoOPBean itemLancamento : ordensDeProducaoOrdenadas) {
				// Processes are launched in the order the launch object defines; already-launched
				// SEQOPs are skipped inside lancarProcessoItemLancamento.
				lancarProcessoItemLancamento(itemLancamento);
			}
			
			//varre as ordens de producao lancadas
			for (Entry<BigDecimal, BigDecimal> entry : ordensDeProducaoLancadas.entrySet())
			{
				BigDecimal seqop = entry.getKey();
				BigDecimal idiproc = entry.getValue();
				
				//soma as quantidades de PI ja reservadas em processos em andamento
				//para descontar da quantidade informada na dependencia
				
				ItemLancamentoOPBean itemLancamento = lancamentoOPBean.getProcesso(seqop);
				// For every launched order, each of its PI dependencies is examined to split the
				// required quantity between reserved open orders and a newly launched PI order.
				ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamento.getDependencias();
				for (DependenciaLancamentoOPBean dependencia : dependencias)
				{
					// Returns every reservation registered for this PI sequence; only those
					// belonging to this PA and to the dependency's product and control are summed.
					ArrayList<EmpenhoDePIBean> dependenciasReservadas = gerenciadorEmpenhoPI.getDependenciasReservadasPI(dependencia.getSeqopPi());
					
					//varre as informacoes das dependencias reservadas e somas somente as deste PA
					double qtdDepProcessosAndamento = 0;
					for (EmpenhoDePIBean empenhoPi : dependenciasReservadas) {
						if (empenhoPi.seqopPa.equals(seqop)) {
							// Every reservation of this PA sequence is stamped with the new PA
							// order id, whatever its product, so the rows written later point to
							// the right order.
							empenhoPi.idiprocPa = idiproc;
							if (empenhoPi.codprodPi.equals(dependencia.getCodprodPI()) && empenhoPi.controlePi.equals(dependencia.getControlePI())) {
								qtdDepProcessosAndamento += empenhoPi.qtdDep;
							}
						}
					}
					 
					
					// Null when the PI process was removed because open orders covered it, in
					// which case no reservation against a new PI order is added.
					ItemLancamentoOPBean itemLancamentoPi = lancamentoOPBean.getProcesso(dependencia.getSeqopPi());
					if (itemLancamentoPi != null) {
						//o PI tambem foi lancado: inclui nas dependencias reservadas
						//o restante da dependencia, referenciando a nova ordem de PI.
						EmpenhoDePIBean empenhoPiOrdemLancada = new EmpenhoDePIBean();
						empenhoPiOrdemLancada.codprodPi = dependencia.getCodprodPI();
						empenhoPiOrdemLancada.controlePi = dependencia.getControlePI();
						empenhoPiOrdemLancada.codprodPa = dependencia.getCodprodPA();
						empenhoPiOrdemLancada.controlePa = dependencia.getControlePA();
						empenhoPiOrdemLancada.seqopPi = dependencia.getSeqopPi();
						empenhoPiOrdemLancada.seqopPa = dependencia.getSeqOPPA();
						// The new PI order covers what open orders did not. For example, a
						// dependency of 100 with 60 already reserved in open orders gives a
						// reservation of 40.
						empenhoPiOrdemLancada.qtdDep = dependencia.getQtdpi().doubleValue() - qtdDepProcessosAndamento;
						// The PI IDIPROC comes from this run's launched orders, keyed by the PI
						// sequence.
						empenhoPiOrdemLancada.idIProcPI = ordensDeProducaoLancadas.get(dependencia.getSeqopPi());
						empenhoPiOrdemLancada.idiprocPa = idiproc;
						
						gerenciadorEmpenhoPI.incluirReservaDePI(empenhoPiOrdemLancada);
					}
				} // for dependencias
				
			} // for seqop-idiproc de ordensDeProducaoLancadas.
			
			
			//grava as reservas de PIs na tabela DependenciaEntreOps			
			ArrayList<EmpenhoDePIBean> dependenciasReservadas = gerenciadorEmpenhoPI.getDependenciasReservadasPI();
			// Each reservation, for both open and new PI orders, becomes one DependenciaEntreOps
			// row; QTDDEP is converted back from the double kept in the bean.
			for (EmpenhoDePIBean empenho : dependenciasReservadas) {
				DynamicVO dependenciaEntreOPsVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("DependenciaEntreOps");
				dependenciaEntreOPsVO.setProperty("IDIPROCPI", empenho.idIProcPI);
				dependenciaEntreOPsVO.setProperty("IDIPROCPA", empenho.idiprocPa);
				dependenciaEntreOPsVO.setProperty("CODPRODPI", empenho.codprodPi);
				dependenciaEntreOPsVO.setProperty("CONTROLEPI", empenho.controlePi);
				dependenciaEntreOPsVO.setProperty("CODPRODPA", empenho.codprodPa);
				dependenciaEntreOPsVO.setProperty("CONTROLEPA", empenho.controlePa);
				dependenciaEntreOPsVO.setProperty("QTDDEP", BigDecimal.valueOf(empenho.qtdDep));
				entityFacade.createEntity("DependenciaEntreOps", (EntityVO) dependenciaEntreOPsVO);
			}
		}
	}
	

	
	/**
	 * 
	 * Valida se existe Centro de Trabalho para as categorias alocadas nos processos a serem lancados.
	 * @throws Exception
	 */
	private void validaAlocacoesWC(List<BigDecimal> seqopProcessosPA) throws Exception{
		
		// One statement is prepared and reused with new parameters for each PA process, then
		// released once after the loop.
		NativeSql query = new NativeSql(jdbc);
		
		query.loadSql(ItemLancamentoOPBean.class, "LancamentoOrdemProducao_queCentrosDeTrabalhoPorProcesso.sql");
		query.setReuseStatements(true);
		
		for (BigDecimal seqopPA : seqopProcessosPA)
		{
			ItemLancamentoOPBean itemLancamento = lancamentoOPBean.getProcesso(seqopPA);
			
			// The query returns one row per category allocated to the process at this plant.
			query.setNamedParameter("IDPROC", itemLancamento.getIdproc());
			query.setNamedParameter("CODPLP", itemLancamento.getCodplp());
			
			ResultSet resultSet = null;
			resultSet = query.executeQuery();
						
			while(resultSet.next())
			{
				// aqui eh tratado apenas a mensagem de erro referente aos centros de custo.
				BigDecimal codWcp =  resultSet.getBigDecimal("CODWCP"); 
				// A null CODWCP means the plant has no work center for that category; each such
				// row adds its own message naming the category.
				if (codWcp == null)
				{
					String msgErroValidacaoWorkCenter = String.format("Erro ao alocar Centro de Trabalho OP Sequência %s. Não existe um Centro de Trabalho para a categoria %s." , itemLancamento.getSeqop(), resultSet.getString("DESCRICAO"));
					erros.add(msgErroValidacaoWorkCenter);
				}
			}
			// Closed after every process so the reused statement can run again.
			JdbcUtils.closeResultSet(resultSet);
			
		}
		NativeSql.releaseResources(query);
		
	}

	/**
	 * Verifica se o Processo Produtivo está na mais atual
	 */
	private void validaUltimaVersaoDoProcessoProdutivo(ItemLancamentoOPBean processo) throws Exception {
		// Looks up the process with the highest IDPROC for the same CODPRC and compares it with
		// the IDPROC being launched. For example, launching IDPROC 10 when IDPROC 12 exists for
		// the same CODPRC adds an error quoting the version of IDPROC 12.
		NativeSql queryValidaVersaoProProd = new NativeSql(jdbc);
		queryValidaVersaoProProd.setReuseStatements(true);
		queryValidaVersaoProProd.setIdStatementFromCache("queryValidaVersaoProProd.sql");
		
		queryValidaVersaoProProd.appendSql("SELECT PRC.IDPROC, PRC.VERSAO ");
		queryValidaVersaoProProd.appendSql("FROM TPRPRC PRC ");
		queryValidaVersaoProProd.appendSql("WHERE PRC.IDPROC = (SELECT MAX(PRC2.IDPROC)");
		queryValidaVersaoProProd.appendSql("						  FROM TPRPRC PRC2");
		queryValidaVersaoProProd.appendSql("                         WHERE PRC2.CODPRC = :CODPRC)");
		
		queryValidaVersaoProProd.setNamedParameter("CODPRC", processo.getCodprc()); 
		ResultSet rset = queryValidaVersaoProProd.executeQuery();
		
		// With no row for the CODPRC nothing is reported.
		if(rset.next()){
			if(!processo.getIdproc().equals(rset.getBigDecimal("IDPROC"))){
				String msgErro =  String.format("Processo: %s está desatualizado, a versão mais atual é: %s. Atualize antes de lançar ordens.",
						processo.getCodprc(), rset.getBigDecimal("VERSAO"));
				// Added directly to erros, so even in launch mode an outdated process does not
				// throw here.
				erros.add(msgErro);
			}
		}
		
		NativeSql.releaseResources(queryValidaVersaoProProd);
		
	}

	/**
	 * Verifica se possui saldo das matérias-primas
	 */	
	private void validarSaldoMateriasPrimas() throws Exception {
		
		// Builds the materials statement for the whole launch and raises one warning if any raw
		// material ends with a negative balance.
		ExtratoMateriaisHelper helper = null;
		
		try {
			boolean alertarNecessidadeMPNaoAtendida = false;
			
			BigDecimal nulop = lancamentoOPBean.getNulop();
			helper = new ExtratoMateriaisHelper(jdbc);
			// The statement is built with a zero user id.
			BigDecimal userID = BigDecimal.ZERO;
			
			helper.montaListaMateriasPrimas(nulop, userID);
			
			HashMap<ProdutoControle, InfoMateriaPrima> materiais = helper.getMateriasPrimas();
			
			for (Entry<ProdutoControle, InfoMateriaPrima> entry : materiais.entrySet()) {
				InfoMateriaPrima infoMP = entry.getValue();
				// The loop stops at the first negative balance, since only one generic warning is
				// produced however many materials fall short.
				if (infoMP.saldo.doubleValue() < 0) {
					alertarNecessidadeMPNaoAtendida = true;
					break;
				}
			}
			
			if (alertarNecessidadeMPNaoAtendida) {
				alertas.add("Uma ou mais Materias Primas possuem saldo insuficiente para atender as OPs do lançamento. Essa informação pode ser verificada e solucionada no Extrato de Materiais realizando uma substituição por Material Alternativo.");
			}
		} finally {
			// Runs even if building the statement fails, so the helper's resources are released on
			// every path.
			ExtratoMateriaisHelper.releaseResources(helper);
		}
	}
	
	

	/**
	 * valida se foi informado o terceiro em uma nf de autorcacao, se a OP tiver dados nesse sentido
	 * @throws Exception 
	 */
	private void validarTerceiros() throws Exception {
		// Checks third parties only for processes whose usage flag is not "N"; in practice the
		// nested checks act only when it is "S" and at least one entry exists.
		HashMap<BigDecimal, ItemLancamentoOPBean> processos = lancamentoOPBean.getProcessos();
		for(Entry<BigDecimal,ItemLancamentoOPBean> entry : processos.entrySet()) {
			ItemLancamentoOPBean processo = entry.getValue();
			if(!"N".equals(processo.getUsaTerceiro())) {
				HashMap<BigDecimal,BigDecimal> terceiros = processo.getTerceiros();
				if(terceiros.size() > 0 && "S".equals(processo.getUsaTerceiro())) {
					// With definition "O" the whole order needs a single third party, expected
					// under key zero; otherwise each key is an activity id whose value must be a
					// third party.
					if("O".equals(processo.getDefTerceiro())) {
						if(terceiros.get(BigDecimal.ZERO) == null) {
							registrarErro(I18nServerSideBundle.getString("msgErroTerceiroOPNaoInformado", LancadorOrdemDeProducao.class, null, new Object[]{processo.getSeqop(), processo.getCodprc()}));
						}
					} else {
						for(Entry<BigDecimal,BigDecimal> terceiro : terceiros.entrySet()) {
							if(terceiro.getValue() == null) {
								// The activity is looked up only to put its flow-element
								// description in the error message.
								DynamicVO atividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[] {terceiro.getKey()});
								registrarErro(I18nServerSideBundle.getString("msgErroTerceiroAtividadeNaoInformado", LancadorOrdemDeProducao.class, null, new Object[]{processo.getSeqop(), processo.getCodprc(), atividadeVO.asString("ElementoFluxo.DESCRICAO")}));
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Resolves the lots of a PA process and then recurses into each PI process it depends on, so
	 * the whole dependency tree below a top-level PA gets its lots in one call.
	 */
	private void resolverNumLoteItemLancamento(ItemLancamentoOPBean itemLancamento) throws Exception {
		// A null item is the normal result of getProcesso for a sequence whose process was
		// removed.
		if (itemLancamento == null) {
			// o item de lancamento foi removido por que foi usado um saldo em aberto.
			// isentar essa sequencia de lancamento da odem de producao
			return;
		}

		ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamento.getDependencias();
		// With no dependencies every product simply gets its own lot, either manual or generated.
		if (dependencias.size() == 0)
		{
			resolverNumLoteProcessoSemDependencias(itemLancamento);
		}
		else
		{
			// Rejects conflicting lot-inheritance combinations before any lot is propagated.
			validaConfiguracoesDeLoteDePI(dependencias);

			for (DependenciaLancamentoOPBean dependencia : dependencias)
			{
				// The handling below depends on the lot type and sub-order type of this
				// dependency.
				ConfiguracoesDependencia cofigDependencia = dependenciasManager.getConfiguracao(dependencia);

				if (TipoLotePI.INDEPENDENTE == cofigDependencia.tipoNroLote)
				{
					// o PA nao usa o mesmo numero de lote do PI.
					continue;
				}
				else if (TipoLotePI.PI_USA_DO_PA == cofigDependencia.tipoNroLote)
				{
					// aqui o PI recebe o mesmo numero de lote do PA q esta usando-o;
					// e necessario, primeiro, resolver o numero do lote do PA, pois eh dele q vem
					// a informacao.
					String numlote = resolverNumLoteProdutoSemDependencias(itemLancamento, cofigDependencia.codprodPa, cofigDependencia.controlePa);
					//
					// pega o numero de lote do processo de PA e atribui ao produto do PI referente a
					// seqop do processo e ao codprod e controle do produto informado como dependencia.
					//
					ItemLancamentoOPBean processoPI = lancamentoOPBean.getProcesso(cofigDependencia.seqopPi);
					// Missing processes or products here throw directly rather than through
					// registrarErro, so they abort validation runs too.
					if (processoPI == null)
					{
						StringBuilder msgErroItemLancamento = new StringBuilder();
						msgErroItemLancamento.append("Erro ao criar Número de Lote para Dependência: Não foi possivel obter o Item de Lançamento.");
						msgErroItemLancamento.append(" Sequência de Lançamento: " + dependencia.getSeqOPPA()).append(", Produto: " + dependencia.getCodprodPA());
						
						if (StringUtils.isNotEmpty(dependencia.getControlePA()))
							msgErroItemLancamento.append(", Controle: " + dependencia.getControlePA());
						
						msgErroItemLancamento.append(". Sequência de Lançamento da Dependência: " + dependencia.getSeqopPi()).append(", Produto: " + dependencia.getCodprodPI());
						
						if (StringUtils.isNotEmpty(dependencia.getControlePI()))
							msgErroItemLancamento.append(", Controle: " + dependencia.getControlePI());
						
						msgErroItemLancamento.append(".");
						
						throw new Exception(msgErroItemLancamento.toString());
					}

					ProdutoLancamentoOPBean produtoLancamentoOP = processoPI.getProduto(cofigDependencia.codprodPi, cofigDependencia.controlePi);

					if (produtoLancamentoOP == null)
					{
						StringBuilder msgErroProdutoLancamento = new StringBuilder();
						msgErroProdutoLancamento.append("Erro ao criar Número de Lote para Dependência: Não foi possivel obter o Produto de Lançamento.");
						msgErroProdutoLancamento.append(" Sequência de Lançamento: " + dependencia.getSeqOPPA()).append(", Produto: " + dependencia.getCodprodPA());
						
						if (StringUtils.isNotEmpty(dependencia.getControlePA()))
							msgErroProdutoLancamento.append(", Controle: " + dependencia.getControlePA());
						
						msgErroProdutoLancamento.append(". Sequência de Lançamento da Dependência: " + dependencia.getSeqopPi()).append(", Produto: " + dependencia.getCodprodPI());
						
						if (StringUtils.isNotEmpty(dependencia.getControlePI()))
							msgErroProdutoLancamento.append(", Controle: " + dependencia.getControlePI());
						
						msgErroProdutoLancamento.append(".");
						
						throw new Exception(msgErroProdutoLancamento.toString());
					}
					
					
					// Setting the lot on the PI product now makes gerarLoteAutomatico keep it
					// later, since it only generates when the lot is empty.
					produtoLancamentoOP.setNrolote(numlote);
				}
				else if (TipoLotePI.PA_USA_DO_PI == cofigDependencia.tipoNroLote)
				{
					// When open PI orders may be reused, the PA takes the lot of a reserved open
					// order; when none was reserved, or when new sub-orders are always started, it
					// takes the lot resolved for the PI product of this launch.
					if (TipoSubOP.SEMPRE_INICIA_NOVA != cofigDependencia.tipoSubOP) {
						//OP q usam saldo em aberto de PI (e nao iniciam novas)
						//devem usar o mesmo num.lote dos PIs usados.

						//recuperar o numero de lote do(s) PI(s), 1 deles eh suficiente,
						//pois sao obrigados a ser o mesmo, em todos os produtos do pi tanto o nrolote do
						//produto fora padronizado
						ArrayList<BigDecimal> idiprocProcessosEmpenhados = gerenciadorEmpenhoPI.getIdiprocProcessosEmpenhados(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
																				cofigDependencia.controlePi);
						if (idiprocProcessosEmpenhados.size() > 0) {
							//se este processo usou PIs em aberto atualiza o numlote do PA para ser
							//o mesmo do PI usado.
							BigDecimal idiproc = idiprocProcessosEmpenhados.get(0);//recupera qualok um dos idiprocs empenhados
							
							// The lot is read from the open order's product row keyed by its
							// IDIPROC plus the PI code and control.
							DynamicVO paEmProducao = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[] {idiproc, cofigDependencia.codprodPi, cofigDependencia.controlePi});
							String numloteProdutoEmProducao = paEmProducao.asString("NROLOTE");
							ProdutoLancamentoOPBean pa = itemLancamento.getProduto(cofigDependencia.codprodPa, cofigDependencia.controlePa);
							pa.setNrolote(numloteProdutoEmProducao);
						} else {
							//chegou aqui como veio para o lancamento, gera um numero para ele.
							String numlote = resolverNumLotePI(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
															cofigDependencia.controlePi);
							ProdutoLancamentoOPBean pa = itemLancamento.getProduto(cofigDependencia.codprodPa, cofigDependencia.controlePa);
							pa.setNrolote(numlote);
						}
					} else {
						String numlote = resolverNumLotePI(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
														cofigDependencia.controlePi);
						ProdutoLancamentoOPBean pa = itemLancamento.getProduto(cofigDependencia.codprodPa, cofigDependencia.controlePa);
						pa.setNrolote(numlote);
					}
				}
			}

			//resolve as lotes (nao dependentes) do propio processo de PA
			resolverNumLoteProcessoSemDependencias(itemLancamento);

			//agora resolve os numeros de lote dos processos de PIs, seus PIs dependetes forem resolvidos
			for (DependenciaLancamentoOPBean dependencia : dependencias)
			{
				// Recursion reaches every PI sequence; removed ones arrive as null and are skipped
				// at the top.
				resolverNumLoteItemLancamento(lancamentoOPBean.getProcesso(dependencia.getSeqopPi()));
			}
		}
	}

	/**
	 * Returns the lot of one PI product, resolving its own dependencies first. When several
	 * dependencies assign a lot, the value assigned by the last one is returned.
	 */
	private String resolverNumLotePI(BigDecimal seqop, BigDecimal codprod, String controle) throws Exception {
		String numlote = null;
		ItemLancamentoOPBean processo = lancamentoOPBean.getProcesso(seqop);

		// A missing process means this PI was taken out of the launch, so its lot must come from
		// an open order already reserved for it.
		if (processo == null) {
			//o processo produtivo nao esta sendo lancado pq est um saldo em aberto,
			//obtem-se o numero de lote em andamento do produto especificado neste processo.
			BigDecimal idiproc = gerenciadorEmpenhoPI.getIdiprocProcessosEmpenhados(seqop, codprod, controle).get(0);

			ArrayList<DynamicVO> elementosVO = (ArrayList<DynamicVO>) entityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ?",
							new Object[] { idiproc, codprod, controle }));

			// With no product row for that open order, registrarErro is called; in validation mode
			// the method then returns null.
			if (elementosVO.size() > 0)
			{
				numlote = elementosVO.get(0).asString("NROLOTE");
			}
			else
			{
				registrarErro("Não foi possível obter o número do lote de PA de processo em andamento. IDIPROC = " + idiproc + ", CODPRODPA = " + codprod + ", CONTROLEPA = \""
						+ controle + "\".");
			}
			return numlote;
		}

		ProdutoLancamentoOPBean produto = processo.getProduto(codprod, controle);
		ArrayList<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
		// A PI with no dependencies of its own gets its lot in the same way as a plain PA product.
		if (dependencias.size() == 0)
		{
			numlote = resolverNumLoteProdutoSemDependencias(processo, codprod, controle);
		}
		else
		{
			// The same conflict check as for PA processes, applied to the PI product's
			// dependencies.
			validaConfiguracoesDeLoteDePI(dependencias);
			for (DependenciaLancamentoOPBean dependencia : dependencias)
			{
				ConfiguracoesDependencia cofigDependencia = dependenciasManager.getConfiguracao(dependencia);

				if (TipoLotePI.INDEPENDENTE == cofigDependencia.tipoNroLote)
				{
					numlote = resolverNumLoteProdutoSemDependencias(processo, codprod, controle);
				}
				else if (TipoLotePI.PI_USA_DO_PA == cofigDependencia.tipoNroLote)
				{
					// The PI's own lot is resolved first and then pushed down to the deeper PI
					// product that uses it.
					numlote = resolverNumLoteProdutoSemDependencias(processo, codprod, controle);

					ItemLancamentoOPBean processoPI = lancamentoOPBean.getProcesso(cofigDependencia.seqopPi);
					processoPI.getProduto(cofigDependencia.codprodPi, cofigDependencia.controlePi).setNrolote(numlote);
				}
				else if (TipoLotePI.PA_USA_DO_PI == cofigDependencia.tipoNroLote)
				{
					// Mirrors the PA case: reuse the lot of a reserved open order when there is
					// one, otherwise inherit the lot resolved for the deeper PI.
					if (TipoSubOP.SEMPRE_INICIA_NOVA != cofigDependencia.tipoSubOP) {
						//OP q usam saldo em aberto de PI (e nao iniciam novas)
						//devem usar o mesmo num.lote dos PIs usados.

						//recuperar o numero de lote do(s) PI(s), 1 deles eh suficiente,
						//pois sao obrigados a ser o mesmo, em todos os produtos do pi tanto o nrolote do
						//produto fora padronizado
						ArrayList<BigDecimal> idiprocProcessosEmpenhados = gerenciadorEmpenhoPI.getIdiprocProcessosEmpenhados(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
																				cofigDependencia.controlePi);
						if (idiprocProcessosEmpenhados.size() > 0) {
							//se este processo usou PIs em aberto atualiza o numlote do PA para ser
							//o mesmo do PI usado.
							BigDecimal idiproc = idiprocProcessosEmpenhados.get(0);//recupera qualok um dos idiprocs empenhados
							
							DynamicVO paEmProducao = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[] {idiproc, cofigDependencia.codprodPi, cofigDependencia.controlePi});
							numlote = paEmProducao.asString("NROLOTE");
							
							produto.setNrolote(numlote);
						} else {
							numlote = resolverNumLotePI(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
															cofigDependencia.controlePi);
							produto.setNrolote(numlote);
						}
					} else {
						numlote = resolverNumLotePI(cofigDependencia.seqopPi, cofigDependencia.codprodPi,
														cofigDependencia.controlePi);
						// In this branch the lot is set on the product named by the
						// configuration's PA code and control within this process.
						ProdutoLancamentoOPBean pa = processo.getProduto(cofigDependencia.codprodPa, cofigDependencia.controlePa);
						pa.setNrolote(numlote);
					}
				}
			}
		}
		return numlote;
	}
	
	/**
	 * For each dependency of the item, decides between launching new PI sub-orders and reserving
	 * open ones, following the sub-order type. It recurses through deeper dependencies, and it
	 * removes or shrinks PI products in the launch according to what was reserved.
	 */
	protected void tratarUsoDeOPEmAberto(ItemLancamentoOPBean itemLancamento) throws Exception {
		ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamento.getDependencias();
		if (dependencias.size() > 0)
		{
			for (DependenciaLancamentoOPBean dependencia : dependencias)
			{
				BigDecimal seqOpPI = dependencia.getSeqopPi();
				BigDecimal codprodPI = dependencia.getCodprodPI();
				String controlePI = dependencia.getControlePI();
				
				ConfiguracoesDependencia configuracaoDependencia = dependenciasManager.getConfiguracao(dependencia);
				
				// Stock-type PIs are reported through registrarErro; in validation mode processing
				// continues with the next checks.
				if (TipoProdutoIntermediario.ESTOQUE == configuracaoDependencia.tipoPi) {
					//PIs de estoque nao devem figurar entre as ordens a serem lancadas.
					registrarErro("Configuração de lançamento de OP inconsistente. PI do tipo \"Estoque\" figura entre as OPs a serem lançadas (OP de sequência " + configuracaoDependencia.seqopPi + ")");
				}
				
				// With sub-orders always started new, nothing is reserved here; only the deeper
				// levels are visited, since they may use other sub-order types.
				if (TipoSubOP.SEMPRE_INICIA_NOVA == configuracaoDependencia.tipoSubOP) {
					ItemLancamentoOPBean processoPi = lancamentoOPBean.getProcesso(seqOpPI);
					
					// varre todos os PIs das suboidens que foram lancadas para atender todas as dependencias,
					// encontrando por sua vez, talvez mais dependencias e consequentemente, mais subordens.
					// e assim acontece em um loop at o ultimo ultimo nivel de subordens 
					ArrayList<DependenciaLancamentoOPBean> dependenciasPi = processoPi.getDependencias();
					for (DependenciaLancamentoOPBean dependenciaPi : dependenciasPi) {
						tratarUsoDeOPEmAberto(lancamentoOPBean.getProcesso(dependenciaPi.getSeqopPi()));
					}
				} else if (TipoSubOP.INICIA_SE_NAO_EXISTIR_EM_ABERTO == configuracaoDependencia.tipoSubOP) {
					//reservar saldo em aberto do PI.
					boolean permiteMultiOP = TipoLotePI.PA_USA_DO_PI != configuracaoDependencia.tipoNroLote;
					
					ItemLancamentoOPBean processoPi = lancamentoOPBean.getProcesso(seqOpPI);
					if (processoPi != null)
					{
						ProdutoLancamentoOPBean produtoLancamentoPI = processoPi.getProduto(codprodPI, controlePI);
						
						// The whole PI lot size of this launch is the amount requested from open
						// orders.
						double tamlote = produtoLancamentoPI.getTamlote().doubleValue();
						double qtdReservada = gerenciadorEmpenhoPI.reservarPI(dependencia, tamlote, permiteMultiOP, null, itemLancamento.getCodplp());

						// A partial reservation shrinks the PI lot to the missing amount. For
						// example, a lot of 100 with 30 reserved becomes 70. With nothing reserved
						// the lot is left unchanged, and in both cases the deeper dependencies are
						// still visited.
						if (qtdReservada < tamlote) {
							//reservou apenas uma parte do que é necessário para o PI.
							//devem ser iniciados novos lancamentos.
							if (qtdReservada > 0) {
								//chegamos aqui pois nao conseguiu reservar toda a qtd necessaria.
								//atualizar o lote deste produto do PI com a qtd que nao foi possivel reservar.
								lancamentoOPBean.alterarTamanhoLoteProduto(seqOpPI, codprodPI, controlePI, produtoLancamentoPI.getTamlote().subtract(BigDecimal.valueOf(qtdReservada)), false);
							}
	
							//varre todos os PIs das suboidens que foram lancadas para atender todas as dependencias,
							//encontrando por sua vez, talvez mais dependencias e consequentemente, mais subordens.
							//e assim acontece em um loop at o ultimo ultimo nivel de subordens 
							ArrayList<DependenciaLancamentoOPBean> dependenciasPi = processoPi.getDependencias();
							for (DependenciaLancamentoOPBean dependenciaPi : dependenciasPi) {
								ItemLancamentoOPBean processoDependenciaPi = lancamentoOPBean.getProcesso(dependenciaPi.getSeqopPi());
								if (processoDependenciaPi != null) {
									tratarUsoDeOPEmAberto(processoDependenciaPi);
								}
							}
						} else {
							//da para atender todos os PIs com saldo em aberto remover OP deste PI e de suas dependencias, 
							//para que nao sejam iniciadas novas ordens.

							//remove as ordens das dependencias deste PI. remove as dependencias antes de remover 
							//o produto do pi de ordens a ser lancadas.
							ArrayList<DependenciaLancamentoOPBean> dependenciasDoPI = processoPi.getDependencias();

							// A full reservation means no new PI order is needed, so the PI
							// product is dropped, and its process too once it has no products
							// left.
							processoPi.removerProduto(codprodPI,controlePI);
							
							if(processoPi.getProdutos().size() == 0) {
								lancamentoOPBean.removerProcesso(seqOpPI, false);
							}
							
							// The products that the removed PI depended on are also removed from
							// the launch, since no new PI order will consume them.
							for (int i = 0; i < dependenciasDoPI.size(); i++) {
								DependenciaLancamentoOPBean dependenciaDoPI = dependenciasDoPI.get(i);
								//remover esta dependencia
								lancamentoOPBean.removerProduto(dependenciaDoPI.getSeqopPi(), dependenciaDoPI.getCodprodPI(), dependenciaDoPI.getControlePI(), true);
							}
						}
					}
				} else if (TipoSubOP.SEMPRE_USAR_EM_ABERTO == configuracaoDependencia.tipoSubOP) {
					//devem ser usadas sempre ordens em aberto.
					boolean permiteMultiOP = TipoLotePI.PA_USA_DO_PI != configuracaoDependencia.tipoNroLote;

					ItemLancamentoOPBean processoPi = lancamentoOPBean.getProcesso(seqOpPI);
					if (processoPi != null)
					{
						ProdutoLancamentoOPBean produtoLancamentoPI = processoPi.getProduto(codprodPI, controlePI);
						
						double tamlote = produtoLancamentoPI.getTamlote().doubleValue();
						// With open orders mandatory, any shortfall is an error. Zero reserved and
						// partly reserved use different messages, and a control of a single space
						// selects the variants without control.
						double qtdReservada = 0;
						try {
							qtdReservada = gerenciadorEmpenhoPI.reservarPI(dependencia, tamlote, permiteMultiOP);
							if (qtdReservada < tamlote) {
								//nao conseguiu encontrar ordens em abertas suficientes para empenhar todo o lote do PI.
								String msgErro = null;
								if (qtdReservada == 0) {
									if (" ".equals(controlePI)) {
										msgErro = I18nServerSideBundle.getString("msgErroNaoExisteOPEmExecucao", LancadorOrdemDeProducao.class,
																new Object[] {codprodPI});
									} else {
										msgErro = I18nServerSideBundle.getString("msgErroNaoExisteOPEmExecucaoControle", LancadorOrdemDeProducao.class,
											new Object[] {codprodPI, controlePI});
									}
								} else {
									if (" ".equals(controlePI)) {
										msgErro = I18nServerSideBundle.getString("msgErroNaoExisteOPSuficienteEmExecucao", LancadorOrdemDeProducao.class,
																new Object[] {codprodPI, tamlote, qtdReservada});
									} else {
										msgErro = I18nServerSideBundle.getString("msgErroNaoExisteOPSuficienteEmExecucaoControle", LancadorOrdemDeProducao.class,
											new Object[] {codprodPI, controlePI, tamlote, qtdReservada});
									}									
								}
								registrarErro(msgErro);
							} else {
								//da para atender todos os PIs com saldo em aberto remover OP deste PI e de suas dependencias, 
								//para que nao sejam iniciadas novas ordens.
								
								//remove as ordens das dependencias deste PI. remove as dependencias antes de remover 
								//o produto do pi de ordens a ser lancadas.
								ArrayList<DependenciaLancamentoOPBean> dependenciasDoPI = processoPi.getDependencias();

								processoPi.removerProduto(codprodPI, controlePI);	
								if(processoPi.getProdutos().size() == 0) {
									lancamentoOPBean.removerProcesso(seqOpPI, false);
								}
								
								for (int i = 0; i < dependenciasDoPI.size(); i++) {
									DependenciaLancamentoOPBean dependenciaDoPI = dependenciasDoPI.get(i);
									//remover esta dependencia
									lancamentoOPBean.removerProduto(dependenciaDoPI.getSeqopPi(), dependenciaDoPI.getCodprodPI(), dependenciaDoPI.getControlePI(), true);
								}
							}
						} catch (Exception e) {
							// Any exception from reservation or removal becomes a registrarErro
							// call, so in validation mode it is collected and in launch mode it is
							// rethrown as a new Exception with the same message.
							registrarErro(e.getMessage());
						}
					}
				}
			} //fim for dependencias
		}
	}
	

	

	/**
	 * 
	 * Resolve a numeracao do lote de um produto de processo de lancamento, quand este processo nao gera numero de lote externo (como os PIs).
	 */
	private String resolverNumLoteProdutoSemDependencias(ItemLancamentoOPBean itemLancamento, BigDecimal codprodPa, String controlePa) throws Exception
	{
		// Handles one product: "MN" processes require a lot typed by the user, while every other
		// type generates one. The returned lot may still be empty when a manual lot is missing in
		// validation mode.
		ProdutoLancamentoOPBean produto = itemLancamento.getProduto(codprodPa, controlePa);

		if ("MN".equals(itemLancamento.getTipoNroLote()))
		{
			validaLoteManual(itemLancamento, produto);
		}
		else
		{
			gerarLoteAutomatico(itemLancamento, produto);
		}
		
		return produto.getNrolote();
	}

	private void resolverNumLoteProcessoSemDependencias(ItemLancamentoOPBean itemLancamento) throws Exception
	{
		Collection<ProdutoLancamentoOPBean> produtos = itemLancamento.getProdutos();
		// Same rule as resolverNumLoteProdutoSemDependencias, applied to every product of the
		// process.
		if ("MN".equals(itemLancamento.getTipoNroLote()))
		{
			for (ProdutoLancamentoOPBean produto : produtos)
			{
				validaLoteManual(itemLancamento, produto);
			}
		}
		else
		{
			for (ProdutoLancamentoOPBean produto : produtos)
			{
				gerarLoteAutomatico(itemLancamento, produto);
			}
		}
	}

	/**
	 * Rejects a process that inherits a lot from more than one PI, or that both inherits a PI lot
	 * and gives its lot to a PI. Several PI_USA_DO_PA dependencies alone are allowed. For example,
	 * PI_USA_DO_PA followed by PA_USA_DO_PI is rejected at the second dependency, and two
	 * PA_USA_DO_PI dependencies are rejected at the second one.
	 */
	private void validaConfiguracoesDeLoteDePI(ArrayList<DependenciaLancamentoOPBean> dependencias) throws Exception
	{
		boolean existeDepTipoNroLoteA = false; //PI_USA_DO_PA
		boolean existeDepTipoNroLoteI = false; //PA_USA_DO_PI
		
		for (DependenciaLancamentoOPBean dependencia : dependencias)
		{
			ConfiguracoesDependencia cofigDependencia = dependenciasManager.getConfiguracao(dependencia);
			if (TipoLotePI.INDEPENDENTE == cofigDependencia.tipoNroLote)
			{
				// o PA nao usa o mesmo numero de lote do PI.
			}
			else if (TipoLotePI.PI_USA_DO_PA == cofigDependencia.tipoNroLote)
			{
				// aqui PI recebe o mesmo numero de lote do PA q esta usando-o
				if (existeDepTipoNroLoteI)
				{
					registrarErro("Configuração de numeração de lote de  PI inválida na OP de sequência " + cofigDependencia.seqopPa);
				}
				existeDepTipoNroLoteA = true;
			}
			else if (TipoLotePI.PA_USA_DO_PI == cofigDependencia.tipoNroLote)
			{
				// aqui PA recebe o mesmo numero de lote que o PI q esta usando.
				if (existeDepTipoNroLoteI || existeDepTipoNroLoteA)
				{
					registrarErro("Configuração de numeração de lote de PI inválida na OP de sequência " + cofigDependencia.seqopPa + ". Verifique se o processo está tentando \"herdar\" o número de lote de mais de um PI.");
				}
				existeDepTipoNroLoteI = true;
			}
		}
	}
	
	/**
	 * 
	 * gera um numero de lote para um processo produtivo de PA segundo as configuracoes.
	 */
	private void gerarLoteAutomatico(ItemLancamentoOPBean itemLancamento, ProdutoLancamentoOPBean pa) throws Exception
	{
		// Validation runs assign a placeholder lot to every automatic product so the lot-numbering
		// sequence is not consumed.
		if (somenteValidacao) {
			pa.setNrolote("dummy");
		} else {
			// A lot that is already set, whether typed or inherited, is kept.
			if (StringUtils.isEmpty(pa.getNrolote()))
			{
				
				String numLoteGerado = gerarNumlote(numeracaoOPHelper, itemLancamento, pa);
				
				pa.setNrolote(numLoteGerado);
			}
		}
	}
	
	private void validaLoteManual(ItemLancamentoOPBean itemLancamento, ProdutoLancamentoOPBean pa) throws Exception {
		// An empty manual lot is an error; the message key depends on whether the control is a
		// single space, meaning no control.
		if (StringUtils.isEmpty(pa.getNrolote())) {
			String msgErro = null;

			if (" ".equals(pa.getControle())) {
				msgErro = I18nServerSideBundle.getString("msgErroInformarLoteProduto", LancadorOrdemDeProducao.class, null,
						new Object[] {pa.getCodprod().toString(), itemLancamento.getSeqop()});
			} else {
				msgErro = I18nServerSideBundle.getString("msgErroInformarLoteProdutoControle", LancadorOrdemDeProducao.class,  null,
						new Object[] {pa.getCodprod().toString(), pa.getControle(), itemLancamento.getSeqop()});
			}

			registrarErro(msgErro);

		} else if (itemLancamento.isProcessoDesmonte()) {
			
			// se ha um lote manualmente informado verificar se ele tem quantidades em notas de producao.
			if (queSomaNotasProducao == null) {
				// Created once per instance and reused for later products with new parameters.
				queSomaNotasProducao = new NativeSql(jdbc, getClass(), "LancadorOrdemDeProducao_queSomaNotasProducao.sql");
				queSomaNotasProducao.setReuseStatements(true);
			}
			queSomaNotasProducao.setNamedParameter("CODPROD", pa.getCodprod());
			// The typed lot is passed as the CONTROLE parameter, so the quantities are summed for
			// that lot of the product.
			queSomaNotasProducao.setNamedParameter("CONTROLE", pa.getNrolote());
			ResultSet rs = queSomaNotasProducao.executeQuery();
			
			double qtdEstoque = 0;
			if (rs.next()) {
				qtdEstoque = rs.getDouble(1);
			}
			rs.close();
			
			// Only when production notes show nothing does the purchase-note stock count, and only
			// if the parameter allows disassembly without a production note.
			if (qtdEstoque == 0) {
				// nenhum produto em notas de producao foi encontrado. 
				// Verificar se o parametro mgeprod.op.desmonte.sem.nota.producao esta ativo e, nesse caso,
				// verificar notas de compra pendentes.
				
				boolean permiteDesmoteSemNotaProducao = MGECoreParameter.getParameterAsBoolean("mgeprod.op.desmonte.sem.nota.producao");
				
				if (permiteDesmoteSemNotaProducao) {
					if (queSomaEstoqueNotasCompra == null) {
						queSomaEstoqueNotasCompra = new NativeSql(jdbc, getClass(), "LancadorOrdemDeProducao_queSomaEstoque.sql");
						queSomaEstoqueNotasCompra.setReuseStatements(true);
					}
					
					queSomaEstoqueNotasCompra.setNamedParameter("CODPLP", itemLancamento.getCodplp());
					queSomaEstoqueNotasCompra.setNamedParameter("CODPRODPA", pa.getCodprod());
					queSomaEstoqueNotasCompra.setNamedParameter("LOTE", pa.getNrolote());
					
					ResultSet result = queSomaEstoqueNotasCompra.executeQuery();
					if (result.next()) {
						qtdEstoque = result.getDouble("ESTOQUE");
					}
					result.close();
				}
				
				// A nonzero stock below the lot size warns about insufficient stock and names the
				// plant's company; zero stock warns that no production note exists. For example,
				// with a lot size of 50, stock 20 warns of insufficient stock, stock 0 warns of
				// the missing note, and stock 60 warns of nothing.
				if ((qtdEstoque != 0D) && (qtdEstoque < pa.getTamlote().doubleValue())) {
					DynamicVO plantaManufaturaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("PlantaManufatura", new Object[]{itemLancamento.getCodplp()});
					alertas.add(I18nServerSideBundle.getString("msgErroEstoqueInsuficienteParaTamanhoLoteProduzir", LancadorOrdemDeProducao.class, new Object[]{itemLancamento.getSeqop(), pa.getCodprod(), pa.getNrolote(), plantaManufaturaVO.asBigDecimal("CODEMP")}));
				} else if (qtdEstoque == 0) {
					if (StringUtils.getEmptyAsNull(pa.getControle()) == null) {
						alertas.add(I18nServerSideBundle.getString("msgErroNaoExisteNotaProducaoProduto", LancadorOrdemDeProducao.class, new Object[]{pa.getCodprod(), pa.getNrolote(), itemLancamento.getSeqop()}));
					} else {
						alertas.add(I18nServerSideBundle.getString("msgErroNaoExisteNotaProducaoProdutoControle", LancadorOrdemDeProducao.class, new Object[]{pa.getCodprod(), pa.getControle(), pa.getNrolote(), itemLancamento.getSeqop()}));
					}
				}
			}
		}
	}

	/**
	 * Validation mode keeps each distinct message once; launch mode stops the run at the first
	 * problem.
	 */
	protected void registrarErro(String mensagemDeErro) throws Exception {
		if (somenteValidacao) {
			if (!erros.contains(mensagemDeErro)) {
				erros.add(mensagemDeErro);
			}
		} else {
			throw new Exception(mensagemDeErro);
		}
	}

	/**
	 * Instantiates the order of one process at most once per run, and marks it to wait for
	 * sub-orders when any of its dependencies is configured that way.
	 */
	private BigDecimal lancarProcessoItemLancamento(ItemLancamentoOPBean itemLancamento) throws Exception
	{
		//se o processo ja foi lancado pula para o proximo
		BigDecimal idiproc = ordensDeProducaoLancadas.get(itemLancamento.getSeqop());
		if(idiproc != null) {
			return idiproc;
		}
		
		ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamento.getDependencias();
		if (dependencias.size() > 0){
			boolean aguardarSubOP = false;
			
			//verifica se a ordem deste pa deve ser aguardada
			for (DependenciaLancamentoOPBean dependencia: dependencias){
				ConfiguracoesDependencia cofigDependencia = dependenciasManager.getConfiguracao(dependencia);
				if (cofigDependencia.aguardarSubOP) {
					aguardarSubOP = true;
				}
			}
			
			idiproc = instanciarOrdemDeProducao(itemLancamento, aguardarSubOP);
		} else {
			idiproc = instanciarOrdemDeProducao(itemLancamento);
		}
		
		return idiproc;
	}
	
	/**
	 * Every lot generated in one run uses the timestamp captured at the start of that run.
	 */
	private String gerarNumlote(NumeracaoLoteOrdemProducaoHelper numeracaoOP, ItemLancamentoOPBean processo, ProdutoLancamentoOPBean produto) throws Exception {
		return numeracaoOP.gerarNumeracao(processo, produto, dhInstanciaOrdem);
	}
	
	//Contador de dependéncias de PIs
	private class ContadorDependenciasBean {
		/**
		 * Key for summing PI demand per PI sequence, product and control in validarQuantidadesPI.
		 */
		public BigDecimal seqop;
		public BigDecimal codprod;
		public String controle;
		
		/**
		 * The constructor only copies the three parts of the key.
		 */
		private ContadorDependenciasBean(BigDecimal seqop, BigDecimal codprod, String controle) {
			this.seqop = seqop;
			this.codprod = codprod;
			this.controle = controle;
		}
		
		/**
		 * Hashes the double values so keys that compare equal with compareTo also hash equally.
		 * For example, a seqop of 1 and one of 1.0 produce the same hash and are also equal.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 37 * result + (new Double(seqop.doubleValue()).hashCode());
			result = 37 * result + (new Double(codprod.doubleValue()).hashCode());
			result = 37 * result + (controle.hashCode());
			return result;
		}
		
		/**
		 * Null-aware comparison using compareTo for the numbers, so differences of scale do not
		 * split a key.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof ContadorDependenciasBean)) {
				return false;
			}
			ContadorDependenciasBean depo = (ContadorDependenciasBean) o;
			return (((seqop == null && depo.seqop == null) || (seqop != null && seqop.compareTo(depo.seqop) == 0)) &&
					((codprod == null && depo.codprod == null) || (codprod != null && codprod.compareTo(depo.codprod) == 0)) &&
					((controle == null && depo.controle == null) || (controle != null && controle.equals(depo.controle))));
		}
	}
	
	/**
	 * Caso esteja consumindo mais de um PI repetido apenas avisará
	 * @throws Exception
	 */
	private void validarQuantidadesPI() throws Exception {
		// Adds up the PI quantity that every product dependency asks of the same PI sequence,
		// product and control, then warns when that PI's lot size is smaller than the total. For
		// example, two PAs each needing 30 of a PI with lot size 50 need 60, so a warning is
		// added.
		HashMap<BigDecimal, ItemLancamentoOPBean> processos = lancamentoOPBean.getProcessos();
		
		HashMap<ContadorDependenciasBean, BigDecimal> qtdDependencias = new HashMap<ContadorDependenciasBean, BigDecimal>();
		
		ContadorDependenciasBean dep;
		
		//busca todas as dependencias de PIs
		for(Entry<BigDecimal, ItemLancamentoOPBean> entry : processos.entrySet()) {
			Collection<ProdutoLancamentoOPBean> produtos = entry.getValue().getProdutos();
			for (ProdutoLancamentoOPBean produto : produtos) {
				
				Collection<DependenciaLancamentoOPBean> dependencias = produto.getDependencias();
				
				for (DependenciaLancamentoOPBean dependencia : dependencias) {
					dep = new ContadorDependenciasBean(dependencia.getSeqopPi(), dependencia.getCodprodPI(), dependencia.getControlePI());
					
					// The first dependency seen starts the sum; later ones for the same key are
					// added to it.
					if (qtdDependencias.get(dep) != null) {
						qtdDependencias.put(dep, qtdDependencias.get(dep).add(dependencia.getQtdpi()));
					} else {
						qtdDependencias.put(dep, dependencia.getQtdpi());
					}
				}
			}
		}
		
		// valida as quantidades foram informadas com menor do repetido
		for(Entry<ContadorDependenciasBean, BigDecimal> entry : qtdDependencias.entrySet()) {
			dep = entry.getKey();
			ItemLancamentoOPBean processo = lancamentoOPBean.getProcesso(dep.seqop);
			// The process is the PI's own, so this also runs the latest-version check on each PI
			// process that has demand.
			validaUltimaVersaoDoProcessoProdutivo(processo);
			ProdutoLancamentoOPBean produto = processo.getProduto(dep.codprod, dep.controle);
			
			// Retorna -1 se "produto.getTamlote" < "entry.getValue()"
			if(produto.getTamlote().compareTo(entry.getValue()) < 0) {
				if(" ".equals(produto.getControle())) {
					alertas.add(I18nServerSideBundle.getString("msgErroQtdPIInsuficiente", LancadorOrdemDeProducao.class,  null,
							new Object[] {processo.getSeqop(), produto.getTamlote(), produto.getCodprod().toString(), entry.getValue()}));
				} else {
					alertas.add(I18nServerSideBundle.getString("msgErroQtdPIInsuficienteControle", LancadorOrdemDeProducao.class,  null,
							new Object[] {processo.getSeqop(), produto.getTamlote(), produto.getCodprod().toString(), produto.getControle(), entry.getValue()}));						
				}
			}
		}
	}

	/**
	 * Regras para validar a obrigatoriedade do pedido de venda em função da ConfiguraçãoGeraledo Processo Produtivo.
	 * 
	 * @throws Exception
	 */
	private void validaExigenciaPedidoVenda() throws Exception {
		// "S" requires both the order number and the item sequence, and "N" forbids either of
		// them; any other value is not checked.
		Map<BigDecimal, ItemLancamentoOPBean> processos = this.lancamentoOPBean.getProcessos();

		for(ItemLancamentoOPBean lancamentoOPBean : processos.values()) {
			if("S".equals(lancamentoOPBean.getExigePedido())) {
				if((lancamentoOPBean.getNunota() == null) || (lancamentoOPBean.getSeqnota() == null)) {
					erros.add(String.format("É obrigatório especificar 'Nro do Pedido' e 'Sequência do Item' para OP sequência %s, pois Processo Produtivo "
						+ "está configurado como 'Sempre' exige pedido de venda.", lancamentoOPBean.getSeqop()));
				}
			} else if("N".equals(lancamentoOPBean.getExigePedido()) && ((lancamentoOPBean.getNunota() != null) || (lancamentoOPBean.getSeqnota() != null))) {
				erros.add(String.format("Não é permitido especificar Pedido para OP sequência %s, pois Processo Produtivo "
					+ "está configurado como 'Nunca' exige pedido de venda.", lancamentoOPBean.getSeqop()));
			}
		}
	}

	/**
	 * For each product of the item, compares the quantity already in production orders for the
	 * sales-order item with the order total after the minimum and multiple adjustment. Depending
	 * on lancaErro the result becomes an error or a warning keyed by order and product. For
	 * example, an order of 100 with 80 already in orders and a lot of 30 exceeds it, because 110
	 * is above 100, and the remaining 20 is reported.
	 */
	public void validaAtendimentoPedido(ItemLancamentoOPBean itemLancamento, JdbcWrapper jdbc, boolean lancaErro) throws Exception {
		NativeSql queValidaPedidoOP = null;
		
		// The order and item parameters are set once; only the control changes between products.
		queValidaPedidoOP = new NativeSql(jdbc, LancamentoOrdemProducaoSPBean.class, "LancamentoOrdemProducaoSPBean_queValidaAtendimentoItemPedido.sql");
		queValidaPedidoOP.setNamedParameter("NUNOTA", itemLancamento.getNunota());
		queValidaPedidoOP.setNamedParameter("SEQUENCIA", itemLancamento.getSeqnota());
		
		// Fallback query used only when the first query returns no row; it takes the raw open
		// balance of the order item without any adjustment.
		NativeSql queValidaPedido = new NativeSql(jdbc);
		queValidaPedido.appendSql("SELECT SUM(ITE.QTDNEG - ITE.QTDCONFERIDA) AS TOTAL_PEDIDO FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA = :SEQUENCIA");
		
		for(ProdutoLancamentoOPBean produto : itemLancamento.getProdutos()) {	
			ResultSet rsetValidaPedidoOP = null;
			ResultSet rsetValidaPedido = null;
			
			queValidaPedidoOP.setNamedParameter("CONTROLEPA", produto.getControle());
			
			try {
				rsetValidaPedidoOP = queValidaPedidoOP.executeQuery();
				
				if(rsetValidaPedidoOP.next()) {
					BigDecimal totalOPs = rsetValidaPedidoOP.getBigDecimal("TOTAL");
					BigDecimal totalPedido = rsetValidaPedidoOP.getBigDecimal("TOTAL_PEDIDO");
					totalPedido = getAtualizaTamloteAjustadoMinMultiplo(totalPedido, produto.getIdproc(), produto.getCodprod(), produto.getControle());

					if(totalOPs.compareTo(totalPedido) >= 0) {
						ProdutoControle produtoControle = new ProdutoControle(produto.getCodprod(), produto.getControle());
						// Keyed by order number and product, so a later message for the same key
						// replaces this one.
						Pair<BigDecimal, ProdutoControle> key = new Pair<BigDecimal, ProdutoControle>(itemLancamento.getNunota(), produtoControle);
						
						if(!lancaErro) {
							msgsWarngs.put(key, String.format("O Pedido de Venda: %s - Sequência do item: %s, já foi completamente atendido.", 
									  itemLancamento.getNunota(), itemLancamento.getSeqnota()));
						} else {
							erros.add(String.format("O Pedido de Venda: %s - Sequência do item: %s, já foi completamente atendido.", 
									  itemLancamento.getNunota(), itemLancamento.getSeqnota()));
						}
					} else if((totalOPs.add(produto.getTamlote())).compareTo(totalPedido) > 0) {
						ProdutoControle produtoControle = new ProdutoControle(produto.getCodprod(), produto.getControle());
						Pair<BigDecimal, ProdutoControle> key = new Pair<BigDecimal, ProdutoControle>(itemLancamento.getNunota(), produtoControle);
						
						if(!lancaErro) {
							msgsWarngs.put(key, String.format("O tamanho do lote excede a quantidade restante: %s do Pedido de Venda: %s - Sequência do item: %s", 
								  (totalPedido.subtract(totalOPs)), itemLancamento.getNunota(), itemLancamento.getSeqnota()));	
						} else {
							erros.add(String.format("O tamanho do lote excede a quantidade restante: %s do Pedido de Venda: %s - Sequência do item: %s", 
									  (totalPedido.subtract(totalOPs)), itemLancamento.getNunota(), itemLancamento.getSeqnota()));
						}
					} else {
						// When this item fits, the lots of the other sequences of the same launch
						// on the same order item are also checked.
						validaQtdItensLancamento(jdbc, itemLancamento, produto, totalPedido);
					}
				} else {
					queValidaPedido.setNamedParameter("NUNOTA", itemLancamento.getNunota());
					queValidaPedido.setNamedParameter("SEQUENCIA", itemLancamento.getSeqnota());
					rsetValidaPedido = queValidaPedido.executeQuery();
					
					if(rsetValidaPedido.next()) {
						BigDecimal totalPedido = rsetValidaPedido.getBigDecimal("TOTAL_PEDIDO");
						
						if(produto.getTamlote().compareTo(totalPedido) > 0) {
							Pair<BigDecimal, ProdutoControle> key =  new Pair<BigDecimal, ProdutoControle>(itemLancamento.getNunota(), new ProdutoControle(produto.getCodprod(), produto.getControle()));
							// In the fallback path the message always goes to the warnings,
							// whatever lancaErro says.
							msgsWarngs.put(key, String.format("O tamanho do lote excede a quantidade restante: %s do Pedido de Venda: %s - Sequência do item: %s.",
									totalPedido, itemLancamento.getNunota(), itemLancamento.getSeqnota()));
						} else {
							validaQtdItensLancamento(jdbc, itemLancamento, produto, totalPedido);
						}
					}
				}
			} finally {
				// Closed for every product, even after a failure, before the next product reuses
				// the statements.
				JdbcUtils.closeResultSet(rsetValidaPedidoOP);
				JdbcUtils.closeResultSet(rsetValidaPedido);
			}
		}
		NativeSql.releaseResources(queValidaPedidoOP);
		NativeSql.releaseResources(queValidaPedido);
	}
	
	/**
	 * Adds up the lot sizes of the other sequences of this launch tied to the same order item,
	 * adds this product's lot, and warns when the result exceeds the adjusted order total. The sum
	 * defaults to 0 when no other sequence matches.
	 */
	private void validaQtdItensLancamento(JdbcWrapper jdbc, ItemLancamentoOPBean processo, ProdutoLancamentoOPBean produto, BigDecimal totalPedido) throws Exception {
		NativeSql queValidaQtdItens = new NativeSql(jdbc);
		queValidaQtdItens.appendSql(" SELECT ");
		queValidaQtdItens.appendSql(" 	nullValue(SUM(TAMLOTE), 0) AS TOTAL_LOTE ");
		queValidaQtdItens.appendSql(" FROM ");
		queValidaQtdItens.appendSql(" 	TPRPLOP PLOP INNER JOIN TPRILOP ILOP ON (PLOP.NULOP = ILOP.NULOP AND PLOP.SEQOP = ILOP.SEQOP) ");
		queValidaQtdItens.appendSql(" WHERE ");
		queValidaQtdItens.appendSql(" 	PLOP.NULOP = :NULOP ");
		queValidaQtdItens.appendSql(" 	AND ILOP.NUNOTA = :NUNOTA ");
		queValidaQtdItens.appendSql(" 	AND PLOP.SEQOP <> :SEQOP ");
		queValidaQtdItens.appendSql(" 	AND ILOP.SEQNOTA = :SEQNOTA ");
		
		queValidaQtdItens.setNamedParameter("NULOP", processo.getNulop());
		queValidaQtdItens.setNamedParameter("NUNOTA", processo.getNunota());
		queValidaQtdItens.setNamedParameter("SEQNOTA", processo.getSeqnota());
		queValidaQtdItens.setNamedParameter("SEQOP", produto.getSeqop());
		
		ResultSet resultSet = queValidaQtdItens.executeQuery();
		
		if(resultSet.next()) {
			BigDecimal totalLote = resultSet.getBigDecimal("TOTAL_LOTE");
			
			totalPedido = getAtualizaTamloteAjustadoMinMultiplo(totalPedido, processo.getIdproc(), produto.getCodprod(), produto.getControle());
			
			if((totalLote.add(produto.getTamlote())).compareTo(totalPedido) > 0) {
				ProdutoControle produtoControle = new ProdutoControle(produto.getCodprod(), produto.getControle());
				Pair<BigDecimal, ProdutoControle> key = new Pair<BigDecimal, ProdutoControle>(processo.getNunota(), produtoControle);
				
				// An existing message for the same order and product is kept rather than
				// overwritten.
				if(!msgsWarngs.containsKey(key)) {
					msgsWarngs.put(key, String.format("O tamanho de lote do produto [%s, '%s'] excede a quantidade de %s que atende o pedido de venda %s.", 
							produto.getCodprod(), produto.getControle(), totalPedido, processo.getNunota()));
				}
			}	
		}
		
		JdbcUtils.closeResultSet(resultSet);
		NativeSql.releaseResources(queValidaQtdItens);
	}

	/**
	 * @return tamlote ajustado conforme as regras de quantidade mínima e múltiplo do produto acabado
	 * do processo produtivo.
	 * @throws Exception
	 */
	public BigDecimal getAtualizaTamloteAjustadoMinMultiplo(BigDecimal tamlote, BigDecimal idproc, BigDecimal codprod, String controle) throws Exception {
		DynamicVO produtoAcabadoVO = null;

		// Uses a facade from the factory rather than the one supplied to the constructor.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
					"ProdutoAcabado", new Object[] { idproc, codprod, controle });
		} catch (ObjectNotFoundException e) {
			if (" ".equals(controle))
				throw e;
			else 
				produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
					"ProdutoAcabado", new Object[] { idproc, codprod, " " });
		}

		tamlote = ProducaoUtils.calcularTamloteAjustadoMinMultiplo(produtoAcabadoVO, tamlote);

		return tamlote;
	}
	
	/**
	 * Warnings collected by the order-item checks; they are never cleared by a run.
	 */
	public HashMap<Pair<BigDecimal, ProdutoControle>, String> getMsgsWarngs() {
		return msgsWarngs;
	}

	/**
	 * Returns the map's own view of the launched IDIPROCs, so it needs a run to have started.
	 */
	public Collection<BigDecimal> getOrdensLancadas() {
		return ordensDeProducaoLancadas.values();
	}
	
	/**
	 * Returns null when there is no current service context or no conversation handler; callers
	 * skip progress reporting in that case.
	 */
	private StateData getStateData() {
		ServiceContext ctx = ServiceContext.getCurrent();
		
		StateData state = null;
		
		if (ctx != null) {
			ConversationHandler chnd = ctx.getConversationHandler();
			if (chnd != null) {
				state = chnd.getStateData();
			}
		}
		return state;
	}
	
	/**
	 * Compares sequences through longValue so the sequence itself is skipped, then asks whether
	 * any other process lists seqopRef among its dependencies.
	 */
	private boolean lancamentoOPParaPI(BigDecimal seqopRef) {
		Map<BigDecimal, ItemLancamentoOPBean> processos = lancamentoOPBean.getProcessos();
		for (ItemLancamentoOPBean itemLancamentoOPBean : processos.values()) {
			
			if (itemLancamentoOPBean.getSeqop().longValue() != seqopRef.longValue()) {
				ArrayList<BigDecimal> seqopDependencias = itemLancamentoOPBean.getSeqopDependencias();
				if (seqopDependencias.contains(seqopRef)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Verifica se o centro de custo possui Tamanho de Lote Padrão
	 * @throws Exception
	 */
	private void validarLotePadraoWC() throws Exception {
		NativeSql queValidarLotePadraoWC = new NativeSql(jdbc);
		ResultSet rsetValidarLotePadraoWC = null;
		
		queValidarLotePadraoWC.loadSql(ItemLancamentoOPBean.class, "LancamentoOrdemProducao_queValidarLotePadraoWC.sql");
		queValidarLotePadraoWC.setReuseStatements(true);
		
		// Products are deduplicated as "idproc:codprod:control" strings, so each product of each
		// process is queried once, and the parts are split back into parameters.
		Set<String> produtosAgrupados = new HashSet<String>();
		
		for(ProdutoLancamentoOPBean produto : lancamentoOPBean.getProdutos()) {
			produtosAgrupados.add(produto.getIdproc() + ":" + produto.getCodprod() + ":" + produto.getControle());
		}
		
		for(String produto : produtosAgrupados) {	
			String[] camposProduto = produto.split(":");
			
			queValidarLotePadraoWC.setNamedParameter("IDPROC", camposProduto[0]);
			queValidarLotePadraoWC.setNamedParameter("CODPRODPA", camposProduto[1]);
			queValidarLotePadraoWC.setNamedParameter("CONTROLEPA", camposProduto[2]);
			rsetValidarLotePadraoWC = queValidarLotePadraoWC.executeQuery();
			// Every row returned is a product whose standard lot size is not greater than zero;
			// each one adds an error.
			while(rsetValidarLotePadraoWC.next()) {	
				String mensagem = String.format("Tamanho de Lote Padrão deve ser maior que zero para o produto %s - %s. " 
						+ "O sistema utiliza o 'Tamanho de Lote Padrão' para calcular o tempo de uso do Centro de Trabalho de uma Atividade.", 
								rsetValidarLotePadraoWC.getBigDecimal("CODPROD"), 
								rsetValidarLotePadraoWC.getString("DESCRPROD").trim(),
								rsetValidarLotePadraoWC.getBigDecimal("CODPROD"), 
								rsetValidarLotePadraoWC.getString("DESCRPROD").trim());
				erros.add(mensagem);
			}
			JdbcUtils.closeResultSet(rsetValidarLotePadraoWC);
		}
		NativeSql.releaseResources(queValidarLotePadraoWC);
	}

	/**
	 * Impede o lancamento de OP com produto de tamanho de lote igual a zero.
	 * @throws Exception
	 */
	private void validarTamanhoLote() throws Exception {
		// Throws at the first product with a zero lot size, in validation and launch mode alike,
		// naming the process and the product.
		Map<BigDecimal, ItemLancamentoOPBean> processos = lancamentoOPBean.getProcessos();
		for(ItemLancamentoOPBean itemLancamentoOPBean : processos.values()) {	
			Collection<ProdutoLancamentoOPBean> produtos = itemLancamentoOPBean.getProdutos();
			for(ProdutoLancamentoOPBean produto : produtos) {
				if(BigDecimal.ZERO.compareTo(produto.getTamlote()) == 0) {
					throw new Exception("Não é possivel lançar uma OP com tamanho de lote igual a zero. " +
					"Verifique no Processo Produtivo " +itemLancamentoOPBean.getCodprc() + 
					" o Produto " + produto.getCodprod() + ".");
				}
			}
		}
	}

	/**
	 * For each product of the process, looks for a matching product with list-type additional
	 * control in a process that has a wildcard lot; each product found adds an error.
	 */
	private void validaLoteCuringaComProdTipoLista(ItemLancamentoOPBean itemLancamento) throws Exception {
		NativeSql queryLoteCuringaComProdTipoLista = new NativeSql(jdbc);
		
		queryLoteCuringaComProdTipoLista.appendSql("SELECT PRO.DESCRPROD ");
		queryLoteCuringaComProdTipoLista.appendSql("FROM TPRPRC PRC INNER JOIN TPRLPA LPA ON (LPA.IDPROC = PRC.IDPROC) ");
		queryLoteCuringaComProdTipoLista.appendSql("				INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LPA.CODPRODPA) ");
		queryLoteCuringaComProdTipoLista.appendSql("WHERE PRC.IDPROC = :IDPROC ");
		queryLoteCuringaComProdTipoLista.appendSql("AND LPA.CODPRODPA = :CODPRODPA ");
		queryLoteCuringaComProdTipoLista.appendSql("AND PRO.TIPCONTEST = 'S' ");
		queryLoteCuringaComProdTipoLista.appendSql("AND (PRC.LOTECURINGA <> ' ' OR PRC.LOTECURINGA <> NULL) ");
		
		ResultSet rset = null;
		for(ProdutoLancamentoOPBean prod : itemLancamento.getProdutos()) {
			queryLoteCuringaComProdTipoLista.setNamedParameter("IDPROC", itemLancamento.getIdproc());
			queryLoteCuringaComProdTipoLista.setNamedParameter("CODPRODPA", prod.getCodprod());
			
			rset = queryLoteCuringaComProdTipoLista.executeQuery();
			
			if(rset.next()){
					String msgErro = String.format("Produto [%s, '%s'] cujo controle adicional seja igual à Lista não pode ser utilizado " +
							"em Processo Produtivo com Lote Curinga.", prod.getCodprod(), rset.getString("DESCRPROD").trim());
					erros.add(msgErro);
			}
			rset.close();
		}
		NativeSql.releaseResources(queryLoteCuringaComProdTipoLista);
	}
	
	/**
	 * Looks for a process with stock operations that use the full material list of all activities
	 * but with no activity marked as the standard raw-material list; such a process adds one
	 * error.
	 */
	private void validarOperacaoEstoqueListaMP(BigDecimal idProc) throws Exception {
		NativeSql queryValidaOperEstoqListaMP = new NativeSql(jdbc);
		queryValidaOperEstoqListaMP.setReuseStatements(true);
		queryValidaOperEstoqListaMP.setIdStatementFromCache("LancadorOrdemDeProducao_queryValidaOperEstoqListaMP");
		
		queryValidaOperEstoqListaMP.appendSql("SELECT CODPRC, DESCRABREV, VERSAO FROM TPRPRC PRC ");
		queryValidaOperEstoqListaMP.appendSql("	WHERE PRC.IDPROC = :IDPROC AND ");
		queryValidaOperEstoqListaMP.appendSql("		EXISTS(SELECT 1 FROM TPROEST OEST ");
		queryValidaOperEstoqListaMP.appendSql("				INNER JOIN TPRATV ATV ON (OEST.IDEFX = ATV.IDEFX) ");
		queryValidaOperEstoqListaMP.appendSql("				WHERE ATV.IDPROC = PRC.IDPROC AND OEST.TIPOITENS = 'MT') AND ");
		queryValidaOperEstoqListaMP.appendSql("		NOT EXISTS(SELECT 1 FROM TPRATV ATV ");
		queryValidaOperEstoqListaMP.appendSql("					WHERE ATV.IDPROC = :IDPROC AND ATV.LISTAMPPADRAO = 'S') ");
		
		queryValidaOperEstoqListaMP.setNamedParameter("IDPROC", idProc);
		
		ResultSet rset = queryValidaOperEstoqListaMP.executeQuery();
		
		if(rset.next()) {
			String msgErro = String.format("Existem operações de estoque configuradas com tipo dos itens igual à 'Lista de materiais de todas as atividades' " + 
					"e não existe nenhuma atividade definida como 'Lista de matéria-prima padrão', então estas operações não serão executadas por falta " +
					"de itens [Processo: %s - %s v.%s].", rset.getBigDecimal("CODPRC"), rset.getString("DESCRABREV"), rset.getString("VERSAO"));
			
			erros.add(msgErro);
		}
		
		rset.close();
		NativeSql.releaseResources(queryValidaOperEstoqListaMP);
	}

	/**
	 * Affects only validation runs; launch runs never check the material balance.
	 */
	public void setValidarSaldoMateriasPrimas(boolean validar) {
		this.validarSaldoMateriasPrimas = validar;
	}
}
