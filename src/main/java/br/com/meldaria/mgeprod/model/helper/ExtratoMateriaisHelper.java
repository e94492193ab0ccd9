/*
 * Builds the materials statement for a production order identified by nulop, and the related XML
 * lists. montaListaMateriasPrimas queries each raw material of the order and works out its
 * requirement, its available stock, the quantity already substituted and a balance. It stores the
 * result per product/control pair in extratoMateriais, which asXMLElement and getMateriasPrimas
 * then read. montaListaMaterialAlternativo and montaListaProdutoAcabadoLancamentoOP build their
 * XML straight from queries without touching that map. The three statements created in the
 * constructor are reused by the private query methods on every call, so releaseResources must be
 * called once the helper is no longer used.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.lancamento.ConfiguracoesEstoque;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ExtratoMateriaisHelper {

	/**
	 * Shared by the three reusable statements and by every per-call query built in this class.
	 */
	private JdbcWrapper jdbc;

	/**
	 * Written only by montaListaMateriasPrimas and never cleared, so repeated calls accumulate
	 * entries, and put replaces the value of an equal key. Iteration order is HashMap order, not
	 * query order.
	 */
	private HashMap<ProdutoControle, InfoMateriaPrima> extratoMateriais = new HashMap<ProdutoControle, InfoMateriaPrima>();

	/**
	 * Reused statement behind getQtdSubstituida; each call rebinds all five named parameters
	 * before executing.
	 */
	private NativeSql sqlBuscaQtdSubstituida;

	/**
	 * Reused statement behind getTotalNecessidade, bound the same way as sqlBuscaQtdSubstituida.
	 */
	private NativeSql sqlBuscaTotalNecessidade;

	/**
	 * Reused statement behind getTotalNecessidadeAlt, which also binds the main material's code
	 * and control.
	 */
	private NativeSql sqlBuscaTotalNecessidadeAlt;

	/**
	 * Loads the three SQL resources stored beside this class and marks them for statement reuse,
	 * since they run once per material row.
	 */
	public ExtratoMateriaisHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		try {

			sqlBuscaQtdSubstituida = new NativeSql(jdbc, ExtratoMateriaisHelper.class,
					"ExtratoMateriaisHelper_queBuscaMateriaisJaSubstituidos.sql");
			sqlBuscaQtdSubstituida.setReuseStatements(true);
			sqlBuscaTotalNecessidade = new NativeSql(jdbc, ExtratoMateriaisHelper.class,
					"ExtratoMateriaisHelper_queBuscaTotalNecessidadeMP.sql");
			sqlBuscaTotalNecessidade.setReuseStatements(true);
			sqlBuscaTotalNecessidadeAlt = new NativeSql(jdbc, ExtratoMateriaisHelper.class,
					"ExtratoMateriaisHelper_queBuscaTotalNecessidadeMPALT.sql");
			sqlBuscaTotalNecessidadeAlt.setReuseStatements(true);

		} catch (Exception e) {
		}
	}

	/**
	 * Static and null-tolerant, so it can be called from a finally block even when construction of
	 * the helper never happened.
	 */
	public static void releaseResources(ExtratoMateriaisHelper helper) {
		if (helper != null) {
			NativeSql.releaseResources(helper.sqlBuscaQtdSubstituida);
			NativeSql.releaseResources(helper.sqlBuscaTotalNecessidade);
			NativeSql.releaseResources(helper.sqlBuscaTotalNecessidadeAlt);
		}
	}

	/**
	 * Reads the order's raw-material rows and, for each one, combines four lookups: the
	 * requirement for the whole order (no finished product), stock at the row's CODPLP, the
	 * substituted quantity, and a volume conversion of the requirement. It then stores an
	 * InfoMateriaPrima in extratoMateriais.
	 */
	public void montaListaMateriasPrimas(BigDecimal nulop, BigDecimal userID) throws Exception {
		NativeSql sqlBuscaMPs = new NativeSql(jdbc);
		ResultSet resultBuscaMPs = null;
		NativeSql sqlBuscaEstoqueMateriasPrimas = null;
		try {
		sqlBuscaMPs.loadSql(ExtratoMateriaisHelper.class, "ExtratoMateriais_queBuscaListaMateriasPrimas.sql");

		// The loaded SQL text is changed at the NAO_USA_SERVICO marker only when this parameter is
		// off.
		boolean atualizaEstoqueServico = MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");
		if (!atualizaEstoqueServico) {
			sqlBuscaMPs.removeSQLComment("NAO_USA_SERVICO");
		}

		sqlBuscaMPs.setNamedParameter("NULOP", nulop);

		resultBuscaMPs = sqlBuscaMPs.executeQuery();

		// Built once from the user's stock configuration and reused for every row; only its three
		// named parameters change per material.
		sqlBuscaEstoqueMateriasPrimas = getQueryEstoqueMateriaPrima(userID);
		sqlBuscaEstoqueMateriasPrimas.setReuseStatements(true);

		ResultSet result = null;
		BigDecimal necessidade;

		while (resultBuscaMPs.next()) {
			ProdutoControle materiaPrima = new ProdutoControle(resultBuscaMPs.getBigDecimal("CODPRODMP"),
					ComercialUtils.trimControleEstoque(resultBuscaMPs.getString("CONTROLEMP")));
			BigDecimal qtdDisponivel = BigDecimal.ZERO;
			// A null finished product binds code 0 and control " ", so the requirement covers the
			// material across the order rather than one finished product.
			necessidade = getTotalNecessidade(nulop, materiaPrima, null);

			sqlBuscaEstoqueMateriasPrimas.setNamedParameter("CODPRODMP", materiaPrima.getCodProd());
			sqlBuscaEstoqueMateriasPrimas.setNamedParameter("CONTROLEMP", materiaPrima.getControleOrEmpty());
			sqlBuscaEstoqueMateriasPrimas.setNamedParameter("CODPLP", resultBuscaMPs.getBigDecimal("CODPLP"));
			result = sqlBuscaEstoqueMateriasPrimas.executeQuery();
			// Only the first stock row is read; no row leaves the available quantity at zero.
			if (result.next()) {
				qtdDisponivel = BigDecimalUtil.getValueOrZero(result.getBigDecimal("DISPONIVEL"));
			}

			BigDecimal qtdSub = getQtdSubstituida(nulop, materiaPrima, null);

			// Closed inside the loop so the reused statement can run again for the next material.
			result.close();

			// Only the requirement is converted through CODVOLALT; estoque and qtdSubstituida are
			// stored as queried.
			ComercialUtils.MontantesVolumeAlternativo dadosVolAlt = ComercialUtils.calcularVolumeAlternativo(
					materiaPrima.getCodProd(), resultBuscaMPs.getString("CODVOLALT"), materiaPrima.getControleOrEmpty(),
					BigDecimal.ZERO, necessidade);

			InfoMateriaPrima infoMP = new InfoMateriaPrima();
			infoMP.decimaisQuantidade = resultBuscaMPs.getInt("DECQTD");
			infoMP.descricao = resultBuscaMPs.getString("DESCRPROD");
			infoMP.estoque = qtdDisponivel;
			infoMP.referencia = StringUtils.getNullAsEmpty(resultBuscaMPs.getString("REFERENCIA"));
			infoMP.necessidade = dadosVolAlt.getVlrVolAlternativo();
			infoMP.qtdSubstituida = BigDecimalUtil.getValueOrZero(qtdSub);

			// The flag marks a material with any nonzero substituted quantity, positive or
			// negative.
			infoMP.existeMpAlternativa = qtdSub.compareTo(BigDecimal.ZERO) != 0;

			// Must run after estoque, necessidade and qtdSubstituida are assigned, because it
			// reads all three.
			infoMP.calculaSaldo();

			infoMP.unidade = resultBuscaMPs.getString("CODVOLPADRAO");

			extratoMateriais.put(materiaPrima, infoMP);
		}

		resultBuscaMPs.close();
		} finally {
			JdbcUtils.closeResultSet(resultBuscaMPs);
			NativeSql.releaseResources(sqlBuscaMPs);
			NativeSql.releaseResources(sqlBuscaEstoqueMateriasPrimas);
		}
	}

	/**
	 * For main material mp in order item seqop of finished product pa, lists the alternative
	 * materials returned by the query. Each alternative gets its own requirement relative to mp,
	 * its substituted quantity, and its stock at codplp. The result is returned as "materiaPrima"
	 * children of a "materialAlternativo" element, sorted by ORDEM.
	 */
	public Element montaListaMaterialAlternativo(BigDecimal nulop, BigDecimal seqop, ProdutoControle pa,
			ProdutoControle mp, BigDecimal codplp, BigDecimal tamLote, BigDecimal userID) throws Exception {
		NativeSql sqlBuscaMPs = null;
		ResultSet resultBuscaMPs = null;
		NativeSql sqlBuscaEstoqueMateriaPrimaAlternativa = null;
		try {
			sqlBuscaMPs = new NativeSql(jdbc, getClass(),
					"ExtratoMateriaisHelper_queBuscaMateriasPrimasAlternativas.sql");

			sqlBuscaMPs.setNamedParameter("NULOP", nulop);
			sqlBuscaMPs.setNamedParameter("SEQOP", seqop);
			sqlBuscaMPs.setNamedParameter("CODPRODPA", pa.getCodProd());
			sqlBuscaMPs.setNamedParameter("CONTROLEPA", pa.getControleOrEmpty());
			sqlBuscaMPs.setNamedParameter("CODPRODMP", mp.getCodProd());
			sqlBuscaMPs.setNamedParameter("CONTROLEMP", mp.getControleOrEmpty());
			sqlBuscaMPs.setNamedParameter("TAMLOTE", tamLote);

			resultBuscaMPs = sqlBuscaMPs.executeQuery();

			int ordem = 0;
			List<Integer> lstOrdem = new ArrayList<Integer>();

			// A fresh stock query from the user's configuration, reused across rows and released
			// in finally.
			sqlBuscaEstoqueMateriaPrimaAlternativa = getQueryEstoqueMateriaPrima(userID);
			ResultSet resultBuscaEstConf = null;

			List<Element> lstMPsElem = new ArrayList<Element>();

			while (resultBuscaMPs.next()) {
				Element materiaPrimaAlternativa = new Element("materiaPrima");
				ProdutoControle mpAlternativa = new ProdutoControle(resultBuscaMPs.getBigDecimal("CODPRODMPALT"),
						resultBuscaMPs.getString("CONTROLEMPALT"));
				BigDecimal estoque = BigDecimal.ZERO;
				BigDecimal qtdJaLancado = BigDecimalUtil.getValueOrZero(resultBuscaMPs.getBigDecimal("QTD_LANC"));
				BigDecimal necessidade = getTotalNecessidadeAlt(nulop, mpAlternativa, null, mp);
				BigDecimal qtdSub = getQtdSubstituida(nulop, mpAlternativa, null);
				// Worked example: requirement 10 and substituted 4 give 6 still owed by this
				// alternative; substitution above requirement gives a negative value.
				BigDecimal qtdMpAltPrincipal = necessidade.subtract(qtdSub);

				sqlBuscaEstoqueMateriaPrimaAlternativa.setNamedParameter("CODPRODMP", mpAlternativa.getCodProd());
				sqlBuscaEstoqueMateriaPrimaAlternativa.setNamedParameter("CONTROLEMP", mpAlternativa.getControle());
				sqlBuscaEstoqueMateriaPrimaAlternativa.setNamedParameter("CODPLP", codplp);
				resultBuscaEstConf = sqlBuscaEstoqueMateriaPrimaAlternativa.executeQuery();
				if (resultBuscaEstConf.next()) {
					estoque = BigDecimalUtil.getValueOrZero(resultBuscaEstConf.getBigDecimal("DISPONIVEL"));
				}
				resultBuscaEstConf.close();

				BigDecimal qtdSubConvertida = resultBuscaMPs.getBigDecimal("QTD_SUBSTITUIDA");
				// Worked example: stock 50, QTD_LANC 5 and 6 still owed give SALDO 39 and a
				// QTD_LANC attribute of 11. When nothing is owed, only the already launched
				// quantity is subtracted.
				BigDecimal saldo = estoque.subtract(qtdJaLancado);

				// Desconta do saldo a quantidade ainda necessaria da propria MP alternativa
				if (qtdMpAltPrincipal.doubleValue() > 0) {
					saldo = saldo.subtract(qtdMpAltPrincipal);
					qtdJaLancado = qtdJaLancado.add(qtdMpAltPrincipal);
				}

				ComercialUtils.MontantesVolumeAlternativo dadosVolAlt = ComercialUtils
						.calcularVolumeAlternativo(mpAlternativa.getCodProd(), resultBuscaMPs.getString("CODVOLALT"),
								mpAlternativa.getControle(), BigDecimal.ZERO, necessidade);

				materiaPrimaAlternativa.setAttribute("CODPRODMPALT", mpAlternativa.getCodProd().toString());
				materiaPrimaAlternativa.setAttribute("DESCRPRODMPALT", resultBuscaMPs.getString("DESCRPROD"));
				materiaPrimaAlternativa.setAttribute("REFERENCIA",
						StringUtils.getNullAsEmpty(resultBuscaMPs.getString("REFERENCIA")));
				materiaPrimaAlternativa.setAttribute("DECQTD",
						BigDecimalUtil.getValueOrZero(resultBuscaMPs.getBigDecimal("DECQTD")).toString());
				materiaPrimaAlternativa.setAttribute("CONTROLEMPALT", mpAlternativa.getControle());
				materiaPrimaAlternativa.setAttribute("QTD_SUBSTITUIDA", qtdSubConvertida.toString());
				materiaPrimaAlternativa.setAttribute("ESTOQUE", estoque.toString());
				materiaPrimaAlternativa.setAttribute("CONJUNTO",
						StringUtils.getNullAsEmpty(resultBuscaMPs.getString("CONJUNTO")));
				// NECESSIDADE is the volume-converted requirement, while SALDO and QTD_LANC use
				// the unconverted one.
				materiaPrimaAlternativa.setAttribute("NECESSIDADE", dadosVolAlt.getVlrVolAlternativo().toString());
				materiaPrimaAlternativa.setAttribute("QTDUSAR", resultBuscaMPs.getBigDecimal("QTD_USAR").toString());
				materiaPrimaAlternativa.setAttribute("QTDMISTURAMPALT",
						resultBuscaMPs.getBigDecimal("QTDMISTURAMPALT").toString());
				materiaPrimaAlternativa.setAttribute("QTD_LANC", qtdJaLancado.toString());
				materiaPrimaAlternativa.setAttribute("SALDO", saldo.toString());
				materiaPrimaAlternativa.setAttribute("UNIDADE", resultBuscaMPs.getString("CODVOLPADRAO"));
				int ordemMP = resultBuscaMPs.getInt("ORDEM");

				// A stored ORDEM of 0 means no order, so the next number not yet taken is
				// assigned. Example: rows with ORDEM 2, 0, 0 give 2, 1, 3 (1 is free; 2 is taken,
				// so 3 is used).
				if (ordemMP == 0) {
					ordem = getProximaOrdem(lstOrdem, ordem);
					ordemMP = ordem;
				} else {
					lstOrdem.add(ordemMP);
				}
				materiaPrimaAlternativa.setAttribute("ORDEM", String.valueOf(ordemMP));

				lstMPsElem.add(materiaPrimaAlternativa);
			}

			// Collections.sort is stable, so elements with equal ORDEM keep query order. Each
			// ORDEM attribute is an integer string set above.
			Collections.sort(lstMPsElem, new Comparator<Element>() {
				@Override
				public int compare(Element o1, Element o2) {
					return Integer.valueOf(o1.getAttributeValue("ORDEM"))
							.compareTo(Integer.valueOf(o2.getAttributeValue("ORDEM")));
				}
			});

			Element mpAlternativasXML = new Element("materialAlternativo");
			mpAlternativasXML.addContent(lstMPsElem);

			return mpAlternativasXML;
		} finally {
			NativeSql.releaseResources(sqlBuscaMPs);
			JdbcUtils.closeResultSet(resultBuscaMPs);
			NativeSql.releaseResources(sqlBuscaEstoqueMateriaPrimaAlternativa);
		}
	}

	/**
	 * Counts up from ordemAtual + 1, skipping every value already in lst, then records the result
	 * in lst so later calls skip it too. The caller keeps the returned value as the new starting
	 * point.
	 */
	private Integer getProximaOrdem(List<Integer> lst, Integer ordemAtual) {
		Integer ordemResult = ordemAtual;
		ordemResult++;

		if (!lst.contains(ordemResult)) {
			lst.add(ordemResult);
		} else {
			while (lst.contains(ordemResult)) {
				ordemResult++;
			}
			lst.add(ordemResult);
		}

		return ordemResult;
	}

	/**
	 * Loads the user's stock configuration on each call and returns a new statement from it, which
	 * the caller must release.
	 */
	private NativeSql getQueryEstoqueMateriaPrima(BigDecimal userID) throws Exception {
		ConfiguracoesEstoque configuracaoEstoque = ConfiguracoesEstoque.load(userID, EntityFacadeFactory.getDWFFacade());
		return configuracaoEstoque.getEstoqueMPQuery(jdbc);
	}

	/**
	 * Emits one "materiaPrima" element per map entry, in map iteration order, and is empty until
	 * montaListaMateriasPrimas has run.
	 */
	public Element asXMLElement() throws Exception {
		Element materiaisElement = new Element("materiais");
		for (Map.Entry<ProdutoControle, InfoMateriaPrima> entry : this.extratoMateriais.entrySet()) {
			Element mp = new Element("materiaPrima");
			ProdutoControle mpBean = entry.getKey();
			InfoMateriaPrima infoMP = entry.getValue();
			mp.setAttribute("CODPRODMP", String.valueOf(mpBean.getCodProd()));
			mp.setAttribute("DESCRPROD", infoMP.descricao);
			mp.setAttribute("CONTROLEMP", mpBean.getControle());
			mp.setAttribute("REFERENCIA", infoMP.referencia);
			mp.setAttribute("NECESSIDADE", String.valueOf(infoMP.necessidade));
			mp.setAttribute("ESTOQUE", String.valueOf(infoMP.estoque));
			mp.setAttribute("QTDSUBS", String.valueOf(infoMP.qtdSubstituida));
			// Compares stock with requirement only; for example, stock 8, need 10 and substituted
			// 3 give "Não" while SALDO is 1.
			boolean isEstSuficiente = infoMP.estoque.subtract(infoMP.necessidade).doubleValue() >= 0.0d;
			mp.setAttribute("ESTSUFICIENTE", isEstSuficiente ? "Sim" : "N\u00e3o");
			mp.setAttribute("DECQTD", String.valueOf(infoMP.decimaisQuantidade));
			mp.setAttribute("EXISTEMPSUB", infoMP.existeMpAlternativa ? "true" : "false");
			mp.setAttribute("SALDO", String.valueOf(infoMP.saldo));
			mp.setAttribute("UNIDADE", infoMP.unidade);
			materiaisElement.addContent(mp);
		}

		return materiaisElement;
	}

	/**
	 * Holds the per-material values, with package-visible fields filled directly by
	 * montaListaMateriasPrimas. The setters do not recompute saldo, so calculaSaldo must be called
	 * again after using them.
	 */
	public class InfoMateriaPrima {
		String descricao;
		String referencia;

		BigDecimal estoque;
		BigDecimal necessidade;
		int decimaisQuantidade;
		BigDecimal qtdSubstituida;
		boolean existeMpAlternativa;
		BigDecimal saldo;
		String unidade;

		public void setQtdSubstituida(BigDecimal newValue) {
			qtdSubstituida = newValue;
		}

		public void setNecessidade(BigDecimal newValueNecessiade) {
			necessidade = newValueNecessiade;
		}

		/**
		 * Non-positive stock counts as zero. Example: stock −5, need 10 and substituted 3 give −7;
		 * stock 20 with the same numbers gives 13.
		 */
		public void calculaSaldo() {
			if (estoque.doubleValue() > 0) {
				saldo = estoque.subtract(necessidade).add(qtdSubstituida);
			} else {
				saldo = necessidade.negate().add(qtdSubstituida);
			}
		}

	}

	/**
	 * Sums QTD_SUB over the query rows. A row without CONJUNTO always adds. A row with a CONJUNTO
	 * adds only the first time its finished-product code, control and CONJUNTO combination is
	 * seen, so two rows with key 7:A:1 and 4 each add 4 in total.
	 */
	private BigDecimal getQtdSubstituida(BigDecimal nulop, ProdutoControle materiaPrima, ProdutoControle produtoAcabado)
			throws Exception {
		BigDecimal qtd = BigDecimal.ZERO;

		ResultSet rs = null;

		try {
			sqlBuscaQtdSubstituida.setNamedParameter("NULOP", nulop);
			sqlBuscaQtdSubstituida.setNamedParameter("CODPRODMP", materiaPrima.getCodProd());
			sqlBuscaQtdSubstituida.setNamedParameter("CONTROLEMP", materiaPrima.getControleOrEmpty());
			sqlBuscaQtdSubstituida.setNamedParameter("CODPRODPA",
					produtoAcabado == null ? BigDecimal.ZERO : produtoAcabado.getCodProd());
			sqlBuscaQtdSubstituida.setNamedParameter("CONTROLEPA",
					produtoAcabado == null ? " " : produtoAcabado.getControleOrEmpty());

			rs = sqlBuscaQtdSubstituida.executeQuery();

			Set<String> conjuntos = new HashSet<String>();
			while (rs.next()) {
				if (rs.getBigDecimal("CONJUNTO") == null) {
					qtd = qtd.add(rs.getBigDecimal("QTD_SUB"));
				} else {
					// The key joins the three columns with ":" so that rows of the same set within
					// one finished product collapse into a single entry.
					String chave = (rs.getBigDecimal("CODPRODPA").toString() + ":" + rs.getString("CONTROLEPA") + ":"
							+ rs.getBigDecimal("CONJUNTO").toString());

					if (!conjuntos.contains(chave)) {
						conjuntos.add(chave);
						qtd = qtd.add(rs.getBigDecimal("QTD_SUB"));
					}
				}
			}

			rs.close();

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return qtd;
	}

	/**
	 * Returns the first column of the first row, or zero when there is no row or the value is
	 * null. A null produtoAcabado binds code 0 and control " ".
	 */
	private BigDecimal getTotalNecessidade(BigDecimal nulop, ProdutoControle materiaPrima,
			ProdutoControle produtoAcabado) throws Exception {
		BigDecimal qtd = BigDecimal.ZERO;

		ResultSet rs = null;

		try {
			sqlBuscaTotalNecessidade.setNamedParameter("NULOP", nulop);
			sqlBuscaTotalNecessidade.setNamedParameter("CODPRODMP", materiaPrima.getCodProd());
			sqlBuscaTotalNecessidade.setNamedParameter("CONTROLEMP", materiaPrima.getControleOrEmpty());
			sqlBuscaTotalNecessidade.setNamedParameter("CODPRODPA",
					produtoAcabado == null ? BigDecimal.ZERO : produtoAcabado.getCodProd());
			sqlBuscaTotalNecessidade.setNamedParameter("CONTROLEPA",
					produtoAcabado == null ? " " : produtoAcabado.getControleOrEmpty());

			rs = sqlBuscaTotalNecessidade.executeQuery();
			if (rs.next()) {
				qtd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return qtd;
	}

	/**
	 * Same as getTotalNecessidade, but the requirement of mpAlternativa is measured relative to
	 * main material mp.
	 */
	private BigDecimal getTotalNecessidadeAlt(BigDecimal nulop, ProdutoControle mpAlternativa,
			ProdutoControle produtoAcabado, ProdutoControle mp) throws Exception {
		BigDecimal qtd = BigDecimal.ZERO;

		ResultSet rs = null;

		try {
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("NULOP", nulop);
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CODPRODMPALT", mpAlternativa.getCodProd());
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CONTROLEMPALT", mpAlternativa.getControleOrEmpty());
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CODPRODMP", mp.getCodProd());
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CONTROLEMP", mp.getControleOrEmpty());
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CODPRODPA",
					produtoAcabado == null ? BigDecimal.ZERO : produtoAcabado.getCodProd());
			sqlBuscaTotalNecessidadeAlt.setNamedParameter("CONTROLEPA",
					produtoAcabado == null ? " " : produtoAcabado.getControleOrEmpty());

			rs = sqlBuscaTotalNecessidadeAlt.executeQuery();
			if (rs.next()) {
				qtd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return qtd;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller show up in asXMLElement.
	 */
	public HashMap<ProdutoControle, InfoMateriaPrima> getMateriasPrimas() throws Exception {

		return extratoMateriais;

	}

	/**
	 * Requirement minus substituted quantity for one finished product. Example: 10 − 4 = 6; the
	 * result is negative when substitution exceeds the requirement.
	 */
	public BigDecimal getQtdUsarMateriaPrima(BigDecimal nulop, ProdutoControle produtoAcabado,
			ProdutoControle materiaPrima) throws Exception {
		BigDecimal necessidade = getTotalNecessidade(nulop, materiaPrima, produtoAcabado);
		BigDecimal qtdSubstituida = getQtdSubstituida(nulop, materiaPrima, produtoAcabado);

		return necessidade.subtract(qtdSubstituida);
	}

	/**
	 * Lists the finished-product rows of the order that use materiaPrima as "produtoAcabado"
	 * elements. CODPLP and DECQTD fall back to 0, and CONTROLEPA and REFERENCIA fall back to an
	 * empty string.
	 */
	public Element montaListaProdutoAcabadoLancamentoOP(BigDecimal nulop, ProdutoControle materiaPrima)
			throws Exception {

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(ExtratoMateriaisHelper.class, "ExtratoMateriais_queBuscaListaProdutoAcabadoLancamentoOP.sql");

			sql.setNamedParameter("NULOP", nulop);
			sql.setNamedParameter("CODPRODMP", materiaPrima.getCodProd());
			sql.setNamedParameter("CONTROLEMP", materiaPrima.getControleOrEmpty());

			ResultSet rset = sql.executeQuery();

			List<Element> lstPAsElem = new ArrayList<Element>();

			while (rset.next()) {
				Element produtoAcabado = new Element("produtoAcabado");
				produtoAcabado.setAttribute("NULOP", rset.getBigDecimal("NULOP").toString());
				produtoAcabado.setAttribute("SEQOP", rset.getBigDecimal("SEQOP").toString());
				produtoAcabado.setAttribute("CODPRODPA", rset.getBigDecimal("CODPRODPA").toString());
				produtoAcabado.setAttribute("CONTROLEPA", StringUtils.getNullAsEmpty(rset.getString("CONTROLEPA")));
				produtoAcabado.setAttribute("TAMLOTE", rset.getBigDecimal("TAMLOTE").toString());
				produtoAcabado.setAttribute("IDPROC", rset.getBigDecimal("IDPROC").toString());
				produtoAcabado.setAttribute("CODPLP",
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPLP")).toString());
				produtoAcabado.setAttribute("DESCRPROD", rset.getString("DESCRPROD"));
				produtoAcabado.setAttribute("REFERENCIA", StringUtils.getNullAsEmpty(rset.getString("REFERENCIA")));
				produtoAcabado.setAttribute("DECQTD",
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DECQTD")).toString());

				lstPAsElem.add(produtoAcabado);
			}

			rset.close();

			// Wraps the elements in "produtosAcabado" in query order; no sorting is applied here.
			Element produtosAcabadosElem = new Element("produtosAcabado");
			produtosAcabadosElem.addContent(lstPAsElem);

			return produtosAcabadosElem;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

}
