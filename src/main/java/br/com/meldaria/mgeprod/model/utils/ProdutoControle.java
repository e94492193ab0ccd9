package br.com.meldaria.mgeprod.model.utils;

import java.math.BigDecimal;

/**
 * Produto (CODPROD) com seu controle de estoque (lote). É um par codprod/controle e serve de chave
 * de mapas: o código é comparado pelo valor numérico e o controle vazio (null, "" ou brancos) é
 * igual a " ", o controle vazio gravado nas tabelas.
 */
public class ProdutoControle extends Pair<BigDecimal, String> {

	public ProdutoControle(BigDecimal codprod, String controle) {
		super(codprod, controle);
	}

	public BigDecimal getCodProd() {
		return left;
	}

	public void setCodprod(BigDecimal codprod) {
		this.left = codprod;
	}

	/** O controle como foi informado; sem controle (null), " ", como gravado nas tabelas. */
	public String getControle() {
		return right == null ? " " : right;
	}

	public void setControle(String controle) {
		this.right = controle;
	}

	/** O controle, ou " " quando não há controle. */
	public String getControleOrEmpty() {
		return right == null || right.trim().isEmpty() ? " " : right;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		if (!(other.left == null ? left == null : other.left instanceof BigDecimal && left != null && left.compareTo((BigDecimal) other.left) == 0)) {
			return false;
		}
		if (other.right != null && !(other.right instanceof String)) {
			return false;
		}
		String controle = (String) other.right;
		return getControleOrEmpty().equals(controle == null || controle.trim().isEmpty() ? " " : controle);
	}

	@Override
	public int hashCode() {
		return 31 * (left == null ? 0 : left.stripTrailingZeros().hashCode()) + getControleOrEmpty().hashCode();
	}

	@Override
	public String toString() {
		return " ".equals(getControleOrEmpty()) ? String.valueOf(left) : left + " / " + right;
	}
}
