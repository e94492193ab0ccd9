/*
 * Service methods for production orders: each reads an XML request body from the ServiceContext,
 * acts on the orders and, for the queries, writes XML rows into the response body. Every public
 * method opens a JapeSession, and the writing methods also open a JdbcWrapper session from the DWF
 * facade; both are closed in finally, the JDBC session before the JapeSession. Methods that act on
 * a list of orders read it through getOrdens, and the read-only screens share consultar, which
 * binds name/value pairs and returns the rows under a root and row element. STATUSPROC checks
 * decide whether an order may be started, resumed, suspended, cancelled or have its product
 * replaced. The only state is the container's SessionContext, which the writing methods pass to
 * SPBeanUtils.throwExceptionRollingBack on failure.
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
import br.com.meldaria.mgeprod.model.helper.EdicaoLoteHelper;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducao;
import br.com.meldaria.mgeprod.model.helper.OrdemProducaoHelper;
import br.com.meldaria.mgeprod.model.helper.RedimensionamentoLoteHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Ordens de produção (instâncias de processo, TPRIPROC): início, suspensão, cancelamento e prioridade das ordens,
 * consultas da tela de ordens e alterações de produto, lote e dependências. As ordens chegam em
 * &lt;ordens&gt;&lt;ordem IDIPROC="..."/&gt;&lt;/ordens&gt;; os demais pedidos em &lt;params .../&gt;.
 */
public class OrdemProducaoSPBean implements SessionBean {

	/**
	 * Assigned only by setSessionContext and handed to throwExceptionRollingBack by every writing
	 * method; it stays null until the container calls that setter.
	 */
	private SessionContext context;

	/** &lt;ordens&gt;&lt;ordem INDEX IDIPROC/&gt;&lt;/ordens&gt;: as ordens recebem as prioridades na ordem de INDEX. */
	public void salvarPrioridades(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			// The whole <ordens> element goes to the helper unchanged; no IDIPROC is read here, so
			// unlike the methods using getOrdens an empty list is not rejected by this method.
			hnd = JapeSession.open();
			OrdemProducaoHelper.getInstance().reordenarPrioridades(XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordens"));
		} catch (Exception e) {
			// Any failure, including a missing <ordens> child, is passed with the bean's context
			// to the rollback helper; the finally block still closes the session.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inicia as ordens criadas (ou ainda não iniciadas no planejamento): o processo roda no motor de fluxo. Uma ordem
	 * suspensa que já roda volta a ficar em andamento.
	 */
	public void inicializarOrdens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The JDBC session is opened before ControleProcessoHelper is built on the same
			// wrapper, and it is closed in finally ahead of the JapeSession.
			jdbc.openSession();
			ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);

			// Counts orders that were either resumed or started; since every other case throws, a
			// normal return reports the number of <ordem> entries in the request.
			int qtdIniciadas = 0;
			for (BigDecimal idiproc : getOrdens(ctx)) {
				DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
				String status = ordemVO.asString("STATUSPROC");
				// A suspended order that already has an IDWFLOW has a flow running, so only its
				// status goes back to "A" and no second flow is started.
				if ("S".equals(status) && ordemVO.asString("IDWFLOW") != null) {
					cph.atualizaStatusProcesso(idiproc, "A");
				} else if (Arrays.asList("R", "S", "AP", "P", "P2").contains(status) && ordemVO.asString("IDWFLOW") == null) {
					cph.iniciaOrdemDeProducao(idiproc);
				} else {
					// Any other case, such as status A, or R with an IDWFLOW already set, stops
					// the whole request at that order, and orders handled earlier in the loop go
					// through the same exception path.
					throw new Exception("A Ordem de Produção " + idiproc + " não pode ser iniciada: ela já foi iniciada, finalizada ou cancelada (situação " + status + ").");
				}
				qtdIniciadas++;
			}

			// Reply is <ordensIniciadas><quantidade>n</quantidade></ordensIniciadas> appended to
			// the response body.
			Element root = new Element("ordensIniciadas");
			XMLUtils.addContentElement(root, "quantidade", qtdIniciadas);
			ctx.getBodyElement().addContent(root);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancela as ordens. &lt;ordens&gt; pode trazer &lt;clientEventParams deleteNotaConfirmada="true"/&gt;, lido pelo
	 * cancelamento; os centros de trabalho das ordens são liberados.
	 */
	public void cancelarOrdens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The property is set before the loop, so it is present in the session during every
			// cancellation made in this request.
			JapeSession.putProperty("br.com.meldaria.mgeprod.libera.wc", Boolean.TRUE);
			ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);

