package br.com.meldaria.mgeprod.model.services.activiti;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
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

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;

/**
 * Generic Service Task Activity.
 * Esta não é a classe que deverá ser configurada
 * na atividade do BPM. A classe a ser configurada deverá ser
 * uma extensão desta, com sua implementação do método {@link #executar(BigDecimal, BigDecimal)}.
 * <p>
 * Cada task:
 * </p>
 * <ul>
 *	<li>Registra a instância da atividade e inicializa seus repositórios;</li>
 *	<li>Executa as operações de estoque da entrada;</li>
 *	<li>Processa a task propriamente dita;</li>
 *	<li><b>Encaminha</b> os repositórios da atividade;</li>
 *	<li>Executa as operações de estoque da saída;</li>
 *	<li>Atualiza o ciclo de controle de qualidade.</li>
 * </ul>
 */
public abstract class ServiceTask implements JavaDelegate {

	/**
	 * Entrada no serviço.
	 */
	public void execute(DelegateExecution de) throws Exception {
		// (1) Obtém dados gerais
		String idwflow = de.getProcessInstanceId();			// WFLOW
		String taskDefKey = de.getCurrentActivityId();		// Task ID (ex.: ele_123)
		// Read once before any database work and used only as the creation time of the activity
		// instance.
		Timestamp eventTime = TimeUtils.getNow();
		String idExecWFlow = de.getId();							// WFLOW Instance (IDEXECWFLOW)
		
		// (2) get JDBC
		JdbcWrapper jdbc = null;
		// One JdbcWrapper from the DWF facade is passed to every helper below, so all steps share
		// it.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		try {	
			// (4) Convert to Meldaria's IDATV
			BigDecimal idatv = ActivitiUtils.converteActivitiToSkwTaskId(taskDefKey);
			// IDATV comes from the element id, for example "ele_123" gives 123. IDIPROC is looked
			// up from the Activiti process instance.
			BigDecimal idiproc = ControleProcessoHelper.getIDIPROCByIDWFLOW(idwflow);
			
			// Reused for registration, repository start, process status and quality cycle. The
			// IDIATV it returns in step 5 feeds steps 6, 7, 8, 10 and 11, so registration must
			// come first.
			ControleAtividadeHelper controelAtividadeHelper = new ControleAtividadeHelper(jdbc);
			// (5) Cria o registro da atividade (pass through)
			BigDecimal idiatv = controelAtividadeHelper.registraCriacaoAtividadePassThrough(idwflow, idExecWFlow, idatv, eventTime);
			
			// (6) Inicializa repositórios da atividade
			controelAtividadeHelper.iniciaRepositoriosAtividade(idatv, idiatv);

			// (7) Operações de estoque da atividade. Processa na Entrada
			OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(jdbc);
			// Entry stock operations run before the subclass logic, and exit operations run only
			// after repositories are forwarded and the process status is updated.
			operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null, MomentoOperacaoEstoque.ENTRADA);

			// ** REGRA DE NEGOCIO PROPRIAMENTE DITA ** //
			executar(idiproc, idatv);
			
			// (8) Encaminha os repositórios da atividade
			ControleRepositorioPAHelper controleRepoHelper = new ControleRepositorioPAHelper(jdbc);
			// Runs after executar, so repositories are forwarded with whatever the task itself
			// produced.
			controleRepoHelper.encaminhaRepositorio(idatv, idiproc, idiatv, "N");
			
			// (9) Atualiza o status do processo ao fim da atividade
			controelAtividadeHelper.atualizaStatusProcFimAtividade(idiproc, idatv);

			// (10) Operações de estoque da atividade. Processa na Saída
			operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null, MomentoOperacaoEstoque.SAIDA);

			// (11) Atualizar status do ciclo de controle de qualidade (TASK)
			controelAtividadeHelper.atualizaCicloControleQualidade(idiproc, idiatv);
			
		} catch (Exception e)  {		
			// Any failure, checked or not, is rethrown unchecked with the same message and cause.
			// Nothing in this method reverts steps that already ran.
			IllegalStateException iex = new IllegalStateException(e.getMessage(), e);
			throw iex;
		}
		
	}

	/**
	 * Realiza o processamento próprio da task.
	 * @param idIProc - ID da Instancia do Processo
	 * @param idEfx - ID da atividade (IDATV).
	 */
	protected abstract void executar(BigDecimal idIProc, BigDecimal idEfx);
		
}
