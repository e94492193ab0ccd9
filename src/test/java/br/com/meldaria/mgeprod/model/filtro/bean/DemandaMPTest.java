/*
 * Checks with one stock map keyed by Pair the order in which DemandaMP picks a material: the
 * preferential one when its stock covers the demand, then the base, then an alternative,
 * subtracting the demand from the chosen entry.
 */
package br.com.meldaria.mgeprod.model.filtro.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgeprod.model.utils.Pair;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DemandaMPTest {

	private static Pair<BigDecimal, String> mp(int codprod) {
		return new Pair<BigDecimal, String>(BigDecimal.valueOf(codprod), "L1");
	}

	@Test
	public void reservaPreferencialDepoisBaseDepoisAlternativa() {
		Map<Pair<BigDecimal, String>, Double> estoque = new HashMap<Pair<BigDecimal, String>, Double>();
		estoque.put(mp(1), 10.0);
		estoque.put(mp(2), 3.0);
		estoque.put(mp(3), 4.0);

		// Preferential 2 holds 3, short of 4, so base 1 serves: 10 - 4 = 6.
		DemandaMP preferida = new DemandaMP(mp(1), 4, "UN", 4);
		preferida.incluiMpPreferencial(BigDecimal.valueOf(2), "L1");
		preferida.incluiMpAlternativa(BigDecimal.valueOf(3), "L1");
		assertTrue(preferida.verificaEReserva(estoque));
		assertEquals(mp(1), preferida.getMpSelecionada());
		assertEquals(6.0, estoque.get(mp(1)), 0.0);

		// Preferential 2 covers exactly 3, and its emptied entry leaves the map.
		DemandaMP comPreferencial = new DemandaMP(mp(1), 3, "UN", 3);
		comPreferencial.incluiMpPreferencial(BigDecimal.valueOf(2), "L1");
		assertTrue(comPreferencial.verificaEReserva(estoque));
		assertEquals(mp(2), comPreferencial.getMpSelecionada());
		assertFalse(estoque.containsKey(mp(2)));

		// Base 1 with 6 and alternative 3 with 4 both fall short of 7; with 8, the alternative
		// serves and keeps 1.
		DemandaMP alternativa = new DemandaMP(mp(1), 7, "UN", 7);
		alternativa.incluiMpAlternativa(BigDecimal.valueOf(3), "L1");
		assertFalse(alternativa.verificaEReserva(estoque));
		estoque.put(mp(3), 8.0);
		assertTrue(alternativa.verificaEReserva(estoque));
		assertEquals(mp(3), alternativa.getMpSelecionada());
		assertEquals(1.0, estoque.get(mp(3)), 0.0);
	}
}
