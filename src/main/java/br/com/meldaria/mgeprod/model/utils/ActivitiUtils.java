package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Converts between Activiti string ids and numeric Meldaria ids by adding or stripping a fixed
 * prefix.
 */
public class ActivitiUtils {

	private static String ACTIVITI_PROCESS_PREFIX = "process_";
	private static String ACTIVITI_ELEMENT_PREFIX = "ele_";

	/**
	 * Transforma um ID de atividade vindo do Activiti em um IDATV inteiro do Meldaria.
	 * @param activitiTaskId - ID da atividade enviada pelo Activiti.
	 * @return BigDecimal - IDATV
	 */
	public static BigDecimal converteActivitiToSkwTaskId(String activitiTaskId) {
		// Only the prefix length is skipped; its text is not checked. "ele_123" gives 123. An id
		// shorter than the prefix throws StringIndexOutOfBoundsException, and a non-numeric rest
		// throws NumberFormatException.
		return new BigDecimal(activitiTaskId.substring(ACTIVITI_ELEMENT_PREFIX.length()));
	}


	/**
	 * Transforma um ID de processo vindo do Activiti em um IDPROC inteiro do Meldaria.
	 * @param activitiProcessId - String do ID da instância do Processo vindo do Activiti.
	 * @return BigDecimal - ID do processo na base do Meldaria
	 */
	public static BigDecimal converteActivitiToSkwProcessId(String activitiProcessId) {
		// "process_45" gives 45, since 8 characters are skipped regardless of their content.
		return new BigDecimal(activitiProcessId.substring(ACTIVITI_PROCESS_PREFIX.length()));
	}
	
	/**
	 * Transforma um ID de processo do Meldaria em uma String usada no Activiti.
	 * @param skwProcessId - BigDecimal do ID da Instancia do Processo do Meldaria.
	 * @return String - ID do processo como usado no Activiti.
	 */
	public static String converteSkwToActivitiProcessId(BigDecimal skwProcessId) {
		// Inverse of converteActivitiToSkwProcessId: 45 gives "process_45".
		return ACTIVITI_PROCESS_PREFIX + skwProcessId.toString();
	}
	
	/**
	 * Recupera o ID da instância do processo a partir do ID do WFlow.
	 * @param idwflow - String contendo o idwflow do processo.
	 * @return BigDecimal - IDIPROC do processo na base do Meldaria, ou null se não encontrado.
	 * @throws Exception - Exceptions do EntityFacade e FinderWrapper
	 */
	public static BigDecimal getIDIPROCbyIDWFLOW(String idwflow) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> c = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoInstanciaProcesso", "this.IDWFLOW = ?", new Object[] { idwflow }));
		if (c.isEmpty()) {
			return null;
		}
		// If several headers share the IDWFLOW, the first one the finder returns is used.
		DynamicVO processInstanceVO = (DynamicVO)c.iterator().next();
		return processInstanceVO.asBigDecimal("IDIPROC");
	}
	
	
	/**
	 * Recupera o ID WFlow da instância do processo a partir do ID no Meldaria.
	 * @param idiproc - BigDecimal do IDIPROC na base
	 * @return String - WFlow do processo na base do Meldaria.
	 * @throws Exception - Exceptions do EntityFacade
	 */
	public static String getIDWFLOWbyIDIPROC(BigDecimal idiproc) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO processInstanceVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiproc);
		return processInstanceVO.asString("IDWFLOW");
	}
	
	/**
	 * Recupera o ID da instância da atividade (Meldaria) a partir do ID da atividade em execução (WFlow).
	 * @param idexecwflow - String contendo o IDEXECWFLOW do processo.
	 * @return BigDecimal - IDIATV de uma dada execução da atividade, ou null se não encontrada.
	 * @throws Exception - Exceptions do EntityFacade e FinderWrapper
	 */
	public static BigDecimal getIDIATVbyIDEXECWFLOW(String idexecwflow) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> c = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("InstanciaAtividade", "this.IDEXECWFLOW = ?", new Object[] { idexecwflow }));
		if (c.isEmpty()) {
			// The miss is only printed to standard output. Callers must handle the null result.
			System.out.println("Inst\u00e2ncia da Atividade n\u00e3o encontrada. IDEXECWFLOW = " + idexecwflow);
			return null;
		} else {
			DynamicVO taskInstanceVO = (DynamicVO)c.iterator().next();
			return taskInstanceVO.asBigDecimal("IDIATV");		
		}
	}
		
}
