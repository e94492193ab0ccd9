/*
 * Runs the master production schedule service through its runner, one job per test, and checks
 * each result with SQL against seeded tables. The jobs cover reprocessing, item insertion, fixing,
 * priorities, MRP, purchase needs, order launching and order programming. Every test starts from
 * the plan seeded in plano(). The programming tests also add orders 70 to 72 and a work schedule
 * through seedOrdens(). XML jobs go through mps() and JSON jobs through json(). The programming
 * tests chain calls: gerarProgramacao places the orders first, so the later save, confirm, redo
 * and remove steps are checked against that first placement.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.mgeprod.model.mps.MpsSeed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The master production schedule, MRP and programming jobs of PlanoMestreProducaoSP through the runner. */
public class PlanoMestreProducaoSPTest extends MpsSeed {

	/**
	 * Runs before every test and seeds the plan data with "P" and "I", then inserts plan 1, so no
	 * test sees rows left by another.
	 */
	@Before
	public void plano() throws Exception {
		seedMps("P", "I");
		ok(inserirPlano());
	}

	/**
	 * Prefixes the job name with the service name and passes the XML body as given. It is used for
	 * the XML jobs, while json() wraps the JSON jobs under requestBody.
	 */
	private static Element mps(String metodo, String corpo) throws Exception {
		return service("PlanoMestreProducaoSP." + metodo, corpo);
	}

	@Test
	public void reprocessarMPSSomenteNaoFixadosMantemOsFixados() throws Exception {
		// Fixing product 12 and then raising order 1's quantity to 50 shows whether a reprocess
		// recomputes a fixed item. Reprocessing only unfixed items leaves 12 at 8; reprocessing
		// all of them gives it the new 50.
		seed("UPDATE TPRIMPS SET FIXADO = 'S' WHERE CODPROD = 12; UPDATE TGFITE SET QTDNEG = 50 WHERE NUNOTA = 1");
		ok(mps("reprocessarMPS", "<params numps=\"1\" reprocessarSomenteNaoFixados=\"true\"/>"));
		assertEquals("10 100 0 7 93; 11 0 186 0 186; 12 8 0 0 8", itens());
		ok(mps("reprocessarMPS", "<params numps=\"1\" reprocessarSomenteNaoFixados=\"false\" reprocessarTodos=\"true\"/>"));
		assertEquals("10 100 0 7 93; 11 0 186 0 186; 12 50 0 0 50", itens());
	}

	/** Per-item delivery forecast: an item with no schedule line keeps its negotiated quantity, on the order's forecast date. */
	@Test
	public void reprocessarMPSPorPrevisaoDosItensSemCronograma() throws Exception {
		// The REPLACE only changes CONFIG if it holds exactly tipo_periodo="N". Item 1 gets one
		// 30-unit schedule line on the 15th, and the order's forecast date becomes the 20th.
		seed("UPDATE TPRCMPS SET CONFIG = REPLACE(CONFIG, 'tipo_periodo=\"N\"', 'tipo_periodo=\"I\"'); UPDATE TGFCAB SET DTPREVENT = DATE '2026-01-20' WHERE NUNOTA = 1;\n"
				+ "INSERT INTO TGFDTP (NUNOTA, SEQUENCIA, DTPREV, QTD) VALUES (1, 1, DATE '2026-01-15', 30)");
		ok(mps("reprocessarMPS", "<params numps=\"1\" reprocessarSomenteNaoFixados=\"false\" reprocessarTodos=\"true\"/>"));
		// table: 30 scheduled plus 5 unscheduled; chair: 8 unscheduled
		assertEquals("10 35 0 7 28; 11 0 56 0 56; 12 8 0 0 8", itens());
	}

