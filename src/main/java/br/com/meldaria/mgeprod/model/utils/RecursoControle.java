/*
 * Holds one resource entry as the codes codwcp and codcre, an apontada quantity and a collection
 * of string-keyed BigDecimal rows, all readable and replaceable through getters and setters.
 */
package br.com.meldaria.mgeprod.model.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class RecursoControle {
    private BigDecimal codwcp;
    private BigDecimal codcre;
    private BigDecimal qtdApontada;
    /**
     * Stored and returned by reference, not copied. Since equals and hashCode are not overridden,
     * maps keyed by this class, as in addRecursoWC, match only the same instance.
     */
    private Collection<Map<String, BigDecimal>> itensRec;

    public RecursoControle(BigDecimal codwcp, BigDecimal codcre, BigDecimal qtdApontada, Collection<Map<String, BigDecimal>> itensRec) {
        this.codwcp = codwcp;
        this.codcre = codcre;
        this.qtdApontada = qtdApontada;
        this.itensRec = itensRec;
    }

    public BigDecimal getCodwcp() {
        return codwcp;
    }

    public void setCodwcp(BigDecimal codwcp) {
        this.codwcp = codwcp;
    }

    public BigDecimal getCodcre() {
        return codcre;
    }

    public void setCodcre(BigDecimal codcre) {
        this.codcre = codcre;
    }

    public BigDecimal getQtdApontada() {
        return qtdApontada;
    }

    public void setQtdApontada(BigDecimal qtdApontada) {
        this.qtdApontada = qtdApontada;
    }

    public Collection<Map<String, BigDecimal>> getItensRec() {
        return itensRec;
    }

    public void setItensRec(Collection<Map<String, BigDecimal>> itensRec) {
        this.itensRec = itensRec;
    }
}
