/*
 * Shop-floor save rules and screens are tested against one pending production report. JUnit runs
 * the superclass's abrirBanco before semear, so every test starts from a fresh database holding
 * SEED. Each test saves, inserts or removes a record through HostRunner.crud. It checks the
 * response with ok (status 1) or erro (status 0 with a message fragment). Then it reads the
 * affected table back with valor, so the listener's side effects are checked in the database and
 * not only in the response.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Save rules (D10) and screens (D11) of the shop floor through /crud, on a pending production report
 * of PA 100 with material 201 and by-product 301.
 */
public class ChaoDeFabricaListenersTest extends HostTestSupport {

	private static final String SEED = String.join(";\n",
		"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'BOLO', 'UN')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (201, 'FARINHA', 'KG')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (301, 'MIGALHA', 'KG')",
		"INSERT INTO TPRMPE (CODMPE, DESCRICAO) VALUES (1, 'QUEIMOU')",
		"INSERT INTO TPRCRE (CODCRE, DESCRICAO, TIPO) VALUES (5, 'FORNOS', 'M')",
		"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (1, 1, 1, 'BOLO')",
		"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'ASSAR')",
		"INSERT INTO TPRATV (IDEFX, IDPROC, APONTAMP) VALUES (11, 1, 'A')",
		"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (11, 1, 100, ' ', 201, 'KG', 2, 'V', 'N')",
		"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (1000, 1, 'A')",
		"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 100, ' ', 10)",
		"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, CODEXEC, DHINICIO) VALUES (2000, 1000, 11, 0, TIMESTAMP '2024-05-02 08:00:00')",
		"INSERT INTO TPRAPO (NUAPO, IDIATV, DHAPO, SITUACAO) VALUES (1, 2000, TIMESTAMP '2024-05-02 10:00:00', 'P')",
		"INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA) VALUES (1, 1, 100, ' ', 10)",
		"INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, CODVOL, QTD, TIPOUSO) VALUES (1, 1, 201, ' ', 'KG', 20, 'C')");

	@Before
	public void semear() throws Exception {
		seed(SEED);
	}

	/**
	 * Returns the raw response string, unlike crud in the superclass, so the caller chooses ok or
	 * erro. The params map is empty rather than null.
	 */
	private static String salvar(String entidade, String registro) {
		return HostRunner.crud(entidade, "save", USUARIO, new HashMap<String, String>(), "<record>" + registro + "</record>");
	}

	/**
	 * The message check is a substring match, so callers may pass only a distinctive fragment. On
	 * failure, the whole response or message is shown.
	 */
	private static void erro(String resposta, String mensagem) throws Exception {
		Element r = parse(resposta);
		assertEquals(resposta, "0", r.getAttributeValue("status"));
		assertTrue(r.getChildText("statusMessage"), r.getChildText("statusMessage").contains(mensagem));
	}

	/**
	 * Answers the text of the first column of the first row, or null when that row has no columns.
	 * The query is run a second time to read the value, so only read-only SQL should be passed.
	 */
	private static String valor(String sql) throws Exception {
		return seed(sql).getChild("result").getChild("row").getChildren().isEmpty() ? null
				: ((Element) seed(sql).getChild("result").getChild("row").getChildren().get(0)).getText();
	}

