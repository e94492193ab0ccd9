package br.com.meldaria.mgeprod.model.listener.activiti;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.engine.CurrentActivitiCall;
import br.com.meldaria.mgeprod.model.helper.ControleAtividadeHelper;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.helper.ControleRepositorioPAHelper;
import br.com.meldaria.mgeprod.model.helper.MomentoOperacaoEstoque;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueHelper;
import br.com.meldaria.mgeprod.model.utils.ActivitiUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;

/**
 * Listener para eventos de atividades do fluxo do Activiti.
 * 
 */
public class AtividadeListener implements TaskListener {
	
	/**
	 * Função chamada ao gerar um evento de atividade no Activiti.
	 * 
	 * @param dt
	 *            Objeto DelegateTask do Activiti
	 */
	public void notify(DelegateTask dt) {
		String idwflow = dt.getProcessInstanceId();
		String taskDefKey = dt.getTaskDefinitionKey();
		Timestamp eventTime = TimeUtils.getNow();
		String idExecWFlow = dt.getId();
		String eventName = dt.getEventName();
		String executionId = dt.getExecutionId();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		try {
			BigDecimal idEfx = ActivitiUtils.converteActivitiToSkwTaskId(taskDefKey);
			BigDecimal idIProc = ControleProcessoHelper.getIDIPROCByIDWFLOW(idwflow);
			// Only the create, complete and assignment task events are handled. Any other event
			// does nothing.
			if ("create".equals(eventName)) {
				aoCriarAtividade(idEfx, idIProc, idExecWFlow, idwflow, eventTime, executionId, jdbc);
			} else if ("complete".equals(eventName)) {
				// The activity instance is found from the Activiti task id, which create passes to
				// registraCriacao.
				BigDecimal idIAtv = ActivitiUtils.getIDIATVbyIDEXECWFLOW(idExecWFlow);
				aoTerminarAtividade(idEfx, idIProc, idIAtv, eventTime, jdbc);
			} else if ("assignment".equals(eventName)) {
				aoAtribuirAtividade(idExecWFlow, eventTime, jdbc);
			}
		} catch (Exception e) {
			// TaskListener.notify declares no checked exceptions, so every failure is wrapped
			// unchecked, keeping its message, and fails the engine call.
			IllegalStateException iex = new IllegalStateException(e.getMessage(), e);
			throw iex;
		}
	}
	
