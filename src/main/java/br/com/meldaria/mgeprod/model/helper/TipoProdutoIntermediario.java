/*
 * Intermediate product kinds, each with a one-letter code. getText returns the code. fromString
 * finds the constant by code ignoring case, so "o" gives SUB_ORDEM, and returns null for null or
 * any other text.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum TipoProdutoIntermediario {
	ESTOQUE("E"), SUB_ORDEM("O");

	private String value;

	TipoProdutoIntermediario(String val) {
		this.value = val;
	}

    public String getText() {
    	return this.value;
    }
    
    public static TipoProdutoIntermediario fromString(String val) {
        if (val != null) {
            for (TipoProdutoIntermediario b : TipoProdutoIntermediario.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }
}
