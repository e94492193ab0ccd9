/*
 * Checks the save rule of TarifasCIPPA records through the crud helper. Before each test it seeds
 * products, process 1 and that process's finished product 10. One test sends two tariffs in a
 * single call, one with zero quantity, and expects status 0, the rule's message and an empty
 * TPRTCPA. The other test saves one valid tariff, reads it back by its four-part key and checks
 * the linked descriptions, the quantity and DHALTER on TPRPRC.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collections;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The data layer through a save rule: the listener refuses, the call rolls back whole, a good record reads back by reference. */
public class TarifasCIPPAListenerTest extends HostTestSupport {

	@Before
	public void seedProcesso() throws Exception {
		// Products 20 and 21 serve as tariff items, and product 10 is the finished product of
		// process 1 with a blank control, matching what tarifa writes.
		seed("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'MESA');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (20, 'ENERGIA');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (21, 'AGUA');\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (1, 1, 1);\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 10, ' ');");
	}

	/**
	 * Only the tariff product and the quantity vary; the quantity goes in as text, so a decimal
	 * such as 2.5 is sent as written.
	 */
	private static String tarifa(int codprodtar, String qtd) {
		return "<record><IDPROC>1</IDPROC><CODPRODPA>10</CODPRODPA><CONTROLEPA> </CONTROLEPA><CODPRODTAR>" + codprodtar
				+ "</CODPRODTAR><QTD>" + qtd + "</QTD></record>";
	}

	/**
	 * The count is read from QTD in the first result row as text, which is why callers compare it
	 * with "0".
	 */
	private static String contarTarifas() throws Exception {
		return seed("SELECT COUNT(*) QTD FROM TPRTCPA").getChild("result").getChild("row").getChildText("QTD");
	}

	@Test
	public void recusaQuantidadeZeroEDesfazAChamadaInteira() throws Exception {
		// Product 20 with quantity 5 is valid and product 21 with quantity 0 breaks the rule, so
		// the call as a whole must fail.
		Element resposta = crud("TarifasCIPPA", "save", Collections.<String, String>emptyMap(),
				"<records>" + tarifa(20, "5") + tarifa(21, "0") + "</records>");
		assertEquals("0", resposta.getAttributeValue("status"));
		assertEquals("A quantidade deve ser maior que zero.", resposta.getChildText("statusMessage"));
		// No rows means the tariff for product 20 was undone as well, even though it came before
		// the refused one in the same call.
		assertEquals("0", contarTarifas());
	}

	@Test
	public void gravaTarifaValidaELeiPelaReferencia() throws Exception {
		Element resposta = crud("TarifasCIPPA", "save", Collections.<String, String>emptyMap(), tarifa(20, "2.5"));
		assertEquals("1", resposta.getAttributeValue("status"));
		// The key is IDPROC 1, CODPRODPA 10, blank CONTROLEPA and CODPRODTAR 20, the same values
		// the saved record carried.
		DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TarifasCIPPA",
				new Object[] { BigDecimal.ONE, BigDecimal.TEN, " ", BigDecimal.valueOf(20) });
		// Through TarifasCIP the description resolves to product 20, and through
		// ProdutoAcabado.Produto it resolves to product 10.
		assertEquals("ENERGIA", vo.asString("TarifasCIP.DESCRPROD"));
		assertEquals("MESA", vo.asString("ProdutoAcabado.Produto.DESCRPROD"));
		assertEquals(new BigDecimal("2.5"), vo.asBigDecimal("QTD"));
		// Process 1 was seeded without DHALTER, so a value here shows that saving a tariff stamped
		// it.
		assertNotNull(seed("SELECT DHALTER FROM TPRPRC").getChild("result").getChild("row").getChildText("DHALTER"));
	}
}
