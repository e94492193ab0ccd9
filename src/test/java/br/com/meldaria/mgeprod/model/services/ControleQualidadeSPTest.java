/*
 * Tests the quality-control service ControleQualidadeSP on order 1000 of process 1, whose activity
 * 11 takes samples under quality cycle 5. Each test seeds the published-process data of
 * SementeProcessoPublicado plus SEED, and LAUDOS adds a cycle with samples and reports for the
 * tests that grade them. Requests are built as raw text: cq wraps params in the service envelope,
 * and fluxo and laudo build the params for the flow start and for report completion. Answers are
 * checked with ok, erro and linhas. Tests that need the flow engine first call iniciarOrdem, which
 * replaces the seeded activity instance with one the engine creates.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.mgeprod.SementeProcessoPublicado;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Quality flow of an order's activity (ControleQualidadeSP): order 1000 of process 1 runs activity 11 (instance 2000),
 * which samples (OPERCQ 'A') under quality cycle 5; product 100 (lot LOTE2024ABCDEF) has sample types 1 and 2 and
 * classification standard 7 (limits 2 to 5); standard 8 is of product 101 in the same group. The tests that need the
 * flow engine publish process 1 and start the order in it.
 */
public class ControleQualidadeSPTest extends HostTestSupport {

	/**
	 * Every product joins group 1, so standard 8 of product 101 shares a group with product 100.
	 * The 14-character lot is longer than the 11 characters kept in samples.
	 */
	private static final String SEED = String.join(";\n",
			"UPDATE TGFPRO SET CODGRUPOPROD = 1",
			"INSERT INTO TGFTAM (CODTIPAMOSTRA, DESCRAMOSTRA) VALUES (1, 'COR')",
			"INSERT INTO TGFTAM (CODTIPAMOSTRA, DESCRAMOSTRA) VALUES (2, 'SABOR')",
			"INSERT INTO TGFAMP (CODPROD, CODTIPAMOSTRA) VALUES (100, 1)",
			"INSERT INTO TGFAMP (CODPROD, CODTIPAMOSTRA) VALUES (100, 2)",
			"INSERT INTO TGACLT (CODCLT, DESCRCLT, CODPROD, CODGRUPOPROD) VALUES (7, 'PADRAO BOLO', 100, 1)",
			"INSERT INTO TGACLT (CODCLT, DESCRCLT, CODPROD, CODGRUPOPROD) VALUES (8, 'PADRAO TORTA', 101, 1)",
			"INSERT INTO TGACLI (CODCLT, CODCLC, MINIMO, MAXIMO) VALUES (7, 1, 2, 5)",
			"INSERT INTO TGACLI (CODCLT, CODCLC, MINIMO, MAXIMO) VALUES (8, 1, 1, 3)",
			"INSERT INTO TPRCCQ (IDCCQ, IDPROC, APROVARCOMRESSALVAS) VALUES (5, 1, 'S')",
			"UPDATE TPRATV SET IDCCQ = 5, OPERCQ = 'A' WHERE IDEFX = 11",
			"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (1000, 1, 1, 'A')",
			"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR, NROLOTE) VALUES (1000, 100, ' ', 10, 'LOTE2024ABCDEF')",
			"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, SITUACAO) VALUES (2000, 1000, 11, 'I')");