			for (BigDecimal idiproc : getOrdens(ctx)) {
				DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
				String status = ordemVO.asString("STATUSPROC");
				// Only C and F are refused; every other status, including suspended or never
				// started, goes to the helper together with the whole ServiceContext, which is how
				// the clientEventParams in the request reach the cancellation.
				if ("C".equals(status) || "F".equals(status)) {
					throw new Exception("A Ordem de Produção " + idiproc + " não pode ser cancelada, pois já está " + ("C".equals(status) ? "cancelada." : "finalizada."));
				}
				cph.cancelarOrdemDeProducao(idiproc, ctx);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/** Suspende as ordens criadas ou em andamento; inicializarOrdens as retoma. */
	public void suspenderOrdens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);

			for (BigDecimal idiproc : getOrdens(ctx)) {
				DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
				String status = ordemVO.asString("STATUSPROC");
				// Only R and A pass; an order already in S is refused, so suspending twice fails
				// instead of being ignored.
				if (!"R".equals(status) && !"A".equals(status)) {
					throw new Exception("A Ordem de Produção " + idiproc + " não pode ser suspensa: só ordens Criadas ou Em andamento podem ser suspensas.");
				}
				// Same status update the resume path in inicializarOrdens uses, with "S" in place
				// of "A".
				cph.atualizaStatusProcesso(idiproc, "S");
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/** Produtos acabados do processo produtivo &lt;params idproc/&gt;. */
	public void getPAdeProcesso(ServiceContext ctx) throws MGEModelException {
		// Rows come from TPRLPA joined to TGFPRO for description, reference and unit; idproc is
		// the process id, not an order id.
		consultar(ctx, "produtos", "produto",
				"SELECT LPA.CODPRODPA, LPA.CONTROLEPA, PRO.DESCRPROD, PRO.REFERENCIA, PRO.CODVOL, LPA.TAMLOTEPAD FROM TPRLPA LPA"
				+ " INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LPA.CODPRODPA) WHERE LPA.IDPROC = :IDPROC ORDER BY LPA.CODPRODPA, LPA.CONTROLEPA",
				"IDPROC", XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "idproc"));
	}

