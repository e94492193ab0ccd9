/*
 * Decides whether a production-process instance has enough raw-material stock at the resolved
 * location to let a flow transition pass. The constructor looks up the operation repository, the
 * process id and the stock location in the database, so every field those lookups read is assigned
 * before them. Each avaliar call clears demandasMP and quantidadesPA and rebuilds them from the
 * instance's PAs, the materials list and its alternatives. It then reads stock for every material
 * involved in one query and reserves stock demand by demand in two passes. Quantities are
 * converted to each material's standard volume before they are stored.
 */
package br.com.meldaria.mgeprod.model.filtro;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.filtro.bean.DemandaMP;
import br.com.meldaria.mgeprod.model.filtro.bean.DemandaPorPA;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.mgeprod.model.helper.ControleRepositorioPAHelper;
import br.com.meldaria.mgeprod.model.utils.Pair;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Flow filter whose verdict comes from avaliar; both maps are rebuilt at the start of each call,
 * so a result reflects only the data read in that call.
 */
public class FiltroMP implements FlowFilter {

	private JdbcWrapper jdbc;
	private BigDecimal idiProc;
	private BigDecimal idefxBase;
	private BigDecimal idRPAOperacao = null;
	private BigDecimal codLocal = null;
	/**
	 * Demand per PA, keyed by (PA product, PA control); a null control key holds the demand of a
	 * PA whose list rows name no control, which getDemandaPA falls back to.
	 */
	private Map<Pair<BigDecimal, String>, DemandaPorPA> demandasMP;
	/**
	 * Quantity to produce (QTDPRODUZIR) per instance PA pair, used when a variable-quantity row
	 * finds nothing available in the repository.
	 */
	private Map<Pair<BigDecimal, String>, Double> quantidadesPA;
	/**
	 * Material this filter targets; when null, any unmet demand without alternatives fails the
	 * filter, otherwise only unmet demands for this material do.
	 */
	private BigDecimal codProdMP;
	/**
	 * Control of the targeted material; null accepts any control in the first reservation pass,
	 * while in validaMPreferenteAoPA it matches only list rows whose control is null.
	 */
	private String controleMP;
	/**
	 * Together with idefxBase, picks the TPRFXT row that may set the location and the company for
	 * this step.
	 */
	private BigDecimal sequenciaFxt;
	/**
	 * Read only to describe the transition in the error thrown for control type I.
	 */
	private BigDecimal idefxTransicao;
	/**
	 * Filled as a side effect of getIdRPAOperacao and read by validaMPreferenteAoPA; stays null
	 * when the flow element has no TPRATV row.
	 */
	private BigDecimal idProc;

	public FiltroMP(BigDecimal sequenciaFxt, BigDecimal idiProc, BigDecimal idefxBase, BigDecimal codProdMP, String controleMP, JdbcWrapper jdbc, BigDecimal idefxTransicao)
			throws Exception {
		this.jdbc = jdbc;
		this.idiProc = idiProc;
		this.idefxBase = idefxBase;
		this.codProdMP = codProdMP;
		this.controleMP = controleMP;
		this.sequenciaFxt = sequenciaFxt;
		this.idefxTransicao = idefxTransicao;
		this.demandasMP = new HashMap<Pair<BigDecimal, String>, DemandaPorPA>();
		this.quantidadesPA = new HashMap<Pair<BigDecimal, String>, Double>();
		// This call also assigns idProc, so it has to run in the constructor; getCodLocal next
		// relies on every field set above.
		this.idRPAOperacao = getIdRPAOperacao();
		this.codLocal = getCodLocal();
	}

	/**
	 * Takes the first TPRATV row for the flow element; with no row, both the returned id and
	 * idProc stay null.
	 */
	private BigDecimal getIdRPAOperacao() throws Exception {
		BigDecimal idrpaoper = null;
		NativeSql queIDRPA = new NativeSql(jdbc);
		queIDRPA.appendSql("SELECT ATV.IDRPAOPER, ATV.IDPROC ");
		queIDRPA.appendSql("FROM TPRATV ATV ");
		queIDRPA.appendSql("WHERE ATV.IDEFX = :IDEFX ");
		queIDRPA.setNamedParameter("IDEFX", idefxBase);
		ResultSet rs = queIDRPA.executeQuery();
		if (rs.next()) {
			idrpaoper = rs.getBigDecimal("IDRPAOPER");
			idProc = rs.getBigDecimal("IDPROC");
		}
		return idrpaoper;
	}

