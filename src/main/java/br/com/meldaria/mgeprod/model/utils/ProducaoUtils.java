package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Conjunto de métodos utilitários relacionados ao módulo de produção.
 */
public class ProducaoUtils {

	/**
	 * Retorna o tamanho do lote a ser produzido ajustando-o de acordo com a
	 * quantidade mínima produzida e múltiplo ideal.
	 * 
	 * @param produtoAcabadoVO
	 *            PA sendo produzido.
	 * @param tamlote
	 *            Tamanho do lote a ser produzido.
	 * @return Tamanho do lote ajustado conforme quantidade mínima a ser
	 *         produzida do PA e múltiplo ideal para produção do PA.
	 * @throws Exception
	 *             Erro de execução.
	 */
	public static BigDecimal calcularTamloteAjustadoMinMultiplo(DynamicVO produtoAcabadoVO, BigDecimal tamlote) throws Exception {
		// QTDPRODMIN and MULTIDEAL must be non-null, or compareTo throws. Example with QTDPRODMIN
		// 10 and MULTIDEAL 6: 8 becomes 10, 14 becomes 18, 12 stays 12. A lot raised to the
		// minimum is not rounded to the multiple.
		BigDecimal tamLoteAjustado = tamlote;

		// 64-digit precision keeps remainder exact for large lots with many decimals.
		MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
		BigDecimal novaQtdProdMin = produtoAcabadoVO.asBigDecimal("QTDPRODMIN");
		if (tamlote.compareTo(novaQtdProdMin) < 0) {
			tamLoteAjustado = novaQtdProdMin;
		} else {
			BigDecimal novoMultiploIdeal = produtoAcabadoVO.asBigDecimal("MULTIDEAL");
			if (novoMultiploIdeal.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal resto = tamlote.remainder(novoMultiploIdeal, mathCtx);
				if (resto.compareTo(BigDecimal.ZERO) != 0) {
					// Always rounds up to the next multiple, never down: 14 leaves a remainder of
					// 2, so 6 - 2 = 4 is added.
					tamLoteAjustado = tamlote.add(novoMultiploIdeal.subtract(resto));
				}
			}
		}
		return tamLoteAjustado;
	}

	/**
	 * Retorna uma coleção com a hierarquia de grupos de produto relacionados
	 * recursivamente abaixo, a partir de um grupo de produto especificado.
	 * 
	 * @param grupoProd
	 *            Código do grupo produto base.
	 * @return Coleção contendo um a um o grupo base e todos os códigos de grupo
	 *         de produtos relacionados abaixo na hierarquia.
	 * @throws Exception
	 *             Erro de execução
	 */
	public static Collection<BigDecimal> getHierarquiaGrupoProduto(BigDecimal grupoProd) throws Exception {
		Collection<BigDecimal> gruposProdutoHieraquia = new ArrayList<BigDecimal>();

		// The base group is always the first element, even when it has no children.
		getGruposProduto(grupoProd, gruposProdutoHieraquia);
		return gruposProdutoHieraquia;

	}

	/**
	 * 
	 * Retorna os grupos de produto descendentes a partir do grupo de produto
	 * informado.
	 * 
	 * @param grupoProd
	 *            Código do grupo do produto base.
	 * @param gruposProdutoHieraquia
	 *            Coleção de grupos de produto relacionados descendentes.
	 * @throws Exception
	 *             Erro de execução.
	 */
	private static void getGruposProduto(BigDecimal grupoProd, Collection<BigDecimal> gruposProdutoHieraquia) throws Exception {
		// Adds this group before its children, so the order is depth first. Children with
		// ANALITICO "N" are added by the recursive call along with their own descendants; any
		// other child is added directly without a deeper search.
		gruposProdutoHieraquia.add(grupoProd);

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Each recursion level opens its own session while the parent's result set is still
			// open.
			jdbc.openSession();
			NativeSql queGruposProduto = new NativeSql(jdbc);
			queGruposProduto.appendSql(" SELECT * FROM TGFGRU WHERE CODGRUPAI = :CODGRUPAI");
			queGruposProduto.setNamedParameter("CODGRUPAI", grupoProd);
			ResultSet rset = queGruposProduto.executeQuery();
			while (rset.next()) {
				if ("N".equals(rset.getString("ANALITICO"))) {
					getGruposProduto(rset.getBigDecimal("CODGRUPOPROD"), gruposProdutoHieraquia);
				} else {
					gruposProdutoHieraquia.add(rset.getBigDecimal("CODGRUPOPROD"));
				}
			}
			rset.close();

		} finally {
			// Closes the session even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna a String do valor informado formatado com a quantidade de casas
	 * decimais indicada.
	 * 
	 * @param valor
	 *            Valor a ser formatado.
	 * @param qtdDecimais
	 *            Quantidade de casas decimais para formatação.
	 * @return String do valor indicado formatado com a quantidade de casas decimais
	 *         indicada.
	 */
	public static String formataValor(BigDecimal valor, BigDecimal qtdDecimais) {
		// With qtdDecimais 2 the pattern is "###########0.00", so 3.14159 becomes "3.14". Null,
		// zero or negative gives an integer only. A fractional qtdDecimais is truncated by
		// intValue.
		StringBuffer pattern = new StringBuffer("###########0");
		if (qtdDecimais != null && qtdDecimais.intValue() > 0) {
			pattern.append(".");
			for (int dec = 0; dec < qtdDecimais.intValue(); dec++) {
				pattern.append("0");
			}
		}
		Locale locale = new Locale("pt", "BR");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		// The pt-BR decimal separator is a comma; it is replaced by a dot here. The pattern has no
		// grouping, so no thousands separator appears.
		symbols.setDecimalSeparator('.');
		DecimalFormat f = new DecimalFormat(pattern.toString(), symbols);
		return f.format(valor);

	}

	/**
	 * Adiciona um parâmetro nomeado ao SQL somente se ele estiver argumentado,
	 * removendo o comentário do parâmetro no SQL. Se o parâmetro for nulo o SQL
	 * não é alterado.
	 * 
	 * @param nativeSql
	 *            SQL a ser tratado.
	 * @param parameterName
	 *            Nome do parâmetro.
	 * @param parameter
	 *            Valor do parâmetro.
	 */
	public static void insertNamedParameter(NativeSql nativeSql, String parameterName, Object parameter) {
		// A null parameter leaves the commented-out SQL untouched, so that clause stays disabled.
		if (parameter != null) {
			nativeSql.removeSQLComment(parameterName);
			nativeSql.setNamedParameter(parameterName, parameter);
		}
	}

	/**
	 * Arredonda quantidades de acordo com o decimal de quantidades definido no
	 * produto.
	 * 
	 * @param codProd
	 *            Código do produto.
	 * @param valor
	 *            Valor a ser arredondado.
	 * @return Quantidade arredondada de acordo com propriedade de quantidades
	 *         definido para o produto.
	 * @throws Exception
	 *             Erro de execução.
	 */
	public static BigDecimal getValorArredondadoPorDecQtd(BigDecimal codProd, BigDecimal valor) throws Exception {
		DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		// A product without DECQTD is rounded to 2 decimals. A null valor is treated as zero.
		int decQtd = produtoVO.asBigDecimal("DECQTD") == null ? 2 : produtoVO.asBigDecimal("DECQTD").intValue();

		return BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valor), decQtd);
	}

}
