/*
 * Checked exception carrying only a message; LancamentoOPNaoPersistente.removerProduto declares
 * it.
 */
package br.com.meldaria.mgeprod.model.lancamento;

public class ItemLancamentoNaoEncontradoException
        extends Exception
{
    public ItemLancamentoNaoEncontradoException(String message)
    {
        super(message);
    }
}
