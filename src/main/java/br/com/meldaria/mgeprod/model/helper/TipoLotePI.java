/*
 * Maps each lot option to a one-letter code. getText returns the code, and fromString reverses it
 * ignoring case, returning null for null or unknown text.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum TipoLotePI {
	PA_USA_DO_PI("I"), PI_USA_DO_PA("A"), INDEPENDENTE("L");

	private String value;

	TipoLotePI(String val) {
		this.value = val;
	}

    public String getText() {
    	return this.value;
    }
    
    public static TipoLotePI fromString(String val) {
        if (val != null) {
            for (TipoLotePI b : TipoLotePI.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }
}
