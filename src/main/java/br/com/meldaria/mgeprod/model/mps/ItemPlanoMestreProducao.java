/*
 * Models one product line of a master production plan and keeps its chain of derived quantities
 * consistent. The chain runs from demand through stock, other plans and purchases to the quantity
 * to produce and a percentage of stock over demand. Items come either from a product/control pair
 * with zeroed quantities, or from a stored row through buildFromVO, which recalculates on load.
 * Every setter for an input quantity reruns the part of the chain that depends on it. Some steps
 * read the product, the finished-product lot rules and other plans' items from the database. Child
 * items share the parent's priority and receive its summed MRP base; buildVO rounds everything and
 * turns the item back into a row.
 */
package br.com.meldaria.mgeprod.model.mps;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoItemMPS;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoUsoEstoqueMinimo;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.ejb.ObjectNotFoundException;

public class ItemPlanoMestreProducao {
	private BigDecimal codprod;
	private String controle;
	private BigDecimal idproc;

	// estes 2 campos servem para identificar um mesmo item caso ele esteja em
	// mais de um planejamento!
	private BigDecimal numps;
	private BigDecimal seqImps;
	// ATRIBUTOS
	private String codvol;
	private BigDecimal qtdGiroMedio;
	private BigDecimal qtdDemandaBruta;// DE PRODUTOS DIRETOS;
	private BigDecimal qtdDemandaIndireta;// DE PRODUTOS POSSIVEIS
	private BigDecimal qtdDemandaAjustada;// QTDDEMBRUTA + QTDDEMINDIRETA
	private BigDecimal qtdEmEstoque;
	private BigDecimal qtdProduzirCalculada;// QTDDEMANDAAJUSTADA - QTDESTOQUE -
											// QTDOUTROSPLAN
	private BigDecimal qtdProduzirAdicional;
	private BigDecimal qtdEmPedidosDeCompraPendentes;
	private BigDecimal qtdProduzirLiquida;
	/**
	 * Neither this nor qtdSaldoAProduzir is derived by any method here; both only take what a
	 * setter or the stored row gives them.
	 */
	private BigDecimal qtdEmOP;
	private BigDecimal qtdSaldoAProduzir;
	private BigDecimal percentualSobDemanda;// (estoque atual + compras
											// pendentes) / (Demanda ja ajustada
											// + QTD a produzir adicional)
	private BigDecimal qtdBaseMRP;// qtdProduzirLiquida (minimo zero) + soma das
									// qtdProduzirLiquida > 0 dos filhos
	private BigDecimal qtdOutrosPlanejamentos;
	/**
	 * Starts false and can only be turned on by addItemFilho, which spreads it between parent and
	 * child.
	 */
	private boolean produtoIntermediario = false;
	private BigDecimal qtdDemandaLiquida; // DEMANDA AJUSTADA + QTDPRODUZIRAD,
											// ajustada pelo estoque minimo
	// prioridade do item, no periodo 1 representa a hierarquia dos itens a
	// serem produzidos no mps, depois eh utilizado durante o mrp
	private BigDecimal prioridade;
	/**
	 * When true, the demand adjustment percentage is always applied; otherwise the configuration
	 * decides.
	 */
	private boolean itemPeriodoUm;
	/**
	 * Stays null until setDemandaPorPeriodo is called, since no constructor fills it.
	 */
	ArrayList<DemandaPorPeriodo> demandaPorPeriodo;
	private ConfiguracaoItemMPS configuracao;
	/**
	 * Expressed in percent: 10 means the gross demand grows by ten percent.
	 */
	private BigDecimal percentualAjusteDemanda;
	/**
	 * Read from the product's ESTMIN, with zero when absent; a value of zero switches off the
	 * ATE_ATINGIR_ESTOQUE_MINIMO adjustment.
	 */
	private BigDecimal estoqueMinimo;
	private BigDecimal seqImpsPai;
	private BigDecimal qtdGiroMedioCalc;
	/**
	 * Product's DECQTD, used by buildVO as the rounding scale for every quantity except the
	 * percentage.
	 */
	private int decQtd;
	/**
	 * Filled only through addItemFilho; it drives priority propagation and the MRP base sum.
	 */
	private ArrayList<ItemPlanoMestreProducao> itensFilhos;

