/*
 * Drives production activity instances through their life cycle using the entity facade:
 * acceptance, rejection, start and finish, plus execution records and work center allocation
 * history. Accepting, starting and finishing first call validaExecutanteAtividade to see whether
 * the current user may act on the instance. They then update the InstanciaAtividade entity and
 * pass the same id to a ControleAtividadeHelper built on the caller's JdbcWrapper. Starting checks
 * work center availability and, when the instance has a work center, writes an allocation row.
 * Finishing closes the helper executor's open executions, enforces quality-control and by-product
 * rules, and then releases or checks that allocation. The optional codUserExecutante field and
 * several JapeSession properties, set before a call, change who is recorded and which checks run.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.services.OperacaoProducaoSPBean;
import br.com.meldaria.mgeprod.model.utils.CalculadorTempoAtividadeUtils;
import br.com.meldaria.modelcore.actionbutton.ScriptAction;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Element;

public class OperacaoProducaoHelper {

	/**
	 * Facade behind every entity lookup and creation here, and the source of the JDBC wrapper
	 * opened in validaExecutanteAtividade; only the two factories assign it.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Executor code that finalizarInstanciaAtividade uses to tell the caller's own open executions
	 * from other users' executions. It is also stored as the allocating or releasing user in work
	 * center history, and when it is null those history fields take the logged-in user. It stays
	 * null until setCodUserExecutante is called.
	 */
	private BigDecimal codUserExecutante;
	/**
	 * ExecutanteCandidato TIPO meaning CODIGO holds one user code; any TIPO other than this or the
	 * group value is run as a script formula.
	 */
	private static final String USUARIO_EXECUTANTE = "U";
	/**
	 * ExecutanteCandidato TIPO meaning CODIGO holds a user group code, matched through
	 * TSIUSU.CODGRUPO.
	 */
	private static final String GRUPO_EXECUTANTE = "G";

	/**
	 * Binds a new helper to the default DWF facade; codUserExecutante starts null.
	 */
	public static OperacaoProducaoHelper getInstance() throws Exception {
		OperacaoProducaoHelper helper = new OperacaoProducaoHelper();
		// Referência para as classes de manipulação de atividades
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		return helper;
	}

	/**
	 * Wraps a facade the caller already holds, so lookups share that caller's facade.
	 */
	public static OperacaoProducaoHelper getInstance(EntityFacade dwfEntityFacade) throws Exception {
		OperacaoProducaoHelper helper = new OperacaoProducaoHelper();
		helper.dwfEntityFacade = dwfEntityFacade;

		return helper;
	}

	private OperacaoProducaoHelper() {
		//construtor privado intencional
	}

	/**
	 * Aceita uma instancia de atividades. A diferença da rotina simples
	 * iniciarInstanciaAtividade, é que a atividade será aceita em background.
	 * Sem efetivar o mecanismo de workflow. Quando a intenção é iniciar a
	 * atividade, chame o método {@link #iniciarInstanciaAtividade(BigDecimal, JdbcWrapper) iniciarInstanciaAtividade}
	 * 
	 *
	 * @param idiatv - ID da Instancia da Atividade
	 * @param dhAceite - Data e Hora para aceite da atividade.
	 * @throws Exception
	 */
	public void aceitarInstanciaAtividade(BigDecimal idiatv, Timestamp dhAceite, JdbcWrapper jdbc) throws Exception {
		// No executor is passed, so acceptance falls back to the logged-in user, and no
		// responsible user is passed, so CODUSU is written as null.
		aceitarInstanciaAtividade(idiatv, dhAceite, null, null, jdbc);
	}

	/**
	 * Aceita uma instancia de atividades. A diferença da rotina simples
	 * iniciarInstanciaAtividade, é que a atividade será aceita em background.
	 * Sem efetivar o mecanismo de workflow. Quando a intenção é iniciar a
	 * atividade, chame o método {@link #iniciarInstanciaAtividade(BigDecimal, JdbcWrapper) iniciarInstanciaAtividade}
	 * 
	 *
	 * @param idiatv - ID da Instancia da Atividade
	 * @param dhAceite - Data e Hora para aceite da atividade.
	 * @param codUserExec - Código de licença nominal do usuário de execução.
	 * @throws Exception
	 */
	public void aceitarInstanciaAtividade(BigDecimal idiatv, Timestamp dhAceite, BigDecimal codUserExec, JdbcWrapper jdbc) throws Exception {
		// The responsible user is passed as null, so CODUSU on the instance is set to null while
		// CODEXEC gets codUserExec or the logged-in user.
		aceitarInstanciaAtividade(idiatv, dhAceite, codUserExec, null, jdbc);
	}

	/**
	 * Aceita uma instancia de atividades. A diferença da rotina simples
	 * iniciarInstanciaAtividade, é que a atividade será aceita em background.
	 * Sem efetivar o mecanismo de workflow. Quando a intenção é iniciar a
	 * atividade, chame o método {@link #iniciarInstanciaAtividade(BigDecimal, JdbcWrapper) iniciarInstanciaAtividade}
	 * 
	 *
	 * @param idiatv - ID da Instancia da Atividade
	 * @param dhAceite - Data e Hora para aceite da atividade.
	 * @param codUserExec - Código de licença nominal do usuário de execução.
	 * @param userResponsavel - Código de licença nominal do usuário responsável pela execução.
	 * @throws Exception
	 */
	public void aceitarInstanciaAtividade(BigDecimal idiatv, Timestamp dhAceite, BigDecimal codUserExec, BigDecimal userResponsavel, JdbcWrapper jdbc) throws Exception {
		BigDecimal codUsuerExecutante = codUserExec;
		// Verifica se o usuário tem permissão pra aceitar a atividades sem passar pelo ciclo de rejeição e aceitação
		if (!validaExecutanteAtividade(idiatv)) {
			// The permission check runs before anything is loaded or written, so a refused caller
			// changes nothing; the message shows the current executor as 'code - name', or null
			// when no user is found.
			throw new Exception("A Atividade já pertence ao usuário " + getUserRunningAtividade(idiatv) + ".");
		}
		// A null executor falls back to the authenticated user, so the entity and the assignment
		// below both receive the same resolved code.
		if (codUserExec == null) {
			codUsuerExecutante = AuthenticationInfo.getCurrent().getUserID();
		}
		ControleAtividadeHelper atividadeHelper = new ControleAtividadeHelper(jdbc);

		PersistentLocalEntity entityInstancia = dwfEntityFacade.findEntityByPrimaryKey("InstanciaAtividade", new Object[]{ idiatv });

		DynamicVO instanciaVO = (DynamicVO) entityInstancia.getValueObject();
		// CODEXEC, CODUSU and DHACEITE are written back in a single setValueObject call; DHACEITE
		// comes from the caller, and the short overload passes TimeUtils.getNow().
		instanciaVO.setProperty("CODEXEC", codUsuerExecutante);
		instanciaVO.setProperty("CODUSU", userResponsavel);
		instanciaVO.setProperty("DHACEITE", dhAceite);
		entityInstancia.setValueObject((EntityVO) instanciaVO);

		// Mirrors the acceptance in the workflow control helper with the same resolved executor,
		// so CODEXEC and the user assignment agree.
		atividadeHelper.atribuirUsuario(idiatv, codUsuerExecutante);
	}

	/**
	 * Shortest form: accepts as the logged-in user at the current time.
	 */
	public void aceitarInstanciaAtividade(BigDecimal idiatv, JdbcWrapper jdbc) throws Exception {
		aceitarInstanciaAtividade(idiatv, TimeUtils.getNow(), jdbc);
	}

	public void rejeitarInstanciaAtividades(ServiceContext ctx, JdbcWrapper jdbc) throws Exception {
		// Expects a request body shaped as instancias/instancia/IDIATV. Instances are handled in
		// list order, and each is loaded, cleared and saved before the next one is read.
		Element instanciasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancias");

		ControleAtividadeHelper atividadeHelper = new ControleAtividadeHelper(jdbc);

		for (Element instanciaElem : (java.util.List<Element>) instanciasElem.getChildren("instancia")) {

			Element idElem = XMLUtils.getRequiredChild(instanciaElem, "IDIATV");
			BigDecimal idInstancia = XMLUtils.getRequiredContentAsBigDecimal(idElem);

			PersistentLocalEntity entityInstancia = dwfEntityFacade.findEntityByPrimaryKey("InstanciaAtividade", new Object[]{ idInstancia });

			DynamicVO instanciaVO = (DynamicVO) entityInstancia.getValueObject();
			// Clearing both CODEXEC and DHACEITE returns the instance to the unaccepted state that
			// iniciarInstanciaAtividade tests before it auto-accepts.
			instanciaVO.setProperty("CODEXEC", null);
			instanciaVO.setProperty("DHACEITE", null);

			entityInstancia.setValueObject((EntityVO) instanciaVO);

			// Undoes the user assignment that atribuirUsuario made during acceptance.
			atividadeHelper.removerUsuariosAtribuidos(idInstancia);
		}
	}

	public void iniciarInstanciaAtividade(BigDecimal idiatv, JdbcWrapper jdbc) throws Exception {
		// Starts now; the null executor lets the implicit acceptance fall back to the logged-in
		// user.
		iniciarInstanciaAtividade(idiatv, TimeUtils.getNow(), null, jdbc);
	}

	public void iniciarInstanciaAtividade(BigDecimal idiatv, Timestamp dhInicio, BigDecimal codUserExec, JdbcWrapper jdbc) throws Exception {
		// Steps run in this order: permission check, work center availability, implicit
		// acceptance, the guards for finished and started instances, and only then DHINICIO and
		// the workflow start.
		ControleAtividadeHelper atividadeHelper = new ControleAtividadeHelper(jdbc);

		// Verifica se o usuário tem permissão pra aceitar a atividades sem passar pelo ciclo de rejeição e aceitação
		if (!validaExecutanteAtividade(idiatv)) {
			throw new Exception("A Atividade pertence ao usuário " + getUserRunningAtividade(idiatv) + ", por isso não pode ser iniciada por você.");
		}

		PersistentLocalEntity entityInstancia = dwfEntityFacade.findEntityByPrimaryKey("InstanciaAtividade", new Object[]{ idiatv });

		DynamicVO instanciaVO = (DynamicVO) entityInstancia.getValueObject();

		// A true value in the session property br.com.meldaria.mgeprod.aceita.wc.indisponivel
		// skips the availability check. Otherwise the check runs with atividadeIniciada false, so
		// its errors use the "cannot start" wording.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.aceita.wc.indisponivel", false)) {
			validaDisponibilidadeWorkCenter(instanciaVO, false);
		}

		// An instance that nobody has accepted (no executor and no acceptance date) is accepted
		// here at the current time, with codUserExec or, when that is null, the logged-in user.
		if (instanciaVO.asBigDecimal("CODEXEC") == null && instanciaVO.asTimestamp("DHACEITE") == null) {
			aceitarInstanciaAtividade(idiatv, TimeUtils.getNow(), codUserExec, jdbc);
		}

		Timestamp dhFinal = instanciaVO.asTimestamp("DHFINAL");

		// An instance can be started only once. An existing final date or start date makes the
		// call fail, and the stored timestamp is shown as dd/MM/yyyy HH:mm:ss.
		if (dhFinal != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			throw new Exception("Não é possível iniciar a atividade " + idiatv + " pois ela já foi finalizada em " + df.format(dhFinal) + ".");
		}

		if (instanciaVO.asTimestamp("DHINICIO") != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			throw new Exception("Não é possível iniciar a atividade " + idiatv + " pois ela já foi iniciada em " + df.format(instanciaVO.asTimestamp("DHINICIO")) + ".");
		}

		// The caller's dhInicio is stored instead of the current time; the two-argument overload
		// differs only in passing getNow().
		instanciaVO.setProperty("DHINICIO", dhInicio);
		entityInstancia.setValueObject((EntityVO) instanciaVO);

		// The workflow start happens after the entity has been saved with its start date.
		atividadeHelper.iniciar(idiatv);

		// Records the work center allocation that finalizarInstanciaAtividade later releases or
		// checks; it does nothing when CODWCP is null.
		registrarHistoricoWorkCenter(instanciaVO);
	}

	public void finalizarInstanciaAtividades(ArrayList<BigDecimal> idiatvs, boolean confirmarApontamentosDivergentes, JdbcWrapper jdbc) throws Exception {
		// Finishes instances one by one in list order; the first exception stops the loop, so
		// later ids are not attempted.
		for (BigDecimal idiatv : idiatvs) {
			finalizarInstanciaAtividade(idiatv, confirmarApontamentosDivergentes, jdbc);
		}
	}

	/**
	 * Finishing requires a started, unfinished instance. The helper executor's open executions are
	 * closed and other users' open executions block the finish. Quality control, required
	 * by-product records and the work center allocation are then checked or released. DHFINAL
	 * becomes the latest execution end, or the current time when there are no executions.
	 */
	public void finalizarInstanciaAtividade(BigDecimal idiatv, boolean confirmarApontamentosDivergentes, JdbcWrapper jdbc) throws Exception {
		// Verifica se o usuário tem permissão pra aceitar a atividades sem passar pelo ciclo de rejeição e aceitação
		if (!validaExecutanteAtividade(idiatv)) {
			throw new Exception("A Atividade pertence ao usuário " + getUserRunningAtividade(idiatv) + ", por isso não pode ser finalizada por você.");
		}

		// The flag is stored in JapeSession before any other work, so anything that reads that
		// property later in the same session sees the caller's choice.
		JapeSession.putProperty("br.com.meldaria.mgeprod.ignorar.apontamentos.divergentes", confirmarApontamentosDivergentes);
		//coloca na sessão a flag de confirmação de apontamentos divergentes

		ControleAtividadeHelper atividadeHelper = new ControleAtividadeHelper(jdbc);

		PersistentLocalEntity entityInstancia = dwfEntityFacade.findEntityByPrimaryKey("InstanciaAtividade", new Object[]{ idiatv });

		DynamicVO instanciaAtividadeVO = (DynamicVO) entityInstancia.getValueObject();
		// Navigates from the instance to its activity and flow element; the flow element's
		// DESCRICAO names the activity in the first error messages below.
		DynamicVO ativiadeVO = instanciaAtividadeVO.asDymamicVO("Atividade");
		DynamicVO elementoFluxoVO = ativiadeVO.asDymamicVO("ElementoFluxo");
		Timestamp dhInicio = instanciaAtividadeVO.asTimestamp("DHINICIO");

		// An instance without DHINICIO was never started and cannot be finished.
		if (dhInicio == null) {
			throw new Exception("Não é possível finalizar a atividade " + elementoFluxoVO.asString("DESCRICAO") + " pois ela não foi iniciada.");
		}

		Timestamp dtNow;
		Timestamp dhFinal = instanciaAtividadeVO.asTimestamp("DHFINAL");
		if (dhFinal != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			throw new Exception("Não é possível finalizar a atividade " + elementoFluxoVO.asString("DESCRICAO") + " pois ela já foi finalizada em " + df.format(dhFinal) + ".");
		}

		NativeSql sqlBuscaExecucoesOP = new NativeSql(jdbc);
		// IDEIATV is in the GROUP BY and is also the ExecucaoAtividade key used by
		// finalizarExecucaoInsanciaAtividade. Each row is therefore one execution, and
		// MAX(DHFINAL) is simply its end time, which is null while the execution is open.
		sqlBuscaExecucoesOP.appendSql(" SELECT MAX(EIATV.DHFINAL) AS DHFINAL, EIATV.CODEXEC, EIATV.IDEIATV ");
		sqlBuscaExecucoesOP.appendSql(" 	FROM TPRIATV IATV INNER JOIN TPREIATV EIATV ON (IATV.IDIATV = EIATV.IDIATV) ");
		sqlBuscaExecucoesOP.appendSql(" WHERE IATV.IDIPROC = :NUMOP AND IATV.IDIATV = :IDIATV  ");

		sqlBuscaExecucoesOP.appendSql("	GROUP BY EIATV.CODEXEC, EIATV.IDEIATV ");
		sqlBuscaExecucoesOP.setNamedParameter("NUMOP", instanciaAtividadeVO.asBigDecimal("IDIPROC"));
		sqlBuscaExecucoesOP.setNamedParameter("IDIATV", instanciaAtividadeVO.asBigDecimal("IDIATV"));
		sqlBuscaExecucoesOP.setNamedParameter("CODEXEC", codUserExecutante);

		ResultSet resultSqlBuscaExecOP = sqlBuscaExecucoesOP.executeQuery();

		Timestamp dhFinalExecAtividade = null;
		Timestamp maiorDhExecucaoAtividade = null;
		// Captured once so that every execution closed in this loop and the fallback DHFINAL share
		// the same instant.
		dtNow = TimeUtils.getNow();
		while (resultSqlBuscaExecOP.next()) {
			dhFinalExecAtividade = resultSqlBuscaExecOP.getTimestamp("DHFINAL");

			// An open execution by anyone other than codUserExecutante blocks the finish. An open
			// execution by that executor is closed at dtNow and counted as ending then.
			if (dhFinalExecAtividade == null) {
				if (resultSqlBuscaExecOP.getInt("CODEXEC") != codUserExecutante.intValue()) {
					resultSqlBuscaExecOP.close();
					NativeSql.releaseResources(sqlBuscaExecucoesOP);
					throw new Exception("Não é possível finalizar a atividade " + elementoFluxoVO.asString("DESCRICAO") + " pois existem execuções dessa atividade em aberto.");
				} else {
					dhFinalExecAtividade = dtNow;
					finalizarExecucaoInsanciaAtividade(resultSqlBuscaExecOP.getBigDecimal("IDEIATV"), dhFinalExecAtividade);
				}
			}

			// Keeps the latest end time seen. Example: executions ending at 10:00 and 11:30, plus
			// the executor's open one closed at 12:05, leave 12:05, which later becomes the
			// instance DHFINAL.
			if (maiorDhExecucaoAtividade == null) {
				maiorDhExecucaoAtividade = dhFinalExecAtividade;
			} else {
				int isDhFinalMaior = maiorDhExecucaoAtividade.compareTo(dhFinalExecAtividade);
				if (isDhFinalMaior == -1) {
					maiorDhExecucaoAtividade = dhFinalExecAtividade;
				}
			}
		}
		resultSqlBuscaExecOP.close();

		// Loaded by IDEFX to read the quality-control settings OPERCQ, VALIDACQ and IDCCQ used
		// below.
		DynamicVO atividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Atividade", instanciaAtividadeVO.asBigDecimal("IDEFX"));
		// True when OPERCQ is "T" or "L" (any piece of "T-L"). A null OPERCQ takes neither branch.
		// Because "T" is caught here, the sample branch below in practice only handles "A".
		if (atividadeVO.asString("OPERCQ") != null && "T-L".indexOf(atividadeVO.asString("OPERCQ")) > -1) {
			// Report branch: at least one TGACLL report must exist, joined through TGFRAM rows of
			// this IDIPROC and linked to this flow element by TPRLCCQ, or the finish fails.
			NativeSql sqlBuscaLaudosEmAndamento = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			sqlBuscaLaudosEmAndamento.appendSql(" SELECT CLL.STATUS STATUS");
			sqlBuscaLaudosEmAndamento.appendSql(" 	FROM TGACLL CLL, ");
			sqlBuscaLaudosEmAndamento.appendSql("	     TGFRAM RAM ");
			sqlBuscaLaudosEmAndamento.appendSql(" WHERE CLL.NURAM = RAM.NURAM ");
			sqlBuscaLaudosEmAndamento.appendSql(" 	AND RAM.IDIPROC = :IDIPROC ");
			sqlBuscaLaudosEmAndamento.appendSql(" 	AND EXISTS (SELECT * ");
			sqlBuscaLaudosEmAndamento.appendSql("             		FROM TPRLCCQ CCQ  ");
			sqlBuscaLaudosEmAndamento.appendSql(" 			  	WHERE CCQ.IDEFX = :IDEFX");
			sqlBuscaLaudosEmAndamento.appendSql(" 					AND CCQ.NUCLL = CLL.NUCLL ");
			sqlBuscaLaudosEmAndamento.appendSql(" 			 	) ");

			sqlBuscaLaudosEmAndamento.setNamedParameter("IDIPROC", instanciaAtividadeVO.asBigDecimal("IDIPROC"));
			sqlBuscaLaudosEmAndamento.setNamedParameter("IDEFX", instanciaAtividadeVO.asBigDecimal("IDEFX"));
			ResultSet result = sqlBuscaLaudosEmAndamento.executeQuery();
			if (!result.next()) {
				result.close();
				NativeSql.releaseResources(sqlBuscaLaudosEmAndamento);
				throw new IllegalArgumentException("Não é possível finalizar atividade, pois foi definido que essa atividade executa laudo e não existe nenhum laudo lançado para a mesma");
			}

			do {
				// A report with STATUS "A" stops the finish with the message about reports in
				// progress; any other status is accepted.
				if ("A".equals(result.getString("STATUS"))) {
					result.close();
					NativeSql.releaseResources(sqlBuscaLaudosEmAndamento);
					throw new IllegalArgumentException("Não é possível finalizar a atividade, pois ainda existe(m) laudo(s) em andamento");
				}
			} while (result.next());
			result.close();
		} else if (atividadeVO.asString("OPERCQ") != null && "T-A".indexOf(atividadeVO.asString("OPERCQ")) > -1) {
			// Sample branch: TGFRAM rows of this IDIPROC that TPRACCQ ties to this flow element
			// must exist.
			NativeSql sqlBuscaAmostras = new NativeSql(jdbc);
			sqlBuscaAmostras.appendSql(" SELECT RAM.STATUS  ");
			sqlBuscaAmostras.appendSql(" 	FROM TGFRAM RAM, ");
			sqlBuscaAmostras.appendSql(" 		 TPRICCQ ICCQ ");
			sqlBuscaAmostras.appendSql(" WHERE RAM.IDIPROC = ICCQ.IDIPROC ");
			sqlBuscaAmostras.appendSql(" 	AND RAM.IDIPROC = :IDIPROC ");
			sqlBuscaAmostras.appendSql(" 	AND EXISTS (SELECT 1 ");
			sqlBuscaAmostras.appendSql(" 					FROM TPRACCQ CCQ ");
			sqlBuscaAmostras.appendSql(" 				WHERE CCQ.NURAM = RAM.NURAM ");
			sqlBuscaAmostras.appendSql(" 					AND CCQ.CODPRODPA = RAM.CODPROD ");
			sqlBuscaAmostras.appendSql(" 					AND CCQ.CONTROLEPA = RAM.CONTROLE ");
			sqlBuscaAmostras.appendSql(" 					AND CCQ.IDICCQ = ICCQ.IDICCQ ");
			sqlBuscaAmostras.appendSql("					AND CCQ.IDEFX = :IDEFX");
			sqlBuscaAmostras.appendSql("               )");

			sqlBuscaAmostras.setNamedParameter("IDIPROC", instanciaAtividadeVO.asBigDecimal("IDIPROC"));
			sqlBuscaAmostras.setNamedParameter("IDEFX", instanciaAtividadeVO.asBigDecimal("IDEFX"));
			ResultSet result = sqlBuscaAmostras.executeQuery();
			if (!result.next()) {
				result.close();
				throw new IllegalArgumentException("Não é possível finalizar atividade, pois foi definido que essa atividade executa amostragem e não existe nenhuma amostra para a mesma");
			}
			do {
				// STATUS "P" is reported as a pending sample and blocks the finish; any other
				// status passes.
				if ("P".equals(result.getString("STATUS"))) {
					result.close();
					throw new IllegalArgumentException("Não é possível finalizar a atividade, pois ainda existe(m) amostras(s) pendete(s)");
				}
			} while (result.next());
			result.close();
		}
		// Runs for every OPERCQ value, after the report and sample checks and before TPRICCQ is
		// read below.
		atividadeHelper.atualizaCicloControleQualidade(instanciaAtividadeVO.asBigDecimal("IDIPROC"), idiatv);

		if ("S".equals(atividadeVO.asString("VALIDACQ"))) {
			NativeSql sqlBuscaCicloCC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			// Grouping by RESULTADO and STATUSCICLO can return several rows, and only the first
			// row is inspected. STATUSCICLO must be "C". RESULTADO "E" passes only when the cycle
			// definition has APROVARCOMRESSALVAS "S", "R" always fails, and any other value
			// passes.
			sqlBuscaCicloCC.appendSql(" SELECT MAX(IDICCQ), RESULTADO, STATUSCICLO ");
			sqlBuscaCicloCC.appendSql("		FROM TPRICCQ ICCQ ");
			sqlBuscaCicloCC.appendSql(" WHERE ICCQ.IDIPROC = :IDIPROC ");
			sqlBuscaCicloCC.appendSql(" GROUP BY RESULTADO, STATUSCICLO");

			sqlBuscaCicloCC.setNamedParameter("IDIPROC", instanciaAtividadeVO.asBigDecimal("IDIPROC"));

			ResultSet rset = sqlBuscaCicloCC.executeQuery();

			// No cycle row at all means the quality-control cycle was never started for this
			// order.
			if (!rset.next()) {
				throw new IllegalArgumentException("Atividade não pode ser finalizada, pois seu ciclo de controle de qualidade não foi inicializado");
			} else {
				if (!"C".equals(rset.getString("STATUSCICLO"))) {
					throw new IllegalArgumentException("Não é possível finalizar a atividade pois, ainda existe instância do ciclo de controle de qualidade em andamento");
				}

				String resultado = rset.getString("RESULTADO");

				if ("E".equals(resultado)) {
					DynamicVO cicloControleQualVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CicloControleQualidade", atividadeVO.asBigDecimal("IDCCQ"));

					if (!"S".equals(cicloControleQualVO.asString("APROVARCOMRESSALVAS"))) {
						throw new IllegalArgumentException("Não é possível finalizar a atividade pois, a instância de ciclo de controle de qualidade foi finalizada com ressalvas");
					}

				} else if ("R".equals(resultado)) {
					throw new IllegalArgumentException("Não é possível concluir a atividade, pois o Controle de Qualidade não foi aprovado");
				}

			}
			rset.close();
		}

		NativeSql sqlExigeApontamento = null;
		try {
			sqlExigeApontamento = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			// Lists by-products of this flow element marked EXIGEAPONTAMENTO 'S' for the order's
			// finished product and control, where nullValue makes blank and null controls compare
			// equal. It returns rows only when no TPRASP row exists under any TPRAPO record of
			// this instance.
			sqlExigeApontamento.appendSql(" SELECT LSP.CODPRODSP, PRO.DESCRPROD FROM TPRLSP LSP						");
			sqlExigeApontamento.appendSql("		INNER JOIN TPRIATV IATV ON (LSP.IDEFX = IATV.IDEFX) 				");
			sqlExigeApontamento.appendSql("		INNER JOIN TGFPRO PRO ON (PRO.CODPROD = LSP.CODPRODSP)				");
			sqlExigeApontamento.appendSql("		INNER JOIN TPRIPA IPA ON (IPA.IDIPROC = IATV.IDIPROC)				");
			sqlExigeApontamento.appendSql(" WHERE IATV.IDIATV = :IDIATV AND LSP.EXIGEAPONTAMENTO = 'S'				");
			sqlExigeApontamento.appendSql("		AND IPA.CODPRODPA = LSP.CODPRODPA									");
			sqlExigeApontamento.appendSql("		AND nullValue(IPA.CONTROLEPA, ' ') = nullValue(LSP.CONTROLEPA, ' ')	");
			sqlExigeApontamento.appendSql(" 	AND NOT EXISTS (SELECT 1 FROM TPRASP ASP 							");
			sqlExigeApontamento.appendSql(" 		INNER JOIN TPRAPO APO ON (ASP.NUAPO = APO.NUAPO) 				");
			sqlExigeApontamento.appendSql("   		WHERE APO.IDIATV = IATV.IDIATV) 								");

			sqlExigeApontamento.setNamedParameter("IDIATV", idiatv);
			ResultSet rsetExigeApontamento = sqlExigeApontamento.executeQuery();

			StringBuilder erroSubProduto = new StringBuilder();
			// Builds "[code - description], [code - description]" so that a single error names
			// every missing by-product.
			while (rsetExigeApontamento.next()) {
				if (erroSubProduto.length() > 0) {
					erroSubProduto.append(", ");
				}

				erroSubProduto.append("[" + rsetExigeApontamento.getString("CODPRODSP") + " - " + rsetExigeApontamento.getString("DESCRPROD") + "]");
			}

			rsetExigeApontamento.close();

			if (erroSubProduto.length() > 0) {
				throw new Exception("Impossível finalizar atividade, pois não existe apontamento para o(s) subproduto(s): " + erroSubProduto);
			}
		} finally {
			// Releases the statement whether the query finished or threw.
			NativeSql.releaseResources(sqlExigeApontamento);
		}

		// When the execution query returned no rows, DHFINAL is the instant captured before the
		// loop.
		instanciaAtividadeVO.setProperty("DHFINAL", (maiorDhExecucaoAtividade == null) ? dtNow : maiorDhExecucaoAtividade);
		entityInstancia.setValueObject((EntityVO) instanciaAtividadeVO);

		// The workflow finish happens only after DHFINAL is saved.
		atividadeHelper.finalizar(idiatv);

		// Work center rules apply only to instances that have CODWCP.
		if (instanciaAtividadeVO.asBigDecimal("CODWCP") != null) {
			// With LIBERARWCFINAL set, the allocation returned by buscaHistoricoWCVO is released
			// by stamping DHLIBALOC and the releasing user. Its four-part key includes DHALOC,
			// matching the row registrarHistoricoWorkCenter created.
			if (ativiadeVO.asBoolean("LIBERARWCFINAL")) {
				DynamicVO historicoWC = new OperacaoProducaoSPBean().buscaHistoricoWCVO(this.dwfEntityFacade,
						instanciaAtividadeVO.asBigDecimal("CODWCP"), instanciaAtividadeVO.asBigDecimal("IDIPROC"), instanciaAtividadeVO.asBigDecimal("IDIATV"));

				if (historicoWC != null) {
					PersistentLocalEntity historicoWCEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoWorkCenterAtividade", new Object[]{
							instanciaAtividadeVO.asBigDecimal("CODWCP"), instanciaAtividadeVO.asBigDecimal("IDIPROC"),
							instanciaAtividadeVO.asBigDecimal("IDIATV"), historicoWC.asTimestamp("DHALOC")});

					DynamicVO historicoWCVO = (DynamicVO) historicoWCEntity.getValueObject();
					historicoWCVO.setProperty("DHLIBALOC", TimeUtils.getNow());
					historicoWCVO.setProperty("CODUSULIBALOC", codUserExecutante != null ? codUserExecutante : AuthenticationInfo.getCurrent().getUserID());
					historicoWCEntity.setValueObject((EntityVO) historicoWCVO);
				}
			} else {
				// Without LIBERARWCFINAL, any allocation still found for this instance blocks the
				// finish; this lookup uses zero for missing key values.
				DynamicVO historicoWorkCenterVO = new OperacaoProducaoSPBean().buscaHistoricoWCVO(this.dwfEntityFacade,
						instanciaAtividadeVO.asBigDecimalOrZero("CODWCP"), instanciaAtividadeVO.asBigDecimalOrZero("IDIPROC"), instanciaAtividadeVO.asBigDecimalOrZero("IDIATV"));

				if (historicoWorkCenterVO != null) {
					throw new Exception("Não é possível finalizar Atividade, pois o Centro de Trabalho ainda encontra-se em uso pela mesma.");
				}
			}
		}
	}

	public void finalizarExecucaoInsanciaAtividade(BigDecimal ideiatv, Timestamp dhFimExecucao) throws Exception {
		// Closes one execution by setting its DHFINAL; the finish loop calls it for the executor's
		// own open execution.
		PersistentLocalEntity execucaoEntity = dwfEntityFacade.findEntityByPrimaryKey("ExecucaoAtividade", new Object[]{ ideiatv });
		DynamicVO execucaoVO = (DynamicVO) execucaoEntity.getValueObject();
		execucaoVO.setProperty("DHFINAL", dhFimExecucao);
		execucaoEntity.setValueObject((EntityVO) execucaoVO);
	}

	public DynamicVO criarExecucaoInstanciaAtividade(Timestamp dhInicioExecucao, Timestamp dhFimExecucao, BigDecimal executanteDaExecucao, BigDecimal responsavelDaExecucao, BigDecimal idiatv)
			throws Exception, PersistenceException {
		// Starts from the entity's default values, fills in the times, executor, responsible user
		// and instance, and returns the VO of the created entity rather than the one built here.
		DynamicVO execucaoInstanciaAtividadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExecucaoAtividade");
		execucaoInstanciaAtividadeVO.setProperty("DHINICIO", dhInicioExecucao);
		execucaoInstanciaAtividadeVO.setProperty("DHFINAL", dhFimExecucao);
		execucaoInstanciaAtividadeVO.setProperty("CODUSU", responsavelDaExecucao);
		execucaoInstanciaAtividadeVO.setProperty("CODEXEC", executanteDaExecucao);
		execucaoInstanciaAtividadeVO.setProperty("IDIATV", idiatv);
		execucaoInstanciaAtividadeVO = (DynamicVO) dwfEntityFacade.createEntity("ExecucaoAtividade", (EntityVO) execucaoInstanciaAtividadeVO).getValueObject();
		return execucaoInstanciaAtividadeVO;
	}

	public BigDecimal getCodUserExecutante() {
		return codUserExecutante;
	}

	/**
	 * Set before finalizarInstanciaAtividade or iniciarInstanciaAtividade when a specific executor
	 * should be matched and recorded; the value stays for later calls on this helper.
	 */
	public void setCodUserExecutante(BigDecimal codUserExecutante) {
		this.codUserExecutante = codUserExecutante;
	}

	/**
	 * Applies only when the activity has IDAWC. It estimates the activity's duration in minutes
	 * across the order's products. It then tests the window from now to now plus that duration
	 * against exclusive allocations and unavailability of the instance's work center.
	 * atividadeIniciada only selects the wording of the errors.
	 */
	public void validaDisponibilidadeWorkCenter(DynamicVO instanciaVO, boolean atividadeIniciada) throws Exception {
		DynamicVO atividadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Atividade", new Object[]{ instanciaVO.asBigDecimalOrZero("IDEFX") });

		if (atividadeVO.asBigDecimal("IDAWC") != null) {

			DynamicVO processoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[]{ atividadeVO.asBigDecimalOrZero("IDPROC") });

			// Every ProdutoAcabadoAProduzir of the order adds to the total; an order with none
			// gives a zero-minute window that ends now.
			Collection<DynamicVO> produtosAcabadosAProduzirVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ?", new Object[]{ instanciaVO.asBigDecimalOrZero("IDIPROC") }));

			BigDecimal tempoAtividadeTotal = BigDecimal.ZERO;
			BigDecimal tempoAtividadeProdutoMinutos;

			//Obtém o tamanho do lote (processo produtivo) e o tamanho do lote padrão do produto para cálculo do tempo da atividade
			for (DynamicVO produtoAcabadoAProduzirVO : produtosAcabadosAProduzirVO) {

				BigDecimal tamanhoLote = produtoAcabadoAProduzirVO.asBigDecimalOrZero("QTDPRODUZIR");
				DynamicVO produtoAcabadoVO;

				try {
					// Looks up the finished product with the trimmed control; if that lookup
					// throws, it retries with a single blank control.
					produtoAcabadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{ processoVO.asBigDecimalOrZero("IDPROC"), produtoAcabadoAProduzirVO.asBigDecimal("CODPRODPA"), ComercialUtils.trimControleEstoque(produtoAcabadoAProduzirVO.asString("CONTROLEPA")) });
				} catch (Exception e) {
					produtoAcabadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[]{ processoVO.asBigDecimalOrZero("IDPROC"), produtoAcabadoAProduzirVO.asBigDecimal("CODPRODPA"), " " });
				}

				// Minutes per product come from the lot size to produce and the standard lot size,
				// and are summed. Example: products taking 30 and 45.5 minutes give 75.5.
				tempoAtividadeProdutoMinutos = CalculadorTempoAtividadeUtils.getTempoAtividadePorProduto(
						produtoAcabadoVO.asBigDecimal("CODPRODPA"),
						produtoAcabadoVO.asString("CONTROLEPA"),
						instanciaVO.asBigDecimal("IDEFX"),
						instanciaVO.asBigDecimalOrZero("CODWCP"),
						tamanhoLote,
						produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD"));
				tempoAtividadeTotal = tempoAtividadeTotal.add(tempoAtividadeProdutoMinutos);

			}

			Timestamp tempoAtual = TimeUtils.getNow();

			// intValue drops the fraction, so a total of 75.5 moves the window end 75 minutes
			// ahead.
			Timestamp tempoTermino = new Timestamp(TimeUtils.add(tempoAtual.getTime(), tempoAtividadeTotal.intValue(), Calendar.MINUTE));

			DynamicVO workCenterVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", new Object[]{ instanciaVO.asBigDecimalOrZero("CODWCP") });

			// For an exclusive work center (OPERACAO "E"), any unreleased allocation that began at
			// or before the window end counts as a conflict.
			if ("E".equals(workCenterVO.asString("OPERACAO"))) {
				Collection<DynamicVO> historicoWorkCenterVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoWorkCenterAtividade", "this.CODWCP = ? AND this.DHALOC <= ? AND this.DHLIBALOC IS NULL", new Object[]{ instanciaVO.asBigDecimalOrZero("CODWCP"), tempoTermino }));

				if (!historicoWorkCenterVO.isEmpty()) {
					if( !atividadeIniciada) {
						throw new Exception("Não é possível iniciar a atividade pois o Centro de Trabalho é exclusivo e está sendo utilizado por outra atividade.");
					}else {
						throw new Exception("Centro de Trabalho selecionado é exclusivo e está sendo utilizado por outra atividade.");
					}
				}
			}

			// The executor's SELECTWCAPO decides whether unavailability is enforced; only "N"
			// enforces it.
			DynamicVO executanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{ instanciaVO.asBigDecimalOrZero("CODEXEC") });

			if ("N".equals(executanteVO.asString("SELECTWCAPO"))) {
				// Pending ('P') unavailability that covers the current moment blocks at once,
				// whether it has an end date or is open-ended.
				Collection<DynamicVO> indisponibilidadeWorkCenterVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("IndisponibilidadeWorkCenter", "this.CODWCP = ? AND this.SITUACAO = 'P' AND ((this.DHINCIAL <= ? AND this.DHFINAL >= ?) OR (this.DHINCIAL <= ? AND this.DHFINAL IS NULL))", new Object[]{ instanciaVO.asBigDecimalOrZero("CODWCP"), tempoAtual, tempoAtual, tempoAtual }));

				if (!indisponibilidadeWorkCenterVO.isEmpty()) {
					if( !atividadeIniciada) {
						throw new Exception("Não é possível iniciar a atividade pois ela utiliza um Centro de Trabalho indisponível.");
					} else {
						throw new Exception("Centro de Trabalho selecionado está indisponível.");
					}
				}

				// Unless the session flag br.com.meldaria.prod.aviso.indisponivel.resposta is
				// true, this looks for future pending unavailability that starts inside the
				// window. Such a period either ends inside the window, ends after it, or has no
				// end. When one is found, the check sends a client event and cancels the service
				// instead of failing with a message.
				if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.prod.aviso.indisponibilidade.resposta", false)) {
					indisponibilidadeWorkCenterVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("IndisponibilidadeWorkCenter", "this.CODWCP = ? AND this.SITUACAO = 'P' AND ((this.DHINCIAL >= ? AND this.DHFINAL <= ?) OR (this.DHINCIAL >= ? AND this.DHFINAL >= ? AND DHINCIAL <= ?) OR (this.DHINCIAL >= ? AND this.DHINCIAL <= ? AND this.DHFINAL IS NULL))", new Object[]{ instanciaVO.asBigDecimalOrZero("CODWCP"), tempoAtual, tempoTermino, tempoAtual, tempoTermino, tempoTermino, tempoAtual, tempoTermino }));

					if (!indisponibilidadeWorkCenterVO.isEmpty()) {
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeProd.wc.indisponivel", null);
						throw new ServiceCanceledException();
					}
				}
			}
		}
	}

	public void registrarHistoricoWorkCenter(DynamicVO instanciaAtvVO) throws Exception{
		// Opens an allocation row at the current time for the instance's work center, stamped with
		// codUserExecutante or the logged-in user. DHALOC is part of the key that the finish step
		// uses to find this row again.
		if (instanciaAtvVO.asBigDecimal("CODWCP") != null) {
			BigDecimal codWCP = instanciaAtvVO.asBigDecimal("CODWCP");
			BigDecimal idIproc = instanciaAtvVO.asBigDecimal("IDIPROC");
			BigDecimal idIatv = instanciaAtvVO.asBigDecimal("IDIATV");

			DynamicVO historicoWCVO = null;

			historicoWCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoWorkCenterAtividade");
			historicoWCVO.setProperty("CODWCP", codWCP);
			historicoWCVO.setProperty("IDIPROC", idIproc);
			historicoWCVO.setProperty("IDIATV", idIatv);
			historicoWCVO.setProperty("DHALOC", TimeUtils.getNow());
			historicoWCVO.setProperty("CODUSUALOC", codUserExecutante != null ? codUserExecutante : AuthenticationInfo.getCurrent().getUserID());
			dwfEntityFacade.createEntity("HistoricoWorkCenterAtividade", (EntityVO) historicoWCVO);

		}
	}

	/**
	 * Resolves NOMEUSU from TSIUSU by a caller-chosen column. It returns valueColumn unchanged
	 * when no row matches, the name when exactly one row matches, and throws when two or more rows
	 * match.
	 */
	public String getLoginApontamentoProducao(JdbcWrapper jdbc, String nomeColumn, String valueColumn) throws Exception {
		ResultSet resultLoginApont = null;
		String userLogged = valueColumn;

		// O nome da coluna entra direto no SQL, por isso só aceita identificadores simples
		if (nomeColumn == null || !nomeColumn.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Coluna inválida: " + nomeColumn);
		}

		try {
			NativeSql sqlLoginApont = new NativeSql(jdbc);

			sqlLoginApont.appendSql("SELECT NOMEUSU ");
			sqlLoginApont.appendSql("	FROM TSIUSU ");
			sqlLoginApont.appendSql("	WHERE ");
			// The column name is concatenated into the SQL after the pattern check above, and only
			// the value is bound. For example, "CODUSU" passes, while a name containing a space or
			// a dot is rejected.
			sqlLoginApont.appendSql(nomeColumn);
			sqlLoginApont.appendSql(" = :VALUE ");

			sqlLoginApont.setNamedParameter("VALUE", valueColumn);

			resultLoginApont = sqlLoginApont.executeQuery();

			if (resultLoginApont.next()) {
				userLogged = resultLoginApont.getString("NOMEUSU");

				// A credencial não pode pertencer a mais de um usuário
				if (resultLoginApont.next()) {
					throw new Exception("Credencial informada pertence a mais de um usuário. Favor verificar.");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(resultLoginApont);
		}

		return userLogged;
	}

	/**
	 * Returns true when the instance's executor is the current user, or when the activity has no
	 * candidates. Otherwise it scans the ExecutanteCandidato rows of the flow element in order and
	 * returns true on the first match. It returns false when candidates exist and none match.
	 */
	public boolean validaExecutanteAtividade(BigDecimal idIatv) throws Exception {
		JdbcWrapper jdbc = null;
		boolean resultValid = true;
		BigDecimal codUserExec;
		boolean isExecDiferent = false;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Opens a session on the facade's wrapper for the group membership queries; finally
			// closes it on every return and exception path.
			jdbc.openSession();

			// Usuário do apontamento, se informado na sessão; senão o usuário logado
			codUserExec = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.mgeprod.apontamento.user");
			// The session property br.com.meldaria.mgeprod.apontamento.user takes precedence over
			// the logged-in user.
			if (codUserExec == null) {
				codUserExec = AuthenticationInfo.getCurrent().getUserID();
			}

			// Seleciona a atividade da instância para testes
			DynamicVO voIatv = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idIatv);

			// Seleciona todos candidatos a executores para a atividade
			Collection<DynamicVO> executantesCandidatosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ExecutanteCandidato", "this.IDEFX = ? ",  new Object[] { voIatv.asBigDecimal("IDEFX") }));

			if ( voIatv.asBigDecimal("CODEXEC") != null ) {

				if (voIatv.asBigDecimal("CODEXEC").equals(codUserExec) || executantesCandidatosVO.isEmpty()) {
					return true;
				}
				// An instance already held by someone else switches every test to the manager
				// path. The first user or group candidate, or a formula that returns a non-zero
				// value, then decides the result outright.
				isExecDiferent = true;
			}

			// Vasculha os candidatos de execução a trás de um usuário correspondente ao usuário logado
			for (DynamicVO executanteCanditatoVO : executantesCandidatosVO) {
				// Pra cada executante candidato se o tipo for por usuário
				if (USUARIO_EXECUTANTE.equals(executanteCanditatoVO.asString("TIPO"))) {
					//Se não for o mesmo user valida se pelo menos é gerente de produção
					if (isExecDiferent) {
						// Taking over another user's instance requires being this listed user and
						// having a Usuario row whose CONTACESSO contains "5".
						if (executanteCanditatoVO.asBigDecimal("CODIGO").equals(codUserExec) && isManagerManufatura(codUserExec)) {
							return true;
						}
						return false;
					}
					else {
						// Se o executante candidato possuir o código do usuário de apontamento,
						// o mesmo é candidato à execução.
						if (executanteCanditatoVO.asBigDecimal("CODIGO").equals(codUserExec)) {
							return true;
						}
					}
				}
				// Se for por grupo de usuários, verifica se o grupo do usuário corresponde ao usuário logado
				else if (GRUPO_EXECUTANTE.equals(executanteCanditatoVO.asString("TIPO"))) {
					//Se for outro usuário vê se é gerente daquele grupo
					if (isExecDiferent) {
						// For a group candidate, the takeover requires the manager condition
						// within that same group.
						if (isManagerManufatura(codUserExec, true, executanteCanditatoVO.asBigDecimal("CODIGO")) ) {
							return true;
						}
						return false;
					}
					else {
						// Se o usuário do apontamento pertencer ao grupo cadastrado na atividade, o mesmo é candidato à execução.
						if (isUserFromGroup(codUserExec, executanteCanditatoVO.asBigDecimal("CODIGO"), jdbc)) {
							return true;
						}
					}
				}
				// Executa a expressão para o usuário selecionado
				else {
					// Each "return" in the formula becomes an assignment to mensagem so the script
					// yields its value as text. The script runs against CabecalhoInstanciaProcesso
					// with IDIATV as a parameter.
					String replaceReturnToMensagem = executanteCanditatoVO.asString("FORMULA").replace("return", "mensagem = '' + ");

					ScriptAction action = new ScriptAction(replaceReturnToMensagem, "CabecalhoInstanciaProcesso", dwfEntityFacade);
					action.setRootEntity("CabecalhoInstanciaProcesso");
					action.addParam("IDIATV", idIatv);
					String retorno = action.execute();
					BigDecimal value = null;

					try {
						// The text must parse as an int: "15" gives 15, while "15.0" or an empty
						// result raises the expression message.
						value = BigDecimal.valueOf(Integer.parseInt(retorno));
					} catch (NumberFormatException e) {
						throw new Exception("Retorno da expressão do candidato executante deve conter um valor inteiro válido \n Ex: (return query.getInt(\"CODPROD\")) ou (return 1)");
					}

					// Valor positivo indica um usuário; negativo indica um grupo
					if (value.longValue() > 0L) {
						if (isExecDiferent) {
							if (codUserExec.equals(value) && isManagerManufatura(codUserExec)) {
								return true;
							}
							return false;
						}
						else {
							// Se o usuário logado for o retornado pela expressão.
							if (codUserExec.equals(value)) {
								return true;
							}
						}
					}
					else if (value.longValue() < 0L) {
						// The sign is removed before the group lookup, so -12 checks group 12; a
						// result of 0 matches neither branch and falls through to the next
						// candidate.
						if (isExecDiferent) {
							if (isManagerManufatura(codUserExec, true, value.multiply(BigDecimal.valueOf(-1)) )) {
								return true;
							}
							return false;
						}
						else {
							if (isUserFromGroup(codUserExec, value.multiply(BigDecimal.valueOf(-1)), jdbc)) {
								return true;
							}
						}
					}
				}

				// Reached only when this candidate did not match, so the result turns false unless
				// a later candidate returns true.
				resultValid = false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return resultValid;
	}

	private boolean isManagerManufatura(BigDecimal codUser) throws Exception {
		return isManagerManufatura(codUser, false, null);
	}

	/**
	 * True when a Usuario row exists with this code and a CONTACESSO containing "5"; with byGroup,
	 * its CODGRUPO must also equal codGrupo.
	 */
	private boolean isManagerManufatura(BigDecimal codUser, boolean byGroup, BigDecimal codGrupo) throws Exception {
		StringBuilder strManager = new StringBuilder();
		Collection<BigDecimal> parans = new ArrayList<>();
		parans.add(codUser);
		if (!byGroup) {
			strManager.append("this.CODUSU = ? AND this.CONTACESSO LIKE '%5%' ");
		}
		else {
			strManager.append("this.CODUSU = ? AND this.CONTACESSO LIKE '%5%' AND this.CODGRUPO = ?");
			parans.add(codGrupo);
		}

		Collection<DynamicVO> voU = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", strManager.toString(), parans.toArray()));

		return !voU.isEmpty();
	}

	/**
	 * True when TSIUSU lists the user in that group; the statement is cached under a fixed id and
	 * reused across calls.
	 */
	private boolean isUserFromGroup(BigDecimal codUser, BigDecimal codGrupo, JdbcWrapper jdbc) throws Exception {

		NativeSql sqlIsUserFromGroup = new NativeSql(jdbc);

		sqlIsUserFromGroup.setReuseStatements(true);
		sqlIsUserFromGroup.setIdStatementFromCache("OperacaoProducaoHelper_sqlIsUserFromGroup");

		sqlIsUserFromGroup.appendSql("SELECT 1 FROM TSIUSU USU WHERE USU.CODUSU = :CODUSU AND USU.CODGRUPO = :CODGRUPO");

		sqlIsUserFromGroup.setNamedParameter("CODUSU", codUser);
		sqlIsUserFromGroup.setNamedParameter("CODGRUPO", codGrupo);

		ResultSet rsetIsUserFromGroup = sqlIsUserFromGroup.executeQuery();

		return rsetIsUserFromGroup.next();
	}

	/**
	 * Recupera usuário que está executando atividade.
	 */
	public String getUserRunningAtividade(BigDecimal idIatv) throws Exception {
		String resultUser = null;

		// Seleciona a atividade da instância para teste
		DynamicVO voIatv = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", idIatv);

		// Looks up the user recorded as CODEXEC. It returns the code and name wrapped in single
		// quotes, such as '7 - SUPERVISOR', or null when no user row is found.
		Collection<DynamicVO> voU = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODUSU = ? ",  new Object[] { voIatv.asBigDecimal("CODEXEC") }));

		if (!voU.isEmpty()) {
			resultUser = "'" + voU.iterator().next().asBigDecimal("CODUSU") + " - " + voU.iterator().next().asString("NOMEUSU") + "'";
		}

		return resultUser;
	}
}
