/*
 * Serves the master production plan: each service method reads a plan number (numps) and other
 * values from an XML or JSON request, opens a JapeSession and usually a JdbcWrapper, and hands the
 * work to the MPS, MRP, demand and scheduling helpers. It may write a result to the response, and
 * it closes what it opened in finally. Failures go to SPBeanUtils.throwExceptionRollingBack with
 * the stored SessionContext, except in buscarInformacaoAtividade. The private helpers pick the
 * plan items still open for launching, rebuild the plan's production-order launch, run validations
 * that fill error lists, and turn query rows into JSON through the static field-type map.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducao;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducaoMPS;
import br.com.meldaria.mgeprod.model.helper.OrdemProducaoHelper;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.mps.GeradorDemandaDeCompra;
import br.com.meldaria.mgeprod.model.mps.GeradorLancamentoOP;
import br.com.meldaria.mgeprod.model.mps.PeriodoMRP;
import br.com.meldaria.mgeprod.model.mps.PlanejamentoRecursosManufatura;
import br.com.meldaria.mgeprod.model.mps.PlanoMestreProducao;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.helper.PlanoMestreProducaoHelper;
import br.com.meldaria.mgeprod.model.mps.helper.ProgramacaoProducaoHelper;
import br.com.meldaria.mgeprod.model.utils.CalculadorTempoAtividadeUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only instance field is the container-supplied SessionContext. Every connection, session and
 * helper lives in locals that each service call opens and closes itself, and the static map is
 * filled only in the static initializer.
 */
public class PlanoMestreProducaoSPBean implements SessionBean {

	/**
	 * Set by setSessionContext and handed to SPBeanUtils.throwExceptionRollingBack in every catch
	 * block except the one in buscarInformacaoAtividade.
	 */
	private SessionContext context;
	/**
	 * Maps each column read by getOrdensParaProgramacao to a type code for getValueAsString: 1
	 * returns the text as is, 2 re-parses it as a BigDecimal, and 0 formats it as a timestamp. As
	 * a HashMap, it yields its keys in hash order, not in the order they are put below.
	 */
	private static Map<String, Integer> camposOrdemProducao = new HashMap<String, Integer>();
	/**
	 * Output pattern for type-code 0 values, applied after Timestamp.valueOf has parsed the column
	 * text.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Every key must match a column alias selected in getOrdensParaProgramacao, because
	 * criarRespostaAsJson calls rs.getObject with each key, and a name missing from the query
	 * makes that call fail.
	 */
	static 
	{
		camposOrdemProducao.put("IDIPROC", 2);
		camposOrdemProducao.put("PRIORIDADE", 2);
		camposOrdemProducao.put("STATUSPROC", 1);
		camposOrdemProducao.put("CODPRODPA", 2);
		camposOrdemProducao.put("DESCRPROD", 1);
		camposOrdemProducao.put("REFERENCIA", 1);
		camposOrdemProducao.put("CONTROLEPA", 1);
		camposOrdemProducao.put("QTDPRODUZIR", 2);
	}

	/**
	 * Reprocesses plan numps in one of three modes. reprocessarSomenteNaoFixados takes precedence
	 * over reprocessarTodos; when neither is "true", only the product/control pairs sent as item
	 * children are reprocessed.
	 */
	public void reprocessarMPS(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			// getRequiredAttributeAsString makes this flag mandatory, while reprocessarTodos may
			// be absent; only the exact text "true" turns either one on.
			boolean reprocessarSomenteNaoFixados = "true".equals(XMLUtils.getRequiredAttributeAsString(params, "reprocessarSomenteNaoFixados"));
			boolean reprocessarTodos = "true".equals(XMLUtils.getAttributeAsString(params, "reprocessarTodos"));
			// Kept as raw text because null, meaning the user has not answered the confirmation
			// yet, must be told apart from "false".
			String excluirProgramacaoMPSResposta = XMLUtils.getAttributeAsString(params, "excluirProgramacaoMPS");
			
			PlanoMestreProducaoHelper helper = new PlanoMestreProducaoHelper(jdbc);
			PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps, jdbc);
			
			// With a schedule in progress, a request without an answer raises the client event
			// with the confirmation question and cancels the call, so the request can be resent
			// with excluirProgramacaoMPS. "true" deletes the schedule first; any other answer
			// keeps it and goes on to reprocess.
			if (helper.mpsEmProgramacao(numps)) {
				if (excluirProgramacaoMPSResposta == null) {
					Element response = new Element("response");
					XMLUtils.setAttibuteValue(response, "message", "Foi detectado Programação em andamento. Se continuar a Programação anterior será invalidada. Deseja continuar?");
					
					ctx.addClientEvent("br.com.meldaria.mgeprod.mrp.reprocessar.mps.event", response);
					
					// ServiceCanceledException is caught by the catch below like any other
					// exception, so it also passes through throwExceptionRollingBack and the
					// finally block still closes both sessions.
					throw new ServiceCanceledException();
				}
				else if (Boolean.parseBoolean(excluirProgramacaoMPSResposta)) {
					helper.excluirProgramacaoMPS(numps, null);
				}
			}
			
			if (reprocessarSomenteNaoFixados)
			{
				planoMestre.reprocessarNaoFixados();
			}
			else if (reprocessarTodos)
			{
				planoMestre.reprocessar();
			}
			else
			{
				@SuppressWarnings("unchecked")
				List<Element> itens = params.getChildren("item");
				
				ArrayList<ProdutoControle> produtos = new ArrayList<ProdutoControle>();
				
				for (Element element : itens)
				{
					BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codprod");
					String controle = XMLUtils.getAttributeAsString(element, "controle");
					
					// A missing controle becomes a single space, so every ProdutoControle built
					// here carries a non-null control.
					if (controle == null) {
						controle = " ";
					}
					
					ProdutoControle produtoControle = new ProdutoControle(codprod, controle);
					produtos.add(produtoControle);
				}
				
				// With no item children nothing is reprocessed, and the call ends without error or
				// response content.
				if (produtos.size() > 0)
				{
					helper.reprocessarSelecionados(numps, produtos);
				}
			}
			
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			// Closed in reverse order of opening, on every path, including the cancellation raised
			// for the confirmation question.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds one product/control pair under process idproc to plan numps and answers with a
	 * novoProdutoMPS element holding NUMPS and the SEQIMPS reported by the plan object after the
	 * insert.
	 */
	public void inserirProdutoMPS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprod");
			// Unlike reprocessarMPS, a missing controle is passed on as null rather than replaced
			// by a space.
			String controle = XMLUtils.getAttributeAsString(params, "controle");
			ProdutoControle produto = new ProdutoControle(codprod, controle);
			BigDecimal idproc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idproc");
			
			PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps, jdbc);
			planoMestre.inserirProduto(produto, idproc);
			
			Element result = new Element("novoProdutoMPS");
			
			XMLUtils.addAttributeElement(result, "NUMPS", numps);
			XMLUtils.addAttributeElement(result, "SEQIMPS", planoMestre.getSeqImps());
			
			ctx.getBodyElement().addContent(result);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs the MRP for plan numps with the MPS configuration referenced by the plan's CODCMPS;
	 * nothing is written to the response.
	 */
	public void executarMRP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try 
		{
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO planoMestreVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", numps);
			
			BigDecimal codConfig = planoMestreVO.asBigDecimal("CODCMPS");
			
			ConfiguracaoMPS configuracaoMPS = new ConfiguracaoMPS();
			// The configuration is loaded before the MRP object is built from it;
			// gerarOPProgramacao loads the configuration of a plan in the same way.
			configuracaoMPS.carregarConfiguracao(codConfig);
			
			PlanejamentoRecursosManufatura mrp = new PlanejamentoRecursosManufatura(numps, configuracaoMPS, jdbc);
			mrp.executarMRP();
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the production-order launch of plan numps from all eligible parent items or only the
	 * listed seqimps, and answers with its nulop. When the launch has no processes, it answers
	 * with the localized gerarLancamentoVerifiqueQtdBaseMRPProcPadrao message under erro instead.
	 */
	public void gerarOP(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			boolean somenteSelecionados = "true".equals(XMLUtils.getRequiredAttributeAsString(params, "somenteSelecionados"));
			
			// Stays empty when somenteSelecionados is not "true", and getItensMPSParaLancamento
			// treats an empty list as all parent items. A selection flag with no item children
			// therefore also falls back to all items.
			ArrayList<BigDecimal> seqItens = new ArrayList<BigDecimal>();
			
			if (somenteSelecionados)
			{
				@SuppressWarnings("unchecked")
				List<Element> itens = params.getChildren("item");
				
				for (Element element : itens)
				{
					BigDecimal seqImps = XMLUtils.getRequiredAttributeAsBigDecimal(element, "seqimps");
					seqItens.add(seqImps);
				}
			}
			
			Collection<DynamicVO> itensMPSParaLancamento = getItensMPSParaLancamento(numps, seqItens);
			
			LancamentoOP lancamentoOP = gerarLancamento(jdbc, numps, itensMPSParaLancamento);
			
			if (lancamentoOP.getProcessos().size() > 0) {
				BigDecimal nulop = lancamentoOP.getNulop();
				XMLUtils.addContentElement(ctx.getBodyElement(), "nulop", nulop);
			} else {
				XMLUtils.addContentElement(ctx.getBodyElement(), "erro", I18nServerSideBundle.getString("gerarLancamentoVerifiqueQtdBaseMRPProcPadrao", PlanoMestreProducaoSPBean.class));
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Uses false for the lot-size sizing flag. gerarOP uses this form; gerarOPProgramacao passes
	 * the flag from the plan configuration instead.
	 */
	private LancamentoOP gerarLancamento(JdbcWrapper jdbc, BigDecimal numps, Collection<DynamicVO> itensMPSVO) throws Exception {
		return gerarLancamento(jdbc, numps, itensMPSVO, false);
	}
	
	/**
	 * Keeps a single launch per plan in play: the first LancamentoDeOP found for numps is loaded
	 * and deleted, then GeradorLancamentoOP builds a new one for the plant (CODPLANTA) stored on
	 * the plan.
	 */
	private LancamentoOP gerarLancamento(JdbcWrapper jdbc, BigDecimal numps, Collection<DynamicVO> itensMPSVO, boolean tamanhoOPbaseadoLotePadrao) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<DynamicVO> lancamentosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LancamentoDeOP", "this.NUMPS = ?", new Object[] { numps }));
		
		// Se já houver um lançamento, exclui ele antes de gerar um novo.
		if (lancamentosVO.size() > 0)
		{
			BigDecimal nulop = ((DynamicVO) lancamentosVO.iterator().next()).asBigDecimal("NULOP");
			LancamentoOP.load(nulop, jdbc).excluir();
		}
		
		DynamicVO planoMestreVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[] { numps });
		BigDecimal codplanta = planoMestreVO.asBigDecimal("CODPLANTA");
		
		GeradorLancamentoOP geradorOP = new GeradorLancamentoOP(numps, codplanta);
		return geradorOP.gerarLancamentoMPS(itensMPSVO, jdbc, tamanhoOPbaseadoLotePadrao);
	}
	
	/**
	 * Generates purchase demands from the MRP result of plan numps for period p1, p2 or both
	 * ("ambos"), or through the period-less call when periodo is absent. It answers with the
	 * number of demands generated, the products lacking purchase permission, and the report code
	 * or codes.
	 */
	public void gerarNecessidadeDeCompra(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			String periodo = XMLUtils.getAttributeAsString(params, "periodo");
			// Only "S" means all items; the attribute is optional, and anything else means the
			// item children carry the selection.
			boolean gerarParaTodosOsItens = "S".equals(XMLUtils.getAttributeAsString(params, "todos"));
			
			// Montar Lista de produtos e controles válidos
			Collection<DynamicVO> itensPA = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItensResultadoMRP", "this.NUMPS= ? and this.PRODINTERM = ?",
					new Object[] { numps, "N" }));
			
			// Distinct product/control pairs of the non-intermediate MRP rows (PRODINTERM = 'N');
			// the contains check keeps one entry per pair as ProdutoControle equality decides.
			ArrayList<ProdutoControle> whiteList = new ArrayList<ProdutoControle>();
			
			// montar uma white list de produtos/controles considerando somente os produtos válidos gerados pelo MRP
			for (DynamicVO itemPAVO : itensPA)
			{
				ProdutoControle produto = new ProdutoControle(itemPAVO.asBigDecimal("CODPRODMP"), itemPAVO.asString("CONTROLEMP"));
				
				if (!whiteList.contains(produto))
				{
					whiteList.add(produto);
				}
			}
			
			// Obter a lista de produtos e controles selecionados
			@SuppressWarnings("unchecked")
			List<Element> itens = params.getChildren("item");
			
			ArrayList<ProdutoControle> produtos = new ArrayList<ProdutoControle>();
			
			// caso não tenha sido selecionado Gerar para Todos
			if (!gerarParaTodosOsItens)
			{
				// adiciona na lista 'produtos' os produtos selecionados que constam na white list
				for (Element element : itens)
				{
					BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codprod");
					// The requested control is normalized with trimControleEstoque before the
					// whitelist check, while the whitelist holds CONTROLEMP exactly as read from
					// the MRP rows.
					String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(element, "controle"));
					
					ProdutoControle produto = new ProdutoControle(codprod, controle);
					
					// Pairs the MRP did not produce are dropped without an error, so a request
					// naming only such pairs reaches the generator with an empty list.
					if (whiteList.contains(produto) && !produtos.contains(produto))
					{
						produtos.add(produto);
					}
				}
			}
			
			// Vamos gerar as demandas
			GeradorDemandaDeCompra geradorDemanda = new GeradorDemandaDeCompra(numps);
			
			String codrelGerado = null;
			int qtdDemandasGeradas = 0;
			
			if (periodo == null)
			{
				qtdDemandasGeradas += geradorDemanda.gerarDemanda(produtos);
			}
			else if ("p1".equals(periodo))
			{
				if (gerarParaTodosOsItens)
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(PeriodoMRP.PERIODO_1);
				}
				else
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(produtos, PeriodoMRP.PERIODO_1);					
				}
				
				codrelGerado = geradorDemanda.getCodRel(PeriodoMRP.PERIODO_1).toString();
			}
			else if ("p2".equals(periodo))
			{
				if (gerarParaTodosOsItens)
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(PeriodoMRP.PERIODO_2);
				}
				else
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(produtos, PeriodoMRP.PERIODO_2);					
				}
				
				codrelGerado = geradorDemanda.getCodRel(PeriodoMRP.PERIODO_2).toString();
			}
			else if ("ambos".equals(periodo))
			{
				if (gerarParaTodosOsItens)
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(PeriodoMRP.PERIODO_1);
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(PeriodoMRP.PERIODO_2);
				}
				else
				{
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(produtos, PeriodoMRP.PERIODO_1);
					qtdDemandasGeradas += geradorDemanda.gerarDemanda(produtos, PeriodoMRP.PERIODO_2);
				}
				
				// For both periods the two report codes are joined, so codes 12 and 13 give "12 e
				// 13"; getCodRel is read after both periods have been generated.
				codrelGerado = geradorDemanda.getCodRel(PeriodoMRP.PERIODO_1).toString();
				codrelGerado += " e ";
				codrelGerado += geradorDemanda.getCodRel(PeriodoMRP.PERIODO_2).toString();
			}
			else
				throw new Exception("Período inválido para geração de necessidade de compra.");
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "qtdDemandasGeradas", qtdDemandasGeradas);
			XMLUtils.addContentElement(ctx.getBodyElement(), "produtosSemPermissaoCompra", geradorDemanda.getProdutosSemPermissaoCompra());
			XMLUtils.addContentElement(ctx.getBodyElement(), "codRel", codrelGerado);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Toggles FIXADO on the plan item keyed by NUMPS and SEQIMPS: "N" becomes "S", and any other
	 * value, null included, becomes "N". It works through entities only, so no JdbcWrapper is
	 * opened.
	 */
	public void fixarDesafixar(ServiceContext ctx) throws MGEModelException {
		EntityFacade entityFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			entityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
			
			BigDecimal seq = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQIMPS");
			BigDecimal idMPS = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUMPS");
			
			PersistentLocalEntity itenMPS = entityFacade.findEntityByPrimaryKey("ItemPlanoMestreProducao", new Object[]{ idMPS, seq });
			DynamicVO itenMPSVO = (DynamicVO) itenMPS.getValueObject();
			
			String fixado = itenMPSVO.asString("FIXADO");
			itenMPSVO.setProperty("FIXADO", "N".equals(fixado) ? "S" : "N");
			// The changed VO is written back through setValueObject, the same update pattern every
			// entity change in this bean follows.
			itenMPS.setValueObject((EntityVO) itenMPSVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reassigns the existing priorities of a plan's parent items to a new order. The i-th SEQIMPS
	 * of the requested order receives the i-th priority of the items sorted by their current
	 * PRIORIDADE, and each parent's child items take the same value. Every listed SEQIMPS must be
	 * a parent item of numps, because prioridades and ordens are read index by index.
	 */
	public void salvarPrioridade(ServiceContext ctx) throws MGEModelException {
		EntityFacade entityFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			entityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
			Element ordensElement = ctx.getRequestBody().getChild("ordens");
			
			List<BigDecimal> ordens = new ArrayList();
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(ordensElement, "NUMPS");
			
			for (Object obj : ordensElement.getChildren("ordem")) {
				Element ordem = (Element) obj;
				BigDecimal index = XMLUtils.getRequiredAttributeAsBigDecimal(ordem, "INDEX");
				BigDecimal idOrdem = XMLUtils.getRequiredAttributeAsBigDecimal(ordem, "SEQIMPS");
				
				// ArrayList.add(index, …) throws IndexOutOfBoundsException when INDEX exceeds the
				// current size. The ordem elements must therefore arrive with indexes valid at
				// each step, for example 0, 1, 2 in ascending order.
				ordens.add(index.intValue(), idOrdem);
			}

			FinderWrapper finder = new FinderWrapper("ItemPlanoMestreProducao", "this.SEQIMPS inCollection[0] AND this.NUMPS = ? AND this.SEQIMPSPAI IS NULL", new Object[] { ordens, numps });
			finder.setOrderBy("this.PRIORIDADE ASC");
			
			int index = 0;
			ArrayList<BigDecimal> prioridades = new ArrayList();
			Collection<PersistentLocalEntity> ordensEntity = entityFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity ordemEntity : ordensEntity) {
				DynamicVO ordemVO = (DynamicVO) ordemEntity.getValueObject();
				// A priority of zero or null is replaced by the item's position in this sorted
				// scan, so the third item found with no priority gets 2.
				BigDecimal prioridade = ordemVO.asBigDecimalOrZero("PRIORIDADE").intValue() == 0 ? new BigDecimal(index) : ordemVO.asBigDecimalOrZero("PRIORIDADE");
				prioridades.add(index, prioridade);
				index++;
			}
			
			// Items with priorities 3, 5 and 7 that are reordered as C, A, B become C=3, A=5 and
			// B=7. The set of priority values is kept and only moved between items.
			Map<BigDecimal, BigDecimal> newOrdens = new HashMap();
			for (int i = 0; i < ordens.size(); i++) {
				newOrdens.put(ordens.get(i), prioridades.get(i));
			}
			
			for (PersistentLocalEntity ordemEntity : ordensEntity) {
				DynamicVO ordemVO = (DynamicVO) ordemEntity.getValueObject();
				
				BigDecimal seqimpsPai = ordemVO.asBigDecimal("SEQIMPS");
				BigDecimal prioridade = newOrdens.get(seqimpsPai);
				
				ordemVO.setProperty("PRIORIDADE", prioridade);
				ordemEntity.setValueObject((EntityVO) ordemVO);
				
				// Children are items whose SEQIMPSPAI is this parent's SEQIMPS; each one is
				// updated to the parent's new priority.
				Collection<PersistentLocalEntity> filhosPLE = entityFacade.findByDynamicFinder(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.SEQIMPSPAI = ?", new Object[] { numps, seqimpsPai }));
				
				for (PersistentLocalEntity persistentLocalEntity : filhosPLE) {
					DynamicVO filhoVO = (DynamicVO) persistentLocalEntity.getValueObject();
					filhoVO.setProperty("PRIORIDADE", prioridade);
					persistentLocalEntity.setValueObject((EntityVO) filhoVO);
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Returns the parent items (SEQIMPSPAI null) of plan numps that still have quantity to put on
	 * an order. A null or empty seqItens takes every non-intermediate parent (PRODINTERM = 'N');
	 * otherwise only the listed SEQIMPS are taken, with no PRODINTERM filter.
	 */
	private Collection<DynamicVO> getItensMPSParaLancamento(BigDecimal numps, ArrayList<BigDecimal> seqItens) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = null;
		
		if ((seqItens == null) || (seqItens.size() == 0))
		{
			// obter todos os itens pais
			finder = new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.SEQIMPSPAI IS NULL AND PRODINTERM = 'N'", new Object[] { numps });
		}
		else
		{
			// obter todos os itens selecionados
			finder = new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.SEQIMPSPAI IS NULL AND  $IN{this.SEQIMPS}IN$ inCollection[]", new Object[] { numps, seqItens });
		}
		
		Collection<DynamicVO> itensMPsVO = dwfFacade.findByDynamicFinderAsVO(finder);

		Iterator<DynamicVO> iterItensMps = itensMPsVO.iterator();
		while (iterItensMps.hasNext()) {
			DynamicVO itemMpsVO = iterItensMps.next();
			// Items with QTDPRODUZIRLIQ − QTDEMOP ≤ 0 are removed through the iterator while it
			// walks the collection. For example, 100 to produce with 100 already on orders gives 0
			// and is dropped, while 100 with 60 gives 40 and is kept.
			if (itemMpsVO.asDouble("QTDPRODUZIRLIQ") - itemMpsVO.asDouble("QTDEMOP") <= 0d) {
				iterItensMps.remove();
			}
		}
		
		return itensMPsVO;
	}
	
	/**
	 * Lists the process instances of plan numps with STATUSPROC AP, P or P2 that have at least one
	 * TPRPIPROC row, ordered by PRIORIDADE. Each finished-product row becomes one JSON object
	 * under result.
	 */
	public void getOrdensParaProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlUpdate = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The JSON services open the JdbcWrapper session explicitly before running NativeSql
			// on it.
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			
			sql = new NativeSql (jdbc);
			
			// QTDPRODUZIR is rounded to the product's DECQTD decimals, or to 2 when DECQTD is
			// null. Every alias here has to match a key of camposOrdemProducao.
			sql.appendSql("SELECT IPA.CODPRODPA, IPA.CONTROLEPA, PROD.DESCRPROD, PROD.REFERENCIA, ROUND(IPA.QTDPRODUZIR, nullValue(PROD.DECQTD, 2)) AS QTDPRODUZIR, IPROC.IDIPROC, IPROC.STATUSPROC, IPROC.PRIORIDADE ");
			sql.appendSql("FROM TPRIPA IPA ");
			sql.appendSql("INNER JOIN TPRIPROC IPROC ON (IPA.IDIPROC = IPROC.IDIPROC) ");
			sql.appendSql("INNER JOIN TGFPRO PROD ON (IPA.CODPRODPA = PROD.CODPROD) ");
			sql.appendSql("WHERE IPROC.NUMPS = :NUMPS ");
			sql.appendSql("AND IPROC.STATUSPROC IN('AP', 'P', 'P2') ");
			sql.appendSql("AND EXISTS (SELECT 1 ");
			sql.appendSql("\t\t\t\tFROM TPRPIPROC PIPROC ");
			sql.appendSql("\t\t\t\tWHERE PIPROC.IDIPROC = IPROC.IDIPROC) ");
			sql.appendSql("ORDER BY IPROC.PRIORIDADE ");
			
			sql.setNamedParameter("NUMPS", numps);
			
			ResultSet rset = sql.executeQuery();
			
			JsonObject response = new JsonObject();
			response.add("result", criarRespostaAsJson(dwfFacade, rset));
			
			ctx.setJsonResponse(response);
			
			rset.close();	
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			NativeSql.releaseResources(sqlUpdate);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Generates and launches the production orders of plan numps for scheduling. It first
	 * validates work-center schedules, activity times and execution sequences, then builds a
	 * launch and validates it. With no errors, and with no alerts or with alerts ignored, it
	 * launches the orders, records one ProgramacaoPlanoProducao row per activity, sets each order
	 * to AP and deletes the launch; otherwise it answers with the collected messages.
	 */
	public void gerarOPProgramacao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// Read before the try so the finally block can send the end signal even when opening the
		// session fails.
		ConversationHandler chnd = ctx.getConversationHandler();
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal numps = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numps");
			
			// Both flags are mandatory and, unlike the XML flags of reprocessarMPS and gerarOP,
			// use "S" rather than "true".
			boolean ignorarWarnings = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "ignorarWarnings"));
			boolean refazer = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "refazer"));
			
			// With refazer the plan's current schedule is deleted before any item is selected or
			// validated.
			if (refazer) {
				PlanoMestreProducaoHelper helper = new PlanoMestreProducaoHelper(jdbc);
				helper.excluirProgramacaoMPS(numps, null);
			}
			
			Collection<DynamicVO> itensMPSParaLancamento = getItensMPSParaLancamento(numps, null);
			
			List<String> erros = new ArrayList();
			List<String> alertas = new ArrayList();
			
			// The work-center check runs before the empty check, so a plan with nothing to launch
			// can still report a missing working-hours configuration.
			validarCargaHorariaCentrosTrabalho(jdbc, numps, erros);
			
			// Returning here skips the start signal, but finally still sends the end signal.
			if (itensMPSParaLancamento.isEmpty()) {
				buildGerarOPProgramacaoResponse(ctx.getBodyElement(), erros, alertas);
				return;
			}
			
			if (chnd != null) {
				ConversationSignal signal = new ConversationSignal("mgeprod.geracao.op.programacao.inicio");
				chnd.sendClientSignal(signal);
			}
			
			List<BigDecimal> listaIdProc = getListaIdProcFromItensMPS(itensMPSParaLancamento);
			
			// Errors from these checks do not stop the flow. The launch is still generated and
			// validated, and the erros test below is what prevents launching.
			if(!listaIdProc.isEmpty()) {
				validarTempoAtividades(dwfFacade, jdbc, listaIdProc, erros);
				
				validarSequenciaExecucaoAtividades(dwfFacade, jdbc, listaIdProc, erros);
			}
			
			DynamicVO mps = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[] { numps });

			ConfiguracaoMPS configMps = new ConfiguracaoMPS();
			configMps.carregarConfiguracao(mps.asBigDecimal("CODCMPS"));
			
			LancamentoOP lancamentoOP = gerarLancamento(jdbc, numps, itensMPSParaLancamento, configMps.isTamanhoOPbaseadoLotePadrao());
			
			// When the generated launch has no processes, only the collected messages are
			// written to the response body.
			if (lancamentoOP.getProcessos().size() > 0) {
				BigDecimal nulop = lancamentoOP.getNulop();
				
				ControleProcessoHelper controleProcessoHelper = new ControleProcessoHelper(jdbc);
				LancadorOrdemDeProducao lancadorOP = new LancadorOrdemDeProducaoMPS(controleProcessoHelper, dwfFacade, jdbc);
				
				// Raw-material balances are not validated at this stage; errors and alerts from
				// the launch validation are merged with those collected above.
				lancadorOP.setValidarSaldoMateriasPrimas(false);
				lancadorOP.validarLancamentoDeProducao(nulop);
				erros.addAll(lancadorOP.getErros());
				alertas.addAll(lancadorOP.getAlertas());
				
				// Zero errors with two alerts launches only when ignorarWarnings is "S". On
				// success nothing is added to the response body, since
				// buildGerarOPProgramacaoResponse is called only on the other branches.
				if ((erros.size() == 0) && (ignorarWarnings || (alertas.size() == 0))) {
					JapeSession.putProperty("br.com.meldaria.mgeprod.ignorar.inicio.automatico.op", Boolean.TRUE);
					JapeSession.putProperty("br.com.meldaria.mgeprod.ignorar.processo.alocacao.centro.trabalho", Boolean.TRUE);
					// The launch is reloaded by nulop for the launcher, and this loaded bean is
					// the one deleted once the orders are scheduled.
					LancamentoOP lancamentoOPBean = LancamentoOP.load(nulop, jdbc);
					lancadorOP.lancarOrdensDeProducao(lancamentoOPBean);
					
					Collection<BigDecimal> ordensDeProducaoLancadas = lancadorOP.getOrdensLancadas();
					NativeSql queBuscaAtividadesProcesso = null;
					
					try {
						queBuscaAtividadesProcesso = new NativeSql(jdbc, getClass(), "PlanoMestreProducaoSPBean_queBuscaAtividadesProcesso.sql");
						// One statement serves every launched order; only the IDIPROC parameter
						// changes between executions.
						queBuscaAtividadesProcesso.setReuseStatements(true);
						
						for (BigDecimal idiproc : ordensDeProducaoLancadas) {
							queBuscaAtividadesProcesso.setNamedParameter("IDIPROC", idiproc);
							ResultSet rset = queBuscaAtividadesProcesso.executeQuery();
							while(rset.next()) {
								// One ProgramacaoPlanoProducao row per IDEFX the SQL resource
								// returns for the order, built from the entity's default value
								// object.
								DynamicVO programacaoPlanoProducaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ProgramacaoPlanoProducao");
								programacaoPlanoProducaoVO.setProperty("IDIPROC", idiproc);
								programacaoPlanoProducaoVO.setProperty("IDEFX", rset.getBigDecimal("IDEFX"));
								
								dwfFacade.createEntity("ProgramacaoPlanoProducao", (EntityVO) programacaoPlanoProducaoVO);
							}
							rset.close();
							
							PersistentLocalEntity cabecalhoInstanciaProcessoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", idiproc);
							DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO) cabecalhoInstanciaProcessoEntity.getValueObject();
							// AP is one of the statuses getOrdensParaProgramacao selects, so each
							// order launched here can appear in that list.
							cabecalhoInstanciaProcessoVO.setProperty("STATUSPROC", "AP");
							cabecalhoInstanciaProcessoEntity.setValueObject((EntityVO) cabecalhoInstanciaProcessoVO);
						}
						
					} finally {
						NativeSql.releaseResources(queBuscaAtividadesProcesso);
					}
					
					// The launch record is removed after its orders are launched and scheduled.
					// gerarLancamento also deletes any launch left on the plan before building a
					// new one.
					lancamentoOPBean.excluir();
				} else {
					buildGerarOPProgramacaoResponse(ctx.getBodyElement(), erros, alertas);
				}
			} else {
				buildGerarOPProgramacaoResponse(ctx.getBodyElement(), erros, alertas);
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			// The end signal is sent on every path, including the early return and failures, while
			// the start signal is sent only after the empty-items check.
			if (chnd != null) {
				ConversationSignal signal = new ConversationSignal("mgeprod.geracao.op.programacao.fim");
				chnd.sendClientSignal(signal);
			}
		}
	}
	/**
	 * Appends a mensagens element with one erro child per error followed by one alerta child per
	 * alert. With both lists empty the body is left unchanged.
	 */
	private void buildGerarOPProgramacaoResponse(Element bodyElement, List<String> erros, List<String> alertas) throws Exception
	{
		if (erros.isEmpty() && alertas.isEmpty()) return;
		
		Element root = new Element("mensagens");
		for (String erro : erros) {
			XMLUtils.addContentElement(root, "erro", erro);
		}
		
		for (String alerta : alertas) {
			XMLUtils.addContentElement(root, "alerta", alerta);
		}
		
		bodyElement.addContent(root);
	}
	
	/**
	 * Schedules the orders in ordens, passing ordensProgramadas along to the helper. An empty
	 * ordens array does nothing, and a null result from the helper leaves the JSON response unset.
	 */
	public void gerarProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			JsonArray ordensParaProgramar = requestBody.getAsJsonArray("ordens");
			JsonObject ordensProgramadas = requestBody.getAsJsonObject("ordensProgramadas");
			
			if (ordensParaProgramar.size() > 0) {
				helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
				JsonObject response = helper.gerarProgramacao(ordensParaProgramar, ordensProgramadas);
				if (response != null) ctx.setJsonResponse(response);
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			// helper is still null when ordens was empty, so releaseResources can receive null
			// here.
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Asks the scheduling helper for the initial schedule of plan numps without any order list; a
	 * null result leaves the JSON response unset.
	 */
	public void gerarProgramacaoInicial(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			
			helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
			JsonObject response = helper.gerarProgramacaoInicial();
			if (response != null) ctx.setJsonResponse(response);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Confirms the schedule drawn on the client. Each activity in dadosGrafico for the listed
	 * orders is stored with order status P2, and each order's work-center allocations are replaced
	 * by the ones received. Orders that received allocations are set to STATUSPROC P2.
	 */
	public void confirmarProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			
			List<BigDecimal> ordens = (List<BigDecimal>) JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "ordens");
			JsonArray dadosGrafico = requestBody.getAsJsonArray("dadosGrafico");
			
			helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
			List<ProgramacaoProducaoHelper.Atividade> atividadesProgramadas = helper.carregarAtividadesProgramadasFromJson(dadosGrafico, ordens);
			
			Set<String> workCenterPorInstanciaProcessoLst = new HashSet<>();
			for (ProgramacaoProducaoHelper.Atividade atividadeProgramada : atividadesProgramadas) {
				atividadeProgramada.statusOrdem = "P2";	
				helper.registraProgramacaoAtividade(atividadeProgramada);
				
				// Activities with no allocation, or with the SEM_ALOCACAO marker, are still
				// registered as P2 but add no work-center row.
				if (atividadeProgramada.alocacaoWorkcenter == null || atividadeProgramada.alocacaoWorkcenter.longValue() == ProgramacaoProducaoHelper.SEM_ALOCACAO.longValue()) continue;
				// Packs idiproc, alocacaoWorkcenter, workcenter and idefx into one colon-joined
				// key, such as "10:3:5:7", so the HashSet drops repeats. The loops below split it
				// back in this same order.
				workCenterPorInstanciaProcessoLst.add(atividadeProgramada.idiproc + ":" + atividadeProgramada.alocacaoWorkcenter + ":" + atividadeProgramada.workcenter + ":" + atividadeProgramada.idefx);
			}
			
			// A single finder is reused for each order; only its argument changes.
			FinderWrapper finderForRemove = new FinderWrapper("WorkCenterPorInstanciaProcesso", "this.IDIPROC = ?");
			Set<BigDecimal> instanciaProcessoLst = new HashSet<>();
			for (String workCenterToRemove : workCenterPorInstanciaProcessoLst) {
				String[] workCenterPorInstanciaProcessoArr = workCenterToRemove.split(":");
				BigDecimal idiproc = BigDecimalUtil.valueOf(workCenterPorInstanciaProcessoArr[0]);
				
				// Several keys can share one idiproc, so its old rows are removed only once. All
				// removals finish before the creation loop starts, so no row created below is
				// removed by a later removal for the same order.
				if (instanciaProcessoLst.contains(idiproc)) continue;
				
				finderForRemove.setFinderArguments(new Object[] { idiproc });
				dwfFacade.removeByCriteria(finderForRemove);
				
				instanciaProcessoLst.add(idiproc);
			}
			
			for (String workCenterPorInstanciaProcesso : workCenterPorInstanciaProcessoLst) {
				String[] workCenterPorInstanciaProcessoArr = workCenterPorInstanciaProcesso.split(":");
				BigDecimal idiproc = BigDecimalUtil.valueOf(workCenterPorInstanciaProcessoArr[0]);
				BigDecimal idawc = BigDecimalUtil.valueOf(workCenterPorInstanciaProcessoArr[1]);
				BigDecimal codwcp = BigDecimalUtil.valueOf(workCenterPorInstanciaProcessoArr[2]);
				BigDecimal idefx = BigDecimalUtil.valueOf(workCenterPorInstanciaProcessoArr[3]);
				
				DynamicVO workCenterPorInstanciaProcessoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("WorkCenterPorInstanciaProcesso");
				
				workCenterPorInstanciaProcessoVO.setProperty("IDIPROC", idiproc);
				workCenterPorInstanciaProcessoVO.setProperty("IDAWC", idawc);
				workCenterPorInstanciaProcessoVO.setProperty("CODWCP", codwcp);
				workCenterPorInstanciaProcessoVO.setProperty("IDEFX", idefx);
				
				dwfFacade.createEntity("WorkCenterPorInstanciaProcesso", (EntityVO) workCenterPorInstanciaProcessoVO);
			}
			
			// Only orders with at least one allocated activity are in this set. An order whose
			// activities all lack allocation keeps its header status, even though its activities
			// were stored as P2.
			for (BigDecimal idiproc : instanciaProcessoLst) {
				PersistentLocalEntity cabecalhoInstanciaProcessoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", idiproc);
				DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO) cabecalhoInstanciaProcessoEntity.getValueObject();
				cabecalhoInstanciaProcessoVO.setProperty("STATUSPROC", "P2");
				cabecalhoInstanciaProcessoEntity.setValueObject((EntityVO) cabecalhoInstanciaProcessoVO);
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Converts the JSON ordens array (IDIPROC and INDEX per order) into the ordens/ordem XML that
	 * OrdemProducaoHelper.reordenarPrioridades reads. It then reads the same orders back sorted by
	 * PRIORIDADE and answers with their new priorities keyed by IDIPROC.
	 */
	public void salvarPrioridadeOrdensProducao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray ordensJson = requestBody.getAsJsonArray("ordens");
			List<JsonObject> ordensJsonLst = JsonUtils.getJsonObjectList(ordensJson);
			List<BigDecimal> ordensId = new ArrayList<>();
			
			Element ordensElem = new Element("ordens");
			for (JsonObject ordemJson : ordensJsonLst) {
				BigDecimal idiproc = JsonUtils.getBigDecimal(ordemJson, "IDIPROC");
				Element ordemElem = new Element("ordem");
				XMLUtils.setAttibuteValue(ordemElem, "INDEX", JsonUtils.getBigDecimal(ordemJson, "INDEX"));
				XMLUtils.setAttibuteValue(ordemElem, "IDIPROC", idiproc);
				ordensElem.addContent(ordemElem);
				
				ordensId.add(idiproc);
			}
			
			OrdemProducaoHelper helper = OrdemProducaoHelper.getInstance();
			
			helper.reordenarPrioridades(ordensElem);
			
			FinderWrapper finder = new FinderWrapper("CabecalhoInstanciaProcesso", "this.IDIPROC inCollection[0]", new Object[]{ordensId});
			finder.setOrderBy("this.PRIORIDADE");
			
			Collection<DynamicVO> ordensVO = dwfFacade.findByDynamicFinderAsVO(finder);
			
			JsonObject response = new JsonObject();
			JsonObject ordensResponseJson = new JsonObject();
			for (DynamicVO ordemVO : ordensVO) {
				JsonObject ordemDataJson = new JsonObject();
				ordemDataJson.addProperty("IDIPROC", ordemVO.asBigDecimal("IDIPROC"));
				ordemDataJson.addProperty("PRIORIDADE", ordemVO.asBigDecimal("PRIORIDADE"));
				
				// Gson's JsonObject keeps insertion order, so the keys follow the PRIORIDADE sort
				// of the finder.
				ordensResponseJson.add(String.valueOf(ordemVO.asBigDecimal("IDIPROC")), ordemDataJson);
			}
			response.add("ordens", ordensResponseJson);
			
			
			ctx.setJsonResponse(response);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores the activities drawn in dadosGrafico for the listed orders without setting
	 * statusOrdem, adding work-center rows or changing order headers, all of which
	 * confirmarProgramacao does.
	 */
	public void salvarProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			
			List<BigDecimal> ordens = (List<BigDecimal>) JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "ordens");
			JsonArray dadosGrafico = requestBody.getAsJsonArray("dadosGrafico");
			
			helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
			List<ProgramacaoProducaoHelper.Atividade> atividadesProgramadas = helper.carregarAtividadesProgramadasFromJson(dadosGrafico, ordens);
			
			for (ProgramacaoProducaoHelper.Atividade atividadeProgramada : atividadesProgramadas) {			
				helper.registraProgramacaoAtividade(atividadeProgramada);
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Removes the schedule of the orders listed under ordens through the helper for plan numps; no
	 * response is set.
	 */
	public void removerProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			Collection<BigDecimal> ordens = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "ordens");
			
			helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
			helper.removerProgramacao(ordens);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Follows the flow of gerarProgramacao but calls refazerProgramacao on the helper. An empty
	 * ordens array skips the helper entirely.
	 */
	public void refazerProgramacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			JsonArray ordensParaReprogramar = requestBody.getAsJsonArray("ordens");
			JsonObject ordensProgramadas = requestBody.getAsJsonObject("ordensProgramadas");
			
			if (ordensParaReprogramar.size() > 0) {
				helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
				JsonObject response = helper.refazerProgramacao(ordensParaReprogramar, ordensProgramadas);
				if (response != null) ctx.setJsonResponse(response);
			}
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Answers with tempoAtividade, the time CalculadorTempoAtividadeUtils computes for activity
	 * idefx of finished product codprodpa/controlepa on work center codwcp. The calculation uses
	 * the quantity to produce of order idiproc and the standard lot size of the order's process.
	 */
	public void buscarInformacaoAtividade(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal idiproc = JsonUtils.getBigDecimal(requestBody, "idiproc");
			BigDecimal idefx = JsonUtils.getBigDecimal(requestBody, "idefx");
			BigDecimal codprodpa = JsonUtils.getBigDecimal(requestBody, "codprodpa");
			String controlepa = JsonUtils.getString(requestBody, "controlepa");
			BigDecimal codwcp = JsonUtils.getBigDecimal(requestBody, "codwcp");
			
			DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[] { idiproc });
			
			// Both lookups use the control normalized by trimControleEstoque; the second goes
			// through the order header's IDPROC, because ProdutoAcabado is keyed by process rather
			// than by order.
			DynamicVO produtoAcabadoAProduzirVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", new Object[] { idiproc, codprodpa, ComercialUtils.trimControleEstoque(controlepa) });
			DynamicVO produtoAcabadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { ordemVO.asBigDecimal("IDPROC"), codprodpa, ComercialUtils.trimControleEstoque(controlepa) });
			
			// A standard lot size of zero or null becomes 1, so TAMLOTEPAD 0 passes 1 and
			// TAMLOTEPAD 50 passes 50. validarTempoAtividades passes TAMLOTEPAD without this
			// substitution.
			BigDecimal tempoAtividadeMinutos = CalculadorTempoAtividadeUtils.getTempoAtividadePorProduto(codprodpa, 
											ComercialUtils.trimControleEstoque(controlepa), 
											idefx, 
											codwcp, 
											produtoAcabadoAProduzirVO.asBigDecimal("QTDPRODUZIR"), 
											produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD").doubleValue() == 0.0 ? BigDecimal.ONE : produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD"));
			
			JsonObject response = new JsonObject();
			response.addProperty("tempoAtividade", tempoAtividadeMinutos);
			
			ctx.setJsonResponse(response);
			
		} catch (Exception e) {
			// The only service here that reports failures through MGEModelException.throwMe
			// instead of the rollback helper; it creates and changes no entity.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds one JSON object per remaining row of rs, with one string property per key of
	 * camposOrdemProducao formatted by getValueAsString; null columns come out as empty strings.
	 */
	private JsonArray criarRespostaAsJson(EntityFacade dwfFacade, ResultSet rs) throws Exception
	{
		JsonArray registrosJson = new JsonArray();
		
		while (rs.next())
		{
			JsonObject registroJson = new JsonObject();
			
			for(String campo: camposOrdemProducao.keySet())
			{
				Integer tipo = camposOrdemProducao.get(campo);
				Object valor = rs.getObject(campo);
				String valueAsString = getValueAsString (campo, tipo, valor);
				registroJson.addProperty(campo, valueAsString);
			}

			registrosJson.add(registroJson);
		}

		return registrosJson;
	}
	
	/**
	 * Returns "" for null, then formats the value's String.valueOf text by type code. 0 parses the
	 * text with Timestamp.valueOf and reformats it with DDMMYYYY_HHMMSS, 1 returns it unchanged,
	 * and 2 rebuilds it as a BigDecimal, so non-numeric text throws NumberFormatException. Any
	 * other code throws an exception naming the field.
	 */
	private String getValueAsString(String campo, Integer tipo, Object valor) throws Exception {
		if (valor == null) return "";
		
		String valorAsString = String.valueOf(valor);
		
		switch (tipo) {
			case 0: {
				Timestamp valueAsObj = Timestamp.valueOf(valorAsString);
				return DDMMYYYY_HHMMSS.format(valueAsObj);
			}
			case 1: {
				return valorAsString;
			}
			case 2: {
				return (new BigDecimal(valorAsString).toString());
			}
		}
		
		throw new Exception("Tipo '" + tipo +"' não suportado para o campo " + campo);
	}
	
	/**
	 * Distinct IDPROC values in first-seen order, so items with IDPROC 4, 7 and 4 give [4, 7].
	 */
	private List<BigDecimal> getListaIdProcFromItensMPS(Collection<DynamicVO> itensMPSVO) throws Exception {
		List<BigDecimal> result = new ArrayList();
		for(DynamicVO itemMpsVO : itensMPSVO) {
			if (!result.contains(itemMpsVO.asBigDecimal("IDPROC"))) {
				result.add(itemMpsVO.asBigDecimal("IDPROC"));
			}
		}
		return result;
	}
	
	/**
	 * Adds one error per production process in listaIdProc that has an activity marked
	 * LISTAMPPADRAO = 'S' without SEQEXECUCAO, restricted to the listed EFX types. The GROUP BY
	 * makes several such activities in one process yield a single message.
	 */
	private void validarSequenciaExecucaoAtividades(EntityFacade dwfFacade, JdbcWrapper jdbc, List<BigDecimal> listaIdProc, List<String> erros) throws Exception {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT PRC.CODPRC, PRC.DESCRABREV ");
			sql.appendSql("FROM TPRPRC PRC ");
			sql.appendSql("INNER JOIN TPREFX EFX ON (PRC.IDPROC = EFX.IDPROC) ");
			sql.appendSql("INNER JOIN TPRATV ATV ON (EFX.IDEFX = ATV.IDEFX) ");
			// buildINClauseByValues builds the IN condition from the values themselves. The only
			// caller runs this check with a non-empty list.
			sql.appendSql("WHERE ").appendSql(SQLUtils.buildINClauseByValues("PRC.IDPROC", listaIdProc));
			sql.appendSql(" AND ATV.LISTAMPPADRAO = 'S' ");
			sql.appendSql("AND ATV.SEQEXECUCAO IS NULL ");
			sql.appendSql("AND EFX.TIPO IN (1101, 1102, 1103, 1104, 1105, 1106, 1201, 1202, 1109, 1110) ");
			sql.appendSql("GROUP BY PRC.CODPRC, PRC.DESCRABREV ");
			
			ResultSet rset = sql.executeQuery();
			
			while (rset.next()) {
				erros.add("Atividades com marcação Lista de matéria-prima padrão devem possuir uma Sequência de execução. Verifique o Processo Produtivo " +
								rset.getBigDecimal("CODPRC") + " - " + rset.getString("DESCRABREV") + ".");
			}
			
			JdbcUtils.closeResultSet(rset);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * For each process in listaIdProc, pairs each activity marked LISTAMPPADRAO = 'S' of the
	 * listed EFX types with each finished product of that process, and adds an error when the
	 * computed time is zero. An activity failing for several products yields one identical message
	 * per product.
	 */
	private void validarTempoAtividades(EntityFacade dwfFacade, JdbcWrapper jdbc, List<BigDecimal> listaIdProc, List<String> erros) throws Exception {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT EFX.IDEFX, EFX.DESCRICAO, PRC.CODPRC, PRC.DESCRABREV ");
			sql.appendSql("FROM TPRPRC PRC ");
			sql.appendSql("INNER JOIN TPREFX EFX ON (PRC.IDPROC = EFX.IDPROC) ");
			sql.appendSql("INNER JOIN TPRATV ATV ON (EFX.IDEFX = ATV.IDEFX) ");
			sql.appendSql("WHERE PRC.IDPROC = :IDPROC ");
			sql.appendSql("AND ATV.LISTAMPPADRAO = 'S' ");
			sql.appendSql("AND EFX.TIPO IN (1101, 1102, 1103, 1104, 1105, 1106, 1201, 1202, 1109, 1110) ");
			
			// The statement is reused across processes; only IDPROC changes, while the finished
			// products are fetched again for each process.
			sql.setReuseStatements(true);
			
			ResultSet rset = null;
			
			for (BigDecimal idproc : listaIdProc) {
				sql.setNamedParameter("IDPROC", idproc);
				rset = sql.executeQuery();
				Collection<DynamicVO> produtosAcabadosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado", "this.IDPROC = ?", new Object[] { idproc }));
				while (rset.next()) {					
					for (DynamicVO produtoAcabadoVO : produtosAcabadosVO) {
						// Called with codwcp 0, quantity 1 and the raw TAMLOTEPAD (0 when null),
						// whereas buscarInformacaoAtividade replaces a zero lot size with 1.
						BigDecimal tempoAtividadeProdutoMinutos = CalculadorTempoAtividadeUtils.getTempoAtividadePorProduto(produtoAcabadoVO.asBigDecimal("CODPRODPA"), 
																									produtoAcabadoVO.asString("CONTROLEPA"), 
																									rset.getBigDecimal("IDEFX"), 
																									BigDecimal.ZERO, 
																									BigDecimal.ONE, 
																									produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD"));
						if (tempoAtividadeProdutoMinutos.doubleValue() == 0.0) {
							erros.add("Atividade "+ rset.getBigDecimal("IDEFX") + " - " +  rset.getString("DESCRICAO") + " não possui Configuração de Tempo maior que zero. " +
									"Verifique na aba Geral ou na aba Tempo de Processamento dos Produtos (PA) no Processo Produtivo " +
									rset.getBigDecimal("CODPRC") + " - " + rset.getString("DESCRABREV") + ".");
						}
					}
				}
			}
			
			JdbcUtils.closeResultSet(rset);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * Looks for work centers of the plan's plant where neither the center nor the plant has a
	 * CODCARGAHOR. Only the first row is read, so at most one error is added even when several
	 * centers lack it.
	 */
	private void validarCargaHorariaCentrosTrabalho(JdbcWrapper jdbc, BigDecimal numps, List<String> erros) throws Exception {
		NativeSql query = null;
		
		try {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);
			
			query.appendSql("SELECT WCP.CODWCP, WCP.NOME, PLP.CODPLP, PLP.NOME AS NOMEPLP ");
			query.appendSql("FROM TPRWCP WCP ");
			// Joining through MPS.CODPLANTA limits the check to the centers of the plant that plan
			// numps belongs to.
			query.appendSql("INNER JOIN TPRMPS MPS ON (WCP.CODPLP = MPS.CODPLANTA) ");
			query.appendSql("INNER JOIN TPRPLP PLP ON (WCP.CODPLP = PLP.CODPLP) ");
			query.appendSql("WHERE (MPS.NUMPS = :NUMPS AND (WCP.CODCARGAHOR IS NULL AND PLP.CODCARGAHOR IS NULL)) ");
			
			query.setNamedParameter("NUMPS", numps);
			
			ResultSet rset = query.executeQuery();

			if (rset.next()) {
				erros.add("Não foi encontrado configuração de Carga Horária para o Centro de trabalho '"+ rset.getBigDecimal("CODWCP") + " - " + 
						rset.getString("NOME") + "' e para a Planta de Manufatura '" +
						rset.getBigDecimal("CODPLP") + " - " + rset.getString("NOMEPLP") + "'.");
			}
			
			rset.close();
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Sets novoStatus on the scheduled activities the helper loads for order ordem and listaIdefx,
	 * then on the order's STATUSPROC. It answers with the new status keyed by the order id, in the
	 * same ordens shape that salvarPrioridadeOrdensProducao returns.
	 */
	public void alterarStatusOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ProgramacaoProducaoHelper helper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal numps = requestBody.get("numps").getAsBigDecimal();
			BigDecimal ordem = requestBody.get("ordem").getAsBigDecimal();
			String novoStatus = requestBody.get("novoStatus").getAsString(); 
			Collection<BigDecimal> listaIdefx = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "listaIdefx");
			
			helper = ProgramacaoProducaoHelper.newInstance(jdbc, numps);
			// The cast requires getChildrenAsBigDecimalCollection to return a List, as do the same
			// casts in confirmarProgramacao and salvarProgramacao.
			List<ProgramacaoProducaoHelper.Atividade> atividades = helper.carregarAtividadesProgramadasFromBD(ordem, (List<BigDecimal>) listaIdefx);
			
			for (ProgramacaoProducaoHelper.Atividade atividade : atividades) {
				atividade.statusOrdem = novoStatus;
				helper.registraProgramacaoAtividade(atividade);
			}
			
			PersistentLocalEntity cabecalhoInstanciaProcessoEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", ordem);
			DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO) cabecalhoInstanciaProcessoEntity.getValueObject();
			cabecalhoInstanciaProcessoVO.setProperty("STATUSPROC", novoStatus);
			cabecalhoInstanciaProcessoEntity.setValueObject((EntityVO) cabecalhoInstanciaProcessoVO);
			
			JsonObject ordensJson = new JsonObject();
			JsonObject ordemDataJson = new JsonObject();
			ordemDataJson.addProperty("STATUSPROC", novoStatus);
			ordensJson.add(String.valueOf(ordem), ordemDataJson);
			
			JsonObject response = new JsonObject();
			response.add("ordens", ordensJson);
			
			ctx.setJsonResponse(response);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			ProgramacaoProducaoHelper.releaseResources(helper);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public PlanoMestreProducaoSPBean()
	{
	}

	/**
	 * The activation, passivation and removal callbacks are empty because the bean keeps no
	 * resource between calls; every session and connection is opened and closed inside each
	 * service method.
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}
}
