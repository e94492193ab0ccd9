/*
 * Two error severity levels, each holding a fixed integer code.
 */
package br.com.meldaria.mgeprod.model.helper;

public enum NivelErro {
	
	ERRO(1), 
	WARNING(2);

    private final int valor;

    private NivelErro(int val) {
        valor = val;
    }
}
