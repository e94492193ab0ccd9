/*
 * Builds the operation queue of a work center as JSON rows, and writes priority and work-center
 * changes back through entity finders. getRecordsAllFilaOperacao loads the work schedule and
 * pending downtime, then runs four native queries whose order fixes the queue order;
 * buildListAtividade chains projected start and end times and ties each downtime to an activity.
 * buildResponseAsJson walks that list again, recomputes the chain, inserts downtime rows and
 * splits an activity that runs into one. The list and cursor fields fill per instance and are
 * never cleared.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.utils.CalculadorTempoAtividadeUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class WorkCenterHelper {

	/**
	 * Facade read by buildCargaHoraria and buildIndisponibilidadeAtv; alterWorkCenter and
	 * alterOrderPrioridadeAtividade fetch their own DWF facade instead.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Handed to every NativeSql query; only the two-argument getInstance sets it.
	 */
	private JdbcWrapper jdbc;

	// Field type: 0 = timestamp, 1 = text, 2 = number
	private static Map<String, Integer> camposFilaWC = new HashMap<>();

	/**
	 * Per-instance formatter for the dd/MM/yyyy HH:mm:ss strings written to every JSON timestamp
	 * field.
	 */
	private SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Keys IDIPROC-IDEFX-CODPRODPA-CONTROLEPA of activities already queued; a row repeated in a
	 * later query is dropped, so the earliest query decides an activity's place.
	 */
	private List<String> recordsFilaOperacao = new ArrayList<String>();

	/**
	 * Shift rows of the work schedule (DIASEM, ENTRADA, SAIDA); when empty, both minute
	 * calculations treat time as continuous.
	 */
	private List<DynamicVO> listCargaHoraria = new ArrayList<DynamicVO>();

	/**
	 * Pending downtime in start order; positions in this list are the keys of mapIndexAtvIndisp.
	 */
	private List<IndisponibilidadeAtv> listIndisponibilidade = new ArrayList<IndisponibilidadeAtv>();

	private List<Atividades> listAtividades = new ArrayList<Atividades>();

	/**
	 * Chain cursor holding the projected end of the previous activity, used as the next
	 * non-running activity's start; buildResponseAsJson resets it to null so its pass restarts the
	 * chain at now.
	 */
	private Timestamp _dhPredecessoraFila = null;

	/**
	 * Position of the next activity in listAtividades during the first pass.
	 */
	private int index = 0;

	/**
	 * Maps a downtime position to the position of the activity it is shown after;
	 * buildResponseAsJson removes each entry once it renders that downtime.
	 */
	private Map<Integer, Integer> mapIndexAtvIndisp = new HashMap<Integer, Integer>();

	private SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");

	private static final String ACESSO_ALTERWC = "AWC";

	private static final String ACESSO_SUP = "S";

	static {
		// As a HashMap this gives no fixed key order, so code iterating it must not depend on one
		// field being handled before another.
		camposFilaWC.put("IDIPROC", 2);
		camposFilaWC.put("CODPRODPA", 2);
		camposFilaWC.put("DESCRPROD", 1);
		camposFilaWC.put("CONTROLEPA", 1);
		camposFilaWC.put("REFERENCIA", 1);
		camposFilaWC.put("QTDPRODUZIR", 2);
		camposFilaWC.put("DESCRICAO", 1);
		camposFilaWC.put("LEADTIME", 2);
		camposFilaWC.put("DHINIPREV", 0);
		camposFilaWC.put("DHFINPREV", 0);
		camposFilaWC.put("FOLGA", 1);
		camposFilaWC.put("DHINIPROG", 0);
		camposFilaWC.put("DHFIMPROG", 0);
		camposFilaWC.put("CODWCP", 2);
		camposFilaWC.put("EXECUCAO", 1);
		camposFilaWC.put("IDEFX", 2);
		camposFilaWC.put("IDIATV", 2);
		camposFilaWC.put("TAMLOTEPAD", 2);
		camposFilaWC.put("FOLGAEXEC", 1);
	}

	/**
	 * Sets only the facade; jdbc stays null, and the queue-reading methods pass jdbc to NativeSql.
	 */
	public static WorkCenterHelper getInstance() throws Exception {
		WorkCenterHelper helper = new WorkCenterHelper();
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	/**
	 * Uses the caller's facade and JDBC wrapper, which the four native queries receive.
	 */
	public static WorkCenterHelper getInstance(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		WorkCenterHelper helper = new WorkCenterHelper();
		helper.dwfEntityFacade = dwfEntityFacade;
		helper.jdbc = jdbc;
		return helper;
	}

	private WorkCenterHelper() {
	}

	/**
	 * The schedule must load before the downtime, because downtime length is counted in schedule
	 * minutes. The four queries then rank activities by their call order, and later duplicates are
	 * skipped.
	 */
	public JsonArray getRecordsAllFilaOperacao(BigDecimal codWcp) throws Exception {

		JsonArray registrosAtividadeJson = new JsonArray();

		buildCargaHoraria(codWcp);

		buildIndisponibilidadeAtv(codWcp);

		getRecordsAtividadesEmExecucao(codWcp);

		getRecordsAtividadesPriorizadaCentroDeTrabalho(codWcp);

		getRecordsAtividadesProgramadas(codWcp);

		getRecordsAtividadesSemPriorizacaoEProgramacao(codWcp);

		// Second pass over the collected activities yields the final rows, including downtime rows
		// and split parts.
		registrosAtividadeJson.addAll(buildResponseAsJson());
		return registrosAtividadeJson;
	}

	/**
	 * First query of the queue; for rows whose EXECUCAO is S, buildListAtividade keeps the stored
	 * DHINIPREV instead of chaining.
	 */
	private void getRecordsAtividadesEmExecucao(BigDecimal codWcp) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc, this.getClass(), "WorkCenterSPBean_queAtividadesOPsEmExecucao.sql");
			sql.setNamedParameter("CODWCP", codWcp);
			rset = sql.executeQuery();

			buildListAtividade(rset);

		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Second query; rows the first already queued are skipped by buildListAtividade.
	 */
	private void getRecordsAtividadesPriorizadaCentroDeTrabalho(BigDecimal codWcp) throws Exception {

		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc, this.getClass(), "WorkCenterSPBean_queAtividadesPriorizadaCentroDeTrabalho.sql");
			sql.setNamedParameter("CODWCP", codWcp);
			rset = sql.executeQuery();

			buildListAtividade(rset);

		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Third query; its new rows are appended after those of the first two.
	 */
	private void getRecordsAtividadesProgramadas(BigDecimal codWcp) throws Exception {

		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc, this.getClass(), "WorkCenterSPBean_queAtividadesProgramadas.sql");
			sql.setNamedParameter("CODWCP", codWcp);
			rset = sql.executeQuery();

			buildListAtividade(rset);

		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Last query; its rows not already queued go to the end of the queue.
	 */
	private void getRecordsAtividadesSemPriorizacaoEProgramacao(BigDecimal codWcp) throws Exception {

		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc, this.getClass(),
					"WorkCenterSPBean_queAtividadesSemPriorizacaoEProgramacao.sql");
			sql.setNamedParameter("CODWCP", codWcp);
			rset = sql.executeQuery();

			buildListAtividade(rset);

		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * First pass: records each new row as an Atividades, chains its projected start and end, and
	 * decides after which activity each downtime is shown.
	 */
	private void buildListAtividade(ResultSet rs) throws Exception {

		while (rs.next()) {

			// A repeated key is skipped without advancing the chain or index.
			if (recordsFilaOperacao.contains(rs.getString("IDIPROC") + "-" + rs.getString("IDEFX") + "-"
					+ rs.getString("CODPRODPA") + "-" + rs.getString("CONTROLEPA"))) {
				continue;
			}

			recordsFilaOperacao.add(rs.getString("IDIPROC") + "-" + rs.getString("IDEFX") + "-"
					+ rs.getString("CODPRODPA") + "-" + rs.getString("CONTROLEPA"));

			// Work minutes for the quantity, from product, control, IDEFX, center and standard
			// batch size; getCalculaDhFimPrev adds them as minutes.
			BigDecimal leadTime = CalculadorTempoAtividadeUtils.getTempoAtividadePorProduto(rs.getBigDecimal("CODPRODPA"),
					rs.getString("CONTROLEPA"), rs.getBigDecimal("IDEFX"), rs.getBigDecimal("CODWCP"),
					rs.getBigDecimal("QTDPRODUZIR"), rs.getBigDecimal("TAMLOTEPAD"));

			Timestamp dhIniPrev = null;

			// Only rows with EXECUCAO S keep their stored start; others begin at the previous
			// activity's end, or now for the first. A running row without a stored start gets a
			// null end, so the next row restarts at now.
			if (!"S".equals(rs.getString("EXECUCAO"))) {
				if (_dhPredecessoraFila != null) {
					dhIniPrev = _dhPredecessoraFila;
				} else {

					dhIniPrev = new Timestamp(System.currentTimeMillis());
				}
			} else {
				dhIniPrev = rs.getTimestamp("DHINIPREV");
			}

			Timestamp dhFimPrev = getCalculaDhFimPrev(leadTime, dhIniPrev);

			// Each downtime is tested against the activity's start and end pushed by the
			// downtime's length. A pushed start before the downtime start claims it whatever the
			// end; a running activity also claims one its pushed start has passed. put replaces,
			// so the last qualifying activity owns it. Example without schedule: A 08:00-09:00 and
			// B 09:00-10:00 with a 30-minute downtime at 11:00 push to 08:30 and 09:30, both
			// before 11:00, so B owns it.
			for (int i = 0; dhIniPrev != null && i < listIndisponibilidade.size(); i++) {

				Timestamp dhInicioIndisp = listIndisponibilidade.get(i).dhInicial;
				Timestamp dhIniPrevSumIndisp = new Timestamp(TimeUtils.add(dhIniPrev.getTime(), listIndisponibilidade.get(i).leadTime.intValue(), Calendar.MINUTE));
				Timestamp dhFimPrevSumIndisp = new Timestamp(TimeUtils.add(dhFimPrev.getTime(), listIndisponibilidade.get(i).leadTime.intValue(), Calendar.MINUTE));

				if(dhIniPrevSumIndisp.compareTo(dhInicioIndisp) < 0 && dhFimPrevSumIndisp.compareTo(dhInicioIndisp) <= 0) {
					mapIndexAtvIndisp.put(i, index);
				}
				else if(dhIniPrevSumIndisp.compareTo(dhInicioIndisp) < 0 && dhFimPrevSumIndisp.compareTo(dhInicioIndisp) > 0) {
					mapIndexAtvIndisp.put(i, index);
				}
				else if(dhIniPrevSumIndisp.compareTo(dhInicioIndisp) > 0 && "S".equals(rs.getString("EXECUCAO"))) {
					mapIndexAtvIndisp.put(i, index);
				}

			}

			// The unshifted end feeds the next row; downtime only moves times in the second pass.
			_dhPredecessoraFila = dhFimPrev;

			listAtividades.add(getInstanceAtividade(rs));

			// Kept in step with listAtividades so mapped positions match its indexes.
			index++;

		}

	}

	/**
	 * Second pass: rebuilds each activity row on a fresh chain from now. The downtime rows mapped
	 * to that activity are placed after it. When the activity overlaps a downtime, a copy follows
	 * that carries the remaining minutes after the downtime. Per activity the order is its own row
	 * (omitted in the inverted case), each downtime row, then the copy right after the first
	 * downtime row.
	 */
	private JsonArray buildResponseAsJson() throws Exception {

		JsonArray registrosJson = new JsonArray();
		_dhPredecessoraFila = null;
		for (int i = 0; i < listAtividades.size(); i++) {

			BigDecimal codProdPA = listAtividades.get(i).codProdPA;
			String controlePA = listAtividades.get(i).controlePA;
			BigDecimal idEfx = listAtividades.get(i).idEfx;
			BigDecimal codWcp = listAtividades.get(i).codWcp;
			BigDecimal qtdProduzir = listAtividades.get(i).qtdProduzir;
			BigDecimal tamLotePad = listAtividades.get(i).tamLotPad;
			String execucao = listAtividades.get(i).execucao;

			JsonObject registroJson = new JsonObject();

			// Recomputed here because getInstanceAtividade stored LEADTIME as zero.
			BigDecimal leadTime = CalculadorTempoAtividadeUtils.getTempoAtividadePorProduto(codProdPA, controlePA,
					idEfx, codWcp, qtdProduzir, tamLotePad);

			Timestamp dhIniPrev = null;

			List<JsonObject> listJsonObjectManual = new ArrayList<>();

			Timestamp proximoDhInicioPrev = null;

			BigDecimal saldo = null;

			// Set when the activity is split around a downtime; the copy is emitted once, after
			// the first downtime row.
			boolean duplicarRegistroJson = false;

			// Set when the activity's own row is dropped and only the downtime row plus the copy
			// are emitted.
			boolean inverterRegistroJson = false;

			// Minutes shown for the first part of a split activity; replaces LEADTIME after the
			// field loop.
			BigDecimal newLeadtime = null;

			for (String campo : camposFilaWC.keySet()) {

				Integer tipo = camposFilaWC.get(campo);

				Object valor = null;

				if ("LEADTIME".equals(campo)) {
					valor = leadTime.intValue();
				}else if("DHFINPREV".equals(campo)){

					// Same start rule as the first pass. This branch also settles the next start:
					// proximoDhInicioPrev becomes the downtime end when one is applied, else the
					// activity's end, and dhIniPrev carries it out of the field loop.
					if (!"S".equals(execucao)) {
						if (_dhPredecessoraFila != null) {
							dhIniPrev = _dhPredecessoraFila;
						} else {

							dhIniPrev = new Timestamp(System.currentTimeMillis());
						}
					} else {
						dhIniPrev = (Timestamp)listAtividades.get(i).dhIniPrev;
					}

					Timestamp atualDhFinalPrev = null;

					// Only downtime mapped to this activity is applied; with several, each adds
					// its row, and the last one's end and balances win.
					for (int j = 0; j < listIndisponibilidade.size(); j++) {
						// Computed from the unchanged start on every iteration, so every downtime
						// is compared against the same span.
						Timestamp dhFimPrev = getCalculaDhFimPrev(leadTime, dhIniPrev);
						Timestamp dhInicioIndisp = listIndisponibilidade.get(j).dhInicial;
						Timestamp dhFinalIndisp = listIndisponibilidade.get(j).dhFinal;
						String motivo = listIndisponibilidade.get(j).motivo;
						BigDecimal leadTimeIndisp = listIndisponibilidade.get(j).leadTime;

						// Requires that unavailability j has not been consumed yet and that its
						// entry points at activity i.
						if(mapIndexAtvIndisp.containsKey(j) && Integer.valueOf(i).equals(mapIndexAtvIndisp.get(j))){

							// Activity ends before the downtime: its end stays, and the next
							// activity starts when the downtime ends.
							if(dhIniPrev.compareTo(dhInicioIndisp) < 0 && dhFimPrev.compareTo(dhInicioIndisp) <= 0) {
								listJsonObjectManual.add(getJsonObjectIndisp(dhInicioIndisp, dhFinalIndisp, motivo, leadTimeIndisp));
								atualDhFinalPrev = dhFimPrev;
								proximoDhInicioPrev = dhFinalIndisp;
							}
							else if((dhIniPrev.compareTo(dhInicioIndisp) < 0 && dhFimPrev.compareTo(dhInicioIndisp) > 0) || 
									(dhIniPrev.compareTo(dhInicioIndisp) > 0 && dhFimPrev.compareTo(dhInicioIndisp) > 0)){
								// Activity runs into the downtime, so its shown end is cut to the
								// downtime start. saldo first takes the minutes
								// getDifferenceInMinutes reports between start and downtime start,
								// less leadTime when larger; that becomes the first part's
								// LEADTIME, and leadTime minus it is left for the copy.
								listJsonObjectManual.add(getJsonObjectIndisp(dhInicioIndisp, dhFinalIndisp, motivo, leadTimeIndisp));
								atualDhFinalPrev = dhInicioIndisp;
								proximoDhInicioPrev = dhFinalIndisp;
								saldo = new BigDecimal(TimeUtils.getDifferenceInMinutes(dhIniPrev, dhInicioIndisp));

								if(saldo.compareTo(leadTime) > 0) {
									saldo = new BigDecimal(saldo.longValue() - leadTime.longValue());
								}

								newLeadtime = saldo;

								saldo = new BigDecimal(leadTime.longValue() - saldo.longValue()); 
								duplicarRegistroJson = true;
							}
							else if(dhIniPrev.compareTo(dhInicioIndisp) > 0) {
								// Start already past the downtime start: the activity row is
								// replaced by the copy, which starts at the downtime end and runs
								// leadTime plus the minutes reported between downtime end and
								// start.
								listJsonObjectManual.add(getJsonObjectIndisp(dhInicioIndisp, dhFinalIndisp, motivo, leadTimeIndisp));
								atualDhFinalPrev = dhFimPrev;
								proximoDhInicioPrev = dhFinalIndisp;
								saldo = new BigDecimal(TimeUtils.getDifferenceInMinutes(dhFinalIndisp, dhIniPrev));
								newLeadtime = saldo;  
								saldo = new BigDecimal(leadTime.longValue() + saldo.longValue());
								inverterRegistroJson = true;
								duplicarRegistroJson = true;
							}
							mapIndexAtvIndisp.remove(j);
						}

					}

					// No downtime applied: the end follows the schedule and becomes the next
					// start.
					if(atualDhFinalPrev == null) {
						valor = getCalculaDhFimPrev(leadTime, dhIniPrev);
						proximoDhInicioPrev = (Timestamp)valor;
					}
					else {
						valor = atualDhFinalPrev;
					}
					dhIniPrev = proximoDhInicioPrev;
				}
				else if ("DHINIPREV".equals(campo)) {
					// Read from the cursor, which changes only after the field loop, so the key
					// order of camposFilaWC does not affect this value.
					if (!"S".equals(execucao)) {
						if (_dhPredecessoraFila != null) {
							valor = _dhPredecessoraFila;
						} else {
							valor = new Timestamp(System.currentTimeMillis());
						}
					} else {
						valor = listAtividades.get(i).getValueAtv(campo);
					}
				} else {
					valor = listAtividades.get(i).getValueAtv(campo);
				}

				String valueAsString = getValueAsString(campo, tipo, valor);


				registroJson.addProperty(campo, valueAsString);
			}

			// The next activity starts at the downtime end if one was applied, else at this
			// activity's end; the copy below can move it further.
			_dhPredecessoraFila = dhIniPrev;

			// Added as a number, unlike the string values produced by getValueAsString.
			if(newLeadtime != null) {
				registroJson.addProperty("LEADTIME", newLeadtime);
			}

			if (!inverterRegistroJson) {
				registrosJson.add(registroJson);
			} else {
				inverterRegistroJson = false;
			}

			// Downtime rows follow the activity. The copy comes right after the first one,
			// starting at the downtime end and running saldo schedule minutes, and its end becomes
			// the cursor for the next activity.
			for (JsonObject jsonObj : listJsonObjectManual) {
				registrosJson.add(jsonObj);
				if (duplicarRegistroJson) {
					// Copied through Gson so editing the copy leaves the row already added
					// unchanged.
					JsonObject jsonObject = getJsonObjectCopy(registroJson, JsonObject.class);
					Timestamp dhFimPrev = getCalculaDhFimPrev(saldo, proximoDhInicioPrev);
					jsonObject.addProperty("DHINIPREV", DDMMYYYY_HHMMSS.format(proximoDhInicioPrev));
					jsonObject.addProperty("DHFINPREV", DDMMYYYY_HHMMSS.format(dhFimPrev));
					jsonObject.addProperty("LEADTIME", saldo);
					duplicarRegistroJson = false;
					registrosJson.add(jsonObject);

					_dhPredecessoraFila = dhFimPrev;

				}
			}


		}
		return registrosJson;
	}

	/**
	 * Returns a JSON object whose acesso property tells whether the logged-in user holds the AWC
	 * key on the given resource.
	 */
	public JsonObject getAcessoEspecialAlterWC(String resourceId) throws Exception {


		final BigDecimal codUserExec = AuthenticationInfo.getCurrent().getUserID();

		boolean acessoAlterarWC = hasAuthorization(resourceId, codUserExec, ACESSO_ALTERWC);

		JsonObject jsonAcesso = new JsonObject();
		jsonAcesso.addProperty("acesso", acessoAlterarWC);
		return jsonAcesso;

	}

	/**
	 * A supervisor, with isSup equal to S, passes for any key. Otherwise the first child whose
	 * name equals chaveAcesso decides by its status attribute, and no such child means no access.
	 */
	private boolean hasAuthorization(String resourceId, BigDecimal codUsu, String chaveAcesso) throws Exception {
		Element element = MGEAuthorizationManager.getAuthorizationConfig(resourceId, codUsu);

		if (ACESSO_SUP.equals(element.getAttribute("isSup").getValue())) {
			return true;
		}

		List<Element> listElement = element.getChildren();

		for (Element ite : listElement) {
			if (chaveAcesso.equals(XMLUtils.getAttributeAsString(ite, "name"))) {

				return XMLUtils.getAttributeAsBoolean(ite, "status");
			}
		}

		return false;
	}

	/**
	 * LEADTIME is stored as zero here; buildResponseAsJson recomputes it.
	 */
	private Atividades getInstanceAtividade(ResultSet rs) throws Exception {

		return new Atividades(rs.getBigDecimal("IDIPROC"), rs.getBigDecimal("CODPRODPA"), rs.getString("DESCRPROD"),
				rs.getString("CONTROLEPA"), rs.getString("REFERENCIA"), rs.getBigDecimal("QTDPRODUZIR"),
				rs.getString("DESCRICAO"), BigDecimal.ZERO, rs.getObject("DHINIPREV"), rs.getObject("DHFINPREV"),
				rs.getString("FOLGA"), rs.getObject("DHINIPROG"), rs.getObject("DHFIMPROG"), rs.getBigDecimal("CODWCP"),
				rs.getString("EXECUCAO"), rs.getBigDecimal("IDEFX"), rs.getBigDecimal("IDIATV"),
				rs.getBigDecimal("TAMLOTEPAD"), "");

	}

	/**
	 * Turns the row order shown in the queue into PRIORIDADE values 1, 2, 3 and so on. Rows with
	 * IDIPROC 0 and DESCRICAO INDISPONIBILIDADE are skipped, as are repeats judged by the built
	 * Atividades' string form, so only the first position counts. Example: rows A, a downtime, B
	 * give A priority 1 and B priority 2.
	 */
	public void alterOrderPrioridadeAtividade(JsonArray jsonListAtv) throws Exception {

		List<Atividades> listAtv = new ArrayList<>();

		List<String> strListAtv = new ArrayList<>();

		int prioridade = 0;

		for (int i = 0; i < jsonListAtv.size(); i++) {

			JsonObject obj = jsonListAtv.get(i).getAsJsonObject();

			// Downtime rows from getJsonObjectIndisp carry IDIPROC as the text 0, which
			// getAsBigDecimal reads as zero.
			if (obj.get("IDIPROC").getAsBigDecimal().compareTo(BigDecimal.ZERO) == 0
					&& "INDISPONIBILIDADE".equals(obj.get("DESCRICAO").getAsString())) {
				continue;
			}

			Atividades atv = new Atividades(obj.get("IDIPROC").getAsBigDecimal(), obj.get("CODWCP").getAsBigDecimal(),
					obj.get("IDEFX").getAsBigDecimal());

			if (strListAtv.contains(atv.toString())) {
				continue;
			}
			strListAtv.add(atv.toString());
			++prioridade;
			atv.prioridade = prioridade;
			listAtv.add(atv);

		}

		// Every WorkCenterPorInstanciaProcesso entity matching the three keys gets the new
		// priority through setValueObject.
		for (Atividades atv : listAtv) {

			Collection<PersistentLocalEntity> wcEntity = (EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("WorkCenterPorInstanciaProcesso",
							"this.IDIPROC = ? AND this.CODWCP = ? AND this.IDEFX = ? ",
							new Object[] { atv.idIproc, atv.codWcp, atv.idEfx })));

			for (PersistentLocalEntity entity : wcEntity) {
				DynamicVO wcVO = (DynamicVO) entity.getValueObject();
				wcVO.setProperty("PRIORIDADE", new BigDecimal(atv.prioridade));
				entity.setValueObject((EntityVO) wcVO);
			}

		}

	}

	/**
	 * Deep copy made by serializing to JSON and parsing back; on failure it prints the trace and
	 * returns null.
	 */
	private <T> T getJsonObjectCopy(T object, Class<T> type) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(gson.toJson(object, type), type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds leadTime minutes to dhIniPrev, counting only time inside shifts and carrying leftover
	 * minutes to the next day's shift. Example with Monday and Tuesday shifts 080000-170000: 120
	 * minutes from Monday 16:00 reach 18:00, past the exit. The 60 minutes beyond it carry to
	 * Tuesday, which starts at 08:00 and returns 09:00.
	 */
	private Timestamp getCalculaDhFimPrev(BigDecimal leadTime, Timestamp dhIniPrev) throws Exception {

		if (dhIniPrev == null) {
			return null;
		}

		// Without a schedule the minutes are added straight through.
		if (listCargaHoraria.isEmpty()) {
			return new Timestamp(TimeUtils.add(dhIniPrev.getTime(), leadTime.intValue(), Calendar.MINUTE));
		}

		boolean calculando = true;

		BigDecimal saldo = leadTime;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dhIniPrev);

		// Calendar numbering, 1 for Sunday to 7 for Saturday, which DIASEM is compared with.
		long diaDaSemana = calendar.get(Calendar.DAY_OF_WEEK);

		boolean proximoDia = false;

		// Leaves only through a return, so the schedule must hold DIASEM values that match
		// weekdays; shift rows are visited in the order the finder returned them.
		while (calculando) {

			for (DynamicVO chVO : listCargaHoraria) {

				Timestamp dhEntrada = buildDataHora(dhIniPrev,
						chVO.asBigDecimal("ENTRADA") != null ? chVO.asBigDecimal("ENTRADA") : BigDecimal.valueOf(0));
				Timestamp dhSaida = buildDataHora(dhIniPrev,
						chVO.asBigDecimal("SAIDA") != null ? chVO.asBigDecimal("SAIDA") : BigDecimal.valueOf(235959));

				if (diaDaSemana == chVO.asInt("DIASEM")) {

					// A start before the shift, or any start on a later day, jumps to the shift's
					// entry.
					if (dhIniPrev.getTime() < dhEntrada.getTime() || proximoDia) {
						dhIniPrev = dhEntrada;
						proximoDia = false;
					}

					if (dhIniPrev.getTime() >= dhEntrada.getTime() && dhIniPrev.getTime() <= dhSaida.getTime()) {
						dhIniPrev = new Timestamp(TimeUtils.add(dhIniPrev.getTime(), saldo.intValue(), Calendar.MINUTE));
						// Overflow past the exit: saldo keeps only the minutes beyond it and the
						// walk resumes at the exit, so a later shift row of the same day can take
						// the rest.
						if (dhIniPrev.getTime() > dhSaida.getTime()) {
							saldo = new BigDecimal(saldo.longValue()
									- (saldo.longValue() - TimeUtils.getDifferenceInMinutes(dhIniPrev, dhSaida)));
							dhIniPrev = dhSaida;
							continue;
						} else {
							return dhIniPrev;
						}
					}
				}
			}

			// No shift of this day finished the work: move one calendar day on, with DIASEM
			// wrapping from 7 to 1, and proximoDia starts that day at its entry.
			if (diaDaSemana == 7) {
				diaDaSemana = 1;
			} else {
				diaDaSemana++;
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			dhIniPrev = new Timestamp(calendar.getTimeInMillis());
			proximoDia = true;
		}
		return dhIniPrev;
	}

	/**
	 * Takes the schedule of the work center, or of its manufacturing plant (CODPLP) when the
	 * center has none; with neither, listCargaHoraria stays empty.
	 */
	private void buildCargaHoraria(BigDecimal codWcp) throws Exception {

		DynamicVO wcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("WorkCenter",
				new Object[] { codWcp });
		BigDecimal codigoCargaHoraria = null;

		if (wcVO.asBigDecimal("CODCARGAHOR") == null) {
			DynamicVO plantaManufaturaVO = (DynamicVO) this.dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("PlantaManufatura", new Object[] { wcVO.asBigDecimal("CODPLP") });
			codigoCargaHoraria = plantaManufaturaVO.asBigDecimal("CODCARGAHOR");
		} else {
			codigoCargaHoraria = wcVO.asBigDecimal("CODCARGAHOR");
		}

		if (codigoCargaHoraria != null) {
			Collection<DynamicVO> cargaHorariaVOLst = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"CargaHoraria", "this.CODCARGAHOR = ? ", new Object[] { codigoCargaHoraria }));

			for (DynamicVO chVO : cargaHorariaVOLst) {
				this.listCargaHoraria.add(chVO);
			}
		}

	}

	/**
	 * Loads the center's downtime with SITUACAO P ordered by DHINCIAL and maps MOTIVO codes P, M
	 * and C to labels; other codes leave the label null, shown empty. Each is measured in schedule
	 * minutes, so listCargaHoraria must be loaded first.
	 */
	private void buildIndisponibilidadeAtv(BigDecimal codWcp) throws Exception {
		FinderWrapper finderIndisponibilidade = new FinderWrapper("IndisponibilidadeWorkCenter",
				"this.CODWCP = ? AND this.SITUACAO = 'P'", new Object[] { codWcp });

		finderIndisponibilidade.setOrderBy("this.DHINCIAL");
		Collection<DynamicVO> indVOList = this.dwfEntityFacade.findByDynamicFinderAsVO(finderIndisponibilidade);

		for (DynamicVO indVO : indVOList) {

			Timestamp dhInicial = indVO.asTimestamp("DHINCIAL");
			Timestamp dhFinal = indVO.asTimestamp("DHFINAL");


			String motivo = null;
			if ("P".equals(indVO.asString("MOTIVO"))) {
				motivo = "Parada";
			} else if ("M".equals(indVO.asString("MOTIVO"))) {
				motivo = "Manutenção Preventiva";
			} else if ("C".equals(indVO.asString("MOTIVO"))) {
				motivo = "Manutenção Corretiva";
			}

			long leadtime = getCalculaLeadTimeIndisp(dhInicial, dhFinal);

			IndisponibilidadeAtv indisp = new IndisponibilidadeAtv(dhInicial, dhFinal, motivo, new BigDecimal(leadtime));

			listIndisponibilidade.add(indisp);
		}

	}

	/**
	 * Counts the minutes from dhInicio to dhFinal that fall inside shifts. Example with
	 * 080000-170000 shifts on Monday and Tuesday: Monday 15:00 to Tuesday 10:00 counts 120 minutes
	 * up to Monday's exit plus 120 from Tuesday's entry, 240 in all.
	 */
	private long getCalculaLeadTimeIndisp(Timestamp dhInicio, Timestamp dhFinal) throws Exception {

		// Without a work schedule the loop below would never find a matching day
		if (listCargaHoraria.isEmpty()) {
			return TimeUtils.getDifferenceInMinutes(dhFinal, dhInicio);
		}

		boolean calculando = true;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dhInicio);

		long diaDaSemana = calendar.get(Calendar.DAY_OF_WEEK);

		boolean proximoDia = false;

		long saldo = 0;

		while (calculando) {

			for (DynamicVO chVO : listCargaHoraria) {

				Timestamp dhEntrada = buildDataHora(dhInicio,
						chVO.asBigDecimal("ENTRADA") != null ? chVO.asBigDecimal("ENTRADA") : BigDecimal.valueOf(0));
				Timestamp dhSaida = buildDataHora(dhInicio,
						chVO.asBigDecimal("SAIDA") != null ? chVO.asBigDecimal("SAIDA") : BigDecimal.valueOf(235959));

				if (diaDaSemana == chVO.asInt("DIASEM")) {
					if (proximoDia) {
						dhInicio = dhEntrada;

						// On later days counting starts at the entry, and a day the downtime
						// outlasts adds its whole shift.
						if (dhFinal.getTime() <= dhSaida.getTime()) {
							saldo += TimeUtils.getDifferenceInMinutes(dhFinal, dhInicio);
							return saldo;
						} else {
							saldo += TimeUtils.getDifferenceInMinutes(dhSaida, dhEntrada);
						}
					} else {
						// The first day counts from the actual start without clamping it to the
						// entry; a start after the exit adds nothing.
						if (dhFinal.getTime() <= dhSaida.getTime()) {
							saldo += TimeUtils.getDifferenceInMinutes(dhFinal, dhInicio);
							return saldo;
						} else {
							if(dhInicio.getTime() <= dhSaida.getTime()) {
								saldo += TimeUtils.getDifferenceInMinutes(dhSaida, dhInicio);
							}
						}

					}
				}
			}

			if (diaDaSemana == 7) {
				diaDaSemana = 1;
			} else {
				diaDaSemana++;
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			dhInicio = new Timestamp(calendar.getTimeInMillis());
			proximoDia = true;
		}
		return saldo;
	}

	/**
	 * Builds a downtime row: numeric fields 0, TAMLOTEPAD left out, start, end and LEADTIME from
	 * the downtime, DESCRPROD the reason label, other text and timestamps empty.
	 */
	private JsonObject getJsonObjectIndisp(Timestamp dhInicial, Timestamp dhFinal, String motivo, BigDecimal leadTime)
			throws Exception {
		JsonObject indispJson = new JsonObject();
		for (String campo : camposFilaWC.keySet()) {

			Integer tipo = camposFilaWC.get(campo);
			Object valor = null;

			if (tipo == 2) {
				valor = 0;
			}

			if ("TAMLOTEPAD".equals(campo)) {
				continue;
			} else if ("LEADTIME".equals(campo)) {
				valor = leadTime;
			} else if ("DHINIPREV".equals(campo)) {
				valor = dhInicial;
			} else if ("DHFINPREV".equals(campo)) {
				valor = dhFinal;
			} else if ("DESCRPROD".equals(campo)) {
				valor = motivo;
			} else if ("DESCRICAO".equals(campo)) {
				valor = IndisponibilidadeAtv.descricao;
			}

			String valueAsString = getValueAsString(campo, tipo, valor);

			indispJson.addProperty(campo, valueAsString);

		}

		return indispJson;
	}

	/**
	 * Places an hour value in the HHMMSS form used by ENTRADA and SAIDA onto data's date. The
	 * value is padded to six digits with StringUtils.padr and converted with
	 * TimeUtils.bigDecimal2Timestamp, keeping only its hour, minute and second.
	 */
	private Timestamp buildDataHora(Timestamp data, BigDecimal hora) throws Exception {
		String horaAjustada = StringUtils.padr(hora, 6, '0');
		Timestamp horas = TimeUtils.bigDecimal2Timestamp(new BigDecimal(horaAjustada));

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
	 * Type 0 goes through String.valueOf and Timestamp.valueOf, so the value must be a Timestamp
	 * or text in its JDBC escape form. Type 2 turns Integer 0 into the text 0, and an unknown type
	 * throws.
	 */
	private String getValueAsString(String campo, Integer tipo, Object valor) throws Exception {

		if (valor == null) {
			return "";
		}

		String valorAsString = String.valueOf(valor);
		switch (tipo) {
		case 0:
			Timestamp valueAsObj = Timestamp.valueOf(valorAsString);
			return DDMMYYYY_HHMMSS.format(valueAsObj);
		case 1:
			return valorAsString;
		case 2:
			return new BigDecimal(valorAsString).toString();
		default:
			throw new Exception("Tipo '" + tipo + "' não suportado para o campo " + campo);
		}

	}

	/**
	 * Moves the activity's rows from oldCodWcp to codWcp and clears PRIORIDADE, so the activity
	 * carries no priority in the new center.
	 */
	public void alterWorkCenter(BigDecimal idIproc, BigDecimal codWcp, BigDecimal oldCodWcp, BigDecimal idEfx)
			throws Exception {

		Collection<PersistentLocalEntity> wcEntity = (EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("WorkCenterPorInstanciaProcesso",
						"this.IDIPROC = ? AND this.CODWCP = ? AND this.IDEFX = ?",
						new Object[] { idIproc, oldCodWcp, idEfx })));

		for (PersistentLocalEntity entity : wcEntity) {
			DynamicVO wcVO = (DynamicVO) entity.getValueObject();
			wcVO.setProperty("CODWCP", codWcp);
			wcVO.setProperty("PRIORIDADE", null);
			entity.setValueObject((EntityVO) wcVO);
		}

	}

	/**
	 * Serializes the schedule loaded by an earlier getRecordsAllFilaOperacao on this instance; on
	 * a fresh helper the array is empty.
	 */
	public JsonArray getCargaHorariaJson(BigDecimal codWcp) throws Exception {
		JsonArray listChJson = new JsonArray();
		for (DynamicVO chVO : listCargaHoraria) {
			JsonObject chJson = new JsonObject();
			chJson.addProperty("dia", chVO.asInt("DIASEM"));
			chJson.addProperty("entrada", bigDecimal2Time(
					chVO.asBigDecimal("ENTRADA") != null ? chVO.asBigDecimal("ENTRADA") : BigDecimal.valueOf(0)));
			chJson.addProperty("saida", bigDecimal2Time(
					chVO.asBigDecimal("SAIDA") != null ? chVO.asBigDecimal("SAIDA") : BigDecimal.valueOf(235959)));

			listChJson.add(chJson);
		}

		return listChJson;

	}

	/**
	 * Formats an HHMMSS-style number as HH:mm:ss, using the same padding and conversion as
	 * buildDataHora.
	 */
	private String bigDecimal2Time(BigDecimal time) throws Exception {
		String strOrigem = time.toString();

		strOrigem = StringUtils.padr(strOrigem, 6, '0');

		Timestamp data = TimeUtils.bigDecimal2Timestamp(new BigDecimal(strOrigem));
		return hhmmssFormat.format(data);
	}

}
