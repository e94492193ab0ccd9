/*
 * Period options mapped to one-letter codes; getText returns the code and fromString maps a code
 * back, ignoring case, and returns null for null or unknown input. For example, "e" yields
 * SEMESTRE and "x" yields null.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public enum PeriodoProjecaoGiro {
    SEMANA("S"),
    QUINZENA("Q"),
    MES("M"),
    BIMESTRE("B"),
    TRIMESTRE("T"),
    SEMESTRE("E"),
    QUADRIMESTRE("D"),
    ANO("A"),
    LIVRE("L");

    private String value;

    PeriodoProjecaoGiro(String val) {
        this.value = val;
    }

    public String getText() {
        return value;
    }


    public static PeriodoProjecaoGiro fromString(String val) {
        if (val != null) {
            for (PeriodoProjecaoGiro b : PeriodoProjecaoGiro.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }

}
