/*
 * Copies a production process and everything attached to it into a new process, either as a plain
 * duplicate limited to chosen finished products or as the next version of the same process. The
 * private duplicar first creates the new ProcessoProdutivo header. It then copies the header's
 * work center allocations, quality cycles and forms, then the finished products with their tariffs
 * and intermediates, then the process-level third-party rows, and last walks every flow element.
 * Flow elements go through duplicarElemento, which picks one copier per TIPO and records
 * old-to-new IDEFX in elementosDuplicados, so lanes, pools, transition ends and base elements can
 * be reached in any order and later requests reuse the first copy. The quality cycle and form maps
 * filled early are read while activities and element forms are copied, so the header's children
 * must exist before the elements. Warnings gathered during the copy are read back through
 * getAvisos.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * One instance carries the state of a run: the source and target process ids, the product filter,
 * the mode flag and three old-to-new id maps. The maps are created in getInstance and never
 * cleared, so a second run on the same instance starts with the maps and warnings left by the
 * first.
 */
public class DuplicarProcessoProdutivoHelper {

	private EntityFacade dwfEntityFacade;
	/**
	 * Maps each source ElementoFluxo IDEFX to the IDEFX of its copy; a hit means the element
	 * already exists in the new process and is not copied again.
	 */
	private Map<BigDecimal, BigDecimal> elementosDuplicados;
	/**
	 * Source process id, kept in a field because duplicarAtividade filters per-activity
	 * third-party rows by it.
	 */
	private BigDecimal idProc;
	/**
	 * Finished product codes used in the IN filters when not versioning; holds a single -1 when a
	 * plain duplicate is asked for with no products.
	 */
	private Collection<BigDecimal> produtosPA;
	/**
	 * IDPROC generated for the new header; every copied child row and element is pointed at it.
	 */
	private BigDecimal novoIdProc;
	/**
	 * Old-to-new FormularioProcesso IDFORM, filled by duplicar and read when FormularioElemento
	 * rows are copied.
	 */
	private Map<BigDecimal, BigDecimal> formulariosProcessoDuplicados;
	/**
	 * Old-to-new CicloControleQualidade IDCCQ, filled by duplicar and read when Atividade rows are
	 * copied.
	 */
	private Map<BigDecimal, BigDecimal> ciclosControleQualidadeDuplicados;
	/**
	 * True for versionar; every per-product finder then drops the CODPRODPA filter and copies all
	 * rows.
	 */
	private boolean isVersionamento;
	/**
	 * Messages collected during the copy, such as repeated stock operation orders; adding one does
	 * not stop the copy.
	 */
	private List<String> avisos;
	
	/**
	 * The only way to build the helper, since the constructor is private; it binds the DWF entity
	 * facade and gives the three maps and the warning list empty starting values.
	 */
	public static DuplicarProcessoProdutivoHelper getInstance() throws Exception {
		DuplicarProcessoProdutivoHelper helper = new DuplicarProcessoProdutivoHelper();
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		helper.elementosDuplicados = new HashMap<>();
		helper.formulariosProcessoDuplicados = new HashMap<>();
		helper.ciclosControleQualidadeDuplicados = new HashMap<>();
		helper.avisos = new ArrayList<>();
		return helper;
	}

	private DuplicarProcessoProdutivoHelper() {
	}
	
	/**
	 * Creates the next version of idProc. Every finished product and per-product row is copied
	 * regardless of produtosPA, VERSAO is incremented and the default flag is carried over.
	 * Returns the new IDPROC.
	 */
	public BigDecimal versionar(BigDecimal idProc, BigDecimal codPrc, String descricao, Collection<BigDecimal> produtosPA) throws Exception {
		return duplicar(idProc, codPrc, descricao, produtosPA, true);
	}
	
	/**
	 * Creates an independent copy at VERSAO 1, not marked default, carrying only the rows for the
	 * finished products in produtosPA. Returns the new IDPROC.
	 */
	public BigDecimal duplicar(BigDecimal idProc, BigDecimal codPrc, String descricao, Collection<BigDecimal> produtosPA) throws Exception {
		return duplicar(idProc, codPrc, descricao, produtosPA, false);
	}
	
