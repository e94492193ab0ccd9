/*
 * Keeps production orders (the CabecalhoInstanciaProcesso header plus its child rows) in step with
 * the workflow engine that runs them. deployProcesso must publish a process definition before any
 * order of that process can start. instanciaOrdemProducao writes the header and child rows and may
 * call iniciaOrdemDeProducao, which starts the engine flow and writes the flow id back onto the
 * header. Cancel, status and finish calls then update that same header by IDIPROC. Entity access
 * goes through the DWF facade fetched on each call, while native SQL and stock removal use the
 * JdbcWrapper given at construction.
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
import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;
import br.com.meldaria.mgeprod.model.services.OrdemProducaoSPBean;
import br.com.meldaria.mgeprod.model.utils.ActivitiUtils;
import br.com.meldaria.mgeprod.model.utils.ProducaoConstants;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controle das instâncias de processo (ordens de produção) e de sua execução no motor de fluxo.
 */
public class ControleProcessoHelper {
	/**
	 * Supplied by the caller and kept for the object's lifetime. It runs the XMLBPMN update and is
	 * passed on when notes are removed during cancellation.
	 */
	private JdbcWrapper jdbc;

	public ControleProcessoHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * IDIPROC da instância de processo cujo fluxo (IDWFLOW) é o informado. Enquanto o fluxo ainda está sendo iniciado
	 * (IDWFLOW não gravado), vale a variável IDIPROC do fluxo.
	 */
	public static BigDecimal getIDIPROCByIDWFLOW(String idwflow) throws Exception {
		// A lookup by stored flow id finds nothing between startProcessByKey and the IDWFLOW write
		// in iniciaOrdemDeProducao. In that window the engine's IDIPROC variable is used instead,
		// and the result can still be null.
		BigDecimal idiproc = ActivitiUtils.getIDIPROCbyIDWFLOW(idwflow);
		if (idiproc == null) {
			idiproc = (BigDecimal) ActivitiProcessEngine.getInstance().getProcessVariable(idwflow, "IDIPROC");
		}
		return idiproc;
	}

	/**
	 * Publica o processo: o BPMN gerado é implantado no motor com a chave process_IDPROC e gravado em TPRPRC.XMLBPMN.
	 */
	public void deployProcesso(BigDecimal idproc) throws Exception {
		// The XML is built and serialized once, so the definition deployed to the engine and the
		// text stored in XMLBPMN are the same string.
		String xml = XMLUtils.elementToString(GeradorXMLActivitiHelper.getInstance().buildXML(idproc));
		String chave = ActivitiUtils.converteSkwToActivitiProcessId(idproc);
		// The XML is encoded as UTF-8 bytes, and the resource name is the process key plus the
		// .bpmn20.xml suffix, which marks the resource as a BPMN definition for the engine.
		ActivitiProcessEngine.getInstance().deployProcess(new ByteArrayInputStream(xml.getBytes("UTF-8")), chave + ".bpmn20.xml");

		// The engine deployment happens before this update. If the update throws, the new
		// definition stays deployed while XMLBPMN keeps its previous content.
		NativeSql upd = new NativeSql(jdbc);
		try {
			upd.appendSql("UPDATE TPRPRC SET XMLBPMN = :XMLBPMN WHERE IDPROC = :IDPROC");
			upd.setNamedParameter("XMLBPMN", xml);
			upd.setNamedParameter("IDPROC", idproc);
			upd.executeUpdate();
		} finally {
			// Runs in finally, so the statement's resources are released even when the update
			// throws.
			NativeSql.releaseResources(upd);
		}
	}

