// Stand-in for the host: formats a product-group code by the group mask (e.g. "99.99.999"):
// each letter or digit of the mask takes one digit of the code, counted from the right, the
// other characters are kept as separators; a shorter code is padded with zeros on the left.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class AplicaMascaraUtils {

	public static String aplicaMascaraGrupoProduto(String mascara, BigDecimal codigo) {
		String digitos = codigo.toBigInteger().toString();
		if (mascara == null || mascara.trim().isEmpty()) {
			return digitos;
		}
		int posicoes = 0;
		for (char c : mascara.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				posicoes++;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = digitos.length(); i < posicoes; i++) {
			sb.append('0');
		}
		digitos = sb.append(digitos).toString();

		StringBuilder inv = new StringBuilder();
		int d = digitos.length() - 1;
		for (int i = mascara.length() - 1; i >= 0; i--) {
			char c = mascara.charAt(i);
			inv.append(Character.isLetterOrDigit(c) ? digitos.charAt(d--) : c);
		}
		// Digits beyond the mask stay in front of its first level.
		return digitos.substring(0, d + 1) + inv.reverse().toString();
	}
}
