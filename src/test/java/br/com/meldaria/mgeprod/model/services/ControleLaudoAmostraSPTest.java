/*
 * Tests ControleLaudoAmostraSP.aprovarLaudos on lot LT1 of product 100 from purchase note 10,
 * seeded fresh before each test. aprovar sends the request straight to the runner and returns the
 * raw answer text, optionally carrying the client's answer. This lets one test first see the
 * confirmation event and then send the answer. Results are read back with the linhas and erro
 * helpers of ControleQualidadeSPTest, whose list text separates rows with ", " and columns with
 * ",".
 */
package br.com.meldaria.mgeprod.model.services;

import static br.com.meldaria.mgeprod.model.services.ControleQualidadeSPTest.erro;
import static br.com.meldaria.mgeprod.model.services.ControleQualidadeSPTest.linhas;
import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Report approval of a lot (ControleLaudoAmostraSP.aprovarLaudos): purchase note 10 brought lot LT1 of product 100,
 * kept in two stock places; samples 10 and 11 have reports 60 (result 3, analysed 2024-05-01) and 61 (result 9) of
 * standard 7 (limits 2 to 5, validity 30 days from the analysis).
 */
public class ControleLaudoAmostraSPTest extends HostTestSupport {

	/**
	 * Report 60's result of 3 lies inside the limits 2 to 5 and report 61's result of 9 is above
	 * them, so only report 61 fails.
	 */
	private static final String SEED = String.join(";\n",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'BOLO', 'UN')",
			"INSERT INTO TGACLT (CODCLT, DESCRCLT, CODPROD, CONFNEGADO, PRAZOVAL) VALUES (7, 'PADRAO BOLO', 100, 'S', 30)",
			"INSERT INTO TGACLI (CODCLT, CODCLC, MINIMO, MAXIMO) VALUES (7, 1, 2, 5)",
			"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (10, 1, 1, 'C', 'L')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG) VALUES (10, 1, 1, 100, 'LT1', 20)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE) VALUES (1, 100, 10, 'LT1', 15)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE) VALUES (1, 100, 20, 'LT1', 5)",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, NUNOTA, SEQUENCIA, STATUS) VALUES (10, 100, 'LT1', 10, 1, 'A')",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, NUNOTA, SEQUENCIA, STATUS) VALUES (11, 100, 'LT1', 10, 1, 'A')",
			"INSERT INTO TGACLL (NUCLL, NURAM, NUNOTA, SEQUENCIA, CODPROD, CODCLT, STATUS, APROVADO, DHANALISE) VALUES (60, 10, 10, 1, 100, 7, 'A', 'N', TIMESTAMP '2024-05-01 10:00:00')",
			"INSERT INTO TGACLL (NUCLL, NURAM, NUNOTA, SEQUENCIA, CODPROD, CODCLT, STATUS, APROVADO) VALUES (61, 11, 10, 1, 100, 7, 'A', 'N')",
			"INSERT INTO TGACLR (NUCLL, CODCLC, CODCLT, RESULTADO) VALUES (60, 1, 7, 3)",
			"INSERT INTO TGACLR (NUCLL, CODCLC, CODCLT, RESULTADO) VALUES (61, 1, 7, 9)");

	@Before
	public void semear() throws Exception {
		seed(SEED);
	}

	private static String aprovar(String resposta) {
		// With resposta null no answer element is sent, which is the case where the service asks
		// the client first.
		return HostRunner.service("ControleLaudoAmostraSP.aprovarLaudos", USUARIO, "<serviceRequest><requestBody><params><lote>LT1</lote><codProd>100</codProd><nuNota>10</nuNota>"
				+ (resposta == null ? "" : "<resposta>" + resposta + "</resposta>") + "</params></requestBody></serviceRequest>");
	}

	@Test
	public void laudoReprovadoRespondeOEventoEDepoisReprovaOLote() throws Exception {
		Element evento = parse(aprovar(null)).getChild("clientEvents").getChild("clientEvent");
		assertEquals("br.com.meldaria.mgeProd.valida.laudosReprovados", evento.getAttributeValue("id"));
		// Only report 61 is listed, since its 9 is outside 2 to 5.
		assertEquals("[61]", evento.getChild("event").getAttributeValue("laudos"));
		assertEquals("true", evento.getChild("event").getAttributeValue("padraoPermiteAlteracao"));
		// No parent report exists yet, because asking the client writes nothing.
		assertEquals("[]", linhas("SELECT NULAUDOPAI FROM TGACLP").toString());

		ok(aprovar("reprovando"));
		// Validity is the analysis time plus the standard's 30 days, so 2024-05-01 10:00 becomes
		// 2024-05-31 10:00.
		assertEquals("[1,R,2024-05-31 10:00:00]", linhas("SELECT NULAUDOPAI, STATUS, DTVALIDADE FROM TGACLP").toString());
		// Report 60 is released and approved, report 61 is rejected, and both join parent report
		// 1.
		assertEquals("[60,L,S,1, 61,R,N,1]", linhas("SELECT NUCLL, STATUS, APROVADO, NULAUDOPAI FROM TGACLL ORDER BY 1").toString());
		// Both stock places and the note item get the rejected lot status.
		assertEquals("[R, R, R]", linhas("SELECT STATUSLOTE FROM TGFEST UNION ALL SELECT STATUSLOTE FROM TGFITE").toString());
		// Both reports have left status A, so a new call is an error.
		assertEquals("Nenhum Laudo a ser aprovado para o lote LT1 do produto 100.", erro(aprovar(null)));
	}

	@Test
	public void laudosAprovadosLiberamOLote() throws Exception {
		// Every result of 4 is within 2 to 5, so the approval goes through without an answer.
		seed("UPDATE TGACLR SET RESULTADO = 4");
		ok(aprovar(null));
		assertEquals("[A]", linhas("SELECT STATUS FROM TGACLP").toString());
		assertEquals("[L,S, L,S]", linhas("SELECT STATUS, APROVADO FROM TGACLL").toString());
		// The approved lot gets status P in both stock rows and in the item.
		assertEquals("[P, P, P]", linhas("SELECT STATUSLOTE FROM TGFEST UNION ALL SELECT STATUSLOTE FROM TGFITE").toString());
	}
}
