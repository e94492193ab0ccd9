/*
 * Shop-floor service entry points built on one pattern: every public method passes a lambda to
 * executar. executar opens a JapeSession and gives the lambda the request's params element, the
 * DWF facade and the facade's JDBC wrapper. Each body then validates input and either delegates to
 * the production helpers or runs native SQL, appending its answer to the response body. The
 * weighing calls share linhaPesada and sqlPesagem, so TPRPES and the quantity on the weighed
 * appointment line always change together. Work-center changes go through
 * alterarWorkCenterInstancia, which closes the old allocation history row and opens a new one.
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
import br.com.meldaria.mgeprod.model.helper.ApontamentoHelper;
import br.com.meldaria.mgeprod.model.helper.ControleAtividadeHelper;
import br.com.meldaria.mgeprod.model.helper.ControleRepositorioPAHelper;
import br.com.meldaria.mgeprod.model.helper.MomentoOperacaoEstoque;
import br.com.meldaria.mgeprod.model.helper.MovimentoRepositorio;
import br.com.meldaria.mgeprod.model.helper.OperacaoProducaoHelper;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueHelper;
import br.com.meldaria.mgeprod.model.utils.ApontamentoTotem;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.mgeprod.model.utils.RecursoControle;
import br.com.meldaria.mgeprod.model.utils.SubprodutosUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Operações do chão de fábrica: aceite, início e fim das instâncias de atividade, centros de
 * trabalho, apontamentos (tela e totem), pesagens, transferência parcial, ciclo de qualidade e
 * séries de MP. Cada método lê o pedido do requestBody (&lt;params .../&gt; ou
 * &lt;instancias&gt;) e responde no corpo; qualquer exceção desfaz a transação.
 */
public class OperacaoProducaoSPBean implements SessionBean {

	/**
	 * Set by the container in setSessionContext. executar needs it to roll back the transaction on
	 * failure.
	 */
	private SessionContext context;

	/**
	 * Lets each service body be written as a lambda that receives the session's collaborators from
	 * executar.
	 */
	private interface Operacao {
		void executar(ServiceContext ctx, Element params, JdbcWrapper jdbc, EntityFacade dwf) throws Exception;
	}

