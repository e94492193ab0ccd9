/*
 * Demand kinds with one-letter codes; fromString matches a code ignoring case and returns null for
 * null or unmatched input, so callers must handle null.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public enum TipoDemanda {
	PEDIDOS_FIRMES("P"),
	PROJECAO_DE_GIRO("G"),
	METAS("M");

	private String value;

	TipoDemanda(String val) {
		this.value = val;
	}

	public String getText() {
		return value;
	}


	public static TipoDemanda fromString(String val) {
		if (val != null) {
			for (TipoDemanda b : TipoDemanda.values()) {
				if (val.equalsIgnoreCase(b.value)) {
					return b;
				}
			}
		}
		return null;
	}

}
