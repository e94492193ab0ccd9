package br.com.meldaria.mgeprod.model.mps.helper;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Gera cores aleatórias no formato "#RRGGBB" que não estejam entre as cores ignoradas (as já usadas).
 * Cada cor gerada passa também a ser ignorada, para que a próxima seja diferente.
 */
public class GeradorCoresAleatoriasHelper {
	private final Set<String> coresIgnoradas = new HashSet<String>();
	private final Random random = new Random();

	public void addCorIgnorada(String cor) {
		if (cor != null) {
			coresIgnoradas.add(cor.trim().toUpperCase());
		}
	}

	public String gerarCorHexadecimal() {
		String cor;
		do {
			cor = String.format("#%06X", random.nextInt(0x1000000));
		} while (coresIgnoradas.contains(cor));
		coresIgnoradas.add(cor);
		return cor;
	}
}