	/** D10: a PA line's new quantity re-proportions its materials; loss reasons must exist; a written-off line is locked. */
	@Test
	public void apontamentoPA() throws Exception {
		// Halving the reported quantity from 10 to 5 scales the material line in proportion: 20 KG
		// × 5 / 10 = 10, which the next line checks.
		ok(salvar("ApontamentoPA", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><QTDAPONTADA>5</QTDAPONTADA>"));
		assertEquals("10", valor("SELECT QTD FROM TPRAMP WHERE NUAPO = 1"));
		erro(salvar("ApontamentoPA", "<NUAPO>1</NUAPO><SEQAPA>2</SEQAPA><CODPRODPA>100</CODPRODPA><QTDAPONTADA>1</QTDAPONTADA><CODMPE>9</CODMPE>"), "motivo");
		ok(salvar("ApontamentoPA", "<NUAPO>1</NUAPO><SEQAPA>2</SEQAPA><CODPRODPA>100</CODPRODPA><QTDAPONTADA>1</QTDAPONTADA><QTDPERDA>1</QTDPERDA><CODMPE>1</CODMPE>"));
		seed("UPDATE TPRAPA SET QTDFAT = 5 WHERE SEQAPA = 1");
		erro(salvar("ApontamentoPA", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><QTDAPONTADA>4</QTDAPONTADA>"), "Apontamento com quantidade baixada não pode ser alterado.");
		// Here params is null instead of an empty map, and the header removal reports the PA code
		// 100.
		erro(HostRunner.crud("CabecalhoApontamento", "remove", USUARIO, null, "<record><NUAPO>1</NUAPO></record>"), "Apontamento não pode ser alterado. Produto: 100 possui quantidade baixada!");
	}

	/** D10: materials and by-products of a line: the PA itself is refused, as is a unit the product lacks. */
	@Test
	public void materiaisESubprodutos() throws Exception {
		// Using PA 100 as its own material is refused before the unit is looked at.
		erro(salvar("ApontamentoMateriais", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODPRODMP>100</CODPRODMP><CODVOL>UN</CODVOL><QTD>1</QTD>"), "Produto acabado não pode ser usado como matéria-prima dele mesmo: 100");
		// Product 201 is seeded with unit KG only, so CX is refused.
		erro(salvar("ApontamentoMateriais", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODPRODMP>201</CODPRODMP><CODVOL>CX</CODVOL><QTD>1</QTD>"), "Unidade de medida 'CX' não cadastrada para a matéria-prima 201");
		ok(salvar("ApontamentoSubproduto", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODPRODSP>301</CODPRODSP><CODVOL>KG</CODVOL><QTD>2</QTD>"));
		erro(salvar("ApontamentoSubproduto", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODPRODSP>100</CODPRODSP><CODVOL>UN</CODVOL><QTD>1</QTD>"), "Produto acabado não pode ser usado como Subproduto dele mesmo: 100");
		seed("UPDATE TPRAPA SET QTDFATSP = 1");
		// CONTROLESP is a single space so that the key matches the row saved above.
		erro(HostRunner.crud("ApontamentoSubproduto", "remove", USUARIO, null, "<record><NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODPRODSP>301</CODPRODSP><CONTROLESP> </CONTROLESP></record>"), "possui quantidade baixada de Subproduto!");
	}

	/** D10: a machine is reported once per resource line, and its own line can be saved again; serial numbers are not repeated. */
	@Test
	public void recursosESeries() throws Exception {
		// A resource line for work center 7 and category 5 is seeded directly, so machine items
		// can be attached to it.
		seed("INSERT INTO TPRARW (NUAPO, SEQAPA, CODWCP, CODCRE, QTDAPONTADA) VALUES (1, 1, 7, 5, 1)");
		ok(salvar("ItensApontamentoRecursosWC", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODWCP>7</CODWCP><CODCRE>5</CODCRE><SEQITEM>1</SEQITEM><CODMQP>3</CODMQP>"));
		// Machine 3 is already on item 1 of this resource line, so a second item with it is
		// refused.
		erro(salvar("ItensApontamentoRecursosWC", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODWCP>7</CODWCP><CODCRE>5</CODCRE><SEQITEM>2</SEQITEM><CODMQP>3</CODMQP>"), "Este recurso já foi apontado.");
		// saving the reported line itself again updates it
		ok(salvar("ItensApontamentoRecursosWC", "<NUAPO>1</NUAPO><SEQAPA>1</SEQAPA><CODWCP>7</CODWCP><CODCRE>5</CODCRE><SEQITEM>1</SEQITEM><CODMQP>3</CODMQP><CODRHP>8</CODRHP>"));
		// The re-save of item 1 carrying CODRHP 8 updated the row instead of being refused as a
		// repeat.
		assertEquals("8", valor("SELECT CODRHP FROM TPRIRW WHERE SEQITEM = 1"));
		ok(salvar("SerieProdutoAcabado", "<IDIPROC>1000</IDIPROC><CODPRODPA>100</CODPRODPA><SERIEPA>A1</SERIEPA>"));
		ok(salvar("SerieMateriaPrimaTemporario", "<IDIPROC>1000</IDIPROC><CODPRODMP>201</CODPRODMP><SERIEMP>M1</SERIEMP>"));
		// One serial in the PA table plus one in the material table gives 2.
		assertEquals("2", valor("SELECT (SELECT COUNT(*) FROM TPRSERPA) + (SELECT COUNT(*) FROM TPRSERMPT) FROM DUAL"));
		// a new record of a serial that exists is refused; saving the existing record updates it
		String m1 = "<IDIPROC>1000</IDIPROC><CODPRODMP>201</CODPRODMP><SERIEMP>M1</SERIEMP><SERIEPA>A1</SERIEPA>";
		// The insert action forces a new record, so serial M1, which exists, is refused. The
		// following null check shows that the row was not touched.
		erro(HostRunner.crud("SerieMateriaPrimaTemporario", "insert", USUARIO, new HashMap<String, String>(), "<record>" + m1 + "</record>"), "Série [M1] já cadastrado.");
		assertNull(valor("SELECT SERIEPA FROM TPRSERMPT"));
		// A save of the same key is treated as an update and fills SERIEPA with A1.
		ok(salvar("SerieMateriaPrimaTemporario", m1));
		assertEquals("A1", valor("SELECT SERIEPA FROM TPRSERMPT"));
	}

	/**
	 * The filter goes in the where parameter and no records are sent. The caller receives the
	 * responseBody, after ok has checked status 1.
	 */
	private static Element carregar(String entidade, String where) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("where", where);
		return ok(HostRunner.crud(entidade, "load", USUARIO, params, null));
	}

	/** D11: the operations screen lists only the activities the user may run, with the order's figures. */
	@Test
	public void telaDeOperacoes() throws Exception {
		// Instance 2001 is assigned to user 5, whose candidacy for element 11 is seeded. The load
		// runs as user 0, so only instance 2000, with CODEXEC 0, is expected back.
		seed("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'ANA');\n"
				+ "INSERT INTO TPREXC (IDEFX, TIPO, CODIGO) VALUES (11, 'U', 5);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, CODEXEC) VALUES (2001, 1000, 11, 5)");
		Element r = carregar("InstanciaAtividade", "this.IDIPROC = 1000");
		assertEquals(1, r.getChildren("record").size());
		assertEquals("2000", r.getChild("record").getChildText("IDIATV"));
		// The description and quantity come from PA 100 of order 1000: BOLO and 10.
		assertEquals("BOLO", r.getChild("record").getChildText("DESCRPRODPA"));
		assertEquals("10", r.getChild("record").getChildText("QTDPRODUZIR"));
	}

	/** D11: a process's stock operation saved without activity gets the pre-process element, removed with its last operation. */
	@Test
	public void telaDeOperacoesDeEstoque() throws Exception {
		// Process 2 has no elements yet. Types 500 and 600 differ in TIPMOV, F and Q, and that
		// difference decides which save is refused.
		seed("INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (2, 2, 1, 'PAO');\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F');\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (600, TIMESTAMP '2024-01-01 00:00:00', 'REQUISICAO', 'Q')");
		Map<String, String> params = new HashMap<String, String>();
		// IDPROC travels as a request parameter and not inside the record. The record carries no
		// IDEFX, so the listener has to create the element itself.
		params.put("IDPROC", "2");
		erro(HostRunner.crud("OperacoesEstoque", "save", USUARIO, params, "<record><SEQOPER>1</SEQOPER><TIPOEXEC>P</TIPOEXEC><CODTIPOPER>500</CODTIPOPER></record>"), "não é permitido em nota de produção.");
		Element op = ok(HostRunner.crud("OperacoesEstoque", "save", USUARIO, params, "<record><SEQOPER>1</SEQOPER><TIPOEXEC>P</TIPOEXEC><CODTIPOPER>600</CODTIPOPER></record>"));
		// IDEFX is generated by the save, so it is read from the returned record for the checks
		// and the removal below.
		String idefx = op.getChild("record").getChildText("IDEFX");
		// The join reads the element type and the operation's QUANDO and TIPOITENS. None of these
		// were in the saved record, so the listener filled them.
		assertEquals("1111|EN|MT", valor("SELECT EFX.TIPO || '|' || OEST.QUANDO || '|' || OEST.TIPOITENS FROM TPREFX EFX INNER JOIN TPROEST OEST ON (OEST.IDEFX = EFX.IDEFX) WHERE EFX.IDEFX = " + idefx));
		ok(HostRunner.crud("OperacoesEstoque", "remove", USUARIO, params, "<record><IDEFX>" + idefx + "</IDEFX><SEQOPER>1</SEQOPER></record>"));
		// Removing the only operation of the element also deleted the element row.
		assertEquals("0", valor("SELECT COUNT(*) FROM TPREFX WHERE IDEFX = " + idefx));
	}

	/** D11: the register of stock operations shows each note once; note items come in the item's unit. */
	@Test
	public void telasDeNotas() throws Exception {
		// Rows 1 and 2 share note 50 and operation 1 but differ by PA, and row 3 points at note
		// 51. Item 1 of note 50 is stored as 50 of unit SC at unit value 2. SC of product 201 is
		// registered with multiplier 25.
		seed("INSERT INTO TPRROPE (IDROPE, IDIATV, IDEFX, SEQOPER, NUNOTA, CODPRODPA) VALUES (1, 2000, 11, 1, 50, 100);\n"
				+ "INSERT INTO TPRROPE (IDROPE, IDIATV, IDEFX, SEQOPER, NUNOTA, CODPRODPA) VALUES (2, 2000, 11, 1, 50, 101);\n"
				+ "INSERT INTO TPRROPE (IDROPE, IDIATV, IDEFX, SEQOPER, NUNOTA, CODPRODPA) VALUES (3, 2000, 11, 2, 51, 100);\n"
				+ "INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE) VALUES (201, 'SC', ' ', 'M', 25);\n"
				+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT) VALUES (50, 1, 201, 'SC', 50, 2)");
		// Three register rows give two records, because note 50 is shown once and note 51 once.
		assertEquals(2, carregar("RegistroOperacaoEstoque", "this.IDIATV = 2000").getChildren("record").size());
		Element item = carregar("ItemNota", "this.NUNOTA = 50").getChild("record");
		// Converted by the SC factor 25: 50 / 25 = 2 as quantity and 2 × 25 = 50 as unit value, so
		// the total of 100 is kept.
		assertEquals("2", item.getChildText("QTDNEG"));
		assertEquals("50", item.getChildText("VLRUNIT"));
	}
}
