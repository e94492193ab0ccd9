/*
 * Finds the production process id (IDPROC) for a product and control. The search can be restricted
 * to a plant, to disassembly processes, to default processes, or to processes that allow a
 * sales-order link. buildQueryProcessoParaProduto creates one NativeSql per selector on first use,
 * on the JDBC wrapper given at construction, and refills its parameters on every call.
 * getProcessoParaProduto runs that query and takes the first row. If no row comes back, it throws
 * ProcessoNaoEncontradoException with a message describing the search.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.lancamento.ProcessoNaoEncontradoException;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class SeletorProcessoProdutivo {
	private JdbcWrapper jdbc;
	/**
	 * When true, every query built afterwards sets PADRAO to "S", and the not-found message adds
	 * "padrão".
	 */
	private boolean usarSomenteProcessosPadrao = false;
	private NativeSql queryProcessoParaProduto;
	
	public SeletorProcessoProdutivo(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}
	
	public void setUsarSomenteProcessosPadrao(boolean usarSomenteProcessosPadrao) {
		this.usarSomenteProcessosPadrao = usarSomenteProcessosPadrao;
	}

	public BigDecimal getProcessoParaProduto(ProdutoControle produto, BigDecimal codPlp, TipoProcesso tipoLancamento) throws Exception {
		// Same lookup without the sales-order restriction.
		return getProcessoParaProduto(produto, codPlp, tipoLancamento, false);
	}
	
	/**
	 * Returns IDPROC from the first row only. The result set is closed on both success and
	 * failure.
	 */
	public BigDecimal getProcessoParaProduto(ProdutoControle produto, BigDecimal codPlp, TipoProcesso tipoProcesso, Boolean temPedido) throws Exception {
		BigDecimal idproc = null;
		NativeSql query = buildQueryProcessoParaProduto(produto, codPlp, tipoProcesso, temPedido);
		ResultSet resultSet = null;
		
		try {
			resultSet = query.executeQuery();
			
			if (resultSet.next()) {
				idproc = resultSet.getBigDecimal("IDPROC");
			} else {
				// Example: product 10, empty control, plant 3, default-only off, production type
				// gives "Nenhum processo de produção encontrado para o produto Cód.Produto = "10"
				// na planta Cód.Planta = "3".". Without a plant, the message ends after the
				// product with no final period.
				String errorMessage = "Nenhum processo" + (usarSomenteProcessosPadrao ? " padrão" : "");
				errorMessage += " de " + ((tipoProcesso == TipoProcesso.DESMONTE) ? "desmonte" : "produção") + " encontrado";
				if(StringUtils.isEmpty(produto.getControle())) {
					errorMessage += " para o produto Cód.Produto = \"" + produto.getCodProd() + "\"";					
				} else {
					errorMessage += " para o produto Cód.Produto = \"" + produto.getCodProd() + "\", controle = \"" + produto.getControle() + "\"";
				} 
				
				if (codPlp != null)
					errorMessage += " na planta Cód.Planta = \"" + codPlp + "\".";
				// When temPedido is true, the whole message built above is replaced, so the
				// control and the default-only flag are not mentioned.
				if (temPedido) {
					errorMessage = String.format("Nenhum processo produtivo que permita vínculo com pedido de venda encontrado para o produto: %s e planta: %s.",produto.getCodProd(), codPlp);
				}					
				throw new ProcessoNaoEncontradoException(errorMessage);
			}
		} finally {
			JdbcUtils.closeResultSet(resultSet);
		}

		return idproc;
	}

	public NativeSql buildQueryProcessoParaProduto(ProdutoControle produto, BigDecimal codPlp, TipoProcesso tipoLancamento) throws Exception {
		return buildQueryProcessoParaProduto(produto, codPlp, tipoLancamento, false);
	}
	
	/**
	 * Returns the same cached NativeSql on every call, so a later call resets the parameters of a
	 * query handed out earlier. cleanParameters runs first so that PADRAO and TEMPEDIDO from an
	 * earlier call do not carry over. Because of the flag set on creation, parameters left unset
	 * are filled with null.
	 */
	public NativeSql buildQueryProcessoParaProduto(ProdutoControle produto, BigDecimal codPlp, TipoProcesso tipoLancamento, Boolean temPedido) throws Exception {
		if (queryProcessoParaProduto == null) {
			queryProcessoParaProduto = new NativeSql(jdbc);
			// The SQL resource is loaded relative to LancamentoOP, not this class.
			queryProcessoParaProduto.loadSql(LancamentoOP.class, "LancamentoOrdemProducao_queSugestaoProduto.sql");
			queryProcessoParaProduto.setReuseStatements(true);
			queryProcessoParaProduto.setFillNamedParametersWithNull(true);
		}
		queryProcessoParaProduto.cleanParameters();
		queryProcessoParaProduto.setNamedParameter("CODPROD", produto.getCodProd());
		queryProcessoParaProduto.setNamedParameter("CONTROLE", produto.getControle());
		queryProcessoParaProduto.setNamedParameter("CODPLP", codPlp);
		// Any process type other than DESMONTE maps to "N".
		queryProcessoParaProduto.setNamedParameter("PROCDESMONTE", (tipoLancamento == TipoProcesso.DESMONTE) ? "S" : "N");
		if (usarSomenteProcessosPadrao) {
			queryProcessoParaProduto.setNamedParameter("PADRAO", "S");
		}
		if(temPedido) {
			queryProcessoParaProduto.setNamedParameter("TEMPEDIDO", "S");
		}

		return queryProcessoParaProduto;
	}

}
