/*
 * Sub-order modes, each with a one-letter code. getText returns the code. fromString matches
 * ignoring case, so "u" gives SEMPRE_USAR_EM_ABERTO, and returns null for null or unknown text.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum TipoSubOP {
	SEMPRE_INICIA_NOVA("I"), 
	INICIA_SE_NAO_EXISTIR_EM_ABERTO("E"), 
	SEMPRE_USAR_EM_ABERTO("U");

	private String value;

	TipoSubOP(String val) {
		this.value = val;
	}

    public String getText() {
    	return this.value;
    }
    
    public static TipoSubOP fromString(String val) {
        if (val != null) {
            for (TipoSubOP b : TipoSubOP.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }
}
