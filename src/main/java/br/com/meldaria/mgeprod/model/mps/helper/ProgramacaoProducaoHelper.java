/*
 * Builds and stores a production schedule for one master production plan (numps). Orders, their
 * sub-orders (PI) and their activities are loaded from entities and SQL files. Plant workcenters
 * are grouped into categories, and each workcenter gets dated working windows from its work
 * schedule. Each activity is placed into the earliest window with minutes left, and the result is
 * written back and returned as JSON for a Gantt-style chart. An instance from newInstance keeps
 * per-run state: the plan number, cached work schedules, collected errors and the orders to
 * reprogram; gerarProgramacao, gerarProgramacaoInicial and refazerProgramacao are the entry points
 * that drive the rest.
 */
package br.com.meldaria.mgeprod.model.mps.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.CalculadorTempoAtividadeUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class ProgramacaoProducaoHelper {

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private NativeSql queBuscaAtividadesProcesso;
	private NativeSql queBuscaAtividadesProgramadas;

	/**
	 * Parses the "from" and "to" strings of task JSON in criarAtividadeFromJson, and rewrites
	 * those fields before JSONPROG is stored, so stored tasks can be read back with the same
	 * pattern.
	 */
	private static SimpleDateFormat yyyymmddhhmmss = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat formatDhTimeZoneFromJson = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");
	/**
	 * Writes task dates and the plan's dtIni/dtFim for the chart, with the zone offset appended.
	 */
	private static SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Code of the synthetic category and workcenter that receive activities without an allocation;
	 * it is also the default allocation of freshly loaded activities, and
	 * registraProgramacaoAtividade writes null instead of it.
	 */
	public static BigDecimal SEM_ALOCACAO = BigDecimalUtil.valueOf(999999);

	/**
	 * Fixed chart colours: yellow marks unavailability tasks and grey marks tasks that cannot be
	 * moved; all three are registered as ignored so random order colours never repeat them.
	 */
	private static final String AMARELO = "#F1C232";
	private static final String CINZA = "#C0C0C0";
	private static final String VERMELHO = "#A00000";

	/**
	 * Order statuses whose tasks stay editable in the chart, but only when the task belongs to
	 * this helper's numps; see Atividade.asJsonObject.
	 */
	private static final Set<String> STATUS_PERMITI_REPROGRAMACAO = new HashSet<String>();

	static {
		STATUS_PERMITI_REPROGRAMACAO.add("AP");
		STATUS_PERMITI_REPROGRAMACAO.add("P");
		STATUS_PERMITI_REPROGRAMACAO.add("P2");
	}

	/**
	 * Every colour read back from stored or chart JSON is added to its ignored set in
	 * criarAtividadeFromJson, so colours drawn for newly loaded orders differ from those already
	 * shown.
	 */
	private GeradorCoresAleatoriasHelper geradorCoresAleatoriasHelper;

	// Conjunto de carga horaria que sera carregado de acordo com a
	// necessidade
	private Map<BigDecimal, CargaHoraria> cargaHorariaMap = new HashMap<BigDecimal, CargaHoraria>();

	/**
	 * Used only by bigDecimal2Time to render HHmmss values for the work-schedule report.
	 */
	private SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");

	private BigDecimal numps;

	private List<String> erros;

	/**
	 * Filled by refazerProgramacao; carregarPropriedadesOrdem forces these orders to status AP
	 * whatever the database holds, so they are scheduled again. The list is kept until the next
	 * refazerProgramacao clears it.
	 */
	private List<BigDecimal> ordensParaReprogramar = new ArrayList<BigDecimal>();

	/**
	 * Instances must come from newInstance, which sets the facade, JDBC wrapper, colour generator
	 * and plan number.
	 */
	private ProgramacaoProducaoHelper() {
	}

	/**
	 * The numps given here decides which plan is loaded and which tasks are editable in
	 * asJsonObject; each instance starts with an empty error list.
	 */
	public static ProgramacaoProducaoHelper newInstance(JdbcWrapper jdbc,
			BigDecimal numps) {
		ProgramacaoProducaoHelper instance = new ProgramacaoProducaoHelper();
		instance.dwfFacade = EntityFacadeFactory.getDWFFacade();
		instance.jdbc = jdbc;

		instance.geradorCoresAleatoriasHelper = new GeradorCoresAleatoriasHelper();
		instance.geradorCoresAleatoriasHelper.addCorIgnorada(AMARELO);
		instance.geradorCoresAleatoriasHelper.addCorIgnorada(CINZA);
		instance.geradorCoresAleatoriasHelper.addCorIgnorada(VERMELHO);

		instance.numps = numps;

		instance.erros = new ArrayList<String>();

		return instance;
	}

	/**
	 * Accepts null so callers can release in a finally block even when creation failed.
	 */
	public static void releaseResources(ProgramacaoProducaoHelper helper) {
		if (helper != null) {
			NativeSql.releaseResources(helper.queBuscaAtividadesProcesso);
			NativeSql.releaseResources(helper.queBuscaAtividadesProgramadas);
		}
	}

	/**
	 * Expects ordensParaProgramar as objects with IDIPROC, CODPRODPA and CONTROLEPA, and
	 * ordensProgramadas as an object mapping idiproc strings to arrays of idefx. The steps depend
	 * on each other: properties load activities and sub-orders before dependencies are linked,
	 * sorting by priority decides the scheduling order, existing activities are bound before
	 * consumed minutes are counted, and only then are new activities placed. The reply carries
	 * ATIVIDADES per order and no chart data.
	 */
	public JsonObject gerarProgramacao(JsonArray ordensParaProgramar,
			JsonObject ordensProgramadas) throws Exception {
		// Carrega o Plano Mestre de Produção
		DynamicVO planoMestreProducaoVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao",
						new Object[] { numps });

		// Carrega todas as Ordens escolhidas no painel
		List<Ordem> ordens = getOrdensParaProgramarFromJson(ordensParaProgramar);

		// Carrega todos os Workcenter Atribuidos a CategoriaWorkcenter
		// para o periodo Mps (que compreende entre um determinado
		// intervalo de Datas referentes ao Mps)
		List<CategoriaWorkcenter> categoriasWorkcenter = getCategoriasWorkcenter(
				planoMestreProducaoVO.asBigDecimal("CODPLANTA"),
				planoMestreProducaoVO.asTimestamp("DTINICMPS"),
				planoMestreProducaoVO.asTimestamp("DTFINMPS"));

		// With no orders no database lookups besides the plan and workcenters run, and the reply
		// holds at most the error list.
		if (!ordens.isEmpty()) {
			// Carrega Atividades e todas as Propriedades doas das todas
			// as ordens selecionadas para Programar
			carregarPropriedadesOrdens(ordens,
					planoMestreProducaoVO.asBigDecimal("CODPLANTA"));

			// Needs activities and sub-orders already loaded; it adds only chart dependency ids,
			// while the actual waiting between orders is done by programarOrdem.
			gerarDependenciaEntreOrdensPaPi(ordens);

			// Ordena a coleção de Ordens
			ordenarOrdens(ordens);

			// Includes sub-orders discovered while loading properties, so none of the orders being
			// scheduled has its old positions counted as used capacity.
			List<BigDecimal> idprocOrdens = getListaIdProc(ordens);

			// Carrega as Atividades já Programadas das demais Ordens,
			// ignorando as Ordens a programar
			Map<BigDecimal, List<Atividade>> atividadesProgramadasPorOrdens = carregarAtividadesProgramadasPorOrdem(
					ordensProgramadas, idprocOrdens);

			// Vincula todas as Atividades programadas aos Workcenter
			// respectivos
			vincularAtividadesWorkcenter(ordens, atividadesProgramadasPorOrdens,
					categoriasWorkcenter);

			// Must run after binding, because consumed minutes are derived from the activities now
			// in each workcenter; categories are rebuilt per call, so the count starts from zero.
			calcularSaldoCargaHoraria(categoriasWorkcenter);

			// Programa as Ordens
			programarOrdens(ordens, categoriasWorkcenter);
		}

		// Retorna as Ordens programadas, as Propriedades e a carga
		// horaria dos Workcenter
		return criarRespostaAsJson(ordens, categoriasWorkcenter,
				planoMestreProducaoVO.asTimestamp("DTINICMPS"),
				planoMestreProducaoVO.asTimestamp("DTFINMPS"), false);
	}

	/**
	 * Applies Workcenter.calcularSaldoCargaHoraria to every workcenter of every category,
	 * including the synthetic one.
	 */
	private void calcularSaldoCargaHoraria(
			List<CategoriaWorkcenter> categoriasWorkcenter) throws Exception {

		for (CategoriaWorkcenter categoriaWorkcenter : categoriasWorkcenter) {
			for (Workcenter workcenter : categoriaWorkcenter
					.getListaWorkcenter()) {
				workcenter.calcularSaldoCargaHoraria();
			}
		}
	}

	/**
	 * With todasInformacoes set the reply adds dtIni, dtFim, the flattened category/workcenter
	 * array and the schedule report; without it each order carries its own ATIVIDADES. Orders
	 * still in status AP are left out in both forms, which hides orders that could not be
	 * scheduled.
	 */
	private JsonObject criarRespostaAsJson(
			Collection<Ordem> ordens,
			Collection<CategoriaWorkcenter> categoriaWorkcenterLst,
			Timestamp dtInicioMps, Timestamp dtFimMps, boolean todasInformacoes)
			throws Exception {
		JsonObject result = new JsonObject();

		if (todasInformacoes) {
			result.addProperty("dtIni", toJsonFromTimestamp(dtInicioMps));
			result.addProperty("dtFim", toJsonFromTimestamp(dtFimMps));
			result.add("dadosGrafico",
					criarCategoriasWorkcenterAsJsonArray(categoriaWorkcenterLst));

			JsonObject cargaHorariaWorkcenterJson = new JsonObject();

			// Resposta para o relatorio de carga horaria por dia da
			// semana para cada Workcenter
			for (Map.Entry<BigDecimal, CargaHoraria> cargaHorariaEntSet : cargaHorariaMap
					.entrySet()) {
				JsonObject cargaHorariaJson = new JsonObject();
				CargaHoraria cargaHoraria = cargaHorariaEntSet.getValue();
				for (Map.Entry<Integer, List<DynamicVO>> voMapEntSet : cargaHoraria.voMap
						.entrySet()) {
					JsonArray cargaHorariaPorDiaJson = new JsonArray();
					List<DynamicVO> voLst = voMapEntSet.getValue();
					for (DynamicVO cargaHorariaVO : voLst) {
						JsonObject dadosCargaHorariaJson = new JsonObject();
						dadosCargaHorariaJson
								.addProperty(
										"entrada",
										bigDecimal2Time(cargaHorariaVO
												.asBigDecimal("ENTRADA") != null ? cargaHorariaVO
												.asBigDecimal("ENTRADA") : BigDecimal
												.valueOf(0)));
						dadosCargaHorariaJson
								.addProperty(
										"saida",
										bigDecimal2Time(cargaHorariaVO
												.asBigDecimal("SAIDA") != null ? cargaHorariaVO
												.asBigDecimal("SAIDA") : BigDecimal
												.valueOf(235959)));
						cargaHorariaPorDiaJson.add(dadosCargaHorariaJson);
					}
					Integer diaDaSemana = voMapEntSet.getKey();
					cargaHorariaJson.add(String.valueOf(diaDaSemana),
							cargaHorariaPorDiaJson);
				}
				BigDecimal codigoCargaHoraria = cargaHorariaEntSet.getKey();
				cargaHorariaWorkcenterJson.add(
						String.valueOf(codigoCargaHoraria), cargaHorariaJson);
			}

			result.add("listaCargaHoraria", cargaHorariaWorkcenterJson);
		}

		if (!ordens.isEmpty()) {
			JsonObject ordensJson = new JsonObject();
			for (Ordem ordem : ordens) {
				if ("AP".equals(ordem.status)) {
					continue;
				}
				JsonObject ordemDataJson = new JsonObject();
				ordemDataJson.addProperty("IDIPROC", ordem.idiproc);
				ordemDataJson.addProperty("COR", ordem.cor);
				ordemDataJson.addProperty("STATUSPROC", ordem.status);
				ordemDataJson.addProperty("NUMPS", ordem.numps);

				// Gathers sub-orders linked to the order itself and to each of its activities;
				// DEPENDENCIAS lists the idiproc of each gathered sub-order.
				Set<PI> listaPIs = new HashSet<PI>();
				listaPIs.addAll(ordem.getListaPI());

				for (Atividade atividade : ordem.getAtividades()) {
					listaPIs.addAll(atividade.getListaPI());
				}

				if (!listaPIs.isEmpty()) {
					JsonArray dependenciasOPJson = new JsonArray();
					for (PI pi : listaPIs) {
						JsonPrimitive idiprocJson = new JsonPrimitive(
								pi.ordem.idiproc);
						dependenciasOPJson.add(idiprocJson);
					}
					ordemDataJson.add("DEPENDENCIAS", dependenciasOPJson);
				}

				// In the initial reply tasks are already listed under each workcenter in
				// dadosGrafico, so they are only repeated per order here.
				if (!todasInformacoes) {
					JsonArray atividadesJson = new JsonArray();
					for (Atividade atividade : ordem.getAtividades()) {
						atividadesJson.add(atividade.asJsonObject());
					}
					ordemDataJson.add("ATIVIDADES", atividadesJson);
				}

				ordensJson.add(String.valueOf(ordem.idiproc), ordemDataJson);
			}

			result.add("ordens", ordensJson);
		}

		// Errors are added by programarOrdens when an order has no room left; the "erros" key
		// appears only when there is at least one.
		List<String> erros = getErros();
		if (!erros.isEmpty()) {
			JsonArray errosJson = new JsonArray();

			for (String erro : erros) {
				JsonPrimitive erroJson = new JsonPrimitive(erro);
				errosJson.add(erroJson);
			}
			result.add("erros", errosJson);
		}
		return result;
	}

	/**
	 * Reads the existing schedule without placing anything: orders of this plan in P, P2 or A,
	 * plus orders of other plans of the same plant in P2, A, R, S or S2. One Ordem is built per
	 * produced-item row, and the reply includes everything the chart needs.
	 */
	public JsonObject gerarProgramacaoInicial() throws Exception {
		// Carrega o Plano Mestre de Produção
		DynamicVO planoMestreProducaoVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("PlanoMestreProducao",
						new Object[] { numps });

		StringBuilder sb = new StringBuilder();

		sb.append("(");
		sb.append(" (this.NUMPS = ? AND this.STATUSPROC IN ('P', 'P2', 'A')) ");
		// Parameters are bound in order: numps for both plan tests, then the plan's plant for
		// CODPLP.
		sb.append(" OR (nullValue(this.NUMPS, 0) <> 0 AND this.NUMPS <> ? AND this.STATUSPROC IN ('P2', 'A', 'R', 'S', 'S2') AND this.CODPLP = ? )");
		sb.append(")");

		Collection<DynamicVO> ordensLst = dwfFacade
				.findByDynamicFinderAsVO(new FinderWrapper(
						"CabecalhoInstanciaProcesso", sb.toString(),
						new Object[] { numps, numps,
								planoMestreProducaoVO.asBigDecimal("CODPLANTA") }));

		List<Ordem> ordens = new ArrayList<ProgramacaoProducaoHelper.Ordem>();
		for (DynamicVO ordemVO : ordensLst) {

			Collection<DynamicVO> produtoAcabadoLst = ordemVO
					.asCollection("ProdutoAcabadoAProduzir");

			for (DynamicVO produtoAcabadoVO : produtoAcabadoLst) {
				ProdutoControle produto = new ProdutoControle(
						produtoAcabadoVO.asBigDecimal("CODPRODPA"),
						produtoAcabadoVO.asString("CONTROLEPA"));

				// An order with several produced items yields several Ordem objects with the same
				// idiproc; carregarPropriedadesOrdens later keeps only one per idiproc.
				Ordem ordem = new Ordem(produtoAcabadoVO.asBigDecimal("IDIPROC"));
				ordem.setStatus(ordemVO.asString("STATUSPROC"));
				ordem.produto = produto;
				ordens.add(ordem);
			}
		}

		// Carrega todos os Workcenter Atribuidos a CategoriaWorkcenter
		// para o periodo Mps (que compreende entre um determinado
		// intervalo de Datas referentes ao Mps)
		List<CategoriaWorkcenter> categoriasWorkcenter = getCategoriasWorkcenter(
				planoMestreProducaoVO.asBigDecimal("CODPLANTA"),
				planoMestreProducaoVO.asTimestamp("DTINICMPS"),
				planoMestreProducaoVO.asTimestamp("DTFINMPS"));

		// Orders outside STATUS AP rebuild their activities from stored JSONPROG; sub-orders found
		// along the way may be AP and get activities without dates, which filtrarOrdens then
		// removes.
		if (!ordens.isEmpty()) {
			// Carrega Atividades e todas as Propriedades doas das todas
			// as ordens selecionadas para Programar
			carregarPropriedadesOrdens(ordens,
					planoMestreProducaoVO.asBigDecimal("CODPLANTA"));

			// Drops activities not scheduled or outside the plan window and then orders left
			// empty, so the chart shows only work inside the period.
			filtrarOrdens(ordens,
					planoMestreProducaoVO.asTimestamp("DTINICMPS"),
					planoMestreProducaoVO.asTimestamp("DTFINMPS"));

			// Binding puts each activity in its workcenter's tasks; an activity whose workcenter
			// is not among the plant's categories is not listed under any workcenter.
			for (Ordem ordem : ordens) {
				vincularAtividadesWorkcenter(ordem.getAtividades(),
						categoriasWorkcenter);
			}
		}

		return criarRespostaAsJson(ordens, categoriasWorkcenter,
				planoMestreProducaoVO.asTimestamp("DTINICMPS"),
				planoMestreProducaoVO.asTimestamp("DTFINMPS"), true);
	}

	/**
	 * An activity is kept only when scheduled and fully inside the plan window; with a plan
	 * starting 01/03 00:00, an activity from 28/02 22:00 to 01/03 02:00 is removed.
	 */
	private void filtrarOrdens(List<Ordem> ordens, Timestamp dtIniMPS,
			Timestamp dtFimMPS) throws Exception {

		for (Ordem ordem : ordens) {

			Iterator<Atividade> atividadeIte = ordem.getAtividades().iterator();
			while (atividadeIte.hasNext()) {
				Atividade atividade = atividadeIte.next();

				// programada() is tested first, so null dates are never compared thanks to
				// short-circuit evaluation.
				if (!atividade.programada()
						|| (atividade.dataInicio.compareTo(dtIniMPS) < 0)
						|| (atividade.dataFim.compareTo(dtFimMPS) > 0)) {
					atividadeIte.remove();
				}

			}

		}

		Iterator<Ordem> ordemIte = ordens.iterator();
		while (ordemIte.hasNext()) {
			Ordem ordem = ordemIte.next();
			if (ordem.getAtividades().isEmpty()) {
				ordemIte.remove();
			}
		}
	}

	/**
	 * Rebuilds an activity from task JSON in the shape written by Atividade.asJsonObject and
	 * stored by registraProgramacaoAtividade. "from" and "to" must follow dd/MM/yyyy HH:mm:ss, or
	 * parsing throws.
	 */
	private Atividade criarAtividadeFromJson(JsonObject tarefaJson)
			throws Exception {
		Atividade atividade = new Atividade();
		atividade.numps = JsonUtils.getBigDecimalOrZero(tarefaJson, "numps");
		atividade.idiproc = JsonUtils.getBigDecimalOrZero(tarefaJson, "idiproc");
		atividade.idefx = JsonUtils.getBigDecimalOrZero(tarefaJson, "idefx");
		atividade.descricao = JsonUtils.getString(tarefaJson, "name");

		boolean indisponibilidade = "true".equalsIgnoreCase(JsonUtils
				.getString(tarefaJson, "indisponibilidade"));

		DynamicVO ordemVO = null;
		// Unavailability tasks have idiproc zero and no order, so only real tasks look up the
		// order to take its current status instead of the stored one.
		if (!indisponibilidade) {
			ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"CabecalhoInstanciaProcesso",
					new Object[] { atividade.idiproc });

			atividade.statusOrdem = ordemVO.asString("STATUSPROC");
		}

		String dataInicioStr = JsonUtils.getString(tarefaJson, "from");
		String dataFimStr = JsonUtils.getString(tarefaJson, "to");

		atividade.dataInicio = toTimestampFromJson(dataInicioStr);
		atividade.dataFim = toTimestampFromJson(dataFimStr);
		atividade.indisponibilidade = indisponibilidade;
		atividade.tipoAlocacaoWorkcenter = JsonUtils.getString(tarefaJson,
				"tipoawc");
		atividade.alocacaoWorkcenter = JsonUtils.getBigDecimal(tarefaJson,
				"idawc");
		atividade.categoriaWorkcenter = JsonUtils.getBigDecimal(tarefaJson,
				"codcwc");
		atividade.workcenter = JsonUtils.getBigDecimal(tarefaJson, "codwcp");

		JsonArray dependencias = tarefaJson.getAsJsonArray("dependencies");
		if (dependencias != null) {
			List<JsonObject> dependenciasJson = JsonUtils
					.getJsonObjectList(dependencias);
			for (JsonObject dependenciaJson : dependenciasJson) {
				Dependencia dependencia = new Dependencia();
				dependencia.from = JsonUtils.getString(dependenciaJson, "from");
				dependencia.to = JsonUtils.getString(dependenciaJson, "to");
				atividade.addDependencia(dependencia);
			}
		}

		atividade.cor = JsonUtils.getString(tarefaJson, "color");

		JsonObject produtoJson = tarefaJson.getAsJsonObject("produto");
		if (produtoJson != null) {
			BigDecimal codprod = JsonUtils.getBigDecimal(produtoJson, "codigo");
			String controle = JsonUtils.getString(produtoJson, "controle");
			ProdutoControle produto = new ProdutoControle(codprod, controle);

			atividade.produto = produto;
			atividade.descrProduto = JsonUtils.getString(produtoJson,
					"descricao");
		}

		// Time and sequence are restored so popups show the time and inicial() still finds the
		// first activity.
		atividade.tempoAtividade = JsonUtils.getBigDecimal(tarefaJson,
				"tempoAtividade");

		atividade.seqExecucao = JsonUtils.getBigDecimalOrZero(tarefaJson,
				"seqExecucao").intValue();

		// The id is rebuilt instead of read, so equals and hashCode match activities loaded from
		// the process query; idiproc 120 and idefx 7 give "120-7".
		atividade.id = montaChaveAtividade(atividade.idiproc, atividade.idefx);

		geradorCoresAleatoriasHelper.addCorIgnorada(atividade.cor);

		return atividade;
	}

	/**
	 * Compares with compareTo, so 5 and 5.0 match; criterio must not be null. A missing category
	 * throws a plain Exception, which stops the whole run.
	 */
	private CategoriaWorkcenter findCategoriaWorkcenter(
			List<CategoriaWorkcenter> lista, BigDecimal criterio)
			throws Exception {
		for (CategoriaWorkcenter categoriaWorkcenter : lista) {
			if (categoriaWorkcenter.codigo.compareTo(criterio) == 0) {
				return categoriaWorkcenter;
			}
		}

		throw new Exception("Categoria de Centro de Trabalho " + criterio
				+ " não encontrada.");
	}

	/**
	 * Each order runs in its own autonomous transaction, so its status and activity writes commit
	 * apart from the others. The first order that cannot fit records its message, is undone with
	 * its sub-orders, and stops the orders after it; other exceptions propagate unchanged.
	 */
	private void programarOrdens(Collection<Ordem> ordens,
			final List<CategoriaWorkcenter> categoriaWorkcenterLst)
			throws Exception {
		for (final Ordem ordem : ordens) {
			try {
				JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

					@Override
					public Object run() throws Exception {
						programarOrdem(ordem, null, categoriaWorkcenterLst);
						return null;
					}
				});
			} catch (Exception e) {
				// The transaction wrapper may wrap the thrown exception, so the cause chain is
				// searched and the message read from the direct cause.
				if (ExceptionIterator.isCausedBy(e,
						PeriodoProgramacaoInvalidoException.class)) {
					addErro(e.getCause().getMessage());
					desprogramarOrdem(ordem, categoriaWorkcenterLst);
					// Sem periodo disponivel, interrompe a programacao das demais ordens
					break;
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Undoes sub-orders first, both those linked to the order and those linked to its activities,
	 * then removes the order's own activities from their workcenters and sets it back to AP, which
	 * setStatus copies to every activity.
	 */
	private void desprogramarOrdem(Ordem ordem,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {

		List<PI> listaPIOrdem = ordem.getListaPI();

		// Percorre cada ordem da PI da ordem do KitVirtual para desprogramar individualmente
		if (!listaPIOrdem.isEmpty()) {
			for (PI pi : listaPIOrdem) {
				desprogramarOrdem(pi.ordem, categoriaWorkcenterLst);
			}
		}

		// Antes de Desprogramar a ordem atual, verifica se alguma atividade
		// possui um PI, se houver, desprograma esta PI também
		for (Atividade atividade : ordem.getAtividades()) {
			List<PI> listaPIAtividade = atividade.getListaPI();

			if (!listaPIAtividade.isEmpty()) {
				for (PI pi : listaPIAtividade) {
					desprogramarOrdem(pi.ordem, categoriaWorkcenterLst);
				}
			}
		}

		desvincularAtividadesWorkcenter(ordem.getAtividades(),
				categoriaWorkcenterLst);

		ordem.setStatus("AP");
	}

	/**
	 * Only scheduled activities were ever added to a workcenter, so the rest are skipped; removal
	 * matches by id through Atividade.equals.
	 */
	private void desvincularAtividadesWorkcenter(
			List<Atividade> atividadades,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {

		for (Atividade atividade : atividadades) {

			if (!atividade.programada()) {
				continue;
			}

			BigDecimal workcenterAtividade = atividade.workcenter;

			Workcenter workcenter = findWorkcenter(workcenterAtividade,
					categoriaWorkcenterLst);
			if (workcenter != null) {
				workcenter.removerAtividade(atividade);
			}
		}
	}

	/**
	 * Only orders still in AP are placed; once an order succeeds its status is P, so reaching the
	 * same sub-order again from another path does nothing. Each activity gets a workcenter, a
	 * reference activity to start after, and a place in time; if any activity cannot be placed the
	 * exception aborts the order before anything is written.
	 */
	private void programarOrdem(Ordem ordem,
			Atividade ultimaAtividadeProgramada,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {

		if (!"AP".equals(ordem.status)) {
			return;
		}

		List<PI> listaPIOrdem = ordem.getListaPI();

		// Percorre cada ordem da PI da ordem do KitVirtual para programar individualmente
		if (!listaPIOrdem.isEmpty()) {
			for (PI pi : listaPIOrdem) {
				// Only sub-orders flagged AGUARDARSUBOP = 'S' are placed before the parent; the
				// others are placed on their own turn in programarOrdens or from their linked
				// activity.
				if (pi.aguardarSubOrdem) {

					programarOrdem(pi.ordem, null, categoriaWorkcenterLst);
				}
			}
		}

		// Per-order memory of the workcenter chosen for an allocation, so activities of one order
		// sharing an allocation without a fixed workcenter land on the same workcenter; it is
		// picked once, at the first such activity.
		Map<BigDecimal, BigDecimal> workcenterPorAlocacao = new HashMap<BigDecimal, BigDecimal>();

		// Percorre todas as Atividades dentro da ordem
		for (Atividade atividade : ordem.getAtividades()) {
			Workcenter workcenter = null;
			// Atividade sem Alocacao vai para o Workcenter SEM ALOCAÇÃO
			if (SEM_ALOCACAO.compareTo(atividade.alocacaoWorkcenter) == 0) {
				workcenter = findWorkcenter(SEM_ALOCACAO,
						categoriaWorkcenterLst);
			} else {
				// Sem Workcenter definido na Alocacao, sera determinado
				// pelo proximo Workcenter disponivel dentro daquela
				// Categoria
				BigDecimal workcenterAtividade = atividade.workcenter;
				if (workcenterAtividade == null) {
					workcenterAtividade = workcenterPorAlocacao
							.get(atividade.alocacaoWorkcenter);
					if (workcenterAtividade == null) {
						// Picks the workcenter of the category that is idle or frees up first; for
						// example, if A is busy until 10:00 and B until 09:00, B is chosen.
						workcenterAtividade = findProximoWorkcenterDisponivel(
								atividade.categoriaWorkcenter,
								categoriaWorkcenterLst);
						workcenterPorAlocacao.put(atividade.alocacaoWorkcenter,
								workcenterAtividade);
					}
				}
				workcenter = findWorkcenter(workcenterAtividade,
						categoriaWorkcenterLst);
			}

			// Verifica as ultimas atividades programadas respectivamentes para
			// as PIs, e para a PA
			Atividade ultimaAtividadeProgramadaListaPI = null;

			// Caso a atividade seja a atividade inicial do processo produtivo,
			// tentará criar uma dependencia de data entre as atividades finais
			// da lista de PIs da ordem atual. 
			if (atividade.inicial()) {
				ultimaAtividadeProgramadaListaPI = ultimaAtividadeProgramada;
				
				Atividade ultimaAtividadeProgramadaListaPIOrdem = getUltimaAtividadeProgramadaListaPI(listaPIOrdem);
				if (ultimaAtividadeProgramadaListaPIOrdem != null) {
					ultimaAtividadeProgramadaListaPI = ultimaAtividadeProgramadaListaPIOrdem;
				}

				// Chama o metodo responsável por computar a data inicial e final da atividade
				// e até mesmo distribuir a atividade ao longo dos dias/periodo disponivel mais 
				// proximo (caso não tenha espaço de tempo disponivel no periodo mais proximo).
				workcenter.addAtividade(atividade,
						ultimaAtividadeProgramadaListaPI, ordem,
						categoriaWorkcenterLst);
			} else {
				// Se não for a atividade inicial, usa a ultima atividade programada
				// das PIs vinculadas a atividade anterior
				Atividade atividadeAnterior = atividade.atividadeAnterior;
				if (atividadeAnterior != null) {
					// Later activities wait for the latest-ending scheduled sub-order of the
					// previous activity; with none, the reference stays null and addAtividade
					// falls back to the previous activity in the chain.
					ultimaAtividadeProgramadaListaPI = getUltimaAtividadeProgramadaListaPI(atividadeAnterior
							.getListaPI());
				}
				
				workcenter.addAtividade(atividade,
						ultimaAtividadeProgramadaListaPI, ordem,
						categoriaWorkcenterLst);
			}
			
			// Caso esta atividade não tenha sido programada, lança a exceção
			// informando que não possui mais espaco de tempo disponivel
			// no periodo do MPS
			if (!atividade.programada()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Não foi possível programar a Atividade ")
						.append(atividade.idefx).append(" - ")
						.append(atividade.descricao);
				sb.append(" do Processo produtivo ")
						.append(ordem.codigoProcessoProdutivo).append(" - ")
						.append(ordem.descricaoProcessoProdutivo)
						.append(" Versão ")
						.append(ordem.versaoProcessoProdutivo);
				sb.append(" na Ordem ").append(ordem.idiproc);
				sb.append(" no Centro de Trabalho ")
						.append(workcenter.codigo).append(" - ")
						.append(workcenter.name);
				if ((atividade.tempoAtividade != null)
						&& (atividade.tempoAtividade.doubleValue() > 0)) {
					sb.append(" com o tempo de ")
							.append(atividade.tempoAtividade)
							.append(" minutos");
				}
				sb.append(" porque não existe mais data disponível para programação.");

				// The exception is unchecked, so it passes out of NewTXBody.run and
				// programarOrdens can recognise it.
				throw new PeriodoProgramacaoInvalidoException(sb.toString());
			}

			// Caso esta atividade tenha uma lista de PIs que estão com o status AP
			List<PI> listaPIAtividade = atividade.getListaPI();
			// Sub-orders of this activity still in AP are placed right after it, with this
			// activity as their predecessor, so their first activity starts after it ends.
			if (!listaPIAtividade.isEmpty()) {
				for (PI pi : listaPIAtividade) {
					if ("AP".equals(pi.ordem.status)) {
						programarOrdem(pi.ordem, atividade,
								categoriaWorkcenterLst);
					}
				}
			}
		}

		// The order header is marked P inside the autonomous transaction before each activity's
		// planned dates are written.
		PersistentLocalEntity cabecalhoInstanciaProcessoEntity = dwfFacade
				.findEntityByPrimaryKey("CabecalhoInstanciaProcesso",
						ordem.idiproc);
		DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO) cabecalhoInstanciaProcessoEntity
				.getValueObject();
		cabecalhoInstanciaProcessoVO.setProperty("STATUSPROC", "P");

		cabecalhoInstanciaProcessoEntity
				.setValueObject((EntityVO) cabecalhoInstanciaProcessoVO);

		ordem.setStatus("P"); // Status de Ordem PROgramada

		// Reached only when every activity was placed, so each has a workcenter and both dates.
		for (Atividade atividade : ordem.getAtividades()) {
			registraProgramacaoAtividade(atividade);
		}
	}

	/**
	 * Fills the workcenters with work that already uses capacity: activities of loaded orders that
	 * are not being scheduled, and the stored activities of the other orders listed by the chart.
	 */
	private void vincularAtividadesWorkcenter(List<Ordem> ordens,
			Map<BigDecimal, List<Atividade>> atividadesProgramadasPorOrdens,
			List<CategoriaWorkcenter> categoriasWorkcenter) throws Exception {

		for (Ordem ordem : ordens) {
			if (!"AP".equals(ordem.status)) {
				vincularAtividadesWorkcenter(ordem.getAtividades(),
						categoriasWorkcenter);
			}
		}

		for (BigDecimal ordem : atividadesProgramadasPorOrdens.keySet()) {
			List<Atividade> atividades = atividadesProgramadasPorOrdens
					.get(ordem);
			vincularAtividadesWorkcenter(atividades, categoriasWorkcenter);
		}
	}

	/**
	 * Activities whose workcenter is not among the plant's categories are skipped;
	 * Workcenter.addAtividade overwrites the activity's category and workcenter codes with the
	 * found ones.
	 */
	private void vincularAtividadesWorkcenter(List<Atividade> atividadades,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {

		for (Atividade atividade : atividadades) {

			BigDecimal workcenterAtividade = atividade.workcenter;

			Workcenter workcenter = findWorkcenter(workcenterAtividade,
					categoriaWorkcenterLst);
			if (workcenter != null) {
				workcenter.addAtividade(atividade);
			}
		}
	}

	/**
	 * Writes the placement to ProgramacaoPlanoProducao keyed by idiproc and idefx; SEM_ALOCACAO
	 * values are stored as null, and the dates go both to DHINIPREV/DHFINPREV and inside JSONPROG.
	 */
	public void registraProgramacaoAtividade(Atividade atividade)
			throws Exception {
		PersistentLocalEntity programacaoPlanoProducaoEntity = dwfFacade
				.findEntityByPrimaryKey(
						"ProgramacaoPlanoProducao",
						new Object[] { atividade.idiproc, atividade.idefx });
		DynamicVO programacaoPlanoProducaoVO = (DynamicVO) programacaoPlanoProducaoEntity
				.getValueObject();

		BigDecimal alocacaoWorkcenter = SEM_ALOCACAO
				.compareTo(atividade.alocacaoWorkcenter) == 0 ? null
				: atividade.alocacaoWorkcenter;
		BigDecimal categoriaWorkcenter = SEM_ALOCACAO
				.compareTo(atividade.categoriaWorkcenter) == 0 ? null
				: atividade.categoriaWorkcenter;
		BigDecimal workcenter = SEM_ALOCACAO.compareTo(atividade.workcenter) == 0 ? null
				: atividade.workcenter;
		JsonObject atividadeJson = atividade.asJsonObject();

		programacaoPlanoProducaoVO.setProperty("IDAWC", alocacaoWorkcenter);
		programacaoPlanoProducaoVO.setProperty("CODCWC", categoriaWorkcenter);
		programacaoPlanoProducaoVO.setProperty("CODWCP", workcenter);
		programacaoPlanoProducaoVO.setProperty("DHINIPREV", atividade.dataInicio);
		programacaoPlanoProducaoVO.setProperty("DHFINPREV", atividade.dataFim);

		programacaoPlanoProducaoVO.setProperty("JSONPROG",
				atividadeJson.toString());

		// The chart format is replaced with dd/MM/yyyy HH:mm:ss so the stored JSON can be read
		// back by toTimestampFromJson.
		atividadeJson.addProperty("from",
				formatDhTimeZoneFromJson.format(atividade.dataInicio));

		atividadeJson.addProperty("to",
				formatDhTimeZoneFromJson.format(atividade.dataFim));

		programacaoPlanoProducaoVO.setProperty("JSONPROG",
				atividadeJson.toString());

		programacaoPlanoProducaoEntity
				.setValueObject((EntityVO) programacaoPlanoProducaoVO);
	}

	/**
	 * Returns null when JSONPROG is empty or cannot be rebuilt for any reason, such as a bad date
	 * or a missing order, so callers simply skip that activity.
	 */
	private Atividade carregarAtividadeProgramadaFromBD(BigDecimal idiproc,
			BigDecimal idefx) throws Exception {
		Atividade result = null;
		DynamicVO programacaoPlanoProducaoVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("ProgramacaoPlanoProducao",
						new Object[] { idiproc, idefx });

		if (StringUtils.isNotEmpty(programacaoPlanoProducaoVO.asString("JSONPROG"))) {
			try {
				JsonObject tarefaJson = JsonUtils.convertStringToJsonObject(programacaoPlanoProducaoVO.asString("JSONPROG"));
				result = criarAtividadeFromJson(tarefaJson);
			} catch (Exception e) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Searches the activity's category first; the inner search returns null only for a category
	 * without workcenters, and then the first category in list order that has one is used instead.
	 */
	private BigDecimal findProximoWorkcenterDisponivel(
			BigDecimal codigoCategoriaWorkcenter,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {
		CategoriaWorkcenter categoriaWorkcenterAtividade = findCategoriaWorkcenter(
				categoriaWorkcenterLst, codigoCategoriaWorkcenter);

		BigDecimal workcenterDisponivel = findProximoWorkcenterDisponivel(categoriaWorkcenterAtividade);
		if (workcenterDisponivel == null) {
			for (CategoriaWorkcenter categoriaWorkcenter : categoriaWorkcenterLst) {
				workcenterDisponivel = findProximoWorkcenterDisponivel(categoriaWorkcenter);
				if (workcenterDisponivel != null) {
					return workcenterDisponivel;
				}
			}
		}

		return workcenterDisponivel;
	}

	/**
	 * An idle workcenter is returned at once; otherwise the one whose last activity ends earliest
	 * wins, and with equal ends the first by name is kept because the test is strictly before.
	 */
	private BigDecimal findProximoWorkcenterDisponivel(
			CategoriaWorkcenter categoriaWorkcenter) throws Exception {
		Timestamp menorDataFim = null;
		BigDecimal workcenterDisponivel = null;

		for (Workcenter workcenter : categoriaWorkcenter.getListaWorkcenter()) {
			Atividade ultimaAtividadeWorkcenter = workcenter
					.getUltimaAtividade();

			if ((ultimaAtividadeWorkcenter == null)
					|| ultimaAtividadeWorkcenter.indisponibilidade) {
				return workcenter.codigo;
			}

			if (menorDataFim == null) {
				menorDataFim = ultimaAtividadeWorkcenter.dataFim;
				workcenterDisponivel = workcenter.codigo;
			} else {
				if (ultimaAtividadeWorkcenter.dataFim.before(menorDataFim)) {
					menorDataFim = ultimaAtividadeWorkcenter.dataFim;
					workcenterDisponivel = workcenter.codigo;
				}
			}
		}

		return workcenterDisponivel;
	}

	/**
	 * Yields one Dia per calendar day from start to end inclusive, each keeping the start's time
	 * of day; with a start at 08:00 and an end at 07:00 the last day is not included. diaDaSemana
	 * uses Calendar numbering, Sunday 1 to Saturday 7, and is matched against DIASEM.
	 */
	private List<Dia> getDiasSemana(Timestamp dtInicioMps, Timestamp dtFimMps)
			throws Exception {
		List<Dia> result = new ArrayList<Dia>();
		Date dataInicio = new Date(dtInicioMps.getTime());
		Date dataFim = new Date(dtFimMps.getTime());

		Calendar calendario = Calendar.getInstance();
		calendario.setTime(dataInicio);

		Date dt;

		for (dt = dataInicio; dt.compareTo(dataFim) <= 0; dt = calendario
				.getTime()) {
			Dia dia = new Dia();
			dia.data = new Timestamp(dt.getTime());
			dia.diaDaSemana = calendario.get(Calendar.DAY_OF_WEEK);
			result.add(dia);
			calendario.add(Calendar.DATE, 1);
		}

		return result;
	}

	/**
	 * Returns the first match across categories, or null when no category has that code.
	 */
	private Workcenter findWorkcenter(BigDecimal workcenterToFind,
			List<CategoriaWorkcenter> categoriaWorkcenterLst) throws Exception {

		for (CategoriaWorkcenter categoriaWorkcenter : categoriaWorkcenterLst) {
			Workcenter result = categoriaWorkcenter.getWorkcenter(workcenterToFind);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Only the id and product come from the panel; status, priority and activities are filled
	 * later by carregarPropriedadesOrdens.
	 */
	private List<Ordem> getOrdensParaProgramarFromJson(
			JsonArray ordensParaProgramar) throws Exception {
		List<Ordem> ordens = new ArrayList<Ordem>();
		List<JsonObject> ordensParaProgramarJson = JsonUtils
				.getJsonObjectList(ordensParaProgramar);
		for (JsonObject ordenParaProgramarJson : ordensParaProgramarJson) {
			BigDecimal idiproc = JsonUtils.getBigDecimal(ordenParaProgramarJson,
					"IDIPROC");
			ProdutoControle produto = new ProdutoControle(
					JsonUtils.getBigDecimal(ordenParaProgramarJson, "CODPRODPA"),
					JsonUtils.getString(ordenParaProgramarJson, "CONTROLEPA"));
			Ordem ordem = new Ordem(idiproc);
			ordem.produto = produto;
			ordens.add(ordem);
		}
		return ordens;
	}

	/**
	 * Lower PRIORIDADE values are scheduled first; the sort is stable, so ties keep the map order
	 * produced by carregarPropriedadesOrdens.
	 */
	private void ordenarOrdens(List<Ordem> ordens) throws Exception {
		Collections.sort(ordens, new Comparator<Ordem>() {

			@Override
			public int compare(Ordem o1, Ordem o2) {
				return o1.prioridade.compareTo(o2.prioridade);
			}
		});
	}
	
	/**
	 * Flattened list in which each category object is followed by its workcenters tagged with
	 * "categoria"; carregarAtividadesProgramadasPorOrdemFromJson reads this same shape back,
	 * telling categories apart by "children".
	 */
	private JsonArray criarCategoriasWorkcenterAsJsonArray(
			Collection<CategoriaWorkcenter> categoriaWorkcenterLst)
			throws Exception {
		JsonArray result = new JsonArray();

		for (CategoriaWorkcenter categoriaWorkcenter : categoriaWorkcenterLst) {
			result.add(categoriaWorkcenter.asJsonObject());

			for (Workcenter workcenter : categoriaWorkcenter
					.getListaWorkcenter()) {
				JsonObject workcenterJson = workcenter.asJsonObject();
				workcenterJson.addProperty("categoria",
						categoriaWorkcenter.codigo);
				result.add(workcenterJson);
			}
		}

		return result;
	}

	/**
	 * Workcenters are read by name order and grouped by CODCWC; categories are then sorted by
	 * name, and the synthetic category is added after sorting so it is always last.
	 */
	private List<CategoriaWorkcenter> getCategoriasWorkcenter(
			BigDecimal codPlanta, Timestamp dtInicioMps, Timestamp dtFimMps)
			throws Exception {
		Map<BigDecimal, CategoriaWorkcenter> categoriaWorkcenterMap = new LinkedHashMap<BigDecimal, ProgramacaoProducaoHelper.CategoriaWorkcenter>();

		FinderWrapper finderWorkcenter = new FinderWrapper("WorkCenter",
				"this.CODPLP = ? ", new Object[] { codPlanta });
		finderWorkcenter.setOrderBy("this.NOME");

		Collection<DynamicVO> workcenterLst = dwfFacade
				.findByDynamicFinderAsVO(finderWorkcenter);

		// The day list is computed once and shared; criarWorkcenter builds new window objects from
		// it, so each workcenter counts consumed minutes on its own.
		List<Dia> periodoMps = getDiasSemana(dtInicioMps, dtFimMps);

		for (DynamicVO workcenterVO : workcenterLst) {
			BigDecimal codigoCategoria = workcenterVO.asBigDecimal("CODCWC");
			CategoriaWorkcenter categoriaWorkcenter = categoriaWorkcenterMap
					.get(codigoCategoria);

			if (categoriaWorkcenter == null) {
				categoriaWorkcenter = new CategoriaWorkcenter(codigoCategoria,
						workcenterVO.asString("CategoriaWorkCenter.DESCRICAO"));
				categoriaWorkcenterMap.put(categoriaWorkcenter.codigo,
						categoriaWorkcenter);
			}

			Workcenter workcenter = criarWorkcenter(
					workcenterVO.asBigDecimal("CODWCP"),
					workcenterVO.asString("NOME"),
					workcenterVO.asBigDecimal("CODCARGAHOR"), codPlanta,
					periodoMps, categoriaWorkcenter);

			categoriaWorkcenter.addWorkcenter(workcenter);
		}

		List<CategoriaWorkcenter> categoriasWorkcenter = new ArrayList<CategoriaWorkcenter>(
				categoriaWorkcenterMap.values());
		Collections.sort(categoriasWorkcenter,
				new Comparator<CategoriaWorkcenter>() {

					public int compare(CategoriaWorkcenter c1,
							CategoriaWorkcenter c2) {
						return c1.name.compareTo(c2.name);
					}
				});

		adicionarCategoriaWorkcenterSemAlocacao(codPlanta,
				categoriasWorkcenter, periodoMps);
		return categoriasWorkcenter;
	}

	/**
	 * With a null schedule code criarWorkcenter uses the plant's schedule, and unavailability is
	 * searched with CODWCP equal to SEM_ALOCACAO.
	 */
	private void adicionarCategoriaWorkcenterSemAlocacao(BigDecimal codPlanta,
			List<CategoriaWorkcenter> categoriasWorkcenter,
			List<Dia> periodoMps) throws Exception {

		CategoriaWorkcenter categoriaWorkcenterSemAlocacao = new CategoriaWorkcenter(
				SEM_ALOCACAO, "SEM CATEGORIA");
		Workcenter workcenterSemAlocacao = criarWorkcenter(SEM_ALOCACAO,
				"SEM ALOCAÇÃO", null, codPlanta, periodoMps,
				categoriaWorkcenterSemAlocacao);
		categoriaWorkcenterSemAlocacao.addWorkcenter(workcenterSemAlocacao);
		categoriasWorkcenter.add(categoriaWorkcenterSemAlocacao);
	}

	/**
	 * A map keyed by idiproc is shared with the recursive loaders, so each sub-order is loaded
	 * once and added to the run. The list is then replaced by the map values, which adds those
	 * sub-orders, keeps one order per idiproc and follows HashMap order.
	 */
	private void carregarPropriedadesOrdens(Collection<Ordem> ordens,
			BigDecimal codPlanta) throws Exception {
		Map<BigDecimal, Ordem> ordensMap = listToMapOrdem(ordens);

		for (Ordem ordem : ordens) {
			carregarPropriedadesOrdem(ordensMap, ordem, codPlanta);
		}

		ordens.clear();
		ordens.addAll(ordensMap.values());
	}

	/**
	 * Status must be set before vincularAtividadesOrdem chooses between building new activities
	 * and reading stored ones, and idProcessoProdutivo is needed by the sub-order queries and the
	 * ProdutoAcabado lookup.
	 */
	private void carregarPropriedadesOrdem(Map<BigDecimal, Ordem> ordensMap,
			Ordem ordem, BigDecimal codPlanta) throws Exception {
		DynamicVO ordemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoInstanciaProcesso", new Object[] { ordem.idiproc });

		DynamicVO produtoAcabadoAProduzirVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("ProdutoAcabadoAProduzir",
						new Object[] { ordem.idiproc, ordem.produto.getCodProd(),
								ordem.produto.getControleOrEmpty() });

		ordem.numps = ordemVO.asBigDecimal("NUMPS");

		String statusOp = ordemVO.asString("STATUSPROC");
		if ((ordensParaReprogramar != null)
				&& ordensParaReprogramar.contains(ordem.idiproc)) {
			statusOp = "AP";
		}
		
		ordem.setStatus(statusOp);

		ordem.prioridade = ordemVO.asInt("PRIORIDADE");
		ordem.idProcessoProdutivo = ordemVO.asBigDecimal("IDPROC");
		ordem.tamanhoLote = produtoAcabadoAProduzirVO
				.asBigDecimal("QTDPRODUZIR");
		ordem.descrProduto = produtoAcabadoAProduzirVO
				.asString("Produto.DESCRPROD");

		DynamicVO produtoAcabadoVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO(
						"ProdutoAcabado",
						new Object[] { ordem.idProcessoProdutivo,
								ordem.produto.getCodProd(),
								ordem.produto.getControleOrEmpty() });

		// A zero or missing standard lot size is treated as 1 when the activity time is
		// calculated.
		ordem.tamanhoLotePadrao = produtoAcabadoVO.asBigDecimalOrZero(
				"TAMLOTEPAD").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE
				: produtoAcabadoVO.asBigDecimalOrZero("TAMLOTEPAD");

		DynamicVO processoProdutivoVO = (DynamicVO) dwfFacade
				.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
						new Object[] { ordem.idProcessoProdutivo });
		ordem.codigoProcessoProdutivo = processoProdutivoVO
				.asBigDecimal("CODPRC");
		ordem.descricaoProcessoProdutivo = processoProdutivoVO
				.asString("DESCRABREV");
		ordem.versaoProcessoProdutivo = processoProdutivoVO
				.asBigDecimal("VERSAO");

		// Carrega a lista de PIs(Ordens filhas do Kit Virtual)
		carregarListaPIsOrdem(ordensMap, ordem, codPlanta);

		// Obtem a lista de todas as atividades desta ordem
		vincularAtividadesOrdem(ordensMap, ordem, codPlanta);
	}

	/**
	 * Each row links a sub-order to the order; unknown sub-orders are created and fully loaded,
	 * including their own sub-orders, before being put in the shared map.
	 */
	private void carregarListaPIsOrdem(Map<BigDecimal, Ordem> ordensMap,
			Ordem ordem, BigDecimal codPlanta) throws Exception {

		NativeSql queBuscaPIsOrdem = new NativeSql(jdbc);

		try {
			queBuscaPIsOrdem = new NativeSql(jdbc);
			queBuscaPIsOrdem.loadSql(getClass(),
					"ProgramacaoProducaoHelper_queBuscaPIsOrdem.sql");
			queBuscaPIsOrdem.setNamedParameter("IDIPROCPA", ordem.idiproc);
			queBuscaPIsOrdem.setNamedParameter("CODPRODPA",
					ordem.produto.getCodProd());
			queBuscaPIsOrdem.setNamedParameter("CONTROLEPA",
					ordem.produto.getControleOrEmpty());
			queBuscaPIsOrdem.setNamedParameter("IDPROCPA",
					ordem.idProcessoProdutivo);
			ResultSet rset = queBuscaPIsOrdem.executeQuery();
			
			while (rset.next()) {
				
				PI pi = new PI();
				// Only 'S' in AGUARDARSUBOP makes the parent wait for this sub-order in
				// programarOrdem.
				pi.aguardarSubOrdem = "S".equals(rset.getString("AGUARDARSUBOP"));
				
				BigDecimal idiprocPi = rset.getBigDecimal("IDIPROCPI");
				Ordem ordemPI = ordensMap.get(idiprocPi);

				if (ordemPI == null) {
					ordemPI = new Ordem(idiprocPi);
					ordemPI.produto = new ProdutoControle(rset.getBigDecimal("CODPRODPI"), rset.getString("CONTROLEPI"));
					carregarPropriedadesOrdem(ordensMap, ordemPI, codPlanta);
					ordensMap.put(idiprocPi, ordemPI);
				}
				
				pi.ordem = ordemPI;
				
				ordem.addPI(pi);
			}
			rset.close();

		} finally {
			NativeSql.releaseResources(queBuscaPIsOrdem);
		}
	}

	/**
	 * Orders in AP get activities built from the process with a fresh random colour, resolved
	 * allocations, chain links and dependency ids. Other orders rebuild their stored activities
	 * from JSONPROG, and the order takes the colour of the first one read, or null when none was
	 * read.
	 */
	private void vincularAtividadesOrdem(Map<BigDecimal, Ordem> ordensMap,
			Ordem ordem, BigDecimal codPlanta) throws Exception {
		if ("AP".equals(ordem.status)) {
			
			NativeSql queBuscaAtividadesProcesso = new NativeSql(jdbc);
			
			try {
				queBuscaAtividadesProcesso.loadSql(getClass(),
						"ProgramacaoProducaoHelper_queBuscaAtividadesProcesso.sql");
				queBuscaAtividadesProcesso.setNamedParameter("IDIPROC", ordem.idiproc);
				ResultSet rset = queBuscaAtividadesProcesso.executeQuery();
				
				Atividade atividadeAnterior = null;
				
				ordem.cor = getProximaCorDisponivel();

				// Percorre todas as atividades de todos os processos produtivos, existentes
				// para este produto acabado.
				while (rset.next()) {
					Atividade atividade = new Atividade();
					atividade.numps = ordem.numps;
					atividade.idefx = rset.getBigDecimal("IDEFX");
					atividade.idiproc = rset.getBigDecimal("IDIPROC");
					atividade.descricao = rset.getString("DESCRICAO");
					atividade.statusOrdem = ordem.status;
					// Stays SEM_ALOCACAO when the process has no allocation or a lookup below
					// finds no row.
					atividade.alocacaoWorkcenter = SEM_ALOCACAO;
					atividade.produto = ordem.produto;
					atividade.descrProduto = ordem.descrProduto;

					// Caso tenha sido informado o tempo por atividade, este devera ser carregado.
					if (rset.getDouble("TEMPOATIVIDADE") > 0) {
						atividade.tempoAtividadeInfo = new CalculadorTempoAtividadeUtils.TempoAtividadeInfo(
								rset.getBigDecimal("TEMPOATIVIDADE"), rset.getString("UNTEMPO"),
								rset.getString("TIPOTEMPO"));
					}

					// Verifica se no cadastro do processo esta vinculado uma Alocacao
					// Workcenter
					if (rset.getBigDecimal("IDAWC_ATV") != null) {
						try {

							DynamicVO alocacaoWorkCenterProcessoVO = (DynamicVO) dwfFacade
									.findEntityByPrimaryKeyAsVO(
											"AlocacaoWorkCenterProcesso",
											new Object[] { rset.getBigDecimal("IDPROC"), rset.getBigDecimal("IDAWC_ATV") });

							String tipoAlocacaoWorkcenter = alocacaoWorkCenterProcessoVO
									.asString("TIPALOCACAO");
							BigDecimal workcenter = null;

							// Type E fixes the workcenter, and type P uses the category's default
							// workcenter; any other type leaves the workcenter null so
							// programarOrdem picks the next free one in the category.
							if (tipoAlocacaoWorkcenter.equals(TipoAlocacaoWorkcenter.ESPECIFICO)) {
								workcenter = alocacaoWorkCenterProcessoVO.asBigDecimal("CODWCP");
							} else if (tipoAlocacaoWorkcenter.equals(TipoAlocacaoWorkcenter.USAR_PADRAO_CATEGORIA)
									&& (alocacaoWorkCenterProcessoVO.asBigDecimal("CODCWC") != null)) {
								DynamicVO categoriaWorkcenterVO = (DynamicVO) dwfFacade
										.findEntityByPrimaryKeyAsVO(
												"CategoriaWorkCenter",
												new Object[] { alocacaoWorkCenterProcessoVO
														.asBigDecimal("CODCWC") });
								workcenter = categoriaWorkcenterVO.asBigDecimal("CODWCPPADRAO");
							}

							if (workcenter != null) {
								DynamicVO workcenterVO = (DynamicVO) dwfFacade
										.findEntityByPrimaryKeyAsVO(
												"WorkCenter",
												new Object[] { workcenter });

								// A workcenter from another plant stops the whole run with a plain
								// Exception, which the FinderException catch below does not take.
								if ((workcenterVO.asBigDecimal("CODPLP") != null)
										&& (workcenterVO.asBigDecimal("CODPLP")
												.compareTo(codPlanta) != 0)) {
									throw new Exception("O Centro de Trabalho "
											+ workcenterVO.asString("NOME")
											+ " não pertence a Planta de Manufatura "
											+ codPlanta
											+ " configurada para o MPS " + numps);
								}
							}

							// These assignments come after every lookup, so a missing row leaves
							// the activity fully on the SEM_ALOCACAO defaults and never
							// half-filled.
							atividade.categoriaWorkcenter = alocacaoWorkCenterProcessoVO
									.asBigDecimal("CODCWC");
							atividade.tipoAlocacaoWorkcenter = tipoAlocacaoWorkcenter;
							atividade.alocacaoWorkcenter = rset.getBigDecimal("IDAWC_ATV");
							atividade.workcenter = workcenter;
						} catch (FinderException ignored) {
						}
					}

					atividade.cor = ordem.cor;
					atividade.seqExecucao = rset.getInt("SEQEXECUCAO");
					atividade.id = montaChaveAtividade(atividade.idiproc, atividade.idefx);

					ordem.addAtividade(atividade);
					
					// Carrega a lista de pis(Ordens filhas vinculadas ao KitVirtual)
					// setando elas para serem carregadas em forma de Dependencia com as Atividades desta lista
					carregarListaPIsAtividade(ordensMap, ordem, codPlanta, atividade);
					
					// Activities are chained in query row order; inicial() relies on seqExecucao
					// being 1 for the first one.
					if (atividadeAnterior == null) {
						atividadeAnterior = atividade;
					} else {
						atividadeAnterior.proximaAtividade = atividade;
						atividade.atividadeAnterior = atividadeAnterior;

						// Apenas geraremos a dependencia entre as atividades sem nenhuma ordem PI vinculadas a elas
						// pois estas devem ser tratadas de forma diferente
						if (atividadeAnterior.getListaPI().isEmpty()) {
							atividadeAnterior.addTo(atividade);
							atividade.addFrom(atividadeAnterior);
						}

						atividadeAnterior = atividade;
					}
				}
				rset.close();

			} finally {
				NativeSql.releaseResources(queBuscaAtividadesProcesso);
			}

		} else {
			NativeSql queBuscaAtividadesProgramadas = new NativeSql(jdbc);
			
			try {
				queBuscaAtividadesProgramadas
						.loadSql(getClass(),
								"ProgramacaoProducaoHelper_queBuscaAtividadesProgramadas.sql");
				queBuscaAtividadesProgramadas.setNamedParameter("IDIPROC",
						ordem.idiproc);
				ResultSet rset = queBuscaAtividadesProgramadas.executeQuery();
				String corProgramada = null;

				// Percorre as atividades já programadas para esta Ordem de Producao
				// Informadas pelo BD
				while (rset.next()) {
					Atividade atividade = carregarAtividadeProgramadaFromBD(
							rset.getBigDecimal("IDIPROC"),
							rset.getBigDecimal("IDEFX"));

					// Rows without readable JSONPROG are skipped, so an order may end with fewer
					// activities or none.
					if (atividade == null) {
						continue;
					}
					
					atividade.statusOrdem = ordem.status;

					ordem.addAtividade(atividade);

					if (corProgramada == null) {
						corProgramada = atividade.cor;
					}
				}
				
				ordem.cor = corProgramada;
				rset.close();
			} finally {
				NativeSql.releaseResources(queBuscaAtividadesProgramadas);
			}
		}
	}

	/**
	 * Same linking as carregarListaPIsOrdem, but for one activity of the parent process, and
	 * aguardarSubOrdem stays false.
	 */
	private void carregarListaPIsAtividade(Map<BigDecimal, Ordem> ordensMap,
			Ordem ordem, BigDecimal codPlanta, Atividade atividade) throws Exception {

		NativeSql queBuscaPIsAtividade = new NativeSql(jdbc);

		try {
			queBuscaPIsAtividade = new NativeSql(jdbc);
			queBuscaPIsAtividade.loadSql(getClass(), "ProgramacaoProducaoHelper_queBuscaPIsAtividade.sql");
			
			queBuscaPIsAtividade.setNamedParameter("IDPROCPA", ordem.idProcessoProdutivo);
			queBuscaPIsAtividade.setNamedParameter("IDEFXORIG", atividade.idefx);
			queBuscaPIsAtividade.setNamedParameter("IDIPROCPA", ordem.idiproc);
			
			ResultSet rset = queBuscaPIsAtividade.executeQuery();
			
			//Percorre todas as subordens(PI) vinculadas a Atividade que esta sendo percorrida
			while (rset.next()) {
				
				PI pi = new PI();
				
				BigDecimal idiprocPi = rset.getBigDecimal("IDIPROCPI");
				
				Ordem ordemPI = ordensMap.get(idiprocPi);

				if (ordemPI == null) {
					ordemPI = new Ordem(idiprocPi);
					ordemPI.produto = new ProdutoControle(rset.getBigDecimal("CODPRODPI"), rset.getString("CONTROLEPI"));
					carregarPropriedadesOrdem(ordensMap, ordemPI, codPlanta);
					ordensMap.put(idiprocPi, ordemPI);
				}
				
				pi.ordem = ordemPI;
				
				atividade.addPI(pi);
			}
			rset.close();

		} finally {
			NativeSql.releaseResources(queBuscaPIsAtividade);
		}
	}
	
	/**
	 * The workcenter's schedule falls back to the plant's; each schedule row for a plan day's
	 * weekday becomes one dated window, so a day with a break has two windows in ENTRADA order.
	 * Without any schedule the workcenter has no windows and addAtividade never places work there.
	 * Pending unavailability periods are added as blocking activities.
	 */
	private Workcenter criarWorkcenter(BigDecimal codigoWorkcenter,
			String descrWorkcenter, BigDecimal cargaHorariaWorkcenter,
			BigDecimal codPlanta, List<Dia> periodoMps,
			CategoriaWorkcenter categoriaWorkcenter) throws Exception {
		Workcenter workcenter = new Workcenter(codigoWorkcenter,
				descrWorkcenter, categoriaWorkcenter);
		BigDecimal codigoCargaHoraria = cargaHorariaWorkcenter;

		if (codigoCargaHoraria == null) {
			DynamicVO plantaManufaturaVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("PlantaManufatura",
							new Object[] { codPlanta });
			codigoCargaHoraria = plantaManufaturaVO
					.asBigDecimal("CODCARGAHOR");
		}

		CargaHoraria cargaHoraria = null;

		if (codigoCargaHoraria != null) {
			cargaHoraria = cargaHorariaMap.get(codigoCargaHoraria);

			if (cargaHoraria == null) {
				FinderWrapper finder = new FinderWrapper("CargaHoraria",
						"this.CODCARGAHOR = ?",
						new Object[] { codigoCargaHoraria });
				finder.setOrderBy("this.DIASEM, this.ENTRADA");
				Collection<DynamicVO> cargaHorariaVOLst = dwfFacade
						.findByDynamicFinderAsVO(finder);
				cargaHoraria = new CargaHoraria();
				for (DynamicVO cargaHorariaVO : cargaHorariaVOLst) {
					cargaHoraria.addVO(cargaHorariaVO);
				}
				cargaHorariaMap.put(codigoCargaHoraria, cargaHoraria);
			}

			workcenter.codigoCargaHoraria = codigoCargaHoraria;
		}

		List<DynamicVO> cargaHorariaWorkcenterLst;

		for (Dia dia : periodoMps) {
			cargaHorariaWorkcenterLst = cargaHoraria != null ? cargaHoraria
					.getVO(Integer.valueOf(dia.diaDaSemana)) : null;
			if ((cargaHorariaWorkcenterLst != null)
					&& !cargaHorariaWorkcenterLst.isEmpty()) {
				for (DynamicVO cargaHorariaVO : cargaHorariaWorkcenterLst) {
					// A null ENTRADA starts the window at 00:00:00 and a null SAIDA ends it at
					// 23:59:59 of the same date.
					Timestamp dataInicioCalc = criarDataHora(
							dia.data,
							cargaHorariaVO.asBigDecimal("ENTRADA") != null ? cargaHorariaVO
									.asBigDecimal("ENTRADA") : BigDecimal
									.valueOf(0));

					Timestamp dataFimCalc = criarDataHora(
							dia.data,
							cargaHorariaVO.asBigDecimal("SAIDA") != null ? cargaHorariaVO
									.asBigDecimal("SAIDA") : BigDecimal
									.valueOf(235959));

					// The window's balance is its length in minutes, e.g. 08:00 to 12:00 gives
					// 240.
					Dia newDia = new Dia(dia.data, dia.diaDaSemana,
							dataInicioCalc, dataFimCalc);

					workcenter.addDiaSemana(newDia);
				}
			}
		}

		FinderWrapper finderIndisponibilidade = new FinderWrapper(
				"IndisponibilidadeWorkCenter",
				"this.CODWCP = ? AND this.SITUACAO = 'P'",
				new Object[] { codigoWorkcenter });

		finderIndisponibilidade.setOrderBy("this.DHINCIAL");

		Collection<DynamicVO> indisponibilidadeVOLst = dwfFacade
				.findByDynamicFinderAsVO(finderIndisponibilidade);

		for (DynamicVO indisponibilidadeVO : indisponibilidadeVOLst) {
			Timestamp dataInicioIndisponibilidade = indisponibilidadeVO
					.asTimestamp("DHINCIAL");
			Timestamp dataFimIndisponibilidade = indisponibilidadeVO
					.asTimestamp("DHFINAL");

			// Unavailability counts as bound work, so calcularSaldoCargaHoraria consumes its
			// overlap with windows, while getUltimaAtividade ignores it; every one of them has id
			// "0-0".
			Atividade atividadeIndisponibilidade = new Atividade();
			atividadeIndisponibilidade.numps = BigDecimal.ZERO;
			atividadeIndisponibilidade.idiproc = BigDecimal.ZERO;
			atividadeIndisponibilidade.idefx = BigDecimal.ZERO;
			atividadeIndisponibilidade.descricao = "Indisponibilidade";
			atividadeIndisponibilidade.dataInicio = dataInicioIndisponibilidade;
			atividadeIndisponibilidade.dataFim = dataFimIndisponibilidade;
			atividadeIndisponibilidade.indisponibilidade = true;
			atividadeIndisponibilidade.id = montaChaveAtividade(
					atividadeIndisponibilidade.idiproc,
					atividadeIndisponibilidade.idefx);
			workcenter.addAtividade(atividadeIndisponibilidade);
		}

		return workcenter;
	}

	/**
	 * Holds workcenters keyed by code; getListaWorkcenter returns a fresh name-sorted list on each
	 * call.
	 */
	private class CategoriaWorkcenter {
		BigDecimal codigo;
		String name;

		Map<BigDecimal, Workcenter> workcenterLst;

		CategoriaWorkcenter(BigDecimal codigo, String name) {
			this.codigo = codigo;
			this.name = name;
			this.workcenterLst = new HashMap<BigDecimal, Workcenter>();
		}

		Collection<Workcenter> getListaWorkcenter() {
			List<Workcenter> listaWorkcenterOrdenada = new ArrayList<Workcenter>(
					workcenterLst.values());

			Collections.sort(listaWorkcenterOrdenada, new Comparator<Workcenter>() {

				@Override
				public int compare(Workcenter w1, Workcenter w2) {
					return w1.name.compareTo(w2.name);
				}
			});

			return listaWorkcenterOrdenada;
		}

		void addWorkcenter(Workcenter workcenter) {
			workcenterLst.put(workcenter.codigo, workcenter);
		}
		
		/*
		 * Retorna a Categoria no formato JSON com a respectiva
		 * Lista de Workcenters
		 */
		JsonObject asJsonObject() {
			JsonObject result = new JsonObject();
			result.addProperty("codigo", codigo);
			// Names longer than 25 characters are cut to their first 26.
			result.addProperty("name", (name.length() > 25) ? name.substring(0,
					26) : name);
			JsonArray workcenterLst = new JsonArray();

			for (Workcenter workcenter : getListaWorkcenter()) {
				workcenterLst.add(new JsonPrimitive(workcenter.name));
			}

			result.add("children", workcenterLst);

			return result;
		}

		Workcenter getWorkcenter(BigDecimal workcenterToFind) {
			return workcenterLst.get(workcenterToFind);
		}
	}

	
	/**
	 * Keeps a workcenter's dated windows, with their consumed minutes, and every activity placed
	 * on it: bound, unavailability and newly scheduled.
	 */
	private class Workcenter {

		BigDecimal codigo;
		String name;
		List<Dia> diasSemana;
		List<Atividade> atividades;
		CategoriaWorkcenter categoriaWorkcenter;
		BigDecimal codigoCargaHoraria;

		Workcenter(BigDecimal codigo, String name,
				CategoriaWorkcenter categoriaWorkcenter) {
			this.codigo = codigo;
			this.name = name;
			this.categoriaWorkcenter = categoriaWorkcenter;
			this.diasSemana = new ArrayList<Dia>();
			this.atividades = new ArrayList<Atividade>();
		}
		
		/**
		 * Stamping the codes is what, together with both dates, makes programada() true.
		 */
		void addAtividade(Atividade atividade) {
			atividade.categoriaWorkcenter = categoriaWorkcenter.codigo;
			atividade.workcenter = codigo;
			atividades.add(atividade);
		}
		
		/**
		 * Returns the activity with the latest dataFim that is not unavailability, or null; every
		 * activity here must have a dataFim for the sort.
		 */
		Atividade getUltimaAtividade() {
			if (atividades.isEmpty())
				return null;
			List<Atividade> atividadesOrdenadas = new ArrayList<Atividade>(
					atividades);
			Collections.sort(atividadesOrdenadas, new Comparator<Atividade>() {
				@Override
				public int compare(Atividade a1, Atividade a2) {
					return a1.dataFim.compareTo(a2.dataFim);
				}
			});
			
			for (int indice = atividadesOrdenadas.size() - 1; indice >= 0; indice--) {
				Atividade atividadeAtual = atividadesOrdenadas.get(indice);
				if (atividadeAtual.indisponibilidade == false) {
					return atividadeAtual;
				}
			}

			return null;
		}

		JsonObject asJsonObject() throws Exception {
			JsonObject result = new JsonObject();
			result.addProperty("codigo", codigo);
			result.addProperty("name", (name.length() > 25) ? name.substring(0,
					26) : name);
			JsonArray tarefasWorkcenter = new JsonArray();
			for (Atividade atividade : atividades) {
				tarefasWorkcenter.add(atividade.asJsonObject());
			}
			result.addProperty("cargaHoraria",
					StringUtils.getNullAsEmpty(codigoCargaHoraria));
			result.add("tasks", tarefasWorkcenter);
			return result;
		}
		
		void addDiaSemana(Dia diaSemana) {
			diasSemana.add(diaSemana);
		}
		
		List<Dia> getDiasSemana() {
			return diasSemana;
		}


		/**
		 * Places the activity at the earliest free minutes, starting from a reference activity and
		 * spilling over later windows until its full time is used. The reference is the given one,
		 * or else the previous activity in the chain; this workcenter's own last activity replaces
		 * it when that ends at or after it. An unscheduled reference is dropped, and dates are set
		 * only when the time fits before the windows run out.
		 */
		void addAtividade(Atividade atividade,
				Atividade ultimaAtividadeProgramada, Ordem ordem,
				List<CategoriaWorkcenter> categoriaWorkcenterLst)
				throws Exception {
			// No windows means no capacity, so the activity stays unscheduled and programarOrdem
			// reports it.
			if (getDiasSemana().isEmpty()) {
				return;
			}

			// Captura o tempo total da atividade atual, em minutos
			BigDecimal tempoAtividadeMinutos = CalculadorTempoAtividadeUtils
					.getTempoAtividadePorProduto(ordem.produto.getCodProd(),
							ordem.produto.getControleOrEmpty(), atividade.idefx,
							codigo, ordem.tamanhoLote, ordem.tamanhoLotePadrao);

			// Seta o tempo total desta atividade
			atividade.tempoAtividade = tempoAtividadeMinutos;

			// A atividade só é programada quando o tempo total for maior que 0
			if (tempoAtividadeMinutos.doubleValue() > 0) {
				BigDecimal saldoAtividade = tempoAtividadeMinutos;

				Iterator<Dia> diaSemanaIte = getDiasSemana().iterator();

				// Define em qual atividade se basear para definir a data inicial
				Atividade ultimaAtividade = ultimaAtividadeProgramada;

				// Caso a atual não exista, procura-se a anterior do grafico para definir a
				// continuacia.
				if (ultimaAtividade == null) {
					ultimaAtividade = atividade.atividadeAnterior;
				}

				// Verificamos se esta ultima atividade obtida é maior que a ultima atividade
				// do workcenter atual a fim de regularizar as datas agendas dentro do grafico,
				// ja que são as mesma respectivamente.
				if (ultimaAtividade != null) {
					Atividade UltimaAtividadeWorkcenterAtual = getUltimaAtividade();
					if ((UltimaAtividadeWorkcenterAtual != null)
							&& UltimaAtividadeWorkcenterAtual.dataFim
									.compareTo(ultimaAtividade.dataFim) >= 0) {
						ultimaAtividade = UltimaAtividadeWorkcenterAtual;
					}
				}

				// Sem atividade de referencia, usa a ultima atividade do proprio workcenter
				if (ultimaAtividade == null) {
					ultimaAtividade = getUltimaAtividade();
				} else if (!ultimaAtividade.programada()) {
					// Caso a ultima atividade não tenha sido programada, esta atualiza não pode ser
					// baseada nesta atividade
					ultimaAtividade = null;
				}

				Timestamp dataInicioAtividade = null;
				Timestamp dataFimAtividade = null;

				// Se encontrarmos uma ultimaAtividade, quer dizer que esta atividade 
				// sera programada dependendo da mesma
				if (ultimaAtividade != null) {
					Dia dia = null;
					BigDecimal saldoIntervalo = null;
					boolean intervaloEncontrado = false;
					
					// Seta a data inicial da atividade da mesma dependendo da data final da ultima
					dataInicioAtividade = ultimaAtividade.dataFim;

					// Percorre cada dia
					while (diaSemanaIte.hasNext()) {
						dia = diaSemanaIte.next();
						
						// Verifica se a ultima atividade ocorre antes do intervalo
						// existente na lista de dias, caso sim, iremos continuar
						// procurando um intervalo valido onde ja tenha ocorrido a 
						// ultima atividade
						if (dia.data.compareTo(TimeUtils.clearTime(ultimaAtividade.dataFim)) < 0) {
							continue;
						}
						
						saldoIntervalo = dia.getSaldo();

						// Verifica se este dia ja não atingiu seu limite de carga horaria 
						if (saldoIntervalo.doubleValue() <= 0) {
							continue;
						}
						
						// Seta a data inicial do dia, pois este intervalo(se diferente de 0)
						// esta valido, e estando mais proximo da data final da ultimaAtividade
						dataInicioAtividade = dia.dataInicio;

						// Procura obter uma interseção entre o intervando da ultima atividade e do dia
						Dia diaIntersecao = intersecao(ultimaAtividade.dataInicio,
								ultimaAtividade.dataFim, dia.dataInicio,
								dia.dataFim);

						// Se tiver intersecao
						if (diaIntersecao != null) {
							// caso não se enqanda neste intervalo, procura o proximo intervalo dentro deste
							// mesmo dia
							if (ultimaAtividade.dataFim.compareTo(dia.dataFim) > 0) {
								continue;
							}

							// Se não se enquadrou no caso acima, significa que esta ultima atividade
							// termina dentro do proprio intervalo do dia em questão

							// Procura verificar o saldo real, ou seja, a diferença entre o fim 
							// da ultima atividade e a data final deste dia para que seja possivel
							// preencher este espaço de tempo
							saldoIntervalo = diferencaMinutos(
									ultimaAtividade.dataFim, dia.dataFim);
							dataInicioAtividade = ultimaAtividade.dataFim;
						} else if (ultimaAtividade.dataFim.compareTo(dia.dataFim) >= 0) {
							continue;
						}

						// Chegamos aqui com a confirmação de uma possivel data de inicio para
						// a atividade atual, sendo ela, preferencialmente a menor data final da 
						// respectiva ultima

						// Verificamos se o saldo do dia já foi todo utilizado
						if (saldoIntervalo.doubleValue() <= 0) {
							continue;
						}

						intervaloEncontrado = true;
						break;
					}

					// Verificamos se este intervalo/intersecao existente sobrecarregaira
					// o workcenter utilizando isto como parametro para definir a data final
					// da atividade atual
					if (intervaloEncontrado) {
						// If the first slot holds the whole time the end is set here; otherwise
						// the slot is used up and the rest carries on to the next windows.
						if (saldoIntervalo.doubleValue() >= saldoAtividade.doubleValue()) {
							dataFimAtividade = adicionaMinutos(dataInicioAtividade, saldoAtividade);
							dia.addMinutosConsumidos(saldoAtividade);
							saldoAtividade = BigDecimal.ZERO;
						} else {
							saldoAtividade = saldoAtividade.subtract(saldoIntervalo);
							dia.addMinutosConsumidos(saldoIntervalo);
						}
					}
					
				} else {
					// With no reference the first window with minutes left is used, or the last
					// window when none has any, starting at the window's start time.
					Dia dia = diaSemanaIte.next();
					while ((dia.getSaldo().doubleValue() <= 0) && diaSemanaIte.hasNext()) {
						dia = diaSemanaIte.next();
					}
					dataInicioAtividade = dia.dataInicio;
					BigDecimal saldoIntervalo = dia.getSaldo();

					if (saldoIntervalo.doubleValue() >= saldoAtividade.doubleValue()) {
						dataFimAtividade = adicionaMinutos(dataInicioAtividade,
								saldoAtividade);
						dia.addMinutosConsumidos(saldoAtividade);
						saldoAtividade = BigDecimal.ZERO;
					} else {
						saldoAtividade = saldoAtividade.subtract(saldoIntervalo);
						dia.addMinutosConsumidos(saldoIntervalo);
					}
				}

				// Spills the remaining minutes over later windows; with 300 minutes started at
				// 08:00 in 08:00–12:00, 60 remain and a 13:00–17:00 window ends it at 14:00.
				while ((saldoAtividade.doubleValue() > 0) && diaSemanaIte.hasNext()) {
					Dia dia = diaSemanaIte.next();
					BigDecimal saldoIntervalo = dia.getSaldo();

					if (saldoIntervalo.doubleValue() <= 0) {
						continue;
					}

					if (saldoIntervalo.doubleValue() >= saldoAtividade.doubleValue()) {
						dataFimAtividade = adicionaMinutos(dia.dataInicio, saldoAtividade);
						dia.addMinutosConsumidos(saldoAtividade);
						saldoAtividade = BigDecimal.ZERO;
						continue;
					}

					saldoAtividade = saldoAtividade.subtract(saldoIntervalo);
					dia.addMinutosConsumidos(saldoIntervalo);
				}

				// The end date is set only once all minutes fit, so running out of windows leaves
				// the activity unscheduled.
				if ((dataInicioAtividade != null) && (dataFimAtividade != null)) {
					atividade.dataInicio = dataInicioAtividade;
					atividade.dataFim = dataFimAtividade;
					addAtividade(atividade);
				}
			}
		}
		
		/**
		 * For each bound activity, every window on a date from its start to its end has the
		 * overlap counted as consumed; an activity from 10:00 to 14:00 consumes 120 minutes of
		 * 08:00–12:00 and 60 of 13:00–17:00.
		 */
		private void calcularSaldoCargaHoraria() throws Exception {

			if (atividades.isEmpty()) {
				return;
			}

			List<Atividade> atividadesOrdenadas = new ArrayList<Atividade>(atividades);
			
			Collections.sort(atividadesOrdenadas, new Comparator<Atividade>() {
				@Override
				public int compare(Atividade a1, Atividade a2) {
					return a1.dataFim.compareTo(a2.dataFim);
				}
			});
			
			for (Atividade atividade : atividadesOrdenadas) {
				Timestamp dtIni = TimeUtils.clearTime(atividade.dataInicio);
				Timestamp dtFim = TimeUtils.clearTime(atividade.dataFim);
				
				for (Dia dia : getDiasSemana()) {
					if (dia.data.compareTo(dtIni) >= 0 && dia.data.compareTo(dtFim) <= 0) {
						Dia diaIntersecao = intersecao(atividade.dataInicio, atividade.dataFim, dia.dataInicio, dia.dataFim);
						if (diaIntersecao != null) {
							BigDecimal saldoIntervalo = diaIntersecao.getSaldo();
							dia.addMinutosConsumidos(saldoIntervalo);
						} 
					}
				}
			}
		}
		
		/**
		 * Clearing the codes makes programada() false; removal matches by id.
		 */
		void removerAtividade(Atividade atividade) {
			atividade.categoriaWorkcenter = null;
			atividade.workcenter = null;
			atividades.remove(atividade);
		}
	}

	/**
	 * Returns the overlap of two periods as a Dia whose balance is the overlap in minutes, or
	 * null. Periods that only touch do not overlap: 08:00–12:00 and 12:00–13:00 give null. A
	 * zero-length period counts only when strictly inside the other.
	 */
	private Dia intersecao(Timestamp inicio, Timestamp fim, Timestamp outroInicio, Timestamp outroFim) {

		boolean isZeroLength = inicio.equals(fim);
		boolean isOtherZeroLength = outroInicio.equals(outroFim);

		// Handle zero-length segments
		if (isZeroLength) {
			Timestamp point = inicio;
			if (point.equals(outroInicio) || point.equals(outroFim)) {
				return null;
			}
			if (point.after(outroInicio) && point.before(outroFim)) {
				return new Dia(inicio, fim);
			}
		} else if (isOtherZeroLength) {
			Timestamp point = outroInicio;
			if (point.equals(inicio) || point.equals(fim)) {
				return null;
			}
			if (point.after(inicio) && point.before(fim)) {
				return new Dia(outroInicio, outroFim);
			}
		}

		if ((inicio.compareTo(outroInicio) <= 0)
				&& outroInicio.before(fim) && fim.before(outroFim)) {
			return new Dia(outroInicio, fim);
		} else if ((outroInicio.before(inicio))
				&& (inicio.before(outroFim) && outroFim.compareTo(fim) <= 0)) {
			return new Dia(inicio, outroFim);
		} else if ((outroInicio.before(inicio))
				&& (inicio.compareTo(fim) <= 0) && fim.before(outroFim)) {
			return new Dia(inicio, fim);
		} else if ((inicio.compareTo(outroInicio) <= 0) && (outroInicio.compareTo(outroFim) <= 0) 
				&& (outroFim.compareTo(fim) <= 0)) {
			return new Dia(outroInicio, outroFim);
		}
		return null;
	}

	private Timestamp criarDataHora(Timestamp data, BigDecimal hora)
			throws Exception {
		// Formata a hora de, por exemplo, 080000 para 08:00:00
		String horaAjustada = StringUtils.padr(hora, 6, '0');
		Timestamp horas = TimeUtils.bigDecimal2Timestamp(new BigDecimal(
				horaAjustada));
		Calendar calHrMov = new GregorianCalendar();
		calHrMov.setTimeInMillis(horas.getTime());
		Calendar calDtMov = new GregorianCalendar();
		calDtMov.setTimeInMillis(TimeUtils.clearTime(data.getTime()));
		calDtMov.set(Calendar.HOUR_OF_DAY, calHrMov.get(Calendar.HOUR_OF_DAY));
		calDtMov.set(Calendar.MINUTE, calHrMov.get(Calendar.MINUTE));
		calDtMov.set(Calendar.SECOND, calHrMov.get(Calendar.SECOND));
		return new Timestamp(calDtMov.getTimeInMillis());
	}

	/**
	 * Fractional minutes are dropped by intValue, so 90.7 adds 90 minutes.
	 */
	private Timestamp adicionaMinutos(Timestamp data, BigDecimal quantidade)
			throws Exception {
		return new Timestamp(TimeUtils.add(data.getTime(), quantidade.intValue(),
				Calendar.MINUTE));
	}

	/**
	 * Counts minutes from t1 to t2; it sizes windows and the free part after a reference activity.
	 */
	private BigDecimal diferencaMinutos(Timestamp t1, Timestamp t2)
			throws Exception {
		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(t1, t2));
	}

	/**
	 * One task of an order on a workcenter; identity is the id built from idiproc and idefx, and
	 * the public fields are read outside this class.
	 */
	public class Atividade {
		BigDecimal numps;
		public BigDecimal idiproc;
		public BigDecimal idefx;
		boolean indisponibilidade;
		String descricao;
		CalculadorTempoAtividadeUtils.TempoAtividadeInfo tempoAtividadeInfo;
		public Timestamp dataInicio;
		public Timestamp dataFim;
		String tipoAlocacaoWorkcenter;
		public BigDecimal alocacaoWorkcenter; 
		public BigDecimal categoriaWorkcenter;
		public String statusOrdem;
		public BigDecimal workcenter; 
		Atividade atividadeAnterior;
		Atividade proximaAtividade; 
		String cor;
		ProdutoControle produto;
		String descrProduto;
		BigDecimal tempoAtividade;
		List<Dependencia> dependencias = new ArrayList<ProgramacaoProducaoHelper.Dependencia>();
		int seqExecucao;
		List<PI> listaPI = new ArrayList<ProgramacaoProducaoHelper.PI>();
		String id;

		public boolean programada() {
			return (workcenter != null) && (dataInicio != null)
					&& (dataFim != null);
		}

		/**
		 * Writes the task in the chart format. Unavailability is yellow and fixed; tasks from
		 * another plan or with a status outside AP, P and P2 are grey and fixed; P2 keeps its
		 * colour but cannot be moved. With plan 10, a task of plan 10 in P is movable, while one
		 * of plan 11 is grey.
		 */
		public JsonObject asJsonObject() throws Exception {
			JsonObject atividadeJson = new JsonObject();
			atividadeJson.addProperty("numps", numps);
			atividadeJson.addProperty("id", id);
			atividadeJson.addProperty("idiproc", idiproc);
			atividadeJson.addProperty("idefx", idefx);
			atividadeJson.addProperty("name", descricao);
			atividadeJson.addProperty("from", toJsonFromTimestamp(dataInicio));
			atividadeJson.addProperty("to", toJsonFromTimestamp(dataFim));
			atividadeJson.addProperty("color", cor);
			atividadeJson.addProperty("movable", true);
			if (indisponibilidade) {
				atividadeJson.addProperty("color", AMARELO);
				atividadeJson.addProperty("movable", false);
			} else {

				boolean permitirAlteracao = (ProgramacaoProducaoHelper.this.numps
						.longValue() == numps.longValue()) ? STATUS_PERMITI_REPROGRAMACAO
						.contains(statusOrdem) : false;

				if (!permitirAlteracao) {
					atividadeJson.addProperty("color", CINZA);
					atividadeJson.addProperty("movable", false);
				} else {
					if ("P2".equals(statusOrdem)) {
						atividadeJson.addProperty("movable", false);
					}
				}
			}

			atividadeJson.addProperty("indisponibilidade", indisponibilidade);
			atividadeJson.addProperty("statusop", statusOrdem);
			atividadeJson.addProperty("tipoawc", StringUtils.getNullAsEmpty(tipoAlocacaoWorkcenter));
			atividadeJson.addProperty("idawc", alocacaoWorkcenter);
			atividadeJson.addProperty("codcwc", categoriaWorkcenter);
			atividadeJson.addProperty("codwcp", workcenter);

			JsonArray dependenciasJson = new JsonArray();

			for (Dependencia dependencia : dependencias) {
				if (dependencia.from != null) {
					JsonObject atividadeAnterirorJson = new JsonObject();
					atividadeAnterirorJson.addProperty("from", dependencia.from);
					dependenciasJson.add(atividadeAnterirorJson);
				}
				if (dependencia.to != null) {
					JsonObject proximaAtividadeJson = new JsonObject();
					proximaAtividadeJson.addProperty("to", dependencia.to);
					dependenciasJson.add(proximaAtividadeJson);
				}
			}

			atividadeJson.add("dependencies", dependenciasJson);
			// Every task gets the same markup, which links the chart to its popover template.
			StringBuffer taskContent = new StringBuffer();
			taskContent.append("<div class='gantt-task-content' sk-popover popover-template-url='html5/ProgramacaoPlanoMestre/popup/tarefa/tarefa.tpl.html' properties='getTarefaPopoverProperties(task)' open-delay='500' popover-class='no-padding white-popover' popover-placement='left' width='auto' height='auto' show-on='mouseover' hide-on='mouseleave' always-load-properties='true'>");
			taskContent.append("</div>");
			atividadeJson.addProperty("content", taskContent.toString());

			if (produto != null) {
				JsonObject produtoJson = new JsonObject();
				produtoJson.addProperty("codigo", produto.getCodProd());
				produtoJson.addProperty("controle", produto.getControleOrEmpty());

				produtoJson.addProperty("descricao", descrProduto);
				atividadeJson.add("produto", produtoJson);
			}

			atividadeJson.addProperty("tempoAtividade", tempoAtividade);
			atividadeJson.addProperty("seqExecucao", seqExecucao);

			return atividadeJson;
		}
		
		void addDependencia(Dependencia dependencia) {
			dependencias.add(dependencia);
		}
		
		void addFrom(Atividade from) {
			Dependencia dependencia = new Dependencia();
			dependencia.from = from.id;
			addDependencia(dependencia);
		}
		
		void addTo(Atividade to) {
			Dependencia dependencia = new Dependencia();
			dependencia.to = to.id;
			addDependencia(dependencia);
		}
		
		/**
		 * Only seqExecucao 1 counts as the first activity of the process.
		 */
		boolean inicial() {
			return (1 == seqExecucao);
		}
		
		void addPI(PI pi) {
			listaPI.add(pi);
		}
		
		List<PI> getListaPI() {
			return listaPI;
		}
		
		/**
		 * Equality by id lets separately built copies of one activity match in list removal and
		 * lookups.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Atividade other = (Atividade) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}
	}

	/**
	 * An order to schedule, with its process data, activities and sub-orders; orders are equal
	 * when their idiproc is equal.
	 */
	private class Ordem {

		BigDecimal numps;
		BigDecimal idiproc;
		ProdutoControle produto;
		String descrProduto;
		Integer prioridade;
		BigDecimal idProcessoProdutivo;
		BigDecimal codigoProcessoProdutivo;
		String descricaoProcessoProdutivo;
		BigDecimal versaoProcessoProdutivo;
		BigDecimal tamanhoLote;
		BigDecimal tamanhoLotePadrao;
		List<Atividade> atividades;
		String status;
		String cor;
		List<PI> listaPI;

		public Ordem(BigDecimal idiproc) {
			this.idiproc = idiproc;
			atividades = new ArrayList<ProgramacaoProducaoHelper.Atividade>();
			listaPI = new ArrayList<ProgramacaoProducaoHelper.PI>();
		}

		List<Atividade> getAtividades() {
			return atividades;
		}

		void addAtividade(Atividade atividade) {
			atividades.add(atividade);
		}

		/**
		 * Copies the status into every current activity, which drives their colour and movability
		 * in asJsonObject.
		 */
		void setStatus(String status) {
			this.status = status;
			for (Atividade atividade : getAtividades()) {
				atividade.statusOrdem = status;
			}
		}
		
		void addPI(PI pi) {
			listaPI.add(pi);
		}
		
		List<PI> getListaPI() {
			return listaPI;
		}
		
		/**
		 * Returns the activity with the highest seqExecucao; with equal values the stable sort
		 * keeps list order and the last one wins.
		 */
		private Atividade getAtividadeFinal() {
			if (atividades.isEmpty()) {
				return null;
			}
			
			List<Atividade> listaAtivididades = new ArrayList<Atividade>(atividades);
			
			Collections.sort(listaAtivididades, new Comparator<Atividade>() {
				@Override
				public int compare(Atividade a1, Atividade a2) {
					return a1.seqExecucao < a2.seqExecucao ? -1 : a1.seqExecucao == a2.seqExecucao ? 0 : 1;
				}
			});
			
			return listaAtivididades.get(listaAtivididades.size()-1);
		}
		
		/**
		 * Returns the activity with the lowest seqExecucao, or null when the order has none.
		 */
		private Atividade getAtividadeInicial() {
			if (atividades.isEmpty()) {
				return null;
			}
			
			List<Atividade> listaAtivididades = new ArrayList<Atividade>(atividades);
			
			Collections.sort(listaAtivididades, new Comparator<Atividade>() {
				@Override
				public int compare(Atividade a1, Atividade a2) {
					return a1.seqExecucao < a2.seqExecucao ? -1 : a1.seqExecucao == a2.seqExecucao ? 0 : 1;
				}
			});
			
			return listaAtivididades.get(0);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((idiproc == null) ? 0 : idiproc.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Ordem other = (Ordem) obj;
			if (idiproc == null) {
				if (other.idiproc != null)
					return false;
			} else if (!idiproc.equals(other.idiproc))
				return false;
			return true;
		}
	}

	/**
	 * Serves as a calendar day from getDiasSemana, a dated working window, or an overlap result;
	 * for windows saldo is the length in minutes and getSaldo subtracts consumption, never going
	 * below zero, so 240 minutes with 300 consumed gives 0.
	 */
	private class Dia {

		Timestamp data;
		int diaDaSemana;
		Timestamp dataInicio;
		Timestamp dataFim;
		BigDecimal minutosConsumidos;
		BigDecimal saldo = BigDecimal.ZERO;

		Dia() {
			minutosConsumidos = BigDecimal.ZERO;
		}
		
		Dia(Timestamp dataInicio, Timestamp dataFim) {
			this();
			this.dataInicio = dataInicio;
			this.dataFim = dataFim;
			// If the difference cannot be computed the balance stays zero and the window is never
			// used.
			try {
				saldo = diferencaMinutos(dataInicio, dataFim);
			} catch (Exception ignored) {
			}
		}
		
		Dia(Timestamp data, int diaDaSemana, Timestamp dataInicio,
				Timestamp dataFim) {
			this(dataInicio, dataFim);
			this.data = data;
			this.diaDaSemana = diaDaSemana;
		}

		BigDecimal getSaldo() throws Exception {
			if (saldo.doubleValue() < 0) {
				return BigDecimal.ZERO;
			}
			BigDecimal saldoCalculado = saldo.subtract(minutosConsumidos);
			return saldoCalculado.doubleValue() < 0 ? BigDecimal.ZERO
					: saldoCalculado;
		}
		
		void addMinutosConsumidos(BigDecimal quantidade) {
			minutosConsumidos = minutosConsumidos.add(quantidade);
		}
	}

	/**
	 * Reads back the flattened chart array: category entries and unavailability tasks are skipped,
	 * a null list means no filter, and the enclosing workcenter entry overrides the task's own
	 * codes. Results are grouped by idiproc.
	 */
	private Map<BigDecimal, List<Atividade>> carregarAtividadesProgramadasPorOrdemFromJson(
			JsonArray dadosGrafico, List<BigDecimal> ordensParaCarregar,
			List<BigDecimal> ordensParaIgnorar) throws Exception {

		Map<BigDecimal, List<Atividade>> result = new HashMap<BigDecimal, List<Atividade>>();

		List<JsonObject> dadosGraficoJson = JsonUtils.getJsonObjectList(dadosGrafico);
		for (JsonObject categoriaWorkcenterJson : dadosGraficoJson) {
			boolean ehCategoriaWorkcenter = categoriaWorkcenterJson.has("children");
			if (!ehCategoriaWorkcenter) {

				BigDecimal categoria = JsonUtils.getBigDecimal(categoriaWorkcenterJson, "categoria");
				BigDecimal workcenter = JsonUtils.getBigDecimal(categoriaWorkcenterJson, "codigo");

				JsonArray tarefas = categoriaWorkcenterJson.getAsJsonArray("tasks");
				List<JsonObject> tarefasJson = JsonUtils.getJsonObjectList(tarefas);

				for (JsonObject tarefaJson : tarefasJson) {
					if ("true".equalsIgnoreCase(JsonUtils.getString(tarefaJson,"indisponibilidade"))) {
						continue;
					}

					BigDecimal idiproc = JsonUtils.getBigDecimalOrZero(tarefaJson, "idiproc");
					if (((ordensParaIgnorar != null) && ordensParaIgnorar.contains(idiproc))
							|| ((ordensParaCarregar != null) && (!ordensParaCarregar.contains(idiproc)))) {
						continue;
					}

					Atividade atividadeProgramada = criarAtividadeFromJson(tarefaJson);
					atividadeProgramada.categoriaWorkcenter = categoria;
					atividadeProgramada.workcenter = workcenter;
					List<Atividade> atividades = result.get(idiproc);
					if (atividades == null) {
						atividades = new ArrayList<ProgramacaoProducaoHelper.Atividade>();
						result.put(idiproc, atividades);
					}

					atividades.add(atividadeProgramada);
				}
			}
		}

		return result;
	}

	/**
	 * Builds the activity key, e.g. idiproc 120 and idefx 7 give "120-7".
	 */
	private String montaChaveAtividade(BigDecimal idiproc, BigDecimal idefx) {
		return idiproc + "-" + idefx;
	}

	private String getProximaCorDisponivel() {
		return geradorCoresAleatoriasHelper.gerarCorHexadecimal();
	}

	private Timestamp toTimestampFromJson(String date) throws Exception {
		return new Timestamp(formatDhTimeZoneFromJson.parse(date).getTime());
	}

	private String toJsonFromTimestamp(Timestamp date) throws Exception {
		return formatDhTimeZoneToJson.format(date);
	}

	/**
	 * Returns the stored chart tasks of the given orders, or of all orders when the list is null,
	 * as one flat list.
	 */
	public List<Atividade> carregarAtividadesProgramadasFromJson(
			JsonArray dadosGrafico, List<BigDecimal> ordens) throws Exception {
		Map<BigDecimal, List<Atividade>> atividadesProgramadasPorOrdens = carregarAtividadesProgramadasPorOrdemFromJson(
				dadosGrafico, ordens, null);

		List<Atividade> atividadesProgramadas = new ArrayList<Atividade>();
		for (BigDecimal ordem : atividadesProgramadasPorOrdens.keySet()) {
			List<Atividade> atividadesProgramadasPorOrdem = atividadesProgramadasPorOrdens
					.get(ordem);
			if (atividadesProgramadasPorOrdem != null) {
				atividadesProgramadas.addAll(atividadesProgramadasPorOrdem);
			}
		}

		return atividadesProgramadas;
	}

	/**
	 * Clears every planned column of the given orders' activities, then sets those orders back to
	 * AP, but only where their status is AP, P or P2.
	 */
	public void removerProgramacao(Collection<BigDecimal> ordens)
			throws Exception {
		NativeSql sqlRemoveProgramacao = new NativeSql(jdbc);
		try {
			sqlRemoveProgramacao.appendSql("UPDATE TPRPIPROC ")
					.appendSql("SET IDAWC = null, CODCWC = null, CODWCP = null, DHINIPREV = null, DHFINPREV = null, JSONPROG = null ")
					.appendSql("WHERE ")
					.appendSql(SQLUtils.buildINClauseByValues("IDIPROC", ordens));

			sqlRemoveProgramacao.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlRemoveProgramacao);
		}

		NativeSql sqlAtualizaStatusOP = new NativeSql(jdbc);
		try {
			sqlAtualizaStatusOP
					.appendSql("UPDATE TPRIPROC ")
					.appendSql("SET STATUSPROC = 'AP' ")
					.appendSql("WHERE ")
					.appendSql(SQLUtils.buildINClauseByValues("IDIPROC", ordens))
					.appendSql("AND STATUSPROC IN('AP', 'P', 'P2') ");

			sqlAtualizaStatusOP.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlAtualizaStatusOP);
		}
	}

	/**
	 * Returns null for an empty array; the ids are stored first so carregarPropriedadesOrdem
	 * forces the orders to AP, and the same array is then scheduled by gerarProgramacao.
	 */
	public JsonObject refazerProgramacao(JsonArray ordensParaReprogramar,
			JsonObject ordensProgramadas) throws Exception {
		if (ordensParaReprogramar.size() == 0) {
			return null;
		}

		this.ordensParaReprogramar.clear();

		List<JsonObject> ordensParaReprogramarJson = JsonUtils
				.getJsonObjectList(ordensParaReprogramar);
		for (JsonObject ordenParaReprogramarJson : ordensParaReprogramarJson) {
			BigDecimal idiproc = JsonUtils.getBigDecimal(
					ordenParaReprogramarJson, "IDIPROC");
			this.ordensParaReprogramar.add(idiproc);
		}

		return gerarProgramacao(ordensParaReprogramar, ordensProgramadas);
	}

	/**
	 * Groups the schedule rows by DIASEM, keeping the finder's ENTRADA order within each day.
	 */
	private class CargaHoraria {
		Integer codigo;
		Map<Integer, List<DynamicVO>> voMap = new HashMap<Integer, List<DynamicVO>>();

		CargaHoraria() {
		}
		
		void addVO(DynamicVO vo) {
			int diaSemana = vo.asInt("DIASEM");
			List<DynamicVO> cargaHorariaLst = voMap.get(diaSemana);

			if (cargaHorariaLst == null) {
				cargaHorariaLst = new ArrayList<DynamicVO>();
				voMap.put(diaSemana, cargaHorariaLst);
			}

			cargaHorariaLst.add(vo);
		}
		
		List<DynamicVO> getVO(Integer diaDaSemana) {
			return voMap.get(diaDaSemana);
		}
	}

	/**
	 * Renders an HHmmss number as text, e.g. 235959 gives "23:59:59".
	 */
	private String bigDecimal2Time(BigDecimal time) throws Exception {
		String strOrigem = time.toString();
		strOrigem = StringUtils.padr(strOrigem, 6, '0');
		Timestamp data = TimeUtils.bigDecimal2Timestamp(new BigDecimal(
				strOrigem));
		return hhmmssFormat.format(data);
	}
	
	/**
	 * Loads each listed activity from its stored JSONPROG, skipping those without a readable one.
	 */
	public List<Atividade> carregarAtividadesProgramadasFromBD(
			BigDecimal idiproc, List<BigDecimal> listaIdefx) throws Exception {
		List<Atividade> atividadesLst = new ArrayList<Atividade>();

		for (BigDecimal idefx : listaIdefx) {
			Atividade atividade = carregarAtividadeProgramadaFromBD(idiproc, idefx);
			if (atividade == null) {
				continue;
			}
			atividadesLst.add(atividade);
		}

		return atividadesLst;
	}
	
	/**
	 * Activities built here set either from or to; tasks read from JSON may carry both.
	 */
	private class Dependencia { 
		String from;
		String to;				
	}
	
	/**
	 * Links a parent to a sub-order; aguardarSubOrdem is set only by the order-level query.
	 */
	private class PI {
		boolean aguardarSubOrdem;
		Ordem ordem;
	}
	
	/**
	 * Among the sub-orders' final activities that are scheduled, returns the one ending last, or
	 * null; with finals ending 10:00 and 15:00 the 15:00 one is returned.
	 */
	private Atividade getUltimaAtividadeProgramadaListaPI(List<PI> listaPI) {
		if (listaPI.isEmpty()) {
			return null;
		}
		
		List<Atividade> listaAtividadesPI = new ArrayList<Atividade>();
		
		for (PI pi : listaPI) {
			Atividade atividade = pi.ordem.getAtividadeFinal();
			if (atividade != null && atividade.programada()){
				listaAtividadesPI.add(atividade);			
			}
		}
		
		Collections.sort(listaAtividadesPI, new Comparator<Atividade>() {
			@Override
			public int compare(Atividade a1, Atividade a2) {
				return a2.dataFim.compareTo(a1.dataFim);
			}
		});
		
		return listaAtividadesPI.isEmpty() ? null : listaAtividadesPI.get(0);
	}
	
	/**
	 * Adds dependency ids only. Each order-level sub-order's final activity points to the order's
	 * first activity, and each activity with sub-orders points to their first activity. Each
	 * sub-order's final activity points to the next activity, when there is one.
	 */
	private void gerarDependenciaEntreOrdensPaPi(Collection<Ordem> ordens) throws Exception {
		
		for (Ordem ordem : ordens) {
			List<Atividade> atividades = ordem.getAtividades();
			if (atividades.isEmpty()){
				continue;
			}
			
			List<PI> listaPIsOrdem = ordem.getListaPI();
			Atividade primeiraAtividadeOrdemPA = ordem.getAtividadeInicial(); 
			
			if (!listaPIsOrdem.isEmpty()){
				for (PI pi : listaPIsOrdem) {
					
					if (pi.ordem.getAtividades().isEmpty()) {
						continue;
					}
					
					Atividade ultimaAtividadeOrdemPI = pi.ordem.getAtividadeFinal();
					
					primeiraAtividadeOrdemPA.addFrom(ultimaAtividadeOrdemPI);
					ultimaAtividadeOrdemPI.addTo(primeiraAtividadeOrdemPA);
				}
			}
				
			for (Atividade atividade : atividades) {
				List<PI> listaPIsAtividade = atividade.getListaPI();
				if(!listaPIsAtividade.isEmpty()) {
					
					Atividade proximaAtividade = atividade.proximaAtividade;
					for (PI pi : listaPIsAtividade) {
						
						if (pi.ordem.getAtividades().isEmpty()){
							continue;
						}

						Atividade primeiraAtividadeOrdemPI = pi.ordem.getAtividadeInicial();
						Atividade ultimaAtividadeOrdemPI = pi.ordem.getAtividadeFinal();
						
						atividade.addTo(primeiraAtividadeOrdemPI);					
						primeiraAtividadeOrdemPI.addFrom(atividade);
						
						if (proximaAtividade != null) {
							proximaAtividade.addFrom(ultimaAtividadeOrdemPI);
							ultimaAtividadeOrdemPI.addTo(proximaAtividade);
						}	
					}			
				}				
			}
		}
	}
	
	private Map<BigDecimal, Ordem> listToMapOrdem(Collection<Ordem> ordens) {
		Map<BigDecimal, Ordem> ordensMap = new HashMap<BigDecimal, ProgramacaoProducaoHelper.Ordem>();
		for (Ordem ordem : ordens) {
			ordensMap.put(ordem.idiproc, ordem);
		}
		
		return ordensMap;
	}
	
	private List<BigDecimal> getListaIdProc(Collection<Ordem> ordens) {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		
		for (Ordem ordem : ordens) {
			result.add(ordem.idiproc);
		}
		
		return result;
	}
	
	/**
	 * Unchecked so it can leave NewTXBody.run; programarOrdens recognises it anywhere in the cause
	 * chain.
	 */
	@SuppressWarnings("serial")
	static class PeriodoProgramacaoInvalidoException extends RuntimeException {
		public PeriodoProgramacaoInvalidoException(String msg) {
			super(msg);
		}
	}
	
	private void addErro(String msg) {
		if (erros == null) {
			erros = new ArrayList<String>();
		}
		erros.add(msg);
	}
	
	public List<String> getErros() {
		if (erros == null) {
			erros = new ArrayList<String>();
		}
		
		return erros;
	}
	
	/**
	 * Skips orders in the ignore list and those with no idefx, then rebuilds each listed activity
	 * from its stored JSONPROG.
	 */
	private Map<BigDecimal, List<Atividade>> carregarAtividadesProgramadasPorOrdem(JsonObject ordensJson, List<BigDecimal> ordensParaIgnorar) throws Exception {
		Map<BigDecimal, List<Atividade>> result = new HashMap<BigDecimal, List<Atividade>>();
		
		Map<BigDecimal, List<BigDecimal>> listaIdefxAtividadesPorOrdem = getListaIdefxAtividadesPorOrdemFromJson(ordensJson);
		
		for (BigDecimal idiproc : listaIdefxAtividadesPorOrdem.keySet()) {
			
			if (ordensParaIgnorar != null && ordensParaIgnorar.contains(idiproc)) {
				continue;
			}
			
			List<BigDecimal> listaIdefx = listaIdefxAtividadesPorOrdem.get(idiproc);
			
			if (!listaIdefx.isEmpty()) {
				result.put(idiproc, carregarAtividadesProgramadasFromBD(idiproc, listaIdefx));
			}
		}
		
		return result;
	}
	
	/**
	 * Only ESPECIFICO and USAR_PADRAO_CATEGORIA change how vincularAtividadesOrdem picks a
	 * workcenter.
	 */
	private interface TipoAlocacaoWorkcenter {
		String ANTECIPADO_NO_PLANEJAMENTO = "A";
		String USAR_PADRAO_CATEGORIA = "P";
		String ESPECIFICO = "E";
		String NA_INCLUSAO_ORDEM = "O";
	}

	/**
	 * Turns {"120": [1, 2]} into 120 mapped to the idefx list [1, 2].
	 */
	private Map<BigDecimal, List<BigDecimal>> getListaIdefxAtividadesPorOrdemFromJson(JsonObject ordensJson) throws Exception {
		Map<BigDecimal, List<BigDecimal>> result = new HashMap<BigDecimal, List<BigDecimal>>();

		for (Map.Entry<String, JsonElement> entrySet : ordensJson.entrySet()) {
			String ordem = entrySet.getKey();
			List<BigDecimal> listaIdefx = (List<BigDecimal>) JsonUtils.getChildrenAsBigDecimalCollection(ordensJson, ordem);
			result.put(BigDecimalUtil.valueOf(ordem), listaIdefx);
		}

		return result;
	}
}
