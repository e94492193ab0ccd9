/*
 * Serves XML requests that build and edit a production-order launch draft (LancamentoOP) and then
 * launch it as real production orders. It also lists material extracts, stores per-user stock
 * settings and manages serial numbers for finished products. Nearly every public handler follows
 * the same pattern: it opens a JapeSession, gets the DWF facade and its JdbcWrapper, and reads
 * attributes from a child of the request body. It then reloads or changes the draft or entity rows
 * and appends an XML element to the response body. Failures go to
 * SPBeanUtils.throwExceptionRollingBack, or to MGEModelException.throwMe in the read-only listing
 * handlers, with the SessionContext saved by setSessionContext. The finally blocks close the JDBC
 * session and the Jape session. Most edit handlers finish by returning the whole draft, serialized
 * with the caller's ConfiguracoesEstoque, so the client can redraw the screen from a single reply.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.helper.ExtratoMateriaisHelper;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducao;
import br.com.meldaria.mgeprod.model.helper.LancadorOrdemDeProducaoMPS;
import br.com.meldaria.mgeprod.model.helper.SeletorProcessoProdutivo;
import br.com.meldaria.mgeprod.model.lancamento.ConfiguracoesEstoque;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.lancamento.ProcessoNaoEncontradoException;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.ReflectUtils.KeyBuilder;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless-style session bean: it keeps no per-request state in fields, and every handler builds
 * its own session, facade and helpers, so calls do not depend on one another's order.
 */
public class LancamentoOrdemProducaoSPBean implements SessionBean {

	/**
	 * Container-supplied context, stored by setSessionContext and handed to
	 * throwExceptionRollingBack so a failing handler can mark the transaction for rollback; it
	 * stays null until the container calls setSessionContext.
	 */
	private SessionContext context;

