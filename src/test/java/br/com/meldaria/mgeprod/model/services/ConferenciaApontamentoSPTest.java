/*
 * Tests the counting check of activity instance 2000 through ConferenciaApontamentoSP by comparing
 * exact serialized XML. The seed sets up order 1000 with lot L1 of product 100 and lot L2 of
 * product 101, activity 11 asking for two equal counts, and a stock operation that makes a
 * production note from template note 1. Every call goes through chamar, which pins idiatv. body
 * also asserts success and strips the response down to its body, and consulta reads tables back in
 * the same XML form. A count is registered item by item and closed with finalizarConferencia, and
 * only counts that meet the activity's rule become a recorded production.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

/** The counting check of an activity's production (I1) through the runner. */
public class ConferenciaApontamentoSPTest extends HostTestSupport {

	@Before
	public void semear() throws Exception {
		// ordem 1000 com dois PAs de lote (100 L1 e 101 L2), atividade 11 com conferência de duas contagens iguais; a
		// operação de estoque da atividade faz a nota de produção ao apontar o PA
		seed("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST) VALUES (100, 'BOLO', 'UN', 'V', 'S');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST) VALUES (101, 'TORTA', 'UN', 'V', 'S');\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, CODBARRA) VALUES (1, 100, 30, 'L1', 0, '7890100');\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, CODBARRA) VALUES (1, 101, 30, 'L2', 0, '7890101');\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALEST, ATUALESTMP, PENDENTE, BASENUMERACAO) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F', 'E', -1, 'N', 'S');\n"
				+ "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG) VALUES (1, 0, 1, 500, TIMESTAMP '2024-01-01 00:00:00', 'F', 'P', DATE '2024-01-01');\n"
				+ "INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'PLANTA', 1);\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP) VALUES (1, 1, 1, 'DOCES', 1);\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'EMBALAR');\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC, TIPOCONFERENCIA, QTDCONFIGUAIS) VALUES (11, 1, 'CI', 2);\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 100, ' ');\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 101, ' ');\n"
				+ "INSERT INTO TPROEST (IDEFX, SEQOPER, ORDEM, QUANDO, TIPOITENS, TIPOMATERIAL, TIPOEXEC, CODTIPOPER, NUNOTAMODELO, CODLOCALORIG, CONFIRMAR) VALUES (11, 1, 1, 'PA', 'PA', 'MP', 'P', 500, 1, 30, 'S');\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (1000, 1, 1, 'A');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 100, 'L1', 10);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 101, 'L2', 5);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, SITUACAO, CODEXEC, DHACEITE, DHINICIO) VALUES (2000, 1000, 11, 'I', 0, TIMESTAMP '2024-05-02 08:00:00', TIMESTAMP '2024-05-02 08:00:00')");
	}

	private static Element chamar(String metodo, String params) throws Exception {
		// The raw params text goes after idiatv, so callers pass attribute text only.
		return service("ConferenciaApontamentoSP." + metodo, "<params idiatv=\"2000\" " + params + "/>");
	}

	private static String body(String metodo, String params) throws Exception {
		Element r = chamar(metodo, params);
		String texto = new XMLOutputter().outputString(r);
		// The whole response is the failure message, so a failed call shows its statusMessage.
		assertEquals(texto, "1", r.getAttributeValue("status"));
		// Serializes only the body's content, for example "<result status=... />", without the
		// responseBody wrapper.
		return new XMLOutputter().outputString(r.getChild("responseBody").getContent());
	}

	private static String contar(String codprod, String controle, String qtd) throws Exception {
		return body("registrarProdutoConferenciaManual", "codprod=\"" + codprod + "\" controle=\"" + controle + "\" quantidade=\"" + qtd + "\" codbarras=\"\"");
	}

	private static String consulta(String sql) throws Exception {
		// seed also runs queries and answers a result element made of row elements; only those
		// rows are kept.
		return new XMLOutputter().outputString(seed(sql).getChild("result").getContent());
	}