	/**
	 * Leaves every quantity at zero and runs no recalculation, so derived values stay zero until a
	 * setter such as setQtdDemandaBruta starts the chain; prioridade stays null until set.
	 */
	public ItemPlanoMestreProducao(BigDecimal numps, BigDecimal idproc, ProdutoControle produtoControle, ConfiguracaoItemMPS configuracaoItemMPS, BigDecimal percentualAjusteDemanda, boolean itemPeriodoUm) throws Exception {

		this.numps = numps;
		this.idproc = idproc;
		this.codprod = produtoControle.getCodProd();
		this.controle = produtoControle.getControle();
		this.qtdGiroMedio = ZERO;
		this.qtdGiroMedioCalc = ZERO;
		this.qtdDemandaBruta = ZERO;
		this.qtdDemandaIndireta = ZERO;
		this.qtdDemandaAjustada = ZERO;
		this.qtdEmEstoque = ZERO;
		this.qtdProduzirCalculada = ZERO;
		this.qtdProduzirAdicional = ZERO;
		this.qtdEmPedidosDeCompraPendentes = ZERO;
		this.qtdProduzirLiquida = ZERO;
		this.qtdEmOP = ZERO;
		this.qtdSaldoAProduzir = ZERO;
		this.percentualSobDemanda = ZERO;
		this.qtdBaseMRP = ZERO;
		this.qtdOutrosPlanejamentos = ZERO;
		this.seqImps = null;
		this.seqImpsPai = null;
		this.qtdDemandaLiquida = ZERO;
		this.configuracao = configuracaoItemMPS;
		this.percentualAjusteDemanda = percentualAjusteDemanda;

		// Only unit, minimum stock and decimal places come from the product; the quantities
		// themselves come from the setters.
		DynamicVO produtoVO = this.getProdutoVO();
		this.codvol = produtoVO.asString("CODVOL");
		this.estoqueMinimo = produtoVO.asBigDecimalOrZero("ESTMIN");
		this.decQtd = produtoVO.asInt("DECQTD");

		this.itemPeriodoUm = itemPeriodoUm;
		this.itensFilhos = new ArrayList<ItemPlanoMestreProducao>();
	}