	@Test
	public void reprocessarMPSComProgramacaoPedeConfirmacao() throws Exception {
		seedOrdens();
		String params = "<params numps=\"1\" reprocessarSomenteNaoFixados=\"false\" reprocessarTodos=\"true\"";
		// Without excluirProgramacaoMPS, the reprocess stops at a confirmation client event and
		// leaves all three orders. Sending the flag removes them, and only order 72, in status F,
		// remains.
		Element r = mps("reprocessarMPS", params + "/>");
		assertEquals("br.com.meldaria.mgeprod.mrp.reprocessar.mps.event", r.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		assertEquals("3", linhas("SELECT COUNT(*) FROM TPRIPROC"));
		ok(mps("reprocessarMPS", params + " excluirProgramacaoMPS=\"true\"/>"));
		assertEquals("72", linhas("SELECT IDIPROC FROM TPRIPROC"));
	}

	@Test
	public void reprocessarMPSSemNumpsAnunciaOCampo() throws Exception {
		// Without numps the job answers status 0, and its message names the missing field.
		Element r = mps("reprocessarMPS", "<params reprocessarSomenteNaoFixados=\"true\"/>");
		assertEquals("0", r.getAttributeValue("status"));
		assertEquals(true, r.getChildText("statusMessage").contains("numps"));
	}

	@Test
	public void inserirProdutoMPSComSeuProcessoEPIs() throws Exception {
		seed("DELETE FROM TPRIMPS WHERE CODPROD = 12");
		Element r = ok(mps("inserirProdutoMPS", "<params numps=\"1\" codprod=\"12\" controle=\" \" idproc=\"2\"/>"));
		// the removed item's number 3 is not handed out again
		assertEquals("4", r.getChild("novoProdutoMPS").getAttributeValue("SEQIMPS"));
		// The reinserted chair takes the process 2 sent in the call, a net quantity of 8 and
		// priority 2.
		assertEquals("12 2 8 2", linhas("SELECT CODPROD, IDPROC, QTDPRODUZIRLIQ, PRIORIDADE FROM TPRIMPS WHERE SEQIMPS = 4"));
		// A second insert of the same product and control is refused, with a message naming the
		// product and plan 1.
		Element dup = mps("inserirProdutoMPS", "<params numps=\"1\" codprod=\"12\" controle=\" \" idproc=\"2\"/>");
		assertEquals("O produto (12) já existe no MPS (Cód. 1).", dup.getChildText("statusMessage"));
	}

	@Test
	public void fixarDesafixarAlternaOItem() throws Exception {
		// Each call flips FIXADO on item 3, from N to S and back to N. An unknown SEQIMPS, such as
		// 99, answers status 0.
		ok(mps("fixarDesafixar", "<params NUMPS=\"1\" SEQIMPS=\"3\"/>"));
		assertEquals("S", linhas("SELECT FIXADO FROM TPRIMPS WHERE SEQIMPS = 3"));
		ok(mps("fixarDesafixar", "<params NUMPS=\"1\" SEQIMPS=\"3\"/>"));
		assertEquals("N", linhas("SELECT FIXADO FROM TPRIMPS WHERE SEQIMPS = 3"));
		assertEquals("0", mps("fixarDesafixar", "<params NUMPS=\"1\" SEQIMPS=\"99\"/>").getAttributeValue("status"));
	}

	@Test
	public void salvarPrioridadeTrocaAsPrioridadesDosItens() throws Exception {
		// Item 3 is sent at INDEX 0 and item 1 at INDEX 1. The stored result is item 3 at 0 and
		// item 1 at 2, while item 2, which was not sent, reads 1.
		ok(mps("salvarPrioridade", "<ordens NUMPS=\"1\"><ordem INDEX=\"0\" SEQIMPS=\"3\"/><ordem INDEX=\"1\" SEQIMPS=\"1\"/></ordens>"));
		assertEquals("1 2; 2 1; 3 0", linhas("SELECT SEQIMPS, PRIORIDADE FROM TPRIMPS ORDER BY 1"));
	}

	@Test
	public void executarMRPSomaOsMateriaisContraOEstoque() throws Exception {
		// Balance is stock minus need. For material 20, 50 − 176 = −126; materials 11 and 21 have
		// no stock, so their balances are −56 and −5. The header query then checks that exactly
		// one plan got DHGERMRP stamped.
		ok(mps("executarMRP", "<params numps=\"1\"/>"));
		// product, PI flag, need, stock, balance
		assertEquals("11 S 56 0 -56; 20 N 176 50 -126; 21 N 5 0 -5",
				linhas("SELECT CODPRODMP, PRODINTERM, QTDMRP, QTDESTOQUE, QTDSALDO FROM TPRIMRP ORDER BY 1"));
		assertEquals("1", linhas("SELECT COUNT(*) FROM TPRMPS WHERE DHGERMRP IS NOT NULL"));
	}

	/** A material that takes the chair's control, listed again in another row, is exploded once. */
	@Test
	public void reprocessarMPSExplodeUmaVezOMaterialQueHerdaOControle() throws Exception {
		// This adds a third material row to the chair, for material 21 with control type H. The
		// chair's BOM must still hold 21 once, with its total of 5.
		seed("INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, CONTROLEMP, QTDMISTURA, TIPOQTD, TIPOCONTROLEMP) VALUES (201, 3, 12, 21, 'X', 1, 'F', 'H')");
		ok(mps("reprocessarMPS", "<params numps=\"1\" reprocessarSomenteNaoFixados=\"false\" reprocessarTodos=\"true\"/>"));
		assertEquals("20 8; 21 5", linhas("SELECT B.CODPRODMP, B.QTDTOTAL FROM TPRBOM B JOIN TPRIMPS I ON (I.NUMPS = B.NUMPS AND I.SEQIMPS = B.SEQIMPS) WHERE I.CODPROD = 12 ORDER BY 1"));
	}

	@Test
	public void gerarNecessidadeDeCompraDosMateriaisEmFalta() throws Exception {
		// MRP runs first so that TPRIMRP holds balances. Material 21 loses purchase permission, so
		// it is only reported and one demand is raised, for material 20: suggestion 126, the
		// shortfall, and total 176, the need.
		ok(mps("executarMRP", "<params numps=\"1\"/>"));
		seed("UPDATE TGFPRO SET PERMCOMPPROD = 'N' WHERE CODPROD = 21");
		Element r = ok(mps("gerarNecessidadeDeCompra", "<params numps=\"1\" periodo=\"p1\" todos=\"S\"/>"));
		assertEquals("1", r.getChildText("qtdDemandasGeradas"));
		assertEquals("21", r.getChildText("produtosSemPermissaoCompra"));
		assertEquals("1 20 126 176", linhas("SELECT CODREL, CODPROD, SUGCOMPRA, QTDTOTAL FROM TGFGIR"));
		// The code of the new report, 1, is written back into the plan's CONFIG.
		assertEquals(true, linhas("SELECT CONFIG FROM TPRCMPS").contains("codrel=\"1\""));
		// Only known periods are accepted: p3 is rejected with this message.
		Element erro = mps("gerarNecessidadeDeCompra", "<params numps=\"1\" periodo=\"p3\"/>");
		assertEquals("Período inválido para geração de necessidade de compra.", erro.getChildText("statusMessage"));
	}

	@Test
	public void gerarOPLancaOsItensComSaldo() throws Exception {
		// With nothing selected, every item with a balance is launched in list 1. The lot sizes
		// 28, 56 and 8 are the items' net quantities.
		Element r = ok(mps("gerarOP", "<params numps=\"1\" somenteSelecionados=\"false\"/>"));
		assertEquals("1", r.getChildText("nulop"));
		assertEquals("10 28; 11 56; 12 8", linhas("SELECT CODPRODPA, TAMLOTE FROM TPRPLOP WHERE NULOP = 1 ORDER BY 1"));
		// Setting QTDEMOP to the full net quantity leaves no balance. Even the explicitly selected
		// item 3 then yields no order, and the job returns the message in erro.
		seed("UPDATE TPRIMPS SET QTDEMOP = QTDPRODUZIRLIQ");
		r = ok(mps("gerarOP", "<params numps=\"1\" somenteSelecionados=\"true\"><item seqimps=\"3\"/></params>"));
		assertEquals("Nenhuma ordem de produção foi gerada. Verifique a quantidade base do MRP e o processo produtivo padrão dos produtos.", r.getChildText("erro"));
	}

	/** Orders 70 (table, 28) and 71 (chair, 8) of the plan, waiting to be programmed, on work center 1 (08:00 to 17:00 every day). */
	private static void seedOrdens() throws Exception {
		// Order 72 is in status F, which keeps it out of the orders listed for programming;
		// programacao() filters it out with IDIPROC < 72. Activity 101 takes 30 minutes (unit M,
		// type Q) and activity 201 takes 2 hours (unit H, type L), both on allocation 1. The work
		// schedule rows are made for days 1 to 7 by SYSTEM_RANGE.
		seed("INSERT INTO TPRIPROC (IDIPROC, IDPROC, NUMPS, STATUSPROC, PRIORIDADE, CODPLP) VALUES (70, 1, 1, 'AP', 1, 1);\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, NUMPS, STATUSPROC, PRIORIDADE, CODPLP) VALUES (71, 2, 1, 'AP', 2, 1);\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, NUMPS, STATUSPROC, PRIORIDADE, CODPLP) VALUES (72, 2, 1, 'F', 3, 1);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, QTDPRODUZIR) VALUES (70, 10, 28);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, QTDPRODUZIR) VALUES (71, 12, 8);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, QTDPRODUZIR) VALUES (72, 12, 1);\n"
				+ "INSERT INTO TPRPIPROC (IDIPROC, IDEFX) VALUES (70, 101);\n"
				+ "INSERT INTO TPRPIPROC (IDIPROC, IDEFX) VALUES (71, 201);\n"
				+ "INSERT INTO TPRPIPROC (IDIPROC, IDEFX) VALUES (72, 201);\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC, TEMPOATIVIDADE, UNTEMPO, TIPOTEMPO, IDAWC) VALUES (101, 1, 30, 'M', 'Q', 1);\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC, TEMPOATIVIDADE, UNTEMPO, TIPOTEMPO, IDAWC) VALUES (201, 2, 2, 'H', 'L', 1);\n"
				+ "INSERT INTO TPRCWC (CODCWC, DESCRICAO, CODWCPPADRAO) VALUES (1, 'MONTAGEM', 1);\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, CODPLP, CODCWC, CODCARGAHOR) VALUES (1, 'BANCADA', 1, 1, 1);\n"
				+ "INSERT INTO TPRAWC (IDPROC, IDAWC, TIPALOCACAO, CODCWC) VALUES (1, 1, 'P', 1);\n"
				+ "INSERT INTO TPRAWC (IDPROC, IDAWC, TIPALOCACAO, CODCWC) VALUES (2, 1, 'P', 1);\n"
				+ "INSERT INTO TPRCGH (CODCARGAHOR, DIASEM, ENTRADA, SAIDA) SELECT 1, X, 80000, 170000 FROM SYSTEM_RANGE(1, 7)");
	}

	/** Calls a method that reads JSON; answers the JSON of the response body. */
	private static JsonObject json(String metodo, String requestBody) throws Exception {
		// An empty response text yields null rather than an object, so callers that chain
		// getAsJsonObject need a job that answers with a body.
		Element r = ok(HostRunner.service("PlanoMestreProducaoSP." + metodo, USUARIO, "{\"requestBody\": " + requestBody + "}"));
		return r.getText().isEmpty() ? null : JsonParser.parseString(r.getText()).getAsJsonObject();
	}

	/**
	 * The two waiting orders, both with blank control, in the shape taken by gerarProgramacao.
	 */
	private static final String ORDENS = "[{\"IDIPROC\": 70, \"CODPRODPA\": 10, \"CONTROLEPA\": \" \"}, {\"IDIPROC\": 71, \"CODPRODPA\": 12, \"CONTROLEPA\": \" \"}]";

	private static String programacao() throws Exception {
		// For an unprogrammed order, nullValue shows work center 0 and '-' dates. The dates are
		// rendered as day plus HH24:MI, so only the day of the month is compared.
		return linhas("SELECT P.IDIPROC, I.STATUSPROC, nullValue(P.CODWCP, 0), nullValue(TO_CHAR(P.DHINIPREV, 'DD HH24:MI'), '-'), nullValue(TO_CHAR(P.DHFINPREV, 'DD HH24:MI'), '-') "
				+ "FROM TPRPIPROC P JOIN TPRIPROC I ON (I.IDIPROC = P.IDIPROC) WHERE P.IDIPROC < 72 ORDER BY 1");
	}

	@Test
	public void getOrdensParaProgramacaoPorPrioridade() throws Exception {
		seedOrdens();
		// Only orders 70 and 71 come back, since 72 is in status F, and they come in priority
		// order 1 then 2.
		JsonArray r = json("getOrdensParaProgramacao", "{\"numps\": 1}").getAsJsonArray("result");
		assertEquals(2, r.size());
		assertEquals("70 10 MESA 28 AP", campos(r.get(0).getAsJsonObject(), "IDIPROC", "CODPRODPA", "DESCRPROD", "QTDPRODUZIR", "STATUSPROC"));
		assertEquals("71 12 CADEIRA 8 AP", campos(r.get(1).getAsJsonObject(), "IDIPROC", "CODPRODPA", "DESCRPROD", "QTDPRODUZIR", "STATUSPROC"));
	}

	/**
	 * Joins the named fields with single spaces. A key missing from the object makes get return
	 * null, and getAsString then throws.
	 */
	private static String campos(JsonObject o, String... nomes) {
		StringBuilder sb = new StringBuilder();
		for (String n : nomes) {
			sb.append(sb.length() > 0 ? " " : "").append(o.get(n).getAsString());
		}
		return sb.toString();
	}

	@Test
	public void gerarProgramacaoOcupaACargaHorariaPorPrioridade() throws Exception {
		seedOrdens();
		// Worked: the table needs 28 × 30 = 840 min = 14 h. That is 9 h on day 1 up to 17:00, then
		// 5 h ending day 2 at 13:00. The chair needs 16 h: 4 h on day 2, 9 h on day 3 and 3 h
		// ending day 4 at 11:00.
		JsonObject r = json("gerarProgramacao", "{\"numps\": 1, \"ordens\": " + ORDENS + ", \"ordensProgramadas\": {}}");
		assertEquals("P", r.getAsJsonObject("ordens").getAsJsonObject("71").get("STATUSPROC").getAsString());
		// table: 28 x 30 min from Jan 1 08:00; chair: 8 lots x 2 h right after, 9 h a day
		assertEquals("70 P 1 01 08:00 02 13:00; 71 P 1 02 13:00 04 11:00", programacao());
		// The initial chart of the same plan has an entry whose tasks list holds both programmed
		// activities.
		JsonArray grafico = json("gerarProgramacaoInicial", "{\"numps\": 1}").getAsJsonArray("dadosGrafico");
		assertEquals(2, grafico.get(1).getAsJsonObject().getAsJsonArray("tasks").size());
	}

	@Test
	public void salvarConfirmarERemoverProgramacao() throws Exception {
		seedOrdens();
		json("gerarProgramacao", "{\"numps\": 1, \"ordens\": " + ORDENS + ", \"ordensProgramadas\": {}}");
		String grafico = "[{\"codigo\": 1, \"categoria\": 1, \"tasks\": [{\"idiproc\": 71, \"idefx\": 201, \"idawc\": 1, \"codcwc\": 1, \"codwcp\": 1, "
				+ "\"from\": \"05/01/2026 08:00:00\", \"to\": \"06/01/2026 15:00:00\"}]}]";
		// Saving sets order 71 to the chart's from and to dates and keeps status P. Confirming
		// then sets P2 and writes the allocation, work center and activity into TPRWXIP. Removing
		// order 70 sets it back to AP and clears its center and dates.
		json("salvarProgramacao", "{\"numps\": 1, \"ordens\": [71], \"dadosGrafico\": " + grafico + "}");
		assertEquals("70 P 1 01 08:00 02 13:00; 71 P 1 05 08:00 06 15:00", programacao());
		json("confirmarProgramacao", "{\"numps\": 1, \"ordens\": [71], \"dadosGrafico\": " + grafico + "}");
		assertEquals("70 P 1 01 08:00 02 13:00; 71 P2 1 05 08:00 06 15:00", programacao());
		assertEquals("71 1 1 201", linhas("SELECT IDIPROC, IDAWC, CODWCP, IDEFX FROM TPRWXIP"));
		json("removerProgramacao", "{\"numps\": 1, \"ordens\": [70]}");
		assertEquals("70 AP 0 - -; 71 P2 1 05 08:00 06 15:00", programacao());
	}

	@Test
	public void refazerProgramacaoReprogramaAsOrdensDadas() throws Exception {
		seedOrdens();
		json("gerarProgramacao", "{\"numps\": 1, \"ordens\": " + ORDENS + ", \"ordensProgramadas\": {}}");
		// Cutting order 70 to 9 units gives 9 × 30 = 270 min, so it runs from 08:00 to 12:30 on
		// day 1. Order 71 keeps the slot it already had.
		seed("UPDATE TPRIPA SET QTDPRODUZIR = 9 WHERE IDIPROC = 70");
		json("refazerProgramacao", "{\"numps\": 1, \"ordens\": [{\"IDIPROC\": 70, \"CODPRODPA\": 10, \"CONTROLEPA\": \" \"}], \"ordensProgramadas\": {}}");
		// 9 x 30 min, before the chair already programmed from the 2nd
		assertEquals("70 P 1 01 08:00 01 12:30; 71 P 1 02 13:00 04 11:00", programacao());
	}

	@Test
	public void alterarStatusOPDaOrdemESuasAtividades() throws Exception {
		seedOrdens();
		json("gerarProgramacao", "{\"numps\": 1, \"ordens\": " + ORDENS + ", \"ordensProgramadas\": {}}");
		// Changing the status to P2 updates both the order and the statusop inside JSONPROG, and
		// leaves the programmed dates as they were.
		JsonObject r = json("alterarStatusOP", "{\"numps\": 1, \"ordem\": 70, \"novoStatus\": \"P2\", \"listaIdefx\": [101]}");
		assertEquals("P2", r.getAsJsonObject("ordens").getAsJsonObject("70").get("STATUSPROC").getAsString());
		assertEquals("70 P2 1 01 08:00 02 13:00; 71 P 1 02 13:00 04 11:00", programacao());
		assertEquals(true, linhas("SELECT JSONPROG FROM TPRPIPROC WHERE IDIPROC = 70").contains("\"statusop\":\"P2\""));
	}

	@Test
	public void salvarPrioridadeOrdensProducaoDevolveAsNovasPrioridades() throws Exception {
		seedOrdens();
		// The priority is INDEX + 1, so 71 gets 1 and 70 gets 2. The response is keyed by IDIPROC
		// as text.
		JsonObject r = json("salvarPrioridadeOrdensProducao", "{\"ordens\": [{\"IDIPROC\": 71, \"INDEX\": 0}, {\"IDIPROC\": 70, \"INDEX\": 1}]}");
		assertEquals("{\"71\":{\"IDIPROC\":71,\"PRIORIDADE\":1},\"70\":{\"IDIPROC\":70,\"PRIORIDADE\":2}}", r.getAsJsonObject("ordens").toString());
		assertEquals("70 2; 71 1", linhas("SELECT IDIPROC, PRIORIDADE FROM TPRIPROC WHERE IDIPROC < 72 ORDER BY 1"));
	}

	@Test
	public void buscarInformacaoAtividadeCalculaOTempo() throws Exception {
		// Both times are in minutes: 28 × 30 = 840 and 8 × 2 × 60 = 960.
		seedOrdens();
		// 28 units x 30 min; 8 lots x 2 h
		assertEquals("840", json("buscarInformacaoAtividade", "{\"idiproc\": 70, \"idefx\": 101, \"codprodpa\": 10, \"controlepa\": \" \", \"codwcp\": 1}").get("tempoAtividade").getAsString());
		assertEquals("960", json("buscarInformacaoAtividade", "{\"idiproc\": 71, \"idefx\": 201, \"codprodpa\": 12, \"controlepa\": \" \", \"codwcp\": 1}").get("tempoAtividade").getAsString());
		// Order 99 does not exist. The call goes to the runner directly so that its status 0
		// answer can be read instead of being taken as a success.
		String erro = HostRunner.service("PlanoMestreProducaoSP.buscarInformacaoAtividade", USUARIO, "{\"requestBody\": {\"idiproc\": 99, \"idefx\": 101, \"codprodpa\": 10, \"controlepa\": \" \"}}");
		assertEquals("0", parse(erro).getAttributeValue("status"));
	}

	@Test
	public void gerarOPProgramacaoLancaAsOrdensParaProgramar() throws Exception {
		// Every element gets an activity row and there is a work center. With lot type MN, the
		// first run only warns that product 10 has no lot. With AG, the second run launches orders
		// 1 to 3 as AP, one per product, and creates no TPRLOP rows.
		seed("INSERT INTO TPRATV (IDEFX, IDPROC) SELECT IDEFX, IDPROC FROM TPREFX;\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, CODPLP, CODCARGAHOR) VALUES (1, 'BANCADA', 1, 1);\n"
				+ "UPDATE TPRPRC SET TIPONROLOTE = 'MN'");
		String params = "<params numps=\"1\" ignorarWarnings=\"S\" refazer=\"N\"/>";
		Element r = ok(mps("gerarOPProgramacao", params));
		assertEquals(true, r.getChild("mensagens").getValue().contains("Informe o lote do produto 10 na OP 1."));
		seed("UPDATE TPRPRC SET TIPONROLOTE = 'AG'");
		ok(mps("gerarOPProgramacao", params));
		assertEquals("1 10 28 AP; 2 12 8 AP; 3 11 56 AP", linhas("SELECT I.IDIPROC, A.CODPRODPA, A.QTDPRODUZIR, I.STATUSPROC FROM TPRIPROC I "
				+ "JOIN TPRIPA A ON (A.IDIPROC = I.IDIPROC) WHERE I.NUMPS = 1 ORDER BY 1"));
		assertEquals("1 101; 2 201; 3 301", linhas("SELECT IDIPROC, IDEFX FROM TPRPIPROC ORDER BY 1"));
		assertEquals("0", linhas("SELECT COUNT(*) FROM TPRLOP"));
	}

	/** Orders sized by the standard lot: chair's 8 become lots 3, 3 and 2, all with the chair's priority 1, launched before the table. */
	@Test
	public void gerarOPProgramacaoPeloLotePadraoOrdenaCadaLote() throws Exception {
		// This inserts loteop_igual_lotepadrao="S" before </config>. The table and intermediate
		// get a lot of 100, larger than their need, and the chair gets 3, so its 8 splits as 3, 3
		// and the remaining 2. The chair's priority 1 makes it launch first.
		seed("INSERT INTO TPRATV (IDEFX, IDPROC) SELECT IDEFX, IDPROC FROM TPREFX;\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, CODPLP, CODCARGAHOR) VALUES (1, 'BANCADA', 1, 1);\n"
				+ "UPDATE TPRCMPS SET CONFIG = REPLACE(CONFIG, '</config>', '<ordens_producao loteop_igual_lotepadrao=\"S\"/></config>'); UPDATE TPRLPA SET TAMLOTEPAD = 100;\n"
				+ "UPDATE TPRPRC SET TIPONROLOTE = 'AG'; UPDATE TPRLPA SET TAMLOTEPAD = 3 WHERE CODPRODPA = 12; UPDATE TPRIMPS SET PRIORIDADE = 1 WHERE CODPROD = 12; UPDATE TPRIMPS SET PRIORIDADE = 2 WHERE CODPROD <> 12");
		ok(mps("gerarOPProgramacao", "<params numps=\"1\" ignorarWarnings=\"S\" refazer=\"N\"/>"));
		assertEquals("1 12 3; 2 12 3; 3 12 2; 4 10 28; 5 11 56", linhas("SELECT I.IDIPROC, A.CODPRODPA, A.QTDPRODUZIR FROM TPRIPROC I JOIN TPRIPA A ON (A.IDIPROC = I.IDIPROC) WHERE I.NUMPS = 1 ORDER BY 1"));
	}

	@Test
	public void mrpEmDoisPeriodosGeraNecessidadeDeAmbos() throws Exception {
		// In the second period the intermediate needs 2 per table: 28 × 2 = 56 first and 35 × 2 =
		// 70 second.
		seed("UPDATE TPRCMPS SET CONFIG = REPLACE(CONFIG, 'mrp_dois_per=\"N\"', 'mrp_dois_per=\"S\"')");
		ok(mps("reprocessarMPS", "<params numps=\"1\" reprocessarSomenteNaoFixados=\"false\" reprocessarTodos=\"true\"/>"));
		// the second period repeats the demand without the stock the first one used
		assertEquals("10 28 35; 11 56 70; 12 8 8", linhas("SELECT P.CODPROD, P.QTDPRODUZIRLIQ, F.QTDPRODUZIRLIQ FROM TPRIMPS P "
				+ "JOIN TPRIMPS F ON (F.NUMPS = P.NUMPS AND F.SEQIMPSPAI = P.SEQIMPS) ORDER BY 1"));
		// Worked: period 1 needs 56 × 3 + 8 = 176 of material 20, and 176 − 50 = 126 short. Period
		// 2 needs 70 × 3 + 8 = 218, all of it short.
		ok(mps("executarMRP", "<params numps=\"1\"/>"));
		// second period: wood for 70 tops and 8 chairs, no stock left
		assertEquals("1 20 -126; 1 21 -5; 2 20 -218; 2 21 -5", linhas("SELECT SEQIMRP, CODPRODMP, QTDSALDO FROM TPRIMRP WHERE CODPRODMP > 11 ORDER BY 1, 2"));
		Element r = ok(mps("gerarNecessidadeDeCompra", "<params numps=\"1\" periodo=\"ambos\" todos=\"S\"/>"));
		// With periodo "ambos", one report per period is made, numbered 1 and 2.
		assertEquals("1 e 2", r.getChildText("codRel"));
		assertEquals("1 20 126; 1 21 5; 2 20 218; 2 21 5", linhas("SELECT CODREL, CODPROD, SUGCOMPRA FROM TGFGIR ORDER BY 1, 2"));
	}
}