	@Test
	public void contagensIguaisFazemOApontamentoEDiferentesPedemRecontagem() throws Exception {
		// Before any count the check is not started and no check has completed.
		assertEquals("<result status=\"Não iniciada\" qtd_conferencias_concluidas=\"0\" />", body("getStatusConferencia", ""));
		// The barcode is resolved through TGFEST, which also yields the lot L1.
		assertEquals("<produto codprod=\"100\" controle=\"L1\" descrprod=\"BOLO\" codvol=\"UN\" codbarras=\"7890100\" tipcontest=\"S\" />",
				body("getProdutoConferencia", "produto=\"7890100\""));
		// primeira contagem: um pelo código de barras, depois 8 à mão (contagem não cumulativa: substitui)
		body("registrarProdutoConferenciaCodBarras", "codbarras=\"7890100\"");
		// A barcode read counts one unit and records the barcode used.
		assertEquals("<row><QTDCONF>1</QTDCONF><CODBARRA>7890100</CODBARRA></row>", consulta("SELECT QTDCONF, CODBARRA FROM TPRCOI"));
		contar("100", "L1", "8");
		assertEquals("<result status=\"Em andamento\" qtd_conferencias_concluidas=\"0\" />", body("getStatusConferencia", ""));
		// One count alone can't meet a rule of two equal counts, so finishing asks for another
		// count.
		assertEquals("<result necessita_conferencias_iguais=\"S\" />", body("finalizarConferencia", ""));
		// segunda contagem diferente: pede outra
		contar("100", "L1", "7");
		// 7 differs from the previous 8, so there are still not two equal counts.
		assertEquals("<result necessita_conferencias_iguais=\"S\" />", body("finalizarConferencia", ""));
		// terceira igual à segunda: apontamento de 7 confirmado, nota de produção e estoque
		contar("100", "L1", "7");
		// Only the end of the body is compared, so anything serialized before the result is
		// ignored.
		assertEquals(true, body("finalizarConferencia", "").endsWith("<result necessita_conferencias_iguais=\"N\" />"));
		assertEquals("<row><SITUACAO>C</SITUACAO><CODPRODPA>100</CODPRODPA><CONTROLEPA>L1</CONTROLEPA><QTDAPONTADA>7</QTDAPONTADA></row>",
				consulta("SELECT SITUACAO, CODPRODPA, CONTROLEPA, QTDAPONTADA FROM TPRAPO JOIN TPRAPA ON TPRAPA.NUAPO = TPRAPO.NUAPO WHERE IDIATV = 2000"));
		// All three counts, the unequal one included, are closed with status F under the one
		// recording.
		assertEquals("<row><C>3</C></row>", consulta("SELECT COUNT(*) C FROM TPRCONF WHERE STATUS = 'F' AND NUAPO = (SELECT NUAPO FROM TPRAPO)"));
		// NUNOTA > 1 leaves out template note 1; the new note's item is confirmed with the counted
		// 7.
		assertEquals("<row><STATUSNOTA>L</STATUSNOTA><QTDNEG>7</QTDNEG></row>", consulta("SELECT STATUSNOTA, QTDNEG FROM TGFITE WHERE CODPROD = 100 AND CONTROLE = 'L1' AND NUNOTA > 1"));
		// Stock of product 100 rises from 0 to 7.
		assertEquals("<row><E>7</E></row>", consulta("SELECT SUM(ESTOQUE) E FROM TGFEST WHERE CODPROD = 100"));
		// A new check can start, and one completed check is now counted.
		assertEquals("<result status=\"Não iniciada\" qtd_conferencias_concluidas=\"1\" />", body("getStatusConferencia", ""));
	}

	@Test
	public void recontagemDeDoisProdutosFazApontamentoComOsDois() throws Exception {
		// Switches the activity from equal counts to recount mode, with one recount.
		seed("UPDATE TPRATV SET TIPOCONFERENCIA = 'R', QTDRECONTAGENS = 1");
		// Each pass counts 8 of product 100 by hand and one of product 101 by barcode. The first
		// finish asks for the recount, and the second, with the recount done, records the
		// production.
		for (int contagem = 0; contagem < 2; contagem++) {
			contar("100", "L1", "8");
			assertEquals("<produto codprod=\"101\" controle=\"L2\" descrprod=\"TORTA\" codvol=\"UN\" codbarras=\"7890101\" tipcontest=\"S\" />",
					body("registrarProdutoConferenciaCodBarras", "codbarras=\"7890101\""));
			assertEquals(contagem == 0, body("finalizarConferencia", "").endsWith("<result necessita_recontagens=\"S\" />"));
		}
		// The recording holds both products with their counted quantities.
		assertEquals("<row><CODPRODPA>100</CODPRODPA><QTDAPONTADA>8</QTDAPONTADA></row><row><CODPRODPA>101</CODPRODPA><QTDAPONTADA>1</QTDAPONTADA></row>",
				consulta("SELECT CODPRODPA, QTDAPONTADA FROM TPRAPA ORDER BY CODPRODPA"));
	}

	@Test
	public void produtoSemControleDeLoteEAchadoPeloCodigoEContadoPeloCodigoDeBarras() throws Exception {
		// Product 102 has no lot control (TIPCONTEST 'N') and a blank control both in stock and in
		// the order.
		seed("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST) VALUES (102, 'PAO', 'UN', 'V', 'N');\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, CODBARRA) VALUES (1, 102, 30, ' ', 0, '7890102');\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 102, ' ');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 102, ' ', 3)");
		// When the lookup uses the product code rather than a barcode, the answer gives that code
		// as codbarras, along with the blank control.
		assertEquals("<produto codprod=\"102\" controle=\" \" descrprod=\"PAO\" codvol=\"UN\" codbarras=\"102\" tipcontest=\"N\" />",
				body("getProdutoConferencia", "produto=\"102\""));
		body("registrarProdutoConferenciaCodBarras", "codbarras=\"7890102\"");
		// The barcode read still resolves to product 102 with the blank control.
		assertEquals("<row><CODPROD>102</CODPROD><CONTROLE> </CONTROLE><QTDCONF>1</QTDCONF></row>", consulta("SELECT CODPROD, CONTROLE, QTDCONF FROM TPRCOI"));
	}

	@Test
	public void errosQueAConferenciaVerifica() throws Exception {
		// These calls are expected to fail, so they use chamar and read statusMessage directly;
		// body would assert success.
		assertEquals("O produto informado não existe.", chamar("getProdutoConferencia", "produto=\"XYZ\"").getChildText("statusMessage"));
		assertEquals("Não é possível finalizar a conferência sem itens.", chamar("finalizarConferencia", "").getChildText("statusMessage"));
		assertEquals("O produto Cód. Produto: \"100\", controle: \"L9\" não é um produto acabado da ordem de produção Nro. OP: 1000.",
				chamar("registrarProdutoConferenciaManual", "codprod=\"100\" controle=\"L9\" quantidade=\"1\" codbarras=\"\"").getChildText("statusMessage"));
		// Cumulative counting takes only one unit per entry.
		seed("UPDATE TPRATV SET CONTCUMULATIVA = 'S'");
		assertEquals("Na contagem cumulativa não é possível incluir produto com quantidade maior que 1.",
				chamar("registrarProdutoConferenciaManual", "codprod=\"100\" controle=\"L1\" quantidade=\"2\" codbarras=\"\"").getChildText("statusMessage"));
	}
}