	/**
	 * Cria a ordem de produção (instância do processo) com seus PAs, alocações de centro de trabalho, terceiros, materiais
	 * alternativos e números de série do lançamento. A ordem é iniciada em seguida, salvo quando aguarda suas sub-OPs ou a
	 * sessão pede para ignorar o início automático.
	 */
	public BigDecimal instanciaOrdemProducao(BigDecimal codplp, BigDecimal idproc, List<ItemProducaoPA> listaPA, HashMap<BigDecimal, BigDecimal> alocacoesWC,
			HashMap<BigDecimal, BigDecimal> terceiros, boolean aguardarSubOP, BigDecimal numps, BigDecimal nunota,
			HashMap<ProdutoControle, List<MaterialAlternativoBean>> materialAlternativo, BigDecimal nulop, BigDecimal seqnota, BigDecimal seqop) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) dwf.getDefaultValueObjectInstance("CabecalhoInstanciaProcesso");
		cabVO.setProperty("IDPROC", idproc);
		cabVO.setProperty("CODPLP", codplp);
		cabVO.setProperty("STATUSPROC", ProducaoConstants.STATUSPROC_CRIADO);
		cabVO.setProperty("NUMPS", numps);
		cabVO.setProperty("NUNOTA", nunota);
		cabVO.setProperty("SEQNOTA", seqnota);
		cabVO.setProperty("NULOP", nulop);
		cabVO.setProperty("SEQOP", seqop);
		cabVO.setProperty("AGUARDARSUBOP", aguardarSubOP ? "S" : "N");
		cabVO.setProperty("DHINST", TimeUtils.getNow());
		cabVO.setProperty("CODUSU", JapeSession.getPropertyAsBigDecimal("usuario_logado"));
		if (terceiros != null) {
			cabVO.setProperty("CODPARCTERC", terceiros.get(BigDecimal.ZERO));
		}
		// createEntity returns the persisted entity, whose value object carries the generated
		// IDIPROC that every child row below needs.
		cabVO = (DynamicVO) dwf.createEntity("CabecalhoInstanciaProcesso", (EntityVO) cabVO).getValueObject();
		BigDecimal idiproc = cabVO.asBigDecimal("IDIPROC");

		// Keys are IDAWC and values are work centers (CODWCP). A session flag can skip allocations
		// entirely, and an entry with a null center is ignored.
		if (alocacoesWC != null && !JapeSession.getPropertyAsBoolean(ProducaoConstants.IGNORAR_PROCESSO_ALOCACAO_CENTRO_TRABALHO, false)) {
			for (Map.Entry<BigDecimal, BigDecimal> alocacao : alocacoesWC.entrySet()) {
				if (alocacao.getValue() == null) {
					continue;
				}
				// one row for each activity of the process that takes the allocation, as the queue reads it
				for (DynamicVO atvVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("Atividade", "this.IDPROC = ? AND this.IDAWC = ?", new Object[] { idproc, alocacao.getKey() }))) {
					DynamicVO wcVO = (DynamicVO) dwf.getDefaultValueObjectInstance("WorkCenterPorInstanciaProcesso");
					wcVO.setProperty("IDIPROC", idiproc);
					wcVO.setProperty("IDAWC", alocacao.getKey());
					wcVO.setProperty("CODWCP", alocacao.getValue());
					// If no activity of this process uses the IDAWC, the finder returns nothing
					// and that allocation writes no row.
					wcVO.setProperty("IDEFX", atvVO.asBigDecimal("IDEFX"));
					dwf.createEntity("WorkCenterPorInstanciaProcesso", (EntityVO) wcVO);
				}
			}
		}

		if (terceiros != null) {
			for (Map.Entry<BigDecimal, BigDecimal> terceiro : terceiros.entrySet()) {
				// compareTo treats 0, 0.0 and 0.00 all as the header key. Entries with a null
				// partner are skipped.
				if (BigDecimal.ZERO.compareTo(terceiro.getKey()) != 0 && terceiro.getValue() != null) {
					DynamicVO terVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TerceiroAtividade");
					terVO.setProperty("IDIPROC", idiproc);
					terVO.setProperty("IDEFX", terceiro.getKey());
					terVO.setProperty("CODPARCTERC", terceiro.getValue());
					dwf.createEntity("TerceiroAtividade", (EntityVO) terVO);
				}
			}
		}

		for (ItemProducaoPA pa : listaPA) {
			DynamicVO paVO = (DynamicVO) dwf.getDefaultValueObjectInstance("ProdutoAcabadoAProduzir");
			paVO.setProperty("IDIPROC", idiproc);
			paVO.setProperty("CODPRODPA", pa.codProd);
			// A null control is stored as a single space, the same value the NVL(..., ' ') lookups
			// in the operation services compare against.
			paVO.setProperty("CONTROLEPA", pa.controle == null ? " " : pa.controle);
			paVO.setProperty("QTDPRODUZIR", pa.qtdLote);
			paVO.setProperty("NROLOTE", pa.numLote);
			dwf.createEntity("ProdutoAcabadoAProduzir", (EntityVO) paVO);

			// Serial numbers come from the launch line (NULOP, SEQOP) and are matched by product
			// only; the PA's control is not part of the match.
			Collection<DynamicVO> series = dwf.findByDynamicFinderAsVO(new FinderWrapper("SerieLancamentoOP", "this.NULOP = ? AND this.SEQOP = ? AND this.CODPRODPA = ?",
					new Object[] { nulop, seqop, pa.codProd }));
			for (DynamicVO serieLancVO : series) {
				DynamicVO serieVO = (DynamicVO) dwf.getDefaultValueObjectInstance("SerieProdutoAcabado");
				serieVO.setProperty("IDIPROC", idiproc);
				serieVO.setProperty("CODPRODPA", pa.codProd);
				serieVO.setProperty("SERIEPA", serieLancVO.asString("SERIEPA"));
				dwf.createEntity("SerieProdutoAcabado", (EntityVO) serieVO);
			}
		}

		// Each list entry becomes one alternative-material row under its PA. Blank controls are
		// normalized through getControleOrEmpty.
		if (materialAlternativo != null) {
			for (Map.Entry<ProdutoControle, List<MaterialAlternativoBean>> entry : materialAlternativo.entrySet()) {
				for (MaterialAlternativoBean material : entry.getValue()) {
					DynamicVO altVO = (DynamicVO) dwf.getDefaultValueObjectInstance("ItemMateriaPrimaAlternativa");
					altVO.setProperty("IDIPROC", idiproc);
					altVO.setProperty("CODPRODPA", entry.getKey().getCodProd());
					altVO.setProperty("CONTROLEPA", entry.getKey().getControleOrEmpty());
					altVO.setProperty("CODPRODMP", material.getMateriaPrima().getCodProd());
					altVO.setProperty("CONTROLEMP", material.getMateriaPrima().getControleOrEmpty());
					altVO.setProperty("CODPRODMPALT", material.getMaterialSubstituido().getCodProd());
					altVO.setProperty("CONTROLEMPALT", material.getMaterialSubstituido().getControleOrEmpty());
					altVO.setProperty("QTDMISTURA", material.getQtdMistura());
					altVO.setProperty("ORDEM", material.getOrdem());
					dwf.createEntity("ItemMateriaPrimaAlternativa", (EntityVO) altVO);
				}
			}
		}

		// If either condition holds, the order stays STATUSPROC_CRIADO, and iniciaOrdemDeProducao
		// has to be called later for it to run.
		if (!aguardarSubOP && !JapeSession.getPropertyAsBoolean(ProducaoConstants.IGNORAR_INICIO_AUTOMATICO_OP_SESSION_ID, false)) {
			iniciaOrdemDeProducao(idiproc);
		}
		return idiproc;
	}

	/**
	 * Inicia no motor o fluxo publicado do processo da ordem (chave process_IDPROC, business key IDIPROC), marcando a ordem
	 * em andamento e gravando o IDWFLOW.
	 */
	public void iniciaOrdemDeProducao(BigDecimal idiproc) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity cabEntity = dwf.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		// The status and start time are saved before the engine is started.
		cabVO.setProperty("STATUSPROC", ProducaoConstants.STATUSPROC_EM_ANDAMENTO);
		cabVO.setProperty("DHINICIO", TimeUtils.getNow());
		cabEntity.setValueObject((EntityVO) cabVO);

		// This requires that deployProcesso has already published a definition for the order's
		// IDPROC; the key is derived from it the same way.
		String idwflow = ActivitiProcessEngine.getInstance().startProcessByKey(ActivitiUtils.converteSkwToActivitiProcessId(cabVO.asBigDecimal("IDPROC")), idiproc);

		// IDWFLOW is written only after the engine returns. Until then, getIDIPROCByIDWFLOW falls
		// back to the process variable.
		cabEntity = dwf.findEntityByPrimaryKey("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		cabVO = (DynamicVO) cabEntity.getValueObject();
		cabVO.setProperty("IDWFLOW", idwflow);
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/**
	 * Cancela a ordem: as notas da produção ligadas a ela são excluídas (as confirmadas só com &lt;ordens&gt;&lt;clientEventParams
	 * deleteNotaConfirmada/&gt;), com a propriedade de sessão libera.wc as alocações em aberto dos centros de trabalho são
	 * liberadas, o fluxo em execução no motor é cancelado e a ordem fica com status C.
	 */
	public void cancelarOrdemDeProducao(BigDecimal idiproc, ServiceContext ctx) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		// The deleteNotaConfirmada flag comes from the request body, under
		// ordens/clientEventParams.
		boolean deleteNotaConfirmada = XMLUtils.getAttributeAsBoolean(XMLUtils.getChild(XMLUtils.getChild(ctx.getRequestBody(), "ordens"), "clientEventParams"), "deleteNotaConfirmada");
		// Only the order's notes that have a TPRROPE row are removed.
		for (DynamicVO notaVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.IDIPROC = ? AND EXISTS (SELECT 1 FROM TPRROPE ROPE WHERE ROPE.NUNOTA = this.NUNOTA)", new Object[] { idiproc }))) {
			OrdemProducaoSPBean.removerOperacaoEstoque(dwf, jdbc, notaVO.asBigDecimal("NUNOTA"), deleteNotaConfirmada);
		}
		// The session property defaults to false, so open allocations stay unreleased unless the
		// caller sets it.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.libera.wc", false)) {
			for (DynamicVO historicoVO : dwf.findByDynamicFinderAsVO(new FinderWrapper("HistoricoWorkCenterAtividade", "this.IDIPROC = ? AND this.DHLIBALOC IS NULL", new Object[] { idiproc }))) {
				// The finder returns value objects only. The row is fetched again as an entity by
				// its full key (CODWCP, IDIPROC, IDIATV, DHALOC) so it can be updated.
				PersistentLocalEntity historicoEntity = dwf.findEntityByPrimaryKey("HistoricoWorkCenterAtividade", new Object[] { historicoVO.asBigDecimal("CODWCP"), idiproc, historicoVO.asBigDecimal("IDIATV"), historicoVO.asTimestamp("DHALOC") });
				historicoVO = (DynamicVO) historicoEntity.getValueObject();
				historicoVO.setProperty("DHLIBALOC", TimeUtils.getNow());
				historicoVO.setProperty("CODUSULIBALOC", ctx.getAutentication().getUserID());
				historicoEntity.setValueObject((EntityVO) historicoVO);
			}
		}
		DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		String idwflow = cabVO.asString("IDWFLOW");
		ActivitiProcessEngine engine = ActivitiProcessEngine.getInstance();
		// The engine cancel is called only for a flow that was recorded and is still running. An
		// order that never started, or whose flow has ended, only gets the status change.
		if (idwflow != null && engine.getRunningProcessIds().contains(idwflow)) {
			engine.cancelProcessInstance(idwflow);
		}
		atualizaStatusProcesso(idiproc, ProducaoConstants.STATUSPROC_CANCELADO);
	}

	/**
	 * Overwrites STATUSPROC with whatever value it is given; the previous status is not checked.
	 */
	public void atualizaStatusProcesso(BigDecimal idiproc, String status) throws Exception {
		PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		cabVO.setProperty("STATUSPROC", status);
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/**
	 * Marks the order finalized and stores the given end time as DHTERMINO, not the current time.
	 */
	public void registraFimDeProcesso(BigDecimal idiproc, Timestamp dhFinal) throws Exception {
		PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		cabVO.setProperty("STATUSPROC", ProducaoConstants.STATUSPROC_FINALIZADO);
		cabVO.setProperty("DHTERMINO", dhFinal);
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/** Produtos acabados a produzir (ProdutoAcabadoAProduzir) da instância de processo. */
	public Collection<DynamicVO> getPAsInstanciaProcesso(BigDecimal idiproc) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ?", new Object[] { idiproc }));
	}

	/** Empresa da planta de manufatura da ordem. */
	public BigDecimal getCodEmpInstanciaProcesso(BigDecimal idiproc) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[] { idiproc });
		// Reads the company (CODEMP) through the header's PlantaManufatura relation.
		return cabVO.asDymamicVO("PlantaManufatura").asBigDecimal("CODEMP");
	}
}
