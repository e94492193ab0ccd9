/*
 * Loads a master production plan configuration that is stored as an XML document in the CONFIG
 * column of one "ConfiguracaoMPS" row, and copies each section (products, demand, stock, MRP,
 * production orders) into fields that the getters expose. carregarConfiguracao must run first: it
 * stores the JapeFactory and the key that getConfiguracaoXMLDocument, saveConfiguracaoXMLDocument
 * and atualizarCodrel later use. It then reads the document and calls the section loaders in a
 * fixed order. Demand reading branches on the demand type, so only one of the projection,
 * firm-order or target sub-sections is read per load. atualizarCodrel writes one root attribute
 * back to the stored XML and mirrors it in memory.
 */
package br.com.meldaria.mgeprod.model.mps.config;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgecomercial.model.utils.MatrizAnaliseGiroConfigUtil;
import br.com.meldaria.mgeprod.model.mps.PeriodoMRP;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ConfiguracaoMPS implements ConfiguracaoItemMPS {
	
	/**
	 * Decides which demand sub-section carregarConfiguracoesDemanda reads. The fields for the
	 * other two demand kinds keep their previous or default values.
	 */
	private TipoDemanda tipoDemanda;
	private String exibirPIMPS;
	/**
	 * Set by carregarConfiguracao and reused for every later read or write of the configuration
	 * row. It is null until then.
	 */
	private JapeFactory japeFactory;
	private String descricao;
	/**
	 * Primary key of the configuration row; saveConfiguracaoXMLDocument and atualizarCodrel update
	 * that same row.
	 */
	private BigDecimal codConfig;
	private boolean exibirSomenteProdutosComNecessidadeProducao;
	private String filtroPersonalizadoProdutos;
	private BigDecimal filtroClassficacaoProdutos;
	private ArrayList<String> filtroMarcaProdutos;
	private TipoUsoEstoqueMinimo usoEstoqueMinimo;
	
	private String filtroPersonalizadoPedidosFirmes;
	private TipoPeriodoPedidosFirmes tipoPeriodoPedidosFirmes;
	
	private TipoPeriodoProjecaoGiro tipoPeriodoProjecaoGiro;
	private int qtdPeriodosProjecaoGiro;
	private PeriodoProjecaoGiro tamanhoPeriodosProjecaoGiro;
	/**
	 * Number of days for a free-size projection period. It is set to 0 for every other period
	 * size.
	 */
	private int qtdDiasProjecaoGiro;
	private boolean retroagirAnosAntreioresProjecaoGiro;
	private boolean mrpParaDoisPeriodos;
	private boolean consideraQtdAdicional;
	private boolean consideraAjusteDemanda;
	
	private boolean utilizarMetaSimplificadaProjecaoGiro;
	private ArrayList<String> metasProjecaoGiro;
	private String filtroPersonalizadoMetasProjecaoGiro;
	
	private boolean utilizarMetaSimplificada;
	private ArrayList<String> metas;
	private String filtroPersonalizadoMetas;
	
	private boolean considerarEstoqueDeOutrosPlanos;
	
	private String estoqueAtualPA;
	private BigDecimal codempFiltroEstoquePA;
	private ArrayList<BigDecimal> locaisFiltroEstoquePA;
	private String filtroPersonalizadoEstoquePA;
	private boolean exibirEstoqueOutrosPlanosPA;
	
	private boolean considerarPedidosCompraPA;
	private ArrayList<String> grupoTopsPedidoDeCompraPA;
	private String filtroPersonalizadoPedidoCompraPA;
	
	private String nomeProcedurePA;
	
	private String estoqueAtualMP;
	private BigDecimal codempFiltroEstoqueMP;
	private boolean considerarPedidosCompraMP;
	private ArrayList<String> grupoTopsPedidoDeCompraMP;
	private String filtroPersonalizadoPedidoCompraMP;
	private boolean considerarPedidosVendaMP;
	private ArrayList<BigDecimal> topsPedidoDeVendaMP;
	private String filtroPersonalizadoPedidoVendaMP;
	private ArrayList<BigDecimal> locaisFiltroEstoqueMP;
	private String filtroPersonalizadoEstoqueMP;
	
	private String nomeProcedureMP;
	
	/**
	 * Report code for period 1; null when the codrel attribute is empty or the turnover matrix
	 * configuration for it cannot be loaded. codrelP2 follows the same rule for period 2.
	 */
	private BigDecimal codrel;
	private BigDecimal codrelP2;
	
	private boolean planejamentoPorControle;

	private boolean tamanhoOPbaseadoLotePadrao;
	
	/**
	 * Starts every list empty so the list getters return empty lists, not null, on an instance
	 * that has not been loaded. The loaders later replace these lists with new instances rather
	 * than clearing them.
	 */
	public ConfiguracaoMPS() {
		filtroMarcaProdutos = new ArrayList<String>();
		
		metasProjecaoGiro = new ArrayList<String>();
		metas = new ArrayList<String>();
		
		grupoTopsPedidoDeCompraMP  = new ArrayList<String>();
		topsPedidoDeVendaMP = new ArrayList<BigDecimal>();
		locaisFiltroEstoqueMP = new ArrayList<BigDecimal>();
		
		locaisFiltroEstoquePA = new ArrayList<BigDecimal>();
		grupoTopsPedidoDeCompraPA = new ArrayList<String>();
	}
	
	/**
	 * Convenience overload that loads through a newly created JapeFactory.
	 */
	public void carregarConfiguracao(BigDecimal codConfig) throws Exception {
		carregarConfiguracao(new JapeFactory(),codConfig);
	}
	
	/**
	 * The factory and key are stored before the document is fetched, because
	 * getConfiguracaoXMLDocument reads this.japeFactory. Any exception from a section loader stops
	 * the load and leaves the later sections unread.
	 */
	public void carregarConfiguracao(JapeFactory japeFactory, BigDecimal codConfig) throws Exception {
		this.japeFactory = japeFactory;
		this.codConfig = codConfig;
		
		Document configuracaoPlanoMestreXML = getConfiguracaoXMLDocument(codConfig);
		
		carregarConfiguracoesProduto(configuracaoPlanoMestreXML);
		carregarConfiguracoesDemanda(configuracaoPlanoMestreXML);
		carregarConfiguracoesEstoque(configuracaoPlanoMestreXML);
		carregarConfiguracoesMRP(configuracaoPlanoMestreXML);
		carregarConfiguracoesOP(configuracaoPlanoMestreXML);
	}
	
	private void carregarConfiguracoesMRP(Document configuracaoPlanoMestreXML) throws Exception {
		Element configuracaoElement = configuracaoPlanoMestreXML.getRootElement();
		Element configuracaoMRPElement = configuracaoElement.getChild("mrp");
		
		// mrp_dois_per is required, while the other MRP flags are optional. Only the exact value
		// "S" turns a flag on.
		mrpParaDoisPeriodos = "S".equals(XMLUtils.getRequiredAttributeAsString(configuracaoMRPElement, "mrp_dois_per"));
		consideraAjusteDemanda = "S".equals(XMLUtils.getAttributeAsString(configuracaoMRPElement, "consideraAjusteDemanda"));
		
		// An absent or empty consideraQtdAd falls back to "N". For example, a missing attribute
		// becomes "N" and the flag is false, and "s" in lower case is also false.
		String consideraQtdAd = XMLUtils.getAttributeAsString(configuracaoMRPElement, "consideraQtdAd");
		if(StringUtils.getEmptyAsNull(consideraQtdAd) == null) {
			consideraQtdAd = "N";
		}
		
		consideraQtdAdicional = "S".equals(consideraQtdAd);
	}
	
	private void carregarConfiguracoesProduto(Document configuracaoPlanoMestreXML) throws Exception {
		Element configuracaoElement = configuracaoPlanoMestreXML.getRootElement();
		Element configuracaoProdutosElement = configuracaoElement.getChild("produtos");
		
		// The custom product filter is optional and keeps its previous value when the element is
		// absent. The marcas element below is not optional, because its result is dereferenced
		// directly.
		Element filtroPersonalizadoElement = configuracaoProdutosElement.getChild("filtro_personalizado");
		if(filtroPersonalizadoElement != null) {
			filtroPersonalizadoProdutos = filtroPersonalizadoElement.getText();
		}
		
		exibirSomenteProdutosComNecessidadeProducao = "S".equals(XMLUtils.getAttributeAsString(configuracaoProdutosElement, "necessidade_producao"));
		
		planejamentoPorControle = "S".equals(XMLUtils.getAttributeAsString(configuracaoProdutosElement, "plan_controle"));
		
		filtroClassficacaoProdutos = XMLUtils.getAttributeAsBigDecimal(configuracaoProdutosElement, "classificacao");
		
		Element marcasElement = configuracaoProdutosElement.getChild("marcas");
		List<Element> marcas = marcasElement.getChildren("marca");
		
		// A fresh list is created on each load so brand names never accumulate across reloads.
		filtroMarcaProdutos = new ArrayList<String>();
		
		for(Element marca: marcas) {
			filtroMarcaProdutos.add(marca.getText());
		}
	}
	
	/**
	 * Fetches the configuration row by primary key and parses its CONFIG column into a JDOM
	 * document. As a side effect it refreshes descricao. It needs japeFactory to have been set by
	 * carregarConfiguracao.
	 */
	public Document getConfiguracaoXMLDocument(BigDecimal codConfig) throws Exception {
		JapeWrapper configuracaoDAO = japeFactory.dao("ConfiguracaoMPS");
		DynamicVO configuracaoMPSVO = configuracaoDAO.findByPK(codConfig);
		
		descricao = configuracaoMPSVO.asString("DESCRICAO");

		String configAsString = new String(configuracaoMPSVO.asClob("CONFIG"));
		return XMLUtils.buildDocumentFromString(configAsString);
	}
	
	/**
	 * The estoque element is required. The finished-product (produto_acabado) and raw-material
	 * (materia_prima) sub-sections are both optional. Their list fields are reset before each
	 * sub-section is checked, so an absent sub-section yields empty lists, while its scalar fields
	 * keep their prior values.
	 */
	private void carregarConfiguracoesEstoque(Document configuracaoPlanoMestre) throws Exception {
		Element configuracaoElement = configuracaoPlanoMestre.getRootElement();
		Element configuracaoEstoqueElement = configuracaoElement.getChild("estoque");
		
		Element configEstoquePAElement = configuracaoEstoqueElement.getChild("produto_acabado");
		locaisFiltroEstoquePA = new ArrayList<BigDecimal>();
		if(configEstoquePAElement != null) {
			considerarPedidosCompraPA = "S".equals(XMLUtils.getAttributeAsString(configEstoquePAElement, "cons_pedido_compra"));
			
			considerarEstoqueDeOutrosPlanos = "S".equals(XMLUtils.getAttributeAsString(configEstoquePAElement, "apr_est_outros_planos"));
			
			estoqueAtualPA = XMLUtils.getAttributeAsString(configEstoquePAElement, "estoque_atual");
			
			nomeProcedurePA = XMLUtils.getAttributeAsString(configEstoquePAElement, "nome_proc");
			codempFiltroEstoquePA = XMLUtils.getAttributeAsBigDecimal(configEstoquePAElement, "empresa");
			
			// When produto_acabado is present, its locais child is required. Each location text
			// must be a decimal number; otherwise new BigDecimal throws NumberFormatException and
			// the load stops.
			Collection<Element> locais = configEstoquePAElement.getChild("locais").getChildren();
			for(Element local: locais) {
				locaisFiltroEstoquePA.add(new BigDecimal(local.getText()));
			}
			
			Element filtroPAElement = configEstoquePAElement.getChild("filtro_personalizado_estoque");
			if(filtroPAElement != null) {
				filtroPersonalizadoEstoquePA = filtroPAElement.getText();
			}
			
			exibirEstoqueOutrosPlanosPA = "S".equals(XMLUtils.getAttributeAsString(configEstoquePAElement, "apr_est_outros_planos"));
			
			// Every child of tops is taken as a purchase-order group, whatever its tag name.
			grupoTopsPedidoDeCompraPA = new ArrayList<String>();
			Element topsCompraElement = configEstoquePAElement.getChild("tops");
			
			if(topsCompraElement != null) {
				Collection<Element> tops = topsCompraElement.getChildren();
				for(Element top: tops) {
					grupoTopsPedidoDeCompraPA.add(top.getText());
				}
			}
			
			Element filtroEstoquePAElement = configEstoquePAElement.getChild("filtro_personalizado_estoque");
			if(filtroEstoquePAElement != null) {
				filtroPersonalizadoEstoquePA = filtroEstoquePAElement.getText();
			}
			
			Element filtroCompraPAElement = configEstoquePAElement.getChild("filtro_personalizado_compra");
			if(filtroCompraPAElement != null) {
				filtroPersonalizadoPedidoCompraPA = filtroCompraPAElement.getText();
			}
		}
		
		// The raw-material lists are recreated here, before the null check, so a configuration
		// without materia_prima clears any locations and groups from an earlier load.
		grupoTopsPedidoDeCompraMP  = new ArrayList<String>();
		topsPedidoDeVendaMP = new ArrayList<BigDecimal>();
		locaisFiltroEstoqueMP = new ArrayList<BigDecimal>();
		
		Element configEstoqueMPElement = configuracaoEstoqueElement.getChild("materia_prima");
		if(configEstoqueMPElement != null) {
			nomeProcedureMP = XMLUtils.getAttributeAsString(configEstoqueMPElement, "nome_proc");
			
			estoqueAtualMP = XMLUtils.getAttributeAsString(configEstoqueMPElement, "estoque_atual");
			
			considerarPedidosCompraMP = "S".equals(XMLUtils.getAttributeAsString(configEstoqueMPElement, "cons_pedido_compra"));
			
			// Unlike the finished-product section, locais is optional for raw material. Its
			// absence simply leaves the location filter empty.
			Element locaisElement = configEstoqueMPElement.getChild("locais");
			if(locaisElement != null) {
				Collection<Element> locais = locaisElement.getChildren();
				for(Element local: locais) {
					locaisFiltroEstoqueMP.add(new BigDecimal(local.getText()));
				}
			}
			
			codempFiltroEstoqueMP = XMLUtils.getAttributeAsBigDecimal(configEstoqueMPElement, "empresa");
			
			Element topsCompraElement = configEstoqueMPElement.getChild("tops");
			if(topsCompraElement != null) {
				Collection<Element> tops = topsCompraElement.getChildren();
				for(Element top: tops) {
					grupoTopsPedidoDeCompraMP.add(top.getText());
				}
			}
			
			Element filtroMPElement = configEstoqueMPElement.getChild("filtro_personalizado_estoque");
			if(filtroMPElement != null) {
				filtroPersonalizadoEstoqueMP = filtroMPElement.getText();
			}
			
			Element filtroCompraMPElement = configEstoqueMPElement.getChild("filtro_personalizado_compra");
			if(filtroCompraMPElement != null) {
				filtroPersonalizadoPedidoCompraMP = filtroCompraMPElement.getText();
			}
		}
	}
	
	private void carregarConfiguracoesDemanda(Document configuracaoPlanoMestre) throws Exception {
		Element configuracaoElement = configuracaoPlanoMestre.getRootElement();
		
		// o relatório só é mantido se a configuração da matriz de giro puder ser carregada
		String codrelStr = XMLUtils.getAttributeAsString(configuracaoElement, "codrel");
		// Any exception is caught, including NumberFormatException from a non-numeric value. For
		// example, "12" with a loadable matrix gives 12, while "abc" gives null and the load
		// continues.
		if(StringUtils.getEmptyAsNull(codrelStr) == null) {
			codrel = null;
		} else {
			try {
				MatrizAnaliseGiroConfigUtil.getConfig(EntityFacadeFactory.getDWFFacade(), new BigDecimal(codrelStr));
				codrel = new BigDecimal(codrelStr);
			} catch(Exception e) {
				codrel = null;
			}
		}
		
		String codrelP2Str = XMLUtils.getAttributeAsString(configuracaoElement, "codrelp2");
		if(StringUtils.getEmptyAsNull(codrelP2Str) == null) {
			codrelP2 = null;
		} else {
			try {
				MatrizAnaliseGiroConfigUtil.getConfig(EntityFacadeFactory.getDWFFacade(), new BigDecimal(codrelP2Str));
				codrelP2 = new BigDecimal(codrelP2Str);
			} catch(Exception e) {
				codrelP2 = null;
			}
		}
		
		Element configuracaoDemandaElement = configuracaoElement.getChild("demanda");
		// tipo_demanda, exibir_pi and uso_estoque_minimo are all required. uso_estoque_minimo is
		// converted before the demand type is validated, so it is already set even if the
		// exception below is thrown.
		String tipoDemandaStr = XMLUtils.getRequiredAttributeAsString(configuracaoDemandaElement, "tipo_demanda");
		
		exibirPIMPS = XMLUtils.getRequiredAttributeAsString(configuracaoDemandaElement, "exibir_pi");
		
		String usoEstoqueMinimoStr = XMLUtils.getRequiredAttributeAsString(configuracaoDemandaElement, "uso_estoque_minimo");
		usoEstoqueMinimo = TipoUsoEstoqueMinimo.fromString(usoEstoqueMinimoStr);
			
		tipoDemanda = TipoDemanda.fromString(tipoDemandaStr);
		if(tipoDemanda == null) {
			throw new Exception("Tipo de demanda inválido: "+tipoDemandaStr);
		}
		
		// Only the sub-section matching the demand type is read.
		switch(tipoDemanda) {
			case PROJECAO_DE_GIRO:
				carregarConfiguracoesProjecaoGiro(configuracaoDemandaElement.getChild("projecao_giro"));
				break;
			case PEDIDOS_FIRMES:
				carregarConfiguracoesPedidosFirmes(configuracaoDemandaElement.getChild("pedidos_firmes"));
				break;
			case METAS:
				carregarConfiguracoesMetas(configuracaoDemandaElement.getChild("demanda_metas"));
				break;
		}
	}
	
	/**
	 * The list is recreated before reading. The usa_meta_simplificada attribute and the metas
	 * child are both required, and each target is kept as raw text.
	 */
	private void carregarConfiguracoesMetas(Element metasElement) throws Exception {
		metas = new ArrayList<String>();
		
		utilizarMetaSimplificada = "S".equals(XMLUtils.getRequiredAttributeAsString(metasElement, "usa_meta_simplificada"));
		
		Collection<Element> metasElements = metasElement.getChild("metas").getChildren();
		for(Element meta: metasElements) {
			metas.add(meta.getText());
		}
		
		Element filtroElement = metasElement.getChild("filtro_personalizado");
		if(filtroElement != null) {
			filtroPersonalizadoMetas = filtroElement.getText();
		}
	}
	
	private void carregarConfiguracoesProjecaoGiro(Element projecaoGiroElement) throws Exception {
		// intValue drops any fraction, so a qtd_periodos of "3.7" becomes 3 periods.
		qtdPeriodosProjecaoGiro = XMLUtils.getRequiredAttributeAsBigDecimal(projecaoGiroElement, "qtd_periodos").intValue();
		tamanhoPeriodosProjecaoGiro = PeriodoProjecaoGiro.fromString(XMLUtils.getRequiredAttributeAsString(projecaoGiroElement, "tamanho"));
		
		// Only a LIVRE period size needs the referencia attribute, which gives the period length
		// in days. Any other size stores 0.
		if(PeriodoProjecaoGiro.LIVRE == tamanhoPeriodosProjecaoGiro) {
			qtdDiasProjecaoGiro = XMLUtils.getRequiredAttributeAsBigDecimal(projecaoGiroElement, "referencia").intValue();
		} else {
			qtdDiasProjecaoGiro = 0;
		}
		
		retroagirAnosAntreioresProjecaoGiro = "S".equals(XMLUtils.getRequiredAttributeAsString(projecaoGiroElement, "retroage_periodo"));
		
		// When tipo_periodo is absent, the period type defaults to NEGOCIACAO.
		String tipoPeriodoStr = XMLUtils.getAttributeAsString(projecaoGiroElement, "tipo_periodo");
		if(tipoPeriodoStr != null) {
			tipoPeriodoProjecaoGiro = TipoPeriodoProjecaoGiro.fromString(tipoPeriodoStr);
		} else {
			tipoPeriodoProjecaoGiro = TipoPeriodoProjecaoGiro.NEGOCIACAO;
		}
		
		Element metasGiroElement = projecaoGiroElement.getChild("metasGiro");
		
		// The required usa_meta_simplificada attribute is read from the metasGiro element itself.
		utilizarMetaSimplificadaProjecaoGiro = "S".equals(XMLUtils.getRequiredAttributeAsString(metasGiroElement, "usa_meta_simplificada"));
		
		metasProjecaoGiro = new ArrayList<String>();
		
		Element metasElement = projecaoGiroElement.getChild("metasGiro");
		if(metasElement != null) {
			Collection<Element> metas = metasElement.getChild("metas").getChildren();
			for(Element meta: metas) {
				metasProjecaoGiro.add(meta.getText());
			}
		
			// The custom target filter is read from the projecao_giro element, not from metasGiro.
			// It is read only when metasGiro is present.
			Element filtroElement = projecaoGiroElement.getChild("filtro_personalizado");
			if(filtroElement != null) {
				filtroPersonalizadoMetasProjecaoGiro = filtroElement.getText();
			}
		}
	}
	
	private void carregarConfiguracoesPedidosFirmes(Element configuracaoElement) throws Exception {
		// tipo_periodo is required. Its conversion result is stored as is.
		String tipoPeriodoStr = XMLUtils.getRequiredAttributeAsString(configuracaoElement, "tipo_periodo");
		tipoPeriodoPedidosFirmes = TipoPeriodoPedidosFirmes.fromString(tipoPeriodoStr);
		
		filtroPersonalizadoPedidosFirmes = null;
		// With JDOM, getChildText returns null when there is no filtro child, so an absent filter
		// leaves the field null.
		filtroPersonalizadoPedidosFirmes = configuracaoElement.getChildText("filtro");
	}

	/**
	 * Implements ConfiguracaoItemMPS and is never null after a successful load, because an unknown
	 * type aborts carregarConfiguracao.
	 */
	@Override
	public TipoDemanda getTipoDemanda() {
		return tipoDemanda;
	}

	public String getFiltroPersonalizadoPedidosFirmes() {
		return filtroPersonalizadoPedidosFirmes;
	}

	public TipoPeriodoPedidosFirmes getTipoPeriodoPedidosFirmes() {
		return tipoPeriodoPedidosFirmes;
	}

	public BigDecimal getCodempFiltroEstoquePA() {
		return codempFiltroEstoquePA;
	}

	public BigDecimal getCodempFiltroEstoqueMP() {
		return codempFiltroEstoqueMP;
	}

	/**
	 * Returns the list itself, so a caller that changes it changes this configuration's filter.
	 */
	public final ArrayList<BigDecimal> getLocaisFiltroEstoquePA() {
		return locaisFiltroEstoquePA;
	}

	public String getExibirPIMPS() {
		return exibirPIMPS;
	}

	@Override
	public TipoUsoEstoqueMinimo getUsoEstoqueMinimo() {
		return usoEstoqueMinimo;
	}

	public int getQtdPeriodosProjecaoGiro() {
		return qtdPeriodosProjecaoGiro;
	}

	public PeriodoProjecaoGiro getTamanhoPeriodosProjecaoGiro() {
		return tamanhoPeriodosProjecaoGiro;
	}

	/**
	 * Non-zero only when the period size is LIVRE; see carregarConfiguracoesProjecaoGiro.
	 */
	public int getQtdDiasProjecaoGiro() {
		return qtdDiasProjecaoGiro;
	}

	public boolean getRetroagirAnosAntreioresProjecaoGiro() {
		return retroagirAnosAntreioresProjecaoGiro;
	}

	@Override
	public boolean getMrpParaDoisPeriodos() {
		return mrpParaDoisPeriodos;
	}

	public String getFiltroPersonalizadoProdutos() {
		return filtroPersonalizadoProdutos;
	}

	public BigDecimal getFiltroClassficacaoProdutos() {
		return filtroClassficacaoProdutos;
	}

	/**
	 * Returns the live list built from the marca elements of the last load.
	 */
	public ArrayList<String> getFiltroMarcaProdutos() {
		return filtroMarcaProdutos;
	}

	public boolean getConsiderarPedidosCompraMP() {
		return considerarPedidosCompraMP;
	}

	public boolean getConsiderarPedidosVendaMP() {
		return considerarPedidosVendaMP;
	}

	public String getFiltroPersonalizadoPedidoCompraMP() {
		return filtroPersonalizadoPedidoCompraMP;
	}

	public String getFiltroPersonalizadoPedidoVendaMP() {
		return filtroPersonalizadoPedidoVendaMP;
	}

	public String getFiltroPersonalizadoEstoqueMP() {
		return filtroPersonalizadoEstoqueMP;
	}

	public ArrayList<BigDecimal> getLocaisFiltroEstoqueMP() {
		return locaisFiltroEstoqueMP;
	}

	public ArrayList<String> getGruposTopPedidoDeCompraMP() {
		return grupoTopsPedidoDeCompraMP;
	}

	public ArrayList<BigDecimal> getTopsPedidoDeVendaMP() {
		return topsPedidoDeVendaMP;
	}

	public boolean isExibirSomenteProdutosComNecessidadeProducao() {
		return exibirSomenteProdutosComNecessidadeProducao;
	}

	/**
	 * Maps PERIODO_1 to codrel and PERIODO_2 to codrelP2. Any other period gets null, as does a
	 * period whose report was not kept at load.
	 */
	public BigDecimal getCodrel(PeriodoMRP periodo) {
		switch(periodo) {
			case PERIODO_1: return codrel;
			case PERIODO_2: return codrelP2;
			default: return null;
		}
	}

	public String getDescricao() {
		return descricao;
	}

	public BigDecimal getCodConfig() {
		return codConfig;
	}
	
	/**
	 * Serializes the whole document and overwrites the CONFIG column of the row keyed by
	 * codConfig. It relies on japeFactory and codConfig set by carregarConfiguracao.
	 */
	private void saveConfiguracaoXMLDocument(Document configuracao) throws Exception {
		String xmlDocumentAsString = XMLUtils.documentToString(configuracao);
		
		JapeWrapper configuracaoDAO = japeFactory.dao("ConfiguracaoMPS");
		
		configuracaoDAO.prepareToUpdateByPK(codConfig)
			.set("CONFIG", xmlDocumentAsString.toCharArray())
			.update();
	}
	
	/**
	 * Re-reads the stored XML instead of rebuilding it from the fields, so the other sections are
	 * saved back exactly as stored. Unlike loading, it does not check the code against the
	 * turnover matrix.
	 */
	public void atualizarCodrel(BigDecimal codRel, PeriodoMRP periodo) throws Exception {
		Document configuracaoPlanoMestreXML = getConfiguracaoXMLDocument(codConfig);
		
		String codrelAttribute = null;
		
		switch(periodo) {
			case PERIODO_1: {
				codrelAttribute = "codrel";
				break;
			}
			case PERIODO_2: {
				codrelAttribute = "codrelp2";
				break;
			}
		}
		
		// The new code is written on the root element, which is where carregarConfiguracoesDemanda
		// reads codrel and codrelp2.
		configuracaoPlanoMestreXML.getRootElement().setAttribute(codrelAttribute, codRel.toString());
		
		saveConfiguracaoXMLDocument(configuracaoPlanoMestreXML);
		
		// The in-memory code changes only after the save returns. If the update throws, the field
		// keeps its old value.
		switch(periodo) {
			case PERIODO_1: {
				codrel = codRel;
				break;
			}
			case PERIODO_2: {
				codrelP2 = codRel;
				break;
			}
		}
	}

	public String getEstoqueAtualPA() {
		return estoqueAtualPA;
	}

	public String getFiltroPersonalizadoEstoquePA() {
		return filtroPersonalizadoEstoquePA;
	}

	public boolean isExibirEstoqueOutrosPlanosPA() {
		return exibirEstoqueOutrosPlanosPA;
	}

	public String getFiltroPersonalizadoPedidoCompraPA() {
		return filtroPersonalizadoPedidoCompraPA;
	}
	
	/**
	 * Live list of purchase-order groups for finished products; it is empty when produto_acabado
	 * or its tops child is absent.
	 */
	public ArrayList<String> getGrupoTopsPedidoDeCompraPA() {
		return grupoTopsPedidoDeCompraPA;
	}

	public boolean isConsiderarPedidosCompraPA() {
		return considerarPedidosCompraPA;
	}

	public String getNomeProcedurePA() {
		return nomeProcedurePA;
	}

	public String getNomeProcedureMP() {
		return nomeProcedureMP;
	}
	
	public String getEstoqueAtualMP() {
		return estoqueAtualMP;
	}

	/**
	 * Live list of turnover-projection targets; it is empty unless the demand type is turnover
	 * projection and metasGiro has targets.
	 */
	public final ArrayList<String> getMetasProjecaoGiro() {
		return metasProjecaoGiro;
	}

	public String getFiltroPersonalizadoMetasProjecaoGiro() {
		return filtroPersonalizadoMetasProjecaoGiro;
	}

	public boolean getUtilizarMetaSimplificadaProjecaoGiro() {
		return utilizarMetaSimplificadaProjecaoGiro;
	}

	public boolean getUtilizarMetaSimplificada() {
		return utilizarMetaSimplificada;
	}

	/**
	 * Live list of target names read from demanda_metas. It is replaced on each load of that
	 * demand type.
	 */
	public final ArrayList<String> getMetas() {
		return metas;
	}
	
	public String getFiltroPersonalizadoMetas() {
		return filtroPersonalizadoMetas;
	}

	public boolean isPlanejamentoPorControle() {
		return planejamentoPorControle;
	}

	@Override
	public boolean getConsiderarEstoqueDeOutrosPlanos() {
		return considerarEstoqueDeOutrosPlanos;
	}

	/**
	 * Set only when the demand type is turnover projection; it is NEGOCIACAO when that section
	 * omits tipo_periodo.
	 */
	public TipoPeriodoProjecaoGiro getTipoPeriodoProjecaoGiro() {
		return tipoPeriodoProjecaoGiro;
	}

	@Override
	public boolean getConsideraQtdAdicional() {
		return consideraQtdAdicional;
	}

	@Override
	public boolean getConsideraAjusteDemanda() {
		return consideraAjusteDemanda;
	}
	
	/**
	 * The ordens_producao section is optional. When it is absent the flag keeps its current value,
	 * which is false on a new instance. When it is present, loteop_igual_lotepadrao is required.
	 */
	private void carregarConfiguracoesOP(Document configuracaoPlanoMestreXML) throws Exception {
		Element configuracaoElement = configuracaoPlanoMestreXML.getRootElement();
		Element configuracaoMRPElement = configuracaoElement.getChild("ordens_producao");
		
		if (configuracaoMRPElement != null) {
			tamanhoOPbaseadoLotePadrao = "S".equals(XMLUtils.getRequiredAttributeAsString(configuracaoMRPElement, "loteop_igual_lotepadrao"));
			
		}
	}

	/**
	 * True only when the stored loteop_igual_lotepadrao attribute is exactly "S".
	 */
	public boolean isTamanhoOPbaseadoLotePadrao() {
		return tamanhoOPbaseadoLotePadrao;
	}

}
