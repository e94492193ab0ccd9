/*
 * Builds an XML tree of the raw materials of a production process and keeps the records that link
 * a finished product to its intermediate products (PIs). A hierarchy build starts in the public
 * buildHierarquia, which opens a session, prepares two shared queries and hands off to the private
 * buildHierarquia. That method and buildHierarquiaPI call each other: each runs its query, appends
 * one registro per row, looks up a process for every non-"R" row, and then expands those PIs under
 * their own registro element. A node graph keyed by product and control is shared across the
 * recursion and topologically sorted to reject cyclic PI dependencies. incluirPI, atualizarPI and
 * excluirPI create or remove ProdutoIntermediarioProcesso rows as raw-material lines change.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.lancamento.ProcessoNaoEncontradoException;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TopologicalSorter;
import com.meldaria.util.TopologicalSorter.Node;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jdom.Element;

/**
 * Both query fields belong to the instance and are replaced on each public buildHierarquia call,
 * then released in its finally, so two hierarchy builds running at once on one instance would
 * share and free the same query objects.
 */
public class MateriasPrimasHelper {

	/**
	 * Set only by getInstance; it supplies JDBC sessions and the entity lookups, creates and
	 * removes used by every method here.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Query for the rows of a process at the top of the recursion and after each PI-to-process
	 * step; it stays null until inicializaQueryMateriasPrimas runs.
	 */
	private NativeSql queMateriasPrimas;
	private NativeSql queMateriasPrimasPI;

