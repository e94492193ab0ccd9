/*
 * Checked exception with a single message constructor and no cause or extra state.
 */
package br.com.meldaria.mgeprod.model.lancamento;

public class ProdutoIncompativelComProcessoException
        extends Exception
{
    public ProdutoIncompativelComProcessoException(String message)
    {
        super(message);
    }
}