	/**
	 * Validates the draft identified by nulop and, only when it passes, turns it into production
	 * orders. The reply holds either the number of orders started or the collected errors and
	 * alerts.
	 */
	public void lancarOrdensDeProducao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			boolean ignorarWarnings = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "ignorarWarnings"));

			LancamentoOP lancamentoOPBean = LancamentoOP.load(nulop, jdbc);

			ControleProcessoHelper controleProcessoHelper = new ControleProcessoHelper(jdbc);
			LancadorOrdemDeProducao lancadorOP;
			// A draft that carries a NUMPS value is launched by the MPS variant of the launcher;
			// all other drafts use the plain launcher, and both share the same helper, facade and
			// connection.
			if (lancamentoOPBean.getNumps() != null) {
				lancadorOP = new LancadorOrdemDeProducaoMPS(controleProcessoHelper, dwfFacade, jdbc);
			} else {
				lancadorOP = new LancadorOrdemDeProducao(controleProcessoHelper, dwfFacade, jdbc);
			}
			// Valida a OP do ponto de vista do sistema
			lancadorOP.validarLancamentoDeProducao(nulop);
			ArrayList<String> erros = (ArrayList) lancadorOP.getErros();
			ArrayList<String> alertas = (ArrayList) lancadorOP.getAlertas();

			// Valida se tem atendimento dos itens do pedido
			if (erros.isEmpty()) {
				Collection<ItemLancamentoOPBean> processos = lancamentoOPBean.getProcessos().values();
				for (ItemLancamentoOPBean processo : processos) {
					// Only processes tied to both an order number and an order line are checked
					// against what the order still needs; a process with just one of the two is
					// skipped.
					if (processo.getNunota() != null && processo.getSeqnota() != null) {
						lancadorOP.validaAtendimentoPedido(processo, jdbc, true);
					}
				}
			}

			// Warnings go into the response whether or not the launch happens below, so the client
			// sees them in both outcomes.
			processaMsgsWarn(lancadorOP.getMsgsWarngs(), ctx);

			// A launch needs zero errors, and then either zero alerts or an explicit
			// ignorarWarnings="S". Example: with 0 errors, 2 alerts and ignorarWarnings="N", the
			// else branch returns the two alerts and nothing is launched; resending with "S"
			// launches.
			if (erros.size() == 0 && (ignorarWarnings || alertas.size() == 0)) {
				lancadorOP.lancarOrdensDeProducao(lancamentoOPBean);
				// After a successful launch, a non-reusable draft is deleted entirely, while a
				// reusable one keeps its processes and only loses its order links, so it can be
				// launched again later.
				if (!lancamentoOPBean.getReutilizar()) {
					lancamentoOPBean.excluir();
				} else {
					lancamentoOPBean.removerPedidos();
				}

				Element root = new Element("ordensIniciadas");
				XMLUtils.addContentElement(root, "quantidade", lancadorOP.getQtdOrdensIniciadas());
				ctx.getBodyElement().addContent(root);
			} else {
				// Errors and alerts are returned under separate tags so the client can tell
				// blocking problems from ones that can be overridden with ignorarWarnings.
				Element root = new Element("mensagens");
				for (String erro : erros) {
					XMLUtils.addContentElement(root, "erro", erro);
				}
				for (String alerta : alertas) {
					XMLUtils.addContentElement(root, "alerta", alerta);
				}
				ctx.getBodyElement().addContent(root);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renames a saved draft by writing DESCRICAO straight onto its LancamentoDeOP entity, without
	 * loading the full LancamentoOP model, and echoes the name that was finally stored.
	 */
	public void atualizarDescricaoLancamentoOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			// A missing or empty description is replaced by a localized label, so a draft never
			// ends up with a blank name.
			if (descricao == null || "".equals(descricao)) {
				descricao = I18nServerSideBundle.getString("labelSemNome", LancamentoOrdemProducaoSPBean.class);
			}

			PersistentLocalEntity lancamentoPLE = dwfFacade.findEntityByPrimaryKey("LancamentoDeOP", new Object[] { nulop });
			DynamicVO lancamentoVO = (DynamicVO) lancamentoPLE.getValueObject();
			lancamentoVO.setProperty("DESCRICAO", descricao);
			// The changed value object must be set back on the entity; changing the VO alone does
			// not update the stored row.
			lancamentoPLE.setValueObject((EntityVO) lancamentoVO);

			Element element = new Element("descricao");
			element.setAttribute("descricao", descricao);
			ctx.getBodyElement().addContent(element);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the draft before deleting it, so a nulop that cannot be loaded fails here and the
	 * whole request is rolled back instead of silently succeeding.
	 */
	public void deletarLancamentoOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");

			LancamentoOP lancamentoOPBean = LancamentoOP.load(nulop, jdbc);
			lancamentoOPBean.excluir();

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates and stores an empty draft with the given name and reuse flag, then returns it
	 * serialized. Unlike editarLancamentoOP, the description is optional here and may stay null.
	 */
	public void getNovoLancamentoOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");
			boolean reutilizar = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "reutilizar"));

			LancamentoOP lancamentoOPBean = new LancamentoOP(jdbc);
			lancamentoOPBean.setDescricao(descricao);
			lancamentoOPBean.setReutilizar(reutilizar);
			lancamentoOPBean.persistir();

			// The stock configuration is loaded for the authenticated user, so the same draft can
			// serialize differently for different users.
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamentoOPBean.asXMLElement(ConfiguracoesEstoque.load(userID, dwfFacade)));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates the name and reuse flag of an existing draft. Both attributes are required, so an
	 * edit cannot clear either by leaving it out.
	 */
	public void editarLancamentoOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String descricao = XMLUtils.getRequiredAttributeAsString(params, "descricao");
			boolean reutilizar = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "reutilizar"));
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");

			LancamentoOP lancamentoOPBean = LancamentoOP.load(nulop, jdbc);
			lancamentoOPBean.setDescricao(descricao);
			lancamentoOPBean.setReutilizar(reutilizar);
			lancamentoOPBean.persistir();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamentoOPBean.asXMLElement(ConfiguracoesEstoque.load(userID, dwfFacade)));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Opens a draft for the screen. A nulop of zero creates and stores a fresh draft instead of
	 * loading one, so the client can ask for "new" with the same call.
	 */
	public void getLancamentoOP(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");

			LancamentoOP lancamentoOPBean = null;
			// BigDecimal.equals is sensitive to scale, so only a value that parses to exactly ZERO
			// takes the creation branch; a value such as "0.0" would instead be passed to load.
			if (nulop != null && !nulop.equals(BigDecimal.ZERO)) {
				try {
					lancamentoOPBean = LancamentoOP.load(nulop, jdbc);
				} catch (LancamentoOP.RascunhoLancamentoOperacaoInvalidoException e) {
					ctx.getBodyElement().addContent("erroRascunhoLancamento");
					return;
				}
			} else {
				lancamentoOPBean = new LancamentoOP(jdbc);
				lancamentoOPBean.persistir();
			}

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamentoOPBean.asXMLElement(ConfiguracoesEstoque.load(userID, dwfFacade)));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Formats a timestamp with the given formatter, returning null rather than throwing when the
	 * timestamp is absent; used for the DHINC column of saved drafts.
	 */
	private String dateFormat(DateFormat df, Timestamp date) {
		if (date != null) {
			return df.format(date);
		}

		return null;
	}

	/**
	 * Changes the lot size (TAMLOTE) or lot number (NUMLOTE) of one finished product inside one
	 * process of the draft, then returns the updated draft.
	 */
	public void alterarAtributoProduto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqop");
			BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprod");
			String atributo = XMLUtils.getRequiredAttributeAsString(params, "atributo");
			String controle = XMLUtils.getAttributeAsString(params, "controle");

			// A missing control is turned into a single space, the value this code uses for "no
			// control" both in draft keys and in queries such as CONTROLEPA = ' '.
			if (controle == null) {
				controle = " ";
			}

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			// The launcher is built without a ControleProcessoHelper because it is only used here
			// for validaAtendimentoPedido, not for a launch.
			LancadorOrdemDeProducao lancadorOP = new LancadorOrdemDeProducao(null, entityFacade, jdbc);

			if ("TAMLOTE".equals(atributo)) {
				BigDecimal novoTamLote = XMLUtils.getAttributeAsBigDecimal(params, "valor");
				// The trailing true passed here differs from the false used when
				// alterarAtributoProcesso resets lot sizes after a process change.
				lancamento.alterarTamanhoLoteProduto(seqop, codprod, controle, novoTamLote, true);

				ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
				// After a lot-size change, the new size is checked against what the linked order
				// line still needs, but only when the process is tied to both an order and a line;
				// any warning is added to the reply.
				if (processo.getNunota() != null && processo.getSeqnota() != null) {
					lancadorOP.validaAtendimentoPedido(processo, jdbc, false);
					processaMsgsWarn(lancadorOP.getMsgsWarngs(), ctx);
				}

			} else if ("NUMLOTE".equals(atributo)) {
				String novoNumLote = XMLUtils.getAttributeAsString(params, "valor");
				lancamento.alterarNumeroLoteProduto(seqop, codprod, controle, novoNumLote);
			}

			// alterTamLote runs after either branch, and also when the attribute name matches
			// neither, so the draft gets this step on every call.
			lancamento.alterTamLote(codprod, controle, seqop);

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Moves one work-center allocation (idawc) of a process to a different work center, saves the
	 * draft and returns it.
	 */
	public void alterarAlocacaoWorkCenter(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqop");
			BigDecimal idawc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idawc");
			BigDecimal novoCodwcp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codwcp");

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
			processo.alterarAlocacaoWorkCenter(idawc, novoCodwcp);
			lancamento.persistir();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets or clears the third-party partner of one process step (idefx). The new partner is kept
	 * only if the TPRTXPP table pairs it with this step, process and finished product; otherwise
	 * the partner is cleared. No draft is written to the reply.
	 */
	public void alterarTerceiroProcessoProdutivo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqop");
			BigDecimal idefx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idefx");
			BigDecimal novoCodParcTerc = XMLUtils.getAttributeAsBigDecimal(params, "codparcterc");

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			NativeSql sql = new NativeSql(jdbc);

			ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
			if (novoCodParcTerc != null) {
				// The process's first finished product stands in for the whole process in the
				// check; a process with no products makes next() throw, which rolls the request
				// back.
				BigDecimal codprod = processo.getProdutos().iterator().next().getCodprod();
				BigDecimal idproc = processo.getIdproc();

				sql.appendSql("SELECT 1 FROM TPRTXPP TXPP WHERE IDEFX = :IDEFX AND IDPROC = :IDPROC AND CODPRODPA = :CODPRODPA AND CODPARCTERC = :CODPARCTERC");
				sql.setNamedParameter("CODPRODPA", codprod);
				sql.setNamedParameter("CODPARCTERC", novoCodParcTerc);
				sql.setNamedParameter("IDEFX", idefx);
				sql.setNamedParameter("IDPROC", idproc);
				ResultSet rs = sql.executeQuery();
				// When no matching pairing row exists, the requested partner is dropped and null
				// is stored, so an unpaired partner clears the step instead of being saved.
				if (!rs.next()) { // se não achou, desfaz
					novoCodParcTerc = null;
				}
				rs.close();
			}

			// This call also runs when codparcterc was absent from the request, which is how a
			// client removes a partner.
			processo.alterarTerceiro(idefx, novoCodParcTerc);
			lancamento.persistir();

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Changes one attribute of a process, chosen by "atributo": its position (ORDEM), its
	 * production process (IDPROC), its order link (NUNOTA) or its order line (SEQUENCIA). An
	 * unknown attribute changes nothing but still returns the draft.
	 */
	public void alterarAtributoProcesso(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqop");
			String atributo = XMLUtils.getRequiredAttributeAsString(params, "atributo");

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			LancadorOrdemDeProducao lancadorOP = new LancadorOrdemDeProducao(null, entityFacade, jdbc);

			if ("ORDEM".equals(atributo)) {
				ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
				BigDecimal novaOrdem = XMLUtils.getRequiredAttributeAsBigDecimal(params, "valor");
				// The difference is current position minus requested position, truncated to an
				// int. Example: current 3, requested 4 gives -1 and the process moves up one
				// place; requested 2 gives +1 and it moves down; requested 5 gives -2 and nothing
				// changes, because only one-step moves are honoured.
				int diferenca = processo.getOrdem().subtract(novaOrdem).intValue();

				if (Math.abs(diferenca) == 1) {
					if (diferenca < 0) {
						lancamento.incrementarOrdemProcesso(seqop);
						lancamento.persistir();
					} else {
						lancamento.decrementarOrdemProcesso(seqop);
						lancamento.persistir();
					}
				}

			} else if ("IDPROC".equals(atributo)) {
				ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
				BigDecimal novoIdproc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "valor");

				// Nothing happens when the requested process equals the current one, so sending
				// the same IDPROC does not reset lot sizes.
				if (!processo.getIdproc().equals(novoIdproc)) {
					lancamento.alterarIdproc(seqop, novoIdproc);
					// The process is read again after alterarIdproc so the loop below works on the
					// products as they stand under the new process.
					ItemLancamentoOPBean itemLancamento = lancamento.getProcesso(seqop);
					Collection<ProdutoLancamentoOPBean> produtosAcabados = itemLancamento.getProdutos();

					for (ProdutoLancamentoOPBean produtoLancamentoOPBean : produtosAcabados) {
						BigDecimal codprod = produtoLancamentoOPBean.getCodprod();
						String controle = produtoLancamentoOPBean.getControle();

						// Looks for the finished-product row under the new process, matching
						// either the product's own control or the blank control ' '. Only the
						// first row returned is used, and an empty result makes next() throw,
						// which rolls back the change.
						Collection<DynamicVO> listProdutoAcabadoVO = entityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado",
										" this.IDPROC = ? AND CODPRODPA = ? AND (CONTROLEPA = ? OR CONTROLEPA = ' ') ",
										new Object[] { novoIdproc, codprod, controle }));

						DynamicVO produtoAcabadoVO = listProdutoAcabadoVO.iterator().next();
						// Each product's lot size is reset to the default lot size (TAMLOTEPAD) of
						// the new process, so sizes tuned for the old process do not carry over.
						lancamento.alterarTamanhoLoteProduto(seqop, codprod, controle,
								produtoAcabadoVO.asBigDecimal("TAMLOTEPAD"), false);
					}

					lancamento.persistir();
				}
			} else if ("NUNOTA".equals(atributo)) {
				ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
				// A missing value becomes zero here, and BigDecimalUtil.isEmpty then decides
				// whether the order link is cleared.
				BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "valor");

				if (BigDecimalUtil.isEmpty(nunota)) {
					// Clearing the order sets only the order number to null; any order line
					// already stored on the process is left unchanged.
					processo.setNunota(null);
				} else {
					// Switching to a different order drops the stored order line, because a line
					// number belongs to a specific order; setting the same order again keeps the
					// line.
					if (!nunota.equals(processo.getNunota())) {
						processo.setSeqnota(null);
					}
					processo.setNunota(nunota);
				}

				lancamento.persistir();
			} else if ("SEQUENCIA".equals(atributo)) {
				ItemLancamentoOPBean processo = lancamento.getProcesso(seqop);
				BigDecimal seqnota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "valor");

				if (BigDecimalUtil.isEmpty(seqnota)) {
					processo.setSeqnota(null);
				} else {
					// A non-empty line is stored first and then checked against the linked order,
					// so the check sees the new line; the resulting warnings go into the reply.
					processo.setSeqnota(seqnota);
					lancadorOP.validaAtendimentoPedido(processo, jdbc, false);
					processaMsgsWarn(lancadorOP.getMsgsWarngs(), ctx);
				}

				lancamento.persistir();
			}

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the drafts saved by the current user, newest first by DHINC. Drafts carrying a NUMPS
	 * are left out, and an unknown user gets an empty "lancamentos" element.
	 */
	public void getLancamentosOPSalvos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element lancamentosElement = new Element("lancamentos");
			BigDecimal currentUserId = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			if (currentUserId != null) {
				FinderWrapper finderWrapper = new FinderWrapper("LancamentoDeOP", "this.CODUSU = ? AND this.NUMPS IS NULL",
						new Object[] { currentUserId });
				finderWrapper.setOrderBy("DHINC DESC");

				Collection<DynamicVO> lancamentosSalvosPorUsuario = entityFacade.findByDynamicFinderAsVO(finderWrapper);
				// SimpleDateFormat is not thread-safe, so a new instance is created for each
				// request rather than shared through a field.
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				for (DynamicVO lancamentoVO : lancamentosSalvosPorUsuario) {
					Element lancamentoElement = new Element("lancamento");
					// NULOP is converted with toString, so a row with a null NULOP would throw
					// here; DHINC goes through dateFormat and may come out null.
					lancamentoElement.setAttribute("nulop", lancamentoVO.asBigDecimal("NULOP").toString());
					lancamentoElement.setAttribute("descricao", lancamentoVO.asString("DESCRICAO"));
					lancamentoElement.setAttribute("dhinc", dateFormat(df, lancamentoVO.asTimestamp("DHINC")));
					lancamentosElement.addContent(lancamentoElement);
				}
			}

			ctx.getBodyElement().addContent(lancamentosElement);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes a whole process from the draft together with its serial numbers. This handler reads
	 * its arguments from a "param" child, not "params" like the others.
	 */
	public void removerProcesso(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "seqop");

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			// The stored row is removed before the in-memory process, and atualizaTamLotePI runs
			// last, after the process is gone.
			lancamento.removeItemDaBase(seqop);
			lancamento.removerProcesso(seqop);
			lancamento.atualizaTamLotePI();

			Collection<DynamicVO> nroSeries = entityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("SerieLancamentoOP", "this.NULOP = ? AND this.SEQOP = ? ",
							new Object[] { nulop, seqop }));
			// The serial-number rows of the removed process are deleted only when the finder
			// returns at least one; the criteria are the same draft and process.
			if (!nroSeries.isEmpty()) {
				entityFacade.removeByCriteria(new FinderWrapper("SerieLancamentoOP",
						"this.NULOP = ? AND this.SEQOP = ?", new Object[] { nulop, seqop }));
			}

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes the link between a finished product in process seqop and an intermediate product in
	 * process seqoppi, then saves and returns the draft.
	 */
	public void removerDependencia(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "seqop");
			BigDecimal codprodpa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codprodpa");
			String controlepa = XMLUtils.getAttributeAsString(parametros, "controlepa");
			BigDecimal seqoppi = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "seqoppi");
			BigDecimal codprodpi = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codprodpi");
			String controlepi = XMLUtils.getAttributeAsString(parametros, "controlepi");

			// Both controls default to a single space, so a request without a control matches
			// products stored with the blank control.
			if (controlepa == null) {
				controlepa = " ";
			}
			if (controlepi == null) {
				controlepi = " ";
			}

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			lancamento.removerDependencia(seqop, codprodpa, controlepa, seqoppi, codprodpi, controlepi);
			lancamento.persistir();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes one finished product from a process, deleting its serial numbers first, then saves
	 * and returns the draft.
	 */
	public void removerProduto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal seqop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "seqop");
			BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codprod");
			String controle = XMLUtils.getAttributeAsString(parametros, "controle");

			if (controle == null) {
				controle = " ";
			}

			// The serial-number criteria ignore the control, so serial numbers for every control
			// of this product in this process are deleted, not only those for the control being
			// removed.
			Collection<DynamicVO> nroSeries = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("SerieLancamentoOP", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?",
							new Object[] { nulop, seqop, codprod }));
			if (!nroSeries.isEmpty()) {
				entityFacade.removeByCriteria(
						new FinderWrapper("SerieLancamentoOP", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?",
								new Object[] { nulop, seqop, codprod }));
			}

			LancamentoOP lancamento = LancamentoOP.load(nulop, jdbc);
			lancamento.removerProduto(seqop, codprod, controle);
			lancamento.persistir();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds finished products to the draft, one per "controle" child element. Without seqop it
	 * creates new processes (production or disassembly) on plant codplp; with seqop it adds the
	 * products to that existing process.
	 */
	public void inserirProduto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal seqop = XMLUtils.getAttributeAsBigDecimal(parametros, "seqop");
			boolean opDesmonte = "S".equals(XMLUtils.getAttributeAsString(parametros, "opDesmonte"));

			LancamentoOP lancamento = null;
			// A nulop of zero makes a new draft, stored at once before any product is added.
			if (nulop.equals(BigDecimal.ZERO)) {
				lancamento = new LancamentoOP(jdbc);
				lancamento.persistir();
			} else {
				lancamento = LancamentoOP.load(nulop, jdbc);
			}

			if (seqop == null) {
				BigDecimal codplp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codplp");
				BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codprod");
				boolean agruparUnicaOP = "S".equals(XMLUtils.getRequiredAttributeAsString(parametros, "agruparEmUnicaOP"));

				// When the request has no "controle" children, nothing is inserted, but the draft
				// is still saved and returned.
				List<Element> controles = (List<Element>) parametros.getChildren("controle");
				for (Element controleElement : controles) {
					String controle = XMLUtils.getAttributeAsString(controleElement, "controle");
					if (controle == null || "".equals(controle)) {
						controle = " ";
					}

					// With agruparEmUnicaOP, the first control creates a process and later
					// controls join it. Example: controls A and B with grouping; A creates process
					// 5 and B is added to process 5. Without grouping, A and B each get a new
					// process.
					if (agruparUnicaOP && seqop != null) {
						lancamento.inserirPAemOP(seqop, codprod, controle);
					} else if (opDesmonte) {
						// opDesmonte chooses a disassembly process instead of a production one;
						// each call returns the new process number, which the grouping branch
						// reuses on the next control.
						seqop = lancamento.inserirOPDesmonte(codprod, controle, codplp);
					} else {
						seqop = lancamento.inserirOPProducao(codprod, controle, codplp);
					}
				}
			} else {
				BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codprod");

				List<Element> controles = (List<Element>) parametros.getChildren("controle");
				for (Element controleElement : controles) {
					String controle = XMLUtils.getAttributeAsString(controleElement, "controle");
					if (controle == null || "".equals(controle)) {
						controle = " ";
					}

					lancamento.inserirPAemOP(seqop, codprod, controle);
				}
			}

			lancamento.persistir();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ctx.getBodyElement().addContent(lancamento.asXMLElement(ConfiguracoesEstoque.load(userID, entityFacade)));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the caller's stored stock settings. A PersistenceException while loading them is
	 * swallowed, and then, as with a null element, the reply carries no settings element and no
	 * error.
	 */
	public void getConfiguracoesEstoque(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			try {
				ConfiguracoesEstoque configEstoque = ConfiguracoesEstoque.load(userID, entityFacade);
				Element configXmlElement = configEstoque.getXMLElement();
				if (configXmlElement != null) {
					ctx.getBodyElement().addContent(configXmlElement);
				}
			} catch (PersistenceException ignored) {
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the list of alternative raw materials for one raw material (mp) of one finished
	 * product (pa) on plant codplp, optionally scoped to a draft, a process and a lot size.
	 */
	public void getListaMaterialAlternativo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		ExtratoMateriaisHelper helper = null;
		try {
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codProdPA");
			String controlePA = XMLUtils.getAttributeAsString(parametros, "controlePA");
			BigDecimal codProdMP = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codProdMP");
			String controleMP = XMLUtils.getAttributeAsString(parametros, "controleMP");
			BigDecimal codplp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codplp");
			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal seqop = XMLUtils.getAttributeAsBigDecimal(parametros, "seqop");
			BigDecimal tamLote = XMLUtils.getAttributeAsBigDecimal(parametros, "tamLote");
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// The helper holds resources tied to this connection, which is why releaseResources
			// runs in finally before the sessions close.
			helper = new ExtratoMateriaisHelper(jdbc);

			ProdutoControle pa = new ProdutoControle(codProdPA, controlePA);
			ProdutoControle mp = new ProdutoControle(codProdMP, controleMP);
			helper.montaListaMaterialAlternativo(nulop, seqop, pa, mp, codplp, tamLote, userID);
			ctx.getBodyElement()
					.addContent(helper.montaListaMaterialAlternativo(nulop, seqop, pa, mp, codplp, tamLote, userID));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			ExtratoMateriaisHelper.releaseResources(helper);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the raw-material extract for the user, optionally scoped to one draft, and returns it
	 * as XML.
	 */
	public void getListaExtratoMateriais(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ExtratoMateriaisHelper helper = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			helper = new ExtratoMateriaisHelper(jdbc);
			// The list must be built before asXMLElement is called, since that call serializes
			// what this one gathered.
			helper.montaListaMateriasPrimas(nulop, userID);
			ctx.getBodyElement().addContent(helper.asXMLElement());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			ExtratoMateriaisHelper.releaseResources(helper);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Saves the "config" child of the request as the caller's stock settings; there is no
	 * JdbcWrapper here, only the Jape session.
	 */
	public void salvarConfiguracoesEstoque(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element requestBody = ctx.getRequestBody();
			Element configXML = XMLUtils.getRequiredChild(requestBody, "config");
			ConfiguracoesEstoque.save(userID, configXML, entityFacade);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves which alternative raw materials replace one raw material in one draft process. It
	 * first deletes every alternative listed in the request, then creates rows only for those
	 * marked SELECIONADO, so unselecting an alternative deletes it and reselecting one replaces
	 * its quantity and order.
	 */
	public void salvarMaterialAlternativo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(params, "NULOP");
			BigDecimal seqop = XMLUtils.getAttributeAsBigDecimal(params, "SEQOP");
			BigDecimal codProdPA = XMLUtils.getAttributeAsBigDecimal(params, "CODPRODPA");
			String controlePA = XMLUtils.getAttributeAsString(params, "CONTROLEPA");
			BigDecimal codProdMP = XMLUtils.getAttributeAsBigDecimal(params, "CODPRODMP");
			String controleMP = XMLUtils.getAttributeAsString(params, "CONTROLEMP");

			List<Element> mps = (List<Element>) params.getChildren("mps");
			// Only the first "mps" element is read; a request without one makes get(0) throw,
			// which rolls back the whole save.
			List<Element> mpsAlt = ((Element) mps.get(0)).getChildren();

			for (Element element : mpsAlt) {
				BigDecimal codProdMpAlt = XMLUtils.getAttributeAsBigDecimal(element, "CODPRODMPALT");
				String controleMpAlt = XMLUtils.getAttributeAsString(element, "CONTROLEMPALT");

				// The key uses the same trimControleEstoque calls as the properties written below,
				// so the delete pass targets the rows the create pass would write.
				Object[] keyMpAlternativa = new Object[] { nulop, seqop, codProdPA,
						ComercialUtils.trimControleEstoque(controlePA), codProdMP,
						ComercialUtils.trimControleEstoque(controleMP), codProdMpAlt,
						ComercialUtils.trimControleEstoque(controleMpAlt) };
				// A failed delete, for example because the alternative was never saved, is ignored
				// so that one missing row does not stop the rest of the list.
				try {
					entityFacade.removeEntity("MateriaPrimaAltLancamento", keyMpAlternativa);
				} catch (Exception ignored) {
				}

			}

			for (Element element : mpsAlt) {
				BigDecimal codProdMpAlt = XMLUtils.getAttributeAsBigDecimal(element, "CODPRODMPALT");
				String controleMpAlt = XMLUtils.getAttributeAsString(element, "CONTROLEMPALT");
				BigDecimal qtd = XMLUtils.getAttributeAsBigDecimal(element, "QTDUSAR");
				BigDecimal ordem = XMLUtils.getAttributeAsBigDecimal(element, "ORDEM");
				boolean selecionado = XMLUtils.getAttributeAsBoolean(element, "SELECIONADO");
				// Unselected alternatives were already deleted in the first pass, so skipping them
				// here is what removes them.
				if (selecionado) {

					DynamicVO mpAlternativaVO = (DynamicVO) entityFacade
							.getDefaultValueObjectInstance("MateriaPrimaAltLancamento");
					mpAlternativaVO.setProperty("NULOP", nulop);
					mpAlternativaVO.setProperty("SEQOP", seqop);
					mpAlternativaVO.setProperty("CODPRODPA", codProdPA);
					mpAlternativaVO.setProperty("CONTROLEPA", ComercialUtils.trimControleEstoque(controlePA));
					mpAlternativaVO.setProperty("CODPRODMP", codProdMP);
					mpAlternativaVO.setProperty("CONTROLEMP", ComercialUtils.trimControleEstoque(controleMP));
					mpAlternativaVO.setProperty("CODPRODMPALT", codProdMpAlt);
					mpAlternativaVO.setProperty("CONTROLEMPALT", ComercialUtils.trimControleEstoque(controleMpAlt));

					mpAlternativaVO.setProperty("QTDMISTURA", qtd);
					mpAlternativaVO.setProperty("ORDEM", ordem);

					entityFacade.createEntity("MateriaPrimaAltLancamento", (EntityVO) mpAlternativaVO);
				}
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Stores the container context in the field used by every handler's rollback path.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Creates a non-reusable draft from sales-order lines and fills it with production processes
	 * sized to what each line still needs. It fails when nothing needs production, when everything
	 * is already supplied, or when no process could be created, and otherwise returns the draft's
	 * nulop plus informational lists.
	 */
	public void lancarOPPeloItemDoPedido(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element plantaElement = XMLUtils.getRequiredChild(paramsElement, "planta");
			BigDecimal codPlp = XMLUtils.getContentAsBigDecimal(plantaElement);
			Element itensNota = XMLUtils.getRequiredChild(paramsElement, "itens");

			LancamentoOP lancamentoBean = new LancamentoOP(jdbc);
			lancamentoBean.setDescricao("Lançamento a partir do item/Pedido");
			lancamentoBean.setReutilizar(false);
			// The draft is stored first to obtain its nulop, which is returned to the client at
			// the end.
			BigDecimal nulop = lancamentoBean.persistir();

			// The SQL comes from a resource next to this class and is run once per order line with
			// NUNOTA and SEQUENCIA bound; statement reuse avoids preparing it again on every run.
			NativeSql buscaItensNota = new NativeSql(jdbc, getClass(),
					"LancamentoOrdemProducaoSPBean_queValidaAtendimentoItemPedido.sql");
			buscaItensNota.setReuseStatements(true);

			List<String> atendidosList = new ArrayList<>();
			List<String> semProPrcList = new ArrayList<>();
			ResultSet result = null;
			SeletorProcessoProdutivo seletorProPro = new SeletorProcessoProdutivo(jdbc);
			ArrayList<DynamicVO> itemsVO = null;
			BigDecimal nunota = null;
			BigDecimal sequencia = null;
			int qtdItensNota = 0;
			int qtdItensAtendidos = 0;

			for (Element item : (List<Element>) itensNota.getChildren()) {
				nunota = XMLUtils.getAttributeAsBigDecimal(item, "NUNOTA");
				sequencia = XMLUtils.getAttributeAsBigDecimal(item, "SEQUENCIA");
				Collection<BigDecimal> params = new ArrayList();
				params.add(nunota);

				StringBuffer strWhereItens = new StringBuffer();
				// Without SEQUENCIA the filter covers every line of the order; with it, only that
				// line.
				strWhereItens.append(" this.NUNOTA = ?");

				if (sequencia != null) {
					strWhereItens.append(" AND this.SEQUENCIA = ? ");
					params.add(sequencia);
				}
				StringBuffer strWhere = new StringBuffer();
				strWhere.append(strWhereItens);
				// The first query only asks whether the order or line has any product registered
				// as a finished product in TPRLPA; if none has, the whole request fails at once.
				strWhere.append(" AND EXISTS (SELECT 1 FROM TPRLPA LPA WHERE LPA.CODPRODPA = this.CODPROD)");
				itemsVO = (ArrayList) entityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ItemNota", strWhere.toString(), params.toArray()));

				if (itemsVO != null && itemsVO.isEmpty()) {
					StringBuffer msgErroPedido = new StringBuffer();
					if (sequencia != null) {
						msgErroPedido.append(String.format(
								"Nenhum processo produtivo que permita vínculo com pedido de venda encontrado para o pedido/sequência [%s/%s].",
								nunota, sequencia));
					} else {
						msgErroPedido.append(String.format(
								"Nenhum processo produtivo que permita vínculo com pedido de venda encontrado para o pedido [%s].",
								nunota));
					}
					throw new Exception(msgErroPedido.toString());
				}

				// The second query adds GERAPRODUCAO = 'S'. Its EXISTS clause is the same one
				// already placed in strWhere, because strWhereItens itself did not yet contain it.
				strWhereItens.append(
						" AND this.GERAPRODUCAO = 'S' AND EXISTS (SELECT 1 FROM TPRLPA LPA WHERE LPA.CODPRODPA = this.CODPROD)");
				itemsVO = (ArrayList) entityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ItemNota", strWhereItens.toString(), params.toArray()));

				// Lines needing production are counted across all items, for the final checks
				// after the loop.
				qtdItensNota += itemsVO.size();
				// A specific line with no production need is an error right away; a whole order
				// with none only adds zero to the count and is judged after the loop.
				if (itemsVO != null && itemsVO.isEmpty() && sequencia != null) {
					StringBuffer msgErroPedido = new StringBuffer();
					msgErroPedido.append(String.format(
							"O pedido/sequência [%s/%s] não possui necessidade de produção.", nunota, sequencia));
					throw new Exception(msgErroPedido.toString());
				}

				for (DynamicVO itemVO : itemsVO) {
					buscaItensNota.setNamedParameter("NUNOTA", nunota);
					buscaItensNota.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
					result = buscaItensNota.executeQuery();
					try {

					// A row from the resource query means existing production for this line is
					// known. The remaining need is TOTAL_PEDIDO minus TOTAL; for example 100
					// ordered and 60 covered leaves 40 to launch, while 100 and 100 leaves 0.
					if (result.next()) {
						BigDecimal tamLote = result.getBigDecimal("TOTAL_PEDIDO")
								.subtract(result.getBigDecimal("TOTAL"));
						// A remaining need of zero or less marks the line as already supplied; it
						// is reported in the "atendidos" list and counted, and no process is
						// created for it.
						if (BigDecimal.ZERO.compareTo(tamLote) >= 0) {
							StringBuffer strMsg = new StringBuffer(nunota.toString()).append(" [PA: ")
									.append(result.getBigDecimal("CODPRODPA")).append(" - ")
									.append(result.getString("DESCRPROD").trim());
							if (!StringUtils
									.isEmpty(ComercialUtils.trimControleEstoque(result.getString("CONTROLEPA")))) {
								strMsg.append(" - ").append(result.getString("CONTROLEPA"));
							}
							strMsg.append("]");
							strMsg.append(" Sequência: ").append(itemVO.asBigDecimal("SEQUENCIA")).append(", ");

							atendidosList.add(strMsg.toString());
							qtdItensAtendidos++;
						} else {
							inserirOP(lancamentoBean, result.getBigDecimal("CODPRODPA"), result.getString("CONTROLEPA"),
									codPlp, nunota, tamLote, result.getBigDecimal("TAMLOTEPAD"),
									result.getBigDecimal("QTDPRODMIN"), itemVO.asBigDecimal("SEQUENCIA"));
						}
					} else {
						// Without a row from the resource query, the line's product is given a
						// production process chosen by the selector for this plant. An exception
						// thrown by this call is not caught below, so it rolls back the whole
						// request.
						BigDecimal idproc = seletorProPro.getProcessoParaProduto(
								new ProdutoControle(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")),
								codPlp, TipoProcesso.PRODUCAO, Boolean.valueOf(true));

						DynamicVO lpaVO = null;
						// The finished-product row is looked up by the line's own control first,
						// then by the blank control ' ' when that key is not found.
						try {
							lpaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] {
									idproc, itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE") });
						} catch (FinderException e) {
							lpaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] {
									idproc, itemVO.asBigDecimal("CODPROD"), " " });
						}

						try {
							// Here the need is the line's QTDNEG minus QTDCONFERIDA, with a
							// missing value counted as zero.
							BigDecimal tamLote = itemVO.asBigDecimalOrZero("QTDNEG")
									.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA"));
							inserirOP(lancamentoBean, itemVO.asBigDecimal("CODPROD"),
									itemVO.asString("CONTROLE"), codPlp, nunota, tamLote,
									lpaVO.asBigDecimalOrZero("TAMLOTEPAD"), lpaVO.asBigDecimalOrZero("QTDPRODMIN"),
									itemVO.asBigDecimal("SEQUENCIA"));
						} catch (ProcessoNaoEncontradoException procNaoEncException) {
							semProPrcList.add(procNaoEncException.getMessage());
						}
					}
					} finally {
						// The result set is closed after each line, including when an exception is
						// thrown, because the statement is reused on the next iteration.
						result.close();
					}
				}
			}

			StringBuffer msgErroPedido = new StringBuffer();
			// nunota and sequencia still hold the values of the last item read, so the message
			// names that item.
			if (itemsVO != null && qtdItensNota == 0) {
				if (sequencia != null) {
					msgErroPedido.append(String.format("O pedido/sequência [%s/%s] não possui necessidade de produção.",
							nunota, sequencia));
				} else {
					msgErroPedido.append(String
							.format("Nenhum item do pedido [%s] possui necessidade de produção.", nunota));
				}
				throw new Exception(msgErroPedido.toString());
			}

			// All lines needing production being already supplied is treated as an error, not as
			// an empty success.
			if (qtdItensNota != 0 && qtdItensNota == qtdItensAtendidos) {
				if (sequencia != null) {
					msgErroPedido.append("Os itens selecionados já estão completamente atendidos.");
				} else {
					msgErroPedido.append(String.format(
							"Os itens do pedido [%s] que possui necessidade de produção já estão completamente atendidos.",
							nunota));
				}
				throw new Exception(msgErroPedido.toString());
			}

			// This also fails when every line's process lookup failed, because only the collected
			// messages would remain.
			if (!lancamentoBean.contemOrdensDeProducao()) {
				throw new Exception("Os itens selecionados estão sem processos produtivos que possam os atender.");
			}

			lancamentoBean.persistir();

			Element nulopElement = new Element("nulop");
			XMLUtils.setText(nulopElement, nulop);
			ctx.getBodyElement().addContent(nulopElement);

			if (!atendidosList.isEmpty()) {
				Element atendidosElement = new Element("atendidos");
				for (String atendido : atendidosList) {
					XMLUtils.addCDATAContentElement(atendidosElement, "atendido", atendido);
				}
				ctx.getBodyElement().addContent(atendidosElement);
			}
			if (!semProPrcList.isEmpty()) {
				Element semProProsElement = new Element("semprocprods");
				for (String semProPro : semProPrcList) {
					// Each message about a missing process is Base64-encoded from its bytes in the
					// platform default charset, and the client must decode it the same way.
					XMLUtils.addCDATAContentElement(semProProsElement, "mensagem",
							Base64Impl.encode(semProPro.getBytes()));
				}
				ctx.getBodyElement().addContent(semProProsElement);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds production processes for quantity tamLote of one product to the draft, splitting by the
	 * default lot size when the system parameter enables it and raising small quantities to the
	 * minimum. tamLotePad must not be null, since intValue is called on it.
	 */
	private void inserirOP(LancamentoOP lancamentoBean, BigDecimal codProdPa, String controlePa, BigDecimal codPlp,
			BigDecimal nunota, BigDecimal tamLote, BigDecimal tamLotePad, BigDecimal qtdProdMin, BigDecimal sequencia)
			throws Exception {
		boolean isQuebraLotePadrao = MGECoreParameter
				.getParameterAsBoolean("mgeprod.quebra.lote.padrao.lancamentoop.portal");

		// With a positive default lot size and splitting turned off, the whole quantity goes into
		// one process; intValue truncates, so a default lot of 0.5 counts as zero and falls
		// through to the later branches.
		if (tamLotePad.intValue() > 0 && !isQuebraLotePadrao) {
			lancamentoBean.inserirOPProducao(codProdPa, controlePa, codPlp, nunota, tamLote, sequencia);
		} else if (tamLotePad.intValue() > 0 && tamLote.compareTo(tamLotePad) > 0) {
			lancamentoBean.inserirOPProducao(codProdPa, controlePa, codPlp, nunota, tamLotePad, sequencia);
			inserirOP(lancamentoBean, codProdPa, controlePa, codPlp, nunota, tamLote.subtract(tamLotePad), tamLotePad,
					qtdProdMin, sequencia);
		} else if (tamLote.compareTo(qtdProdMin) < 0) {
			lancamentoBean.inserirOPProducao(codProdPa, controlePa, codPlp, nunota, qtdProdMin, sequencia);
		} else {
			lancamentoBean.inserirOPProducao(codProdPa, controlePa, codPlp, nunota, tamLote, sequencia);
		}
	}

	/**
	 * Adds one warningMessage element per map value; the keys are ignored and the order follows
	 * the map's iteration order.
	 */
	private void processaMsgsWarn(Map<Pair<BigDecimal, ProdutoControle>, String> msgsWarngs, ServiceContext ctx) {
		for (String msg : msgsWarngs.values()) {
			Element warnElement = new Element("warningMessage");
			warnElement.setText(msg);
			ctx.getBodyElement().addContent(warnElement);
		}
	}

	/**
	 * Lists the finished products in the draft that use the given raw material and control; nulop
	 * is optional here.
	 */
	public void getListaProdutoAcabadoLancamentoOP(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ExtratoMateriaisHelper helper = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(parametros, "nulop");
			BigDecimal codProdMP = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codProdMP");
			String controleMP = XMLUtils.getAttributeAsString(parametros, "controleMP");

			ProdutoControle materiaPrima = new ProdutoControle(codProdMP, controleMP);

			helper = new ExtratoMateriaisHelper(jdbc);
			ctx.getBodyElement().addContent(helper.montaListaProdutoAcabadoLancamentoOP(nulop, materiaPrima));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			ExtratoMateriaisHelper.releaseResources(helper);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Creates serial numbers until the product has QTDPRODUZIR of them. Without IDIPROC the
	 * serials go to SerieLancamentoOP, keyed by draft and process; with it they go to
	 * SerieProdutoAcabado with PERDA, LIBERADO='N' and, for a loss, NUAPO.
	 */
	public void geraNroSerie(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");

			BigDecimal qtdProduzir = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "QTDPRODUZIR");
			BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "CODPRODPA");
			BigDecimal idIproc = XMLUtils.getAttributeAsBigDecimal(serieElem, "IDIPROC");
			BigDecimal nuApo = XMLUtils.getAttributeAsBigDecimal(serieElem, "NUAPO");
			String serieInicial = XMLUtils.getContentAsString(serieElem);
			// The element's text is both the first number to try and the width template; text that
			// does not parse as a long throws and rolls back.
			long numSerieInicial = Long.valueOf(serieInicial);

			String entityName = null;
			StringBuffer strWhere = new StringBuffer();
			Collection<BigDecimal> params = new ArrayList<BigDecimal>();
			BigDecimal seqOP = null;
			BigDecimal nulop = null;
			String perda = null;

			if (idIproc == null) {
				entityName = "SerieLancamentoOP";
				seqOP = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQOP");
				nulop = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NULOP");

				strWhere.append("this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?");
				params.add(nulop);
				params.add(seqOP);
				params.add(codProdPA);
			} else {
				entityName = "SerieProdutoAcabado";
				perda = XMLUtils.getRequiredAttributeAsString(serieElem, "PERDA");
				strWhere.append("this.IDIPROC = ? AND this.CODPRODPA = ?");
				params.add(idIproc);
				params.add(codProdPA);
			}

			Collection<DynamicVO> listSeries = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper(entityName, strWhere.toString(), params.toArray()));
			// Existing serials are indexed by SERIEPA text so candidates can be checked quickly,
			// and their count counts toward the quantity to produce.
			Map<String, DynamicVO> series = ReflectUtils.buildMapFromCollection(listSeries,
					new KeyBuilder() {
						@Override
						public Object build(Object item) {
							return ((DynamicVO) item).asString("SERIEPA");
						}
					});

			int qtdProduzidos = series.size();
			// When the product already has at least QTDPRODUZIR serials, no new serial is created.
			while (qtdProduzidos < qtdProduzir.intValue()) {
				for (long numSerieAtual = numSerieInicial;; numSerieAtual++) {
					// The start value is advanced on every candidate tried, so the next outer pass
					// resumes after the last number used. Example: start "0008", existing {0008,
					// 0010}, quantity 4; the first pass skips 0008 and creates 0009, and the
					// second skips 0010 and creates 0011.
					numSerieInicial++;
					// Each candidate is padded with zeros to the width of the initial text, so its
					// form matches the SERIEPA strings stored in the map.
					String nextSerie = StringUtils.stringZero(numSerieAtual, serieInicial.length(), false);
					if (series.containsKey(nextSerie)) {
						continue;
					}

					DynamicVO serieVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
					if (idIproc == null) {
						serieVO.setProperty("NULOP", nulop);
						serieVO.setProperty("SEQOP", seqOP);
					} else {
						serieVO.setProperty("IDIPROC", idIproc);
						serieVO.setProperty("PERDA", perda);
						serieVO.setProperty("LIBERADO", "N");
						
						// NUAPO is stored only for a serial marked as a loss (PERDA "S").
						if("S".equals(perda))
							serieVO.setProperty("NUAPO", nuApo);
					}

					serieVO.setProperty("CODPRODPA", codProdPA);
					serieVO.setProperty("SERIEPA", nextSerie);
					dwfEntityFacade.createEntity(entityName, serieVO);
					break;
				}

				qtdProduzidos++;
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes serial numbers: one per "seriePA" child, an empty child meaning all serials for the
	 * key, and REMOVE_ALL="S" adding a final wide delete. The presence of IDIPROC chooses between
	 * draft serials and finished-product serials.
	 */
	public void excluirNroSerie(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");

			Collection<String> seriesPA = XMLUtils.getChildrenContentAsStringCollection(serieElem, "seriePA",
					"SERIEPA");
			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(serieElem, "NULOP");
			BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "CODPRODPA");
			BigDecimal seqOP = XMLUtils.getAttributeAsBigDecimal(serieElem, "SEQOP");
			BigDecimal idIproc = XMLUtils.getAttributeAsBigDecimal(serieElem, "IDIPROC");

			String isRemoveAll = XMLUtils.getAttributeAsString(serieElem, "REMOVE_ALL");

			String entityName = null;
			StringBuffer strWhere = null;
			Collection<Object> params = null;

			for (String seriePA : seriesPA) {
				strWhere = new StringBuffer();
				params = new ArrayList();

				if (idIproc == null) {
					entityName = "SerieLancamentoOP";
					// An empty serial deletes every draft serial of this product in this process.
					if (StringUtils.getEmptyAsNull(seriePA) == null) {
						strWhere.append("this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?");

						params.add(nulop);
						params.add(seqOP);
						params.add(codProdPA);
					} else {
						strWhere.append("this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ? AND this.SERIEPA = ?");

						params.add(nulop);
						params.add(seqOP);
						params.add(codProdPA);
						params.add(seriePA);
					}
				} else {
					entityName = "SerieProdutoAcabado";
					if (StringUtils.getEmptyAsNull(seriePA) == null) {
						// The wide delete on SerieProdutoAcabado is limited to LIBERADO = 'N', so
						// released serials survive; deleting one named serial has no such limit.
						strWhere.append("this.IDIPROC = ? AND this.CODPRODPA = ? AND this.LIBERADO = 'N'");

						params.add(idIproc);
						params.add(codProdPA);
					} else {
						strWhere.append("this.IDIPROC = ? AND this.CODPRODPA = ? AND this.SERIEPA = ?");

						params.add(idIproc);
						params.add(codProdPA);
						params.add(seriePA);
					}
				}

				dwfEntityFacade.removeByCriteria(
						new FinderWrapper(entityName, strWhere.toString(), params.toArray()));
			}

			// REMOVE_ALL repeats the wide delete after the loop, so it works even when the request
			// lists no serials.
			if ("S".equals(isRemoveAll)) {
				strWhere = new StringBuffer();
				params = new ArrayList();
				if (idIproc == null) {
					entityName = "SerieLancamentoOP";
					strWhere.append("this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?");
					params.add(nulop);
					params.add(seqOP);
					params.add(codProdPA);
				} else {
					entityName = "SerieProdutoAcabado";
					strWhere.append("this.IDIPROC = ? AND this.CODPRODPA = ? AND this.LIBERADO = 'N'");
					params.add(idIproc);
					params.add(codProdPA);
				}

				dwfEntityFacade.removeByCriteria(
						new FinderWrapper(entityName, strWhere.toString(), params.toArray()));
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds one serial number typed by the user, or, when EDITION is present, updates PERDA and
	 * NUAPO on an existing finished-product serial identified by IDIPROC, product and serial text.
	 */
	public void incluirNroSerie(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");

			BigDecimal nulop = XMLUtils.getAttributeAsBigDecimal(serieElem, "NULOP");
			BigDecimal codProdPA = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "CODPRODPA");
			BigDecimal seqOP = XMLUtils.getAttributeAsBigDecimal(serieElem, "SEQOP");
			String seriePA = XMLUtils.getContentAsString(serieElem);
			BigDecimal idIproc = XMLUtils.getAttributeAsBigDecimal(serieElem, "IDIPROC");
			String isEdition = XMLUtils.getAttributeAsString(serieElem, "EDITION");
			BigDecimal nuApo = XMLUtils.getAttributeAsBigDecimal(serieElem, "NUAPO");

			String entityName = null;

			// PERDA defaults to "N" and is read from the request only in the finished-product
			// mode; for an edit, a missing PERDA reads as null.
			String perda = "N";
			if (idIproc == null) {
				entityName = "SerieLancamentoOP";
			} else {
				perda = XMLUtils.getAttributeAsString(serieElem, "PERDA");
				entityName = "SerieProdutoAcabado";
			}

			if (isEdition == null) {
				DynamicVO serieVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);

				if (idIproc == null) {
					serieVO.setProperty("NULOP", nulop);
					serieVO.setProperty("SEQOP", seqOP);
				} else {
					serieVO.setProperty("IDIPROC", idIproc);
					serieVO.setProperty("PERDA", perda);
					serieVO.setProperty("LIBERADO", "N");
					
					if("S".equals(perda))
						serieVO.setProperty("NUAPO", nuApo);
				}

				serieVO.setProperty("CODPRODPA", codProdPA);
				serieVO.setProperty("SERIEPA", seriePA);
				dwfEntityFacade.createEntity(entityName, serieVO);
			} else {
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(entityName,
						new Object[] { idIproc, codProdPA, seriePA });
				DynamicVO serieVO = (DynamicVO) entity.getValueObject();
				serieVO.setProperty("PERDA", perda);
				
				// NUAPO is kept only for a loss and is cleared otherwise, so switching a serial
				// back from loss removes its link.
				if ("S".equals(perda)) {
					serieVO.setProperty("NUAPO", nuApo);
				} else {
					serieVO.setProperty("NUAPO", null);
				}

				// The changed value object must be set back on the entity for the edit to be
				// stored.
				entity.setValueObject((EntityVO) serieVO);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