	/** Amostras registradas para a ordem &lt;params idiproc/&gt;. */
	public void getAmostras(ServiceContext ctx) throws MGEModelException {
		// The LEFT JOIN keeps samples whose CODPROD has no product row, returning them with an
		// empty description.
		consultar(ctx, "amostras", "amostra",
				"SELECT RAM.NURAM, RAM.CODPROD, PRO.DESCRPROD, RAM.CONTROLE, RAM.CODTIPAMOSTRA, RAM.QTDAMOSTRA, RAM.STATUS, RAM.DHCOLETA, RAM.NUNOTA"
				+ " FROM TGFRAM RAM LEFT JOIN TGFPRO PRO ON (PRO.CODPROD = RAM.CODPROD) WHERE RAM.IDIPROC = :IDIPROC ORDER BY RAM.NURAM",
				"IDIPROC", XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "idiproc"));
	}

	/** Quantidade do produto e lote &lt;params codprod controle/&gt; em notas de produção. */
	public void getSomaNotasProducao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// The SQL text is a resource loaded relative to LancadorOrdemDeProducao; only the
			// first column of the first row is read from it.
			sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), LancadorOrdemDeProducao.class, "LancadorOrdemDeProducao_queSomaNotasProducao.sql");
			sql.setNamedParameter("CODPROD", XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprod"));
			// controle is optional and is normalised with trimControleEstoque, as in the other
			// methods, before it is bound.
			sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controle")));
			ResultSet rs = sql.executeQuery();
			// Both no row and a null sum give zero, so the reply always carries a number.
			BigDecimal soma = rs.next() ? BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)) : BigDecimal.ZERO;
			rs.close();
			XMLUtils.addContentElement(ctx.getBodyElement(), "somaNotasProducao", soma);
		} catch (Exception e) {
			// Read-only, so failures go to MGEModelException.throwMe rather than to the rollback
			// helper used by the writing methods.
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Troca o produto acabado &lt;params idiproc codprodpa controlepa&gt; da ordem pelo produto acabado
	 * (codprodpanovo, controlepanovo) do mesmo processo, levando quantidade, lote, apontamentos, repositórios,
	 * dependências e séries.
	 */
	public void substituirProduto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idiproc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idiproc");
			BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprodpa");
			String controlePA = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controlepa"));
			BigDecimal codProdNovo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprodpanovo");
			String controleNovo = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controlepanovo"));

			DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
			// Both reads use the same VO; any status other than R or A, for example S, refuses the
			// change before anything is written.
			if (!"R".equals(ordemVO.asString("STATUSPROC")) && !"A".equals(ordemVO.asString("STATUSPROC"))) {
				throw new Exception("Para substituir o produto a Ordem de Produção deve estar Criada ou Em andamento.");
			}
			// Loading the old row first makes an unknown (idiproc, codprodpa, controlepa) fail
			// before the checks and writes below.
			PersistentLocalEntity paEntity = dwfFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir", idiproc, codProdPA, controlePA);
			// The new product must be a finished product of the order's process, looked up by
			// (IDPROC, product, control) in ProdutoAcabado.
			if (dwfFacade.getDAOInstance("ProdutoAcabado").findByPK(new Object[] { ordemVO.asBigDecimal("IDPROC"), codProdNovo, controleNovo }) == null) {
				throw new Exception("O produto " + codProdNovo + " não é produto acabado do processo produtivo da Ordem " + idiproc + ".");
			}
			// Refusing a key that is already in the order keeps the createEntity below from
			// meeting an existing row with the same key.
			if (dwfFacade.getDAOInstance("ProdutoAcabadoAProduzir").findByPK(new Object[] { idiproc, codProdNovo, controleNovo }) != null) {
				throw new Exception("O produto " + codProdNovo + " já está na Ordem " + idiproc + ".");
			}

			// The clone carries the old row's other fields such as quantity, lot and dates; only
			// the two key fields are replaced before the new row is created and the old one
			// removed.
			DynamicVO paNovoVO = paEntity.getValueObject().buildClone();
			paNovoVO.clearReferences();
			paNovoVO.setProperty("CODPRODPA", codProdNovo);
			paNovoVO.setProperty("CONTROLEPA", controleNovo);
			dwfFacade.createEntity("ProdutoAcabadoAProduzir", (EntityVO) paNovoVO);
			paEntity.remove();

			// Os apontamentos do produto passam ao novo produto sem as regras de alteração de apontamento.
			JapeSession.putProperty("substituicao.produto.pa", Boolean.TRUE);
			// The flag is reset to FALSE in finally, so a failing update does not leave it set for
			// the rest of the session.
			try {
				// The EXISTS limits the search to apontamentos whose activity (TPRIATV) belongs to
				// this order, since the same product and control can appear in other orders.
				FinderWrapper finderApontamentos = new FinderWrapper("ApontamentoPA", "this.CODPRODPA = ? AND this.CONTROLEPA = ? AND EXISTS (SELECT 1 FROM TPRAPO APO"
						+ " INNER JOIN TPRIATV IATV ON (IATV.IDIATV = APO.IDIATV) WHERE APO.NUAPO = this.NUAPO AND IATV.IDIPROC = ?)", new Object[] { codProdPA, controlePA, idiproc });
				for (PersistentLocalEntity apontamentoEntity : dwfFacade.findByDynamicFinder(finderApontamentos)) {
					DynamicVO apontamentoVO = apontamentoEntity.getValueObject();
					apontamentoVO.setProperty("CODPRODPA", codProdNovo);
					apontamentoVO.setProperty("CONTROLEPA", controleNovo);
					apontamentoEntity.setValueObject((EntityVO) apontamentoVO);
				}
			} finally {
				JapeSession.putProperty("substituicao.produto.pa", Boolean.FALSE);
			}

			// Raw updates carry the remaining tables; TPRIDEP is changed twice, once where this
			// order consumes (IDIPROCPA) and once where it supplies (IDIPROCPI), and TPRSERPA
			// matches on product only, with no control column.
			String[] atualizacoes = {
				"UPDATE TPRMER SET CODPRODPA = :CODPRODNOVO, CONTROLEPA = :CONTROLENOVO WHERE IDIPROC = :IDIPROC AND CODPRODPA = :CODPRODPA AND CONTROLEPA = :CONTROLEPA",
				"UPDATE TPRESR SET CODPRODPA = :CODPRODNOVO, CONTROLEPA = :CONTROLENOVO WHERE IDIPROC = :IDIPROC AND CODPRODPA = :CODPRODPA AND CONTROLEPA = :CONTROLEPA",
				"UPDATE TPRIDEP SET CODPRODPA = :CODPRODNOVO, CONTROLEPA = :CONTROLENOVO WHERE IDIPROCPA = :IDIPROC AND CODPRODPA = :CODPRODPA AND CONTROLEPA = :CONTROLEPA",
				"UPDATE TPRIDEP SET CODPRODPI = :CODPRODNOVO, CONTROLEPI = :CONTROLENOVO WHERE IDIPROCPI = :IDIPROC AND CODPRODPI = :CODPRODPA AND CONTROLEPI = :CONTROLEPA",
				"UPDATE TPRSERPA SET CODPRODPA = :CODPRODNOVO WHERE IDIPROC = :IDIPROC AND CODPRODPA = :CODPRODPA" };
			for (String atualizacao : atualizacoes) {
				// Each statement gets its own NativeSql, released in finally even when the update
				// throws; all five named parameters are set for every statement, including the
				// TPRSERPA one that uses three.
				NativeSql sql = new NativeSql(jdbc);
				try {
					sql.appendSql(atualizacao);
					sql.setNamedParameter("CODPRODNOVO", codProdNovo);
					sql.setNamedParameter("CONTROLENOVO", controleNovo);
					sql.setNamedParameter("IDIPROC", idiproc);
					sql.setNamedParameter("CODPRODPA", codProdPA);
					sql.setNamedParameter("CONTROLEPA", controlePA);
					sql.executeUpdate();
				} finally {
					NativeSql.releaseResources(sql);
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * &lt;params idiproc codprodpa controlepa tamanholote [perda="S"] [respostaRedimensionarSerie="S"]/&gt;: novo tamanho
	 * do lote do produto acabado (com perda, tamanholote é a quantidade perdida e só as ordens dependentes mudam).
	 * &lt;eventRedimensionarPA&gt; traz as respostas às perguntas já feitas sobre as ordens dependentes.
	 */
	public void redimensionarLote(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		RedimensionamentoLoteHelper helper = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idiproc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idiproc");
			DynamicVO ordemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);

			// The helper comes from getInstance and is configured through setters, so every setter
			// call must precede redimensionar; it is released in finally through the static
			// releaseResources.
			helper = RedimensionamentoLoteHelper.getInstance();
			helper.setIdProc(ordemVO.asBigDecimal("IDPROC"));
			helper.setRespostaRedimensionarSerie(XMLUtils.getAttributeAsBoolean(params, "respostaRedimensionarSerie"));
			// JDOM getChild returns null when <eventRedimensionarPA> is absent, so a first call
			// without earlier answers passes null.
			helper.setXmlEventRedimensionarPA(ctx.getRequestBody().getChild("eventRedimensionarPA"));
			// tamanholote and codprodpa are required; perda and respostaRedimensionarSerie are
			// read as booleans from optional attributes.
			helper.redimensionar(idiproc, XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprodpa"), ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controlepa")),
					XMLUtils.getRequiredAttributeAsBigDecimal(params, "tamanholote"), XMLUtils.getAttributeAsBoolean(params, "perda"));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			RedimensionamentoLoteHelper.releaseResources(helper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove as operações de estoque feitas pela produção: &lt;notas [deleteNotaConfirmada="S"]&gt;&lt;nota
	 * NUNOTA/&gt;&lt;/notas&gt;. A nota é excluída (a confirmada devolve o estoque) e os apontamentos voltam a poder ser
	 * faturados.
	 */
	public void removerOperacoesEstoque(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			// The flag is read once from <notas> and applies to every <nota> below it.
			boolean deleteNotaConfirmada = XMLUtils.getAttributeAsBoolean(notasElem, "deleteNotaConfirmada");

			// Notes are removed in document order; the first failure stops the loop and goes to
			// the exception path, and an empty <notas> does nothing.
			for (Object obj : notasElem.getChildren("nota")) {
				removerOperacaoEstoque(dwfFacade, jdbc, XMLUtils.getRequiredAttributeAsBigDecimal((Element) obj, "NUNOTA"), deleteNotaConfirmada);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/** Exclui a nota da produção (a confirmada só com deleteNotaConfirmada); usado também no cancelamento da ordem. */
	public static void removerOperacaoEstoque(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal nuNota, boolean deleteNotaConfirmada) throws Exception {
		// The same finder serves twice: first to check that the note has production
		// stock-operation records, then to delete exactly those records.
		FinderWrapper finderRegistros = new FinderWrapper("RegistroOperacaoEstoque", "this.NUNOTA = ?", new Object[] { nuNota });
		if (dwfFacade.findByDynamicFinderAsVO(finderRegistros).isEmpty()) {
			throw new Exception("A nota " + nuNota + " não foi gerada por operação de estoque da produção.");
		}
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		// Only STATUSNOTA "L", the confirmed case named in the message, needs the flag; notes in
		// any other status are deleted without it.
		if ("L".equals(cabVO.asString("STATUSNOTA")) && !deleteNotaConfirmada) {
			throw new Exception("A nota " + nuNota + " já foi confirmada; confirme a exclusão de notas confirmadas.");
		}

		// TPRFAP rows are deleted first, then the registry rows, then the note header, so when the
		// header goes no row with this NUNOTA remains in those two tables.
		String[] remocoes = { "DELETE FROM TPRFAP WHERE NUNOTA = :NUNOTA" };
		for (String remocao : remocoes) {
			NativeSql sql = new NativeSql(jdbc);
			try {
				sql.appendSql(remocao);
				sql.setNamedParameter("NUNOTA", nuNota);
				sql.executeUpdate();
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
		dwfFacade.removeByCriteria(finderRegistros);
		dwfFacade.removeEntity("CabecalhoNota", nuNota);
	}

	/**
	 * Passa parte do lote do produto acabado para outro lote: &lt;params idiproc codprodpa controlepa codvol
	 * controlelotenovo qtdlotenovo dtfab dtval/&gt;.
	 */
	public void editarLote(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Only idiproc and codprodpa are required; a missing qtdlotenovo becomes zero and the
			// other optional attributes are passed as read.
			EdicaoLoteHelper.newInstance().editarLote(XMLUtils.getRequiredAttributeAsBigDecimal(params, "idiproc"), XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprodpa"),
					ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controlepa")), XMLUtils.getAttributeAsString(params, "codvol"),
					XMLUtils.getAttributeAsString(params, "controlelotenovo"), XMLUtils.getAttributeAsBigDecimalOrZero(params, "qtdlotenovo"),
					XMLUtils.getAttributeAsTimestamp(params, "dtfab"), XMLUtils.getAttributeAsTimestamp(params, "dtval"));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grava as dependências entre ordens (PA que consome o PI de outra ordem): &lt;dependencias&gt;&lt;dependencia
	 * IDIPROCPA CODPRODPA CONTROLEPA IDIPROCPI CODPRODPI CONTROLEPI QTDDEP/&gt;&lt;/dependencias&gt;. QTDDEP zero remove a
	 * dependência; a quantidade não pode passar do que a ordem do PI ainda tem livre.
	 */
	public void salvarDependenciaEntreOps(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Each <dependencia> is handled in document order and validated on its own; the first
			// failure stops the loop.
			for (Object obj : XMLUtils.getRequiredChild(ctx.getRequestBody(), "dependencias").getChildren("dependencia")) {
				Element depElem = (Element) obj;
				BigDecimal idiprocPA = XMLUtils.getRequiredAttributeAsBigDecimal(depElem, "IDIPROCPA");
				BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(depElem, "CODPRODPA");
				String controlePA = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(depElem, "CONTROLEPA"));
				BigDecimal idiprocPI = XMLUtils.getRequiredAttributeAsBigDecimal(depElem, "IDIPROCPI");
				BigDecimal codProdPI = XMLUtils.getRequiredAttributeAsBigDecimal(depElem, "CODPRODPI");
				String controlePI = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(depElem, "CONTROLEPI"));
				BigDecimal qtdDep = XMLUtils.getAttributeAsBigDecimalOrZero(depElem, "QTDDEP");
				// Six-part key in the same order as the campos array used below to fill a new row.
				Object[] chave = new Object[] { idiprocPA, codProdPA, controlePA, idiprocPI, codProdPI, controlePI };
				boolean existe = dwfFacade.getDAOInstance("DependenciaEntreOps").findByPK(chave) != null;

				// Zero or a negative quantity, which includes a missing QTDDEP read as zero,
				// removes an existing dependency; when none exists the entry is just skipped.
				if (qtdDep.signum() <= 0) {
					if (existe) {
						dwfFacade.removeEntity("DependenciaEntreOps", chave);
					}
					continue;
				}

				dwfFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", idiprocPA, codProdPA, controlePA);
				// The supplying order's product row gives QTDPRODUZIR, the ceiling for all
				// dependencies drawn from it.
				DynamicVO piVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir", idiprocPI, codProdPI, controlePI);
				NativeSql sql = new NativeSql(jdbc);
				BigDecimal qtdOutras;
				try {
					// Sums what other consumers already take from this PI, excluding the row being
					// saved, so updating a dependency does not count its own old quantity.
					sql.appendSql("SELECT SUM(QTDDEP) FROM TPRIDEP WHERE IDIPROCPI = :IDIPROCPI AND CODPRODPI = :CODPRODPI AND CONTROLEPI = :CONTROLEPI"
							+ " AND NOT (IDIPROCPA = :IDIPROCPA AND CODPRODPA = :CODPRODPA AND CONTROLEPA = :CONTROLEPA)");
					sql.setNamedParameter("IDIPROCPI", idiprocPI);
					sql.setNamedParameter("CODPRODPI", codProdPI);
					sql.setNamedParameter("CONTROLEPI", controlePI);
					sql.setNamedParameter("IDIPROCPA", idiprocPA);
					sql.setNamedParameter("CODPRODPA", codProdPA);
					sql.setNamedParameter("CONTROLEPA", controlePA);
					ResultSet rs = sql.executeQuery();
					qtdOutras = rs.next() ? BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)) : BigDecimal.ZERO;
					rs.close();
				} finally {
					NativeSql.releaseResources(sql);
				}
				// Example: QTDPRODUZIR 100 and other dependencies 70 give 30 available; QTDDEP 30
				// passes and 31 throws.
				BigDecimal qtdDisponivel = piVO.asBigDecimalOrZero("QTDPRODUZIR").subtract(qtdOutras);
				if (qtdDep.compareTo(qtdDisponivel) > 0) {
					throw new Exception("O saldo disponível do Produto " + codProdPI + " na Ordem de Produção " + idiprocPI + " [" + qtdDisponivel + "] não é suficiente para a dependência da Ordem " + idiprocPA + " [" + qtdDep + "].");
				}

				// An existing row only has QTDDEP replaced; otherwise a default VO is filled with
				// the six key values and the quantity and created.
				if (existe) {
					PersistentLocalEntity depEntity = dwfFacade.findEntityByPrimaryKey("DependenciaEntreOps", chave);
					DynamicVO depVO = depEntity.getValueObject();
					depVO.setProperty("QTDDEP", qtdDep);
					depEntity.setValueObject((EntityVO) depVO);
				} else {
					DynamicVO depVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DependenciaEntreOps");
					String[] campos = { "IDIPROCPA", "CODPRODPA", "CONTROLEPA", "IDIPROCPI", "CODPRODPI", "CONTROLEPI" };
					for (int i = 0; i < campos.length; i++) {
						depVO.setProperty(campos[i], chave[i]);
					}
					depVO.setProperty("QTDDEP", qtdDep);
					dwfFacade.createEntity("DependenciaEntreOps", (EntityVO) depVO);
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/** Produtos acabados a produzir da ordem &lt;params idiproc/&gt;, com lote e quantidade. */
	public void getProdutoAcabadoParaOrdem(ServiceContext ctx) throws MGEModelException {
		// NVL gives 2 decimal places when the product has no DECQTD.
		consultar(ctx, "produtos", "produto",
				"SELECT IPA.CODPRODPA, IPA.CONTROLEPA, PRO.DESCRPROD, PRO.CODVOL, NVL(PRO.DECQTD, 2) AS DECQTD, IPA.QTDPRODUZIR, IPA.NROLOTE, IPA.DTFAB, IPA.DTVAL, IPA.CONCLUIDO"
				+ " FROM TPRIPA IPA INNER JOIN TGFPRO PRO ON (PRO.CODPROD = IPA.CODPRODPA) WHERE IPA.IDIPROC = :IDIPROC ORDER BY IPA.CODPRODPA, IPA.CONTROLEPA",
				"IDIPROC", XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "idiproc"));
	}

	/**
	 * Matérias-primas do produto acabado &lt;params idiproc codprodpa controlepa/&gt; nas atividades do processo da ordem,
	 * com a quantidade para o lote da ordem (fixa para TIPOQTD "F", proporcional ao lote nos demais).
	 */
	public void getMateriaPrimaParaPA(ServiceContext ctx) throws MGEModelException {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		// Example with QTDMISTURA 0.5 and QTDPRODUZIR 200: TIPOQTD F gives 0.5, any other TIPOQTD
		// gives 100. A null CONTROLEPA in TPRLMP is compared as a single space, and a null
		// CONTROLEMP is returned as one.
		consultar(ctx, "materiasPrimas", "materiaPrima",
				"SELECT LMP.IDEFX, EFX.DESCRICAO, LMP.SEQMP, LMP.CODPRODMP, NVL(LMP.CONTROLEMP, ' ') AS CONTROLEMP, PRO.DESCRPROD, LMP.CODVOL, LMP.TIPOUSOMP, LMP.TIPOQTD, LMP.QTDMISTURA,"
				+ " CASE WHEN LMP.TIPOQTD = 'F' THEN LMP.QTDMISTURA ELSE LMP.QTDMISTURA * IPA.QTDPRODUZIR END AS QTDNECESSARIA"
				+ " FROM TPRIPA IPA INNER JOIN TPRIPROC IPROC ON (IPROC.IDIPROC = IPA.IDIPROC) INNER JOIN TPREFX EFX ON (EFX.IDPROC = IPROC.IDPROC)"
				+ " INNER JOIN TPRLMP LMP ON (LMP.IDEFX = EFX.IDEFX AND LMP.CODPRODPA = IPA.CODPRODPA AND NVL(LMP.CONTROLEPA, ' ') = IPA.CONTROLEPA)"
				+ " INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LMP.CODPRODMP)"
				+ " WHERE IPA.IDIPROC = :IDIPROC AND IPA.CODPRODPA = :CODPRODPA AND IPA.CONTROLEPA = :CONTROLEPA ORDER BY LMP.IDEFX, LMP.SEQMP",
				"IDIPROC", XMLUtils.getRequiredAttributeAsBigDecimal(params, "idiproc"), "CODPRODPA", XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprodpa"),
				"CONTROLEPA", ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(params, "controlepa")));
	}

	/** IDIPROC de cada &lt;ordem&gt; de &lt;ordens&gt;. */
	private static Collection<BigDecimal> getOrdens(ServiceContext ctx) throws Exception {
		// Keeps document order and duplicates, so an IDIPROC listed twice is processed twice by
		// the caller.
		List<BigDecimal> ordens = new ArrayList<BigDecimal>();
		for (Object obj : XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordens").getChildren("ordem")) {
			ordens.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) obj, "IDIPROC"));
		}
		// An <ordens> with no <ordem> children is refused before any order is touched.
		if (ordens.isEmpty()) {
			throw new Exception("Informe as ordens de produção.");
		}
		return ordens;
	}

	/** Responde em &lt;raiz&gt;&lt;linha&gt; as linhas da consulta; parametros são pares nome, valor. */
	private static void consultar(ServiceContext ctx, String raiz, String linha, String consulta, Object... parametros) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			sql.appendSql(consulta);
			// parametros alternates name and value, e.g. ("IDIPROC", id, "CODPRODPA", prod) binds
			// two parameters; each name is cast to String.
			for (int i = 0; i < parametros.length; i += 2) {
				sql.setNamedParameter((String) parametros[i], parametros[i + 1]);
			}
			ResultSet rs = sql.executeQuery();
			// The rows are turned into XML before the result set is closed, and the element is
			// appended to the response body.
			ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet(raiz, linha, rs));
			rs.close();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Container lifecycle callbacks are empty; the bean keeps no state between calls apart from
	 * the context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stores the container's context for the rollback helper used in the writing methods.
		context = ctx;
	}
}
