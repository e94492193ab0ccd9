/*
 * Tests the work-center queue service with JSON request bodies sent through HostRunner. The seed
 * gives one process whose single activity takes 10 minutes per unit, and four process instances
 * each holding one activity allocated to center 5. Each test either builds the queue and checks
 * its order, lead times and predicted times, saves a new order and reads the stored priorities
 * back, or reads the status message of a failing call.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

/** The operations queue of a work center (E1) through the runner. */
public class WorkCenterSPTest extends HostTestSupport {

	/**
	 * SYSTEM_RANGE(100, 103) is H2's row generator and yields X = 100 to 103 inclusive, so each
	 * instance gets activity X + 900. Quantities to produce are 2, 3, 1 and 1. No PRIORIDADE is
	 * seeded in TPRWXIP.
	 */
	@Before
	public void semear() throws Exception {
		// centro 5 com quatro atividades alocadas: 100 em execução, 101 sem programação, 102 programada, 103 de ordem finalizada
		seed("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'MESA', 'UN');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (12, 'CADEIRA', 'UN');\n"
				+ "INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'FABRICA', 1);\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, CODPLP) VALUES (5, 'SERRA', 1);\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (1, 1, 1, 'MOVEIS');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'CORTAR');\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC, TEMPOATIVIDADE, UNTEMPO, TIPOTEMPO) VALUES (11, 1, 10, 'M', 'Q');\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA, TAMLOTEPAD) VALUES (1, 10, ' ', 1);\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA, TAMLOTEPAD) VALUES (1, 12, ' ', 1);\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) SELECT X, 1, CASE X WHEN 103 THEN 'F' ELSE 'A' END FROM SYSTEM_RANGE(100, 103);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (100, 10, ' ', 2);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (101, 12, ' ', 3);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (102, 10, ' ', 1);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (103, 10, ' ', 1);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, CODWCP, DHINCLUSAO, DHINICIO) SELECT X + 900, X, 11, 5, TIMESTAMP '2024-05-01 00:00:00', "
				+ "CASE X WHEN 100 THEN TIMESTAMP '2024-05-02 08:00:00' END FROM SYSTEM_RANGE(100, 103);\n"
				+ "INSERT INTO TPRPIPROC (IDIPROC, IDEFX, CODWCP, DHINIPREV, DHFINPREV) VALUES (102, 11, 5, TIMESTAMP '2024-05-03 08:00:00', TIMESTAMP '2024-05-03 08:10:00');\n"
				+ "INSERT INTO TPRWXIP (IDIPROC, IDAWC, CODWCP, IDEFX) SELECT X, 0, 5, 11 FROM SYSTEM_RANGE(100, 103);");
	}

	private static JsonObject chamar(String metodo, String requestBody) throws Exception {
		// requestBody is spliced in as raw JSON text, so it must already be valid JSON. The text
		// of the element that ok returns is parsed as a JSON object.
		return JsonParser.parseString(ok(HostRunner.service("WorkCenterSP." + metodo, USUARIO, "{\"requestBody\": " + requestBody + "}")).getText()).getAsJsonObject();
	}

	private static String ordem(JsonArray fila) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fila.size(); i++) {
			JsonObject r = fila.get(i).getAsJsonObject();
			// Each row becomes IDIPROC, then the EXECUCAO flag, then LEADTIME, for example
			// "100S20".
			sb.append(r.get("IDIPROC").getAsString()).append(r.get("EXECUCAO").getAsString()).append(r.get("LEADTIME").getAsString()).append(' ');
		}
		// trim drops the trailing space; an empty queue gives "".
		return sb.toString().trim();
	}

	@Test
	public void filaListaEmExecucaoProgramadasEDemaisEPrioridadeSalvaMudaAOrdem() throws Exception {
		JsonObject r = chamar("buildFilaOperacaoWC", "{\"codwcp\": 5}");
		JsonArray fila = r.getAsJsonArray("fila");
		// em execução, programada, demais; o tempo é 10 min por unidade
		assertEquals("100S20 102N10 101N30", ordem(fila));
		JsonObject emExecucao = fila.get(0).getAsJsonObject();
		// A running activity is predicted to start at its DHINICIO; its end is 08:00 + 20 min.
		assertEquals("02/05/2024 08:00:00", emExecucao.get("DHINIPREV").getAsString());
		assertEquals("02/05/2024 08:20:00", emExecucao.get("DHFINPREV").getAsString());
		// Each predicted start chains from the previous predicted end.
		assertEquals("02/05/2024 08:20:00", fila.get(1).getAsJsonObject().get("DHINIPREV").getAsString());
		// DHINIPROG keeps the TPRPIPROC planned start, apart from the chained prediction.
		assertEquals("03/05/2024 08:00:00", fila.get(1).getAsJsonObject().get("DHINIPROG").getAsString());
		// 102 ends at 08:30, so 101 (30 min) ends at 09:00.
		assertEquals("02/05/2024 09:00:00", fila.get(2).getAsJsonObject().get("DHFINPREV").getAsString());
		// The response also reports acesso as false for the test user.
		assertEquals(false, r.get("acesso").getAsBoolean());

		// o gestor põe a 101 antes da 102: as prioridades gravadas são as da nova ordem
		JsonArray novaOrdem = new JsonArray();
		// The full row objects are sent back with the second and third rows swapped.
		novaOrdem.add(fila.get(0));
		novaOrdem.add(fila.get(2));
		novaOrdem.add(fila.get(1));
		chamar("salvarPrioridadeFilaWC", "{\"codwcp\": 5, \"fila\": " + novaOrdem + "}");
		// The running activity stays first and the saved order decides the rest.
		assertEquals("100S20 101N30 102N10", ordem(chamar("buildFilaOperacaoWC", "{\"codwcp\": 5}").getAsJsonArray("fila")));
		// The stored PRIORIDADE is the 1-based position in the saved list: 101 is second and 102
		// is third. Here seed runs a SELECT and its result element is compared as XML.
		assertEquals("<result><row><IDIPROC>101</IDIPROC><PRIORIDADE>2</PRIORIDADE></row><row><IDIPROC>102</IDIPROC><PRIORIDADE>3</PRIORIDADE></row></result>",
				new org.jdom.output.XMLOutputter().outputString(seed("SELECT IDIPROC, PRIORIDADE FROM TPRWXIP WHERE IDIPROC IN (101, 102) ORDER BY IDIPROC").getChild("result")));
	}

	@Test
	public void centroDeTrabalhoInexistente() throws Exception {
		// parse reads the raw response so that the statusMessage of the failure can be checked.
		assertEquals("Registro não encontrado: WorkCenter [99]", parse(HostRunner.service("WorkCenterSP.buildFilaOperacaoWC", USUARIO, "{\"requestBody\": {\"codwcp\": 99}}")).getChildText("statusMessage"));
	}

	@Test
	public void atividadeSemTempoDefinido() throws Exception {
		// Without TEMPOATIVIDADE the lead time cannot be computed, and building the queue fails.
		seed("UPDATE TPRATV SET TEMPOATIVIDADE = NULL");
		assertEquals("Não foi possivel definir o tamanho da atividade. Verifique as configurações da Atividade e do Centro de trabalho",
				parse(HostRunner.service("WorkCenterSP.buildFilaOperacaoWC", USUARIO, "{\"requestBody\": {\"codwcp\": 5}}")).getChildText("statusMessage"));
	}
}