	/**
	 * Creation order matters because later steps read ids produced by earlier ones: novoIdProc,
	 * the form and cycle maps, and elementosDuplicados. An exception stops the copy midway, and
	 * this method removes none of the rows it already created.
	 */
	private BigDecimal duplicar(BigDecimal idProc, BigDecimal codPrc, String descricao, Collection<BigDecimal> produtosPA, boolean isVersionamento) throws Exception {
		
		VersionamentoProcessoProdutivoHelper helper = null;
		
		// The session property stays TRUE for the whole copy; the finally block sets it back to
		// FALSE even when validation or a create fails.
		JapeSession.putProperty("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.TRUE);
		
		try {
			
			// Code and description are checked before the source process is read or anything is
			// created.
			if (BigDecimalUtil.isEmpty(codPrc)) {
				throw new Exception("É necessário informar o Código para o novo Processo Produtivo.");
			}

			if (StringUtils.isEmpty(descricao)) {
				throw new Exception("É necessário informar a Descrição para o novo Processo Produtivo.");
			}
			
			// For a plain duplicate with no products chosen, the list becomes [-1] so the IN
			// filters below always get a non-empty collection. Product-specific rows are then
			// copied only if their CODPRODPA equals -1. When versioning the list is left as given,
			// since no finder uses it in that mode.
			if (!isVersionamento && (produtosPA == null || produtosPA.isEmpty())) {
				produtosPA = Arrays.asList(BigDecimal.valueOf(-1));
			}
			
			// Stored in fields because the element copiers reached through duplicarElementos read
			// them instead of taking parameters.
			this.idProc = idProc;
			this.produtosPA = produtosPA;
			this.isVersionamento = isVersionamento;
			
			// The source header is loaded by primary key; its relationship collections below
			// supply the allocations, cycles and forms to copy.
			DynamicVO processoProdutivoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { idProc });
			
			// The header is cloned so all other columns carry over. IDPROC is cleared so a new key
			// is generated, and PADRAO starts as N so the copy is not the default unless the
			// versioning branch sets it.
			DynamicVO novoProcessoProdutivoVO = processoProdutivoVO.buildClone();
			novoProcessoProdutivoVO.clearReferences();
			novoProcessoProdutivoVO.setProperty("CODPRC", codPrc);
			novoProcessoProdutivoVO.setProperty("DESCRABREV", descricao);
			novoProcessoProdutivoVO.setProperty("IDPROC", null);
			novoProcessoProdutivoVO.setProperty("PADRAO", "N");
			
			if (isVersionamento) {
				helper = VersionamentoProcessoProdutivoHelper.getInstance();
				// Runs before the new header is created, so a failure here leaves nothing written.
				helper.validaUltimaVersaoProcesso(processoProdutivoVO);
				// The new version is one above the source, e.g. a source at VERSAO 3 gives VERSAO
				// 4; PADRAO becomes S only when the source is the default.
				novoProcessoProdutivoVO.setProperty("VERSAO", BigDecimal.valueOf(processoProdutivoVO.asInt("VERSAO") + 1));
				if (processoProdutivoVO.asBoolean("PADRAO")) {
					novoProcessoProdutivoVO.setProperty("PADRAO", "S");
				}
			} else {
				novoProcessoProdutivoVO.setProperty("VERSAO", BigDecimal.ONE);
			}
			
			dwfEntityFacade.createEntity("ProcessoProdutivo", (EntityVO) novoProcessoProdutivoVO);
			
			// The generated key is read back from the same VO passed to createEntity, and every
			// later child is pointed at it.
			novoIdProc = novoProcessoProdutivoVO.asBigDecimal("IDPROC");
			
			
			// Allocations come from the source VO's relationship and are copied with IDAWC cleared
			// so each gets a new key.
			Collection<DynamicVO> alocacaoWorkCenterProcessoVOLst = processoProdutivoVO.asCollection("AlocacaoWorkCenterProcesso");
			
			
			for (DynamicVO alocacaoWorkCenterProcessoVO : alocacaoWorkCenterProcessoVOLst) {
				DynamicVO novoAlocacaoWorkCenterProcessoVO = alocacaoWorkCenterProcessoVO.buildClone();
				novoAlocacaoWorkCenterProcessoVO.clearReferences();
				novoAlocacaoWorkCenterProcessoVO.setProperty("IDPROC", novoIdProc);
				novoAlocacaoWorkCenterProcessoVO.setProperty("IDAWC", null);
				dwfEntityFacade.createEntity("AlocacaoWorkCenterProcesso", (EntityVO) novoAlocacaoWorkCenterProcessoVO);
			}
			
			// Quality cycles are copied before any element so duplicarAtividade can translate each
			// Atividade IDCCQ through ciclosControleQualidadeDuplicados.
			Collection<DynamicVO> cicloControleQualidadeVOLst = processoProdutivoVO.asCollection("CicloControleQualidade");
			
			for (DynamicVO cicloControleQualidadeVO : cicloControleQualidadeVOLst) {
				DynamicVO novoCicloControleQualidadeVO = cicloControleQualidadeVO.buildClone();
				novoCicloControleQualidadeVO.clearReferences();
				novoCicloControleQualidadeVO.setProperty("IDPROC", novoIdProc);
				novoCicloControleQualidadeVO.setProperty("IDCCQ", null);
				
				dwfEntityFacade.createEntity("CicloControleQualidade", (EntityVO) novoCicloControleQualidadeVO);
				
				ciclosControleQualidadeDuplicados.put(cicloControleQualidadeVO.asBigDecimal("IDCCQ"), novoCicloControleQualidadeVO.asBigDecimal("IDCCQ"));
			}
			
			// Forms are likewise copied ahead of the elements; FormularioElemento rows look up
			// their new IDFORM in formulariosProcessoDuplicados.
			Collection<DynamicVO> formularioProcessoVOLst = processoProdutivoVO.asCollection("FormularioProcesso");
			
			for (DynamicVO formularioProcessoVO : formularioProcessoVOLst) {
				DynamicVO novoFormularioProcessoVO = formularioProcessoVO.buildClone();
				novoFormularioProcessoVO.clearReferences();
				novoFormularioProcessoVO.setProperty("IDPROC", novoIdProc);
				novoFormularioProcessoVO.setProperty("IDFORM", null);
				
				dwfEntityFacade.createEntity("FormularioProcesso", (EntityVO) novoFormularioProcessoVO);
				
				formulariosProcessoDuplicados.put(formularioProcessoVO.asBigDecimal("IDFORM"), novoFormularioProcessoVO.asBigDecimal("IDFORM"));
			}
			
			Collection<DynamicVO> produtoAcabadoVOLst = null;
			
			// A duplicate takes only the finished products listed in produtosPA, while a version
			// takes all of them. The bracketed number in inCollection[1] matches the index of
			// produtosPA in the argument array, as in every other filtered finder of this file.
			if (!isVersionamento) {
				produtoAcabadoVOLst = dwfEntityFacade
						.findByDynamicFinderAsVO(
								new FinderWrapper("ProdutoAcabado",
										"this.IDPROC = ? and $IN{this.CODPRODPA}IN$ inCollection[1]",
										new Object[] { idProc, produtosPA }));
			} else {
				produtoAcabadoVOLst = dwfEntityFacade.
					findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado", "this.IDPROC = ?", new Object[] { idProc }));
			}
			
			
			// Each finished product is copied with only IDPROC changed. Its tariffs come from the
			// source row's relationship.
			for (DynamicVO produtoAcabadoVO : produtoAcabadoVOLst) {
				DynamicVO novoProdutoAcabadoVO = produtoAcabadoVO.buildClone();
				novoProdutoAcabadoVO.clearReferences();
				novoProdutoAcabadoVO.setProperty("IDPROC", novoIdProc);
				dwfEntityFacade.createEntity("ProdutoAcabado", (EntityVO) novoProdutoAcabadoVO);
				Collection<DynamicVO> tarifasCIPPAVOLst = produtoAcabadoVO.asCollection("TarifasCIPPA");
				for (DynamicVO tarifasCIPPAVO : tarifasCIPPAVOLst) {
					DynamicVO novoTarifasCIPPAVO = tarifasCIPPAVO.buildClone();
					novoTarifasCIPPAVO.clearReferences();
					novoTarifasCIPPAVO.setProperty("IDPROC", novoIdProc);
					dwfEntityFacade.createEntity("TarifasCIPPA", (EntityVO) novoTarifasCIPPAVO);
				}
				// Intermediates are found by the source product's IDPROC and CODPRODPA, so only
				// those tied to a copied finished product are taken.
				FinderWrapper finderLpi = new FinderWrapper("ProdutoIntermediarioProcesso",
						"this.IDPROC = ? and this.CODPRODPA = ?",
						new Object[] { produtoAcabadoVO.asBigDecimal("IDPROC"),
								produtoAcabadoVO.asBigDecimal("CODPRODPA") });
				finderLpi.setMaxResults(-1);
				Collection<DynamicVO> produtoIntermediarioVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderLpi);
				for (DynamicVO produtoIntermediarioVO : produtoIntermediarioVOLst) {
					DynamicVO novoProdutoIntermediarioVO = produtoIntermediarioVO.buildClone();
					novoProdutoIntermediarioVO.clearReferences();
					novoProdutoIntermediarioVO.setProperty("IDPROC", novoIdProc);
					dwfEntityFacade.createEntity("ProdutoIntermediarioProcesso", (EntityVO) novoProdutoIntermediarioVO);
				}
			}
			
			FinderWrapper finderTerceiroPorProcesso = null;
			
			// Only third-party rows with IDEFX zero are copied here. Rows bound to an activity are
			// copied by duplicarAtividade with the new element id. A duplicate again limits them
			// to produtosPA.
			if (!isVersionamento) {
				finderTerceiroPorProcesso = new FinderWrapper("TerceiroProcessoProdutivo",
						"this.IDPROC = ? and this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[2]",
						new Object[] { idProc, BigDecimal.ZERO, produtosPA });
			} else {
				finderTerceiroPorProcesso = new FinderWrapper("TerceiroProcessoProdutivo",
						"this.IDPROC = ? and this.IDEFX = ?",
						new Object[] { idProc, BigDecimal.ZERO });				
			}
			
			Collection<DynamicVO> terceiroPorProcessoVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderTerceiroPorProcesso);
			
