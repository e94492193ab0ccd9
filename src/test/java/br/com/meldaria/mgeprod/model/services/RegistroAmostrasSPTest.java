/*
 * Drives the sample-register service end to end: before each test the seed script below is loaded,
 * then requests built by ram and aprovar go through HostRunner and the tests check the returned
 * message or error text, plus the rows left in the tables via linhas. The seed sets the state that
 * desmembrar and aprovarReprovarAmostra need: a model requisition note found through a TSIPAR key,
 * a stock row to be lowered, and two samples still pending (status P). Each failure test changes
 * one seeded row to reach one specific error.
 */
package br.com.meldaria.mgeprod.model.services;

import static br.com.meldaria.mgeprod.model.services.ControleQualidadeSPTest.erro;
import static br.com.meldaria.mgeprod.model.services.ControleQualidadeSPTest.linhas;
import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

import org.junit.Before;
import org.junit.Test;

/**
 * Sample register (RegistroAmostrasSP): samples 30 (2 units, type 1) and 31 (3 units, type 2) of production note 30,
 * item 1 (product 100, lot LT2 in place 10, 50 in stock), both checked; requisition model note 40 (operation 700).
 */
public class RegistroAmostrasSPTest extends HostTestSupport {

	/**
	 * Joined with ";\n" into one script for seed. Only sample 30 has QTDVOLAMOSTRA.
	 * CODUSUCONFERENCIA 0 marks both samples as checked; a test sets it to NULL to reach the "not
	 * checked" error. The model note carries freight 5, yet the generated requisitions are
	 * expected to show freight 0.
	 */
	private static final String SEED = String.join(";\n",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (100, 'BOLO', 'UN', 'V')",
			"INSERT INTO TGFAMP (CODPROD, CODTIPAMOSTRA, QTDPORAMOSTRA, REQNOTAENTPA) VALUES (100, 1, 1, 1)",
			"INSERT INTO TGFAMP (CODPROD, CODTIPAMOSTRA, QTDPORAMOSTRA, REQNOTAENTPA) VALUES (100, 2, 1, 1)",
			"INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO) VALUES ('mge.com.producao.modelo.requisicao.amostras', 'I', 40)",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST, ATUALESTMP, PENDENTE) VALUES (700, TIMESTAMP '2024-01-01 00:00:00', 'Q', 'B', -1, 'N')",
			"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, VLRFRETE) VALUES (40, 0, 1, 700, TIMESTAMP '2024-01-01 00:00:00', 'Q', 5)",
			"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (30, 1, 1, 'F', 'L')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG) VALUES (30, 1, 1, 100, 'LT2', 50, 10)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE) VALUES (1, 100, 10, 'LT2', 50)",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, NUNOTA, SEQUENCIA, STATUS, CODTIPAMOSTRA, QTDAMOSTRA, QTDVOLAMOSTRA, CODUSUCONFERENCIA) VALUES (30, 100, 'LT2', 30, 1, 'P', 1, 2, 4, 0)",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, NUNOTA, SEQUENCIA, STATUS, CODTIPAMOSTRA, QTDAMOSTRA, CODUSUCONFERENCIA) VALUES (31, 100, 'LT2', 30, 1, 'P', 2, 3, 0)");

	@Before
	public void semear() throws Exception {
		// Runs before every test, so each test starts from the SEED rows.
		seed(SEED);
	}

	private static String ram(String metodo, String params) {
		// Wraps the params XML in a serviceRequest/requestBody envelope and calls
		// "RegistroAmostrasSP.<metodo>" as USUARIO, returning the raw response for ok or erro to
		// read.
		return HostRunner.service("RegistroAmostrasSP." + metodo, USUARIO, "<serviceRequest><requestBody>" + params + "</requestBody></serviceRequest>");
	}

	private static String aprovar(boolean aprovacao, int... nuRams) {
		// For aprovar(true, 30, 31) this builds <params
		// isAprovacao='true'><nuRam>30</nuRam><nuRam>31</nuRam></params>.
		StringBuilder sb = new StringBuilder("<params isAprovacao='" + aprovacao + "'>");
		for (int nuRam : nuRams) {
			sb.append("<nuRam>").append(nuRam).append("</nuRam>");
		}
		return ram("aprovarReprovarAmostra", sb.append("</params>").toString());
	}

	@Test
	public void desmembrarCriaUmaAmostraPorTipo() throws Exception {
		// The type list 1, 2, 1 repeats type 1 and still yields three samples, so one sample is
		// made per list entry. The new numbers 32 to 34 follow the highest existing NURAM, 31.
		assertEquals("A amostra 30 foi desmembrada nas amostras 32, 33, 34.",
				ok(ram("desmembrar", "<params nuRam='30'><tiposAmosta>1</tiposAmosta><tiposAmosta>2</tiposAmosta><tiposAmosta>1</tiposAmosta></params>")).getChildText("msg"));
		// Sample 30 becomes D and keeps quantity 2 and volume 4. Each child is P with quantity 0,
		// volume 1 and DESMEMBRAMENTO S. Sample 31 is left out because the call does not touch it.
		assertEquals("[30,D,1,2,4,N, 32,P,1,0,1,S, 33,P,2,0,1,S, 34,P,1,0,1,S]",
				linhas("SELECT NURAM, STATUS, CODTIPAMOSTRA, QTDAMOSTRA, QTDVOLAMOSTRA, DESMEMBRAMENTO FROM TGFRAM WHERE NURAM <> 31 ORDER BY 1").toString());
		assertEquals("Registro não encontrado: RegistroAmostras [99]", erro(ram("desmembrar", "<params nuRam='99'><tiposAmosta>1</tiposAmosta></params>")));
	}

	@Test
	public void aprovarAmostrasGeraAsRequisicoesQueBaixamOEstoque() throws Exception {
		// One requisition per approved sample, numbered after the model note 40.
		assertEquals("Foram geradas as requisições 41, 42 - 2 amostras foram aprovadas.", ok(aprovar(true, 30, 31)).getChildText("msg"));
		assertEquals("[41,700,Q,L,0, 42,700,Q,L,0]", linhas("SELECT NUNOTA, CODTIPOPER, TIPMOV, STATUSNOTA, NVL(VLRFRETE, 0) FROM TGFCAB WHERE NUNOTA > 40 ORDER BY 1").toString());
		// QTDNEG comes from QTDAMOSTRA (2 and 3), not from QTDVOLAMOSTRA (4).
		assertEquals("[41,100,2,LT2,-1, 42,100,3,LT2,-1]", linhas("SELECT NUNOTA, CODPROD, QTDNEG, CONTROLE, ATUALESTOQUE FROM TGFITE WHERE NUNOTA > 40 ORDER BY 1").toString());
		assertEquals("[41,30,1, 42,30,1]", linhas("SELECT NUNOTA, NUNOTAORIG, SEQUENCIAORIG FROM TGFVAR ORDER BY 1").toString());
		// 50 in stock minus 2 and 3 from the two requisitions leaves 45.
		assertEquals("[45]", linhas("SELECT ESTOQUE FROM TGFEST").toString());
		assertEquals("[A, A]", linhas("SELECT STATUS FROM TGFRAM").toString());
		// Once a sample is approved, rejecting it is refused.
		assertEquals("A situação de amostra aprovada, reprovada ou desmembrada não pode ser alterada.", erro(aprovar(false, 30)));
	}

	@Test
	public void aprovacaoRecusadaSemConferenciaOuSemModeloValido() throws Exception {
		seed("UPDATE TGFRAM SET CODUSUCONFERENCIA = NULL WHERE NURAM = 31");
		// Sample 31 is unchecked, so the whole call fails, including the checked sample 30.
		assertEquals("A amostra só pode ser aprovada depois de conferida.", erro(aprovar(true, 30, 31)));
		// Stock stays at 50, so the refused batch leaves no partial requisition.
		assertEquals("[50]", linhas("SELECT ESTOQUE FROM TGFEST").toString());
		seed("UPDATE TGFTOP SET TIPMOV = 'V'");
		// The model's operation is also validated on rejection: with TIPMOV 'V' it is no longer a
		// requisition.
		assertEquals("O tipo de operação da nota modelo de requisição de amostras deve ser de requisição e baixar o estoque.", erro(aprovar(false, 31)));
		seed("DELETE FROM TSIPAR");
		// Deleting the TSIPAR row removes the pointer to model note 40.
		assertEquals("Nota modelo de requisição de amostras não encontrada.", erro(aprovar(false, 31)));
	}
}
