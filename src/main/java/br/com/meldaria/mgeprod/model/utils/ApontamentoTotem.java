package br.com.meldaria.mgeprod.model.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;

/**
 * Bean dos dados digitados em uma atividade de produção através de um totem.
 */
public class ApontamentoTotem {	

	private BigDecimal idiatv;
	private String observacao;
	/**
	 * Keyed by ProdutoControle, so whether two finished products count as the same depends on its
	 * equals and hashCode.
	 */
	private HashMap<ProdutoControle, ProdutoAcabadoApontamentoTotem> produtosAcabados = new HashMap<ProdutoControle, ProdutoAcabadoApontamentoTotem>();

	/**
	 * Adiciona produto acabado ao apontamento.
	 * @param produto - Bean do produto controlado.
	 * @param quantidade - Quantidade apontada.
	 * @param quantidadePerda - Quantidade de perda.
	 * @param motivoPerda - Motivo de perda.
	 * @throws Exception - Se o produto acabado já existir no apontamento.
	 */
	public void addProdutoAcabado(ProdutoControle produto, BigDecimal quantidade, BigDecimal quantidadePerda, BigDecimal motivoPerda) throws Exception {
		// A duplicate finished product is rejected, not replaced or summed.
		if (produtosAcabados.get(produto) != null) {
			throw new Exception("Produto acabado j\u00e1 existe no apontamento.");
		}
		ProdutoAcabadoApontamentoTotem produtoAcabadoApontamentoTotem = new ProdutoAcabadoApontamentoTotem(produto, quantidade, quantidadePerda, motivoPerda);
		produtosAcabados.put(produto, produtoAcabadoApontamentoTotem);
	}
	
	/**
	 * @return O IDIATV deste apontamento.
	 */
	public BigDecimal getIdiatv() {
		return idiatv;
	}

	/**
	 * Sets the IDIATV para este apontamento.
	 * @param ididatv
	 */
	public void setIdiatv(BigDecimal ididatv) {
		this.idiatv = ididatv;
	}

	/**
	 * @return Observação.
	 */
	public String getObservacao() {
		return observacao;
	}

	/**
	 * Sets observacao
	 * @param observacao String da observação
	 */
	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	/**
	 * @return Produtos acabados digitados no apontamento.
	 */
	public final Collection<ProdutoAcabadoApontamentoTotem> getProdutosAcabados() {
		// Live values view of the map: products added later appear in it, and the order is not
		// insertion order.
		return produtosAcabados.values();
	}

	/**
	 * Adiciona uma matéria prima utilizada para determinado produto acabado do apontamento.
	 * @param produtoPA - PA em que a MP foi utilizada.
	 * @param produtoMP - MP utilizada.
	 * @param quantidadeMP - Quantidade de MP.
	 * @throws Exception - Se o produto acabado não existir no apontamento.
	 */
	public void addMateriaPrima(ProdutoControle produtoPA, ProdutoControle produtoMP, BigDecimal quantidadeMP) throws Exception {
		// Raw materials, subproducts and WC resources need their finished product added first.
		// Otherwise an exception names the missing product.
		ProdutoAcabadoApontamentoTotem produtoAcabadoApontamentoTotem = produtosAcabados.get(produtoPA);		
		if (produtoAcabadoApontamentoTotem != null) {
			produtoAcabadoApontamentoTotem.addMateriaPrima(produtoMP, quantidadeMP);
		} else {
			throw new Exception("Produto acabado " + produtoPA + " n\u00e3o existe no apontamento.");
		}			
	}

	/**
	 * Adiciona um subproduto utilizado para determinado produto acabado do apontamento.
	 * @param produtoPA - PA em que o subproduto foi utilizado.
	 * @param produtoSP - SP utilizado.
	 * @param quantidadeSP - Quantidade do subproduto.
	 * @throws Exception - Se o produto acabado não existir no apontamento.
	 */
	public void addSubProduto(ProdutoControle produtoPA, ProdutoControle produtoSP, BigDecimal quantidadeSP) throws Exception {
		ProdutoAcabadoApontamentoTotem produtoAcabadoApontamentoTotem = produtosAcabados.get(produtoPA);
		if (produtoAcabadoApontamentoTotem != null) {
			produtoAcabadoApontamentoTotem.addSubproduto(produtoSP, quantidadeSP);
		} else {
			throw new Exception("Produto acabado " + produtoPA + " n\u00e3o existe no apontamento.");
		}		
	}

	/**
	 * Adiciona um recurso de WC utilizado para determinado produto acabado do apontamento.
	 * @param produtoPA - PA em que o recurso foi utilizado.
	 * @param recursoWC - WC utilizado.
	 * @param quantidadeUtilizada  - Quantidade utilizada.
	 * @throws Exception - Se o produto acabado não existir no apontamento.
	 */
	public void addRecursoWC(ProdutoControle produtoPA, RecursoControle recursoWC, BigDecimal quantidadeUtilizada) throws Exception {
		ProdutoAcabadoApontamentoTotem produtoAcabadoApontamentoTotem = produtosAcabados.get(produtoPA);
		if (produtoAcabadoApontamentoTotem != null) {
			produtoAcabadoApontamentoTotem.addRecursoWC(recursoWC, quantidadeUtilizada);
		} else {
			throw new Exception("Produto acabado " + produtoPA + " n\u00e3o existe no apontamento.");
		}
	}				
				
}
