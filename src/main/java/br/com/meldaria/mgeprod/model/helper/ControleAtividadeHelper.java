/*
 * Records and drives the lifecycle of activity instances (InstanciaAtividade rows) inside a
 * production process instance. It keeps those rows in step with the Activiti workflow engine:
 * creation stores the engine's task id in IDEXECWFLOW, and later calls look the row up by IDIATV,
 * check the process header status, and then claim or complete the task or fire signals on its
 * execution. Entity reads and writes go through the DWF EntityFacade. Stock operations, repository
 * setup, quality cycles, process status and movement checks are handed to other helpers. The only
 * state these helpers share is the jdbc wrapper given to the constructor.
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
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class ControleAtividadeHelper {
    /**
     * Entity lookups here do not use this wrapper; they go through the DWF facade. It is only
     * passed on to the helpers and the NativeSql query built in this class.
     */
    JdbcWrapper jdbc = null;

    public ControleAtividadeHelper(JdbcWrapper jdbc) throws Exception {
        this.jdbc = jdbc;
    }

    /**
     * Reads the process instance id from the IDIPROC workflow variable of idwflow. It then creates
     * an instance that starts and finishes at createTime, so an activity that is only passed
     * through gets zero elapsed minutes.
     */
    public BigDecimal registraCriacaoAtividadePassThrough(String idwflow, String idExecWFlow, BigDecimal idefx, Timestamp createTime) throws Exception {
        BigDecimal idiproc = (BigDecimal) ActivitiProcessEngine.getInstance().getProcessVariable(idwflow, "IDIPROC");
        return registraCriacao(idiproc, idExecWFlow, idefx, createTime, true);
    }

    /**
     * Does the same IDIPROC lookup but creates the instance open, with DHINICIO and DHFINAL left
     * unset so that later calls such as registraTermino can fill them.
     */
    public BigDecimal registraCriacao(String idwflow, String idExecWFlow, BigDecimal idefx, Timestamp createTime) throws Exception {
        BigDecimal idiproc = (BigDecimal) ActivitiProcessEngine.getInstance().getProcessVariable(idwflow, "IDIPROC");
        return registraCriacao(idiproc, idExecWFlow, idefx, createTime, false);
    }

    /**
     * Builds and persists one InstanciaAtividade and returns its IDIATV. The third-party partner
     * comes from the TerceiroAtividade row keyed by (idiproc, idefx). The process header is the
     * fallback when that row is absent or has no partner.
     */
    public BigDecimal registraCriacao(BigDecimal idiproc, String idExecWFlow, BigDecimal idefx, Timestamp createTime, boolean isPassThrough) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO terceiroPorAtividadeVO = null;
        BigDecimal codParcTerc = null;
        try {
            terceiroPorAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TerceiroAtividade", new Object[]{idiproc, idefx});
            codParcTerc = terceiroPorAtividadeVO.asBigDecimal("CODPARCTERC");
        } catch (ObjectNotFoundException ignored) {
        }
        // This is reached with null both when the ObjectNotFoundException above was swallowed and
        // when the row exists with an empty CODPARCTERC. The header lookup below has no catch, so
        // its exceptions propagate to the caller.
        if (codParcTerc == null) {
            DynamicVO instanciaProcessoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[]{idiproc});
            codParcTerc = instanciaProcessoVO.asBigDecimal("CODPARCTERC");
        }

        // Gets a fresh value object for InstanciaAtividade from the facade; every property below
        // is set on it before createEntity.
        DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("InstanciaAtividade");

        instanciaAtividadeVO.setProperty("IDIPROC", idiproc);
        instanciaAtividadeVO.setProperty("IDEFX", idefx);
        instanciaAtividadeVO.setProperty("IDEXECWFLOW", idExecWFlow);
        // Holds the work center allocated to this process for the activity's category. It stays
        // null when the activity has no IDAWC or the process has no matching allocation.
        instanciaAtividadeVO.setProperty("CODWCP", getWorkCenterAtividadePorCategoriaAlocada(idiproc, idefx));
        instanciaAtividadeVO.setProperty("DHINCLUSAO", createTime);
        // Elapsed minutes start at zero; registraTermino later replaces this with the measured
        // difference.
        instanciaAtividadeVO.setProperty("TEMPOGASTOMIN", BigDecimal.ZERO);
        // Set only when a partner was found, so the column is not written with null.
        if (codParcTerc != null) {
            instanciaAtividadeVO.setProperty("CODPARCTERC", codParcTerc);
        }

        // A pass-through activity is opened and closed at the same instant. Example: createTime
        // 10:00 gives DHINICIO = DHFINAL = 10:00 and TEMPOGASTOMIN = 0.
        if (isPassThrough) {
            instanciaAtividadeVO.setProperty("DHINICIO", createTime);
            instanciaAtividadeVO.setProperty("DHFINAL", createTime);
            instanciaAtividadeVO.setProperty("TEMPOGASTOMIN", BigDecimal.ZERO);
        }

        // Copies the planned start and end from the production plan schedule, which uses the same
        // (idiproc, idefx) key. With no schedule row, the FinderException is swallowed and the
        // planned dates stay unset.
        try {
            DynamicVO programacaoPlanoProducaoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProgramacaoPlanoProducao", new Object[]{idiproc, idefx});
            instanciaAtividadeVO.setProperty("DHINIPREV", programacaoPlanoProducaoVO.asTimestamp("DHINIPREV"));
            instanciaAtividadeVO.setProperty("DHFINPREV", programacaoPlanoProducaoVO.asTimestamp("DHFINPREV"));
        } catch (FinderException ignored) {
        }
        // The returned key is read from the same value object after createEntity, so the result
        // depends on creation writing IDIATV back into it.
        entityFacade.createEntity("InstanciaAtividade", (EntityVO) instanciaAtividadeVO);

        return instanciaAtividadeVO.asBigDecimal("IDIATV");
    }

    /**
     * Loads the activity by idefx to get its category IDAWC, then searches the process's
     * work-center allocations for that category. Example: activity with IDAWC 3 in process 10
     * returns the CODWCP of the first row with IDIPROC 10 and IDAWC 3. With several matches, the
     * first one from the finder wins. Declared static so callers can use it without a jdbc
     * wrapper.
     */
    public static BigDecimal getWorkCenterAtividadePorCategoriaAlocada(BigDecimal idiproc, BigDecimal idefx) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idefx);
        BigDecimal idawc = taskVO.asBigDecimal("IDAWC");
        BigDecimal codwcp = null;
        if (idawc != null) {
            Collection<DynamicVO> workCenterInstanciaProcessoVOList = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("WorkCenterPorInstanciaProcesso", "this.IDIPROC = ? AND this.IDAWC = ? ", new Object[]{idiproc, idawc}));
            if (!workCenterInstanciaProcessoVOList.isEmpty()) {
                DynamicVO alocacaoWCVO = workCenterInstanciaProcessoVOList.iterator().next();
                codwcp = alocacaoWCVO.asBigDecimal("CODWCP");
            }
        }
        return codwcp;
    }

    /**
     * Closes an open instance. DHFINAL is set to endTime, and TEMPOGASTOMIN becomes the minute
     * difference that TimeUtils computes between the stored DHINICIO and endTime. It edits the
     * persistent entity's value object, and setValueObject writes the changes back.
     */
    public void registraTermino(BigDecimal idiatv, Timestamp endTime) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity entityTaskInstanceLocalEntity = entityFacade.findEntityByPrimaryKey("InstanciaAtividade", idiatv);
        DynamicVO taskInstanceVO = (DynamicVO) entityTaskInstanceLocalEntity.getValueObject();

        BigDecimal tempoGastoEmMinutos = new BigDecimal(TimeUtils.getDifferenceInMinutes(taskInstanceVO.asTimestamp("DHINICIO"), endTime));
        taskInstanceVO.setProperty("DHFINAL", endTime);
        taskInstanceVO.setProperty("TEMPOGASTOMIN", tempoGastoEmMinutos);

        entityTaskInstanceLocalEntity.setValueObject((EntityVO) taskInstanceVO);
    }


    /**
     * Delegates to atribuirUsuario with a null user, so the same suspended and cancelled checks
     * apply and the engine's claimTask receives null.
     */
    public void removerUsuariosAtribuidos(BigDecimal idiatv) throws Exception {
        atribuirUsuario(idiatv, null);
    }

    /**
     * Rejects a process whose STATUSPROC is 'S' or 'C', with a localized message carrying IDPROC.
     * Otherwise it completes the engine task whose id is stored in IDEXECWFLOW. This method writes
     * nothing to the InstanciaAtividade row itself.
     */
    public void finalizar(BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskInstanceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
        DynamicVO processInstanceVO = taskInstanceVO.asDymamicVO("CabecalhoInstanciaProcesso");

        if ("S".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoSuspensa", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }
        if ("C".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoCancelada", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }

        String activitiTaskId = taskInstanceVO.asString("IDEXECWFLOW");
        ActivitiProcessEngine.getInstance().completeTask(activitiTaskId);
    }

    /**
     * Uses the same status checks as finalizar. The user id is sent to the engine as its decimal
     * string, for example 42 becomes "42", and a null user id stays null.
     */
    public void atribuirUsuario(BigDecimal idiatv, BigDecimal userid) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskInstanceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
        DynamicVO processInstanceVO = taskInstanceVO.asDymamicVO("CabecalhoInstanciaProcesso");

        if ("S".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoSuspensa", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }

        if ("C".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoCancelada", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }

        String activitiTaskId = taskInstanceVO.asString("IDEXECWFLOW");
        // The engine identifies users by string, so the numeric id is converted here.
        String user = userid == null ? null : userid.toString();
        ActivitiProcessEngine.getInstance().claimTask(activitiTaskId, user);
    }

    /**
     * Stamps DHACEITE with assignTime only when the instance already has an executor (CODEXEC).
     * Otherwise the value object is written back unchanged.
     */
    public void registraAtribuicao(BigDecimal idiatv, Timestamp assignTime) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity entityTaskInstanceLocalEntity = entityFacade.findEntityByPrimaryKey("InstanciaAtividade", idiatv);
        DynamicVO taskInstanceVO = (DynamicVO) entityTaskInstanceLocalEntity.getValueObject();

        if (taskInstanceVO.asBigDecimal("CODEXEC") != null) {
            taskInstanceVO.setProperty("DHACEITE", assignTime);
        }

        entityTaskInstanceLocalEntity.setValueObject((EntityVO) taskInstanceVO);
    }


    /**
     * After the suspended and cancelled checks, this runs the stock operations configured for the
     * USUARIO_INICIA_ATIVIDADE moment. It does not touch DHINICIO or the engine task.
     */
    public void iniciar(BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskInstanceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);

        DynamicVO processInstanceVO = taskInstanceVO.asDymamicVO("CabecalhoInstanciaProcesso");

        if ("S".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoSuspensa", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }

        if ("C".equals(processInstanceVO.asString("STATUSPROC"))) {
            throw new IllegalStateException(I18nServerSideBundle.getString("msgErroOperacaoCancelada", ControleAtividadeHelper.class, new Object[]{processInstanceVO.asBigDecimal("IDPROC")}));
        }

        OperacoesEstoqueHelper operacoesEstoqueHelper = new OperacoesEstoqueHelper(jdbc);
        operacoesEstoqueHelper.executarOperacoesEstoqueAtividade(idiatv, null, MomentoOperacaoEstoque.USUARIO_INICIA_ATIVIDADE);
    }

    /**
     * Returns an instance of the activity in this process whose DHFINAL is still null, or null
     * when there is none. If several are open, the first one from the finder is returned.
     */
    public DynamicVO getInstanciaAtividade(BigDecimal idiproc, BigDecimal idatv, String executionId) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> instanciasDaAtividade = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("InstanciaAtividade", "this.IDIPROC = ? AND this.IDEFX = ? AND this.DHFINAL IS NULL", new Object[]{idiproc, idatv}));
        if (instanciasDaAtividade.size() > 0) {
            return instanciasDaAtividade.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Fires the duplicate-activity signal on the given execution. Its name follows the same "ele_"
     * prefix convention that disparaSinalAtividade builds.
     */
    public void abortarAtividadeDuplicada(String executionId) {
        ActivitiProcessEngine.getInstance().throwSignalEventOnExecution("ele_sk_atividade_duplicada_pa", executionId);
    }

    /**
     * Applies the activity's ALTSTATUSPROC when it starts. The values 'A', 'S' and 'C' are copied
     * as the new process status. 'M' and any other value leave the process as it is.
     */
    public void atualizaStatusProcInicioAtividade(BigDecimal idiproc, BigDecimal idatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idatv);
        String altStatusProc = taskVO.asString("ALTSTATUSPROC");
        if (!altStatusProc.equals("M")) {
            ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
            if (altStatusProc.equals("A")) {
                cph.atualizaStatusProcesso(idiproc, "A");
            } else if (altStatusProc.equals("S")) {
                cph.atualizaStatusProcesso(idiproc, "S");
            } else if (altStatusProc.equals("C")) {
                cph.atualizaStatusProcesso(idiproc, "C");
            }
        }
    }

    /**
     * When the activity ends, only 'S' acts: the process goes back to 'A'. An activity configured
     * with 'S' therefore suspends its process at start and reactivates it here.
     */
    public void atualizaStatusProcFimAtividade(BigDecimal idiproc, BigDecimal idatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idatv);
        String altStatusProc = taskVO.asString("ALTSTATUSPROC");
        if (altStatusProc.equals("S")) {
            ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
            cph.atualizaStatusProcesso(idiproc, "A");
        }
    }


    /**
     * Reads PERMITEPARCIAL through the instance's Atividade relation. It resolves the execution id
     * from the stored task id before the check, so that engine lookup happens even when no signal
     * is fired.
     */
    public void disparaSinalTransferenciaParcial(BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[]{idiatv});
        boolean permiteApontamentoParcial = instanciaAtividadeVO.asBoolean("Atividade.PERMITEPARCIAL");
        String idExecWflow = instanciaAtividadeVO.asString("IDEXECWFLOW");
        String executionId = ActivitiProcessEngine.getInstance().getTaskExecutionId(idExecWflow);

        if (permiteApontamentoParcial) {
            System.out.println("Disparando sinal de apontamento parcial para atividade IDATV " + idiatv + ", EXECUTIONID " + executionId + ", IDEXECWFLOW " + idExecWflow);
            disparaSinalAtividade(executionId, "sk_apontamento_parcial_pa");
        }
    }

    /**
     * Resolves the instance's execution id and fires the quality-control signal on it.
     */
    public void disparaSinalCicloControleQualidade(BigDecimal idiatv) throws Exception {
        disparaSinalAtividade(idiatv, "sk_controle_qualidade");
    }

    /**
     * This overload takes the instance id. It turns the stored task id (IDEXECWFLOW) into the
     * engine execution id before signalling. Overload resolution picks this version for a
     * BigDecimal argument and the one below for a String.
     */
    private void disparaSinalAtividade(BigDecimal idiatv, String signalId) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[]{idiatv});
        String idExecWflow = instanciaAtividadeVO.asString("IDEXECWFLOW");
        String executionId = ActivitiProcessEngine.getInstance().getTaskExecutionId(idExecWflow);
        disparaSinalAtividade(executionId, signalId);
    }

    /**
     * Prefixes the signal id with "ele_". Example: "sk_controle_qualidade" becomes
     * "ele_sk_controle_qualidade", and "sk_apontamento_parcial_pa" becomes
     * "ele_sk_apontamento_parcial_pa".
     */
    private void disparaSinalAtividade(String executionId, String signalId) throws Exception {
        ActivitiProcessEngine.getInstance().throwSignalEventOnExecution("ele_" + signalId, executionId);
    }

    /**
     * Runs only when the activity has INICIALIZARPA set. It then requires an operation repository
     * (IDRPAOPER) and throws a localized error when there is none. It reads the activity's
     * InicializacaoRepositorio rows: type 'P' rows are collected, a type 'S' row aborts with an
     * exception, and any other type is skipped.
     */
    public void iniciaRepositoriosAtividade(BigDecimal idatv, BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO atividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idatv);
        if (!atividadeVO.asBoolean("INICIALIZARPA")) {
            return; // não faz nada pois a opção não está selecionada
        }

        BigDecimal idRpaOper = atividadeVO.asBigDecimal("IDRPAOPER");
        if (idRpaOper == null) {
            throw new Exception(I18nServerSideBundle.getString("msgErroAtividadeIniciaRPASemRepositorio", ControleAtividadeHelper.class, new Object[]{idiatv}));
        }

        Collection<DynamicVO> inicializacoesRepositorioVOList = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("InicializacaoRepositorio", "this.IDEFX = ? ", new Object[]{idatv}));
        // Having no initialization rows is not an error; it only writes a console message and
        // returns without touching the repository.
        if (inicializacoesRepositorioVOList.size() == 0) {
            System.out.println("Atividade " + idatv + " está marcada como INICIALIZARPA porém não possui entradas na tabela TPRIRPA");
        } else {
            // Each 'P' row adds its finished product code and control as one pair, and a null
            // control is kept as is.
            List<Pair<BigDecimal, String>> listaProdutoControleAInicializar = new ArrayList<>();
            for (DynamicVO inicializacaoRepositorioVO : inicializacoesRepositorioVOList) {
                String tipoInicialiacao = inicializacaoRepositorioVO.asString("TIPO");
                if ("P".equals(tipoInicialiacao)) {
                    BigDecimal codProdPA = inicializacaoRepositorioVO.asBigDecimal("CODPRODPA");
                    String controlePA = inicializacaoRepositorioVO.asString("CONTROLEPA");
                    listaProdutoControleAInicializar.add(new Pair<BigDecimal, String>(codProdPA, controlePA));
                } else if ("S".equals(tipoInicialiacao)) {
                    System.out.println("Inicialização de componente de manufatora indisponível.");
                    throw new Exception("Inicialização de componente de manufatora indisponível.");
                }
            }

            // The instance and the process finished products are loaded only when at least one
            // product pair was collected.
            if (listaProdutoControleAInicializar.size() > 0) {
                DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
                BigDecimal idiproc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
                ControleProcessoHelper controleProcessoHelper = new ControleProcessoHelper(jdbc);
                Collection<DynamicVO> listaPAsProcesso = controleProcessoHelper.getPAsInstanciaProcesso(idiproc);
                HashMap<ProdutoControle, BigDecimal> quantidadesPorProdControle = new HashMap<>();
                // A process product is kept when the collected list contains a ProdutoControle for
                // its code with a null control or with its own control. Its QTDPRODUZIR is stored
                // under its code and control. A later row with an equal key overwrites the earlier
                // quantity in the HashMap.
                for (DynamicVO dynamicVO : listaPAsProcesso) {
                    BigDecimal codprod = dynamicVO.asBigDecimal("CODPRODPA");
                    String controle = dynamicVO.asString("CONTROLEPA");
                    if (listaProdutoControleAInicializar.contains(new ProdutoControle(codprod, null)) ||
                            listaProdutoControleAInicializar.contains(new ProdutoControle(codprod, controle))) {
                        ProdutoControle parProdutoControle = new ProdutoControle(codprod, controle);
                        quantidadesPorProdControle.put(parProdutoControle, dynamicVO.asBigDecimal("QTDPRODUZIR"));
                    }
                }
                // Hands the quantities map to the repository helper, together with the operation
                // repository, the process and the activity instance.
                ControleRepositorioPAHelper repositorioPAHelper = new ControleRepositorioPAHelper(jdbc);
                repositorioPAHelper.iniciaRepositorio(idRpaOper, quantidadesPorProdControle, idiproc, idiatv);
            }
        }
    }

    /**
     * Acts only when the activity has CONCLUICQ 'S' and names a quality cycle (IDCCQ). In that
     * case the cycle is finalized for this process; otherwise nothing happens.
     */
    public void atualizaCicloControleQualidade(BigDecimal idiproc, BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
        DynamicVO atividadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");

        if ("S".equals(atividadeVO.asString("CONCLUICQ"))) {
            BigDecimal idccq = atividadeVO.asBigDecimal("IDCCQ");
            if (idccq != null) {
                // Atualiza/finaliza ciclo do controle da qualidade
                ControleDeQualidadeHelper cqHelper = new ControleDeQualidadeHelper(jdbc);
                cqHelper.finalizarCiclo(idiproc, idccq);
            }
        }
    }

    /**
     * Applies only to activities with APONTAPA. It reads the finished-product postings of the
     * instance through a named SQL query. Any row with SITUACAO 'P' throws at once. When the query
     * returns no rows, a different exception says that postings are mandatory.
     */
    public void validarNecessidadeApontamento(BigDecimal idiatv) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO taskInstanceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idiatv);
        DynamicVO atividadeVO = taskInstanceVO.asDymamicVO("Atividade");

        if (atividadeVO.asBoolean("APONTAPA")) {
            NativeSql sql = new NativeSql(jdbc, getClass(), "ControleAtividadeHelper_queApontamentoPAs.sql");
            sql.setNamedParameter("IDIATV", idiatv);

            boolean existiApontamento = false;

            ResultSet rset = sql.executeQuery();
            // The finally block closes the result set and releases the query even when the
            // pending-posting exception leaves the loop early.
            try {
                while (rset.next()) {
                    if ("P".equals(rset.getString("SITUACAO"))) {
                        throw new Exception("Não é possível finalizar a atividade, pois existe(m) apontamento(s) pendente(s).");
                    }
                    existiApontamento = true;
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
                NativeSql.releaseResources(sql);
            }

            if (!existiApontamento) {
                throw new Exception("Para esta atividade é obrigatório realizar apontamentos de Produto acabado (PA).");
            }
        }
    }

    /**
     * Reads a map stored in the JapeSession under the automatic repository movement key. When the
     * property is absent, nothing is validated.
     */
    public void validacoesTransferenciaAutomaticas(BigDecimal idiproc) throws Exception {
        HashMap<String, BigDecimal> dadosRepo = (HashMap<String, BigDecimal>) JapeSession.getProperty("br.com.meldaria.mgeprod.movimentar.automatico.repositorio");

        if (dadosRepo != null) {
            BigDecimal idEfx = dadosRepo.get("IDEFX");

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            // The activity comes from the IDEFX entry of the session map, not from a parameter.
            DynamicVO taskVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade", idEfx);
            BigDecimal idrpaOper = taskVO.asBigDecimal("IDRPAOPER");
            if (idrpaOper == null) {
                return; //não validar, caso não possua repositório origem
            }

            // Delegates the automatic movement validation for the process, activity and origin
            // repository.
            MovimentoRepositorio movRepo = new MovimentoRepositorio(idiproc, idEfx, jdbc);
            movRepo.validacaoMovimentacaoAutomatica(idEfx, idrpaOper);
        }
    }
}
