/*
 * Three minimum-stock modes coded I, A and D, the type returned by
 * ConfiguracaoItemMPS.getUsoEstoqueMinimo; fromString converts a code ignoring case and yields
 * null when nothing matches.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public enum TipoUsoEstoqueMinimo {
	IGNORA_ESTOQUE_MINIMO("I"),
	ATE_ATINGIR_ESTOQUE_MINIMO("A"),
	ADICIONAR_A_QTD_ESTOQUE_MINIMO("D");

	private String value;

	TipoUsoEstoqueMinimo(String val) {
		this.value = val;
	}

	public String getText() {
		return value;
	}

	public static TipoUsoEstoqueMinimo fromString(String val) {
		if (val != null) {
			for (TipoUsoEstoqueMinimo b : TipoUsoEstoqueMinimo.values()) {
				if (val.equalsIgnoreCase(b.value)) {
					return b;
				}
			}
		}
		return null;
	}

}