	/**
	 * Retorna o CODLOCAL para a MP de determinado processo.<br>
	 * 1o) Local definido para a MP no fluxo;<br>
	 * 2o) Local de origem da MP na lista de materiais;<br>
	 * 3o) Local do almoxarifado do processo.
	 * 
	 * @return CODLOCAL para a MP do processo instanciado.
	 * @throws Exception
	 */
	private BigDecimal getCodLocal() throws Exception {
		BigDecimal codLocal = null;

		NativeSql queLocalFiltroMP = new NativeSql(jdbc);
		queLocalFiltroMP.appendSql("SELECT CODLOCAL ");
		queLocalFiltroMP.appendSql("FROM TPRFXT ");
		queLocalFiltroMP.appendSql("WHERE IDEFXBASE = :IDEFXBASE ");
		queLocalFiltroMP.appendSql("  AND SEQUENCIA = :SEQUENCIA ");
		queLocalFiltroMP.setNamedParameter("IDEFXBASE", idefxBase);
		queLocalFiltroMP.setNamedParameter("SEQUENCIA", sequenciaFxt);

		// A step location of zero survives the next check, which tests only for null, and is then
		// replaced in the third step by the process location.
		ResultSet rs = queLocalFiltroMP.executeQuery();
		if (rs.next()) {
			codLocal = rs.getBigDecimal("CODLOCAL");
		}

		// verifica se foi configurado local especifico para a MP
		if (codLocal == null) {
			// 2o recupera CODLOCAL conforme MP/Controle + Processo
			NativeSql queLocalMP = new NativeSql(jdbc);
			// Matches the trimmed control or list rows without control; with several matches the
			// first row returned is used, as no ORDER BY is given.
			queLocalMP.appendSql("SELECT CODLOCALORIG ");
			queLocalMP.appendSql("  FROM TPRLMP LMP ");
			queLocalMP.appendSql("  WHERE LMP.IDEFX = :IDEXF ");
			queLocalMP.appendSql("    AND LMP.CODPRODMP = :CODPRODMP ");
			queLocalMP.appendSql("    AND (LMP.CONTROLEMP IS NULL OR LMP.CONTROLEMP = :CONTROLEMP) ");
			queLocalMP.setNamedParameter("IDEXF", idefxBase);
			queLocalMP.setNamedParameter("CODPRODMP", codProdMP);
			queLocalMP.setNamedParameter("CONTROLEMP", ComercialUtils.trimControleEstoque(controleMP));

			ResultSet rset = queLocalMP.executeQuery();
			if (rset.next()) {
				codLocal = rset.getBigDecimal("CODLOCALORIG");
			}
		}

		// verifica se foi encontrado local para a MP
		if (codLocal == null || codLocal.longValue() == 0) {
			// 3o) CODLOCAL configurado especifico para o processo
			NativeSql queLocalMPProc = new NativeSql(jdbc);
			// Reached when both earlier steps gave null or zero, e.g. step location null and list
			// origin 0. A null CODLOCALALMOXARIFE is returned as is; only a missing
			// instance/process row raises the exception.
			queLocalMPProc.appendSql("SELECT CODLOCALALMOXARIFE ");
			queLocalMPProc.appendSql("FROM TPRIPROC JOIN TPRPRC ON TPRIPROC.IDPROC = TPRPRC.IDPROC ");
			queLocalMPProc.appendSql("WHERE TPRIPROC.IDIPROC = :IDIPROC ");
			queLocalMPProc.setNamedParameter("IDIPROC", idiProc);

			rs = queLocalMPProc.executeQuery();
			if (rs.next()) {
				codLocal = rs.getBigDecimal("CODLOCALALMOXARIFE");
			} else {
				throw new Exception("CODLOCAL para buscar MP nao encontrado.");
			}
		}

		return codLocal;
	}

	/**
	 * Rebuilds the demands first because verificaDisponibilidadeMP works only on demandasMP as it
	 * stands.
	 */
	@Override
	public boolean avaliar() throws Exception {
		atualizaDemandaMP();
		return verificaDisponibilidadeMP();
	}

