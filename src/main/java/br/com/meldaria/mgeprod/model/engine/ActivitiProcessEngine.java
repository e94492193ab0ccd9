package br.com.meldaria.mgeprod.model.engine;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgeprod.model.listener.activiti.FlowConditionEvaluator;
import br.com.meldaria.mgeprod.model.utils.ActivitiUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.cfg.JtaProcessEngineConfiguration;
import org.activiti.engine.impl.history.HistoryLevel;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.activiti.validation.ValidationError;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Classe singleton, wrapper da engine do activiti.
 */
public class ActivitiProcessEngine {
	private static ActivitiProcessEngine instance = null;
	private ProcessEngine processEngine = null;
	private Logger logger = LogManager.getLogger(ActivitiProcessEngine.class
			.getName());

	protected ActivitiProcessEngine() {
		processEngine = buildProcessEngine();
	}

	/**
	 * Lazy and synchronized, so only one engine is built. If construction throws, instance stays
	 * null and the next call tries again.
	 */
	public synchronized static ActivitiProcessEngine getInstance() {
		if (instance == null) {
			instance = new ActivitiProcessEngine();
		}
		return instance;
	}

	private ProcessEngine buildProcessEngine() {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade()
				.getJdbcWrapper();
		// If the lookup fails, the error is only logged. The engine is still built, with a null
		// transaction manager.
		TransactionManager txMgr = null;
		try {
			txMgr = TXManagerUtil.lookup();
		} catch (Exception e) {
			logger.error("Falha ao instanciar a engine de processos.");
			e.printStackTrace();
		}
		JtaProcessEngineConfiguration pec = new JtaProcessEngineConfiguration();
		pec.setDataSource(jdbc.getDataSource());
		pec.setTransactionManager(txMgr);
		// Only the last schema-update setting counts, so the engine starts with schema update set
		// to "false".
		pec.setDatabaseSchemaUpdate("true");
		pec.setJobExecutorActivate(true);
		// The engine joins the caller's JTA transaction instead of committing on its own.
		pec.setTransactionsExternallyManaged(true);
		// The start, end and unfinished queries in this class read this recorded history.
		pec.setHistory(HistoryLevel.ACTIVITY.getKey());
		pec.setDatabaseSchemaUpdate("false");

		// Callers only ever see the proxy, so TaskService and RuntimeService calls always go
		// through CurrentActivitiCall.
		ProcessEngine peDelegate = pec.buildProcessEngine();
		return (ProcessEngine) Proxy.newProxyInstance(Thread.currentThread()
				.getContextClassLoader(), new Class<?>[] { ProcessEngine.class },
				new ProcessEngineProxyIH(peDelegate));
	}

	/**
	 * Informa o timestamp de termino do processo de id passado como parametro
	 * 
	 * @param piid
	 * @return timestamp de termino se o processo estiver terminado ou null caso
	 *         ainda esteja em processamento
	 */
	public Long getProcessInstanceEndTimestamp(String piid) {
		HistoricProcessInstance hpi = processEngine.getHistoryService()
				.createHistoricProcessInstanceQuery()
				.processInstanceId(piid).singleResult();

		// The end time is null while the instance is still running, and that case returns null.
		if (hpi.getEndTime() != null) {
			return hpi.getEndTime().getTime();
		}
		return null;
	}

	/**
	 * Informa o timestamp de inicio do processo de id passado como parametro
	 * 
	 * @param piid
	 * @return timestamp de inicio
	 */
	public Long getProcessInstanceStartTimestamp(String piid) {
		HistoricProcessInstance hpi = processEngine.getHistoryService()
				.createHistoricProcessInstanceQuery()
				.processInstanceId(piid).singleResult();
		return hpi.getStartTime().getTime();

	}

	/**
	 * Cria um Activiti User
	 * 
	 * @param userID
	 * @param userName
	 */
	public void createUser(String userID, String userName) {
		// userName becomes the first name; email and last name stay null.
		createUser(userID, null, userName, null);
	}

