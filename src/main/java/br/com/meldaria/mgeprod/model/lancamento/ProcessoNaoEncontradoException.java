/*
 * Checked exception that carries only a message and no cause.
 */
package br.com.meldaria.mgeprod.model.lancamento;

public class ProcessoNaoEncontradoException
        extends Exception
{
    public ProcessoNaoEncontradoException(String message)
    {
        super(message);
    }
}