	private boolean verificaDisponibilidadeMP() throws Exception {
		// estoque de todas as MPs envolvidas
		Map<Pair<BigDecimal, String>, Double> estoquePorMPsEnvolvidas = getEstoqueMPsEnvolvidas();

		// Stock is read before this check, so its query runs even when the filter fails here; the
		// same map is then passed to every verificaEReserva call in both passes. The check fails
		// at once when some PA tracked for the process lacks the targeted material in its list.
		if (!validaMPreferenteAoPA()) {
			return false;
		}

		// 1a) reseta reserva de todas as demandas envolvidas
		Iterator<Entry<Pair<BigDecimal, String>, DemandaPorPA>> itrDempandasPorPA = demandasMP.entrySet().iterator();
		Iterator<DemandaMP> itrDempandasPorMP = null;
		// Resets the reservation state of every demand before either pass checks anything.
		while (itrDempandasPorPA.hasNext()) {
			itrDempandasPorMP = itrDempandasPorPA.next().getValue().getDemandasMP().iterator();
			while (itrDempandasPorMP.hasNext()) {
				itrDempandasPorMP.next().resetReserva();
			}
		}

		// 2a) verificar as MPs sem MP-Alternativa
		itrDempandasPorPA = demandasMP.entrySet().iterator();
		// Demands with neither an alternative nor a preferential material are checked in this
		// pass, before the flexible ones in the next.
		while (itrDempandasPorPA.hasNext()) {
			itrDempandasPorMP = itrDempandasPorPA.next().getValue().getDemandasMP().iterator();
			while (itrDempandasPorMP.hasNext()) {
				DemandaMP demandaMP = itrDempandasPorMP.next();
				// A failed reservation fails the filter only when no material is targeted, or when
				// the failing base material is the targeted one and controleMP is null or equal to
				// its control; e.g. with codProdMP 10, a shortage of product 12 is passed over
				// while one of product 10 returns false.
				if (!(demandaMP.possuiMPAlternativa() || demandaMP.possuiMPPreferencial())) {
					if (!demandaMP.verificaEReserva(estoquePorMPsEnvolvidas)) {
						Pair<BigDecimal, String> mpBase = demandaMP.getMpBase();
						if (codProdMP != null) {
							if (mpBase.getLeft().compareTo(codProdMP) == 0 && (controleMP == null || controleMP.equals(mpBase.getRight()))) {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			}
		}

		// 3a) verificar apenas as MPs com MP-Alternativa
		itrDempandasPorPA = demandasMP.entrySet().iterator();
		// Every demand with an alternative or preferential material must reserve, whatever the
		// targeted material; one failure returns false.
		while (itrDempandasPorPA.hasNext()) {
			itrDempandasPorMP = itrDempandasPorPA.next().getValue().getDemandasMP().iterator();
			while (itrDempandasPorMP.hasNext()) {
				DemandaMP demandaMP = itrDempandasPorMP.next();
				if (demandaMP.possuiMPAlternativa() || demandaMP.possuiMPPreferencial()) {
					if (!demandaMP.verificaEReserva(estoquePorMPsEnvolvidas)) {
						return false;
					}
				}
			}
		}

		// Also reached when demandasMP is empty, so an instance with no stock-checked materials
		// passes once the validation succeeds.
		return true;
	}

	/**
	 * Retorna estoque do local para as MPs envolvidas. Separado em Map por Pair<Codprod, controle>
	 * 
	 * @return Map de estoque por MP envolvida no processo.
	 * @throws Exception
	 */
	private Map<Pair<BigDecimal, String>, Double> getEstoqueMPsEnvolvidas() throws Exception {
		// Distinct material pairs across all PA demands, deduplicated with a linear contains check
		// and kept in first-seen order.
		List<Pair<BigDecimal, String>> mpsEnvolvidas = new ArrayList<Pair<BigDecimal, String>>();

		Iterator<Entry<Pair<BigDecimal, String>, DemandaPorPA>> itrDemandas = demandasMP.entrySet().iterator();
		List<Pair<BigDecimal, String>> list;
		while (itrDemandas.hasNext()) {
			list = itrDemandas.next().getValue().getMpsEnvolvidas();
			for (Pair<BigDecimal, String> pair : list) {
				if (!mpsEnvolvidas.contains(pair)) {
					mpsEnvolvidas.add(pair);
				}
			}
		}

		// The company comes from the step's TPRFXT row and falls back to the instance's company
		// when that row is missing or its CODEMP is null.
		BigDecimal codEmp = null;

		NativeSql queEmpresaFiltroMP = new NativeSql(jdbc);
		queEmpresaFiltroMP.appendSql("SELECT CODEMP ");
		queEmpresaFiltroMP.appendSql("FROM TPRFXT ");
		queEmpresaFiltroMP.appendSql("WHERE IDEFXBASE = :IDEFXBASE ");
		queEmpresaFiltroMP.appendSql("  AND SEQUENCIA = :SEQUENCIA ");
		queEmpresaFiltroMP.setNamedParameter("IDEFXBASE", idefxBase);
		queEmpresaFiltroMP.setNamedParameter("SEQUENCIA", sequenciaFxt);
		ResultSet rsCodEmp = queEmpresaFiltroMP.executeQuery();
		if (rsCodEmp.next()) {
			codEmp = rsCodEmp.getBigDecimal("CODEMP");
		}
		rsCodEmp.close();
		if (codEmp == null) {
			ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
			codEmp = cph.getCodEmpInstanciaProcesso(idiProc);
		}

		NativeSql queMPAlternativa = new NativeSql(jdbc);
		queMPAlternativa.appendSql("SELECT CODPROD, CONTROLE, ESTOQUE ");
		queMPAlternativa.appendSql("FROM TGFEST ");

		queMPAlternativa.appendSql("WHERE CODEMP = :CODEMP ");
		// Only stock rows with partner zero are read.
		queMPAlternativa.appendSql("AND CODPARC = 0 ");

		queMPAlternativa.appendSql("AND CODLOCAL = :CODLOCAL ");

		// The always-false seed lets each material add an OR term, and with no materials the
		// filter matches no rows. Two materials give "(1=2) OR (CODPROD = :CODPROD0 AND CONTROLE =
		// :CONTROLE0) OR (CODPROD = :CODPROD1 AND CONTROLE = :CONTROLE1)".
		queMPAlternativa.appendSql("AND ( (1=2) ");

		// todas as MPs envolvidas
		int indexCodprodMP = 0;
		int indexControleMP = 0;
		for (Pair<BigDecimal, String> demanda : mpsEnvolvidas) {
			queMPAlternativa.appendSql("OR (CODPROD = :CODPROD" + indexCodprodMP + " ");
			queMPAlternativa.appendSql("AND CONTROLE = :CONTROLE" + indexControleMP + ") ");
			queMPAlternativa.setNamedParameter("CODPROD" + indexCodprodMP, demanda.getLeft());
			queMPAlternativa.setNamedParameter("CONTROLE" + indexControleMP, ComercialUtils.trimControleEstoque(demanda.getRight()));
			indexCodprodMP++;
			indexControleMP++;
		}
		queMPAlternativa.appendSql(") ");
		queMPAlternativa.setNamedParameter("CODLOCAL", codLocal);
		queMPAlternativa.setNamedParameter("CODEMP", codEmp);

		Map<Pair<BigDecimal, String>, Double> estoquePorMpEnvolvida = new HashMap<Pair<BigDecimal, String>, Double>();
		ResultSet rs = queMPAlternativa.executeQuery();
		while (rs.next()) {
			// An empty control from stock becomes null so that it equals the key of a material
			// pair that carries no control.
			String controle = StringUtils.getEmptyAsNull(rs.getString("CONTROLE"));
			BigDecimal codprod = rs.getBigDecimal("CODPROD");
			Pair<BigDecimal, String> parProdControle = new Pair<BigDecimal, String>(codprod, controle);
			// If several rows map to one pair, the last one read wins.
			estoquePorMpEnvolvida.put(parProdControle, rs.getDouble("ESTOQUE"));
		}

		/*
		 * Se nao estiver no estoque deve ser inserida com estoque zerado
		 */
		if (mpsEnvolvidas.size() != estoquePorMpEnvolvida.size()) {
			// Materials with no stock row get zero, so every involved pair has an entry; the size
			// check only skips this loop when the counts already agree.
			for (Pair<BigDecimal, String> pair : mpsEnvolvidas) {
				if (!estoquePorMpEnvolvida.containsKey(pair)) {
					estoquePorMpEnvolvida.put(pair, 0d);
				}
			}
		}

		return estoquePorMpEnvolvida;
	}

	/**
	 * atualiza Map: demandasMP
	 */
	private void atualizaDemandaMP() throws Exception {
		// Both maps are emptied first, because demands left from an earlier evaluation would
		// otherwise be added to the new ones.
		demandasMP.clear();
		quantidadesPA.clear();

		ControleProcessoHelper cph = new ControleProcessoHelper(jdbc);
		Collection<DynamicVO> listaPAsProcesso = cph.getPAsInstanciaProcesso(idiProc);

		// Lista dos PAs envolvidos na instancia do processo
		ArrayList<Pair<BigDecimal, String>> codprodXControlePAProcesso = new ArrayList<Pair<BigDecimal, String>>();
		for (DynamicVO dynamicVO : listaPAsProcesso) {
			Pair<BigDecimal, String> parProdutoControle = new Pair<BigDecimal, String>(dynamicVO.asBigDecimal("CODPRODPA"), dynamicVO.asString("CONTROLEPA"));
			codprodXControlePAProcesso.add(parProdutoControle);
			// A PA pair listed twice keeps the later quantity here, while it appears twice in the
			// list.
			quantidadesPA.put(parProdutoControle, dynamicVO.asDouble("QTDPRODUZIR"));
		}

		// Standard materials go in first, because alternatives are only attached to PA demands
		// that already exist.
		incluiMPPadrao(codprodXControlePAProcesso);
		incluiMPAlternativa(codprodXControlePAProcesso);
	}

	/**
	 * Reads every alternative row of the flow element; incluiMPAlternativa filters them by PA in
	 * Java.
	 */
	private NativeSql montaQueryMPAlternativa() {
		NativeSql queMPAlternativa = new NativeSql(jdbc);
		queMPAlternativa.appendSql("SELECT * ");
		queMPAlternativa.appendSql("FROM TPRMPA ");
		queMPAlternativa.appendSql("WHERE IDEFX = :IDEFX ");
		queMPAlternativa.setNamedParameter("IDEFX", idefxBase);

		return queMPAlternativa;
	}

	/**
	 * Inclui MPs alternativas na instancia do processo de producao atualizada
	 * 
	 * @param pasInstnciaProcesso
	 *            - Lista dos PAs envolvidos na instancia do processo
	 * @throws Exception
	 */
	private void incluiMPAlternativa(ArrayList<Pair<BigDecimal, String>> pasInstnciaProcesso) throws Exception {
		NativeSql queMPAlternativa = montaQueryMPAlternativa();
		ResultSet rs = queMPAlternativa.executeQuery();

		while (rs.next()) {
			BigDecimal codprodPA = rs.getBigDecimal("CODPRODPA");
			String controlePA = rs.getString("CONTROLEPA");
			Pair<BigDecimal, String> parProdutoControle = new Pair<BigDecimal, String>(codprodPA, controlePA);

			// A row without CODPRODPA applies to every instance PA; a row for a PA outside the
			// instance is skipped.
			if (codprodPA == null || pasInstnciaProcesso.contains(parProdutoControle)) { // a instancia de producao tem o PA envolvido

				BigDecimal codprodMP = rs.getBigDecimal("CODPRODMP");
				String controleMP = rs.getString("CONTROLEMP");
				BigDecimal codprodMPAlt = rs.getBigDecimal("CODPRODMPALT");
				String controleMPAlt = rs.getString("CONTROLEMPALT");
				String tipoAlt = rs.getString("TIPOALT");

				DemandaPorPA demanda = null;
				// P attaches a preferential material and A an alternative one; any other TIPOALT,
				// null included, throws and aborts the whole evaluation.
				if ("P".equals(tipoAlt)) { // MP preferencial
					if (codprodPA != null) { // PA especifico
						// A PA with no stock-checked demand, not even under its generic key, gets
						// no alternative.
						demanda = getDemandaPA(parProdutoControle);
						if (demanda != null) {
							demanda.incluiMPPreferencial(codprodMP, controleMP, codprodMPAlt, controleMPAlt);
						}
					} else { // PA generico, para qualquer combinacao da lista de PAs abaixo
						// For a generic row, each instance PA is looked up in turn, so a PA pair
						// listed twice in the instance receives the same inclusion twice.
						for (Pair<BigDecimal, String> parPAControle : pasInstnciaProcesso) {
							demanda = getDemandaPA(parPAControle);
							if (demanda != null) {
								demanda.incluiMPPreferencial(codprodMP, controleMP, codprodMPAlt, controleMPAlt);
							}
						}
					}
				} else if ("A".equals(tipoAlt)) { // MP alternativa
					if (codprodPA != null) { // PA especifico
						demanda = getDemandaPA(parProdutoControle);
						if (demanda != null) {
							demanda.incluiMPAlternativa(codprodMP, controleMP, codprodMPAlt, controleMPAlt);
						}
					} else { // PA generico, para qualquer instancia do PA genero com qualquer controle
						for (Pair<BigDecimal, String> parPAControle : pasInstnciaProcesso) {
							demanda = getDemandaPA(parPAControle);
							if (demanda != null) {
								demanda.incluiMPAlternativa(codprodMP, controleMP, codprodMPAlt, controleMPAlt);
							}
						}
					}
				} else {
					throw new Exception("TPRMPA.TIPOALT inválido: " + tipoAlt);
				}
			}
		}
	}

	/**
	 * The PA's demand, or the one kept under its product with a null control when its list of
	 * materials names no control. Null when the PA has no stock-checked list entry.
	 */
	private DemandaPorPA getDemandaPA(Pair<BigDecimal, String> parPAControle) {
		DemandaPorPA demanda = demandasMP.get(parPAControle);
		// The exact pair wins; e.g. with (100, "L1") absent but (100, null) present, the demand
		// for product 100 without control is returned.
		return demanda != null ? demanda : demandasMP.get(new Pair<BigDecimal, String>(parPAControle.getLeft(), null));
	}

	// avalia a expressao JS e retorna o resultado como texto
	private static String avaliarJS(String jsExpression) {
		// Runs the formula with Rhino inside a new object over fresh standard objects and returns
		// String.valueOf of its result; script errors propagate to the caller.
		String retString = null;
		Context context = Context.enter();
		try {
			ScriptableObject scope = context.initStandardObjects();
			Scriptable scriptable = context.newObject(scope);
			Script script = context.compileString(jsExpression, "FiltroMP::avaliarJS()", 0, null);

			Object result = script.exec(context, scriptable);
			retString = String.valueOf(result);
		} finally {
			// Exiting in finally releases the context this thread entered, even when compiling or
			// running the script throws.
			Context.exit();
		}
		return retString;
	}

	/**
	 * Builds demandasMP from the materials list in three stages: standard-volume multipliers, one
	 * demand per accepted list row, then spreading generic-PA materials to the same product's
	 * specific-control entries.
	 */
	private void incluiMPPadrao(ArrayList<Pair<BigDecimal, String>> pasInstnciaProcesso) throws Exception {
		// Pegar volumes padroes e um multiplicador associado a cada um
		NativeSql queVolumes = montaQueryVolumePadrao();
		ResultSet rsVolumes = queVolumes.executeQuery();
		// Mapa onde gravara os PAS que nao possuem controle Lote
		Map<BigDecimal, DemandaPorPA> demandasGenericasMP = new HashMap<BigDecimal, DemandaPorPA>();
		/*
		 * Multiplicador para converter a quantidade de cada par produto/volume para o volume padrao
		 */
		Map<Pair<BigDecimal, String>, Double> multiplicadorPorProdVol = new HashMap<Pair<BigDecimal, String>, Double>();

		BigDecimal codprod;
		String codvol;
		String divideMultiplica;
		Double quantidade;
		Double multiplicador;

		/*
		 * Para cada par produto/volume permanece o primeiro multiplicador encontrado
		 */

		while (rsVolumes.next()) {

			codprod = rsVolumes.getBigDecimal("CODPROD");
			codvol = rsVolumes.getString("CODVOL");
			divideMultiplica = rsVolumes.getString("DIVIDEMULTIPLICA");
			quantidade = rsVolumes.getDouble("QUANTIDADE");

			// D divides, M multiplies and any other value leaves 1; e.g. D with 12 gives 1/12, so
			// 24 units become 2, and M with 1000 turns 0.5 into 500. A D factor of zero, or SQL
			// NULL read as 0, yields an infinite multiplier rather than an exception.
			multiplicador = 1d;
			/*
			 * D = DIvidir M = Multiplicar
			 */
			if ("D".equals(divideMultiplica)) {
				multiplicador = 1 / quantidade;
			} else if ("M".equals(divideMultiplica)) {
				multiplicador = quantidade;
			}

			Pair<BigDecimal, String> parProdVol = new Pair<BigDecimal, String>(codprod, codvol);
			// The first multiplier per product/volume pair is kept, and later rows for that pair
			// are ignored.
			if (!multiplicadorPorProdVol.containsKey(parProdVol)) {
				multiplicadorPorProdVol.put(parProdVol, multiplicador);
			}
		}

		NativeSql queListaMateriais = montaQueryMPPadrao(pasInstnciaProcesso);
		ResultSet rsFiltroSQL = queListaMateriais.executeQuery();

		Double quantidadeLote;
		Double quantidadeEmRepositorio;
		Double quantidadeMPNecessaria;
		Double quantidadeMPNecessariaVolPadrao;
		String tipoControleMP;
		String controleMP = null;
		BigDecimal codProdPA;
		String controlePA;
		String formulaControleMP;
		ControleRepositorioPAHelper crpah;

		while (rsFiltroSQL.next()) {
			codProdPA = rsFiltroSQL.getBigDecimal("CODPRODPA");
			controlePA = rsFiltroSQL.getString("CONTROLEPA");
			// Se o PA especificado na estrutura não está na lista
			// de PA's participantes da instancia do processo, a
			// leitura da lista de materiais é encerrada
			if ((codProdPA == null) || (controlePA == null) || pasInstnciaProcesso.contains(new Pair<BigDecimal, String>(codProdPA, controlePA))) {
				quantidadeMPNecessaria = 0d;
				quantidadeMPNecessariaVolPadrao = 0d;
				controleMP = null;
				BigDecimal codprodMP = rsFiltroSQL.getBigDecimal("CODPRODMP");
				String codVolMPNecessaria = rsFiltroSQL.getString("CODVOL");

				tipoControleMP = rsFiltroSQL.getString("TIPOCONTROLEMP");
				if ("L".equals(tipoControleMP)) {
					controleMP = rsFiltroSQL.getString("CONTROLEMP");
				} else if ("H".equals(tipoControleMP)) {
					controleMP = controlePA;
				} else if ("F".equals(tipoControleMP)) {
					formulaControleMP = rsFiltroSQL.getString("FORMCONTROLEMP");
					if (formulaControleMP == null) {
						throw new Exception("FORMCONTROLEMP não encontrada.");
					}

					controleMP = avaliarJS(formulaControleMP);
				} else if ("I".equals(tipoControleMP)) {
					EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO efxVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", new Object[] { idefxTransicao });
					StringBuffer msg = new StringBuffer();
					msg.append("Filtro de transição");
					if (StringUtils.isNotEmpty(efxVO.asString("DESCRICAO"))) {
						msg.append(" com descrição '").append(efxVO.asString("DESCRICAO")).append("' ");
					}
					msg.append("do tipo 'Estoque diponível de MP' e matéria-prima com tipo de controle igual 'Automático' não implementado.");
					throw new Exception(msg.toString());
				}

				String tipoQtd = rsFiltroSQL.getString("TIPOQTD");
				// V scales QTDMISTURA by the PA quantity available in the operation repository or,
				// when that is null, by the instance quantity of the same PA pair; e.g. a mix of
				// 0.5 with 40 available needs 20. F uses QTDMISTURA as is, and any other type
				// leaves zero.
				if ("V".equals(tipoQtd)) {
					crpah = new ControleRepositorioPAHelper(jdbc);
					quantidadeEmRepositorio = null;
					/*
					 * Considera a quantidade em repositorio para aquele PA que esteja disponivel no momento para avaliar qual sera a MP a ser
					 * consumida.
					 */
					quantidadeEmRepositorio = crpah.getQuantidadePADisponivel(idRPAOperacao, null, idiProc, codProdPA, controlePA);

					if (quantidadeEmRepositorio != null) {
						quantidadeMPNecessaria = rsFiltroSQL.getDouble("QTDMISTURA") * quantidadeEmRepositorio;
					} else {
						Pair<BigDecimal, String> parProdutoControle = new Pair<BigDecimal, String>(codProdPA, controlePA);
						quantidadeLote = null;
						quantidadeLote = this.quantidadesPA.get(parProdutoControle);
						// The lookup uses the exact pair, so a row whose PA control is null finds
						// a quantity only when the instance lists that PA with a null control.
						if (quantidadeLote == null) {
							throw new Exception("Tentando calcular quantidade de MP necessária para PA inexistente na instancia do processo.");
						}
						quantidadeMPNecessaria = rsFiltroSQL.getDouble("QTDMISTURA") * quantidadeLote;
					}
				} else if ("F".equals(tipoQtd)) {
					/*
					 * Quantidade fixa
					 */
					quantidadeMPNecessaria = rsFiltroSQL.getDouble("QTDMISTURA");
				}

				// Converted with the material's multiplier for the row's volume; without one, the
				// quantity is taken as already standard.
				Pair<BigDecimal, String> parProdVol = new Pair<BigDecimal, String>(codprodMP, codVolMPNecessaria);
				if (multiplicadorPorProdVol.containsKey(parProdVol)) {
					quantidadeMPNecessariaVolPadrao = multiplicadorPorProdVol.get(parProdVol) * quantidadeMPNecessaria;
				} else {
					quantidadeMPNecessariaVolPadrao = quantidadeMPNecessaria;
				}

				// For a PA without control, the first material creates the generic demand and also
				// an entry under the (product, null) key; later materials of that product go only
				// to the generic demand, and the merge below adds them to that entry.
				if (controlePA == null) {
					if (demandasGenericasMP.containsKey(codProdPA)) {
						DemandaPorPA demandaMP = demandasGenericasMP.get(codProdPA);
						demandaMP.incluiDemandaMP(codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
						continue;
					}

					DemandaPorPA demandaDoPA = new DemandaPorPA();
					demandaDoPA.incluiDemandaMP(codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
					demandasGenericasMP.put(codProdPA, demandaDoPA);

					Pair<BigDecimal, String> parPAControle = new Pair<BigDecimal, String>(codProdPA, controlePA);
					incluiDemandaMP(parPAControle, codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);

				} else {
					Pair<BigDecimal, String> parPAControle = new Pair<BigDecimal, String>(codProdPA, controlePA);
					// Rows with a specific control go straight to the entry of their own PA pair.
					incluiDemandaMP(parPAControle, codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
				}
			} else {
				break;
			}
		}

		/*
		 * Para cada PA generico, deve ser somada cada um dos MPs com a mesma quantidade aos PAs genericos e especificos
		 *
		 * Um controle especifico despreza o generico
		 */
		if (demandasGenericasMP.size() > 0) {

			//Busca entry a entry da demanda generica
			Iterator<Entry<BigDecimal, DemandaPorPA>> itrDemandasGenericas = demandasGenericasMP.entrySet().iterator();
			// Each generic material is added, with the generic quantities, to every demandasMP
			// entry of the same product that lacks that base material. E.g. generic needs MP 5 at
			// 2 and MP 6 at 3, and (100, "L1") needs MP 5 at 4, so L1 ends with MP 5 at 4 and MP 6
			// at 3.
			while (itrDemandasGenericas.hasNext()) {
				Entry<BigDecimal, DemandaPorPA> entryGenerica = itrDemandasGenericas.next();
				BigDecimal codProd = entryGenerica.getKey();
				DemandaPorPA demandaGenericaPA = entryGenerica.getValue();
				
				Pair<BigDecimal, String> mpBase;
				//Recuperar itrerativamente todos os MPs da demanda generica
				Iterator<DemandaMP> itr = demandaGenericaPA.getDemandasMP().iterator();
				while (itr.hasNext()) {
					DemandaMP demanda = itr.next();
					mpBase = demanda.getMpBase();
					
					//Busca entry a entry na demanda valida para achar correspondencias no PA conforme codProd
					Iterator<Entry<Pair<BigDecimal, String>, DemandaPorPA>> itrValidaEntry = demandasMP.entrySet().iterator();
					while (itrValidaEntry.hasNext()) {
						Entry<Pair<BigDecimal, String>, DemandaPorPA> entry = itrValidaEntry.next();

						// Objects.equals lets the generic demand of rows without CODPRODPA, keyed
						// by null, reach only entries whose product is also null.
						if (Objects.equals(entry.getKey().getLeft(), codProd)) {
							DemandaPorPA demandaPa = entry.getValue();
							if(!demandaPa.contemMPBase(mpBase)) {
								demandaPa.incluiDemandaMP(mpBase.getLeft(), mpBase.getRight(), demanda.getQuantidade(), demanda.getCodVol(),
												demanda.getQuantidadeVolPadrao());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends to the PA pair's demand and creates and stores that demand on first use.
	 */
	private void incluiDemandaMP(Pair<BigDecimal, String> parPAControle, BigDecimal codprodMP, String controleMP, Double quantidadeMPNecessaria, String codVolMPNecessaria, Double quantidadeMPNecessariaVolPadrao) {
		if (demandasMP.containsKey(parPAControle)) {
			DemandaPorPA demandaMP = demandasMP.get(parPAControle);
			demandaMP.incluiDemandaMP(codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
		} else {
			DemandaPorPA demandaDoPA = new DemandaPorPA();
			demandaDoPA.incluiDemandaMP(codprodMP, controleMP, quantidadeMPNecessaria, codVolMPNecessaria, quantidadeMPNecessariaVolPadrao);
			demandasMP.put(parPAControle, demandaDoPA);
		}
	}

	/**
	 * The SQL text comes from the resource named queVolume.sql, loaded through this class;
	 * incluiMPPadrao reads CODPROD, CODVOL, DIVIDEMULTIPLICA and QUANTIDADE from its rows.
	 */
	private NativeSql montaQueryVolumePadrao() throws Exception {
		NativeSql queVolume = new NativeSql(jdbc);
		queVolume.loadSql(getClass(), "queVolume.sql");
		queVolume.setNamedParameter("IDEFX", idefxBase);
		queVolume.setNamedParameter("IDIPROC", idiProc);

		return queVolume;
	}

	/**
	 * Selects only stock-checked rows (VERIFICAEST = 'S') of the flow element whose PA is empty or
	 * belongs to the instance; a blank list control, normalized by nullValue to a space, matches
	 * any instance control.
	 */
	private NativeSql montaQueryMPPadrao(ArrayList<Pair<BigDecimal, String>> pasInstnciaProcesso) {
		NativeSql queListaMateriais = new NativeSql(jdbc);
		queListaMateriais.appendSql("SELECT * ");
		queListaMateriais.appendSql("FROM TPRLMP LMP ");
		queListaMateriais.appendSql("WHERE IDEFX = :IDEFX ");
		queListaMateriais.appendSql("AND VERIFICAEST = 'S' ");
		// EXISTS para deixar somente os PA que participam da instancia do processo de producao
		queListaMateriais.appendSql("AND (CODPRODPA IS NULL OR ");
		queListaMateriais.appendSql("\t\t\tEXISTS ( ");
		queListaMateriais.appendSql("\t\t\t \t\tSELECT 1 ");
		queListaMateriais.appendSql("\t\t\t\t\tFROM TPRIPA IPA ");
		queListaMateriais.appendSql("\t\t\t\t\tWHERE IDIPROC = :IDIPROC ");
		queListaMateriais.appendSql("\t\t\t\t\tAND IPA.CODPRODPA = LMP.CODPRODPA ");
		queListaMateriais.appendSql("\t\t\t\t\tAND (nullValue(LMP.CONTROLEPA, ' ') = ' ' OR IPA.CONTROLEPA = LMP.CONTROLEPA)");
		queListaMateriais.appendSql("\t\t\t)");
		queListaMateriais.appendSql("\t)");

		queListaMateriais.setNamedParameter("IDEFX", idefxBase);
		queListaMateriais.setNamedParameter("IDIPROC", idiProc);

		return queListaMateriais;
	}

	public BigDecimal getIdefxTransicao() {
		return idefxTransicao;
	}

	/**
	 * Changes the element whose description appears in the error raised for control type I.
	 */
	public void setIdefxTransicao(BigDecimal idefxTransicao) {
		this.idefxTransicao = idefxTransicao;
	}

	/**
	 * Retorna "verdadeiro" se todos os PAs rastreados no processo possuírem a MP
	 * na lista de materiais do elemento de fluxo.
	 * 
	 * @return verdadeiro se nenhum PA do processo ficar sem a MP na estrutura
	 * @throws Exception
	 */
	private boolean validaMPreferenteAoPA() throws Exception {
		BigDecimal codProdPA = null;
		String controlePA = null;
		boolean returnValidation = false;
		Set<BigDecimal> setReturnCodProdPA = new HashSet<BigDecimal>();

		// RECUPERA DADOS DO PA RASTREADO NO PROCESSO DE PRODUCAO
		NativeSql queryPA = new NativeSql(jdbc);
		// Distinct PA pairs from the process lots of idProc whose activity belongs to this flow
		// element; with idProc null no row matches, no PA is checked, and the method returns true.
		queryPA.appendSql("SELECT DISTINCT PLOP.CODPRODPA, PLOP.CONTROLEPA ");
		queryPA.appendSql("FROM TPRILOP ILOP INNER JOIN TPRPLOP PLOP ON (PLOP.NULOP = ILOP.NULOP) ");
		queryPA.appendSql("\t\t\t\t\t INNER JOIN TPRATV ATV ON (ATV.IDPROC = ILOP.IDPROC) ");
		queryPA.appendSql("WHERE ILOP.IDPROC = :IDPROC ");
		queryPA.appendSql("AND ATV.IDEFX = :IDEFX ");
		queryPA.setReuseStatements(true);
		queryPA.setNamedParameter("IDPROC", idProc);
		queryPA.setNamedParameter("IDEFX", idefxBase);
		ResultSet rsPA = queryPA.executeQuery();

		// VERIFICA SE PARA A MP EXISTE UMA EQUIVALENCIA PREFERENTE PARA O PA RASTREADO DO PROCESSO
		NativeSql queryFiltroMPparaPA = new NativeSql(jdbc);
		queryFiltroMPparaPA.appendSql("SELECT DISTINCT LMP.IDEFX ");
		queryFiltroMPparaPA.appendSql("FROM TPRLMP LMP INNER JOIN TPRLPA LPA ON (LPA.CODPRODPA = LMP.CODPRODPA) ");
		queryFiltroMPparaPA.appendSql("\t\t\t\t   INNER JOIN TPRILOP ILOP ON (ILOP.IDPROC = LPA.IDPROC) ");
		queryFiltroMPparaPA.appendSql("                INNER JOIN TPRPLOP PLOP ON (PLOP.NULOP = ILOP.NULOP) ");
		queryFiltroMPparaPA.appendSql("WHERE LMP.IDEFX = :IDEFX ");
		queryFiltroMPparaPA.appendSql("AND ILOP.IDPROC = :IDPROC ");
		queryFiltroMPparaPA.appendSql("AND LPA.CODPRODPA = :CODPRODPA ");
		queryFiltroMPparaPA.appendSql("AND (LPA.CONTROLEPA IS NULL OR LPA.CONTROLEPA = :CONTROLEPA) ");
		queryFiltroMPparaPA.appendSql("AND LMP.CODPRODMP = :CODPRODMP ");
		queryFiltroMPparaPA.appendSql("AND (LMP.CONTROLEMP IS NULL OR LMP.CONTROLEMP = :CONTROLEMP) ");

		// Marked for statement reuse because it runs once per tracked PA, with new parameters each
		// time.
		queryFiltroMPparaPA.setReuseStatements(true);

		while (rsPA.next()) {
			codProdPA = rsPA.getBigDecimal("CODPRODPA");
			controlePA = rsPA.getString("CONTROLEPA");

			queryFiltroMPparaPA.setNamedParameter("IDEFX", idefxBase);
			queryFiltroMPparaPA.setNamedParameter("IDPROC", idProc);
			queryFiltroMPparaPA.setNamedParameter("CODPRODPA", codProdPA);
			queryFiltroMPparaPA.setNamedParameter("CONTROLEPA", controlePA);
			queryFiltroMPparaPA.setNamedParameter("CODPRODMP", codProdMP);
			// A null controleMP or controlePA matches only list rows whose control is null, since
			// an SQL equality with null is never true.
			queryFiltroMPparaPA.setNamedParameter("CONTROLEMP", controleMP);
			ResultSet rs = queryFiltroMPparaPA.executeQuery();

			// SE NÃO EXISTE MP PREFERENCIAL PARA O PA DO PROCESSO, ARMAZENA O PRODUTO PARA RETORNAR UM CONTEÚDO RESUMINDO A VALIDAÇÃO
			if (!rs.next()) {
				// Any PA with no matching list row lands in the set, and a single such PA makes
				// the result false.
				setReturnCodProdPA.add(codProdPA);
			}

			rs.close();
		}

		if (setReturnCodProdPA.isEmpty()) {
			returnValidation = true;
		}

		rsPA.close();

		// RETORNA VERDADEIRO SE NÃO EXISTE NENHUM PA PARA A MP PARTICIPANTE NO PROCESSO QUE NÃO POSSUI EQUIVALENCIA PREFERENCIAL
		return returnValidation;
	}
}
