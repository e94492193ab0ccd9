package br.com.meldaria.mgeprod.model.utils;

import java.util.Objects;

/**
 * Par de valores, usado como chave de mapas: dois pares são iguais quando left e right
 * são iguais (equals) e o hashCode segue a mesma regra.
 */
public class Pair<L, R> {
	protected L left;
	protected R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		// Uma subclasse (ProdutoControle) compara a seu modo; delega a ela para manter a simetria.
		if (o.getClass() != Pair.class && getClass() == Pair.class) {
			return o.equals(this);
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
