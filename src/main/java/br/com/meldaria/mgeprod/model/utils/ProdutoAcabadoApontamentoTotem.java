/*
 * Collects one finished-product count for a totem entry: the product, its produced and lost
 * quantities with a loss reason, and per-key quantities of raw materials, subproducts and
 * work-center resources. The add methods fill the three maps and reject a key already present,
 * while the getters hand back the same maps the object holds.
 */
package br.com.meldaria.mgeprod.model.utils;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProdutoAcabadoApontamentoTotem {
    private ProdutoControle produtoPA;
    private BigDecimal quantidadePA;
    private BigDecimal quantidadePerda;
    private BigDecimal motivoPerda;
    /**
     * Keyed by ProdutoControle, so duplicate checks use that class's equals and hashCode; each map
     * starts empty in the constructor and is never replaced afterwards.
     */
    private HashMap<ProdutoControle, BigDecimal> quantidadesMP;
    private HashMap<ProdutoControle, BigDecimal> quantidadesSP;
    private HashMap<RecursoControle, BigDecimal> quantidadesREC;

    public ProdutoAcabadoApontamentoTotem(ProdutoControle paCodigo, BigDecimal quantidade, BigDecimal qtdPerda, BigDecimal codMotPerda) {
        produtoPA = paCodigo;
        quantidadePA = quantidade;
        quantidadePerda = qtdPerda;
        motivoPerda = codMotPerda;
        quantidadesMP = new HashMap<>();
        quantidadesSP = new HashMap<>();
        quantidadesREC = new HashMap<>();
    }

    public ProdutoControle getProdutoPA() {
        return produtoPA;
    }

    public BigDecimal getQuantidadePA() {
        return quantidadePA;
    }

    public void setQuantidadePA(BigDecimal quantidadePA) {
        this.quantidadePA = quantidadePA;
    }

    public BigDecimal getQuantidadePerda() {
        return quantidadePerda;
    }

    public void setQuantidadePerda(BigDecimal quantidadePerda) {
        this.quantidadePerda = quantidadePerda;
    }

    public BigDecimal getMotivoPerda() {
        return motivoPerda;
    }

    public void setMotivoPerda(BigDecimal motivoPerda) {
        this.motivoPerda = motivoPerda;
    }

    /**
     * Returns the held map itself, so entries put through it are visible here and bypass the
     * duplicate check in addMateriaPrima.
     */
    public final HashMap<ProdutoControle, BigDecimal> getMateriasPrimas() {
        return quantidadesMP;
    }

    public final HashMap<ProdutoControle, BigDecimal> getSubprodutos() {
        return quantidadesSP;
    }

    public final HashMap<RecursoControle, BigDecimal> getRecursosWC() {
        return quantidadesREC;
    }

    /**
     * Throws instead of overwriting when the key is already present, so adding the same product
     * twice keeps the first quantity; a null quantity is stored as given.
     */
    public void addMateriaPrima(ProdutoControle produtoMP, BigDecimal quantidade) throws Exception {
        if (quantidadesMP.containsKey(produtoMP))
            throw new Exception("Mat\u00e9ria prima " + produtoMP + " j\u00e1 existe para o produto acabado " + produtoPA);

        quantidadesMP.put(produtoMP, quantidade);
    }

    public void addSubproduto(ProdutoControle produtoSP, BigDecimal quantidade) throws Exception {
        if (quantidadesSP.containsKey(produtoSP))
            throw new Exception("Subproduto prima " + produtoSP + " j\u00e1 existe para o produto acabado " + produtoPA);

        quantidadesSP.put(produtoSP, quantidade);
    }

    public void addRecursoWC(RecursoControle recursoWC, BigDecimal quantidade) throws Exception {
        if (quantidadesREC.containsKey(recursoWC))
            throw new Exception("Recurso j\u00e1 existe para o produto acabado " + produtoPA);

        quantidadesREC.put(recursoWC, quantidade);
    }
}
