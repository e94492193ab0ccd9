/*
 * Serves remote calls that edit and read a production-process flow diagram, and that publish,
 * validate, duplicate or version that process. Each public method reads a params element from the
 * request body and opens a JapeSession; the methods that read or publish also open a JDBC session.
 * The method then works on entities through the DWF entity facade or native SQL, writes its answer
 * as XML into the response body and closes the sessions in finally. A diagram node is stored as a
 * base ElementoFluxo row plus a type-specific row (Atividade, EventoFluxo, Lane, Gateway or
 * TransicaoFluxo) with the same IDEFX, so creation writes the base row first and removal deletes
 * the specific row before the base row. Loading, validation and duplication are delegated to
 * helper singletons, and the only shared state is the SessionContext kept for the failure paths.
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
import br.com.meldaria.mgeprod.model.helper.DuplicarProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.ErroProcessoProdutivo;
import br.com.meldaria.mgeprod.model.helper.NivelErro;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Keeps no per-call state: each service method builds everything it needs from the ServiceContext
 * it receives, and the only field is the container-supplied session context.
 */
public class ProcessoProdutivoSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and passed to SPBeanUtils.throwExceptionRollingBack by the catch
	 * blocks that use it.
	 */
	private javax.ejb.SessionContext context;

	/**
	 * Creates a diagram element as a base ElementoFluxo row, plus an Atividade row with the same
	 * IDEFX when the request names a lane. It replies with the new IDEFX. idProc, tipo, x1Pos and
	 * y1Pos are required and the rest are optional.
	 */
	public void adicionarElemento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc");
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo");
			BigDecimal x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getAttributeAsBigDecimal(params, "y2Pos");
			BigDecimal laneID = XMLUtils.getAttributeAsBigDecimal(params, "laneID");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			// Starts from the entity's default value object, so columns not set here keep their
			// defaults. x2Pos, y2Pos and descricao are set even when absent, which sets them to
			// null.
			DynamicVO elementoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ElementoFluxo");
			elementoVO.setProperty("IDPROC", idProc);
			elementoVO.setProperty("TIPO", tipo);
			elementoVO.setProperty("X1POS", x1Pos);
			elementoVO.setProperty("X2POS", x2Pos);
			elementoVO.setProperty("Y1POS", y1Pos);
			elementoVO.setProperty("Y2POS", y2Pos);
			elementoVO.setProperty("DESCRICAO", descricao);
			// The lane link is only set when given, so an element outside any lane keeps the
			// default IDEFXLANE.
			if (laneID != null)
				elementoVO.setProperty("IDEFXLANE", laneID);

			dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) elementoVO);
			// IDEFX is read back from the same value object after createEntity, so the code relies
			// on the creation filling in the generated key. Both the Atividade row and the reply
			// use this value.
			BigDecimal idEfx = elementoVO.asBigDecimal("IDEFX");

			// Only elements placed inside a lane get an Atividade row. For example, laneID 12
			// yields an ElementoFluxo row plus an Atividade row, while no laneID yields only the
			// ElementoFluxo row.
			if (laneID != null) {
				DynamicVO atividadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Atividade");
				atividadeVO.setProperty("IDEFX", idEfx);
				atividadeVO.setProperty("IDPROC", idProc);
				dwfEntityFacade.createEntity("Atividade", (EntityVO) atividadeVO);
			}

			// Every add method replies in this shape: one elemento element with an IDEFX
			// attribute, which the client needs to address the new node in later update and remove
			// calls.
			Element elemento = new Element("elemento");
			XMLUtils.addAttributeElement(elemento, "IDEFX", idEfx);
			ctx.getBodyElement().addContent(elemento);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates an event as a base ElementoFluxo row, then an EventoFluxo row keyed by the same
	 * IDEFX. Unlike adicionarElemento, IDEFXLANE is set unconditionally, so a missing laneID sets
	 * it to null instead of leaving the default.
	 */
	public void adicionarEvento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc");
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo");
			BigDecimal x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getAttributeAsBigDecimal(params, "y2Pos");
			BigDecimal laneID = XMLUtils.getAttributeAsBigDecimal(params, "laneID");
			// idAnexado links this event to another element through IDEFXANEXADO. removerElemento
			// later finds events by that column and removes them along with the element they point
			// to.
			BigDecimal idAnexado = XMLUtils.getAttributeAsBigDecimal(params, "idAnexado");
			// identificador is read as the content of a child element, not as an attribute like
			// the other parameters.
			String identificador = XMLUtils.getContentChildAsString(params, "identificador");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			DynamicVO elementoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ElementoFluxo");
			elementoVO.setProperty("IDPROC", idProc);
			elementoVO.setProperty("TIPO", tipo);
			elementoVO.setProperty("X1POS", x1Pos);
			elementoVO.setProperty("X2POS", x2Pos);
			elementoVO.setProperty("Y1POS", y1Pos);
			elementoVO.setProperty("Y2POS", y2Pos);
			elementoVO.setProperty("IDEFXLANE", laneID);
			elementoVO.setProperty("DESCRICAO", descricao);

			dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) elementoVO);
			BigDecimal idEfx = elementoVO.asBigDecimal("IDEFX");

			DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoFluxo");
			eventoVO.setProperty("IDEFX", idEfx);
			// Both optional event fields are only set when present; otherwise the EventoFluxo
			// defaults stay.
			if (identificador != null)
				eventoVO.setProperty("IDENTIFICADOR", identificador);
			if (idAnexado != null)
				eventoVO.setProperty("IDEFXANEXADO", idAnexado);
			dwfEntityFacade.createEntity("EventoFluxo", (EntityVO) eventoVO);

			Element elemento = new Element("elemento");
			XMLUtils.addAttributeElement(elemento, "IDEFX", idEfx);
			ctx.getBodyElement().addContent(elemento);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a lane as a base ElementoFluxo row plus a Lane row that points at its pool through
	 * IDEFXPOOL. idPool is required, so every lane created here names a pool, and the base row
	 * gets no IDEFXLANE.
	 */
	public void adicionarLanes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc");
			BigDecimal idPool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idPool");
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo");
			BigDecimal x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getAttributeAsBigDecimal(params, "y2Pos");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			DynamicVO elementoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ElementoFluxo");
			elementoVO.setProperty("IDPROC", idProc);
			elementoVO.setProperty("TIPO", tipo);
			elementoVO.setProperty("X1POS", x1Pos);
			elementoVO.setProperty("X2POS", x2Pos);
			elementoVO.setProperty("Y1POS", y1Pos);
			elementoVO.setProperty("Y2POS", y2Pos);
			elementoVO.setProperty("DESCRICAO", descricao);

			dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) elementoVO);
			BigDecimal idEfx = elementoVO.asBigDecimal("IDEFX");

			DynamicVO laneVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Lane");
			laneVO.setProperty("IDEFX", idEfx);
			laneVO.setProperty("IDEFXPOOL", idPool);
			dwfEntityFacade.createEntity("Lane", (EntityVO) laneVO);

			Element elemento = new Element("elemento");
			XMLUtils.addAttributeElement(elemento, "IDEFX", idEfx);
			ctx.getBodyElement().addContent(elemento);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a gateway as a base ElementoFluxo row plus a Gateway row with the same IDEFX. The
	 * lane is set only when given, and no description is stored.
	 */
	public void adicionarGateway(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc");
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo");
			BigDecimal x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getAttributeAsBigDecimal(params, "y2Pos");
			BigDecimal laneID = XMLUtils.getAttributeAsBigDecimal(params, "laneID");

			DynamicVO elementoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ElementoFluxo");
			elementoVO.setProperty("IDPROC", idProc);
			elementoVO.setProperty("TIPO", tipo);
			elementoVO.setProperty("X1POS", x1Pos);
			elementoVO.setProperty("X2POS", x2Pos);
			elementoVO.setProperty("Y1POS", y1Pos);
			elementoVO.setProperty("Y2POS", y2Pos);
			if (laneID != null)
				elementoVO.setProperty("IDEFXLANE", laneID);

			dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) elementoVO);
			BigDecimal idEfx = elementoVO.asBigDecimal("IDEFX");

			DynamicVO gatewayVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Gateway");
			gatewayVO.setProperty("IDEFX", idEfx);
			dwfEntityFacade.createEntity("Gateway", (EntityVO) gatewayVO);

			Element elemento = new Element("elemento");
			XMLUtils.addAttributeElement(elemento, "IDEFX", idEfx);
			ctx.getBodyElement().addContent(elemento);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Resizes a pool and its lanes in one request. Each lane child carries an id and all four
	 * coordinates, and the pool's coordinates come from attributes on params. Lanes and the pool
	 * are both ElementoFluxo rows looked up by primary key, and only their coordinate columns
	 * change.
	 */
	public void atualizarTamanhoLanes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// These are declared outside the loop and overwritten for each lane. No value carries
			// over between iterations, because all five are required on every lane child.
			BigDecimal idEfx = null;
			BigDecimal x1Pos = null;
			BigDecimal y1Pos = null;
			BigDecimal x2Pos = null;
			BigDecimal y2Pos = null;

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Collection<Element> lanes = params.getChildren("lane");
			// With no lane children the loop does nothing and only the pool is updated.
			for (Element lane : lanes) {
				idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(lane, "id");
				x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(lane, "x1Pos");
				y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(lane, "y1Pos");
				x2Pos = XMLUtils.getRequiredAttributeAsBigDecimal(lane, "x2Pos");
				y2Pos = XMLUtils.getRequiredAttributeAsBigDecimal(lane, "y2Pos");

				PersistentLocalEntity persistentElemento = dwfEntityFacade.findEntityByPrimaryKey("ElementoFluxo",
						idEfx);
				DynamicVO elementoVO = (DynamicVO) persistentElemento.getValueObject();
				elementoVO.setProperty("X1POS", x1Pos);
				elementoVO.setProperty("Y1POS", y1Pos);
				elementoVO.setProperty("X2POS", x2Pos);
				elementoVO.setProperty("Y2POS", y2Pos);
				// A change takes effect by passing the edited value object back to setValueObject
				// on the same persistent entity.
				persistentElemento.setValueObject((EntityVO) elementoVO);
			}

			// The pool attributes are required but are read only after all lanes are processed. A
			// request missing them therefore fails after the lane updates have already been
			// applied in this session.
			BigDecimal idPool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "poolId");
			BigDecimal x1Pool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pool");
			BigDecimal y1Pool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pool");
			BigDecimal x2Pool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x2Pool");
			BigDecimal y2Pool = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y2Pool");

			PersistentLocalEntity persistentPool = dwfEntityFacade.findEntityByPrimaryKey("ElementoFluxo",
					idPool);
			DynamicVO poolVO = (DynamicVO) persistentPool.getValueObject();
			poolVO.setProperty("X1POS", x1Pool);
			poolVO.setProperty("Y1POS", y1Pool);
			poolVO.setProperty("X2POS", x2Pool);
			poolVO.setProperty("Y2POS", y2Pool);
			persistentPool.setValueObject((EntityVO) poolVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Partially updates one ElementoFluxo row: every field is optional, and only fields present in
	 * the request overwrite stored values.
	 */
	public void atualizarElemento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");
			BigDecimal laneID = XMLUtils.getAttributeAsBigDecimal(params, "laneID");
			BigDecimal x1Pos = XMLUtils.getAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getAttributeAsBigDecimal(params, "y2Pos");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			PersistentLocalEntity persistentElemento = dwfEntityFacade.findEntityByPrimaryKey("ElementoFluxo",
					idEfx);
			DynamicVO elementoVO = (DynamicVO) persistentElemento.getValueObject();
			if (descricao != null)
				elementoVO.setProperty("DESCRICAO", descricao);
			// The start point moves only when both of its coordinates arrive. For example,
			// x1Pos=40 without y1Pos leaves both X1POS and Y1POS unchanged, while x2Pos and y2Pos
			// are each applied on their own.
			if ((x1Pos != null) && (y1Pos != null)) {
				elementoVO.setProperty("X1POS", x1Pos);
				elementoVO.setProperty("Y1POS", y1Pos);
			}
			if (x2Pos != null)
				elementoVO.setProperty("X2POS", x2Pos);
			if (y2Pos != null)
				elementoVO.setProperty("Y2POS", y2Pos);
			// The lane can be changed here but not cleared, because an absent laneID is skipped.
			if (laneID != null)
				elementoVO.setProperty("IDEFXLANE", laneID);
			persistentElemento.setValueObject((EntityVO) elementoVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates an event's base row and its EventoFluxo row. Unlike atualizarElemento, the
	 * coordinates and laneID are required and are always overwritten.
	 */
	public void atualizarEvento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");
			BigDecimal idAnexado = XMLUtils.getAttributeAsBigDecimal(params, "idAnexado");
			BigDecimal laneID = XMLUtils.getRequiredAttributeAsBigDecimal(params, "laneID");
			BigDecimal x1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x1Pos");
			BigDecimal y1Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y1Pos");
			BigDecimal x2Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "x2Pos");
			BigDecimal y2Pos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "y2Pos");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");

			PersistentLocalEntity persistentElemento = dwfEntityFacade.findEntityByPrimaryKey("ElementoFluxo",
					idEfx);
			DynamicVO elementoVO = (DynamicVO) persistentElemento.getValueObject();
			elementoVO.setProperty("X1POS", x1Pos);
			elementoVO.setProperty("Y1POS", y1Pos);
			elementoVO.setProperty("X2POS", x2Pos);
			elementoVO.setProperty("Y2POS", y2Pos);
			elementoVO.setProperty("IDEFXLANE", laneID);
			if (descricao != null) {
				elementoVO.setProperty("DESCRICAO", descricao);
			}
			persistentElemento.setValueObject((EntityVO) elementoVO);

			PersistentLocalEntity persistentEvento = dwfEntityFacade.findEntityByPrimaryKey("EventoFluxo",
					idEfx);
			DynamicVO eventoVO = (DynamicVO) persistentEvento.getValueObject();
			// idAnexado is optional but is set unconditionally. A request without it therefore
			// sets IDEFXANEXADO to null, unlinking the event from the element it pointed to.
			eventoVO.setProperty("IDEFXANEXADO", idAnexado);
			persistentEvento.setValueObject((EntityVO) eventoVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a transition between two existing elements. It writes a base ElementoFluxo row with
	 * only IDPROC and TIPO (no coordinates), then a TransicaoFluxo row holding the origin and
	 * destination IDEFX values.
	 */
	public void adicionarTransicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc");
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo");
			BigDecimal origem = XMLUtils.getRequiredAttributeAsBigDecimal(params, "origem");
			BigDecimal destino = XMLUtils.getRequiredAttributeAsBigDecimal(params, "destino");

			DynamicVO elementoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ElementoFluxo");
			elementoVO.setProperty("IDPROC", idProc);
			elementoVO.setProperty("TIPO", tipo);

			dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) elementoVO);
			BigDecimal idEfx = elementoVO.asBigDecimal("IDEFX");

			DynamicVO transicaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransicaoFluxo");
			transicaoVO.setProperty("IDEFX", idEfx);
			transicaoVO.setProperty("IDEFXORIG", origem);
			transicaoVO.setProperty("IDEFXDEST", destino);
			dwfEntityFacade.createEntity("TransicaoFluxo", (EntityVO) transicaoVO);

			Element elemento = new Element("elemento");
			XMLUtils.addAttributeElement(elemento, "IDEFX", idEfx);
			ctx.getBodyElement().addContent(elemento);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes an element and everything linked to it, in this order: its transitions, then each
	 * event linked to it (with that event's own transitions), then the element's Atividade and
	 * ElementoFluxo rows.
	 */
	public void removerElemento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");
			// Transitions go first, so no TransicaoFluxo row remains that names the element being
			// removed.
			removerTransicoesDeElemento(idEfx);

			// Linked events are found where IDEFXANEXADO equals the removed element's id. That is
			// the link written by adicionarEvento and atualizarEvento.
			Collection<DynamicVO> elementosAnexadosVO = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("EventoFluxo", "this.IDEFXANEXADO = ?", new Object[] { idEfx }));

			for (DynamicVO dynamicVO : elementosAnexadosVO) {
				BigDecimal idefxBoundary = dynamicVO.asBigDecimal("IDEFX");
				removerTransicoesDeElemento(idefxBoundary);
				// Each linked event loses its EventoFluxo row first and then its base row,
				// matching the order used everywhere else in this class.
				dwfEntityFacade.removeEntity("EventoFluxo", new Object[] { idefxBoundary });
				dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idefxBoundary });
			}

			// The Atividade row is removed before the base row, the reverse of the creation order
			// in adicionarElemento.
			dwfEntityFacade.removeEntity("Atividade", new Object[] { idEfx });
			dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfx });
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Finds every TransicaoFluxo whose origin or destination is idEfx and deletes both its
	 * TransicaoFluxo and ElementoFluxo rows. It opens no session of its own, so it runs inside the
	 * caller's Jape session and any failure reaches the caller's catch.
	 */
	private void removerTransicoesDeElemento(BigDecimal idEfx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> findByDynamicFinderAsVO = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TransicaoFluxo", "this.IDEFXORIG = ? OR this.IDEFXDEST = ?", new Object[] { idEfx, idEfx }));
		for (DynamicVO dynamicVO : findByDynamicFinderAsVO) {
			dwfEntityFacade.removeEntity("TransicaoFluxo", new Object[] { dynamicVO.asBigDecimal("IDEFX") });
			dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { dynamicVO.asBigDecimal("IDEFX") });
		}
	}

	/**
	 * Removes an event and the transitions the client lists. Unlike removerElemento, transitions
	 * are not looked up here: only those sent as transicao children are deleted, and events linked
	 * to this one are left in place.
	 */
	public void removerEvento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<Element> transicoes = params.getChildren("transicao");
			// The listed transitions are deleted before the event, each losing its TransicaoFluxo
			// row and then its ElementoFluxo row.
			for (Element transicao : transicoes) {
				BigDecimal idEfxTransicao = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "idEfx");
				dwfEntityFacade.removeEntity("TransicaoFluxo", new Object[] { idEfxTransicao });
				dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfxTransicao });
			}

			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");

			dwfEntityFacade.removeEntity("EventoFluxo", new Object[] { idEfx });
			dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfx });
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Follows the same sequence as removerEvento but ends with the Gateway row and the gateway's
	 * base row.
	 */
	public void removerGateway(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<Element> transicoes = params.getChildren("transicao");
			for (Element transicao : transicoes) {
				BigDecimal idEfxTransicao = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "idEfx");
				dwfEntityFacade.removeEntity("TransicaoFluxo", new Object[] { idEfxTransicao });
				dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfxTransicao });
			}

			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");

			dwfEntityFacade.removeEntity("Gateway", new Object[] { idEfx });
			dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfx });
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes a single transition, specific row first and base row second. The two elements it
	 * linked are left as they are.
	 */
	public void removerTransicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idEfx = XMLUtils.getRequiredAttributeAsBigDecimal(params, "idEfx");

			dwfEntityFacade.removeEntity("TransicaoFluxo", new Object[] { idEfx });
			dwfEntityFacade.removeEntity("ElementoFluxo", new Object[] { idEfx });
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the diagram of process idProc by delegating to ProcessoProdutivoHelper and appending
	 * the element it returns to the response. A JDBC session is opened around the call, and errors
	 * are rethrown through MGEModelException.throwMe instead of SPBeanUtils.
	 */
	public void inicializaDiagrama(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
		    hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			ProcessoProdutivoHelper helper = ProcessoProdutivoHelper.getInstance();

			ctx.getBodyElement().addContent(helper.getDiagramaElement(XMLUtils.getRequiredAttributeAsBigDecimal(params, "idProc")));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends the element built by getMateriasPrimasElement. All four parameters are optional, so
	 * the helper may receive null for any of them.
	 */
	public void getMateriasPrimas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
		    hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			BigDecimal codProdPA = XMLUtils.getAttributeAsBigDecimal(params, "codProdPA");
			String controlePA = XMLUtils.getAttributeAsString(params, "controlePA");
			BigDecimal qtdLote = XMLUtils.getAttributeAsBigDecimal(params, "qtdLote");

			ProcessoProdutivoHelper helper = ProcessoProdutivoHelper.getInstance();
			Element materiasPrimasElement = helper.getMateriasPrimasElement(idProc, codProdPA, controlePA, qtdLote);
			ctx.getBodyElement().addContent(materiasPrimasElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Takes the same inputs as getMateriasPrimas and appends the helper's getSubprodutosElement
	 * result. Failures here go through SPBeanUtils rather than throwMe.
	 */
	public void getSubprodutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			BigDecimal codProdPA = XMLUtils.getAttributeAsBigDecimal(params, "codProdPA");
			String controlePA = XMLUtils.getAttributeAsString(params, "controlePA");
			BigDecimal qtdLote = XMLUtils.getAttributeAsBigDecimal(params, "qtdLote");

			ProcessoProdutivoHelper helper = ProcessoProdutivoHelper.getInstance();
			ctx.getBodyElement().addContent(helper.getSubprodutosElement(idProc, codProdPA, controlePA, qtdLote));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates the diagram and, if the findings allow it, deploys the process; otherwise it lists
	 * the findings. The response always gets an errors element, which stays empty when publication
	 * goes ahead.
	 */
	public void publicarDiagrama(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
		    hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			BigDecimal codPrc = XMLUtils.getAttributeAsBigDecimal(params, "codPrc");
			Boolean ignorarWarnings = XMLUtils.getAttributeAsBoolean(params, "ignorarWarnings");
			Boolean desmonte = XMLUtils.getAttributeAsBoolean(params, "desmonte");
			Element root = new Element("errors");
			ProcessoProdutivoHelper ppHelper = ProcessoProdutivoHelper.getInstance();
			// Validation runs on the JDBC session opened above, and the findings decide whether
			// deployment happens.
			List<ErroProcessoProdutivo> erros = ppHelper.validarDiagrama(idProc, jdbc);
			boolean interromperPublicacao = false;
			// Without ignorarWarnings any finding blocks publication; with it, only a finding at
			// NivelErro.ERRO blocks. For example, two warnings and no errors block publication
			// when ignorarWarnings is false but allow it when it is true.
			if ((!ignorarWarnings) && (erros.size() > 0)) {
				interromperPublicacao = true;
			} else if (ignorarWarnings) {
				for (ErroProcessoProdutivo erro : erros) {
					if (erro.getNivel() == NivelErro.ERRO) {
						interromperPublicacao = true;
						break;
					}
				}
			}

			if (!interromperPublicacao) {
				// Deployment runs before either branch below, so the desmonte check and the
				// formula update both act on a process already deployed in this call.
				ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
				cph.deployProcesso(idProc);
				// When desmonte is set, the process's PA list is checked against the process named
				// by CODPRCPRODUCAO. Otherwise the production formulas are updated for codPrc.
				if (desmonte) {
					DynamicVO processoProdutivoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
							new Object[] { idProc });
					// The query comes from the bundled SQL resource and is bound to the process id
					// and to CODPRCPRODUCAO, both read from the ProcessoProdutivo row.
					NativeSql queValidaListaPAsProcessoProdutivoRelacionado = null;
					ResultSet rs = null;
					try {
						queValidaListaPAsProcessoProdutivoRelacionado = new NativeSql(jdbc, getClass(),
								"ProcessoProdutivoSPBean_queValidaListaPAsProcessoProdutivoRelacionado.sql");

						queValidaListaPAsProcessoProdutivoRelacionado.setNamedParameter("IDPROC", processoProdutivoVO.asBigDecimal("IDPROC"));

						queValidaListaPAsProcessoProdutivoRelacionado.setNamedParameter("CODPRCPRODUCAO",
								processoProdutivoVO.asBigDecimal("CODPRCPRODUCAO"));

						rs = queValidaListaPAsProcessoProdutivoRelacionado.executeQuery();

						// Any returned row fails publication. The first row's CODPRODPA and its
						// CONTROLEPA, trimmed by ComercialUtils.trimControleEstoque, are formatted
						// into a localized message, and the exception reaches the outer catch.
						if (rs.next()) {
							throw new Exception(I18nServerSideBundle.getString("msgErroProdutoPAInexistenteNoProcessoProdutivoRelacionado",
									ProcessoProdutivoSPBean.class, null, new Object[] { rs.getBigDecimal("CODPRODPA"),
											ComercialUtils.trimControleEstoque(rs.getString("CONTROLEPA")) }));
						}
					} finally {
						// The inner finally releases the result set and statement whether the
						// check passes or throws.
						JdbcUtils.closeResultSet(rs);
						NativeSql.releaseResources(queValidaListaPAsProcessoProdutivoRelacionado);
					}
				} else {
					ProcessoProdutivoHelper processoHelper = ProcessoProdutivoHelper.getInstance();
					processoHelper.atualizarFormulasProducao(jdbc, idProc, codPrc);
				}
			} else {
				// When publication is blocked, each finding becomes an error element with codigo,
				// descricao and tipo. tipo is erro for NivelErro.ERRO and warning for every other
				// level.
				for (ErroProcessoProdutivo error : erros) {
					Element errorElement = new Element("error");
					XMLUtils.addContentElement(errorElement, "codigo", error.getCodigo());
					XMLUtils.addContentElement(errorElement, "descricao", error.getDescricao());
					XMLUtils.addContentElement(errorElement, "tipo", error.getNivel() == NivelErro.ERRO ? "erro" : "warning");
					root.addContent(errorElement);
				}
			}
			ctx.getBodyElement().addContent(root);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	  
	}

	/**
	 * Runs the same diagram validation as publicarDiagrama without deploying, and returns every
	 * finding in an errors element with the same codigo, descricao and tipo layout.
	 */
	public void validarDiagrama(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = entityFacade.getJdbcWrapper();

		try {
		    hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			Element error;
			Element root = new Element("errors");
			ProcessoProdutivoHelper ppHelper = ProcessoProdutivoHelper.getInstance();
			List<ErroProcessoProdutivo> erros = ppHelper.validarDiagrama(idProc, jdbc);
			for (ErroProcessoProdutivo erro : erros) {
				error = new Element("error");
				XMLUtils.addContentElement(error, "codigo", erro.getCodigo());
				XMLUtils.addContentElement(error, "descricao", erro.getDescricao());
				XMLUtils.addContentElement(error, "tipo", erro.getNivel() == NivelErro.ERRO ? "erro" : "warning");
				root.addContent(error);
			}
			ctx.getBodyElement().addContent(root);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the distinct PA product codes of process idProc with their TGFPRO descriptions, one
	 * produto element each inside a produtos element.
	 */
	public void getProdutosPAProcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queProdutosPA = null;
		ResultSet rsProdutosPA = null;

		try {
		    hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");

			// The SQL is built inline with a named IDPROC parameter; the result set and statement
			// are released in finally.
			queProdutosPA = new NativeSql(jdbc);
			queProdutosPA.appendSql(" SELECT DISTINCT LPA.CODPRODPA, PRO.DESCRPROD ");
			queProdutosPA.appendSql(" FROM TPRLPA LPA ");
			queProdutosPA.appendSql(" INNER JOIN TGFPRO PRO ON(PRO.CODPROD = LPA.CODPRODPA) ");
			queProdutosPA.appendSql(" WHERE LPA.IDPROC = :IDPROC ");
			queProdutosPA.setNamedParameter("IDPROC", idProc);
			rsProdutosPA = queProdutosPA.executeQuery();
			Element produtoElem;
			Element produtosElem = new Element("produtos");
			// An idProc with no PA rows yields an empty produtos element rather than an error.
			while (rsProdutosPA.next()) {
				produtoElem = new Element("produto");
				XMLUtils.addContentElement(produtoElem, "CODPRODPA", rsProdutosPA.getBigDecimal("CODPRODPA"));
				XMLUtils.addContentElement(produtoElem, "DESCRPROD", rsProdutosPA.getString("DESCRPROD"));
				produtosElem.addContent(produtoElem);
			}
			ctx.getBodyElement().addContent(produtosElem);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcUtils.closeResultSet(rsProdutosPA);
			NativeSql.releaseResources(queProdutosPA);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	  /**
	   * Lists the controle values offered for product produto in process idProc. The source
	   * depends on whether the process has a PA row for that product whose CONTROLEPA is a single
	   * space.
	   */
	  public void getControlesProdutoPAProcesso(ServiceContext ctx)
	    throws MGEModelException
	  {
	    JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    NativeSql queControlesUnicos = null;
	    ResultSet rsControlesUnicos = null;
	    try
	    {
	      hnd = JapeSession.open();
	      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfEntityFacade.getJdbcWrapper();
	      jdbc.openSession();
	      
	      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	      BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
	      BigDecimal produto = XMLUtils.getAttributeAsBigDecimal(params, "produto");
	      
	      Element controlesElem = new Element("controles");
	      
	      // The finder matches PA rows of this process and product stored with CONTROLEPA equal to
	      // a single space; only whether any exist matters.
	      Collection<DynamicVO> controlesVazioVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado", "this.IDPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA = ' '", new Object[] { idProc, produto }));
	      
	      // When such a row exists, the options come from the product itself: if TIPCONTEST is S,
	      // each line of LISCONTEST becomes a controle, otherwise the list stays empty. For
	      // example, a LISCONTEST holding the lines A and B yields two controle elements.
	      if (controlesVazioVOList.size() >= 1)
	      {
	        DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { produto });
	        if ("S".equals(produtoVO.asString("TIPCONTEST")))
	        {
	          Collection<String> controlesList = StringUtils.getLines(produtoVO.asString("LISCONTEST"));
	          for (String controle : controlesList) {
	            XMLUtils.addContentElement(controlesElem, "controle", controle);
	          }
	        }
	      }
	      else
	      {
	        // Otherwise the values come from the process's own PA rows for that product, taken
	        // distinct and skipping empty ones.
	        queControlesUnicos = new NativeSql(jdbc);
	        queControlesUnicos.appendSql(" SELECT DISTINCT CONTROLEPA ");
	        queControlesUnicos.appendSql(" FROM TPRLPA LPA ");
	        queControlesUnicos.appendSql(" WHERE LPA.IDPROC = :IDPROC ");
	        queControlesUnicos.appendSql(" AND LPA.CODPRODPA = :CODPRODPA ");
	        queControlesUnicos.setNamedParameter("IDPROC", idProc);
	        queControlesUnicos.setNamedParameter("CODPRODPA", produto);
	        rsControlesUnicos = queControlesUnicos.executeQuery();
	        while (rsControlesUnicos.next()) {
	          if (StringUtils.isNotEmpty(rsControlesUnicos.getString("CONTROLEPA"))) {
	            XMLUtils.addContentElement(controlesElem, "controle", rsControlesUnicos.getString("CONTROLEPA"));
	          }
	        }
	      }
	      ctx.getBodyElement().addContent(controlesElem);
	    }
	    catch (Exception e)
	    {
	      SPBeanUtils.throwExceptionRollingBack(e, this.context);
	    }
	    finally
	    {
	      JdbcUtils.closeResultSet(rsControlesUnicos);
	      NativeSql.releaseResources(queControlesUnicos);
	      JdbcWrapper.closeSession(jdbc);
	      JapeSession.close(hnd);
	    }
	  }

	/**
	 * These container lifecycle callbacks do nothing, since the bean holds no state besides the
	 * session context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Stores the context used by the failure paths that call SPBeanUtils.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Copies or versions process idProc through DuplicarProcessoProdutivoHelper, calling versionar
	 * when isVersionamento is true and duplicar otherwise. It replies with the new IDPROC plus any
	 * warnings the helper collected.
	 */
	public void duplicarProcessoProdutivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Sets the session's finder row limit to -1 before the helper runs its lookups.
			hnd.setFindersMaxRows(-1);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			BigDecimal codPrc = XMLUtils.getAttributeAsBigDecimal(params, "codPrc");
			String descricao = XMLUtils.getAttributeAsString(params, "descricao");
			boolean isVersionamento = XMLUtils.getAttributeAsBoolean(params, "isVersionamento");
			// The CODPROD content of each produtoPA child becomes one of the PA products passed to
			// the helper.
			Collection<BigDecimal> produtosPA = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "produtoPA", "CODPROD");
			DuplicarProcessoProdutivoHelper helper =  DuplicarProcessoProdutivoHelper.getInstance(); 

			BigDecimal novoIdProc = null;
			if(!isVersionamento) {				
				novoIdProc = helper.duplicar(idProc, codPrc, descricao, produtosPA);
			}
			else {
				novoIdProc = helper.versionar(idProc, codPrc, descricao, produtosPA);
			}
			
			Element result = new Element("novoProcessoProdutivo");
			XMLUtils.addAttributeElement(result, "IDPROC", novoIdProc);
			ctx.getBodyElement().addContent(result);

			// Warnings are read from the same helper instance after the copy. The avisos element
			// is only added when at least one warning exists, so clients must treat it as
			// optional.
			List<String> avisos = helper.getAvisos();
			if (!avisos.isEmpty()) {
				Element avisosElem = new Element("avisos");
				for (String aviso : avisos) {
					Element msgElem = new Element("aviso");
					msgElem.addContent(aviso);
					avisosElem.addContent(msgElem);
				}
				ctx.getBodyElement().addContent(avisosElem);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reports whether VersionamentoProcessoProdutivoHelper finds production orders for the given
	 * PA product and controle of process idProc. The answer is the text S or N, appended directly
	 * to the response body.
	 */
	public void validaVersionamentoPA(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String resultElem = null;
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal idProc = XMLUtils.getAttributeAsBigDecimal(params, "idProc");
			BigDecimal codProdPA = XMLUtils.getAttributeAsBigDecimal(params, "codProdPA");
			String controlePA = XMLUtils.getAttributeAsString(params, "controlePA");
			VersionamentoProcessoProdutivoHelper versionar = VersionamentoProcessoProdutivoHelper.getInstance();
			
			// controlePA goes through StringUtils.getNullAsEmpty, so an absent attribute is not
			// passed to the helper as null.
			if(versionar.possuiProdutoPAOrdensProducaoLancadas(idProc, codProdPA, StringUtils.getNullAsEmpty(controlePA))) {
				resultElem = "S";
			} else {
				resultElem = "N";
			}

			ctx.getBodyElement().addContent(resultElem);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
