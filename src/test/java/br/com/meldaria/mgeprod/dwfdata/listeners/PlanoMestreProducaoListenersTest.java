/*
 * Save rules of the master production plan are tested on data planted by MpsSeed's seedMps. The
 * first argument selects the demand source each test names, and the second selects the
 * minimum-stock handling. inserirPlano saves the plan, and itens and linhas, also from MpsSeed,
 * read the items and the bill of materials back as strings. The expected figures trace the demand
 * down the structure: table 10 needs tops 11 and chairs 12, and tops need wood 20.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.mgeprod.model.mps.MpsSeed;

import java.util.Collections;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/** Save rules of the plan and its items (PlanoMestreProducaoListener, ItemPlanoMestreProducaoListener) through /crud. */
public class PlanoMestreProducaoListenersTest extends MpsSeed {

	@Test
	public void insertMontaItensPorPedidosFirmesComPIEMateriais() throws Exception {
		// Tops are demanded only through tables: 2 × 28 = 56. Wood is 3 × 56 = 168 plus 8 for the
		// chairs, 176.
		seedMps("P", "I");
		ok(inserirPlano());
		// table: 35 ordered - 7 in stock; top: 2 per table; chair: 8
		assertEquals("10 35 0 7 28; 11 0 56 0 56; 12 8 0 0 8", itens());
		// wood: 3 per top (168) + 1 per chair; glue: fixed 5
		assertEquals("11 56; 20 176; 21 5", linhas("SELECT CODPRODMP, SUM(QTDTOTAL) FROM TPRBOM GROUP BY CODPRODMP ORDER BY 1"));
	}

	@Test
	public void insertPorMetasProporcionaisAoPeriodo() throws Exception {
		seedMps("M", "I");
		ok(inserirPlano());
		// The table's 40 less 7 in stock gives 33, so tops become 2 × 33 = 66. The chair gets
		// nothing in this mode.
		assertEquals("10 40 0 7 33; 11 0 66 0 66; 12 0 0 0 0", itens());
	}

	@Test
	public void insertPorProjecaoDeGiroGuardaOsPeriodos() throws Exception {
		seedMps("G", "I");
		ok(inserirPlano());
		// table: (20 + 10) / 2 months; chair: 4 / 2
		assertEquals("10 15 0 7 8; 11 0 16 0 16; 12 2 0 0 2", itens());
		assertEquals("10 2025-12-01 00:00:00 20; 10 2025-11-01 00:00:00 10; 12 2025-12-01 00:00:00 4; 12 2025-11-01 00:00:00 0",
				linhas("SELECT I.CODPROD, G.PERINI, G.QTDGIRO FROM TPRDGI G JOIN TPRIMPS I ON (I.NUMPS = G.NUMPS AND I.SEQIMPS = G.SEQIMPS) ORDER BY 1, 2 DESC"));
	}

	@Test
	public void estoqueMinimoAteAtingirOuAdicionado() throws Exception {
		seedMps("P", "A");
		ok(inserirPlano());
		// The same seed with the second argument changed from A to D gives 10 and then 18 for
		// product 12. Its demand in the first test was 8.
		assertEquals("10", linhas("SELECT QTDPRODUZIRLIQ FROM TPRIMPS WHERE CODPROD = 12"));
		// A new empty database is opened inside the test, so the second seed does not collide with
		// the first one's keys.
		abrirBanco();
		seedMps("P", "D");
		ok(inserirPlano());
		assertEquals("18", linhas("SELECT QTDPRODUZIRLIQ FROM TPRIMPS WHERE CODPROD = 12"));
	}

	@Test
	public void qtdAdicionalRecalculaItemPIEMateriais() throws Exception {
		seedMps("P", "I");
		ok(inserirPlano());
		// DHGERMRP is filled so that the last assert can show the item save clearing it.
		seed("UPDATE TPRMPS SET DHGERMRP = CURRENT_TIMESTAMP");
		// Adding 2 to item 1 raises the table's net from 28 to 30. Tops become 2 × 30 = 60, and
		// wood becomes 3 × 60 + 8 = 188.
		ok(crud("ItemPlanoMestreProducao", "save", Collections.<String, String>emptyMap(),
				"<record><NUMPS>1</NUMPS><SEQIMPS>1</SEQIMPS><QTDPRODUZIRAD>2</QTDPRODUZIRAD></record>"));
		assertEquals("10 35 0 7 30; 11 0 60 0 60; 12 8 0 0 8", itens());
		assertEquals("11 60; 20 188", linhas("SELECT CODPRODMP, SUM(QTDTOTAL) FROM TPRBOM WHERE CODPRODMP IN (11, 20) GROUP BY CODPRODMP ORDER BY 1"));
		assertEquals("", linhas("SELECT DHGERMRP FROM TPRMPS"));
	}

