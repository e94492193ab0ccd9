/*
 * Four period options for firm orders, each tied to a one-letter code; fromString scans the values
 * in declaration order, ignores case, and returns null when the input is null or matches no code.
 * For example, "i" gives PREVISAO_ENTREGA_POR_ITENS.
 */
package br.com.meldaria.mgeprod.model.mps.config;

public enum TipoPeriodoPedidosFirmes {
    NEGOCIACAO("N"),
    PREVISAO_ENTREGA_NOTA("C"),
    PREVISAO_ENTREGA_POR_ITENS("I"),
    DATA_MOVIMENTO("M");

    private String value;

    TipoPeriodoPedidosFirmes(String val) {
        this.value = val;
    }

    public String getText() {
        return value;
    }


    public static TipoPeriodoPedidosFirmes fromString(String val) {
        if (val != null) {
            for (TipoPeriodoPedidosFirmes b : TipoPeriodoPedidosFirmes.values()) {
                if (val.equalsIgnoreCase(b.value)) {
                    return b;
                }
            }
        }
        return null;
    }

}