	/**
	 * @return vo do produto do item
	 */
	private DynamicVO getProdutoVO() throws Exception {
		// Looks the product up by codprod alone, so codprod must be assigned before any call.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {
				codprod
		});
		return produtoVO;
	}

	/**
	 * Takes the stored quantities, then recalculates the derived ones from the stored inputs, so
	 * the stored derived columns are overwritten by fresh values, other-plan query included.
	 */
	public ItemPlanoMestreProducao(DynamicVO vo, ConfiguracaoItemMPS configuracaoItemMPS, BigDecimal percentualAjusteDemanda, boolean itemPeriodoUm) throws Exception {

		this.idproc = vo.asBigDecimal("IDPROC");
		this.codprod = vo.asBigDecimal("CODPROD");
		this.controle = vo.asString("CONTROLE");
		this.codvol = vo.asString("CODVOL");
		this.numps = vo.asBigDecimal("NUMPS");
		this.qtdGiroMedio = vo.asBigDecimalOrZero("QTDGIRMEDIO");
		this.qtdGiroMedioCalc = vo.asBigDecimalOrZero("QTDGIROMEDIOCALC");
		this.qtdDemandaBruta = vo.asBigDecimalOrZero("QTDDEMBRUTA");
		this.qtdDemandaIndireta = vo.asBigDecimalOrZero("QTDDEMINDIRETA");
		this.qtdDemandaAjustada = vo.asBigDecimalOrZero("QTDDEMAJUSTADA");
		this.qtdEmEstoque = vo.asBigDecimalOrZero("QTDESTOQUE");
		this.qtdProduzirCalculada = vo.asBigDecimalOrZero("QTDPRODUZIRCALC");
		this.qtdProduzirAdicional = vo.asBigDecimalOrZero("QTDPRODUZIRAD");
		this.qtdEmPedidosDeCompraPendentes = vo.asBigDecimalOrZero("QTDPEDCOMPRA");
		this.qtdProduzirLiquida = vo.asBigDecimalOrZero("QTDPRODUZIRLIQ");
		this.qtdEmOP = vo.asBigDecimalOrZero("QTDEMOP");
		this.qtdSaldoAProduzir = vo.asBigDecimalOrZero("QTDSALDOPRODUZIR");
		this.percentualSobDemanda = vo.asBigDecimalOrZero("PERCESTSOBDEMANDA");
		this.qtdBaseMRP = vo.asBigDecimalOrZero("QTDBASEMRP");
		this.qtdOutrosPlanejamentos = vo.asBigDecimalOrZero("QTDOUTROSPLAN");
		this.qtdDemandaLiquida = vo.asBigDecimalOrZero("QTDDEMANDALIQ");
		// Missing sequence columns become zero here, unlike the null the other constructor leaves.
		this.seqImps = vo.asBigDecimalOrZero("SEQIMPS");
		this.seqImpsPai = vo.asBigDecimalOrZero("SEQIMPSPAI");
		this.prioridade = vo.asBigDecimal("PRIORIDADE");
		this.produtoIntermediario = vo.asBoolean("PRODINTERM");
		this.configuracao = configuracaoItemMPS;
		this.percentualAjusteDemanda = percentualAjusteDemanda;

		// configuracao, percentualAjusteDemanda, estoqueMinimo and itemPeriodoUm must all be set
		// before the recalculation below, because it reads each of them.
		DynamicVO produtoVO = this.getProdutoVO();
		this.estoqueMinimo = produtoVO.asBigDecimalOrZero("ESTMIN");
		this.decQtd = produtoVO.asInt("DECQTD");

		this.itemPeriodoUm = itemPeriodoUm;
		atualizarQtdDemandaAjustada();
		atualizaQtdProduzirCalculada();
		itensFilhos = new ArrayList<ItemPlanoMestreProducao>();
	}

	/**
	 * Builds an item from a stored row, fetching the plan to get its configuration code and demand
	 * adjustment percentage.
	 */
	public static ItemPlanoMestreProducao buildFromVO(DynamicVO itemPlanoMestreVO, boolean periodoUm) throws Exception {
		ItemPlanoMestreProducao item;

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO planoMestreVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", itemPlanoMestreVO.asBigDecimal("NUMPS"));

		BigDecimal codConfig = planoMestreVO.asBigDecimal("CODCMPS");
		BigDecimal precentualAjusteDemanda = planoMestreVO.asBigDecimal("PERCAJUSTEDEM");

		// The configuration is cached in the session per configuration code, so items of plans
		// sharing a code reuse one loaded object.
		String configMPSCacheKey = "Config.mps." + codConfig;
		ConfiguracaoMPS configuracaoMPS = (ConfiguracaoMPS) JapeSession.getProperty(configMPSCacheKey);
		if (configuracaoMPS == null) {
			// The object is put in the session before it is loaded; a failing load still leaves it
			// cached for later calls in the same session.
			JapeSession.putProperty(configMPSCacheKey, configuracaoMPS = new ConfiguracaoMPS());
			configuracaoMPS.carregarConfiguracao(codConfig);
		}
		item = new ItemPlanoMestreProducao(itemPlanoMestreVO, configuracaoMPS, precentualAjusteDemanda, periodoUm);
		return item;
	}

	public BigDecimal getCodprod() {
		return codprod;
	}

	public void setCodprod(BigDecimal codprod) {
		this.codprod = codprod;
	}

	public String getControle() {
		return controle;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public BigDecimal getIdproc() {
		return idproc;
	}

	public void setIdproc(BigDecimal idproc) {
		this.idproc = idproc;
	}

	public String getCodvol() {
		return codvol;
	}

	public void setCodvol(String codvol) {
		this.codvol = codvol;
	}

	public BigDecimal getQtdGiroMedio() {
		return qtdGiroMedio;
	}

	public BigDecimal getQtdDemandaBruta() {
		return qtdDemandaBruta;
	}

	/**
	 * Reruns the whole chain: adjusted demand, quantity to produce, net quantity, percentage and
	 * net demand.
	 */
	public void setQtdDemandaBruta(BigDecimal qtdDemenadaBruta) throws Exception {
		this.qtdDemandaBruta = qtdDemenadaBruta;

		// ajustamos a demanda para que ela considere o percentual de demanda
		atualizarQtdDemandaAjustada();
	}

	public BigDecimal getQtdDemandaIndireta() {
		return qtdDemandaIndireta;
	}

	/**
	 * Tambem atualiza qtdDemandaAjustada
	 * 
	 * @param qtdDemandaIndireta
	 */
	public void setQtdDemandaIndireta(BigDecimal qtdDemandaIndireta) throws Exception {
		this.qtdDemandaIndireta = qtdDemandaIndireta;
		// Zero and negative values are stored as zero, so indirect demand can only add to the
		// adjusted demand.
		if (qtdDemandaIndireta.compareTo(ZERO) <= 0) {
			this.qtdDemandaIndireta = ZERO;
		}

		atualizarQtdDemandaAjustada();
	}

	public BigDecimal getQtdDemandaAjustada() {
		return qtdDemandaAjustada;
	}

	public BigDecimal getQtdEmEstoque() {
		return qtdEmEstoque;
	}

	/**
	 * tambem atualiza o QTDPRODUZIRCALCULADA
	 * 
	 * @param qtdEmEstoque
	 */
	public void setQtdEmEstoque(BigDecimal qtdEmEstoque) throws Exception {
		// Stock feeds both the quantity to produce and the percentage, so both chains are rerun.
		this.qtdEmEstoque = qtdEmEstoque;
		atualizaQtdProduzirCalculada();
		atualizarDemandaLiquida();
	}

	public BigDecimal getQtdProduzirCalculada() {
		return qtdProduzirCalculada;
	}

	public BigDecimal getQtdProduzirAdicional() {
		return qtdProduzirAdicional;
	}

	/**
	 * tambem atualiza o qtdProduzirLiquida
	 * 
	 * @param qtdProduzirAdicional
	 */
	public void setQtdProduzirAdicional(BigDecimal qtdProduzirAdicional) throws Exception {
		// Additional quantity enters the net quantity and the net demand, but not the calculated
		// quantity to produce.
		this.qtdProduzirAdicional = qtdProduzirAdicional;
		atualizarQtdProduzirLiquida();
		atualizarDemandaLiquida();
	}

	public BigDecimal getQtdEmPedidosDeCompraPendendtes() {
		return qtdEmPedidosDeCompraPendentes;
	}

	/**
	 * tambem atualiza o qtdProduzirLiquida e o percentual de estoque sobre a
	 * demanda
	 * 
	 * @param qtdEmPedidosDeCompraPendentes
	 */
	public void setQtdEmPedidosDeCompraPendentes(BigDecimal qtdEmPedidosDeCompraPendentes) throws Exception {
		// Pending purchases reduce only the net quantity and raise the stock side of the
		// percentage; the calculated quantity is untouched.
		this.qtdEmPedidosDeCompraPendentes = qtdEmPedidosDeCompraPendentes;
		atualizarQtdProduzirLiquida();
		atualizarPercentualEstoqueSobDemanda();
	}

	public BigDecimal getQtdProduzirLiquida() {
		return qtdProduzirLiquida;
	}

	public BigDecimal getQtdEmOP() {
		return qtdEmOP;
	}

	public void setQtdEmOP(BigDecimal qtdEmOP) {
		this.qtdEmOP = qtdEmOP;
	}

	public BigDecimal getQtdSaldoAProduzir() {
		return qtdSaldoAProduzir;
	}

	public void setQtdSaldoAProduzir(BigDecimal qtdSaldoAProduzir) {
		this.qtdSaldoAProduzir = qtdSaldoAProduzir;
	}

	public BigDecimal getPercentualEstoqueSobDemanda() {
		return percentualSobDemanda;
	}

	public BigDecimal getQtdBaseMRP() {
		return qtdBaseMRP;
	}

	public BigDecimal getQtdOutrosPlanejamentos() {
		return qtdOutrosPlanejamentos;
	}

	public int getDecQtd() {
		return decQtd;
	}

	public void setQtdOutrosPlanejamentos(BigDecimal qtdOutrosPlanejamentos) {
		this.qtdOutrosPlanejamentos = qtdOutrosPlanejamentos;
	}

	public boolean isProdutoIntermediario() {
		return produtoIntermediario;
	}

	public void setProdutoIntermediario(boolean produtoIntermediario) {
		this.produtoIntermediario = produtoIntermediario;
	}

	/**
	 * Example: adjusted demand 130, additional 10, no minimum stock rule gives net demand 140; the
	 * percentage is then refreshed against the same adjusted figure.
	 */
	private void atualizarDemandaLiquida() {
		BigDecimal demandaLiq = this.qtdDemandaAjustada.add(this.qtdProduzirAdicional);
		demandaLiq = ajustarPeloEstoqueMinimo(demandaLiq);
		this.qtdDemandaLiquida = demandaLiq;
		atualizarPercentualEstoqueSobDemanda();
	}

	/**
	 * Applies the configured minimum stock policy to a demand or quantity; any other policy
	 * returns the value as given.
	 */
	private BigDecimal ajustarPeloEstoqueMinimo(BigDecimal val) {
		BigDecimal resultado = val;

		TipoUsoEstoqueMinimo usoEstoqueMinimo = this.configuracao.getUsoEstoqueMinimo();
		switch (usoEstoqueMinimo) {
		case ATE_ATINGIR_ESTOQUE_MINIMO:
			// caso exista um estoque minimo e a soma do valor com o estoque
			// nao atinja o minimo, incrementa ele ate atingir o minimo
			if (this.estoqueMinimo.compareTo(ZERO) > 0 && val.add(this.getQtdEmEstoque()).compareTo(this.estoqueMinimo) < 0) {
				resultado = this.estoqueMinimo.subtract(this.getQtdEmEstoque());
			}
			break;
		// Example of both cases with minimum 100, stock 30 and value 50: the first gives 70
		// because 50 + 30 is below 100, the second gives 150.
		case ADICIONAR_A_QTD_ESTOQUE_MINIMO:
			// se eh pra adicionar, independe se o resultado do mps eh zero ou
			// baixo
			resultado = resultado.add(this.estoqueMinimo);
			break;
		default:
			break;
		}
		return resultado;
	}

	/**
	 * Example: adjusted demand 200, stock 50 and 30 planned elsewhere (when that option is on)
	 * give 120 before the minimum stock adjustment; the result may be negative.
	 */
	public BigDecimal calcularQtdProduzirCalculada() {
		BigDecimal resultado = this.getQtdDemandaAjustada().subtract(this.getQtdEmEstoque());
		if (this.configuracao.getConsiderarEstoqueDeOutrosPlanos()) {
			resultado = resultado.subtract(this.qtdOutrosPlanejamentos);
		}

		resultado = ajustarPeloEstoqueMinimo(resultado);

		return resultado;
	}

	public final ArrayList<DemandaPorPeriodo> getDemandaPorPeriodo() {
		return demandaPorPeriodo;
	}

	public void setDemandaPorPeriodo(ArrayList<DemandaPorPeriodo> demandaPorPeriodo) {
		this.demandaPorPeriodo = demandaPorPeriodo;
	}

	/**
	 * Other-plan quantity must be refreshed first since the calculation subtracts it, and the net
	 * quantity must follow since it starts from the calculated one.
	 */
	private void atualizaQtdProduzirCalculada() throws Exception {
		// atualiza as qtdes de outros planejamentos
		atualizarQtdOutrosPlanejamentos();
		// qtd a produzir depende do config do sistema, se ele leva estoque em
		// conta
		this.qtdProduzirCalculada = this.calcularQtdProduzirCalculada();
		atualizarQtdProduzirLiquida();
		atualizarPercentualEstoqueSobDemanda();
	}

	/**
	 * Example: calculated 120, pending purchases 20 and additional 10 give 110, which is then
	 * fitted to the lot rules.
	 */
	private void atualizarQtdProduzirLiquida() throws Exception {
		BigDecimal qtdProduzirLiquida = this.getQtdProduzirCalculada().subtract(this.getQtdEmPedidosDeCompraPendendtes()).add(this.getQtdProduzirAdicional());
		// somente calcula o tamlote ajustado quando a quantidade eh positiva
		if (qtdProduzirLiquida.compareTo(ZERO) > 0) {
			// Only positive quantities are fitted to lot size; zero or negative results are stored
			// as they are, so the net quantity can be negative.
			this.qtdProduzirLiquida = getTamanhoLoteAjustado(idproc, codprod, controle, qtdProduzirLiquida);
		} else {
			this.qtdProduzirLiquida = qtdProduzirLiquida;
		}
	}

	/**
	 * Fits a positive quantity to the finished product's minimum lot and multiple; zero or
	 * negative input returns zero without any lookup.
	 */
	protected BigDecimal getTamanhoLoteAjustado(BigDecimal idproc, BigDecimal codprod, String controle, BigDecimal tamLote) throws Exception {
		if (tamLote.compareTo(BigDecimal.ZERO) > 0) {
			DynamicVO produtoAcabadoVO = null;
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, controle });
			} catch (ObjectNotFoundException e) {
				// With no row for the exact control, the lookup retries with the single-space
				// control; if that was already the control asked for, the not-found error goes up
				// to the caller.
				if (" ".equals(controle)) {
					throw e;
				}

				produtoAcabadoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { idproc, codprod, " " });
			}

			// verifica o tamanho de lote minimo e o multiplo
			return ProducaoUtils.calcularTamloteAjustadoMinMultiplo(produtoAcabadoVO, tamLote);
		}
		return BigDecimal.ZERO;
	}

	private void setQtdBaseMRP(BigDecimal qtdBaseMRP) {
		this.qtdBaseMRP = qtdBaseMRP;
	}

	/**
	 * Example: stock 30 plus purchases 20 over adjusted demand 190 plus additional 10 gives 25; a
	 * zero demand gives zero instead of dividing by zero.
	 */
	private void atualizarPercentualEstoqueSobDemanda() {
		BigDecimal estoque = this.getQtdEmEstoque().add(this.getQtdEmPedidosDeCompraPendendtes());
		BigDecimal demanda = this.getQtdDemandaAjustada().add(this.getQtdProduzirAdicional());
		demanda = ajustarPeloEstoqueMinimo(demanda);

		if (demanda.compareTo(ZERO) == 0) {
			this.percentualSobDemanda = ZERO;
		} else {
			this.percentualSobDemanda = estoque.divide(demanda, MathContext.DECIMAL64);
			this.percentualSobDemanda = percentualSobDemanda.multiply(BigDecimal.valueOf(100));
		}
	}

	/**
	 * Example: gross 100 with a 10 percent adjustment and indirect 20 gives 100 × 1.10 + 20 = 130;
	 * without the adjustment it is 120.
	 */
	private void atualizarQtdDemandaAjustada() throws Exception {
		if (this.itemPeriodoUm) {
			qtdDemandaAjustada = this.qtdDemandaBruta.multiply(percentualAjusteDemanda.divide(BigDecimal.valueOf(100), MathContext.DECIMAL64).add(ONE)).add(this.qtdDemandaIndireta);
		} else {
			if (configuracao.getConsideraAjusteDemanda()) {
				qtdDemandaAjustada = this.qtdDemandaBruta.multiply(percentualAjusteDemanda.divide(BigDecimal.valueOf(100), MathContext.DECIMAL64).add(ONE)).add(this.qtdDemandaIndireta);
			} else {
				qtdDemandaAjustada = this.qtdDemandaBruta.add(this.qtdDemandaIndireta);
			}
		}

		// Everything downstream of adjusted demand is recalculated here, so any caller of this
		// method also pays for the other-plan query.
		atualizaQtdProduzirCalculada();
		atualizarDemandaLiquida();
	}

	/**
	 * With the option off the quantity is forced to zero, so a value stored earlier never leaks
	 * into the calculation.
	 */
	private void atualizarQtdOutrosPlanejamentos() throws Exception {
		if (this.configuracao.getConsiderarEstoqueDeOutrosPlanos()) { // ESTOQUE
																		// PREVISTO
			this.qtdOutrosPlanejamentos = calcularQtdOutrosPlanejamentos();
		} else {
			this.qtdOutrosPlanejamentos = ZERO;
		}
	}

	/**
	 * Sums the net quantity to produce of the same product and control in other plans with
	 * situation C, using this plan's dates as the window.
	 */
	private BigDecimal calcularQtdOutrosPlanejamentos() throws Exception {
		BigDecimal qtdOutrosPlanejamentos = BigDecimal.ZERO;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO planoMestreVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[] {
				numps
		});
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(dwfFacade.getJdbcWrapper());
			sql.appendSql("SELECT SUM (QTDPRODUZIRLIQ) QTD ");
			sql.appendSql("FROM TPRIMPS JOIN TPRMPS ON (TPRIMPS.NUMPS = TPRMPS.NUMPS) ");
			sql.appendSql("WHERE SITUACAO = 'C' ");
			sql.appendSql("AND TPRIMPS.NUMPS != :NUMPS ");
			sql.appendSql("AND CODPROD = :CODPROD ");
			sql.appendSql("AND CONTROLE = :CONTROLE ");
			// Another plan is counted when its start date or its end date falls inside this plan's
			// period.
			sql.appendSql("AND ((DTINICMPS >= :DTINI AND DTINICMPS <= :DTFIN) ");
			sql.appendSql("OR (DTFINMPS >= :DTINI AND DTFINMPS <= :DTFIN)) ");
			sql.setNamedParameter("CODPROD", this.codprod);
			sql.setNamedParameter("CONTROLE", this.controle);
			sql.setNamedParameter("NUMPS", this.numps);
			sql.setNamedParameter("DTINI", planoMestreVO.asTimestamp("DTINICMPS"));
			sql.setNamedParameter("DTFIN", planoMestreVO.asTimestamp("DTFINMPS"));

			rs = sql.executeQuery();
			if (rs.next()) {
				qtdOutrosPlanejamentos = rs.getBigDecimal("QTD");
				// SUM returns null when no row matches, which is turned into zero.
				if (qtdOutrosPlanejamentos == null) {
					qtdOutrosPlanejamentos = BigDecimal.ZERO;
				}
			}
		} finally {
			// Result set and statement are released on every path, including a failing query.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		return qtdOutrosPlanejamentos;
	}

	public BigDecimal getEstoqueMinimo() {
		return estoqueMinimo;
	}

	public BigDecimal getQtdDemandaLiquida() {
		return this.qtdDemandaLiquida;
	}

	public BigDecimal getPrioridade() {
		return this.prioridade;
	}

	/**
	 * Recursive, so the value reaches children of children as well.
	 */
	public void setPrioridade(BigDecimal prioridade) {
		this.prioridade = prioridade;
		// atualiza a prioridade dos itens filhos
		for (ItemPlanoMestreProducao itemFilho : this.itensFilhos) {
			itemFilho.setPrioridade(prioridade);
		}
	}

	public BigDecimal getQtdGiroMedioCalc() {
		return qtdGiroMedioCalc;
	}

	public void setQtdGiroMedioCalc(BigDecimal qtdGiroMedioCalc) {
		this.qtdGiroMedioCalc = qtdGiroMedioCalc;
	}

	public void setQtdGiroMedio(BigDecimal qtdGiroMedio) {
		this.qtdGiroMedio = qtdGiroMedio;
	}

	/**
	 * The child takes the parent's priority; the intermediate flag spreads both ways, from child
	 * to parent or from parent to child.
	 */
	public void addItemFilho(ItemPlanoMestreProducao item) {
		// o item filho recebe a prioridade do item pai
		item.setPrioridade(this.prioridade);
		if (item.isProdutoIntermediario()) {
			this.setProdutoIntermediario(true);
		} else if (this.isProdutoIntermediario()) {
			item.setProdutoIntermediario(true);
		}
		this.itensFilhos.add(item);

	}

	/**
	 * Returns the item itself when it has no children, otherwise the most recently added child.
	 */
	public ItemPlanoMestreProducao getUltimoItem() {
		if (this.itensFilhos.size() == 0) {
			return this;
		}

		return this.itensFilhos.get(this.itensFilhos.size() - 1);
	}

	public final ArrayList<ItemPlanoMestreProducao> getItensFilhos() {
		return itensFilhos;
	}

	public BigDecimal getSeqImps() {
		return seqImps;
	}

	public BigDecimal getNuMPS() {
		return numps;
	}

	/**
	 * So jah calcula a demanda com os produtos produzidos e fixos do item
	 */
	protected void atualizarQtdBaseMRP() {
		// Example: parent net -5 counts as 0, children with 10, -3 and 7 add 17, so the base is
		// 17.
		this.qtdBaseMRP = qtdProduzirLiquida.compareTo(ZERO) < 0 ? ZERO : qtdProduzirLiquida;
		for (ItemPlanoMestreProducao itemFilho : itensFilhos) {
			BigDecimal qtdProdLiq = itemFilho.getQtdProduzirLiquida();
			if (qtdProdLiq.compareTo(ZERO) > 0) {
				this.qtdBaseMRP = this.qtdBaseMRP.add(qtdProdLiq);
			}
		}

		// repassa a qtd base aos itens filhos
		for (ItemPlanoMestreProducao itemFilho : itensFilhos) {
			// Each child gets the parent's total as its own base, not its own net quantity.
			itemFilho.setQtdBaseMRP(this.qtdBaseMRP);
		}
	}

	public BigDecimal getSeqImpsPai() {
		return seqImpsPai;
	}

	public void setSeqImpsPai(BigDecimal seqImpsPai) {
		this.seqImpsPai = seqImpsPai;
	}

	/**
	 * Rounds the item's fields in place, so the object itself changes, and then builds a new row
	 * from them.
	 */
	public DynamicVO buildVO() throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItemPlanoMestreProducao");

		itemVO.setProperty("NUMPS", this.numps);
		itemVO.setProperty("SEQIMPSPAI", this.seqImpsPai);
		itemVO.setProperty("PRIORIDADE", this.getPrioridade());
		itemVO.setProperty("CODPROD", this.getCodprod());
		itemVO.setProperty("CONTROLE", this.getControle());
		itemVO.setProperty("IDPROC", this.getIdproc());
		itemVO.setProperty("CODVOL", this.getCodvol());
		// Giro médio and the other inputs are rounded to the product's decimal places; the
		// percentage uses two.
		qtdGiroMedio = getRoundedQtd(this.getQtdGiroMedio(), getDecQtd());
		qtdDemandaBruta = getRoundedQtd(this.getQtdDemandaBruta(), getDecQtd());
		qtdDemandaIndireta = getRoundedQtd(this.getQtdDemandaIndireta(), getDecQtd());
		qtdDemandaAjustada = getRoundedQtd(this.getQtdDemandaAjustada(), getDecQtd());
		qtdEmEstoque = getRoundedQtd(this.getQtdEmEstoque(), getDecQtd());
		qtdProduzirCalculada = getRoundedQtd(this.getQtdProduzirCalculada(), getDecQtd());
		qtdProduzirAdicional = getRoundedQtd(this.getQtdProduzirAdicional(), getDecQtd());
		qtdEmPedidosDeCompraPendentes = getRoundedQtd(this.getQtdEmPedidosDeCompraPendendtes(), getDecQtd());
		qtdProduzirLiquida = getRoundedQtd(this.getQtdProduzirLiquida(), getDecQtd());
		qtdDemandaLiquida = getRoundedQtd(this.getQtdDemandaLiquida(), getDecQtd());
		qtdSaldoAProduzir = getRoundedQtd(this.getQtdSaldoAProduzir(), getDecQtd());
		percentualSobDemanda = getRoundedQtd(this.getPercentualEstoqueSobDemanda(), 2);
		qtdBaseMRP = getRoundedQtd(this.getQtdBaseMRP(), getDecQtd());
		qtdOutrosPlanejamentos = getRoundedQtd(BigDecimalUtil.getValueOrZero(this.getQtdOutrosPlanejamentos()), getDecQtd());

		// Recomputes the derived values from the rounded inputs, so the adjusted demand,
		// quantities to produce, percentage, net demand and other-plan quantity written below come
		// from this step, not from the rounding lines above.
		atualizarQtdDemandaAjustada();
		itemVO.setProperty("QTDGIRMEDIO", this.getQtdGiroMedio());
		itemVO.setProperty("QTDGIROMEDIOCALC", this.getQtdGiroMedio());
		itemVO.setProperty("QTDDEMBRUTA", this.getQtdDemandaBruta());
		itemVO.setProperty("QTDDEMINDIRETA", this.getQtdDemandaIndireta());
		itemVO.setProperty("QTDDEMAJUSTADA", this.getQtdDemandaAjustada());
		itemVO.setProperty("QTDESTOQUE", this.getQtdEmEstoque());
		itemVO.setProperty("QTDPRODUZIRCALC", this.getQtdProduzirCalculada());
		itemVO.setProperty("QTDPRODUZIRAD", this.getQtdProduzirAdicional());
		itemVO.setProperty("QTDPEDCOMPRA", this.getQtdEmPedidosDeCompraPendendtes());
		itemVO.setProperty("QTDPRODUZIRLIQ", this.getQtdProduzirLiquida());
		itemVO.setProperty("QTDDEMANDALIQ", this.getQtdDemandaLiquida());
		itemVO.setProperty("QTDEMOP", this.getQtdEmOP());
		itemVO.setProperty("QTDSALDOPRODUZIR", this.getQtdSaldoAProduzir());
		itemVO.setProperty("PERCESTSOBDEMANDA", this.getPercentualEstoqueSobDemanda());
		itemVO.setProperty("QTDBASEMRP", this.getQtdBaseMRP());
		itemVO.setProperty("QTDOUTROSPLAN", this.getQtdOutrosPlanejamentos());
		// The flag is stored as S or N.
		itemVO.setProperty("PRODINTERM", this.isProdutoIntermediario() ? "S" : "N");

		return itemVO;
	}

	/**
	 * @param value
	 * @param scale
	 * @return valor arredondado na escala informada
	 */
	private BigDecimal getRoundedQtd(BigDecimal value, int scale) {
		// With no decimals, rounds toward positive infinity: 2.1 becomes 3 and -2.1 becomes -2.
		if (scale == 0) {
			return value.setScale(scale, BigDecimal.ROUND_CEILING);
		} else {
			return BigDecimalUtil.getRounded(value, scale);
		}
	}
}