	/**
	 * Cria um Activiti User
	 * 
	 * @param userID
	 * @param email
	 * @param firstName
	 * @param lastName
	 */
	public void createUser(String userID, String email, String firstName, String lastName) {
		IdentityService is = processEngine.getIdentityService();

		User newUser = is.newUser(userID);
		newUser.setEmail(email);
		newUser.setFirstName(firstName);
		newUser.setLastName(lastName);
		is.saveUser(newUser);

	}
	
	public boolean userIsCreated(String userID){
		IdentityService is = processEngine.getIdentityService();

		return is.createUserQuery().userId(userID).count() > 0;
		
	}

	/**
	 * Remove um Activiti User
	 * 
	 * @param userID
	 */
	public void deleteUser(String userID){
		IdentityService is = processEngine.getIdentityService();
		is.deleteUser(userID);
		
	}
	public void creteUserGroup(String groupID, String groupName){
		IdentityService is = processEngine.getIdentityService();

		Group grupoEntrega = is.newGroup(groupID);
		grupoEntrega.setName(groupName );
		is.saveGroup(grupoEntrega);
		
	}
	
	public void deleteUserGroup(String groupID){
		IdentityService is = processEngine.getIdentityService();
		is.deleteGroup(groupID);
		
	}
	
	
	/**
	 * Inclui o User Activiti no grupo
	 * 
	 * @param userID
	 * @param groupID
	 */
	public void includeUserInGroup(String userID, String groupID){
		IdentityService is = processEngine.getIdentityService();
		is.createMembership(userID, groupID);
	}

	/**
	 * Remove o usuário do grupo
	 * @param userID
	 * @param groupID
	 */
	public void removeUserFromGroup(String userID, String groupID){
		IdentityService is = processEngine.getIdentityService();
		is.deleteMembership(userID, groupID);
	}

	
	
	public List<String> getRunningProcessIds(){
		HistoryService hs = processEngine.getHistoryService();
		// An instance counts as running for as long as its history has no end time.
		List<HistoricProcessInstance> unfinishedProcess = hs.createHistoricProcessInstanceQuery().unfinished().list();
		List<String> runningProcessIds = new ArrayList<String>();
		
		for(HistoricProcessInstance hpi : unfinishedProcess){
			runningProcessIds.add(hpi.getId());
		}
		
		return runningProcessIds;
	}
	
	/**
	 * Informa a Lista de task do Usuário
	 * 
	 * @param userID
	 * @return
	 */
	public List<Task> getUserTaskList(String userID) {
		return processEngine.getTaskService().createTaskQuery().taskAssignee(userID)
				.list();
	}
	