	@Test
	public void remocaoManualRecusaItemComDemandaIndireta() throws Exception {
		seedMps("P", "I");
		ok(inserirPlano());
		// The parameter under this key, sent with the request, marks the removal as manual.
		Map<String, String> manual = Collections.singletonMap("br.com.meldaria.mgeprod.remocao.manual.item.mps", "true");
		// Item 2, the top, carries the indirect demand of 56 from tables, so it is refused. Item
		// 3, the chair, is removed on the next line.
		Element r = crud("ItemPlanoMestreProducao", "remove", manual, "<record><NUMPS>1</NUMPS><SEQIMPS>2</SEQIMPS></record>");
		assertEquals("Não é possível remover itens que possuam demanda indireta.", r.getChildText("statusMessage"));
		ok(crud("ItemPlanoMestreProducao", "remove", manual, "<record><NUMPS>1</NUMPS><SEQIMPS>3</SEQIMPS></record>"));
		// the chair's removal moves the priorities after it down
		assertEquals("10 0; 11 1", linhas("SELECT CODPROD, PRIORIDADE FROM TPRIMPS ORDER BY 1"));
	}

	@Test
	public void exclusaoDoPlanoRecusadaComOrdensEApagaItensSemElas() throws Exception {
		seedMps("P", "I");
		ok(inserirPlano());
		// Order 50 is tied to plan 1 by NUMPS, which blocks the plan's removal until it is
		// deleted.
		seed("INSERT INTO TPRIPROC (IDIPROC, NUMPS) VALUES (50, 1)");
		String plano = "<record><NUMPS>1</NUMPS></record>";
		Element r = crud("PlanoMestreProducao", "remove", null, plano);
		assertEquals("Impossível remover o plano mestre de produção 1: existem ordens de produção associadas a ele.", r.getChildText("statusMessage"));
		seed("DELETE FROM TPRIPROC");
		ok(crud("PlanoMestreProducao", "remove", null, plano));
		// The plan's removal also deleted its items and its bill-of-materials rows.
		assertEquals("0 0", linhas("SELECT (SELECT COUNT(*) FROM TPRIMPS), (SELECT COUNT(*) FROM TPRBOM) FROM DUAL"));
	}

	@Test
	public void estoquePorProcedimentoEClassificacao() throws Exception {
		seedMps("P", "I");
		// The H2 alias defines ESTOQUEPA as product code + 1. Node 2, whose parent is node 1,
		// registers 51 under 50, and product 10 is classified 51. The CONFIG rewrite points stock
		// at the procedure and filters products by classification 50.
		seed("CREATE ALIAS ESTOQUEPA AS $$ java.math.BigDecimal e(java.math.BigDecimal p, String c, java.math.BigDecimal emp, String l) { return p.add(java.math.BigDecimal.ONE); } $$;\n"
				+ "INSERT INTO TSINOE (NUEST, NUNO, CHAVEREGISTRO) VALUES (4, 1, 50);\n"
				+ "INSERT INTO TSINOE (NUEST, NUNO, NUNOPAI, CHAVEREGISTRO) VALUES (4, 2, 1, 51);\n"
				+ "INSERT INTO TGFCLP (CODPROD, CODCLASSIF) VALUES (10, 51);\n"
				+ "UPDATE TPRCMPS SET CONFIG = REPLACE(REPLACE(CONFIG, 'estoque_atual=\"S\"', 'estoque_atual=\"R\" nome_proc=\"ESTOQUEPA\"'), '<produtos>', '<produtos classificacao=\"50\">')");
		ok(inserirPlano());
		// only the table is in classification 50 (by its child 51); the procedure answers codprod + 1 as stock
		assertEquals("10 35 0 11 24; 11 0 48 12 36", itens());
	}
}
