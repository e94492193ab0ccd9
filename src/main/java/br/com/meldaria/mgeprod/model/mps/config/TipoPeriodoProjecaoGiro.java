/*
 * Two period options coded N and M, the same codes that NEGOCIACAO and DATA_MOVIMENTO use in
 * TipoPeriodoPedidosFirmes; fromString returns null for null or any other code.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public enum TipoPeriodoProjecaoGiro {
    NEGOCIACAO("N"),
    DATA_MOVIMENTO("M");

    private String value;

    TipoPeriodoProjecaoGiro(String val) {
        this.value = val;
    }

    public String getText() {
        return value;
    }


    public static TipoPeriodoProjecaoGiro fromString(String val) {
        if (val != null) {
            for (TipoPeriodoProjecaoGiro b : TipoPeriodoProjecaoGiro.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }

}
