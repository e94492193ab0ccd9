/*
 * Reads and writes the data behind a production process. It builds XML trees for the process's
 * subproducts, its diagram and its raw materials, lists the intermediate products a PA needs,
 * regenerates the FormulaComposicaoProduto records for a process, validates the diagram, and
 * updates ProcessoProdutivo rows. Every instance method works through the facade that a
 * getInstance factory stores. The XML builders open and close their own JDBC session. The other
 * methods take the caller's JdbcWrapper. getPIsNecessarios keeps its prepared query in the
 * JapeSession so that later calls reuse it.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ProcessoProdutivoHelper {

	/**
	 * Facade used by every instance method for JDBC sessions, finders and entity creation; only
	 * the factory methods set it, so an instance built by the private constructor alone would have
	 * it null.
	 */
	private EntityFacade dwfFacade;

	public static ProcessoProdutivoHelper getInstance() throws Exception {
		ProcessoProdutivoHelper helper = new ProcessoProdutivoHelper();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	/**
	 * Stores the given facade as is, with no null check, so a null facade only fails on the first
	 * method that uses it.
	 */
	public static ProcessoProdutivoHelper getInstance(EntityFacade dwfFacade) throws Exception {
		ProcessoProdutivoHelper helper = new ProcessoProdutivoHelper();
		helper.dwfFacade = dwfFacade;
		return helper;
	}

	private ProcessoProdutivoHelper() {
	}

	/**
	 * Hands the work to MateriasPrimasHelper.buildHierarquia with the same four arguments plus 1;
	 * the facade of this instance is not involved.
	 */
	public Element getMateriasPrimasElement(BigDecimal idProc, BigDecimal codProdPA, String controlePA,
			BigDecimal qtdLote) throws Exception {
		MateriasPrimasHelper materiasPrimasHelper = MateriasPrimasHelper.getInstance();
		return materiasPrimasHelper.buildHierarquia(idProc, codProdPA, controlePA, qtdLote, 1);
	}

	/**
	 * Runs the subproducts SQL resource inside a session of its own and turns each row into one
	 * "registro" under "registros"; with no rows it returns an empty "registros", and the finally
	 * block closes the session even when the query throws.
	 */
	public Element getSubprodutosElement(BigDecimal idProc, BigDecimal codProdPA, String controlePA, BigDecimal qtdLote)
			throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queSubprodutos = new NativeSql(jdbc);
			queSubprodutos.loadSql(getClass(), "ProcessoProdutivo_queSubprodutos.sql");
			queSubprodutos.setNamedParameter("IDPROC", idProc);
			queSubprodutos.setNamedParameter("CODPRODPA", codProdPA);
			queSubprodutos.setNamedParameter("CONTROLEPA", controlePA);
			queSubprodutos.setNamedParameter("QTDLOTE", qtdLote);
			ResultSet rsSubprodutos = queSubprodutos.executeQuery();

			Element registrosElem = new Element("registros");
			while (rsSubprodutos.next()) {
				Element registroElem = new Element("registro");
				// Null numeric columns are written as zero, while string columns are passed
				// through as read.
				XMLUtils.setAttibuteValue(registroElem, "CODPROD",
						BigDecimalUtil.getValueOrZero(rsSubprodutos.getBigDecimal("CODPRODSP")));
				XMLUtils.setAttibuteValue(registroElem, "DESCRPROD", rsSubprodutos.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(registroElem, "REFERENCIA", rsSubprodutos.getString("REFERENCIA"));
				XMLUtils.setAttibuteValue(registroElem, "CONTROLE", rsSubprodutos.getString("CONTROLESP"));
				XMLUtils.setAttibuteValue(registroElem, "QTDUNIDADE",
						BigDecimalUtil.getValueOrZero(rsSubprodutos.getBigDecimal("QTDUNIDADE")));
				XMLUtils.setAttibuteValue(registroElem, "QTDPORLOTE",
						BigDecimalUtil.getValueOrZero(rsSubprodutos.getBigDecimal("QTDPORLOTE")));
				XMLUtils.setAttibuteValue(registroElem, "CODVOL", rsSubprodutos.getString("CODVOL"));
				XMLUtils.setAttibuteValue(registroElem, "EXIGEAPONTAMENTO",
						rsSubprodutos.getString("EXIGEAPONTAMENTO"));
				// DECQTD falls back to 2 when the column is null, so each registro always carries
				// a decimal count.
				XMLUtils.setAttibuteValue(registroElem, "DECQTD", rsSubprodutos.getBigDecimal("DECQTD") != null
						? rsSubprodutos.getBigDecimal("DECQTD") : BigDecimal.valueOf(2));
				registrosElem.addContent(registroElem);
			}
			return registrosElem;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sorts every diagram row by its TIPO into one of five lists. For example, TIPO 2500 with
	 * IDEFXANEXADO set becomes an "evento", TIPO 2500 without it becomes an "elemento", 5200
	 * becomes a "link", and 4500 or a null TIPO is dropped.
	 */
	public Element getDiagramaElement(BigDecimal idProcesso) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queInicializacaoDiagrama = new NativeSql(jdbc);
			queInicializacaoDiagrama.loadSql(getClass(), "ProcessoProdutivo_queInicializacaoDiagrama.sql");
			queInicializacaoDiagrama.setNamedParameter("IDPROC", idProcesso);
			ResultSet rsInicializacaoDiagrama = queInicializacaoDiagrama.executeQuery();

			Element pools = new Element("pools");
			Element lanes = new Element("lanes");
			Element elementos = new Element("elementos");
			Element eventos = new Element("eventos");
			Element links = new Element("links");
			while (rsInicializacaoDiagrama.next()) {
				BigDecimal tipo = rsInicializacaoDiagrama.getBigDecimal("TIPO");
				if (tipo == null) {
					continue;
				}
				if (tipo.intValue() == 4101) {
					Element pool = new Element("pool");
					addAttributesBPM(pool, rsInicializacaoDiagrama);
					pools.addContent(pool);
				} else if (tipo.intValue() == 4102) {
					Element lane = new Element("lane");
					addAttributesBPM(lane, rsInicializacaoDiagrama);
					lanes.addContent(lane);
				} else if ((tipo.intValue() >= 1100 && tipo.intValue() <= 3999) || tipo.intValue() == 6101) {
					if (rsInicializacaoDiagrama.getBigDecimal("IDEFXANEXADO") == null) {
						Element elemento = new Element("elemento");
						addAttributesBPM(elemento, rsInicializacaoDiagrama);
						elementos.addContent(elemento);
					} else {
						Element evento = new Element("evento");
						addAttributesBPM(evento, rsInicializacaoDiagrama);
						eventos.addContent(evento);
					}
				} else if (tipo.intValue() >= 5100 && tipo.intValue() <= 5999) {
					Element link = new Element("link");
					addAttributesBPM(link, rsInicializacaoDiagrama);
					links.addContent(link);
				}
			}

			// The five containers are always added, empty or not, in the fixed order pools, lanes,
			// elementos, eventos, links.
			Element diagrama = new Element("diagrama");
			diagrama.addContent(pools);
			diagrama.addContent(lanes);
			diagrama.addContent(elementos);
			diagrama.addContent(eventos);
			diagrama.addContent(links);
			return diagrama;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies the same thirteen columns onto every kind of element, so the diagram query must
	 * return all of them for every row, even those that only make sense for links or lanes.
	 */
	private void addAttributesBPM(Element elem, ResultSet rs) throws SQLException {
		XMLUtils.addAttributeElement(elem, "IDEFX", rs.getBigDecimal("IDEFX"));
		XMLUtils.addAttributeElement(elem, "TIPO", rs.getBigDecimal("TIPO"));
		XMLUtils.addAttributeElement(elem, "DESCRICAO", rs.getString("DESCRICAO"));
		XMLUtils.addAttributeElement(elem, "X1POS", rs.getBigDecimal("X1POS"));
		XMLUtils.addAttributeElement(elem, "X2POS", rs.getBigDecimal("X2POS"));
		XMLUtils.addAttributeElement(elem, "Y1POS", rs.getBigDecimal("Y1POS"));
		XMLUtils.addAttributeElement(elem, "Y2POS", rs.getBigDecimal("Y2POS"));
		XMLUtils.addAttributeElement(elem, "IDEFXLANE", rs.getBigDecimal("IDEFXLANE"));
		XMLUtils.addAttributeElement(elem, "IDEFXANEXADO", rs.getBigDecimal("IDEFXANEXADO"));
		XMLUtils.addAttributeElement(elem, "INTERROMPE", rs.getString("INTERROMPE"));
		XMLUtils.addAttributeElement(elem, "IDEFXORIG", rs.getBigDecimal("IDEFXORIG"));
		XMLUtils.addAttributeElement(elem, "IDEFXDEST", rs.getBigDecimal("IDEFXDEST"));
		XMLUtils.addAttributeElement(elem, "PADRAO", rs.getString("PADRAO"));
	}

	/**
	 * Lists the intermediate products for one PA using the caller's connection. The query is built
	 * once per JapeSession and stored under a property key, so the jdbc argument is only used on
	 * the first call in that session; later calls rebind the parameters on the cached statement.
	 */
	public List<ProdutoIntermediario> getPIsNecessarios(BigDecimal idprocPA, BigDecimal codprodpa, String controlepa,
			JdbcWrapper jdbc) throws Exception {
		List<ProdutoIntermediario> listaPI = new ArrayList<ProdutoIntermediario>();
		ResultSet resultSet = null;
		NativeSql queListaPI = (NativeSql) JapeSession.getProperty("br.com.mgeprod.queListaPI");
		try {
			if (queListaPI == null) {
				queListaPI = new NativeSql(jdbc);
				queListaPI.loadSql(getClass(), "ProcessoProdutivo_queListaPI.sql");
				queListaPI.setReuseStatements(true);
				JapeSession.putProperty("br.com.mgeprod.queListaPI", queListaPI);
			}
			queListaPI.setNamedParameter("IDPROC", idprocPA);
			queListaPI.setNamedParameter("CODPRODPA", codprodpa);
			// The PA control is bound in trimmed form, but rows of type H below receive the
			// untrimmed controlepa.
			queListaPI.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controlepa));
			resultSet = queListaPI.executeQuery();

			while (resultSet.next()) {
				String controlemp = resultSet.getString("CONTROLEMP");
				controlemp = (controlemp == null) ? " " : controlemp;
				String tipoControlemp = resultSet.getString("TIPOCONTROLEMP");
				if ("H".equals(tipoControlemp)) {
					controlemp = controlepa;
				} else if ("I".equals(tipoControlemp)) {
					// controlemp já contém o controle informado
				}
				ProdutoIntermediario piBean = new ProdutoIntermediario(resultSet.getBigDecimal("CODPRODMP"), controlemp,
						resultSet.getBigDecimal("IDEFX"), resultSet.getBigDecimal("SEQMP"));
				piBean.tipoNroLoteSubOp = resultSet.getString("TIPONROLOTE");
				piBean.aguardarSubOp = resultSet.getString("AGUARDARSUBOP");
				piBean.tipoSubOp = resultSet.getString("TIPOSUBOP");
				// Only the exact value "S" sets consideraQtdEst; null or any other value leaves it
				// false.
				piBean.consideraQtdEst = "S".equals(resultSet.getString("CONSIDERAQTDEST"));
				listaPI.add(piBean);
			}
		} finally {
			// Only the result set is closed; the query object stays cached in the session for the
			// next call.
			JdbcUtils.closeResultSet(resultSet);
		}
		return listaPI;
	}

	/**
	 * Rebuilds every formula for codPrc. It first deletes the existing FormulaComposicaoProduto
	 * rows, then walks the PAs of idProc, creating one formula with its items per PA and control.
	 * The deletion must come first, or the variation numbers would keep counting up from the old
	 * formulas.
	 */
	public void atualizarFormulasProducao(JdbcWrapper jdbc, BigDecimal idProc, BigDecimal codPrc) throws Exception {
		FinderWrapper finderFormulas = new FinderWrapper("FormulaComposicaoProduto", "this.CODPRC = ?");
		finderFormulas.setFinderArguments(new Object[] { codPrc });
		dwfFacade.removeByCriteria(finderFormulas);

		// PAs com controle vêm antes dos sem controle, para que os controles já processados sejam ignorados
		FinderWrapper finder = new FinderWrapper("ProdutoAcabado", "this.IDPROC = ? AND this.CONTROLEPA <> ' '");
		finder.setFinderArguments(new Object[] { idProc });
		// The rows without a control are appended to the same collection after the rows with a
		// control, and the loop depends on that order.
		Collection<DynamicVO> produtos = dwfFacade.findByDynamicFinderAsVO(finder);
		finder = new FinderWrapper("ProdutoAcabado", "this.IDPROC = ? AND this.CONTROLEPA = ' '");
		finder.setFinderArguments(new Object[] { idProc });
		produtos.addAll(dwfFacade.findByDynamicFinderAsVO(finder));

		NativeSql queListaMPs = new NativeSql(jdbc);
		queListaMPs.loadSql(getClass(), "ProcessoProdutivo_queListaMPAtividadeProcesso.sql");
		queListaMPs.setReuseStatements(true);
		// Adjusts the loaded SQL before its first run: the TIPOS_USO_MP comment marker is removed,
		// ${tiposUsoMp} becomes an IN clause on LMP.TIPOUSOMP limited to "N", and ${tiposMaterial}
		// is removed.
		queListaMPs.removeSQLComment("TIPOS_USO_MP");
		StringUtils.replaceString("${tiposUsoMp}",
				SQLUtils.buildINClauseByValues("LMP.TIPOUSOMP", Arrays.asList("N"), 1000, true), queListaMPs.getSqlBuf(),
				false);
		StringUtils.replaceString("${tiposMaterial}", "", queListaMPs.getSqlBuf(), false);

		NativeSql queVariacaoMaxima = new NativeSql(jdbc);
		queVariacaoMaxima.loadSql(getClass(), "ProcessoProdutivo_queVariacaoMaxima.sql");
		queVariacaoMaxima.setReuseStatements(true);

		BigDecimal codProdPA = null;
		String controlePA = null;
		// Maps product code to the controls already given their own PA row; it is filled only in
		// the branch for PAs with a control, which all come first.
		Map<BigDecimal, Set<String>> controlesJaProcessadosPorPA = new HashMap<BigDecimal, Set<String>>();
		for (DynamicVO produtoVO : produtos) {
			codProdPA = produtoVO.asBigDecimal("CODPRODPA");
			controlePA = StringUtils.getEmptyAsNull(produtoVO.asString("CONTROLEPA"));
			// A PA with no control whose product has TIPCONTEST "S" and a non-empty LISCONTEST
			// gets one formula per line of that list. Otherwise a single formula is made with the
			// row's own CONTROLEPA.
			if (controlePA == null) {
				DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProdPA);
				String opcoesControle = prodVO.asString("LISCONTEST");
				if ("S".equals(prodVO.asString("TIPCONTEST")) && !StringUtils.isEmpty(opcoesControle)) {
					// Carriage returns are stripped before splitting on newlines, so a list stored
					// as "A\r\nB" yields "A" and "B" just like "A\nB".
					opcoesControle = StringUtils.replaceString(opcoesControle, "\r", "");
					String[] opcoes = opcoesControle.split("\n");
					Set<String> controles = controlesJaProcessadosPorPA.get(codProdPA);
					for (String itemControle : opcoes) {
						// A control skips here only when an earlier PA row had it explicitly. For
						// example, with LISCONTEST "A\nB\nC" and a prior row for "B", formulas are
						// made only for A and C.
						if (controles == null || !controles.contains(itemControle)) {
							geraComposicaoProduto(queListaMPs, queVariacaoMaxima, produtoVO, idProc, codPrc,
									itemControle);
						}
					}
				} else {
					geraComposicaoProduto(queListaMPs, queVariacaoMaxima, produtoVO, idProc, codPrc);
				}
			} else {
				Set<String> controles = controlesJaProcessadosPorPA.get(codProdPA);
				if (controles == null) {
					controles = new HashSet<String>();
					controlesJaProcessadosPorPA.put(codProdPA, controles);
				}
				controles.add(controlePA);
				geraComposicaoProduto(queListaMPs, queVariacaoMaxima, produtoVO, idProc, codPrc);
			}
		}
	}

	/**
	 * Uses the CONTROLEPA stored on the PA row, as read, without trimming.
	 */
	private void geraComposicaoProduto(NativeSql queListaMPs, NativeSql queVariacaoMaxima, DynamicVO produtoVO,
			BigDecimal idProc, BigDecimal codPrc) throws Exception {
		geraComposicaoProduto(queListaMPs, queVariacaoMaxima, produtoVO, idProc, codPrc,
				produtoVO.asString("CONTROLEPA"));
	}

	/**
	 * Creates the formula header with the next free variation for this product and control, then
	 * one ItemComposicaoProduto per raw-material row, computed for a single unit of the PA.
	 */
	private void geraComposicaoProduto(NativeSql queListaMPs, NativeSql queVariacaoMaxima, DynamicVO produtoVO,
			BigDecimal idProc, BigDecimal codPrc, String controlePA) throws Exception {
		BigDecimal codProdPA = produtoVO.asBigDecimal("CODPRODPA");
		long variacao = getVariacaoFormulasComposicao(queVariacaoMaxima, codProdPA, controlePA);

		DynamicVO formulaComposicaoVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("FormulaComposicaoProduto");
		formulaComposicaoVO.setProperty("CODPRC", codPrc);
		formulaComposicaoVO.setProperty("CODPROD", codProdPA);
		formulaComposicaoVO.setProperty("VARIACAO", new BigDecimal(variacao));
		// The header stores the trimmed control, while the variation lookup, the query parameters
		// and the items use controlePA unchanged.
		formulaComposicaoVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(controlePA));
		formulaComposicaoVO.setProperty("UNIDCICLO", produtoVO.asString("UNTEMPOATRAVESS"));
		formulaComposicaoVO.setProperty("CICLOPRODUCAO", produtoVO.asBigDecimalOrZero("TEMPOATRAVESS"));
		formulaComposicaoVO.setProperty("MULTIPLOIDEAL",
				BigDecimalUtil.truncate(produtoVO.asBigDecimalOrZero("MULTIDEAL"), 0));
		formulaComposicaoVO.setProperty("PRODUCAOMIN", produtoVO.asBigDecimalOrZero("QTDPRODMIN"));
		PersistentLocalEntity entityFormula = dwfFacade.createEntity("FormulaComposicaoProduto",
				(EntityVO) formulaComposicaoVO);
		// The value object is re-read from the created entity, and each item copies VARIACAO from
		// it rather than from the local number.
		formulaComposicaoVO = (DynamicVO) entityFormula.getValueObject();

		queListaMPs.setNamedParameter("IDPROC", idProc);
		queListaMPs.setNamedParameter("CODPRODPA", codProdPA);
		queListaMPs.setNamedParameter("CONTROLEPA", controlePA);
		// The raw materials are listed for a PA quantity of 1 with IDEFX 0 and GERAREQUISICAO "S",
		// so QTDMISTURA is per single unit of the PA.
		queListaMPs.setNamedParameter("QTDPA", BigDecimal.ONE);
		queListaMPs.setNamedParameter("IDEFX", BigDecimal.ZERO);
		queListaMPs.setNamedParameter("GERAREQUISICAO", "S");
		ResultSet rsListaMPs = queListaMPs.executeQuery();

		DynamicVO itemComposicaoVO = null;
		while (rsListaMPs.next()) {
			itemComposicaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemComposicaoProduto");

			itemComposicaoVO.setProperty("CODPROD", codProdPA);
			itemComposicaoVO.setProperty("CONTROLE", controlePA);
			itemComposicaoVO.setProperty("VARIACAO", formulaComposicaoVO.asBigDecimal("VARIACAO"));
			itemComposicaoVO.setProperty("CODMATPRIMA", rsListaMPs.getBigDecimal("CODPRODMP"));
			itemComposicaoVO.setProperty("QTDMISTURA", rsListaMPs.getBigDecimal("QTDMISTURA"));
			itemComposicaoVO.setProperty("CONTROLEMP", rsListaMPs.getString("CONTROLEMP"));
			itemComposicaoVO.setProperty("CODVOL", rsListaMPs.getString("CODVOL"));
			// Local, material local and stage codes are all set to zero on every item.
			itemComposicaoVO.setProperty("CODLOCALMP", BigDecimal.ZERO);
			itemComposicaoVO.setProperty("CODETAPA", BigDecimal.ZERO);
			itemComposicaoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
			dwfFacade.createEntity("ItemComposicaoProduto", (EntityVO) itemComposicaoVO);
		}
	}

	/**
	 * Returns 1 when the query yields no row; otherwise returns the stored VARIACAO plus one. For
	 * example, a maximum of 3 gives 4, and a SQL NULL read through getLong as 0 gives 1.
	 */
	private long getVariacaoFormulasComposicao(NativeSql queVariacaoMaxima, BigDecimal codProd, String controle)
			throws Exception {
		long variacao = 1;

		ResultSet rsVariacao = null;
		try {
			queVariacaoMaxima.setNamedParameter("CODPROD", codProd);
			queVariacaoMaxima.setNamedParameter("CONTROLE", controle);
			rsVariacao = queVariacaoMaxima.executeQuery();
			if (!rsVariacao.next()) {
				return variacao;
			}

			variacao = rsVariacao.getLong("VARIACAO");
			variacao += 1;
		} finally {
			JdbcUtils.closeResultSet(rsVariacao);
		}
		return variacao;
	}

	/**
	 * Builds a ValidadorProcessoProdutivo for the process with the caller's connection and this
	 * facade, and returns the error list produced by validar().
	 */
	public List<ErroProcessoProdutivo> validarDiagrama(BigDecimal idProc, JdbcWrapper jdbc) throws Exception {
		ValidadorProcessoProdutivo validador = new ValidadorProcessoProdutivo(idProc, jdbc, dwfFacade);
		return validador.validar().getErros();
	}

	/**
	 * Finds the process either from IDPROC on the value object or, failing that, from the IDPROC
	 * of the ElementoFluxo named by IDEFX. It then stamps DHALTER with the current time and writes
	 * the row back, so the value object must carry one of those two keys.
	 */
	public void atualizaDhAlterProcessoProdutivo(DynamicVO vo) throws Exception {
		BigDecimal chave;
		if (vo.containsProperty("IDPROC")) {
			chave = vo.asBigDecimal("IDPROC");
		} else {
			DynamicVO elementoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo",
					new Object[] { vo.asBigDecimal("IDEFX") });
			chave = elementoVO.asBigDecimal("IDPROC");
		}

		PersistentLocalEntity processoEntity = dwfFacade.findEntityByPrimaryKey("ProcessoProdutivo",
				new Object[] { chave });
		DynamicVO processoVO = (DynamicVO) processoEntity.getValueObject();
		processoVO.setProperty("DHALTER", TimeUtils.getNow());
		processoEntity.setValueObject((EntityVO) processoVO);

		// The client event is raised through the current ServiceContext with a null payload, so a
		// service context must be active when this runs.
		ServiceContext.getCurrent().addClientEvent("br.com.meldaria.prod.atualizar.processo.produtivo", null);
	}

	/**
	 * Resolves the process in the same way as atualizaDhAlterProcessoProdutivo but only clears
	 * XMLBPMN; it neither changes DHALTER nor raises a client event.
	 */
	public void despublicacaoProcessoProdutivo(DynamicVO vo) throws Exception {
		BigDecimal chave;
		if (vo.containsProperty("IDPROC")) {
			chave = vo.asBigDecimal("IDPROC");
		} else {
			DynamicVO elementoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo",
					new Object[] { vo.asBigDecimal("IDEFX") });
			chave = elementoVO.asBigDecimal("IDPROC");
		}

		PersistentLocalEntity processoEntity = dwfFacade.findEntityByPrimaryKey("ProcessoProdutivo",
				new Object[] { chave });
		DynamicVO processoVO = (DynamicVO) processoEntity.getValueObject();
		processoVO.setProperty("XMLBPMN", null);
		processoEntity.setValueObject((EntityVO) processoVO);
	}

}