			for (DynamicVO terceiroPorProcessoVO : terceiroPorProcessoVOLst) {
				DynamicVO novoTerceiroPorProcessoVO = terceiroPorProcessoVO.buildClone();
				novoTerceiroPorProcessoVO.clearReferences();
				novoTerceiroPorProcessoVO.setProperty("IDPROC", novoIdProc);
				dwfEntityFacade.createEntity("TerceiroProcessoProdutivo", (EntityVO) novoTerceiroPorProcessoVO);
			}
			
			// Runs last because the elements need novoIdProc, the form map and the quality cycle
			// map filled above.
			duplicarElementos();
			
			return novoIdProc;
		}  finally {
			JapeSession.putProperty("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE);
		}
	}

	/**
	 * Shared first step of every element copier: creates the ElementoFluxo row in the new process,
	 * copies its properties and element forms, and returns the new IDEFX. It does not record the
	 * mapping; duplicarElemento and duplicarAtividade do. Example: a task whose lane is not yet
	 * copied first triggers the lane copy, so the new task row points at the new lane id.
	 */
	private BigDecimal duplicarElementoComPropriedades(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal idEfxLane = elementoFluxoVO.asBigDecimal("IDEFXLANE");
		
		BigDecimal novoIdEfxLane = null;
		
		// An element outside any lane keeps a null lane. Otherwise the lane is taken from the map
		// or copied now through duplicarElemento.
		if (idEfxLane != null) {
			novoIdEfxLane = elementosDuplicados.get(idEfxLane);
			if (novoIdEfxLane == null) {
				novoIdEfxLane = duplicarElemento(idEfxLane);
			}
		}
		
		DynamicVO novoElementoFluxoVO = elementoFluxoVO.buildClone();
		
		novoElementoFluxoVO.clearReferences();
		// IDEFX is cleared so a new key is generated; it is read back from the clone after
		// creation.
		novoElementoFluxoVO.setProperty("IDEFX", null);
		novoElementoFluxoVO.setProperty("IDPROC", novoIdProc);
		novoElementoFluxoVO.setProperty("IDEFXLANE", novoIdEfxLane);
		
		dwfEntityFacade.createEntity("ElementoFluxo", (EntityVO) novoElementoFluxoVO);
		
		BigDecimal idEfx = elementoFluxoVO.asBigDecimal("IDEFX");
		
		BigDecimal novoIdEfx = novoElementoFluxoVO.asBigDecimal("IDEFX");
		
		// Properties and forms are searched by the source IDEFX and attached to the new one.
		Collection<DynamicVO> propriedadeElementoFluxoVOLst = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("PropriedadeElemento", "this.IDEFX = ?", new Object[] { idEfx }));
		
		for (DynamicVO propriedadeElementoFluxoVO : propriedadeElementoFluxoVOLst) {
			DynamicVO novaPropriedadeElementoFluxoVO = propriedadeElementoFluxoVO.buildClone();
			novaPropriedadeElementoFluxoVO.clearReferences();
			novaPropriedadeElementoFluxoVO.setProperty("IDEFX", novoIdEfx);
			dwfEntityFacade.createEntity("PropriedadeElemento", (EntityVO) novaPropriedadeElementoFluxoVO);
		}
		
		Collection<DynamicVO> formularioElementoVOLst = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("FormularioElemento", "this.IDEFX = ?", new Object[] { idEfx }));
		
		for (DynamicVO formularioElementoVO : formularioElementoVOLst) {
			DynamicVO novoFormularioElementoVO = formularioElementoVO.buildClone();
			novoFormularioElementoVO.clearReferences();
			novoFormularioElementoVO.setProperty("IDEFX", novoIdEfx);
			// The form id is translated through the map filled by duplicar; a form id missing from
			// the map yields null.
			novoFormularioElementoVO.setProperty("IDFORM", formulariosProcessoDuplicados.get(formularioElementoVO.asBigDecimal("IDFORM")));
			dwfEntityFacade.createEntity("FormularioElemento", (EntityVO) novoFormularioElementoVO);
		}

		return novoIdEfx;
	}

	/**
	 * Returns the new IDEFX for a source element. The element is copied on the first request, and
	 * later requests get the recorded copy. The same element can be reached from the main loop, a
	 * lane, a transition end, an event attachment or a stock operation base.
	 */
	private BigDecimal duplicarElemento(BigDecimal idEfx) throws Exception {
		
		BigDecimal novoIdEfx = elementosDuplicados.get(idEfx);
		
		if (novoIdEfx != null) {
			return novoIdEfx;
		}
		
		DynamicVO elementoFluxoVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { idEfx });
		
		// Selects the copier by TIPO, with groups of codes sharing a copier. Any code not listed
		// aborts the whole copy with the element id and type in the message.
		int tipoElemento = elementoFluxoVO.asInt("TIPO");
		
		switch (tipoElemento) {
			case 1101:
			case 1102:
			case 1103:
			case 1104:	
			case 1105:	
			case 1106:
			case 1109:
			case 1110:
			case 1111:
			case 1201:
			case 1202:
				novoIdEfx = duplicarAtividade(elementoFluxoVO);
				break;
			case 2101:
			case 2201:
			case 2301:
				novoIdEfx = duplicarGateway(elementoFluxoVO);
				break;
			case 3101:
			case 3102:
			case 3103:
			case 3104:
			case 3201:
			case 3202:
			case 3203:
			case 3204:
			case 3301: 
			case 3302: 
			case 3303: 
			case 3304: 
			case 3305: 
			case 3306: 
			case 3307: 
			case 3308: 
			case 3309: 
			case 3310: 
			case 3311: 
			case 3312: 
			case 3313: 
			case 3314:
				novoIdEfx = duplicarEvento(elementoFluxoVO);
				break;
			// This type needs only the generic element copy, with no type-specific row.
			case 4101:
				novoIdEfx = duplicarElementoComPropriedades(elementoFluxoVO);
				break;
			case 4102:
				novoIdEfx = duplicarLane(elementoFluxoVO);
				break;
			case 5101:
			case 6102:
				novoIdEfx = duplicarTransicao(elementoFluxoVO);
				break;
			case 6101:
				novoIdEfx = duplicarAnotacao(elementoFluxoVO);
				break;			
			default:
				throw new Exception(String.format("Componente %s do tipo %s desconhecido.", idEfx, tipoElemento));
		}
		
		// The old-to-new entry is recorded here after the type-specific copy returns (activities
		// also record it right after their element is created), and it is keyed by the source
		// IDEFX. Any reference reached during that copy (lane, pool, origin,
		// destination, base, attached element) is resolved before this point.
		elementosDuplicados.put(elementoFluxoVO.asBigDecimal("IDEFX"), novoIdEfx);
		
		return novoIdEfx;
	}

	/**
	 * Copies an annotation element and, when there is one, the Atividade row stored under the same
	 * IDEFX, pointing that row at the new element and process. A missing row raises
	 * FinderException and is skipped.
	 */
	private BigDecimal duplicarAnotacao(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal idEfx = elementoFluxoVO.asBigDecimal("IDEFX");
		BigDecimal novoIdEfx = duplicarElementoComPropriedades(elementoFluxoVO);
		
		try {
			DynamicVO atividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[] { idEfx });
			DynamicVO novaAtividadeVO = atividadeVO.buildClone();
			novaAtividadeVO.clearReferences();
			novaAtividadeVO.setProperty("IDEFX", novoIdEfx);
			novaAtividadeVO.setProperty("IDPROC", novoIdProc);
			dwfEntityFacade.createEntity("Atividade", (EntityVO) novaAtividadeVO);
		} catch (FinderException e) {
			// Anotação sem Atividade associada: não há Atividade a duplicar.
		}
		
		return novoIdEfx;
	}

	/**
	 * Copies a transition: first its element, then its TransicaoFluxo row with both ends
	 * translated, then its filters. An end not yet copied is copied on demand, so a transition met
	 * in the IDEFX-ordered loop before its source or target still links the right new elements.
	 */
	private BigDecimal duplicarTransicao(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal idEfxTransicao = elementoFluxoVO.asBigDecimal("IDEFX");
		BigDecimal novoIdEfxTransicao = duplicarElementoComPropriedades(elementoFluxoVO);
		
		DynamicVO transicaoFluxoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TransicaoFluxo", new Object[] { idEfxTransicao });
		
		DynamicVO novaTransicaoFluxoVO = transicaoFluxoVO.buildClone();
		novaTransicaoFluxoVO.clearReferences();
		novaTransicaoFluxoVO.setProperty("IDEFX", novoIdEfxTransicao);
		
		// Example: for a transition from element 10 to element 20 where only 10 is copied so far,
		// 10's copy comes from the map and 20 is copied here.
		BigDecimal idEfxOrig = transicaoFluxoVO.asBigDecimal("IDEFXORIG");
		BigDecimal novoIdEfxOrig = elementosDuplicados.get(idEfxOrig);
		
		if (novoIdEfxOrig == null) {
			novoIdEfxOrig = duplicarElemento(idEfxOrig);
		}
		
		novaTransicaoFluxoVO.setProperty("IDEFXORIG", novoIdEfxOrig);
		
		BigDecimal idEfxDest = transicaoFluxoVO.asBigDecimal("IDEFXDEST");
		BigDecimal novoIdEfxDest = elementosDuplicados.get(idEfxDest);
		
		if (novoIdEfxDest == null) {
			novoIdEfxDest = duplicarElemento(idEfxDest);
		}
		
		novaTransicaoFluxoVO.setProperty("IDEFXDEST", novoIdEfxDest);
		
		dwfEntityFacade.createEntity("TransicaoFluxo", (EntityVO) novaTransicaoFluxoVO);
		
		FinderWrapper finderFiltrosTransicao = null;
		
		// Filters are limited to produtosPA for a duplicate and taken whole for a version.
		if (!isVersionamento) {
			finderFiltrosTransicao = new FinderWrapper("FiltroPorTransicao", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxTransicao, produtosPA });
		} else {
			finderFiltrosTransicao = new FinderWrapper("FiltroPorTransicao", "this.IDEFX = ?", new Object[] { idEfxTransicao });
		}
		
		Collection<DynamicVO> filtrosTransicaoVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderFiltrosTransicao);

		for (DynamicVO filtroTransicaoVO : filtrosTransicaoVOLst) {
			DynamicVO novaFiltroTransicaoVO = filtroTransicaoVO.buildClone();
			novaFiltroTransicaoVO.clearReferences();
			
			BigDecimal idEfxBase = filtroTransicaoVO.asBigDecimal("IDEFXBASE");
			
			// A filter may name a base element. It is translated the same way as the transition
			// ends, and a null base stays as cloned.
			if (idEfxBase != null) {
				BigDecimal novoIdEfxBase = elementosDuplicados.get(idEfxBase);
				if (novoIdEfxBase == null) {
					novoIdEfxBase = duplicarElemento(idEfxBase);
				}
				novaFiltroTransicaoVO.setProperty("IDEFXBASE", novoIdEfxBase);
			}
			
			novaFiltroTransicaoVO.setProperty("IDEFX", novoIdEfxTransicao);
			
			dwfEntityFacade.createEntity("FiltroPorTransicao", (EntityVO) novaFiltroTransicaoVO);
		}
		
		return novoIdEfxTransicao;
	}

	/**
	 * Copies a gateway element and then its Gateway row, re-keyed to the new IDEFX.
	 */
	private BigDecimal duplicarGateway(DynamicVO elementoFluxoVO) throws Exception {
		BigDecimal idEfxGateway = elementoFluxoVO.asBigDecimal("IDEFX");
		BigDecimal novoIdEfxGateway = duplicarElementoComPropriedades(elementoFluxoVO);
		
		DynamicVO gatewayVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gateway", new Object[] { idEfxGateway });
		DynamicVO novoGatewayVO = gatewayVO.buildClone();
		novoGatewayVO.clearReferences();
		novoGatewayVO.setProperty("IDEFX", novoIdEfxGateway);
		
		dwfEntityFacade.createEntity("Gateway", (EntityVO) novoGatewayVO);
		
		return novoIdEfxGateway;
	}

	/**
	 * Copies an event element and its EventoFluxo row, translating an attached element id when
	 * present. It then copies its EventoProdutoIntermediario rows, filtered by produtosPA unless
	 * versioning.
	 */
	private BigDecimal duplicarEvento(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal idEfxEvento = elementoFluxoVO.asBigDecimal("IDEFX");
		BigDecimal novoIdEfxEvento = duplicarElementoComPropriedades(elementoFluxoVO);
		
		DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoFluxo", new Object[] { idEfxEvento });
		DynamicVO novoEventoVO = eventoVO.buildClone();
		novoEventoVO.clearReferences();
		novoEventoVO.setProperty("IDEFX", novoIdEfxEvento);
		
		BigDecimal idEfxAnexado = eventoVO.asBigDecimal("IDEFXANEXADO");
		
		if (idEfxAnexado != null) {
			BigDecimal novoIdEfxAnexado = elementosDuplicados.get(idEfxAnexado);
			if (novoIdEfxAnexado == null) {
				novoIdEfxAnexado = duplicarElemento(idEfxAnexado);
			}
			novoEventoVO.setProperty("IDEFXANEXADO", novoIdEfxAnexado);
		}
		
		dwfEntityFacade.createEntity("EventoFluxo", (EntityVO) novoEventoVO);
		
		FinderWrapper finderEventosPI = null;
		
		if (!isVersionamento) {
			finderEventosPI = new FinderWrapper("EventoProdutoIntermediario", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxEvento, produtosPA });
		} else {
			finderEventosPI = new FinderWrapper("EventoProdutoIntermediario", "this.IDEFX = ?", new Object[] { idEfxEvento });
		}
		
		Collection<DynamicVO> eventosPIVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderEventosPI);
		
		for (DynamicVO eventoPIVO : eventosPIVOLst) {
			DynamicVO novoEventoPIVO = eventoPIVO.buildClone();
			novoEventoPIVO.clearReferences();
			novoEventoPIVO.setProperty("IDEFX", novoIdEfxEvento);
			dwfEntityFacade.createEntity("EventoProdutoIntermediario", (EntityVO) novoEventoPIVO);
		}
		
		return novoIdEfxEvento;
	}

	/**
	 * Copies a lane element first, then its Lane row with IDEFXPOOL translated, copying the pool
	 * on demand. The Lane row is created only after the pool id is resolved.
	 */
	private BigDecimal duplicarLane(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal novoIdEfx = duplicarElementoComPropriedades(elementoFluxoVO);

		// The Lane row shares the source element's IDEFX as its key.
		DynamicVO laneVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Lane", new Object[] { elementoFluxoVO.asBigDecimal("IDEFX") });
		DynamicVO novoLaneVO = laneVO.buildClone();
		
		novoLaneVO.clearReferences();
		novoLaneVO.setProperty("IDEFX", novoIdEfx);
		
		BigDecimal novoIdEfxPool = elementosDuplicados.get(laneVO.asBigDecimal("IDEFXPOOL"));
		
		if (novoIdEfxPool == null) {
			novoIdEfxPool = duplicarElemento(laneVO.asBigDecimal("IDEFXPOOL"));
		}
		
		novoLaneVO.setProperty("IDEFXPOOL", novoIdEfxPool);
		
		dwfEntityFacade.createEntity("Lane", (EntityVO) novoLaneVO);
		
		return novoIdEfx;
	}

	/**
	 * Copies an activity and every row keyed by its IDEFX. These are the Atividade row, stock
	 * operations, candidate executors, material, subproduct and alternate material lists, work
	 * center resources, repository initializations, per-activity third-party rows and times per
	 * finished product. Product-keyed rows are filtered by produtosPA unless versioning.
	 */
	private BigDecimal duplicarAtividade(DynamicVO elementoFluxoVO) throws Exception {
		
		BigDecimal idEfxAtividade = elementoFluxoVO.asBigDecimal("IDEFX");
		BigDecimal novoIdEfxAtividade = duplicarElementoComPropriedades(elementoFluxoVO);
		// Recorded right after the element is created and before its dependent rows. A stock
		// operation whose base leads back to this activity through another element then finds the
		// existing copy instead of starting a second one.
		elementosDuplicados.put(idEfxAtividade, novoIdEfxAtividade);
		
		// An element may have no Atividade row; the FinderException is swallowed and the remaining
		// lists are still copied.
		try {
			DynamicVO atividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[] { idEfxAtividade });
			DynamicVO novaAtividadeVO = atividadeVO.buildClone();
			novaAtividadeVO.clearReferences();
			novaAtividadeVO.setProperty("IDEFX", novoIdEfxAtividade);
			novaAtividadeVO.setProperty("IDPROC", novoIdProc);
			// The quality cycle is translated through the map filled by duplicar; a cycle id not
			// present in the map gives null.
			novaAtividadeVO.setProperty("IDCCQ", ciclosControleQualidadeDuplicados.get(atividadeVO.asBigDecimal("IDCCQ")));
			
			dwfEntityFacade.createEntity("Atividade", (EntityVO) novaAtividadeVO);
		} catch (FinderException e) {
			// Elemento sem registro de Atividade: não há Atividade a duplicar.
		}
		
		Collection<DynamicVO> operacaoEstoqueVOLst = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("OperacoesEstoque", "this.IDEFX = ?", new Object[] { idEfxAtividade }));
		
		// Tracks ORDEM values seen so far. A repeat does not stop the copy; it only sets the flag
		// for a single warning. Example: orders 1, 2, 2 set the flag on the third row and produce
		// one warning after the loop.
		Set<BigDecimal> numerosOrdemUsados = new HashSet<>();
		
		boolean possuiNumerosOrdemDuplicados = false;
		
		for (DynamicVO operacaoEstoqueVO : operacaoEstoqueVOLst) {
			DynamicVO novaOperacaoEstoqueVO = operacaoEstoqueVO.buildClone();
			novaOperacaoEstoqueVO.clearReferences();
			novaOperacaoEstoqueVO.setProperty("IDEFX", novoIdEfxAtividade);
			
			if (numerosOrdemUsados.contains(novaOperacaoEstoqueVO.asBigDecimal("ORDEM"))) {
				possuiNumerosOrdemDuplicados = true;
			}
			
			numerosOrdemUsados.add(novaOperacaoEstoqueVO.asBigDecimal("ORDEM"));
			
			BigDecimal idEfxBase = operacaoEstoqueVO.asBigDecimal("IDEFXBASE");
			if (idEfxBase != null) {
				// Base resolution: the activity itself maps to its own copy, and a base in another
				// process is also replaced by the new activity. A base in the same process is
				// translated or copied, and a base that cannot be found becomes null.
				BigDecimal novoIdEfxBase = null;
				if (idEfxBase.longValue() == idEfxAtividade.longValue()) {
					novoIdEfxBase = novoIdEfxAtividade;
				} else {
					try {
						DynamicVO elementoBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { idEfxBase });
						if (elementoBaseVO.asLong("IDPROC") != elementoFluxoVO.asLong("IDPROC")) {
							novoIdEfxBase = novoIdEfxAtividade;
						} else {
							novoIdEfxBase = elementosDuplicados.get(idEfxBase);
							if (novoIdEfxBase == null) {
								novoIdEfxBase = duplicarElemento(idEfxBase);
							}
						}
					} catch (FinderException e) {
						novoIdEfxBase = null;		
					}
				}
				
				novaOperacaoEstoqueVO.setProperty("IDEFXBASE", novoIdEfxBase);
			}
			
			try {
				dwfEntityFacade.createEntity("OperacoesEstoque", (EntityVO) novaOperacaoEstoqueVO);
			} catch(Exception ex) {
				throw new Exception("Erro ao processar Operação de Estoque Ordem " + operacaoEstoqueVO.asBigDecimal("ORDEM") +
						" para a Atividade " + idEfxAtividade + " - " + elementoFluxoVO.asString("DESCRICAO") + ". " + ex.getMessage());
			}
		}
		
		if (possuiNumerosOrdemDuplicados) {
			// The warning names the new activity id, not the source one.
			addAviso("Atividade '" + novoIdEfxAtividade + " - " + elementoFluxoVO.asString("DESCRICAO") + "' possui Operações de Estoque com a mesma Ordem, verifique.");
		}

		// Candidate executors are copied whole, with no product filter in either mode.
		Collection<DynamicVO> executanteCandidatoVOLst = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ExecutanteCandidato", "this.IDEFX = ?",
						new Object[] { idEfxAtividade }));
		
		for (DynamicVO executanteCandidatoVO : executanteCandidatoVOLst) {
			DynamicVO novoExecutanteCandidatoVO = executanteCandidatoVO.buildClone();
			novoExecutanteCandidatoVO.clearReferences();
			novoExecutanteCandidatoVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("ExecutanteCandidato", (EntityVO) novoExecutanteCandidatoVO);
		}
		
		FinderWrapper finderMp = null;
		
		// The material list, subproduct, alternate material and resource finders all follow the
		// same pattern: a product filter unless versioning, and setMaxResults(-1) before the
		// query.
		if (!isVersionamento) {
			finderMp = new FinderWrapper("ListaMateriaisAtividade", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderMp = new FinderWrapper("ListaMateriaisAtividade", "this.IDEFX = ?", new Object[] { idEfxAtividade });
		}
		
		finderMp.setMaxResults(-1);
		
		Collection<DynamicVO> listaMpVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderMp);
		
		for (DynamicVO listaMpVO : listaMpVOLst) {
			DynamicVO novaListaMpVO = listaMpVO.buildClone();
			novaListaMpVO.clearReferences();
			novaListaMpVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("ListaMateriaisAtividade", (EntityVO) novaListaMpVO);
		}
		
		FinderWrapper finderLsp = null;
		
		if (!isVersionamento) {
			finderLsp = new FinderWrapper("ListaSubprodutos", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderLsp = new FinderWrapper("ListaSubprodutos", "this.IDEFX = ? ", new Object[] { idEfxAtividade });
		}
		
		finderLsp.setMaxResults(-1);
		
		Collection<DynamicVO> listaLspVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderLsp);
		
		for (DynamicVO listaLspVO : listaLspVOLst) {
			DynamicVO novaListaLspVO = listaLspVO.buildClone();
			novaListaLspVO.clearReferences();
			novaListaLspVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("ListaSubprodutos", (EntityVO) novaListaLspVO);
		}
		
		FinderWrapper finderMpa = null;
		
		if (!isVersionamento) {
			finderMpa = new FinderWrapper("MaterialAlternativo", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderMpa = new FinderWrapper("MaterialAlternativo", "this.IDEFX = ?", new Object[] { idEfxAtividade });
		}
		
		finderMpa.setMaxResults(-1);
		
		Collection<DynamicVO> listaMpaVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderMpa);
		
		for (DynamicVO listaMpaVO : listaMpaVOLst) {
			DynamicVO novaListaMpaVO = listaMpaVO.buildClone();
			novaListaMpaVO.clearReferences();
			novaListaMpaVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("MaterialAlternativo", (EntityVO) novaListaMpaVO);
		}
		
		FinderWrapper finderRWA = null;
		
		if (!isVersionamento) {
			finderRWA = new FinderWrapper("RecursosWorkCenterAtividade", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderRWA = new FinderWrapper("RecursosWorkCenterAtividade", "this.IDEFX = ?", new Object[] { idEfxAtividade });
		}
		
		finderRWA.setMaxResults(-1);
		
		Collection<DynamicVO> recursosWorkCenterAtividadeVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderRWA);
		
		for (DynamicVO recursosWorkCenterAtividadeVO : recursosWorkCenterAtividadeVOLst) {
			DynamicVO novoRecursosWorkCenterAtividadeVO = recursosWorkCenterAtividadeVO.buildClone();
			novoRecursosWorkCenterAtividadeVO.clearReferences();
			novoRecursosWorkCenterAtividadeVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("RecursosWorkCenterAtividade", (EntityVO) novoRecursosWorkCenterAtividadeVO);
		}
		
		// Repository initializations use the product filter but no setMaxResults call.
		FinderWrapper finderInicializacaoRepositorPA = null;
		
		if (!isVersionamento) {
			finderInicializacaoRepositorPA = new FinderWrapper("InicializacaoRepositorio", "this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderInicializacaoRepositorPA = new FinderWrapper("InicializacaoRepositorio", "this.IDEFX = ?", new Object[] { idEfxAtividade });
		}
		
		Collection<DynamicVO> inicializacaoRepositorPALst = dwfEntityFacade.findByDynamicFinderAsVO(finderInicializacaoRepositorPA);
		
		for (DynamicVO inicializacaoRepositorPAVO : inicializacaoRepositorPALst) {
			DynamicVO novaInicializacaoRepositorPAVO = inicializacaoRepositorPAVO.buildClone();
			novaInicializacaoRepositorPAVO.clearReferences();
			novaInicializacaoRepositorPAVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("InicializacaoRepositorio", (EntityVO) novaInicializacaoRepositorPAVO);
		}
		
		// Per-activity third-party rows are found by source process and activity. Each copy gets
		// both the new process id and the new activity id.
		FinderWrapper finderTerceiroPorAtividade = null;
		
		if (!isVersionamento) {
			finderTerceiroPorAtividade = new FinderWrapper("TerceiroProcessoProdutivo",
					"this.IDPROC = ? and this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[2]", new Object[] { idProc, idEfxAtividade, produtosPA });
		} else {
			finderTerceiroPorAtividade = new FinderWrapper("TerceiroProcessoProdutivo",
					"this.IDPROC = ? and this.IDEFX = ?", new Object[] { idProc, idEfxAtividade });
		}
		
		Collection<DynamicVO> terceiroPorAtividadeVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderTerceiroPorAtividade);
		
		for (DynamicVO terceiroPorAtividadeVO : terceiroPorAtividadeVOLst) {
			DynamicVO novoTerceiroPorAtividadeVO = terceiroPorAtividadeVO.buildClone();
			novoTerceiroPorAtividadeVO.clearReferences();
			novoTerceiroPorAtividadeVO.setProperty("IDPROC", novoIdProc);
			novoTerceiroPorAtividadeVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("TerceiroProcessoProdutivo", (EntityVO) novoTerceiroPorAtividadeVO);
		}
		
		// Times per finished product follow the same product filter, again without a setMaxResults
		// call.
		FinderWrapper finderTempoAtividadePA = null;
		
		if (!isVersionamento) {
			finderTempoAtividadePA = new FinderWrapper("TempoAtividadePA",
					"this.IDEFX = ? and $IN{this.CODPRODPA}IN$ inCollection[1]", new Object[] { idEfxAtividade, produtosPA });
		} else {
			finderTempoAtividadePA = new FinderWrapper("TempoAtividadePA",
					"this.IDEFX = ?", new Object[] { idEfxAtividade });
		}		
		
		Collection<DynamicVO> tempoAtividadePALst = dwfEntityFacade.findByDynamicFinderAsVO(finderTempoAtividadePA);
		
		for (DynamicVO tempoAtividadePAVO : tempoAtividadePALst) {
			DynamicVO novoTempoAtividadePAVO = tempoAtividadePAVO.buildClone();
			novoTempoAtividadePAVO.clearReferences();
			novoTempoAtividadePAVO.setProperty("IDEFX", novoIdEfxAtividade);
			dwfEntityFacade.createEntity("TempoAtividadePA", (EntityVO) novoTempoAtividadePAVO);
		}
		
		return novoIdEfxAtividade;
		
	}
	
	/**
	 * Walks every element of the source process in IDEFX order and copies each through
	 * duplicarElemento. Elements already copied as dependencies of earlier ones are returned from
	 * the map there instead of being copied again.
	 */
	private void duplicarElementos() throws Exception {
		FinderWrapper finder = new FinderWrapper("ElementoFluxo","this.IDPROC = ?", new Object[]{idProc});
		finder.setOrderBy("this.IDEFX");
		Collection<DynamicVO> elementoFluxoVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO elementoFluxoVO : elementoFluxoVOLst) {
			duplicarElemento(elementoFluxoVO.asBigDecimal("IDEFX"));
		}
	}
	
	/**
	 * Creates the list if absent, although getInstance already sets it.
	 */
	private void addAviso(String msg) {
		if (avisos == null) {
			avisos = new ArrayList<>();
		}
		avisos.add(msg);
	}
	
	/**
	 * Returns the field itself, not a copy, so warnings from later runs on this instance appear in
	 * it and changes made by the caller affect it.
	 */
	public List<String> getAvisos() {
		if (avisos == null) {
			avisos = new ArrayList<>();
		}
		return avisos;
	}

}
