/*
 * Builds, as a JDOM element tree, a BPMN 2.0 definitions document for the Activiti engine from the
 * stored records of one production process, read through the entity facade. buildXML resets the
 * negative counter for synthetic ids, creates the root, and addProcess hands the process to
 * addAllElements. addAllElements turns each stored flow element into an ElementoFluxo map, adds a
 * few synthetic elements, and sends each one by its TIPO code to a builder that appends the
 * matching BPMN element; embedded sub-processes re-enter addAllElements. The createdElements map
 * lives for the whole build and lets elements, messages and signals reached twice be written only
 * once. As a last step, the default BPMN namespace is pushed down to every unprefixed element.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.listener.activiti.AtividadeListener;
import br.com.meldaria.mgeprod.model.listener.activiti.MensagemListener;
import br.com.meldaria.mgeprod.model.listener.activiti.ProcessoListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;
import org.jdom.Namespace;

public class GeradorXMLActivitiHelper {

	/**
	 * Each prefix is joined to a raw value by BuilderId, so IDEFX 42 becomes "ele_42" and process
	 * 7 becomes "process_7".
	 */
	public static final String ACTIVITI_ELEMENT_PREFIX = "ele_";
	public static final String ACTIVITI_PROCESS_PREFIX = "process_";
	public static final String ACTIVITI_MESSAGE_PREFIX = "msg_";
	/**
	 * Same text as the element prefix, so the identifier "sk_controle_qualidade" becomes the
	 * signal id "ele_sk_controle_qualidade".
	 */
	public static final String ACTIVITI_SIGNAL_PREFIX = "ele_";

	/**
	 * Written as the namespace of activiti-prefixed extension elements, both through
	 * ActivitiNamespace.ACTIVITI and directly in the listener elements built from a prefix and
	 * URI.
	 */
	private static final String ACTIVITI_XML_NAMESPACE = "http://activiti.org/bpmn";
	/**
	 * Class.toString() yields "class " followed by the fully qualified name, so substring(6)
	 * leaves only the name, e.g.
	 * "br.com.meldaria.mgeprod.model.listener.activiti.AtividadeListener". This holds only while
	 * the listener types stay classes, since an interface prints "interface " instead.
	 */
	private static final String TASK_LISTENER_CLASS = AtividadeListener.class.toString().substring(6);
	/**
	 * Written as the class of the start and end executionListener that
	 * addExtensionsProcessListener puts on the top-level process.
	 */
	private static final String PROCESS_LISTENER_CLASS = ProcessoListener.class.toString().substring(6);
	/**
	 * Written only on the start listener added to type 3314 message catch events.
	 */
	private static final String MESSAGE_EVENT_LISTENER_CLASS = MensagemListener.class.toString().substring(6);

	/**
	 * Every lookup goes through this facade; it is set once, in getInstance.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Used as a set, since every value stored is null. Keys are mixed: the IDEFX BigDecimal of
	 * each built element, String ids of messages and signals, and the fixed strings "participant"
	 * and "collaboration". addAllElements skips ids found here, and the message and signal
	 * builders write each definition only once.
	 */
	private Map<Object, Object> createdElements;
	/**
	 * Next id handed to a synthetic element; buildXML sets it to -1 and each draw lowers it by
	 * one. It is null until buildXML runs, so drawing before then throws NullPointerException.
	 */
	BigDecimal proximoIdEfxAuxiliar;

	/**
	 * The only way to obtain an instance: it wires the facade from EntityFacadeFactory and starts
	 * with an empty createdElements map. Any exception from the factory propagates.
	 */
	public static GeradorXMLActivitiHelper getInstance() throws Exception {
		GeradorXMLActivitiHelper helper = new GeradorXMLActivitiHelper();

		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		helper.createdElements = new HashMap<>();

		return helper;
	}

	/**
	 * Leaves every field null; getInstance fills them.
	 */
	private GeradorXMLActivitiHelper() {
		super();
	}

	/**
	 * Only presence of the key matters, so the value is left null.
	 */
	private void addCreatedElement(Object id) throws Exception {
		createdElements.put(id, null);
	}

	private boolean isElementCreated(Object id) throws Exception {
		return createdElements.containsKey(id);
	}

	/**
	 * Returns the current value and then lowers the counter; right after buildXML the first call
	 * returns -1 and leaves -2.
	 */
	private BigDecimal getProximoIdEfxAuxiliar() {
		BigDecimal idefxAuxiliar = proximoIdEfxAuxiliar;
		proximoIdEfxAuxiliar = proximoIdEfxAuxiliar.subtract(BigDecimal.ONE);
		return idefxAuxiliar;
	}

	/**
	 * Reads every ElementoFluxo row of the process except TIPO 1111, in the order the finder
	 * returns them. For each row, TIPO and IDEFX are copied into a map, then its properties and
	 * transition attributes are added. With incluirElementosAuxiliares set, one synthetic end
	 * event heads the list and each type 1101 task is followed by its two auxiliary elements.
	 */
	private List<ElementoFluxo> getElementoFluxoList(BigDecimal idProcesso, boolean incluirElementosAuxiliares) throws Exception {
		Collection<DynamicVO> elementoFluxoVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ElementoFluxo", "this.IDPROC = ? AND this.TIPO != 1111",
				new Object[] { idProcesso }));

		List<ElementoFluxo> result = new ArrayList<ElementoFluxo>();

		// Saves the id the synthetic end event is about to take, so that every auxiliary flow
		// built in this call targets it. At the top level the counter is -1, so the end event is
		// -1; the first 1101 task then gets boundary -2 and flow -3.
		BigDecimal idEfxAuxiliarEndEvent = proximoIdEfxAuxiliar;
		if(incluirElementosAuxiliares) {
			// Cria elementos auxiliares usados para gerar o XML para o Activiti
			ElementoFluxo dummyEndEvent = new ElementoFluxo();
			// Type 3201 reaches the endEvent case of addAllElements, which writes this NAME as the
			// name attribute.
			dummyEndEvent.setProperty("TIPO", new BigDecimal(3201));
			dummyEndEvent.setProperty("NAME", "cloned_activity_end_event");
			dummyEndEvent.setProperty("IDEFX", getProximoIdEfxAuxiliar());
			result.add(dummyEndEvent);
		}

		for(DynamicVO elementoFluxoVO : elementoFluxoVOList) { // Loop nas atividades do processo
			ElementoFluxo elementoFluxo = new ElementoFluxo();

			elementoFluxo.setProperty("TIPO", elementoFluxoVO.asBigDecimal("TIPO"));
			elementoFluxo.setProperty("IDEFX", elementoFluxoVO.asBigDecimal("IDEFX"));

			// Properties are loaded before attributes, so the IDEFXORIG, IDEFXDEST and EXPCONDICAO
			// copied for a transition overwrite any property with the same name.
			addPropriedadeElementoFluxo(elementoFluxo);
			addAtributoElementoFluxo(elementoFluxo);
			result.add(elementoFluxo);

			if(incluirElementosAuxiliares) {
				// Cria elementos auxiliares usados para gerar o XML para o Activiti
				if(1101 == elementoFluxo.asInt("TIPO")) {
					result.addAll(gerarElementosAuxiliaresUserTask(elementoFluxoVO, idEfxAuxiliarEndEvent));
				}
			}
		}

		return result;
	}

	/**
	 * Returns two synthetic elements for one user task. The first is a type 3313 boundary event
	 * attached to the task and set to interrupt it. The second is a type 5101 flow from that event
	 * to the shared synthetic end event. Neither has a stored row, so later builders read them
	 * from the map. Type 3313 resolves to the fixed identifier "sk_atividade_duplicada_pa", so
	 * every such boundary event listens to the same signal.
	 */
	private List<ElementoFluxo> gerarElementosAuxiliaresUserTask(DynamicVO elementoFluxoVO, BigDecimal idEfxAuxiliarEndEvent) {
		List<ElementoFluxo> result = new ArrayList<>();

		// Cria um Sinal de Boundary Event
		ElementoFluxo dummyBoundaryEvent = new ElementoFluxo();
		dummyBoundaryEvent.setProperty("TIPO", new BigDecimal(3313));
		dummyBoundaryEvent.setProperty("NAME", "cloned_activity_signal_event");

		BigDecimal idEfxAuxBoundary = getProximoIdEfxAuxiliar();
		dummyBoundaryEvent.setProperty("IDEFX", idEfxAuxBoundary);
		dummyBoundaryEvent.setProperty("IDEFXANEXADO", elementoFluxoVO.asBigDecimal("IDEFX"));
		// buildBoundaryEventElement turns this into cancelActivity="true".
		dummyBoundaryEvent.setProperty("INTERROMPE", true);

		result.add(dummyBoundaryEvent);

		// Cria uma Seq. de Fluxo do Boundary Event para o End Event
		ElementoFluxo dummyFlowSequence = new ElementoFluxo();
		dummyFlowSequence.setProperty("TIPO", new BigDecimal(5101));
		dummyFlowSequence.setProperty("NAME", "cloned_activity_flow_to_end");
		dummyFlowSequence.setProperty("IDEFX", getProximoIdEfxAuxiliar());
		// The source is the boundary id drawn above; the flow's own id is drawn after it, so the
		// boundary gets -2 and the flow gets -3.
		dummyFlowSequence.setProperty("IDEFXORIG", idEfxAuxBoundary);
		dummyFlowSequence.setProperty("IDEFXDEST", idEfxAuxiliarEndEvent);

		result.add(dummyFlowSequence);

		return result;
	}

	/**
	 * Only type 5101 gets extra data: source, target and condition copied from the TransicaoFluxo
	 * row that shares its IDEFX. Other types are left as they are, and a failed lookup propagates.
	 */
	private void addAtributoElementoFluxo(ElementoFluxo elementoFluxo) throws Exception {
		switch (elementoFluxo.asInt("TIPO")) {
		case 5101:
			DynamicVO transicaoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TransicaoFluxo", new Object[] { elementoFluxo.asBigDecimal("IDEFX") });

			elementoFluxo.setProperty("IDEFXORIG", transicaoFluxoVO.asBigDecimal("IDEFXORIG"));
			elementoFluxo.setProperty("IDEFXDEST", transicaoFluxoVO.asBigDecimal("IDEFXDEST"));
			elementoFluxo.setProperty("EXPCONDICAO", transicaoFluxoVO.asString("EXPCONDICAO"));

			break;

		default:
			break;
		}
	}

	private void addPropriedadeElementoFluxo(ElementoFluxo elementoFluxo) throws Exception {
		Collection<DynamicVO> propriedadeElementoVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("PropriedadeElemento", "this.IDEFX = ?",
				new Object[] { elementoFluxo.asBigDecimal("IDEFX") }));

		for(DynamicVO propriedadeElementoVO : propriedadeElementoVOList) {
			String prop = propriedadeElementoVO.asString("NOME");

			String tipo = propriedadeElementoVO.asString("TIPO");
			if("F".equals(tipo)) {
				elementoFluxo.setProperty(prop, propriedadeElementoVO.asBigDecimal("DECVAL"));
			} else if("I".equals(tipo)) {
				elementoFluxo.setProperty(prop, propriedadeElementoVO.asInt("INTVAL"));
			} else if("T".equals(tipo)) {
				elementoFluxo.setProperty(prop, propriedadeElementoVO.asString("TEXTVAL"));
			} else if("D".equals(tipo)) {
				elementoFluxo.setProperty(prop, propriedadeElementoVO.asTimestamp("DATVAL"));
			}
		}
	}

	/**
	 * The steps run in a fixed order: reset the synthetic id counter, build the root, fill it with
	 * the process, and only then apply the namespace. Elements created without a namespace
	 * therefore end up in the BPMN default one.
	 */
	public Element buildXML(BigDecimal processoIdRef) throws Exception {
		// Resetting here makes synthetic ids restart at -1 for each call; createdElements is not
		// cleared.
		proximoIdEfxAuxiliar = new BigDecimal(-1);

		Element definitionsElem = buildDefinitionsElement();
		addProcess(definitionsElem, processoIdRef);

		setNamespaceRecursively(definitionsElem, ActivitiNamespace.DEFAULT);

		return definitionsElem;
	}

	/**
	 * Gives the namespace to an element and its descendants, but stops at the first element whose
	 * namespace has a non-empty prefix and leaves that element and its whole subtree as they are.
	 * activiti-prefixed listeners and fields keep their namespace this way, while unprefixed
	 * containers such as extensionElements move into the default namespace. The root already
	 * carries DEFAULT, whose prefix is empty, so recursion passes through it.
	 */
	private void setNamespaceRecursively(Element rootElement, Namespace namespace) {
		@SuppressWarnings("unchecked")
		List<Element> children = rootElement.getChildren();

		if(!"".equals(rootElement.getNamespace().getPrefix())) {
			return;
		}

		for(Element child : children) {
			setNamespaceRecursively(child, namespace);
		}

		rootElement.setNamespace(namespace);
	}

	/**
	 * Declares every prefix once on the root, so descendants can use the xsi and activiti prefixes
	 * without declaring them again.
	 */
	private Element buildDefinitionsElement() throws Exception {
		Element result = new Element("definitions");
		result.setNamespace(ActivitiNamespace.DEFAULT);

		result.addNamespaceDeclaration(ActivitiNamespace.XSI);
		result.addNamespaceDeclaration(ActivitiNamespace.ACTIVITI);
		result.addNamespaceDeclaration(ActivitiNamespace.BPMNDI);
		result.addNamespaceDeclaration(ActivitiNamespace.OMGDC);
		result.addNamespaceDeclaration(ActivitiNamespace.OMGDI);

		XMLUtils.setAttibuteValue(result, "typeLanguage", "http://www.w3.org/2001/XMLSchema");
		XMLUtils.setAttibuteValue(result, "expressionLanguage", "http://www.w3.org/1999/XPath");
		XMLUtils.setAttibuteValue(result, "targetNamespace", "br.com.meldaria.mgeprod");

		return result;
	}

	/**
	 * Loads the process by the given key, then uses the stored IDPROC for the process id and for
	 * its children. Listeners are inserted after the children so they become the first child. The
	 * process is appended last, so any message, signal or collaboration elements added to the root
	 * while it was being filled come before it.
	 */
	private void addProcess(Element definitionsElem, BigDecimal processIdRef) throws Exception {
		DynamicVO processVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { processIdRef });

		BigDecimal processId = processVO.asBigDecimal("IDPROC");
		Element processElem = buildProcessElement(processId);

		addAllElements(definitionsElem, processElem, processId, processVO.asString("DESCRABREV"));
		addExtensionsProcessListener(processElem);

		definitionsElem.addContent(processElem);
	}

	/**
	 * The subProcess element takes the IDEFX of the activity that calls it, and is filled from the
	 * sub-process's own elements. The same root is passed on, so messages and signals found in
	 * sub-processes land in the top-level definitions. No process listeners are added here.
	 */
	private void addSubProcess(Element definitionsElem, Element processMasterElem, BigDecimal idEfx, BigDecimal processId, String processName) throws Exception {
		Element subProcessElem = buildElement("subProcess", idEfx, true);
		addAllElements(definitionsElem, subProcessElem, processId, processName);

		processMasterElem.addContent(subProcessElem);
	}

	private void addExtensionsProcessListener(Element processElem) throws Exception {
		Element extensionElements = new Element("extensionElements");

		Element startExecutionListener = new Element("executionListener", "activiti", ACTIVITI_XML_NAMESPACE);
		XMLUtils.setAttibuteValue(startExecutionListener, "event", "start");
		XMLUtils.setAttibuteValue(startExecutionListener, "class", PROCESS_LISTENER_CLASS);
		extensionElements.addContent(startExecutionListener);

		Element endExecutionListener = new Element("executionListener", "activiti", ACTIVITI_XML_NAMESPACE);
		XMLUtils.setAttibuteValue(endExecutionListener, "event", "end");
		XMLUtils.setAttibuteValue(endExecutionListener, "class", PROCESS_LISTENER_CLASS);
		extensionElements.addContent(endExecutionListener);

		// Index 0 keeps extensionElements ahead of any laneSet that addLaneElement had put first.
		processElem.addContent(0, extensionElements);
	}

	/**
	 * Adds a single start executionListener pointing to MESSAGE_EVENT_LISTENER_CLASS, placed ahead
	 * of the event definition. It is applied whether the event came out as a boundary event or as
	 * an intermediate catch event.
	 */
	private void addExtensionsMessageCatchListener(Element intermediateCatchEventElem) throws Exception {
		Element extensionElements = new Element("extensionElements");

		Element endExecutionListener = new Element("executionListener", "activiti", ACTIVITI_XML_NAMESPACE);
		XMLUtils.setAttibuteValue(endExecutionListener, "event", "start");
		XMLUtils.setAttibuteValue(endExecutionListener, "class", MESSAGE_EVENT_LISTENER_CLASS);
		extensionElements.addContent(endExecutionListener);

		intermediateCatchEventElem.addContent(0, extensionElements);
	}

	/**
	 * Walks the element list once and appends one BPMN element per type code, skipping any id
	 * already built. Text annotations and associations are held back and appended at the end.
	 * Pools go to the definitions root, and lanes go into a laneSet at the front.
	 */
	private void addAllElements(Element definitionsElem, Element processElem, BigDecimal processId, String processName) throws Exception {
		List<ElementoFluxo> elementoFluxoList = getElementoFluxoList(processId, true);
		if(elementoFluxoList.isEmpty()) {
			throw new Exception("Não foram encontrados elementos para o Processo/SubProcesso " + processId + ".");
		}

		// Artifacts (text annotations and associations) follow all flow elements, as the BPMN schema wants.
		List<Element> artifacts = new ArrayList<Element>();
		for(ElementoFluxo elementoFluxo : elementoFluxoList) { // Loop nas atividades do processo
			int tipoElemento = elementoFluxo.asInt("TIPO");
			BigDecimal idEfx = elementoFluxo.asBigDecimal("IDEFX");

			// Prevents duplicates. For example, a flow already written by
			// addExclusiveGatewayElement, or a sub-process activity, is not built a second time.
			if(isElementCreated(idEfx)) {
				continue;
			}

			switch (tipoElemento) {
			case 1102:
				processElem.addContent(buildManualTaskElement(idEfx));
				break;

			case 1101:
			case 1109:
			case 1110:
				processElem.addContent(buildUserTaskElement(idEfx));
				break;

			case 1103:
				processElem.addContent(buildServiceTaskElement(idEfx));
				break;

			case 1106:
				processElem.addContent(buildScriptTaskElement(idEfx));
				break;

			case 1104:
				processElem.addContent(buildEmailTaskElement(idEfx));
				break;

			case 1105:
				processElem.addContent(buildReceiveTaskElement(idEfx));
				break;

			// The embedded sub-process appends its own element, so nothing is returned here.
			case 1201:
				addSubProcessEmbeddedElement(definitionsElem, processElem, idEfx);
				break;

			case 1202:
				processElem.addContent(buildSubProcessReusableElement(elementoFluxo));
				break;

			// A flow whose source is type 2101 is skipped, because addExclusiveGatewayElement
			// writes it right after the gateway, in ORDEMAVAL order. When no ElementoFluxo row
			// matches IDEFXORIG, the FinderException leaves canCreate true and the flow is built
			// from the map data. Any other exception propagates.
			case 5101:
				boolean canCreate = true;

				try {
					DynamicVO elementoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { elementoFluxo.asBigDecimal("IDEFXORIG") });

					canCreate = !(2101 == elementoFluxoVO.asInt("TIPO"));
				} catch (FinderException e) {
					// Ignora
				}

				if(canCreate) {
					processElem.addContent(buildSequenceFlowElement(elementoFluxo));
				}

				break;
			case 2301:
				processElem.addContent(buildParallelGatewayElement(idEfx));
				break;

			case 2201:
				processElem.addContent(buildInclusiveGatewayElement(idEfx));
				break;

			case 2101:
				addExclusiveGatewayElement(processElem, idEfx);
				break;

			// These types write nothing and are not recorded in createdElements.
			case 3202:
			case 3203:
			case 3302:
			case 3308:
			case 3309:
				// Tipos sem representação no XML
				break;

			// With no name given, the name equals the id, for example "ele_42".
			case 3101:
				processElem.addContent(buildElement("startEvent", idEfx, true));
				break;

			case 3102:
				processElem.addContent(buildStartMessageEventElement(definitionsElem, idEfx));

				break;

			case 3103:
				processElem.addContent(buildTimerStartEventElement(elementoFluxo));
				break;

			case 3104:
				processElem.addContent(buildSignalStartEventElement(definitionsElem, idEfx));
				break;

			case 3301:
				processElem.addContent(buildMessageIntermediateCatchingEventElement(definitionsElem, idEfx));
				break;

			// Same element as 3301, with a start listener added in front of it.
			case 3314:
				Element catchMessageElement = buildMessageIntermediateCatchingEventElement(definitionsElem, idEfx);
				addExtensionsMessageCatchListener(catchMessageElement);
				processElem.addContent(catchMessageElement);
				break;

			case 3303:
				processElem.addContent(buildTimerIntermediateCatchingEventElement(elementoFluxo));
				break;

			// All four types become signal catches. For 3310 to 3312, an empty IDENTIFICADOR falls
			// back to the fixed name for the type.
			case 3304:
			case 3310:
			case 3311:
			case 3312:
				processElem.addContent(buildSignalIntermediateCatchingEventElement(definitionsElem, idEfx));
				break;

			case 3305:
				processElem.addContent(buildSignalIntermediateThrowingEventElement(definitionsElem, idEfx));
				break;

			// Built from the map rather than a stored row, since these are the synthetic boundary
			// events.
			case 3313:
				processElem.addContent(buildAuxiliarySignalIntermediateCatchingEventElement(definitionsElem, elementoFluxo));
				break;

			case 3306:
				processElem.addContent(buildCancelEndEventElement(idEfx));
				break;

			case 3307:
				processElem.addContent(buildErrorEndEventElement(elementoFluxo));
				break;

			case 3204:
				processElem.addContent(buildTerminateEndEventElement(idEfx));
				break;

			// Takes its name from the NAME property, so the synthetic end event is named
			// "cloned_activity_end_event". A stored 3201 element gets a name only if a property
			// called NAME was loaded.
			case 3201:
				processElem.addContent(buildElement("endEvent", idEfx, elementoFluxo.asString("NAME")));
				break;

			case 6101:
				artifacts.add(buildTextAnnotationElement(elementoFluxo));
				break;

			case 6102:
				artifacts.add(buildAssociationElement(idEfx));
				break;

			// The collaboration goes to the definitions root, not into the process, and always
			// uses the fixed ids "participant" and "collaboration".
			case 4101:
				addPoolElement(definitionsElem, processId, processName);
				break;

			case 4102:
				addLaneElement(processElem, elementoFluxo);
				break;

			// An unknown type aborts the whole build. A missing TIPO reads as 0 through asInt and
			// also ends up here.
			default:
				throw new Exception(String.format("Componente %s do tipo %s desconhecido.", idEfx, tipoElemento));
			}
		}
		// Appends the held-back artifacts in the order they were met, after every flow element.
		processElem.addContent(artifacts);
	}

	/**
	 * For the synthetic type 3313 event, the signal identifier comes from the type alone, since no
	 * EventoFluxo row is read. With IDEFXANEXADO set, the map-based boundary builder is used;
	 * otherwise a plain intermediateCatchEvent is built. In both cases the signal
	 * "ele_sk_atividade_duplicada_pa" is written to the root only once.
	 */
	private Element buildAuxiliarySignalIntermediateCatchingEventElement(Element definitionsElem, ElementoFluxo elementoFluxo) throws Exception {
		BigDecimal idEfxAnexar = elementoFluxo.asBigDecimal("IDEFXANEXADO");
		BigDecimal idEfx = elementoFluxo.asBigDecimal("IDEFX");

		String idReferencia = getIdentificadorReferencia(elementoFluxo.asInt("TIPO"));

		if(idEfxAnexar != null) {
			Element boundaryEventElem = buildBoundaryEventElement(elementoFluxo);
			Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idReferencia);
			boundaryEventElem.addContent(signalEventDefinitionElem);

			return boundaryEventElem;
		}

		Element intermediateCatchEventElem = buildElement("intermediateCatchEvent", idEfx, true);
		Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idReferencia);
		intermediateCatchEventElem.addContent(signalEventDefinitionElem);

		return intermediateCatchEventElem;
	}

	private Element buildElement(String elementType, Object id) throws Exception {
		return buildElement(elementType, id, false);
	}

	/**
	 * With gerarAtributoName true, the name repeats the id, for example "ele_42"; otherwise no
	 * name is written.
	 */
	private Element buildElement(String elementType, Object id, boolean gerarAtributoName) throws Exception {
		if(gerarAtributoName) {
			return buildElement(elementType, id, BuilderId.buildElementId(id));
		}

		return buildElement(elementType, id, null);
	}

	/**
	 * Records the raw id object in createdElements before building, and the dedupe compares keys
	 * with BigDecimal.equals, which counts scale: 42 and 42.0 are different keys. A null or empty
	 * name leaves out the name attribute.
	 */
	private Element buildElement(String elementType, Object id, String name) throws Exception {
		String idElement = BuilderId.buildElementId(id);
		addCreatedElement(id);

		Element element = new Element(elementType);
		XMLUtils.addAttributeElement(element, "id", idElement);

		if(name != null && !name.isEmpty()) {
			XMLUtils.addAttributeElement(element, "name", name);
		}

		return element;
	}

	/**
	 * Id and name are both "process_<id>". The process element is not recorded in createdElements.
	 */
	private Element buildProcessElement(BigDecimal id) throws Exception {
		String processElementId = BuilderId.buildProcessElementId(id);

		Element processElem = new Element("process");
		XMLUtils.setAttibuteValue(processElem, "id", processElementId);
		XMLUtils.setAttibuteValue(processElem, "name", processElementId);
		XMLUtils.setAttibuteValue(processElem, "isExecutable", "true");

		return processElem;
	}

	/**
	 * The message definition is keyed by this event's IDEFX; see
	 * buildMessageEventDefinitionElement.
	 */
	private Element buildStartMessageEventElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		Element eventStartNoneElem = buildElement("startEvent", idEfx, true);

		Element messageEventDefinitionElem = buildMessageEventDefinitionElement(definitionsElem, idEfx);
		eventStartNoneElem.addContent(messageEventDefinitionElem);

		return eventStartNoneElem;
	}

	private Element buildTimerStartEventElement(ElementoFluxo elementoFluxo) throws Exception {
		Element eventStartNoneElem = buildElement("startEvent", elementoFluxo.asBigDecimal("IDEFX"), true);

		Element timerEventDefinitionElem = buildTimerEventDefinitionElement(elementoFluxo);
		eventStartNoneElem.addContent(timerEventDefinitionElem);

		return eventStartNoneElem;
	}

	private Element buildSignalStartEventElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		Element eventStartNoneElem = buildElement("startEvent", idEfx, true);

		Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idEfx);
		eventStartNoneElem.addContent(signalEventDefinitionElem);

		return eventStartNoneElem;
	}

	private Element buildTerminateEndEventElement(BigDecimal id) throws Exception {
		Element endEventElem = buildElement("endEvent", id, true);

		Element terminateEventDefinitionElem = new Element("terminateEventDefinition");
		endEventElem.addContent(terminateEventDefinitionElem);

		return endEventElem;
	}

	/**
	 * Reads the stored EventoFluxo row. When IDEFXANEXADO is set, the result is a boundaryEvent
	 * attached to that element; otherwise it is an intermediateCatchEvent. Both carry a message
	 * definition derived from idEfx.
	 */
	private Element buildMessageIntermediateCatchingEventElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		DynamicVO eventoFluxoVO = getEventoFluxoVO(idEfx);
		BigDecimal idEfxAnexar = eventoFluxoVO.asBigDecimal("IDEFXANEXADO");

		if(idEfxAnexar != null) {
			Element boundaryEventElem = buildBoundaryEventElement(eventoFluxoVO);

			Element messageEventDefinitionElem = buildMessageEventDefinitionElement(definitionsElem, idEfx);
			boundaryEventElem.addContent(messageEventDefinitionElem);

			return boundaryEventElem;
		}

		Element intermediateCatchEvent = buildElement("intermediateCatchEvent", idEfx, true);

		Element messageEventDefinitionElem = buildMessageEventDefinitionElement(definitionsElem, idEfx);
		intermediateCatchEvent.addContent(messageEventDefinitionElem);

		return intermediateCatchEvent;
	}

	/**
	 * Same attached-or-not choice as the message case, but the timer duration comes from the
	 * element's time_Duration property.
	 */
	private Element buildTimerIntermediateCatchingEventElement(ElementoFluxo elementoFluxo) throws Exception {
		BigDecimal idEfx = elementoFluxo.asBigDecimal("IDEFX");

		DynamicVO eventoFluxoVO = getEventoFluxoVO(idEfx);
		BigDecimal idEfxAnexar = eventoFluxoVO.asBigDecimal("IDEFXANEXADO");

		if(idEfxAnexar != null) {
			Element boundaryEventElem = buildBoundaryEventElement(eventoFluxoVO);

			Element timerEventDefinitionElem = buildTimerEventDefinitionElement(elementoFluxo);
			boundaryEventElem.addContent(timerEventDefinitionElem);

			return boundaryEventElem;
		}

		// Evento não atached
		Element intermediateCatchEventElem = buildElement("intermediateCatchEvent", idEfx, true);

		Element timerEventDefinitionElem = buildTimerEventDefinitionElement(elementoFluxo);
		intermediateCatchEventElem.addContent(timerEventDefinitionElem);

		return intermediateCatchEventElem;
	}

	/**
	 * Same attached-or-not choice, with a signal definition whose identifier is resolved from the
	 * EventoFluxo row of idEfx.
	 */
	private Element buildSignalIntermediateCatchingEventElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		DynamicVO eventoFluxoVO = getEventoFluxoVO(idEfx);
		BigDecimal idEfxAnexar = eventoFluxoVO.asBigDecimal("IDEFXANEXADO");

		if(idEfxAnexar != null) {
			Element boundaryEventElem = buildBoundaryEventElement(eventoFluxoVO);

			Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idEfx);
			boundaryEventElem.addContent(signalEventDefinitionElem);

			return boundaryEventElem;
		}

		// Evento não atached
		Element intermediateCatchEventElem = buildElement("intermediateCatchEvent", idEfx, true);

		Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idEfx);
		intermediateCatchEventElem.addContent(signalEventDefinitionElem);

		return intermediateCatchEventElem;
	}

	private Element buildCancelEndEventElement(BigDecimal id) throws Exception {
		Element endEventElem = buildElement("endEvent", id, true);

		Element cancelEventDefinitionElem = new Element("cancelEventDefinition");
		endEventElem.addContent(cancelEventDefinitionElem);

		return endEventElem;
	}

	/**
	 * The errorRef is required; a missing value aborts the build in
	 * buildErrorEventDefinitionElement.
	 */
	private Element buildErrorEndEventElement(ElementoFluxo elementoFluxo) throws Exception {
		Element endEventElem = buildElement("endEvent", elementoFluxo.asBigDecimal("IDEFX"), true);

		Element errorEventDefinitionElem = buildErrorEventDefinitionElement(elementoFluxo);
		endEventElem.addContent(errorEventDefinitionElem);

		return endEventElem;
	}

	private Element buildSignalIntermediateThrowingEventElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		Element intermediateThrowEventElem = buildElement("intermediateThrowEvent", idEfx, true);

		Element signalEventDefinitionElem = buildSignalEventDefinitionElement(definitionsElem, idEfx);
		intermediateThrowEventElem.addContent(signalEventDefinitionElem);

		return intermediateThrowEventElem;
	}

	/**
	 * Builds a userTask with one activiti taskListener for all events, then a potentialOwner
	 * holding a formalExpression that lists the candidates. For rows (U, 5) and (G, 3) the text is
	 * "user(5), group(3)". Rows with any other TIPO are left out, and no rows gives an empty
	 * expression. Each candidate's Usuario or GrupoUsuario record is looked up by CODIGO before it
	 * is listed, so a failed lookup propagates.
	 */
	private Element buildUserTaskElement(BigDecimal id) throws Exception {
		Element userTaskElem = buildElement("userTask", id, true);

		Element extensionElements = new Element("extensionElements");
		Element allTaskListener = new Element("taskListener", "activiti", ACTIVITI_XML_NAMESPACE);
		XMLUtils.setAttibuteValue(allTaskListener, "event", "all");
		XMLUtils.setAttibuteValue(allTaskListener, "class", TASK_LISTENER_CLASS);
		extensionElements.addContent(allTaskListener);
		userTaskElem.addContent(extensionElements);

		Collection<DynamicVO> executanteCandidatoVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ExecutanteCandidato", "this.IDEFX = ?",
				new Object[] { id }));

		Element potentialOwnerElem = new Element("potentialOwner");
		Element resourceAssignmentExpressionElem = new Element("resourceAssignmentExpression");

		StringBuffer potentialOwnerBuff = new StringBuffer();
		for(DynamicVO executanteCandidatoVO : executanteCandidatoVOList) {
			BigDecimal codigo = executanteCandidatoVO.asBigDecimal("CODIGO");
			if("U".equals(executanteCandidatoVO.asString("TIPO"))) {
				DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codigo });
				// The separator goes only between entries, never before the first one.
				if(potentialOwnerBuff.length() > 0) {
					potentialOwnerBuff.append(", ");
				}
				potentialOwnerBuff.append("user").append("(").append(codigo).append(")");
			} else if("G".equals(executanteCandidatoVO.asString("TIPO"))) {
				DynamicVO grupoUsuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoUsuario", new Object[] { codigo });
				if(potentialOwnerBuff.length() > 0) {
					potentialOwnerBuff.append(", ");
				}
				potentialOwnerBuff.append("group").append("(").append(codigo).append(")");
			}
		}

		XMLUtils.addContentElement(resourceAssignmentExpressionElem, "formalExpression", potentialOwnerBuff.toString());

		potentialOwnerElem.addContent(resourceAssignmentExpressionElem);
		userTaskElem.addContent(potentialOwnerElem);

		return userTaskElem;
	}

	private Element buildManualTaskElement(BigDecimal id) throws Exception {
		return buildElement("manualTask", id, true);
	}

	/**
	 * The activiti:class attribute always names the same fixed class, whatever the stored element
	 * holds.
	 */
	private Element buildServiceTaskElement(BigDecimal id) throws Exception {
		Element serviceTaskElem = buildElement("serviceTask", id, true);
		serviceTaskElem.addNamespaceDeclaration(ActivitiNamespace.ACTIVITI);
		serviceTaskElem.setAttribute("class", "br.com.meldaria.mgeprod.model.services.activiti.NoOPServiceTask", ActivitiNamespace.ACTIVITI);

		return serviceTaskElem;
	}

	/**
	 * Only scriptFormat is written; no script body is added.
	 */
	private Element buildScriptTaskElement(BigDecimal id) throws Exception {
		Element scriptTaskElem = buildElement("scriptTask", id, true);
		XMLUtils.setAttibuteValue(scriptTaskElem, "scriptFormat", "javascript");

		return scriptTaskElem;
	}

	/**
	 * Builds a serviceTask with activiti:type="mail" and four activiti:field children: from, to
	 * and subject with empty values, and html with a fixed CDATA expression. The fields are in the
	 * activiti namespace, so setNamespaceRecursively moves only their extensionElements wrapper
	 * into the default namespace.
	 */
	private Element buildEmailTaskElement(BigDecimal id) throws Exception {
		Element emailTaskElem = buildElement("serviceTask", id, true);
		emailTaskElem.setAttribute("type", "mail", ActivitiNamespace.ACTIVITI); // Activiti: Envio de email

		Element extensionElem = new Element("extensionElements");

		Element fromElem = new Element("field", ActivitiNamespace.ACTIVITI);
		XMLUtils.setAttibuteValue(fromElem, "name", "from");
		XMLUtils.setAttibuteValue(fromElem, "stringValue", "");
		extensionElem.addContent(fromElem);

		Element toElem = new Element("field", ActivitiNamespace.ACTIVITI);
		XMLUtils.setAttibuteValue(toElem, "name", "to");
		XMLUtils.setAttibuteValue(toElem, "expression", "");
		extensionElem.addContent(toElem);

		Element subjectElem = new Element("field", ActivitiNamespace.ACTIVITI);
		XMLUtils.setAttibuteValue(subjectElem, "name", "subject");
		XMLUtils.setAttibuteValue(subjectElem, "expression", "");
		extensionElem.addContent(subjectElem);

		Element htmlElem = new Element("field", ActivitiNamespace.ACTIVITI);
		XMLUtils.setAttibuteValue(htmlElem, "name", "html");
		Element htmlContentElem = XMLUtils.buildCDATAElement("expression", "TESTE");
		htmlContentElem.setNamespace(ActivitiNamespace.ACTIVITI);
		htmlElem.addContent(htmlContentElem);
		extensionElem.addContent(htmlElem);

		emailTaskElem.addContent(extensionElem);

		return emailTaskElem;
	}

	private Element buildReceiveTaskElement(BigDecimal id) throws Exception {
		return buildElement("receiveTask", id, true);
	}

	/**
	 * Requires a called_Element property read as BigDecimal, so it must come from an F-type
	 * property row. The referenced process is looked up only to make sure it exists, and a failed
	 * lookup aborts the build. A value of 15 produces calledElement="process_15".
	 */
	private Element buildSubProcessReusableElement(ElementoFluxo elementoFluxo) throws Exception {
		Element callActivityElem = buildElement("callActivity", elementoFluxo.asBigDecimal("IDEFX"), true);

		BigDecimal calledElementRef = elementoFluxo.asBigDecimal("called_Element");
		if(calledElementRef == null) {
			throw new Exception("Propriedade 'calledElement' não encontrada/configurada para o componente de SubProcesso Reusável " + elementoFluxo.asBigDecimal("IDEFX") + ".");
		}

		// Valida a existência do processo referenciado
		dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { calledElementRef });

		XMLUtils.setAttibuteValue(callActivityElem, "calledElement", BuilderId.buildProcessElementId(calledElementRef));

		return callActivityElem;
	}

	/**
	 * Finds the Atividade with this IDEFX, takes its IDPROCSUB, and accepts only a
	 * ProcessoProdutivo with TIPOPROC 'S'. If several match, the finder's first row is used. A
	 * null IDPROCSUB or no match throws.
	 */
	private void addSubProcessEmbeddedElement(Element definitionsElem, Element processMasterElem, BigDecimal idEfx) throws Exception {
		DynamicVO atividadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[] { idEfx });

		if(atividadeVO.asBigDecimal("IDPROCSUB") == null) {
			throw new Exception("Identificação de SubProcesso não encontrada/configurada para a Atividade de SubProcesso " + idEfx + ".");
		}

		Collection<DynamicVO> subProcessosVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ProcessoProdutivo", "this.IDPROC = ? AND this.TIPOPROC = 'S'",
				new Object[] { atividadeVO.asBigDecimal("IDPROCSUB") }));
		if(subProcessosVOList.isEmpty()) {
			throw new Exception("Não foi encontrado SubProcesso referente a Atividade de SubProcesso " + idEfx + ".");
		}

		DynamicVO subProcessoVO = subProcessosVOList.iterator().next();

		addSubProcess(definitionsElem, processMasterElem, idEfx, subProcessoVO.asBigDecimal("IDPROC"), subProcessoVO.asString("DESCRABREV"));
	}

	/**
	 * The gateway is appended first, and then every outgoing TransicaoFluxo in ORDEMAVAL order
	 * right after it, as unnamed sequenceFlows. Building those flows records their ids, and
	 * addAllElements also skips flows out of type 2101 when it reaches their own rows, so they are
	 * written only here.
	 */
	private void addExclusiveGatewayElement(Element processElem, BigDecimal id) throws Exception {
		Element exclusiveGatewayElem = buildElement("exclusiveGateway", id, true);
		addDefaultFlowId(exclusiveGatewayElem, id);

		processElem.addContent(exclusiveGatewayElem);

		FinderWrapper finder = new FinderWrapper("TransicaoFluxo", "this.IDEFXORIG = ?", new Object[] { id });
		finder.setOrderBy("ORDEMAVAL");
		Collection<DynamicVO> transicaoFluxoVOList = dwfFacade.findByDynamicFinderAsVO(finder);

		for(DynamicVO transicaoFluxoVO : transicaoFluxoVOList) {
			BigDecimal idFluxo = transicaoFluxoVO.asBigDecimal("IDEFX");
			processElem.addContent(buildSequenceFlowElement(idFluxo));
		}
	}

	/**
	 * Only the default flow is set here; the outgoing flows come from their own 5101 rows.
	 */
	private Element buildInclusiveGatewayElement(BigDecimal id) throws Exception {
		Element inclusiveGatewayElem = buildElement("inclusiveGateway", id, true);
		addDefaultFlowId(inclusiveGatewayElem, id);

		return inclusiveGatewayElem;
	}

	/**
	 * Uses the first outgoing transition marked PADRAO 'S' in finder order. With none, no default
	 * attribute is written.
	 */
	private void addDefaultFlowId(Element element, BigDecimal idGateway) throws Exception {
		Collection<DynamicVO> transicaoFluxoVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransicaoFluxo", "this.IDEFXORIG = ? AND this.PADRAO = 'S'",
				new Object[] { idGateway }));

		if(!transicaoFluxoVOList.isEmpty()) {
			DynamicVO transicaoFluxoVO = transicaoFluxoVOList.iterator().next();

			XMLUtils.setAttibuteValue(element, "default", BuilderId.buildElementId(transicaoFluxoVO.asBigDecimal("IDEFX")));
		}
	}

	private Element buildParallelGatewayElement(BigDecimal id) throws Exception {
		return buildElement("parallelGateway", id, true);
	}

	/**
	 * Reads and validates the stored transition by id, and builds it with no name.
	 */
	private Element buildSequenceFlowElement(BigDecimal id) throws Exception {
		DynamicVO transicaoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TransicaoFluxo", new Object[] { id });
		validateTransicaoFluxoVO(transicaoFluxoVO);

		BigDecimal idefxOrig = transicaoFluxoVO.asBigDecimal("IDEFXORIG");
		BigDecimal idefxDest = transicaoFluxoVO.asBigDecimal("IDEFXDEST");
		String exprCondicao = transicaoFluxoVO.asString("EXPCONDICAO");

		return buildSequenceFlowElement(id, null, idefxOrig, idefxDest, exprCondicao);
	}

	/**
	 * Built from the map, which may hold a synthetic flow with NAME set; no validation is done on
	 * this path.
	 */
	private Element buildSequenceFlowElement(ElementoFluxo elementoFluxo) throws Exception {
		BigDecimal id = elementoFluxo.asBigDecimal("IDEFX");
		BigDecimal idefxOrig = elementoFluxo.asBigDecimal("IDEFXORIG");
		BigDecimal idefxDest = elementoFluxo.asBigDecimal("IDEFXDEST");
		String exprCondicao = elementoFluxo.asString("EXPCONDICAO");
		String name = elementoFluxo.asString("NAME");

		return buildSequenceFlowElement(id, name, idefxOrig, idefxDest, exprCondicao);
	}

	/**
	 * Writes sourceRef and targetRef from the raw ids, and adds a condition only when there is an
	 * expression, filters, or both. For flow 77 with expression "x > 1" and filters, the text is
	 * "${(x > 1) && flowEvaluator.eval(execution, 77)}". With the expression only it is "${(x >
	 * 1)}"; with filters only it is "${flowEvaluator.eval(execution, 77)}".
	 */
	private Element buildSequenceFlowElement(BigDecimal id, String name, BigDecimal idefxOrig, BigDecimal idefxDest, String exprCondicao) throws Exception {
		Element sequenceFlowElem = buildElement("sequenceFlow", id, name);

		XMLUtils.setAttibuteValue(sequenceFlowElem, "sourceRef", BuilderId.buildElementId(idefxOrig));
		XMLUtils.setAttibuteValue(sequenceFlowElem, "targetRef", BuilderId.buildElementId(idefxDest));

		// Runs for every flow, synthetic ones with negative ids included.
		Collection filtersVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("FiltroPorTransicao", "this.IDEFX = ?", new Object[] { id }));

		// A conditionExpression só é gerada quando há expressão ou filtros na transição
		if(StringUtils.isNotEmpty(exprCondicao) || filtersVO.size() > 0) {
			StringBuilder buf = new StringBuilder();

			buf.append("${");

			if(StringUtils.isNotEmpty(exprCondicao)) {
				buf.append("(").append(exprCondicao).append(")");
			}

			if(!filtersVO.isEmpty()) {
				if(StringUtils.isNotEmpty(exprCondicao)) {
					buf.append(" && ");
				}

				buf.append("flowEvaluator.eval(execution, ").append(id).append(")");
			}

			buf.append("}");

			// CDATA keeps characters such as & and < in the expression from being escaped;
			// xsi:type uses the prefix declared on the root.
			Element conditionExpressionElem = XMLUtils.buildCDATAElement("conditionExpression", buf.toString());
			conditionExpressionElem.setAttribute("type", "tFormalExpression", ActivitiNamespace.XSI);
			sequenceFlowElem.addContent(conditionExpressionElem);
		}

		return sequenceFlowElem;
	}

	/**
	 * A source or target that reads as zero through asBigDecimalOrZero aborts the build. Because
	 * the check compares doubleValue, a value such as 0.00 also fails.
	 */
	private void validateTransicaoFluxoVO(DynamicVO vo) throws Exception {
		if(vo.asBigDecimalOrZero("IDEFXORIG").doubleValue() == 0) {
			throw new Exception("Elemento origem para a Transição de fluxo '" + vo.asBigDecimalOrZero("IDEFX") + "' não encontrado.");
		}

		if(vo.asBigDecimalOrZero("IDEFXDEST").doubleValue() == 0) {
			throw new Exception("Elemento destino para a Transição de fluxo '" + vo.asBigDecimalOrZero("IDEFX") + "' não encontrado.");
		}
	}

	/**
	 * Built without a name. The text property is required and becomes the content of a text child
	 * element.
	 */
	private Element buildTextAnnotationElement(ElementoFluxo elementoFluxo) throws Exception {
		Element textAnnotationElem = buildElement("textAnnotation", elementoFluxo.asBigDecimal("IDEFX"));

		String text = elementoFluxo.asString("text");
		if(StringUtils.isEmpty(text)) {
			throw new Exception("Propriedade 'text' não encontrada/configurada para o componente Text Annotation " + elementoFluxo.asBigDecimal("IDEFX") + ".");
		}

		XMLUtils.addContentElement(textAnnotationElem, "text", text);

		return textAnnotationElem;
	}

	/**
	 * Source and target come from the TransicaoFluxo row that shares this IDEFX, after the same
	 * zero check used for flows.
	 */
	private Element buildAssociationElement(BigDecimal id) throws Exception {
		Element associationElem = buildElement("association", id);

		DynamicVO transicaoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TransicaoFluxo", new Object[] { id });
		validateTransicaoFluxoVO(transicaoFluxoVO);

		XMLUtils.setAttibuteValue(associationElem, "sourceRef", BuilderId.buildElementId(transicaoFluxoVO.asBigDecimalOrZero("IDEFXORIG")));
		XMLUtils.setAttibuteValue(associationElem, "targetRef", BuilderId.buildElementId(transicaoFluxoVO.asBigDecimalOrZero("IDEFXDEST")));

		return associationElem;
	}

	/**
	 * Writes one collaboration holding one participant, whose name is the process's DESCRABREV and
	 * whose processRef points to "process_<id>".
	 */
	private void addPoolElement(Element definitionsElem, BigDecimal processId, String processName) throws Exception {
		Element participantElem = buildElement("participant", "participant");
		XMLUtils.setAttibuteValue(participantElem, "name", processName);
		XMLUtils.setAttibuteValue(participantElem, "processRef", BuilderId.buildProcessElementId(processId));

		Element collaborationElem = buildElement("collaboration", "collaboration");
		collaborationElem.addContent(participantElem);

		definitionsElem.addContent(collaborationElem);
	}

	/**
	 * Lists, through native SQL, the IDEFX of every element whose IDEFXLANE is this lane, leaving
	 * out type 5101, as flowNodeRef "ele_<id>". A lane with no such element aborts the build with
	 * the lane's DESCRICAO in the message. The result set and session are closed in finally, on
	 * both success and failure.
	 */
	private void addLaneElement(Element processElem, ElementoFluxo elementoFluxo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql ntvSqlTPRLND = null;
		ResultSet rsetTPRLND = null;

		Element laneElem = buildElement("lane", elementoFluxo.asBigDecimal("IDEFX"));

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			ntvSqlTPRLND = new NativeSql(jdbc);
			ntvSqlTPRLND.appendSql(" SELECT EFX.IDEFX ");
			ntvSqlTPRLND.appendSql(" FROM TPRLND LND ");
			ntvSqlTPRLND.appendSql(" INNER JOIN TPREFX EFX ON EFX.IDEFXLANE = LND.IDEFX ");
			ntvSqlTPRLND.appendSql(" WHERE LND.IDEFX = :IDEFX ");
			ntvSqlTPRLND.appendSql(" AND (EFX.TIPO NOT IN( 5101)) ");
			ntvSqlTPRLND.setNamedParameter("IDEFX", elementoFluxo.asBigDecimal("IDEFX"));

			rsetTPRLND = ntvSqlTPRLND.executeQuery();
			while (rsetTPRLND.next()) {
				XMLUtils.addContentElement(laneElem, "flowNodeRef", BuilderId.buildElementId(rsetTPRLND.getBigDecimal("IDEFX")));
			}

			// laneElem was just created, so its only children are the flowNodeRefs added above.
			if(laneElem.getChildren().isEmpty()) {
				DynamicVO elementoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { elementoFluxo.asBigDecimal("IDEFX") });
				throw new Exception("Não foi encontrado nenhum elemento filho para a Raia\n'" + elementoVO.asBigDecimal("IDEFX") + " - " + elementoVO.asString("DESCRICAO") + "'.");
			}

			// Se ainda não existe, cria a laneSet como primeiro filho do processElem
			Element laneSetElem = processElem.getChild("laneSet");
			if(laneSetElem == null) {
				laneSetElem = new Element("laneSet");
				processElem.addContent(0, laneSetElem);
			}
			laneSetElem.addContent(laneElem);
		} finally {
			JdbcUtils.closeResultSet(rsetTPRLND);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Boundary builder for stored events: the name equals the id, and cancelActivity is written
	 * only when INTERROMPE is present. An attached element is required, and its id becomes
	 * attachedToRef.
	 */
	private Element buildBoundaryEventElement(DynamicVO eventoFluxoVO) throws Exception {
		BigDecimal idEfx = eventoFluxoVO.asBigDecimal("IDEFX");
		Element boundaryEventElem = buildElement("boundaryEvent", idEfx, true);

		if(eventoFluxoVO.getProperty("INTERROMPE") != null) {
			XMLUtils.setAttibuteValue(boundaryEventElem, "cancelActivity", eventoFluxoVO.asBoolean("INTERROMPE") ? "true" : "false");
		}

		BigDecimal idEfxAnexar = eventoFluxoVO.asBigDecimal("IDEFXANEXADO");
		if(idEfxAnexar == null) {
			throw new Exception("Elemento para Anexo não encontrado/configurado para o Evento de Boundary " + idEfx + ".");
		}

		XMLUtils.setAttibuteValue(boundaryEventElem, "attachedToRef", BuilderId.buildElementId(idEfxAnexar));

		return boundaryEventElem;
	}

	/**
	 * Same as the stored-event builder, but the name comes from the NAME property, for example
	 * "cloned_activity_signal_event".
	 */
	private Element buildBoundaryEventElement(ElementoFluxo elementoFluxo) throws Exception {
		BigDecimal idEfx = elementoFluxo.asBigDecimal("IDEFX");
		Element boundaryEventElem = buildElement("boundaryEvent", idEfx, elementoFluxo.asString("NAME"));

		if(elementoFluxo.getProperty("INTERROMPE") != null) {
			XMLUtils.setAttibuteValue(boundaryEventElem, "cancelActivity", elementoFluxo.asBoolean("INTERROMPE") ? "true" : "false");
		}

		BigDecimal idEfxAnexar = elementoFluxo.asBigDecimal("IDEFXANEXADO");
		if(idEfxAnexar == null) {
			throw new Exception("Elemento para Anexo não encontrado/configurado para o Evento de Boundary " + idEfx + ".");
		}

		XMLUtils.setAttibuteValue(boundaryEventElem, "attachedToRef", BuilderId.buildElementId(idEfxAnexar));

		return boundaryEventElem;
	}

	/**
	 * The error_Ref property is required and is written unchanged, with no prefix, as errorRef.
	 */
	private Element buildErrorEventDefinitionElement(ElementoFluxo elementoFluxo) throws Exception {
		String errorRef = elementoFluxo.asString("error_Ref");
		if(StringUtils.isEmpty(errorRef)) {
			throw new Exception("Propriedade 'errorRef' não encontrada/configurada para o componente de Erro" + elementoFluxo.asBigDecimal("IDEFX") + ".");
		}

		Element errorEventDefinitionElem = new Element("errorEventDefinition");
		XMLUtils.setAttibuteValue(errorEventDefinitionElem, "errorRef", errorRef);

		return errorEventDefinitionElem;
	}

	/**
	 * Reads the event and its ElementoFluxo type to get the message id, writes a message element
	 * to the root the first time that id appears, and returns a messageEventDefinition that refers
	 * to it. Later events with the same id reuse the message already written.
	 */
	private Element buildMessageEventDefinitionElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		DynamicVO eventoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoFluxo", new Object[] { idEfx });
		// For type 3314, and any type without a fixed name, the id is "msg_" plus the IDEFX, e.g. "msg_88".
		String msgId = getIdentificadorReferencia(eventoFluxoVO.asDymamicVO("ElementoFluxo").asBigDecimal("TIPO").intValue(), idEfx);
		if(msgId == null) {
			msgId = ACTIVITI_MESSAGE_PREFIX + idEfx;
		}

		if(!isElementCreated(msgId)) {
			Element messageElem = new Element("message");
			XMLUtils.setAttibuteValue(messageElem, "id", msgId);
			XMLUtils.setAttibuteValue(messageElem, "name", msgId);

			definitionsElem.addContent(messageElem);

			addCreatedElement(msgId);
		}

		Element messageEventDefinitionElem = new Element("messageEventDefinition");
		XMLUtils.setAttibuteValue(messageEventDefinitionElem, "messageRef", msgId);

		return messageEventDefinitionElem;
	}

	/**
	 * Resolves the identifier from the EventoFluxo row of idEfx, then goes through the String
	 * overload.
	 */
	private Element buildSignalEventDefinitionElement(Element definitionsElem, BigDecimal idEfx) throws Exception {
		String signId = getIdentificadorReferencia(idEfx);
		return buildSignalEventDefinitionElement(definitionsElem, signId);
	}

	/**
	 * The signal id is "ele_" plus the identifier. Each distinct signal is written to the root
	 * once per instance, tracked in createdElements under that String.
	 */
	private Element buildSignalEventDefinitionElement(Element definitionsElem, String identificadorReferencia) throws Exception {
		String signId = BuilderId.buildSignalId(identificadorReferencia);

		if(!isElementCreated(signId)) {
			Element signalElem = new Element("signal");
			XMLUtils.setAttibuteValue(signalElem, "id", signId);
			XMLUtils.setAttibuteValue(signalElem, "name", signId);
			signalElem.addNamespaceDeclaration(ActivitiNamespace.ACTIVITI);

			definitionsElem.addContent(signalElem);

			addCreatedElement(signId);
		}

		Element signalEventDefinitionElem = new Element("signalEventDefinition");
		XMLUtils.setAttibuteValue(signalEventDefinitionElem, "signalRef", signId);

		return signalEventDefinitionElem;
	}

	/**
	 * The time_Duration property is required and becomes the text of a timeDuration child.
	 */
	private Element buildTimerEventDefinitionElement(ElementoFluxo elementoFluxo) throws Exception {
		String timeDuration = elementoFluxo.asString("time_Duration");
		if(StringUtils.isEmpty(timeDuration)) {
			throw new Exception("Propriedade 'timeDuration' não encontrada/configurada para o componente de Timer " + elementoFluxo.asBigDecimal("IDEFX") + ".");
		}

		Element timerEventDefinitionElem = new Element("timerEventDefinition");
		XMLUtils.addContentElement(timerEventDefinitionElem, "timeDuration", timeDuration);

		return timerEventDefinitionElem;
	}

	/**
	 * A non-empty IDENTIFICADOR column wins. Otherwise the fixed name for the event's type is
	 * used, and any type without one aborts the build.
	 */
	private String getIdentificadorReferencia(BigDecimal idEfx) throws Exception {
		DynamicVO eventoFluxoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoFluxo", new Object[] { idEfx });
		String identificador = eventoFluxoVO.asString("IDENTIFICADOR");

		if(StringUtils.isEmpty(identificador)) {
			identificador = getIdentificadorReferencia(eventoFluxoVO.asDymamicVO("ElementoFluxo").asBigDecimal("TIPO").intValue());

			if(identificador == null) {
				throw new Exception("Identificador não encontrado/configurado para o Evento de Fluxo " + idEfx + ".");
			}
		}

		return identificador;
	}

	/**
	 * Passes a null idEfx, which only the 3314 branch reads.
	 */
	private String getIdentificadorReferencia(int tipoElementoFluxo) throws Exception {
		return getIdentificadorReferencia(tipoElementoFluxo, null);
	}

	/**
	 * Types 3310 to 3313 map to fixed names, 3314 maps to "msg_" plus idEfx, and every other type
	 * gives null.
	 */
	private String getIdentificadorReferencia(int tipoElementoFluxo, BigDecimal idEfx) throws Exception {
		switch (tipoElementoFluxo) {
		case 3310:
			return "sk_apontamento_parcial_pa";

		case 3311:
			return "sk_reprocessamento_parcial";

		case 3312:
			return "sk_controle_qualidade";

		case 3313:
			return "sk_atividade_duplicada_pa";

		case 3314:
			return ACTIVITI_MESSAGE_PREFIX + idEfx;

		default:
			return null;
		}
	}

	private DynamicVO getEventoFluxoVO(BigDecimal idEfx) throws Exception {
		return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoFluxo", new Object[] { idEfx });
	}

	/*
	 * Classes/interfaces auxiliares
	 */

	private static interface ActivitiNamespace {
		/**
		 * Has an empty prefix, so elements in it print unprefixed; setNamespaceRecursively depends
		 * on that empty prefix to pass through them.
		 */
		Namespace DEFAULT = Namespace.getNamespace("http://www.omg.org/spec/BPMN/20100524/MODEL");
		Namespace ACTIVITI = Namespace.getNamespace("activiti", ACTIVITI_XML_NAMESPACE);
		Namespace BPMNDI = Namespace.getNamespace("bpmndi", "http://www.omg.org/spec/BPMN/20100524/DI");
		Namespace OMGDC = Namespace.getNamespace("omgdc", "http://www.omg.org/spec/DD/20100524/DC");
		Namespace OMGDI = Namespace.getNamespace("omgdi", "http://www.omg.org/spec/DD/20100524/DI");
		Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	/**
	 * Holds one flow element's data in an untyped map. Each accessor casts, so a value of another
	 * type throws ClassCastException. asInt and asLong return 0 for a missing key, while asBoolean
	 * on a missing key throws NullPointerException, which is why callers check getProperty first.
	 */
	private static class ElementoFluxo {
		private Map data = new HashMap();

		public ElementoFluxo() {
			super();
		}

		@SuppressWarnings("unchecked")
		public void setProperty(String name, Object value) {
			data.put(name, value);
		}

		public Object getProperty(String name) {
			return data.get(name);
		}

		public BigDecimal asBigDecimal(String prop) {
			return (BigDecimal) getProperty(prop);
		}

		public int asInt(String prop) {
			BigDecimal b = asBigDecimal(prop);
			return b == null ? 0 : b.intValue();
		}

		public long asLong(String prop) {
			BigDecimal b = asBigDecimal(prop);
			return b == null ? 0 : b.longValue();
		}

		public String asString(String prop) {
			return (String) getProperty(prop);
		}

		public boolean asBoolean(String prop) {
			return (Boolean) getProperty(prop);
		}

		public Timestamp asTimestamp(String prop) {
			return (Timestamp) getProperty(prop);
		}
	}

	/**
	 * Joins a prefix with the value's toString, so a BigDecimal keeps its scale and sign: 42.0
	 * gives "ele_42.0" and -1 gives "ele_-1".
	 */
	private static class BuilderId {
		private static String buildElementId(Object id) {
			return ACTIVITI_ELEMENT_PREFIX + id;
		}

		private static String buildSignalId(Object id) {
			return ACTIVITI_SIGNAL_PREFIX + id;
		}

		private static String buildProcessElementId(Object id) {
			return ACTIVITI_PROCESS_PREFIX + id;
		}
	}
}