	/** Cycle 1 of order 1000 with samples 1 and 2 of lot L1: sample 1 has reports 50 (result 3) and 51 (result 6), sample 2 report 52 (result 4). */
	private static final String LAUDOS = String.join(";\n",
			"INSERT INTO TPRICCQ (IDICCQ, IDIPROC, IDCCQ, STATUSCICLO) VALUES (1, 1000, 5, 'A')",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, IDIPROC, CODUSU, STATUS) VALUES (1, 100, 'L1', 1000, 0, 'P')",
			"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, IDIPROC, CODUSU, STATUS) VALUES (2, 100, 'L1', 1000, 0, 'P')",
			"INSERT INTO TGACLL (NUCLL, NURAM, NUNOTA, CODPROD, CODCLT, STATUS, APROVADO) VALUES (50, 1, 0, 100, 7, 'A', 'N')",
			"INSERT INTO TGACLL (NUCLL, NURAM, NUNOTA, CODPROD, CODCLT, STATUS, APROVADO) VALUES (51, 1, 0, 100, 7, 'A', 'N')",
			"INSERT INTO TGACLL (NUCLL, NURAM, NUNOTA, CODPROD, CODCLT, STATUS, APROVADO) VALUES (52, 2, 0, 100, 7, 'A', 'N')",
			"INSERT INTO TGACLR (NUCLL, CODCLC, CODCLT, RESULTADO) VALUES (50, 1, 7, 3)",
			"INSERT INTO TGACLR (NUCLL, CODCLC, CODCLT, RESULTADO) VALUES (51, 1, 7, 6)",
			"INSERT INTO TGACLR (NUCLL, CODCLC, CODCLT, RESULTADO) VALUES (52, 1, 7, 4)");

	/**
	 * Holds one element per sample type of product 100, both for order 1000 and the long lot; they
	 * are appended unchanged after the flow params.
	 */
	private static final String TIPOS = "<tipoAmostras CODTIPOAMOSTRA='1' NROLOTE='LOTE2024ABCDEF' CODPROD='100' IDIPROC='1000'/>"
			+ "<tipoAmostras CODTIPOAMOSTRA='2' NROLOTE='LOTE2024ABCDEF' CODPROD='100' IDIPROC='1000'/>";

	@Before
	public void semear() throws Exception {
		// The published-process seed runs first because SEED updates its activity 11 and its
		// products.
		seed(SementeProcessoPublicado.SQL + ";\n" + SEED);
	}

	static String cq(String metodo, String params) {
		// Answers the raw response text, so callers parse it or pass it to ok or erro.
		return HostRunner.service("ControleQualidadeSP." + metodo, USUARIO, "<serviceRequest><requestBody><params>" + params + "</params></requestBody></serviceRequest>");
	}

	static String erro(String resposta) throws Exception {
		Element r = parse(resposta);
		// Asserts status 0, with the full response as the failure message, and returns the error
		// text.
		assertEquals(resposta, "0", r.getAttributeValue("status"));
		return r.getChildText("statusMessage");
	}

	/** Each row of the query as "v,v". */
	static List<String> linhas(String sql) throws Exception {
		List<String> linhas = new ArrayList<String>();
		// seed runs the query and answers its rows as child elements of result.
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder sb = new StringBuilder();
			for (Object col : ((Element) row).getChildren()) {
				// Columns join with "," inside a row while List.toString joins rows with ", ", so
				// "[60,L,S,1, 61,R,N,1]" is two rows of four columns.
				sb.append(sb.length() == 0 ? "" : ",").append(((Element) col).getText());
			}
			linhas.add(sb.toString());
		}
		return linhas;
	}

	static String fluxo(int idIatv, boolean resposta, String tipos) {
		// Order 1000, activity element 11 and process 1 are fixed. Only the instance, the answer
		// and the appended sample types vary, and isTipoAmostra is true unless a caller edits the
		// text.
		return "<idIproc>1000</idIproc><idIatv>" + idIatv + "</idIatv><idEfx>11</idEfx><idproc>1</idproc><resposta>" + resposta
				+ "</resposta><isTipoAmostra>true</isTipoAmostra>" + tipos;
	}

	@Test
	public void iniciarFluxoAbreOCicloEGeraAmostrasDosTiposDoProduto() throws Exception {
		// Product 100 has the two sample types COR and SABOR.
		Element tipos = ok(cq("buscarTiposAmostrasProdutos", "<idIproc>1000</idIproc>")).getChild("entities");
		assertEquals(2, tipos.getChildren("entity").size());
		// A true answer opens the cycle and makes one sample per type.
		ok(cq("iniciarFluxo", fluxo(2000, true, TIPOS)));
		// Cycle 1 ties order 1000 to cycle definition 5 and starts in status A.
		assertEquals("[1,1000,5,A]", linhas("SELECT IDICCQ, IDIPROC, IDCCQ, STATUSCICLO FROM TPRICCQ").toString());
		// the lot keeps its first 11 characters in the sample and in its link to the cycle
		assertEquals("[1,1,LOTE2024ABC,P,N, 2,2,LOTE2024ABC,P,N]",
				linhas("SELECT NURAM, CODTIPAMOSTRA, CONTROLE, STATUS, DESMEMBRAMENTO FROM TGFRAM ORDER BY NURAM").toString());
		// Both samples are linked to cycle 1 and activity 11 with the same cut lot.
		assertEquals("[1,1,11,LOTE2024ABC, 1,2,11,LOTE2024ABC]", linhas("SELECT IDICCQ, NURAM, IDEFX, CONTROLEPA FROM TPRACCQ ORDER BY NURAM").toString());

		// An order may have only one cycle in progress.
		assertEquals("Já existe um ciclo de controle de qualidade em andamento nesta ordem de produção.", erro(cq("iniciarFluxo", fluxo(2000, true, TIPOS))));
		assertEquals("Selecione ao menos um tipo de amostra.", erro(cq("gerarAmostras", "<idiccq>1</idiccq><idEfx>11</idEfx>")));
		// Samples for another lot, L2, are added to the open cycle 1.
		ok(cq("gerarAmostras", "<idiccq>1</idiccq><idEfx>11</idEfx>" + TIPOS.replace("LOTE2024ABCDEF", "L2")));
		assertEquals("[1,L2, 2,L2]", linhas("SELECT CODTIPAMOSTRA, CONTROLEPA FROM TPRACCQ A JOIN TGFRAM R ON R.NURAM = A.NURAM WHERE R.CONTROLE = 'L2' ORDER BY 1").toString());
	}

	@Test
	public void respostaNaoEmAtividadeDeAmostragemVoltaComOEventoSemAbrirCiclo() throws Exception {
		// Answering false doesn't fail the call: the status is 1 and a client event comes back
		// instead.
		Element r = parse(cq("iniciarFluxo", fluxo(2000, false, TIPOS)));
		assertEquals("1", r.getAttributeValue("status"));
		assertEquals("br.com.meldaria.mgeProd.valida.tipo.oper.controle.qualidade", r.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		// No cycle row is written.
		assertEquals("[]", linhas("SELECT IDICCQ FROM TPRICCQ").toString());
	}

	@Test
	public void tarefaDeAmostragemEPadroesDoProduto() throws Exception {
		String atv = "<codPrc>1</codPrc><idProc>1</idProc><idAtividade>";
		// Activity 11 has a sampling task; activity 12 has neither an event nor a task.
		assertEquals("true", ok(cq("verificaEventoCtrleQualiddETarefaAmostrgm", atv + "11</idAtividade>")).getChild("response").getAttributeValue("existeEventoOUTrfaAmostragem"));
		assertEquals("false", ok(cq("verificaEventoCtrleQualiddETarefaAmostrgm", atv + "12</idAtividade>")).getChild("response").getAttributeValue("existeEventoOUTrfaAmostragem"));
		// by the product's group, or by the product itself when the parameter says so
		assertEquals(2, ok(cq("buscarPadroesClassificacao", "<codProd>100</codProd>")).getChild("entities").getChildren("entity").size());
		// With this parameter on, only the product's own standards count, which leaves standard 7.
		seed("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('mge.usa.produto.padrao.classificacao.producao', 'L', 'S')");
		Element padroes = ok(cq("buscarPadroesClassificacao", "<codProd>100</codProd>")).getChild("entities");
		assertEquals("7", padroes.getChild("entity").getChildText("CODCLT"));
		assertEquals(1, padroes.getChildren("entity").size());
	}

	@Test
	public void cicloComEventoAnexadoDisparaOSinalNaAtividadeDaOrdem() throws Exception {
		// a non-interrupting quality event on activity 11 leads to inspection activity 16
		seed(String.join(";\n",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (15, 1, 3312)",
				"INSERT INTO TPREVT (IDEFX, IDEFXANEXADO, INTERROMPE) VALUES (15, 11, 'N')",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (16, 1, 1101, 'INSPECIONAR')",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (16, 1)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (24, 1, 5101)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (25, 1, 5101)",
				"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (24, 15, 16)",
				"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (25, 16, 13)"));
		// The order is started in the engine here, so the instance number is no longer 2000.
		int idIatv = iniciarOrdem();
		// Sent with no sample types and with isTipoAmostra set to false.
		ok(cq("iniciarFluxo", fluxo(idIatv, true, "").replace("true</isTipoAmostra>", "false</isTipoAmostra>")));
		// Event 15, attached to activity 11, leads through transition 24 to activity 16, so a
		// second instance appears while 11 stays.
		assertEquals("[11, 16]", linhas("SELECT IDEFX FROM TPRIATV ORDER BY IDEFX").toString());
		// The cycle is still open after the signal.
		assertEquals("[A]", linhas("SELECT STATUSCICLO FROM TPRICCQ").toString());
	}

	/** Publishes process 1 and starts order 1000 in the flow engine; answers the instance of activity 11. */
	private static int iniciarOrdem() throws Exception {
		// The seeded instance 2000 is removed and the order's status is reset, so the engine
		// starts the order itself.
		seed("DELETE FROM TPRIATV;\nUPDATE TPRIPROC SET STATUSPROC = 'R'");
		SementeProcessoPublicado.publicar(BigDecimal.ONE);
		ok(HostRunner.service("OrdemProducaoSP.inicializarOrdens", USUARIO, "<serviceRequest><requestBody><ordens><ordem IDIPROC='1000'/></ordens></requestBody></serviceRequest>"));
		// The engine picks the instance number, so it is read back rather than assumed.
		return Integer.parseInt(linhas("SELECT IDIATV FROM TPRIATV WHERE IDEFX = 11").get(0));
	}

	@Test
	public void atividadeQueConcluiOCicloFechaComOResultadoDosLaudos() throws Exception {
		// CONCLUICQ on activity 11 makes finishing it close the cycle, and PRAZOVAL gives the
		// reports a 30-day validity.
		seed("UPDATE TPRATV SET CONCLUICQ = 'S' WHERE IDEFX = 11;\nUPDATE TGACLT SET PRAZOVAL = 30");
		int idIatv = iniciarOrdem();
		String instancia = "<instancias><instancia><IDIATV>" + idIatv + "</IDIATV></instancia></instancias>";
		// The instance is started before it is finished.
		ok(HostRunner.service("OperacaoProducaoSP.iniciarInstanciaAtividades", USUARIO, "<serviceRequest><requestBody>" + instancia + "</requestBody></serviceRequest>"));
		ok(cq("iniciarFluxo", fluxo(idIatv, true, TIPOS)));
		// Report 50 is released with an analysis time and report 51 is rejected without one; both
		// are linked to cycle 1.
		seed(String.join(";\n", "UPDATE TGFRAM SET STATUS = 'A'",
				"INSERT INTO TGACLL (NUCLL, NURAM, CODPROD, CODCLT, STATUS, DHANALISE) VALUES (50, 1, 100, 7, 'L', TIMESTAMP '2024-05-01 10:00:00')",
				"INSERT INTO TGACLL (NUCLL, NURAM, CODPROD, CODCLT, STATUS) VALUES (51, 2, 100, 7, 'R')",
				"INSERT INTO TPRLCCQ (IDICCQ, IDEFX, NUCLL) VALUES (1, 11, 50)",
				"INSERT INTO TPRLCCQ (IDICCQ, IDEFX, NUCLL) VALUES (1, 11, 51)"));
		ok(HostRunner.service("OperacaoProducaoSP.finalizarInstanciaAtividades", USUARIO, "<serviceRequest><requestBody>" + instancia + "</requestBody></serviceRequest>"));
		// With report 51 rejected, the closed cycle's result is R.
		assertEquals("[C,R]", linhas("SELECT STATUSCICLO, RESULTADO FROM TPRICCQ").toString());
		// the parent report is valid 30 days from the earliest analysis and groups both reports
		assertEquals("[1,R,2024-05-31 10:00:00]", linhas("SELECT NULAUDOPAI, STATUS, DTVALIDADE FROM TGACLP").toString());
		// Both reports now point to parent report 1.
		assertEquals("[1, 1]", linhas("SELECT NULAUDOPAI FROM TGACLL").toString());
	}

	static String laudo(int nuRam, String resposta) {
		// Cycle definition 5, product 100 and lot L1 are fixed. A null resposta leaves the answer
		// out, so the service asks the client first.
		return "<nuRam>" + nuRam + "</nuRam><idCCQ>5</idCCQ><codProd>100</codProd><lote>L1</lote>" + (resposta == null ? "" : "<resposta>" + resposta + "</resposta>");
	}

	@Test
	public void laudosDasAmostrasConcluidosPelaAvaliacaoDoUltimo() throws Exception {
		seed(LAUDOS);
		Element dados = ok(cq("buscarDadosLaudosAmostras", "<idIproc>1000</idIproc><idEfx>11</idEfx>")).getChild("entities");
		assertEquals("51", dados.getChild("entity").getChildText("LAUDO"));
		// There is one entity per sample of the cycle.
		assertEquals(2, dados.getChildren("entity").size());

		// report 51 is out of limits, so both reports of sample 1 fail: the client is asked, nothing is written
		Element r = parse(cq("concluirLaudo", laudo(1, null)));
		Element evento = r.getChild("clientEvents").getChild("clientEvent");
		assertEquals("br.com.meldaria.mgeProd.valida.laudosReprovados", evento.getAttributeValue("id"));
		// Approval with reservations is offered here, where cycle 5 has APROVARCOMRESSALVAS set to
		// 'S'.
		assertEquals("S", evento.getChild("event").getAttributeValue("permiteApLaudoComRessalvas"));
		// While the client is being asked, no report changes.
		assertEquals("[50,A,N, 51,A,N, 52,A,N]", linhas("SELECT NUCLL, STATUS, APROVADO FROM TGACLL ORDER BY 1").toString());

		// Answering "reprovando" rejects both reports of sample 1.
		ok(cq("concluirLaudo", laudo(1, "reprovando")));
		// Report 52's result of 4 is inside the limits, so sample 2 is approved without asking.
		ok(cq("concluirLaudo", laudo(2, null)));
		assertEquals("[50,R,N, 51,R,N, 52,L,S]", linhas("SELECT NUCLL, STATUS, APROVADO FROM TGACLL ORDER BY 1").toString());
		// No active report of lot L1 is left, so another call is an error.
		assertEquals("Não foram encontrados laudos ativos do lote L1 do produto 100 para finalizar.", erro(cq("concluirLaudo", laudo(2, null))));
	}

	@Test
	public void laudoComCaracteristicaSemResultadoNaoConclui() throws Exception {
		seed(LAUDOS + ";\nUPDATE TGACLR SET RESULTADO = NULL WHERE NUCLL = 52");
		// A missing result blocks completion even when an answer is given, and the message names
		// report 52.
		assertEquals("Todas as características devem ter resultados.  Verifique o(s) laudo(s) [52]", erro(cq("concluirLaudo", laudo(2, "aprovando"))));
	}

	@Test
	public void aprovarReprovarAmostrasProtocolaSoAAprovada() throws Exception {
		// Sample 3 is seeded in status T, which the service answers as already protocolled.
		seed(LAUDOS + ";\nINSERT INTO TGFRAM (NURAM, STATUS) VALUES (3, 'T')");
		ok(cq("aprovarReprovarAmostras", "<nuRam>1</nuRam><status>A</status>"));
		ok(cq("aprovarReprovarAmostras", "<nuRam>2</nuRam><status>R</status>"));
		// Both samples get a check time, but only the approved one is protocolled.
		assertEquals("[1,A,1,1, 2,R,1,0]", linhas("SELECT NURAM, STATUS, NVL2(DHCONFERENCIA, 1, 0), NVL2(DHPROTOCOL, 1, 0) FROM TGFRAM WHERE NURAM < 3 ORDER BY 1").toString());
		assertEquals("A amostra já foi protocolada.", erro(cq("aprovarReprovarAmostras", "<nuRam>3</nuRam><status>A</status>")));
	}
}