	/**
	 * The session is opened before the facade is used and closed in finally, whether the operation
	 * succeeds or throws.
	 */
	private void executar(ServiceContext ctx, Operacao operacao) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Only the params child is passed in. Bodies that read instancias or apontamento take
			// them from the request body themselves.
			operacao.executar(ctx, XMLUtils.getChild(ctx.getRequestBody(), "params"), dwfEntityFacade.getJdbcWrapper(), dwfEntityFacade);
		} catch (Exception e) {
			// Every exception, checked or not, is turned into a rollback plus a rethrown model
			// exception.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** IDIATV de cada &lt;instancia&gt; de &lt;instancias&gt;. */
	private static ArrayList<BigDecimal> getInstancias(ServiceContext ctx) {
		// Ids keep request order and duplicates are not removed, so a repeated IDIATV is processed
		// twice.
		ArrayList<BigDecimal> idiatvs = new ArrayList<BigDecimal>();
		for (Object instancia : XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancias").getChildren("instancia")) {
			idiatvs.add(XMLUtils.getRequiredContentAsBigDecimal(XMLUtils.getRequiredChild((Element) instancia, "IDIATV")));
		}
		return idiatvs;
	}

	private static BigDecimal usuarioLogado(ServiceContext ctx) {
		return ctx.getAutentication().getUserID();
	}

	public void aceitarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			// CODUSUEXEC is optional and is passed on as null when absent.
			BigDecimal codUsuExec = XMLUtils.getAttributeAsBigDecimal(XMLUtils.getChild(c.getRequestBody(), "instancias"), "CODUSUEXEC");
			OperacaoProducaoHelper helper = OperacaoProducaoHelper.getInstance(dwf);
			for (BigDecimal idiatv : getInstancias(c)) {
				// Each instance is accepted with its own current timestamp, not one shared time.
				helper.aceitarInstanciaAtividade(idiatv, TimeUtils.getNow(), codUsuExec, jdbc);
			}
		});
	}

	public void rejeitarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> OperacaoProducaoHelper.getInstance(dwf).rejeitarInstanciaAtividades(c, jdbc));
	}

	/**
	 * Inicia as instâncias e abre uma execução para cada uma. Atributos de &lt;instancias&gt;:
	 * aceitaWCIndisponivel e respostaIndisponibilidade (S quando o usuário já respondeu ao aviso).
	 */
	public void iniciarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			Element instancias = XMLUtils.getRequiredChild(c.getRequestBody(), "instancias");
			// Stored as session properties so the helper can read them while validating
			// work-center availability during the start.
			JapeSession.putProperty("br.com.meldaria.mgeprod.aceita.wc.indisponivel", XMLUtils.getAttributeAsBoolean(instancias, "aceitaWCIndisponivel"));
			JapeSession.putProperty("br.com.meldaria.prod.aviso.indisponibilidade.resposta", XMLUtils.getAttributeAsBoolean(instancias, "respostaIndisponibilidade"));
			BigDecimal codUsuExec = XMLUtils.getAttributeAsBigDecimal(instancias, "CODUSUEXEC");
			OperacaoProducaoHelper helper = OperacaoProducaoHelper.getInstance(dwf);
			// The executor is set on the helper before the loop, for use in every start that
			// follows.
			helper.setCodUserExecutante(codUsuExec);
			for (BigDecimal idiatv : getInstancias(c)) {
				helper.iniciarInstanciaAtividade(idiatv, TimeUtils.getNow(), codUsuExec, jdbc);
				DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
				// The executor is chosen in order: the instance's CODEXEC (after the start), then
				// CODUSUEXEC, then the logged user. For example, CODEXEC null and CODUSUEXEC 12
				// gives 12.
				BigDecimal executante = instanciaVO.asBigDecimal("CODEXEC") != null ? instanciaVO.asBigDecimal("CODEXEC") : codUsuExec != null ? codUsuExec : usuarioLogado(c);
				// The instance is read again after the start so its DHINICIO is set. The execution
				// opens at that time with no end.
				helper.criarExecucaoInstanciaAtividade(instanciaVO.asTimestamp("DHINICIO"), null, executante, usuarioLogado(c), idiatv);
			}
		});
	}

	/** Atributo confirmarApontamentosDivergentes de &lt;instancias&gt;. */
	public void finalizarInstanciaAtividades(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			Element instancias = XMLUtils.getRequiredChild(c.getRequestBody(), "instancias");
			BigDecimal codUsuExec = XMLUtils.getAttributeAsBigDecimal(instancias, "CODUSUEXEC");
			OperacaoProducaoHelper helper = OperacaoProducaoHelper.getInstance(dwf);
			// Unlike acceptance, the executor falls back to the logged user here when CODUSUEXEC
			// is missing.
			helper.setCodUserExecutante(codUsuExec != null ? codUsuExec : usuarioLogado(c));
			helper.finalizarInstanciaAtividades(getInstancias(c), XMLUtils.getAttributeAsBoolean(instancias, "confirmarApontamentosDivergentes"), jdbc);
		});
	}

	/** params: IDIATV. Libera a alocação em aberto do centro de trabalho da instância. */
	public void liberarCentroDeTrabalho(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"));
			// Two distinct errors: the instance has no center allocated, or it has no open
			// allocation history row left to release.
			if (instanciaVO.asBigDecimal("CODWCP") == null) {
				throw new Exception("A atividade não possui Centro de Trabalho alocado.");
			}
			if (!liberarHistoricoWC(dwf, instanciaVO, usuarioLogado(c))) {
				throw new Exception("O Centro de Trabalho já está liberado para esta atividade.");
			}
		});
	}

	/**
	 * Returns false when the instance's center has no open history row. Otherwise it stamps the
	 * release time and user and returns true.
	 */
	private boolean liberarHistoricoWC(EntityFacade dwf, DynamicVO instanciaVO, BigDecimal codUsu) throws Exception {
		DynamicVO historicoVO = buscaHistoricoWCVO(dwf, instanciaVO.asBigDecimal("CODWCP"), instanciaVO.asBigDecimal("IDIPROC"), instanciaVO.asBigDecimal("IDIATV"));
		if (historicoVO == null) {
			return false;
		}
		// The finder returns only a value object, so the row is loaded as an entity by its
		// four-part key before it can be changed.
		PersistentLocalEntity historicoEntity = dwf.findEntityByPrimaryKey("HistoricoWorkCenterAtividade", new Object[]{ historicoVO.asBigDecimal("CODWCP"),
				historicoVO.asBigDecimal("IDIPROC"), historicoVO.asBigDecimal("IDIATV"), historicoVO.asTimestamp("DHALOC") });
		historicoVO = (DynamicVO) historicoEntity.getValueObject();
		historicoVO.setProperty("DHLIBALOC", TimeUtils.getNow());
		historicoVO.setProperty("CODUSULIBALOC", codUsu);
		historicoEntity.setValueObject((EntityVO) historicoVO);
		return true;
	}

	/** params: IDIATV, CODWCP. Numa atividade iniciada, libera o centro anterior e aloca o novo. */
	public void alterarWorkCenter(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> alterarWorkCenterInstancia(c, dwf, XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"), XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODWCP")));
	}

	private void alterarWorkCenterInstancia(ServiceContext ctx, EntityFacade dwf, BigDecimal idiatv, BigDecimal codwcp) throws Exception {
		// The target work center is looked up before anything changes, so a failure here aborts
		// before the instance is touched.
		dwf.findEntityByPrimaryKeyAsVO("WorkCenter", codwcp);
		PersistentLocalEntity instanciaEntity = dwf.findEntityByPrimaryKey("InstanciaAtividade", new Object[]{ idiatv });
		DynamicVO instanciaVO = (DynamicVO) instanciaEntity.getValueObject();
		// A finished instance cannot change center.
		if (instanciaVO.asTimestamp("DHFINAL") != null) {
			throw new Exception("Não é possível alterar o Centro de Trabalho da atividade " + idiatv + " pois ela já foi finalizada.");
		}
		// Asking for the current center is a no-op and writes no history.
		if (codwcp.equals(instanciaVO.asBigDecimal("CODWCP"))) {
			return;
		}
		boolean iniciada = instanciaVO.asTimestamp("DHINICIO") != null;
		// Only a started instance can have an open allocation, so only then is the old center
		// released.
		if (iniciada && instanciaVO.asBigDecimal("CODWCP") != null) {
			liberarHistoricoWC(dwf, instanciaVO, usuarioLogado(ctx));
		}
		instanciaVO.setProperty("CODWCP", codwcp);
		OperacaoProducaoHelper helper = OperacaoProducaoHelper.getInstance(dwf);
		if (iniciada) {
			// Availability is checked against the new CODWCP before the instance is saved. The
			// steps run in order: release the old allocation, validate, save, then register the
			// new allocation.
			helper.validaDisponibilidadeWorkCenter(instanciaVO, true);
		}
		instanciaEntity.setValueObject((EntityVO) instanciaVO);
		if (iniciada) {
			// A new history row is opened only for started instances. For an unstarted one the new
			// CODWCP waits in the instance until it starts.
			helper.registrarHistoricoWorkCenter(instanciaVO);
		}
	}

	/**
	 * params: IDIPROC, IDEFX, CODWCP. Na fila de operações: troca a alocação da ordem para a
	 * atividade e o centro da instância em aberto, se houver.
	 */
	public void alterarWorkCenterTelaFilaOperacoes(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			BigDecimal idiproc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIPROC");
			BigDecimal idefx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDEFX");
			BigDecimal codwcp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODWCP");
			DynamicVO atividadeVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Atividade", idefx);
			BigDecimal idawc = atividadeVO.asBigDecimal("IDAWC");
			// Only activities tied to an allocation group (IDAWC) have work-center rows to
			// replace.
			if (idawc == null) {
				throw new Exception("A atividade " + idefx + " não utiliza Centro de Trabalho.");
			}
			BigDecimal prioridade = null;
			// Every existing row for this order and IDAWC is removed, and the PRIORIDADE of the
			// last row returned is kept. For example, rows for centers 4 and 5 with priorities 2
			// and 3 are both removed, and the new row takes the priority of whichever came last.
			// With no rows, the priority is null.
			for (DynamicVO alocacaoVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("WorkCenterPorInstanciaProcesso", "this.IDIPROC = ? AND this.IDAWC = ?", new Object[]{ idiproc, idawc }))) {
				prioridade = alocacaoVO.asBigDecimal("PRIORIDADE");
				dwf.removeEntity("WorkCenterPorInstanciaProcesso", new Object[]{ idiproc, idawc, alocacaoVO.asBigDecimal("CODWCP"), alocacaoVO.asBigDecimal("IDEFX") });
			}
			DynamicVO alocacaoVO = (DynamicVO) dwf.getDefaultValueObjectInstance("WorkCenterPorInstanciaProcesso");
			alocacaoVO.setProperty("IDIPROC", idiproc);
			alocacaoVO.setProperty("IDAWC", idawc);
			alocacaoVO.setProperty("CODWCP", codwcp);
			// Only one row is created, for the requested IDEFX, even though the removal covered
			// every IDEFX under this IDAWC.
			alocacaoVO.setProperty("IDEFX", idefx);
			alocacaoVO.setProperty("PRIORIDADE", prioridade);
			dwf.createEntity("WorkCenterPorInstanciaProcesso", (EntityVO) alocacaoVO);
			// Each still-open instance of the activity is moved too, which releases and
			// reallocates its history if it has started.
			for (DynamicVO instanciaVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("InstanciaAtividade", "this.IDIPROC = ? AND this.IDEFX = ? AND this.DHFINAL IS NULL", new Object[]{ idiproc, idefx }))) {
				alterarWorkCenterInstancia(c, dwf, instanciaVO.asBigDecimal("IDIATV"), codwcp);
			}
		});
	}

	/** params: LOGIN (coluna de TSIUSU que identifica o operador, ex. CODUSU) e VALOR. */
	public void loginApontamento(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			String valor = XMLUtils.getRequiredAttributeAsString(params, "VALOR");
			// The helper turns the chosen login column and value into a user name, which is then
			// resolved to CODUSU through Usuario.
			String nomeUsu = OperacaoProducaoHelper.getInstance(dwf).getLoginApontamentoProducao(jdbc, XMLUtils.getRequiredAttributeAsString(params, "LOGIN"), valor);
			Collection<DynamicVO> usuarios = dwf.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.NOMEUSU = ?", new Object[]{ nomeUsu }));
			if (usuarios.isEmpty()) {
				throw new Exception("Usuário não encontrado: " + valor + ".");
			}
			Element usuario = new Element("usuario");
			// If several users share the name, the first one the finder returns is used.
			usuario.setAttribute("CODUSU", usuarios.iterator().next().asBigDecimal("CODUSU").toString());
			usuario.setAttribute("NOMEUSU", nomeUsu);
			c.getBodyElement().addContent(usuario);
		});
	}

	/** params: IDIATV. A instância, sua atividade e os PAs que o totem pode apontar. */
	public void carregaExecucaoApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV");
			DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
			// Only an instance that has started and not finished is accepted.
			if (instanciaVO.asTimestamp("DHINICIO") == null || instanciaVO.asTimestamp("DHFINAL") != null) {
				throw new Exception("A atividade " + idiatv + " não está em execução.");
			}
			Element execucao = new Element("execucao");
			execucao.setAttribute("IDIATV", idiatv.toString());
			execucao.setAttribute("IDIPROC", instanciaVO.asBigDecimal("IDIPROC").toString());
			execucao.setAttribute("DESCRICAO", StringUtils.getNullAsEmpty(instanciaVO.asString("ElementoFluxo.DESCRICAO")));
			execucao.setAttribute("DHINICIO", StringUtils.formatTimestamp(instanciaVO.asTimestamp("DHINICIO"), "dd/MM/yyyy HH:mm:ss"));
			execucao.setAttribute("CODEXEC", StringUtils.getNullAsEmpty(instanciaVO.asBigDecimal("CODEXEC")));
			execucao.addContent(produtosAcabados(dwf, new ApontamentoHelper(jdbc).getProdutosAcabadosAtividade(idiatv)));
			c.getBodyElement().addContent(execucao);
		});
	}

	/**
	 * Each product's description and unit are read from Produto, and a blank control is sent as
	 * returned by getControleOrEmpty.
	 */
	private static Element produtosAcabados(EntityFacade dwf, Collection<ProdutoControle> produtos) throws Exception {
		Element produtosElem = new Element("produtos");
		for (ProdutoControle produto : produtos) {
			DynamicVO produtoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", produto.getCodProd());
			Element produtoElem = new Element("produto");
			produtoElem.setAttribute("CODPROD", produto.getCodProd().toString());
			produtoElem.setAttribute("CONTROLE", produto.getControleOrEmpty());
			produtoElem.setAttribute("DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
			produtoElem.setAttribute("CODVOL", StringUtils.getNullAsEmpty(produtoVO.asString("CODVOL")));
			produtosElem.addContent(produtoElem);
		}
		return produtosElem;
	}

	/** params: IDIATV. */
	public void getProdutosInclusaoApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> c.getBodyElement().addContent(produtosAcabados(dwf,
				new ApontamentoHelper(jdbc).getProdutosAcabadosAtividade(XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV")))));
	}

	/**
	 * &lt;apontamento IDIATV OBSERVACAO&gt; com &lt;pa CODPROD CONTROLE QTD QTDPERDA CODMPE&gt;, cada um
	 * com &lt;mp/&gt;, &lt;sp/&gt; (CODPROD CONTROLE QTD) e &lt;recurso CODWCP CODCRE QTDAPONTADA QTD&gt;
	 * (com &lt;item CODMQP CODRHP NUEQP/&gt;). Cria o apontamento e o confirma.
	 */
	public void registrarApontamentoTotem(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			Element apontamentoElem = XMLUtils.getRequiredChild(c.getRequestBody(), "apontamento");
			ApontamentoTotem apontamento = new ApontamentoTotem();
			apontamento.setIdiatv(XMLUtils.getRequiredAttributeAsBigDecimal(apontamentoElem, "IDIATV"));
			apontamento.setObservacao(XMLUtils.getAttributeAsString(apontamentoElem, "OBSERVACAO"));
			for (Object o : apontamentoElem.getChildren("pa")) {
				Element pa = (Element) o;
				ProdutoControle produtoPA = produtoControle(pa);
				// QTD is required for each PA, QTDPERDA defaults to zero, and CODMPE may be null.
				apontamento.addProdutoAcabado(produtoPA, XMLUtils.getRequiredAttributeAsBigDecimal(pa, "QTD"), XMLUtils.getAttributeAsBigDecimalOrZero(pa, "QTDPERDA"), XMLUtils.getAttributeAsBigDecimal(pa, "CODMPE"));
				for (Object mp : pa.getChildren("mp")) {
					apontamento.addMateriaPrima(produtoPA, produtoControle((Element) mp), XMLUtils.getRequiredAttributeAsBigDecimal((Element) mp, "QTD"));
				}
				for (Object sp : pa.getChildren("sp")) {
					apontamento.addSubProduto(produtoPA, produtoControle((Element) sp), XMLUtils.getRequiredAttributeAsBigDecimal((Element) sp, "QTD"));
				}
				for (Object r : pa.getChildren("recurso")) {
					Element recurso = (Element) r;
					// Each item map always holds the three keys, with a null value for any
					// attribute that is missing.
					List<Map<String, BigDecimal>> itens = new ArrayList<Map<String, BigDecimal>>();
					for (Object i : recurso.getChildren("item")) {
						Map<String, BigDecimal> item = new HashMap<String, BigDecimal>();
						for (String campo : new String[]{ "CODMQP", "CODRHP", "NUEQP" }) {
							item.put(campo, XMLUtils.getAttributeAsBigDecimal((Element) i, campo));
						}
						itens.add(item);
					}
					apontamento.addRecursoWC(produtoPA, new RecursoControle(XMLUtils.getRequiredAttributeAsBigDecimal(recurso, "CODWCP"), XMLUtils.getRequiredAttributeAsBigDecimal(recurso, "CODCRE"),
							XMLUtils.getRequiredAttributeAsBigDecimal(recurso, "QTDAPONTADA"), itens), XMLUtils.getRequiredAttributeAsBigDecimal(recurso, "QTD"));
				}
			}
			// Checked only after parsing, so nothing is created for an appointment with no PA.
			if (apontamento.getProdutosAcabados().isEmpty()) {
				throw new Exception("Informe ao menos um produto acabado no apontamento.");
			}
			BigDecimal nuapo = new ApontamentoHelper(jdbc).criarApontamentoTotem(apontamento, usuarioLogado(c));
			// Confirmed at once with aceitarQtdMaior false and aceitarProporcaoInvalida true.
			// ULTIMOAPONTAMENTO decides whether the PAs are closed on the order.
			confirmar(c, jdbc, dwf, nuapo, false, true, XMLUtils.getAttributeAsBoolean(apontamentoElem, "ULTIMOAPONTAMENTO"));
			Element resposta = new Element("apontamento");
			resposta.setAttribute("NUAPO", nuapo.toString());
			c.getBodyElement().addContent(resposta);
		});
	}

	private static ProdutoControle produtoControle(Element e) {
		// An empty or missing CONTROLE becomes a single space, the blank-control value that the
		// NVL comparisons in the SQL use.
		return new ProdutoControle(XMLUtils.getRequiredAttributeAsBigDecimal(e, "CODPROD"), StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(e, "CONTROLE")) == null ? " " : XMLUtils.getAttributeAsString(e, "CONTROLE"));
	}

	/** Balança habilitada pelo parâmetro com.prod.utiliza.balanca. */
	public void verificaBalanca(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			Element balanca = new Element("balanca");
			// Reports the parameter as S or N.
			balanca.setAttribute("usaBalanca", MGECoreParameter.getParameterAsBoolean("com.prod.utiliza.balanca") ? "S" : "N");
			c.getBodyElement().addContent(balanca);
		});
	}

	/** params: CODPROD. Casas decimais da quantidade do produto (2 quando não informadas). */
	public void getCasasDecimais(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO produtoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD"));
			Element produto = new Element("produto");
			produto.setAttribute("CODPROD", produtoVO.asBigDecimal("CODPROD").toString());
			// A DECQTD of 0 is reported as 2. For example, DECQTD 3 stays 3 and 0 becomes 2.
			produto.setAttribute("DECQTD", String.valueOf(produtoVO.asInt("DECQTD") == 0 ? 2 : produtoVO.asInt("DECQTD")));
			c.getBodyElement().addContent(produto);
		});
	}

	/** params: NUAPO. Só o apontamento pendente aceita pesagens. */
	public void podeEditarPesagem(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO"));
			Element pesagem = new Element("pesagem");
			// Only an appointment still in situation P can have its weighings edited.
			pesagem.setAttribute("podeEditar", "P".equals(cabVO.asString("SITUACAO")) ? "S" : "N");
			c.getBodyElement().addContent(pesagem);
		});
	}

	/** params: IDIATV. Cria o apontamento pendente da atividade com seus PAs. */
	public void criarApontamento(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> c.getBodyElement().addContent(
				new ApontamentoHelper(jdbc).criarApontamentosAtividade(usuarioLogado(c), XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"))));
	}

	/**
	 * Controls are normalized with NVL(..., ' ') so a null control matches the ' ' parameter bound
	 * by listaDoPA. Rows are ordered by sequence.
	 */
	private static final String SQL_SUBPRODUTOS = "SELECT LSP.SEQSP, LSP.CODPRODSP, NVL(LSP.CONTROLESP, ' ') AS CONTROLESP, PRO.DESCRPROD, LSP.CODVOL, LSP.QTDMISTURA, LSP.CODLOCAL, LSP.EXIGEAPONTAMENTO"
			+ " FROM TPRLSP LSP INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LSP.CODPRODSP)"
			+ " WHERE LSP.IDEFX = :IDEFX AND LSP.CODPRODPA = :CODPRODPA AND NVL(LSP.CONTROLEPA, ' ') = :CONTROLEPA ORDER BY LSP.SEQSP";

	private static final String SQL_MATERIAS_PRIMAS = "SELECT LMP.SEQMP, LMP.CODPRODMP, NVL(LMP.CONTROLEMP, ' ') AS CONTROLEMP, PRO.DESCRPROD, LMP.CODVOL, LMP.QTDMISTURA, LMP.TIPOQTD, LMP.TIPOUSOMP, LMP.CODLOCALORIG, LMP.CODLOCALBAIXA"
			+ " FROM TPRLMP LMP INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LMP.CODPRODMP)"
			+ " WHERE LMP.IDEFX = :IDEFX AND LMP.CODPRODPA = :CODPRODPA AND NVL(LMP.CONTROLEPA, ' ') = :CONTROLEPA ORDER BY LMP.SEQMP";

	/** Lista da atividade da instância (params IDIATV) para o PA (CODPRODPA, CONTROLEPA). */
	private static Element listaDoPA(Element params, EntityFacade dwf, JdbcWrapper jdbc, String sql, String raiz, String linha) throws Exception {
		DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"));
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(sql);
		query.setNamedParameter("IDEFX", instanciaVO.asBigDecimal("IDEFX"));
		query.setNamedParameter("CODPRODPA", XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPRODPA"));
		String controlePA = XMLUtils.getAttributeAsString(params, "CONTROLEPA");
		// A blank CONTROLEPA is bound as ' ' to match the NVL on the stored control.
		query.setNamedParameter("CONTROLEPA", StringUtils.isEmpty(controlePA) ? " " : controlePA);
		ResultSet rs = query.executeQuery();
		try {
			// The result set is closed in finally, even when building the XML fails.
			return XMLUtils.buildXMLFromResultSet(raiz, linha, rs);
		} finally {
			rs.close();
		}
	}

	/** params: IDIATV, CODPRODPA, CONTROLEPA. */
	public void getSubprodutosDePA(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> c.getBodyElement().addContent(listaDoPA(params, dwf, jdbc, SQL_SUBPRODUTOS, "subprodutos", "subproduto")));
	}

	/** params: IDIATV, CODPRODPA, CONTROLEPA. */
	public void getMateriasPrimasESubProdutosDePA(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			// Raw materials are written to the response before by-products.
			c.getBodyElement().addContent(listaDoPA(params, dwf, jdbc, SQL_MATERIAS_PRIMAS, "materiasPrimas", "materiaPrima"));
			c.getBodyElement().addContent(listaDoPA(params, dwf, jdbc, SQL_SUBPRODUTOS, "subprodutos", "subproduto"));
		});
	}

	/** params: NUAPO. PAs da ordem que ainda não estão no apontamento. */
	public void getProdutosInclusaoApontamento(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> c.getBodyElement().addContent(produtosAcabados(dwf,
				new ApontamentoHelper(jdbc).getProdutosAusentesApontamento(XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO")))));
	}

	/** params: NUAPO, CODPROD, CONTROLE. */
	public void incluirPAEmApontamento(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO"));
			// Rejected with an IllegalStateException, which executar rolls back like any other
			// failure.
			if (!"P".equals(cabVO.asString("SITUACAO"))) {
				throw new IllegalStateException("Apontamento já confirmado");
			}
			ProdutoControle produto = produtoControle(params);
			new ApontamentoHelper(jdbc).incluirProdutoAcabado(cabVO.asBigDecimal("NUAPO"), produto.getCodProd(), produto.getControle());
		});
	}

	/* Pesagens: cada pesagem (TPRPES) soma na quantidade da linha do apontamento: a apontada do PA (TPRAPA) ou a do subproduto (TPRASP). */

	private static final String PA = "PA";
	/**
	 * The tipo value stored in TPRPES.TIPO. It also selects which line table and which product and
	 * control columns are used.
	 */
	private static final String SP = "SP";

	/** A linha pesada do apontamento pendente: PA por NUAPO e SEQAPA; subproduto também por CODPRODSP e CONTROLESP. */
	private static PersistentLocalEntity linhaPesada(EntityFacade dwf, Element params, String tipo) throws Exception {
		BigDecimal nuapo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO");
		BigDecimal seqapa = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQAPA");
		DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", nuapo);
		// Weighings can only change while the appointment is pending (P).
		if (!"P".equals(cabVO.asString("SITUACAO"))) {
			throw new IllegalStateException("Apontamento já confirmado: suas pesagens não podem ser alteradas.");
		}
		if (PA.equals(tipo)) {
			return dwf.findEntityByPrimaryKey("ApontamentoPA", new Object[]{ nuapo, seqapa });
		}
		String controle = XMLUtils.getAttributeAsString(params, "CONTROLESP");
		// A by-product line is keyed by appointment, sequence, product and control, with a blank
		// control given as ' '.
		return dwf.findEntityByPrimaryKey("ApontamentoSubproduto", new Object[]{ nuapo, seqapa, XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPRODSP"), StringUtils.isEmpty(controle) ? " " : controle });
	}

	/**
	 * Binds the five filter parameters that WHERE_PESAGEM names. Product and control come from the
	 * PA columns for PA and from the SP columns otherwise, and a blank control is bound as ' '.
	 */
	private static NativeSql sqlPesagem(JdbcWrapper jdbc, String sql, DynamicVO linhaVO, String tipo) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(sql);
		query.setNamedParameter("NUAPO", linhaVO.asBigDecimal("NUAPO"));
		query.setNamedParameter("SEQAPA", linhaVO.asBigDecimal("SEQAPA"));
		query.setNamedParameter("TIPO", tipo);
		query.setNamedParameter("CODPROD", linhaVO.asBigDecimal(PA.equals(tipo) ? "CODPRODPA" : "CODPRODSP"));
		query.setNamedParameter("CONTROLE", StringUtils.isEmpty(linhaVO.asString(PA.equals(tipo) ? "CONTROLEPA" : "CONTROLESP")) ? " " : linhaVO.asString(PA.equals(tipo) ? "CONTROLEPA" : "CONTROLESP"));
		return query;
	}

	/**
	 * Identifies every weighing of one appointment line. Each statement that uses it is built
	 * through sqlPesagem.
	 */
	private static final String WHERE_PESAGEM = " WHERE NUAPO = :NUAPO AND SEQAPA = :SEQAPA AND TIPO = :TIPO AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE";

	/** acao: I (inclui PESO), A (altera SEQPES para PESO), R (remove SEQPES), T (remove todas). Responde o total pesado. */
	private void pesar(ServiceContext ctx, String tipo, char acao) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			PersistentLocalEntity linhaEntity = linhaPesada(dwf, params, tipo);
			DynamicVO linhaVO = (DynamicVO) linhaEntity.getValueObject();
			// PESO is required only for insert and alter, and it must be greater than zero.
			BigDecimal peso = acao == 'I' || acao == 'A' ? XMLUtils.getRequiredAttributeAsBigDecimal(params, "PESO") : null;
			if (peso != null && peso.signum() <= 0) {
				throw new Exception("O peso deve ser maior que zero.");
			}
			// SEQPES is required for alter and remove; for insert it is computed below.
			BigDecimal seqpes = acao == 'A' || acao == 'R' ? XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQPES") : null;
			NativeSql query;
			if (acao == 'I') {
				// The next sequence is the highest existing one plus one, starting at 1. For
				// example, existing weighings 1 and 2 give 3.
				query = sqlPesagem(jdbc, "SELECT NVL(MAX(SEQPES), 0) + 1 FROM TPRPES" + WHERE_PESAGEM, linhaVO, tipo);
				ResultSet rs = query.executeQuery();
				rs.next();
				seqpes = rs.getBigDecimal(1);
				rs.close();
				query = sqlPesagem(jdbc, "INSERT INTO TPRPES (NUAPO, SEQAPA, TIPO, CODPROD, CONTROLE, SEQPES, PESO, DHPESAGEM, CODUSU) VALUES (:NUAPO, :SEQAPA, :TIPO, :CODPROD, :CONTROLE, :SEQPES, :PESO, :DHPESAGEM, :CODUSU)", linhaVO, tipo);
				query.setNamedParameter("DHPESAGEM", TimeUtils.getNow());
				query.setNamedParameter("CODUSU", usuarioLogado(c));
			} else if (acao == 'A') {
				query = sqlPesagem(jdbc, "UPDATE TPRPES SET PESO = :PESO" + WHERE_PESAGEM + " AND SEQPES = :SEQPES", linhaVO, tipo);
			} else {
				query = sqlPesagem(jdbc, "DELETE FROM TPRPES" + WHERE_PESAGEM + (acao == 'R' ? " AND SEQPES = :SEQPES" : ""), linhaVO, tipo);
			}
			// Remove-all (T) uses no SEQPES filter, so it is not bound.
			if (acao != 'T') {
				query.setNamedParameter("SEQPES", seqpes);
			}
			if (peso != null) {
				query.setNamedParameter("PESO", peso);
			}
			// Insert, alter and remove must each touch a row. Remove-all on a line with no
			// weighings is accepted.
			if (query.executeUpdate() == 0 && acao != 'T') {
				throw new Exception("Pesagem " + seqpes + " não encontrada.");
			}
			// The total is recomputed from the table after every change, so the line quantity
			// always equals the sum of its weighings. For example, weighings 10.5 and 4 give 14.5,
			// removing the 4 leaves 10.5, and remove-all gives 0.
			query = sqlPesagem(jdbc, "SELECT NVL(SUM(PESO), 0) FROM TPRPES" + WHERE_PESAGEM, linhaVO, tipo);
			ResultSet rs = query.executeQuery();
			rs.next();
			BigDecimal total = rs.getBigDecimal(1);
			rs.close();
			// The total is written to QTDAPONTADA on a PA line and to QTD on a by-product line.
			linhaVO.setProperty(PA.equals(tipo) ? "QTDAPONTADA" : "QTD", total);
			linhaEntity.setValueObject((EntityVO) linhaVO);
			Element pesagem = new Element("pesagem");
			// Only an insert reports the new SEQPES back to the caller.
			if (acao == 'I') {
				pesagem.setAttribute("SEQPES", seqpes.toString());
			}
			// toPlainString keeps the total from being sent in exponent notation.
			pesagem.setAttribute("TOTAL", total.toPlainString());
			c.getBodyElement().addContent(pesagem);
		});
	}

	/** params: NUAPO, SEQAPA, PESO. */
	public void incluirPesagem(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, PA, 'I');
	}

	/** params: NUAPO, SEQAPA, CODPRODSP, CONTROLESP, PESO. */
	public void incluirPesagemSP(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, SP, 'I');
	}

	public void removePesoApontado(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, PA, 'R');
	}

	public void removePesoApontadoSP(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, SP, 'R');
	}

	public void removePesosApontados(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, PA, 'T');
	}

	public void removePesosApontadosSP(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, SP, 'T');
	}

	public void alterarPesagem(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, PA, 'A');
	}

	public void alterarPesagemSP(ServiceContext ctx) throws MGEModelException {
		pesar(ctx, SP, 'A');
	}

	private void pesosApontados(ServiceContext ctx, String tipo) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			BigDecimal nuapo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO");
			BigDecimal seqapa = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQAPA");
			// Unlike pesar, this read does not check the appointment's situation. The line is
			// loaded only to supply the product and control filters.
			DynamicVO linhaVO = PA.equals(tipo) ? (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ApontamentoPA", new Object[]{ nuapo, seqapa })
					: (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ApontamentoSubproduto", new Object[]{ nuapo, seqapa, XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPRODSP"),
							StringUtils.isEmpty(XMLUtils.getAttributeAsString(params, "CONTROLESP")) ? " " : XMLUtils.getAttributeAsString(params, "CONTROLESP") });
			// Weighings are listed in SEQPES order.
			ResultSet rs = sqlPesagem(jdbc, "SELECT SEQPES, PESO, DHPESAGEM, CODUSU FROM TPRPES" + WHERE_PESAGEM + " ORDER BY SEQPES", linhaVO, tipo).executeQuery();
			c.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("pesagens", "pesagem", rs));
			rs.close();
		});
	}

	/** params: NUAPO, SEQAPA. */
	public void getPesosApontados(ServiceContext ctx) throws MGEModelException {
		pesosApontados(ctx, PA);
	}

	/** params: NUAPO, SEQAPA, CODPRODSP, CONTROLESP. */
	public void getPesosApontadosSP(ServiceContext ctx) throws MGEModelException {
		pesosApontados(ctx, SP);
	}

	/**
	 * params: NUAPO; ACEITARQTDMAIOR e ACEITARPROPORCAOINVALIDA (S/N) para as confirmações do
	 * usuário; ULTIMOAPONTAMENTO (S) baixa o saldo total e conclui os PAs na ordem.
	 */
	public void confirmarApontamento(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> confirmar(c, jdbc, dwf, XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUAPO"),
				XMLUtils.getAttributeAsBoolean(params, "ACEITARQTDMAIOR"), XMLUtils.getAttributeAsBoolean(params, "ACEITARPROPORCAOINVALIDA"), XMLUtils.getAttributeAsBoolean(params, "ULTIMOAPONTAMENTO")));
	}

	/** Confirma o apontamento e executa as operações de estoque da atividade no momento do apontamento do PA. */
	private static void confirmar(ServiceContext ctx, JdbcWrapper jdbc, EntityFacade dwf, BigDecimal nuapo, boolean aceitarQtdMaior, boolean aceitarProporcaoInvalida, boolean ultimoApontamento) throws Exception {
		// Set in the session before confirmation so the confirming helper can read it.
		JapeSession.putProperty("br.com.meldaria.apontamento.producao.ultimo.apontamento", ultimoApontamento);
		ApontamentoHelper apontamentoHelper = new ApontamentoHelper(jdbc);
		// The steps run in order: confirm the appointment, run the activity's stock operations for
		// the PA-appointment moment, then close the order's PAs if this is the last appointment.
		apontamentoHelper.confirmarApontamento(nuapo, aceitarQtdMaior, aceitarProporcaoInvalida);
		DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoApontamento", nuapo);
		new OperacoesEstoqueHelper(jdbc).executarOperacoesEstoqueAtividade(cabVO.asBigDecimal("IDIATV"), nuapo, MomentoOperacaoEstoque.APONTAMENTO_PA);
		if (ultimoApontamento) {
			// The order's IDIPROC is read through the appointment's InstanciaAtividade relation.
			apontamentoHelper.finalizarProducaoProdutoAcabadosApontamento(cabVO.asBigDecimal("InstanciaAtividade.IDIPROC"), nuapo);
		}
	}

	/** params: IDIATV. Dispara o sinal que inicia o ciclo de controle de qualidade da atividade. */
	public void iniciaCicloControleQualidade(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV");
			DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
			// Only an activity with a quality cycle (IDCCQ) can receive the signal.
			if (instanciaVO.asBigDecimal("Atividade.IDCCQ") == null) {
				throw new Exception("A atividade não possui ciclo de controle de qualidade.");
			}
			new ControleAtividadeHelper(jdbc).disparaSinalCicloControleQualidade(idiatv);
		});
	}

	/** params: IDIATV. Saldo de cada PA no repositório de operação da atividade. */
	public void getDadosTransferenciaParcial(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO instanciaVO = instanciaTransferencia(dwf, XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"));
			Element transferencia = new Element("transferencia");
			// IDRPAOPER is known to be non-null because instanciaTransferencia checked it. The
			// destination repository may be empty.
			transferencia.setAttribute("IDRPAOPER", instanciaVO.asBigDecimal("Atividade.IDRPAOPER").toString());
			transferencia.setAttribute("IDRPADEST", StringUtils.getNullAsEmpty(instanciaVO.asBigDecimal("Atividade.IDRPADEST")));
			Map<ProdutoControle, BigDecimal> saldos = saldosRepositorio(jdbc, instanciaVO);
			for (Map.Entry<ProdutoControle, BigDecimal> saldo : saldos.entrySet()) {
				DynamicVO produtoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", saldo.getKey().getCodProd());
				Element produto = new Element("produto");
				produto.setAttribute("CODPRODPA", saldo.getKey().getCodProd().toString());
				produto.setAttribute("CONTROLEPA", saldo.getKey().getControleOrEmpty());
				produto.setAttribute("DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
				produto.setAttribute("QTDDISPONIVEL", saldo.getValue().toPlainString());
				transferencia.addContent(produto);
			}
			c.getBodyElement().addContent(transferencia);
		});
	}

	private static DynamicVO instanciaTransferencia(EntityFacade dwf, BigDecimal idiatv) throws Exception {
		DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
		// The activity must both allow partial transfer and have an operation repository.
		if (!instanciaVO.asBoolean("Atividade.PERMITEPARCIAL")) {
			throw new Exception("A atividade não permite transferência parcial.");
		}
		if (instanciaVO.asBigDecimal("Atividade.IDRPAOPER") == null) {
			throw new Exception("A atividade não possui repositório de operação.");
		}
		return instanciaVO;
	}

	/** Entradas menos saídas de cada PA da ordem no repositório de operação, em aberto (STATUSEXEC N). */
	private static Map<ProdutoControle, BigDecimal> saldosRepositorio(JdbcWrapper jdbc, DynamicVO instanciaVO) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		// The balance is the sum of QTD times SINAL over open movements (STATUSEXEC N). For
		// example, an entry of 10 with SINAL 1 and an exit of 4 with SINAL -1 give 6.
		query.appendSql("SELECT CODPRODPA, CONTROLEPA, SUM(QTD * SINAL) AS SALDO FROM TPRMER WHERE IDRPA = :IDRPA AND IDIPROC = :IDIPROC AND STATUSEXEC = 'N' GROUP BY CODPRODPA, CONTROLEPA ORDER BY CODPRODPA, CONTROLEPA");
		query.setNamedParameter("IDRPA", instanciaVO.asBigDecimal("Atividade.IDRPAOPER"));
		query.setNamedParameter("IDIPROC", instanciaVO.asBigDecimal("IDIPROC"));
		// A LinkedHashMap keeps the query's product and control order in the response.
		Map<ProdutoControle, BigDecimal> saldos = new java.util.LinkedHashMap<ProdutoControle, BigDecimal>();
		ResultSet rs = query.executeQuery();
		while (rs.next()) {
			// Products whose balance is zero or negative are left out.
			if (rs.getBigDecimal("SALDO").signum() > 0) {
				saldos.put(new ProdutoControle(rs.getBigDecimal("CODPRODPA"), rs.getString("CONTROLEPA")), rs.getBigDecimal("SALDO"));
			}
		}
		rs.close();
		return saldos;
	}

	/**
	 * params: IDIATV, com &lt;produto CODPRODPA CONTROLEPA QTD/&gt;. Move as quantidades do repositório
	 * de operação para o de destino e sinaliza o apontamento parcial ao fluxo.
	 */
	public void transferirParcial(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			BigDecimal idiatv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV");
			DynamicVO instanciaVO = instanciaTransferencia(dwf, idiatv);
			Map<ProdutoControle, BigDecimal> saldos = saldosRepositorio(jdbc, instanciaVO);
			MovimentoRepositorio movimento = new MovimentoRepositorio(instanciaVO.asBigDecimal("IDIPROC"), idiatv, jdbc);
			// A request with no product lines is rejected.
			if (params.getChildren("produto").isEmpty()) {
				throw new Exception("Informe os produtos a transferir.");
			}
			for (Object o : params.getChildren("produto")) {
				Element produto = (Element) o;
				ProdutoControle pa = new ProdutoControle(XMLUtils.getRequiredAttributeAsBigDecimal(produto, "CODPRODPA"), StringUtils.isEmpty(produto.getAttributeValue("CONTROLEPA")) ? " " : produto.getAttributeValue("CONTROLEPA"));
				BigDecimal qtd = XMLUtils.getRequiredAttributeAsBigDecimal(produto, "QTD");
				// A product missing from the balances has a maximum of zero, so any quantity for
				// it fails the check below.
				BigDecimal saldo = saldos.containsKey(pa) ? saldos.get(pa) : BigDecimal.ZERO;
				if (qtd.signum() <= 0 || qtd.compareTo(saldo) > 0) {
					throw new Exception("Quantidade a transferir do produto " + pa.getCodProd() + " deve ser maior que zero e no máximo " + saldo.toPlainString() + ".");
				}
				// Moves the quantity from the operation repository to the destination repository
				// with status N and zero as the last value.
				movimento.criarMovimentacaoRepositorio(instanciaVO.asBigDecimal("Atividade.IDRPAOPER"), instanciaVO.asBigDecimal("Atividade.IDRPADEST"), "N", pa.getCodProd(), pa.getControle(), qtd, BigDecimal.ZERO);
				// Lowering the remaining balance means repeated lines for one product cannot add
				// up past it. For example, with a balance of 6, lines of 4 and 3 fail on the
				// second, since 3 is more than the 2 left.
				saldos.put(pa, saldo.subtract(qtd));
			}
			// The signal is sent once, after every movement has been created.
			new ControleAtividadeHelper(jdbc).disparaSinalTransferenciaParcial(idiatv);
		});
	}

	/** params: CODPROD, CONTROLE, CODVOL. */
	public void validarCodVol(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			// Validation throws for an invalid unit, so the valido S reply is written only when
			// the unit is accepted.
			SubprodutosUtils.validarUnidade(XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD"), XMLUtils.getAttributeAsString(params, "CONTROLE"), XMLUtils.getRequiredAttributeAsString(params, "CODVOL"));
			Element volume = new Element("volume");
			volume.setAttribute("valido", "S");
			c.getBodyElement().addContent(volume);
		});
	}

	/**
	 * params: IDIATV e, opcionalmente, CODPRODPA e CONTROLEPA. Por PA da ordem: a quantidade a
	 * produzir e o que já foi apontado (e perdido) nos apontamentos confirmados da atividade.
	 */
	public void getQuantidadeApontada(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO instanciaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("InstanciaAtividade", XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIATV"));
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT IPA.CODPRODPA, IPA.CONTROLEPA, IPA.QTDPRODUZIR,");
			query.appendSql(" (SELECT NVL(SUM(APA.QTDAPONTADA), 0) FROM TPRAPA APA INNER JOIN TPRAPO APO ON (APO.NUAPO = APA.NUAPO) WHERE APO.IDIATV = :IDIATV AND APO.SITUACAO = 'C' AND APA.CODPRODPA = IPA.CODPRODPA AND APA.CONTROLEPA = IPA.CONTROLEPA) AS QTDAPONTADA,");
			query.appendSql(" (SELECT NVL(SUM(APA.QTDPERDA), 0) FROM TPRAPA APA INNER JOIN TPRAPO APO ON (APO.NUAPO = APA.NUAPO) WHERE APO.IDIATV = :IDIATV AND APO.SITUACAO = 'C' AND APA.CODPRODPA = IPA.CODPRODPA AND APA.CONTROLEPA = IPA.CONTROLEPA) AS QTDPERDA");
			// With no CODPRODPA every PA of the order is listed. Apontado and perda sums count
			// only confirmed (C) appointments of this activity instance.
			query.appendSql(" FROM TPRIPA IPA WHERE IPA.IDIPROC = :IDIPROC AND (:CODPRODPA IS NULL OR (IPA.CODPRODPA = :CODPRODPA AND IPA.CONTROLEPA = :CONTROLEPA)) ORDER BY IPA.CODPRODPA, IPA.CONTROLEPA");
			query.setNamedParameter("IDIATV", instanciaVO.asBigDecimal("IDIATV"));
			query.setNamedParameter("IDIPROC", instanciaVO.asBigDecimal("IDIPROC"));
			query.setNamedParameter("CODPRODPA", XMLUtils.getAttributeAsBigDecimal(params, "CODPRODPA"));
			query.setNamedParameter("CONTROLEPA", StringUtils.isEmpty(XMLUtils.getAttributeAsString(params, "CONTROLEPA")) ? " " : XMLUtils.getAttributeAsString(params, "CONTROLEPA"));
			ResultSet rs = query.executeQuery();
			c.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("quantidades", "produto", rs));
			rs.close();
		});
	}

	/** params: CODPROD. A unidade padrão do produto e suas unidades alternativas. */
	public void unidadeAlternativaProdutoMP(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			DynamicVO produtoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD"));
			Element unidades = new Element("unidades");
			Element padrao = new Element("unidade");
			padrao.setAttribute("CODVOL", StringUtils.getNullAsEmpty(produtoVO.asString("CODVOL")));
			padrao.setAttribute("PADRAO", "S");
			unidades.addContent(padrao);
			// Alternative units follow the standard unit and are marked PADRAO N.
			for (DynamicVO volumeVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[]{ produtoVO.asBigDecimal("CODPROD") }))) {
				Element unidade = new Element("unidade");
				unidade.setAttribute("CODVOL", volumeVO.asString("CODVOL"));
				unidade.setAttribute("CONTROLE", StringUtils.getNullAsEmpty(volumeVO.asString("CONTROLE")));
				unidade.setAttribute("DIVIDEMULTIPLICA", StringUtils.getNullAsEmpty(volumeVO.asString("DIVIDEMULTIPLICA")));
				unidade.setAttribute("QUANTIDADE", StringUtils.getNullAsEmpty(volumeVO.asBigDecimal("QUANTIDADE")));
				unidade.setAttribute("PADRAO", "N");
				unidades.addContent(unidade);
			}
			c.getBodyElement().addContent(unidades);
		});
	}

	/**
	 * params: IDIPROC, CODPRODMP, CODPRODPA, SERIEPA, TEMPORARIO (S grava na tabela temporária),
	 * com &lt;serie&gt;SERIEMP&lt;/serie&gt; por série.
	 */
	public void incluirNroSerieMP(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			// TEMPORARIO S writes to the temporary serial entity instead of the permanent one.
			String entidade = XMLUtils.getAttributeAsBoolean(params, "TEMPORARIO") ? "SerieMateriaPrimaTemporario" : "SerieMateriaPrima";
			Collection<String> series = XMLUtils.getChildrenContentAsStringCollection(params, "serie", null);
			if (series.isEmpty()) {
				throw new Exception("Informe ao menos um número de série.");
			}
			// One row is created per serie element, each with the same order, materials and PA
			// values.
			for (String serie : series) {
				DynamicVO serieVO = (DynamicVO) dwf.getDefaultValueObjectInstance(entidade);
				serieVO.setProperty("IDIPROC", XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIPROC"));
				serieVO.setProperty("CODPRODMP", XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPRODMP"));
				serieVO.setProperty("SERIEMP", serie);
				serieVO.setProperty("CODPRODPA", XMLUtils.getAttributeAsBigDecimal(params, "CODPRODPA"));
				serieVO.setProperty("SERIEPA", XMLUtils.getAttributeAsString(params, "SERIEPA"));
				dwf.createEntity(entidade, (EntityVO) serieVO);
			}
		});
	}

	/** params: IDIPROC, CODPRODMP, SERIEMP, TEMPORARIO. */
	public void excluirNroSerie(ServiceContext ctx) throws MGEModelException {
		executar(ctx, (c, params, jdbc, dwf) -> {
			String entidade = XMLUtils.getAttributeAsBoolean(params, "TEMPORARIO") ? "SerieMateriaPrimaTemporario" : "SerieMateriaPrima";
			// The key is order, raw material and serial number, taken from the same entity chosen
			// by TEMPORARIO.
			Object[] chave = new Object[]{ XMLUtils.getRequiredAttributeAsBigDecimal(params, "IDIPROC"), XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPRODMP"), XMLUtils.getRequiredAttributeAsString(params, "SERIEMP") };
			// The row is looked up before removal and the result is not kept; only the lookup
			// itself is done here.
			dwf.findEntityByPrimaryKey(entidade, chave);
			dwf.removeEntity(entidade, chave);
		});
	}

	/** Alocação em aberto (HistoricoWorkCenterAtividade) do work center na instância de atividade, ou null. */
	public DynamicVO buscaHistoricoWCVO(EntityFacade dwfEntityFacade, BigDecimal codwcp, BigDecimal idiproc, BigDecimal idiatv) throws Exception {
		// Only open allocations (no DHLIBALOC) qualify. The first one returned is used, and null
		// means none.
		Collection<DynamicVO> historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoWorkCenterAtividade",
				"this.CODWCP = ? AND this.IDIPROC = ? AND this.IDIATV = ? AND this.DHLIBALOC IS NULL", new Object[]{ codwcp, idiproc, idiatv }));
		return historicos.isEmpty() ? null : historicos.iterator().next();
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Stored for executar, which needs it to roll back the transaction.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