	public static MateriasPrimasHelper getInstance() throws Exception {
		MateriasPrimasHelper helper = new MateriasPrimasHelper();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	private MateriasPrimasHelper() {
	}

	/**
	 * Prepares both queries for one build: "N" rows are always selected and "R" rows are added
	 * only for a disassembly process. For example, a process with PROCDESMONTE true gets an IN
	 * clause over the values N and R, and any other process gets one over N alone.
	 */
	private void inicializaQueryMateriasPrimas(JdbcWrapper jdbc, boolean processoDesmonte) {
		try {
			this.queMateriasPrimas = new NativeSql(jdbc, MateriasPrimasHelper.class,
					"ProcessoProdutivo_queMateriasPrimas.sql");
			// Statement reuse matters here because each query runs again with new parameters at
			// every recursion level.
			this.queMateriasPrimas.setReuseStatements(true);
			this.queMateriasPrimasPI = new NativeSql(jdbc, MateriasPrimasHelper.class,
					"ProcessoProdutivo_queMateriasPrimasPI.sql");
			this.queMateriasPrimasPI.setReuseStatements(true);
			Collection<String> tiposUsoMP = new ArrayList<String>();
			tiposUsoMP.add("N");
			if (processoDesmonte) {
				tiposUsoMP.add("R");
			}
			this.queMateriasPrimas.removeSQLComment("TIPOS_USO_MP");
			StringUtils.replaceString("${tiposUsoMp}",
					SQLUtils.buildINClauseByValues("LMP.TIPOUSOMP", tiposUsoMP, 1000, true),
					this.queMateriasPrimas.getSqlBuf(), false);
			this.queMateriasPrimasPI.removeSQLComment("TIPOS_USO_MP");
			StringUtils.replaceString("${tiposUsoMp}",
					SQLUtils.buildINClauseByValues("LMP.TIPOUSOMP", tiposUsoMP, 1000, true),
					this.queMateriasPrimasPI.getSqlBuf(), false);
		} catch (Exception e) {
			// Any failure while loading or editing the SQL surfaces unchecked, and the caller's
			// finally still releases whatever was built.
			throw new IllegalStateException(e);
		}
	}

	private void releaseQueryMateriasPrimas() {
		NativeSql.releaseResources(this.queMateriasPrimas);
		NativeSql.releaseResources(this.queMateriasPrimasPI);
	}

	/**
	 * Entry point of a build; the recursion always starts at level 1, with no parent node and no
	 * flow element, and the returned registros element is the root of the tree.
	 */
	public Element buildHierarquia(BigDecimal idProc, BigDecimal codProdPA, String controlePA, BigDecimal qtdLote,
			int nivel) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			DynamicVO processoProdutivoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idProc });
			// The PROCDESMONTE flag of the root process decides the usage-type filter for the
			// whole tree, PI levels included.
			this.inicializaQueryMateriasPrimas(jdbc, processoProdutivoVO.asBoolean("PROCDESMONTE"));
			Element registrosElem = new Element("registros");
			// One map serves the whole recursion, so a PI product/control pair gets a single node
			// and is expanded only once while the map holds it.
			Map<ProdutoControle, Node> pisNodes = new LinkedHashMap<ProdutoControle, Node>();
			buildHierarquia(jdbc, registrosElem, idProc, codProdPA, controlePA, qtdLote, null, 1, null, pisNodes);
			return registrosElem;
		} finally {
			// The queries are released before the session that created them is closed.
			this.releaseQueryMateriasPrimas();
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Emits one registro per query row into registrosElem, which is the root at level 1 and the
	 * parent's registro element deeper down, so the XML nesting follows the PI structure. PIs are
	 * expanded only after the row loop ends.
	 */
	private void buildHierarquia(JdbcWrapper jdbc, Element registrosElem, BigDecimal idProc, BigDecimal codProdPA,
			String controlePA, BigDecimal qtdLote, BigDecimal idEfx, int nivel, Node paiNode,
			Map<ProdutoControle, Node> pisNodes) throws Exception {
		ResultSet rsMateriasPrimas = null;
		try {
			DynamicVO processoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idProc });
			// The PI lookup reuses this process's type, so PIs under a disassembly process are
			// matched to disassembly processes.
			TipoProcesso tipoProcesso = processoVO.asBoolean("PROCDESMONTE") ? TipoProcesso.DESMONTE
					: TipoProcesso.PRODUCAO;
			this.queMateriasPrimas.setNamedParameter("IDPROC", idProc);
			this.queMateriasPrimas.setNamedParameter("CODPRODPA", codProdPA);
			this.queMateriasPrimas.setNamedParameter("CONTROLEPA", controlePA);
			this.queMateriasPrimas.setNamedParameter("QTDLOTE", qtdLote);
			rsMateriasPrimas = this.queMateriasPrimas.executeQuery();
			Collection<InfoPI> listaPIs = new ArrayList<InfoPI>();
			while (rsMateriasPrimas.next()) {
				Element registroElem = new Element("registro");
				// A null CODPRODMP becomes zero, while QTDPORLOTE is kept as returned, null
				// included.
				BigDecimal codProdMP = BigDecimalUtil.getValueOrZero(rsMateriasPrimas.getBigDecimal("CODPRODMP"));
				String controleMP = rsMateriasPrimas.getString("CONTROLEMP");
				BigDecimal qtdLoteMP = rsMateriasPrimas.getBigDecimal("QTDPORLOTE");
				BigDecimal qtdUnidadeMP = BigDecimalUtil
						.getValueOrZero(rsMateriasPrimas.getBigDecimal("QTDUNIDADE"));
				XMLUtils.setAttibuteValue(registroElem, "CODPROD", codProdMP);
				XMLUtils.setAttibuteValue(registroElem, "DESCRPROD", rsMateriasPrimas.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(registroElem, "REFERENCIA", rsMateriasPrimas.getString("REFERENCIA"));
				XMLUtils.setAttibuteValue(registroElem, "CONTROLE", controleMP);
				XMLUtils.setAttibuteValue(registroElem, "QTDUNIDADE", qtdUnidadeMP);
				XMLUtils.setAttibuteValue(registroElem, "QTDPORLOTE", qtdLoteMP);
				XMLUtils.setAttibuteValue(registroElem, "CODVOL", rsMateriasPrimas.getString("CODVOL"));
				XMLUtils.setAttibuteValue(registroElem, "GERAREQUISICAO",
						rsMateriasPrimas.getString("GERAREQUISICAO"));
				XMLUtils.setAttibuteValue(registroElem, "CODLOCALORIG",
						rsMateriasPrimas.getBigDecimal("CODLOCALORIG"));
				XMLUtils.setAttibuteValue(registroElem, "DESCRLOCAL", rsMateriasPrimas.getString("DESCRLOCAL"));
				XMLUtils.setAttibuteValue(registroElem, "NIVEL", String.valueOf(nivel));
				// DECQTD falls back to 2 when the row has none.
				XMLUtils.setAttibuteValue(registroElem, "DECQTD",
						(rsMateriasPrimas.getBigDecimal("DECQTD") != null) ? rsMateriasPrimas.getBigDecimal("DECQTD")
								: BigDecimal.valueOf(2L));
				String tipoUsoMP = rsMateriasPrimas.getString("TIPOUSOMP");
				// Rows with usage type "R" are listed but never treated as PIs; a non-"R" row is
				// expanded only when buscaProcessoPI finds a process for it.
				if (!"R".equals(tipoUsoMP)) {
					BigDecimal idProcPI = buscaProcessoPI(codProdMP, controleMP, tipoProcesso);
					if (idProcPI != null) {
						InfoPI infoPI = new InfoPI();
						infoPI.codProd = codProdMP;
						infoPI.controle = controleMP;
						infoPI.idProc = idProcPI;
						infoPI.qtdLote = qtdLoteMP;
						infoPI.qtdUnidade = qtdUnidadeMP;
						infoPI.parentElem = registroElem;
						// Row data is copied into InfoPI because the result set is closed before
						// any expansion.
						infoPI.idEfx = rsMateriasPrimas.getBigDecimal("IDEFX");
						listaPIs.add(infoPI);
					}
				}
				registrosElem.addContent(registroElem);
			}
			// Closed before recursing: the nested buildHierarquiaPI calls back into
			// buildHierarquia, which runs this same shared queMateriasPrimas again.
			JdbcUtils.closeResultSet(rsMateriasPrimas);
			if (listaPIs.size() > 0) {
				for (InfoPI infoPI : listaPIs) {
					// The parent node is created only when at least one PI exists, and it is keyed
					// by the parent's own product and control.
					if (paiNode == null) {
						ProdutoControle produtoControlePai = new ProdutoControle(codProdPA, controlePA);
						paiNode = new Node(buildDescricaoNode(produtoControlePai, idProc, nivel));
						pisNodes.put(produtoControlePai, paiNode);
					}
					ProdutoControle produtoControleFilho = new ProdutoControle(infoPI.codProd, infoPI.controle);
					// A node that already exists is not expanded again; it only gains an edge, and
					// its registro element gets no child rows. This is what makes the recursion
					// stop when PIs refer back to each other.
					Node filhoNode = pisNodes.get(produtoControleFilho);
					if (filhoNode == null) {
						// The child's node name uses the current level, and its process code comes
						// from the PI's process.
						filhoNode = new Node(buildDescricaoNode(produtoControleFilho, infoPI.idProc, nivel));
						pisNodes.put(produtoControleFilho, filhoNode);
						buildHierarquiaPI(jdbc, infoPI.parentElem, infoPI.idProc, infoPI.codProd, infoPI.controle,
								infoPI.qtdUnidade, infoPI.qtdLote, infoPI.idEfx, nivel + 1, filhoNode, pisNodes);
					}
					paiNode.addEdge(filhoNode);
					// After each top-level PI, the graph built so far is sorted. For example, if
					// root A uses PI B and B's process lists a raw material whose key matches A's,
					// then B's expansion adds B->A to A->B and the sorter reports a cycle. The map
					// is then cleared, so every top-level PI is checked on its own and a PI shared
					// by two of them is expanded once for each.
					if (nivel == 1) {
						TopologicalSorter sorter = new TopologicalSorter();
						sorter.doTopologicalSort(pisNodes.values());
						TopologicalSorter.Edge cycleSource = sorter.getDetectedCycleSource();
						if (cycleSource != null) {
							// The message names both ends of the cycle using buildDescricaoNode
							// output, i.e. product/control plus process code.
							throw new Exception("Foi detectada uma dependência cíclica entre o PI "
									+ cycleSource.from.name + " e o PI " + cycleSource.to.name + ".");
						}
						paiNode = null;
						pisNodes.clear();
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsMateriasPrimas);
		}
	}

	/**
	 * Same row handling as buildHierarquia, but it runs the PI query, which also receives the
	 * parent row's unit quantity. Its expansions go back to buildHierarquia with the PI's process,
	 * so levels alternate between the two queries. It is reached only from buildHierarquia with a
	 * level of 2 or more.
	 */
	private void buildHierarquiaPI(JdbcWrapper jdbc, Element registrosElem, BigDecimal idProc, BigDecimal codProdPA,
			String controlePA, BigDecimal qtdUnidade, BigDecimal qtdLote, BigDecimal idEfx, int nivel, Node paiNode,
			Map<ProdutoControle, Node> pisNodes) throws Exception {
		ResultSet rsMateriasPrimas = null;
		try {
			DynamicVO processoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idProc });
			TipoProcesso tipoProcesso = processoVO.asBoolean("PROCDESMONTE") ? TipoProcesso.DESMONTE
					: TipoProcesso.PRODUCAO;
			this.queMateriasPrimasPI.setNamedParameter("IDPROC", idProc);
			this.queMateriasPrimasPI.setNamedParameter("CODPRODPA", codProdPA);
			this.queMateriasPrimasPI.setNamedParameter("CONTROLEPA", controlePA);
			this.queMateriasPrimasPI.setNamedParameter("QTDLOTE", qtdLote);
			// QTDUNIDADE comes from the raw-material row that led to this PI. The top-level query
			// takes no such parameter.
			this.queMateriasPrimasPI.setNamedParameter("QTDUNIDADE", qtdUnidade);
			rsMateriasPrimas = this.queMateriasPrimasPI.executeQuery();
			Collection<InfoPI> listaPIs = new ArrayList<InfoPI>();
			while (rsMateriasPrimas.next()) {
				Element registroElem = new Element("registro");
				BigDecimal codProdMP = BigDecimalUtil.getValueOrZero(rsMateriasPrimas.getBigDecimal("CODPRODMP"));
				String controleMP = rsMateriasPrimas.getString("CONTROLEMP");
				BigDecimal qtdLoteMP = rsMateriasPrimas.getBigDecimal("QTDPORLOTE");
				BigDecimal qtdUnidadeMP = BigDecimalUtil
						.getValueOrZero(rsMateriasPrimas.getBigDecimal("QTDUNIDADE"));
				XMLUtils.setAttibuteValue(registroElem, "CODPROD", codProdMP);
				XMLUtils.setAttibuteValue(registroElem, "DESCRPROD", rsMateriasPrimas.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(registroElem, "REFERENCIA", rsMateriasPrimas.getString("REFERENCIA"));
				XMLUtils.setAttibuteValue(registroElem, "CONTROLE", controleMP);
				XMLUtils.setAttibuteValue(registroElem, "QTDUNIDADE", qtdUnidadeMP);
				XMLUtils.setAttibuteValue(registroElem, "QTDPORLOTE", qtdLoteMP);
				XMLUtils.setAttibuteValue(registroElem, "CODVOL", rsMateriasPrimas.getString("CODVOL"));
				XMLUtils.setAttibuteValue(registroElem, "GERAREQUISICAO",
						rsMateriasPrimas.getString("GERAREQUISICAO"));
				XMLUtils.setAttibuteValue(registroElem, "CODLOCALORIG",
						rsMateriasPrimas.getBigDecimal("CODLOCALORIG"));
				XMLUtils.setAttibuteValue(registroElem, "DESCRLOCAL", rsMateriasPrimas.getString("DESCRLOCAL"));
				XMLUtils.setAttibuteValue(registroElem, "NIVEL", String.valueOf(nivel));
				XMLUtils.setAttibuteValue(registroElem, "DECQTD",
						(rsMateriasPrimas.getBigDecimal("DECQTD") != null) ? rsMateriasPrimas.getBigDecimal("DECQTD")
								: BigDecimal.valueOf(2L));
				String tipoUsoMP = rsMateriasPrimas.getString("TIPOUSOMP");
				if (!"R".equals(tipoUsoMP)) {
					BigDecimal idProcPI = buscaProcessoPI(codProdMP, controleMP, tipoProcesso);
					if (idProcPI != null) {
						InfoPI infoPI = new InfoPI();
						infoPI.codProd = codProdMP;
						infoPI.controle = controleMP;
						infoPI.idProc = idProcPI;
						infoPI.qtdLote = qtdLoteMP;
						infoPI.qtdUnidade = qtdUnidadeMP;
						infoPI.parentElem = registroElem;
						infoPI.idEfx = rsMateriasPrimas.getBigDecimal("IDEFX");
						listaPIs.add(infoPI);
					}
				}
				registrosElem.addContent(registroElem);
			}
			// Closed before recursing because the nested buildHierarquia may lead back to this
			// same shared PI query.
			JdbcUtils.closeResultSet(rsMateriasPrimas);
			if (listaPIs.size() > 0) {
				for (InfoPI infoPI : listaPIs) {
					if (paiNode == null) {
						ProdutoControle produtoControlePai = new ProdutoControle(codProdPA, controlePA);
						paiNode = new Node(buildDescricaoNode(produtoControlePai, idProc, nivel));
						pisNodes.put(produtoControlePai, paiNode);
					}
					ProdutoControle produtoControleFilho = new ProdutoControle(infoPI.codProd, infoPI.controle);
					Node filhoNode = pisNodes.get(produtoControleFilho);
					if (filhoNode == null) {
						filhoNode = new Node(buildDescricaoNode(produtoControleFilho, infoPI.idProc, nivel));
						pisNodes.put(produtoControleFilho, filhoNode);
						// A PI's expansion passes only its lot quantity. The unit quantity is
						// dropped here, matching the top-level query's parameters.
						buildHierarquia(jdbc, infoPI.parentElem, infoPI.idProc, infoPI.codProd, infoPI.controle,
								infoPI.qtdLote, infoPI.idEfx, nivel + 1, filhoNode, pisNodes);
					}
					paiNode.addEdge(filhoNode);
					if (nivel == 1) {
						TopologicalSorter sorter = new TopologicalSorter();
						sorter.doTopologicalSort(pisNodes.values());
						TopologicalSorter.Edge cycleSource = sorter.getDetectedCycleSource();
						if (cycleSource != null) {
							throw new Exception("Foi detectada uma dependência cíclica entre o PI "
									+ cycleSource.from.name + " e o PI " + cycleSource.to.name + ".");
						}
						paiNode = null;
						pisNodes.clear();
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsMateriasPrimas);
		}
	}

	/**
	 * The node label is the product/control text followed by the process code CODPRC. It
	 * identifies nodes in the cycle error message.
	 */
	private String buildDescricaoNode(ProdutoControle produtoControle, BigDecimal idProc, int nivel) throws Exception {
		DynamicVO processoSeqVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idProc });
		return produtoControle + " Cód.Processo " + processoSeqVO.asBigDecimal("CODPRC") + "";
	}

	/**
	 * Returns null when the selector throws ProcessoNaoEncontradoException, which leaves the row
	 * unexpanded. It is called once per non-"R" row, and each call opens and closes its own
	 * session.
	 */
	private BigDecimal buscaProcessoPI(BigDecimal codProdPI, String controlePI, TipoProcesso tipoProcesso)
			throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			BigDecimal processo = null;
			SeletorProcessoProdutivo seletorProcesso = new SeletorProcessoProdutivo(jdbc);
			try {
				processo = seletorProcesso.getProcessoParaProduto(new ProdutoControle(codProdPI, controlePI), null,
						tipoProcesso);
			} catch (ProcessoNaoEncontradoException ignored) {
			}
			return processo;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Carries one PI row from the query loop to the recursion, including the registro element that
	 * will receive the PI's own rows.
	 */
	private static class InfoPI {
		public BigDecimal idEfx;
		private BigDecimal idProc;
		private BigDecimal qtdUnidade;
		private BigDecimal qtdLote;
		private BigDecimal codProd;
		private String controle;
		private Element parentElem;

		private InfoPI() {
		}
	}

	/**
	 * Equality covers piPai, idProc, codProd, controle and idEfx, so the same PI under two parents
	 * counts as two entries. hashCode and equals walk up the piPai chain.
	 */
	private static class InfoPIProcessado {
		private InfoPIProcessado piPai;
		public BigDecimal idEfx;
		private BigDecimal idProc;
		private BigDecimal codProd;
		private String controle;

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 31).append(this.piPai).append(this.idProc).append(this.codProd)
					.append(this.controle).append(this.idEfx).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// The instanceof test comes first, so a null argument yields false.
			if (!(obj instanceof InfoPIProcessado)) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			InfoPIProcessado rhs = (InfoPIProcessado) obj;
			return ((new EqualsBuilder().append(this.piPai, rhs.piPai).append(this.idProc, rhs.idProc)).append(
					this.codProd, rhs.codProd)).append(this.controle, rhs.controle).append(this.idEfx, rhs.idEfx)
					.isEquals();
		}

		@Override
		public String toString() {
			// idEfx is left out of the text even though equality uses it.
			return "InfoPIProcessado [piPai=" + this.piPai + ", idProc=" + this.idProc + ", codProd=" + this.codProd
					+ ", controle=" + this.controle + "]";
		}

		private InfoPIProcessado() {
		}
	}

	/**
	 * Always looks up a production-type process for the raw material, whatever the owning
	 * process's type. Without one, nothing is written. Otherwise it makes sure a
	 * ProdutoIntermediarioProcesso row exists, keyed by the flow element's process, PA product,
	 * trimmed PA control, MP product and trimmed MP control.
	 */
	public void incluirPI(JdbcWrapper jdbc, DynamicVO mpVO) throws Exception {
		SeletorProcessoProdutivo seletorProcesso = new SeletorProcessoProdutivo(jdbc);
		ProdutoControle produto = new ProdutoControle(mpVO.asBigDecimal("CODPRODMP"), mpVO.asString("CONTROLEMP"));
		BigDecimal idProcPI = null;
		try {
			idProcPI = seletorProcesso.getProcessoParaProduto(produto, null, TipoProcesso.PRODUCAO);
		} catch (ProcessoNaoEncontradoException processoNaoEncontradoException) {
		}
		if (idProcPI != null) {
			// IDEFX leads to the flow element, and that element's IDPROC is the process the link
			// is recorded under.
			DynamicVO elementoFluxoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo",
					new Object[] { mpVO.asBigDecimal("IDEFX") });
			// The lookup acts only as an existence test. When the row already exists it is left
			// untouched, so repeated calls add no duplicates.
			try {
				this.dwfFacade.findEntityByPrimaryKeyAsVO("ProdutoIntermediarioProcesso", new Object[] {
						elementoFluxoVO.asBigDecimal("IDPROC"), mpVO.asBigDecimal("CODPRODPA"),
						ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEPA")),
						mpVO.asBigDecimal("CODPRODMP"), ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEMP"))
				});
			} catch (FinderException ex) {
				// The record starts from the entity's default value object, and only the five key
				// fields are filled, with both controls trimmed the same way as in the lookup.
				DynamicVO piProcessoVO = (DynamicVO) this.dwfFacade
						.getDefaultValueObjectInstance("ProdutoIntermediarioProcesso");
				piProcessoVO.setProperty("IDPROC", elementoFluxoVO.asBigDecimal("IDPROC"));
				piProcessoVO.setProperty("CODPRODPA", mpVO.asBigDecimal("CODPRODPA"));
				piProcessoVO.setProperty("CONTROLEPA",
						ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEPA")));
				piProcessoVO.setProperty("CODPRODPI", mpVO.asBigDecimal("CODPRODMP"));
				piProcessoVO.setProperty("CONTROLEPI",
						ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEMP")));
				this.dwfFacade.createEntity("ProdutoIntermediarioProcesso", (EntityVO) piProcessoVO);
			}
		}
	}

	/**
	 * Removes the link for the old values only when the count for them is exactly 1. A missing
	 * record is ignored. It then runs incluirPI with the new values, which re-creates the link
	 * when the new raw material still resolves to a process.
	 */
	public void atualizarPI(JdbcWrapper jdbc, DynamicVO mpVOOld, DynamicVO mpVONew) throws Exception {
		DynamicVO elementoFluxoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo",
				new Object[] { mpVOOld.asBigDecimal("IDEFX") });
		// The count uses the process of the old flow element, so the record removed is the one
		// keyed by the old values.
		if (quantidadeVinculosMPparaPI(elementoFluxoVO.asBigDecimal("IDPROC"), mpVOOld) == 1) {
			try {
				PersistentLocalEntity produtosIntermediariosEntity = this.dwfFacade.findEntityByPrimaryKey(
						"ProdutoIntermediarioProcesso",
						new Object[] { elementoFluxoVO.asBigDecimal("IDPROC"), mpVOOld.asBigDecimal("CODPRODPA"),
								ComercialUtils.trimControleEstoque(mpVOOld.asString("CONTROLEPA")),
								mpVOOld.asBigDecimal("CODPRODMP"),
								ComercialUtils.trimControleEstoque(mpVOOld.asString("CONTROLEMP")) });
				produtosIntermediariosEntity.remove();
			} catch (FinderException ignored) {
			}
		}
		incluirPI(jdbc, mpVONew);
	}

	/**
	 * Removes the link only when the count for this line's values is 0. Any other count leaves the
	 * record in place, and a record that is already gone is ignored.
	 */
	public void excluirPI(DynamicVO mpVO) throws Exception {
		DynamicVO elementoFluxoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo",
				new Object[] { mpVO.asBigDecimal("IDEFX") });
		if (quantidadeVinculosMPparaPI(elementoFluxoVO.asBigDecimal("IDPROC"), mpVO) == 0) {
			try {
				PersistentLocalEntity produtosIntermediariosEntity = this.dwfFacade.findEntityByPrimaryKey(
						"ProdutoIntermediarioProcesso",
						new Object[] { elementoFluxoVO.asBigDecimal("IDPROC"), mpVO.asBigDecimal("CODPRODPA"),
								ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEPA")),
								mpVO.asBigDecimal("CODPRODMP"),
								ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEMP")) });
				produtosIntermediariosEntity.remove();
			} catch (FinderException ignored) {
			}
		}
	}

	/**
	 * Returns the integer in the first column of the query's first row, or 0 when no row comes
	 * back. The query and its result set are freed on every path.
	 */
	private int quantidadeVinculosMPparaPI(BigDecimal idProc, DynamicVO mpVO) throws Exception {
		NativeSql queBuscaMPPI = null;
		ResultSet rset = null;
		try {
			queBuscaMPPI = new NativeSql(this.dwfFacade.getJdbcWrapper(), getClass(),
					"MateriasPrimasHelper_queBuscaMPPI.sql");
			queBuscaMPPI.setNamedParameter("CODPRODPA", mpVO.asBigDecimal("CODPRODPA"));
			queBuscaMPPI.setNamedParameter("CODPRODPI", mpVO.asBigDecimal("CODPRODMP"));
			// Both controls are trimmed here exactly as in the entity keys, so the count matches
			// the keys that incluirPI writes.
			queBuscaMPPI.setNamedParameter("CONTROLEPA",
					ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEPA")));
			queBuscaMPPI.setNamedParameter("CONTROLEPI",
					ComercialUtils.trimControleEstoque(mpVO.asString("CONTROLEMP")));
			queBuscaMPPI.setNamedParameter("IDPROC", idProc);
			rset = queBuscaMPPI.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			return rset.getInt(1);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queBuscaMPPI);
		}
	}
}