	public List<Task> getUnassignedTaskList(String userID){
		return processEngine.getTaskService().createTaskQuery().taskUnassigned().list();
	}
	/**
	 * Inicia um Processo a detir do seu ID
	 * 
	 * @param processKey
	 *            Activiti processKey - <process id="process_..."> that is invoked
	 *            and runs.
	 * @param skwProcessInstanceId
	 *            process instance id do processo produtivo ao qual o processo
	 *            iniciado está associado.
	 * @return Activiti process instance id
	 */
	public String startProcessByKey(String processKey,
			BigDecimal skwProcessInstanceId) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		Map<String, Object> param = new HashMap<String, Object>();
		// These become process variables that expressions in the BPMN can read.
		param.put("IDIPROC", skwProcessInstanceId);
		param.put("IDPROC", ActivitiUtils.converteActivitiToSkwProcessId(processKey));
		param.put("flowEvaluator", new FlowConditionEvaluator());
		// The business key is the instance id as text; for example, 15 gives "15".
		// sendMessagePI(BigDecimal, BigDecimal) looks executions up by this key, so
		// skwProcessInstanceId must not be null.
		ProcessInstance processInstance = runtimeService
				.startProcessInstanceByKey(processKey, skwProcessInstanceId.toString(), param);
		return processInstance.getId();
	}

	/**
	 * Dispara um sinal ao processo. Usado para evento de sinal intermediario de
	 * captura.
	 * 
	 * Valor de execution sera o nome do sinal + processInstanceId separados por
	 * ':' no caso de sinal intermediarios capturados. Não informar para sinal
	 * de border ou start.
	 * 
	 * @param signalName
	 *            Activiti Intermediate Signal Catch Event Name ou Boundary
	 *            Signal Event Name
	 * @param executionId
	 *            Activiti signal execution Id.
	 */
	public void throwSignalEventOnExecution(String signalName, String executionId) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.signalEventReceived(signalName, executionId);
	}

	public void sendMessagePI(BigDecimal idefx, BigDecimal idIprocPA) {
		// For idefx 12 the message is "msg_12". BigDecimal.toString keeps the scale, so 12.0 gives
		// "msg_12.0", and idIprocPA text must match the business key in the same way.
		String messageName = "msg_" + idefx;
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// Child executions are included because the subscription may sit below the instance
		// itself. With no match nothing is sent; with more than one match, singleResult throws.
		Execution execution = runtimeService.createExecutionQuery()
				.messageEventSubscriptionName(messageName)
				.processInstanceBusinessKey(idIprocPA.toString(), true)
				.singleResult();

		if (execution != null) {
			runtimeService.messageEventReceived(messageName, execution.getId());
		}
	}

	/**
	 * Envia uma Message para PA instanceId
	 * 
	 * @param messageName
	 *            Activiti Intermediate Message Catch Event Name ou Boundary
	 *            Message Event Name
	 * @param executionID
	 *            Activiti message execution Id.
	 */
	public void sendMessagePI(String messageName, String executionID) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// Delivered asynchronously as a job, which runs because the job executor is activated at
		// build time.
		runtimeService.messageEventReceivedAsync(messageName, executionID);
	}

	/**
	 * Recupera o Objeto de Variaveis do Processo
	 * @param executionId
	 * @param variable
	 * @return
	 */
	public Object getProcessVariable(String executionId, String variable){
		RuntimeService runtimeService = processEngine.getRuntimeService();
		
		return runtimeService.getVariable(executionId, variable);
		
	}
	
	/**
	 * Define Objeto de Variaveis do processo
	 * @param executionId
	 * @param variable
	 * @param value
	 */
	public void setProcessVariable(String executionId, String variable, Object value){
		RuntimeService runtimeService = processEngine.getRuntimeService();
		
		runtimeService.setVariable(executionId, variable, value);
		
	}
	
	
	/**
	 * Deleta uma instancia de Processo em Execução
	 *  
	 * @param processInstanceID
	 * @param reason 
	 */
	
	public void deleteProceessInstance(String processInstanceID, String reason){
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.deleteProcessInstance(processInstanceID, reason);
		
	}
	/**
	 * Retorna se o processo foi publicado no activiti atraves do id
	 * @param processInstanceID
	 * @return
	 */
	public boolean processHasBeenDeployed(String processInstanceID){
		// The argument is matched as a process definition key, not as an instance id.
		return processEngine.getRepositoryService().createDeploymentQuery().processDefinitionKey(processInstanceID)
				.count() > 0;
	}

	/**
	 * Valida um arquivo BPMN lido em um InputStream
	 */
	public List<String> validateProcess(InputStream processFileInputStream ){

		List<String> validationErrorsStr = new ArrayList<String>();

		// create the XMLStreamReader
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// External entities and DTDs are turned off before any file is parsed.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		
		InputStreamReader in;
		try {
			in = new InputStreamReader(processFileInputStream, "UTF-8");
			XMLStreamReader xtr = xif.createXMLStreamReader(in);
			
			BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
			List<ValidationError> validationErrors =  processEngine.getRepositoryService().validateProcess(bpmnModel);
			for(ValidationError validationError : validationErrors){
				String problem = validationError.getProblem() + ": " + validationError.getDefaultDescription() ;
				validationErrorsStr.add(problem);
				logger.debug(problem);
			}
		} catch (Exception e) {
			validationErrorsStr.add(String.valueOf(e));
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		
		return validationErrorsStr; 
	}
	
	/**
	 * Faz o deploy do processo a partir de um bpmn localizado no classpath.
	 * @param fullProcessFileName
	 */
	public String deployProcess(String fullProcessFileName) {

		Deployment deployment = processEngine.getRepositoryService().
								createDeployment().
								addClasspathResource(fullProcessFileName).
								deploy();
		
		
		return deployment.getId();
	}

	
	/**
	 * Faz o deploy de um processo a partir de um InputStream. 
	 * @param processFileInputStream
	 * @param resourceName nome do recurso para o activiti identificar o do cumento
	 */
	public String deployProcess(InputStream processFileInputStream, String resourceName) {

		Deployment deployment = processEngine.getRepositoryService()
								.createDeployment()
								.addInputStream(resourceName, processFileInputStream).deploy();
		return deployment.getId();
	}

	
	/**
	 * Cancela o processo, suspendendo a sua instancia
	 * 
	 * @param activitiProcessId
	 *            id do processo activiti
	 */
	public void cancelProcessInstance(String activitiProcessId) {
		// Cancelling only suspends the instance. It stays in the engine and
		// activateProcessInstance can resume it.
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.suspendProcessInstanceById(activitiProcessId);
	}

	public void suspendProcessInstance(String activitiProcessId) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.getActiveActivityIds(activitiProcessId);
		
		runtimeService.suspendProcessInstanceById(activitiProcessId);
	}

	public void activateProcessInstance(String activitiProcessId) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.getActiveActivityIds(activitiProcessId);		
		
		runtimeService.activateProcessInstanceById(activitiProcessId);
	}

	public void claimTask(String activitiTaskId, String userId) {
		
		// A null userId skips user creation and is passed to claim unchanged. Otherwise a missing
		// identity user is created first, with no name.
		if(userId != null && !userIsCreated(userId)){
			createUser(userId, null);
		}
		processEngine.getTaskService().claim(activitiTaskId, userId);
	}

	public void completeTask(String activitiTaskId) {
		processEngine.getTaskService().complete(activitiTaskId);
	}
	
	public String getTaskExecutionId(String actTaskId) {
		Task task = processEngine.getTaskService().createTaskQuery()
				.taskId(actTaskId).singleResult();
		return task.getExecutionId();
	}
	
	/**
	 * Every service getter goes through here. TaskService and RuntimeService come back wrapped;
	 * other services are returned as is, so calling them alone opens no CurrentActivitiCall.
	 */
	private static class ProcessEngineProxyIH implements InvocationHandler {

		private ProcessEngine delegate;
		
		ProcessEngineProxyIH(ProcessEngine delegate){
			this.delegate = delegate;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = method.invoke(delegate, args);
			if(result instanceof TaskService) {
				result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
						new Class[] { TaskService.class },
						new GenericAtivitiServiceProxyIH<ProcessEngine, TaskService>(delegate, ((TaskService)result)));
			} else if (result instanceof RuntimeService) {
				result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
						new Class[] { RuntimeService.class },
						new GenericAtivitiServiceProxyIH<ProcessEngine, RuntimeService>(delegate, ((RuntimeService)result)));
			}
			return result;
		}
		
	} 
	
	/**
	 * Makes the call current, invokes the delegate, then runs the queued post actions. Post
	 * actions run only if the delegate returns normally. The finally block always restores the
	 * previous call.
	 */
	private static class GenericAtivitiServiceProxyIH<P extends ProcessEngine ,D> implements InvocationHandler {

		D delegate;
		P processEngine;
		
		
		GenericAtivitiServiceProxyIH(P processEngine, D delegate){
			this.delegate = delegate;
			this.processEngine = processEngine;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			
			try {
				CurrentActivitiCall call = new CurrentActivitiCall(processEngine);
				call.makeCurrent();
				Object o = method.invoke(delegate, args);
				call.callPostActions();
				return o;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				CurrentActivitiCall.unregistry();
			}
		}
	} 
}