	/**
	 * Função executada a partir do método notify de acordo com a ocorrência do
	 * evento "create".
	 * 
	 * @param idatv
	 *            ID da atividade do fluxo
	 * @param idiproc
	 *            ID do processo
	 * @param idExecWFlow
	 *            ID de instância da atividade do fluxo
	 * @param idwflow
	 *            ID da instância do processo no Activiti
	 * @param eventTime
	 *            Timestamp do evento
	 * @param executionId
	 *            ID da execução no Activiti
	 * @param jdbc
	 *            Objeto JdbcWrapper para representar a transação
	 * @throws Exception
	 */
	private void aoCriarAtividade(BigDecimal idatv, BigDecimal idiproc,
			String idExecWFlow, String idwflow, final Timestamp eventTime, final String executionId,
			JdbcWrapper jdbc) throws Exception {
		ControleAtividadeHelper controelAtividadeHelper = new ControleAtividadeHelper(jdbc);
		OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(jdbc);
		DynamicVO instanciaDaAtividadeVO = controelAtividadeHelper.getInstanciaAtividade(idiproc, idatv, executionId);
		
		// Atividade já instanciada nesta execução: aborta a duplicada e apenas reencaminha o repositório.
		if(instanciaDaAtividadeVO!=null){
			System.out.println("Abortando atividade duplicada. Execution ID "+executionId+", IDATV "+idatv+" IDIPROC "+idiproc+".");
			
			// The signal is queued to run after the current Activiti call rather than being sent
			// from inside this listener.
			CurrentActivitiCall.addPostAction(new CurrentActivitiCall.PostAction() {
				@Override
				public void doAction(ProcessEngine pe) {
					RuntimeService runtimeService = pe.getRuntimeService();
					
					runtimeService.signalEventReceived("ele_sk_atividade_duplicada_pa", executionId);
				}
			});
			
			ControleRepositorioPAHelper controleRepoHelper = new ControleRepositorioPAHelper(jdbc);
			controleRepoHelper.encaminhaRepositorio(idatv, idiproc, instanciaDaAtividadeVO.asBigDecimal("IDIATV"), "N");
			
			// The duplicate path reuses the existing IDIATV, so the entry stock operations run
			// again for that same instance.
			operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(instanciaDaAtividadeVO.asBigDecimal("IDIATV"), null,
					MomentoOperacaoEstoque.ENTRADA);
			return;
		}
		
		// Atualização de status e da fase do processo
		controelAtividadeHelper.atualizaStatusProcInicioAtividade(idiproc, idatv);
		
		// Status is updated before the instance is registered. The IDIATV returned here is needed
		// by the repository and stock steps that follow.
		BigDecimal idiatv = controelAtividadeHelper.registraCriacao(idwflow, idExecWFlow, idatv, eventTime);
		
		controelAtividadeHelper.iniciaRepositoriosAtividade(idatv, idiatv);
		
		// Verifica se deve repassar o repositório para a próxima atividade.
		ControleRepositorioPAHelper controleRepoHelper = new ControleRepositorioPAHelper(jdbc);
		controleRepoHelper.encaminhaRepositorio(idatv, idiproc, idiatv, "N");
		
		// Executar operações de estoque relativas a entrada do processamento.
		operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null,
				MomentoOperacaoEstoque.ENTRADA);
	}
	
	/**
	 * Função executada a partir do método notify de acordo com a ocorrência do
	 * evento "complete".
	 * 
	 * @param idEfx
	 *            ID da atividade do fluxo
	 * @param idiproc
	 *            ID do processo
	 * @param idiatv
	 *            ID de instância da atividade
	 * @param eventTime
	 *            Atual data/hora
	 * @param jdbc
	 *            Objeto JdbcWrapper para representar a transação
	 * @throws Exception
	 */
	private void aoTerminarAtividade(BigDecimal idEfx, BigDecimal idiproc, BigDecimal idiatv, Timestamp eventTime,
			JdbcWrapper jdbc) throws Exception {
		ControleAtividadeHelper controelAtividadeHelper = new ControleAtividadeHelper(jdbc);

		// Armazena na sessão os dados da atividade atual
		HashMap<String, BigDecimal> dadosRepo = new HashMap<String, BigDecimal>();
		// This map is read by FlowConditionEvaluator for "S" filters. No NUAPO is put here, so
		// those filters get null for NUAPO.
		dadosRepo.put("IDEFX", idEfx);
		dadosRepo.put("IDIATV", idiatv);
		JapeSession.putProperty("br.com.meldaria.mgeprod.movimentar.automatico.repositorio", dadosRepo);
		
		// Executar as validações das transferências automáticas
		controelAtividadeHelper.validacoesTransferenciaAutomaticas(idiproc);

		controelAtividadeHelper.registraTermino(idiatv, eventTime);
		
		// Atualiza a fase e o status
		controelAtividadeHelper.atualizaStatusProcFimAtividade(idiproc, idEfx);
		
		controelAtividadeHelper.validarNecessidadeApontamento(idiatv);

		// Executar operações de estoque relativas a saída do processamento.
		OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(jdbc);
		// Exit stock operations run last, after the end time and the process status are recorded.
		operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null,
				MomentoOperacaoEstoque.SAIDA);
	}
	
	/**
	 * Handles the assignment event. It records the assignment and then runs the ACEITE stock
	 * operations for that activity instance.
	 */
	private void aoAtribuirAtividade(String idExecWFlow, Timestamp eventTime, JdbcWrapper jdbc) throws Exception {
		ControleAtividadeHelper controelAtividadeHelper = new ControleAtividadeHelper(jdbc);
		BigDecimal idiatv = ActivitiUtils.getIDIATVbyIDEXECWFLOW(idExecWFlow);

		controelAtividadeHelper.registraAtribuicao(idiatv, eventTime);
		
		// Executar operações de estoque relativas a aceitação do processamento.
		OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(jdbc);
		operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null,
				MomentoOperacaoEstoque.ACEITE);
	}
}
