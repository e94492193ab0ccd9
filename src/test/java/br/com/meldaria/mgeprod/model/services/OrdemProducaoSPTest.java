/*
 * Exercises the production-order service end to end against a seeded database. Each test adds rows
 * with seed, calls an OrdemProducaoSP method through service (or the orders screen through crud),
 * then reads tables back with linhas and compares them with literal strings. The @Before step
 * loads the published-process seed plus ORDENS, so every test starts with orders 1000 and 1001 in
 * status R and with 1001 depending on 10 units of 1000. op and corpo require status 1 and return
 * the response body. erro requires status 0 and returns the message, and ordens builds the request
 * that lists order ids.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.mgeprod.SementeProcessoPublicado;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Production orders (OrdemProducaoSP and the orders screen): orders 1000 (finished product 100) and 1001 (product 101,
 * which uses 100 as an intermediate product) of the published process 1, both created with a lot of 10.
 */
public class OrdemProducaoSPTest extends HostTestSupport {

	/**
	 * Statements joined by ';\n' into one script. TPRLMP gives item 100, under IDEFX 11, 2 KG of
	 * flour with TIPOQTD V, and under IDEFX 12, 3 KG with F. consultasDaOrdem expects 20 and 3 for
	 * a lot of 10, so V scales with the lot and F does not. REDIMENSIONAPA 'E' on the 101/100 link
	 * lets redimensionarLote resize 1001 without asking. Priorities 20 for 1000 and 10 for 1001
	 * decide the screen order checked at the end.
	 */
	private static final String ORDENS = String.join(";\n",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, DECQTD) VALUES (201, 'FARINHA', 'KG', 'M', 3)",
			"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (11, 1, 100, ' ', 201, 'KG', 2, 'V', 'N')",
			"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (12, 1, 100, ' ', 201, 'KG', 3, 'F', 'N')",
			"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (11, 2, 101, ' ', 100, 'UN', 1, 'V', 'N')",
			"INSERT INTO TPRLPI (IDPROC, CODPRODPA, CONTROLEPA, CODPRODPI, CONTROLEPI, REDIMENSIONAPA) VALUES (1, 101, ' ', 100, ' ', 'E')",
			"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC, PRIORIDADE) VALUES (1000, 1, 1, 'R', 20)",
			"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC, PRIORIDADE) VALUES (1001, 1, 1, 'R', 10)",
			"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR, NROLOTE) VALUES (1000, 100, ' ', 10, 'L1000')",
			"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR, NROLOTE) VALUES (1001, 101, ' ', 10, 'L1001')",
			"INSERT INTO TPRIDEP (IDIPROCPA, CODPRODPA, CONTROLEPA, IDIPROCPI, CODPRODPI, CONTROLEPI, QTDDEP) VALUES (1001, 101, ' ', 1000, 100, ' ', 10)");

	@Before
	public void semear() throws Exception {
		// ORDENS is appended with the same ';\n' separator its own statements use, so the shared
		// script and the orders reach seed as one batch before every test.
		seed(SementeProcessoPublicado.SQL + ";\n" + ORDENS);
	}

	private static Element op(String metodo, String body) throws Exception {
		// The method name is prefixed with the service name and the body is sent as raw XML; corpo
		// then fails the test unless the call succeeded.
		return corpo(service("OrdemProducaoSP." + metodo, body));
	}

	private static Element corpo(Element r) {
		// statusMessage is the assertion message, so a failing call shows the server's own text in
		// the test report.
		assertEquals(r.getChildText("statusMessage"), "1", r.getAttributeValue("status"));
		return r.getChild("responseBody");
	}

	private static String erro(String metodo, String body) throws Exception {
		// The opposite of op: the call must fail with status 0. The message is returned for an
		// exact comparison, so any change in a message's wording breaks these tests.
		Element r = service("OrdemProducaoSP." + metodo, body);
		assertEquals("0", r.getAttributeValue("status"));
		return r.getChildText("statusMessage");
	}

	/** Each row of the query as "COL=v,COL=v". */
	private static List<String> linhas(String sql) throws Exception {
		List<String> linhas = new ArrayList<String>();
		// seed also runs queries; its result element holds one row element per row, with the
		// columns as children in select order. Printed as a List, the rows read like
		// [IDIPROC=1000,STATUSPROC=A, IDIPROC=1001,STATUSPROC=A].
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder sb = new StringBuilder();
			for (Object col : ((Element) row).getChildren()) {
				// The builder is empty only before the first column, so a comma goes before every
				// column except the first.
				sb.append(sb.length() == 0 ? "" : ",").append(((Element) col).getName()).append('=').append(((Element) col).getText());
			}
			linhas.add(sb.toString());
		}
		return linhas;
	}

	private static String ordens(String... ids) {
		// ordens("1000", "1001") gives <ordens><ordem IDIPROC="1000"/><ordem
		// IDIPROC="1001"/></ordens>; with no ids it gives <ordens></ordens>.
		StringBuilder sb = new StringBuilder("<ordens>");
		for (String id : ids) {
			sb.append("<ordem IDIPROC=\"").append(id).append("\"/>");
		}
		return sb.append("</ordens>").toString();
	}

	@Test
	public void iniciaSuspendeRetomaECancelaOrdens() throws Exception {
		// Process 1 is published first. After that, inicializarOrdens reports quantidade 2, both
		// orders go from R to A with IDWFLOW filled, and each gets one TPRIATV row on IDEFX 11.
		SementeProcessoPublicado.publicar(BigDecimal.ONE);
		assertEquals("2", op("inicializarOrdens", ordens("1000", "1001")).getChild("ordensIniciadas").getChildText("quantidade"));
		assertEquals("[IDIPROC=1000,STATUSPROC=A,W=1, IDIPROC=1001,STATUSPROC=A,W=1]",
				linhas("SELECT IDIPROC, STATUSPROC, CASE WHEN IDWFLOW IS NULL THEN 0 ELSE 1 END AS W FROM TPRIPROC ORDER BY IDIPROC").toString());
		assertEquals("[IDIPROC=1000,IDEFX=11, IDIPROC=1001,IDEFX=11]", linhas("SELECT IDIPROC, IDEFX FROM TPRIATV ORDER BY IDIPROC").toString());

		// Suspending turns 1000 to S and canceling turns 1001 to C. Calling inicializarOrdens on
		// the suspended 1000 brings it back to A, so the same call also resumes an order.
		op("suspenderOrdens", ordens("1000"));
		op("cancelarOrdens", ordens("1001"));
		assertEquals("[STATUSPROC=S, STATUSPROC=C]", linhas("SELECT STATUSPROC FROM TPRIPROC ORDER BY IDIPROC").toString());
		op("inicializarOrdens", ordens("1000"));
		assertEquals("[STATUSPROC=A]", linhas("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 1000").toString());
	}

	@Test
	public void ordensJaCanceladasNaoSaoIniciadasCanceladasNemSuspensas() throws Exception {
		// With 1001 already C, canceling 1000 and 1001 together fails on 1001, and the last check
		// shows 1000 still R, so one invalid order stops the whole list. An empty <ordens/> is
		// rejected as well.
		seed("UPDATE TPRIPROC SET STATUSPROC = 'C' WHERE IDIPROC = 1001");
		assertEquals("A Ordem de Produção 1001 não pode ser cancelada, pois já está cancelada.", erro("cancelarOrdens", ordens("1000", "1001")));
		assertEquals("A Ordem de Produção 1001 não pode ser suspensa: só ordens Criadas ou Em andamento podem ser suspensas.", erro("suspenderOrdens", ordens("1001")));
		assertEquals("A Ordem de Produção 1001 não pode ser iniciada: ela já foi iniciada, finalizada ou cancelada (situação C).", erro("inicializarOrdens", ordens("1001")));
		assertEquals("Informe as ordens de produção.", erro("inicializarOrdens", "<ordens/>"));
		assertEquals("[STATUSPROC=R]", linhas("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 1000").toString());
	}

	@Test
	public void cancelarOrdensLiberaOCentroDeTrabalhoEExcluiAsNotasDaProducao() throws Exception {
		// Allocation of work center 5 to order 1001, plus two notes: note 1 pending (P) on 1001
		// and note 2 confirmed (L) on 1000, each linked to a TPRROPE row.
		seed(String.join(";\n",
				"INSERT INTO TPRHWC (CODWCP, IDIPROC, IDIATV, DHALOC) VALUES (5, 1001, 2000, TIMESTAMP '2026-01-01 08:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (1, 1, 'F', 'P', 1001)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (2, 1, 'F', 'L', 1000)",
				"INSERT INTO TPRROPE (IDROPE, NUNOTA, CODPRODPA, CONTROLEPA) VALUES (1, 1, 101, ' ')",
				"INSERT INTO TPRROPE (IDROPE, NUNOTA, CODPRODPA, CONTROLEPA) VALUES (2, 2, 100, ' ')"));
		// Canceling 1000 is refused while its note 2 is confirmed. Canceling 1001 deletes pending
		// note 1 with its TPRROPE row and releases the allocation, setting DHLIBALOC and user 0.
		assertEquals("A nota 2 já foi confirmada; confirme a exclusão de notas confirmadas.", erro("cancelarOrdens", ordens("1000")));
		op("cancelarOrdens", ordens("1001"));
		assertEquals("[CODUSULIBALOC=0,LIBERADO=1]", linhas("SELECT CODUSULIBALOC, CASE WHEN DHLIBALOC IS NULL THEN 0 ELSE 1 END AS LIBERADO FROM TPRHWC").toString());
		assertEquals("[NUNOTA=2]", linhas("SELECT NUNOTA FROM TGFCAB").toString());
		assertEquals("[IDROPE=2]", linhas("SELECT IDROPE FROM TPRROPE").toString());
		// The deleteNotaConfirmada flag inside clientEventParams is the confirmation. With it,
		// 1000 is canceled and confirmed note 2 is deleted, so neither order keeps a note.
		op("cancelarOrdens", ordens("1000").replace("<ordens>", "<ordens><clientEventParams deleteNotaConfirmada=\"true\"/>"));
		assertEquals("[IDIPROC=1000,STATUSPROC=C,N=0, IDIPROC=1001,STATUSPROC=C,N=0]",
				linhas("SELECT IDIPROC, STATUSPROC, (SELECT COUNT(*) FROM TGFCAB CAB WHERE CAB.IDIPROC = I.IDIPROC) AS N FROM TPRIPROC I ORDER BY IDIPROC").toString());
	}

	@Test
	public void salvarPrioridadesTrocaAsPrioridadesNaOrdemPedida() throws Exception {
		// Priorities start at 1000=20 and 1001=10. Sending 1000 at INDEX 0 and 1001 at INDEX 1
		// ends with 1000=10 and 1001=20, the same two values swapped. An unknown IDIPROC fails
		// with the entity name and key in the message.
		op("salvarPrioridades", "<ordens><ordem INDEX=\"0\" IDIPROC=\"1000\"/><ordem INDEX=\"1\" IDIPROC=\"1001\"/></ordens>");
		assertEquals("[IDIPROC=1000,PRIORIDADE=10, IDIPROC=1001,PRIORIDADE=20]", linhas("SELECT IDIPROC, PRIORIDADE FROM TPRIPROC ORDER BY IDIPROC").toString());
		assertEquals("Registro não encontrado: CabecalhoInstanciaProcesso [9]",
				erro("salvarPrioridades", "<ordens><ordem INDEX=\"0\" IDIPROC=\"9\"/></ordens>"));
	}

	@Test
	public void consultasDaOrdem() throws Exception {
		// Two samples plus note 1, with items of 4 and 6 on lot L1000, so getSomaNotasProducao for
		// product 100 and L1000 must return 4 + 6 = 10.
		seed(String.join(";\n",
				"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, IDIPROC, QTDAMOSTRA, STATUS) VALUES (1, 100, 'L1000', 1000, 2, 'P')",
				"INSERT INTO TGFRAM (NURAM, CODPROD, CONTROLE, IDIPROC, QTDAMOSTRA, STATUS) VALUES (2, 100, 'L1000', 1000, 1, 'A')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (1, 1, 'F', 'L', 1000)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, ATUALESTOQUE) VALUES (1, 1, 100, 'L1000', 4, 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, ATUALESTOQUE) VALUES (1, 2, 100, 'L1000', 6, 1)"));
		assertEquals("[100, 101]", textos(op("getPAdeProcesso", "<params idproc=\"1\"/>").getChild("produtos"), "CODPRODPA"));
		assertEquals("[10]", textos(op("getProdutoAcabadoParaOrdem", "<params idiproc=\"1000\"/>").getChild("produtos"), "QTDPRODUZIR"));
		// For a lot of 10, the flour line with TIPOQTD V gives 2 × 10 = 20 and the F line stays at
		// 3.
		assertEquals("[20, 3]", textos(op("getMateriaPrimaParaPA", "<params idiproc=\"1000\" codprodpa=\"100\"/>").getChild("materiasPrimas"), "QTDNECESSARIA"));
		assertEquals("[1, 2]", textos(op("getAmostras", "<params idiproc=\"1000\"/>").getChild("amostras"), "NURAM"));
		assertEquals("10", op("getSomaNotasProducao", "<params codprod=\"100\" controle=\"L1000\"/>").getChildText("somaNotasProducao"));
		// A missing idiproc is reported with both the attribute name and the element name.
		assertEquals("Informação obrigatória não encontrada: 'idiproc' em <params>.", erro("getProdutoAcabadoParaOrdem", "<params/>"));
	}

	private static String textos(Element raiz, String campo) {
		// Reads one numeric field from each child of raiz. stripTrailingZeros turns 20.000 into
		// 20, and toPlainString keeps 10 from printing as 1E+1, so comparisons ignore the decimal
		// scale the database returns.
		List<String> valores = new ArrayList<String>();
		for (Object linha : raiz.getChildren()) {
			valores.add(new BigDecimal(((Element) linha).getChildText(campo)).stripTrailingZeros().toPlainString());
		}
		return valores.toString();
	}

	@Test
	public void substituirProdutoLevaOLoteEOsApontamentos() throws Exception {
		// Dependencies are removed first. Order 1001 is then given an activity and pointing 3000
		// with 4 units of 101.
		seed(String.join(";\n",
				"DELETE FROM TPRIDEP",
				"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (2000, 1001, 11)",
				"INSERT INTO TPRAPO (NUAPO, IDIATV, SITUACAO) VALUES (3000, 2000, 'P')",
				"INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA) VALUES (3000, 1, 101, ' ', 4)"));
		// Switching 101 for 100 on order 1001 keeps quantity 10 and lot L1001, and rewrites the
		// pointed product to 100 with its 4 units intact. Product 999 is refused because it is not
		// a finished product of order 1000's process.
		op("substituirProduto", "<params idiproc=\"1001\" codprodpa=\"101\" codprodpanovo=\"100\"/>");
		assertEquals("[CODPRODPA=100,QTDPRODUZIR=10,NROLOTE=L1001]", linhas("SELECT CODPRODPA, QTDPRODUZIR, NROLOTE FROM TPRIPA WHERE IDIPROC = 1001").toString());
		assertEquals("[CODPRODPA=100,QTDAPONTADA=4]", linhas("SELECT CODPRODPA, QTDAPONTADA FROM TPRAPA").toString());
		assertEquals("O produto 999 não é produto acabado do processo produtivo da Ordem 1000.",
				erro("substituirProduto", "<params idiproc=\"1000\" codprodpa=\"100\" codprodpanovo=\"999\"/>"));
	}

	@Test
	public void redimensionarLoteLevaAsOrdensDependentesEAReserva() throws Exception {
		// Reservation note 1 (TIPMOV J) for order 1000 reserves 20 KG of flour, which is 2 × 10.
		seed(String.join(";\n",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC, CODTIPVENDA) VALUES (1, 1, 'J', 'P', 1000, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, RESERVA) VALUES (1, 1, 201, ' ', 20, 'S')",
				"INSERT INTO TPRROPE (IDROPE, NUNOTA, CODPRODPA, CONTROLEPA) VALUES (1, 1, 100, ' ')"));
		// Resizing 1000 from 10 to 15 carries dependent 1001 to 15, because REDIMENSIONAPA is E.
		// The reserve scales 20 × 15 / 10 = 30, and the dependency quantity becomes 15.
		op("redimensionarLote", "<params idiproc=\"1000\" codprodpa=\"100\" tamanholote=\"15\"/>");
		assertEquals("[IDIPROC=1000,QTDPRODUZIR=15, IDIPROC=1001,QTDPRODUZIR=15]", linhas("SELECT IDIPROC, QTDPRODUZIR FROM TPRIPA ORDER BY IDIPROC").toString());
		assertEquals("[QTDNEG=30]", linhas("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = 1").toString());
		assertEquals("[QTDDEP=15]", linhas("SELECT QTDDEP FROM TPRIDEP").toString());
	}

	@Test
	public void redimensionarLotePerguntaAntesDeMudarDependenteOpcional() throws Exception {
		// With REDIMENSIONAPA 'O', the first call only returns a question and changes nothing. Its
		// chave is order:product:control of the dependent (1001:101: ), then of the source
		// (1000:100: ), where the control is a blank.
		seed("UPDATE TPRLPI SET REDIMENSIONAPA = 'O'");
		Element r = service("OrdemProducaoSP.redimensionarLote", "<params idiproc=\"1000\" codprodpa=\"100\" tamanholote=\"15\"/>");
		Element pergunta = r.getChild("clientEvents").getChild("clientEvent").getChild("eventRedimensionarPA");
		assertEquals("1001:101: :1000:100: ", pergunta.getChild("mensagem").getAttributeValue("chave"));
		assertEquals("[QTDPRODUZIR=10, QTDPRODUZIR=10]", linhas("SELECT QTDPRODUZIR FROM TPRIPA ORDER BY IDIPROC").toString());

		// The question element is sent back after the params with valor false, so only 1000 is
		// resized and 1001 keeps 10.
		pergunta.getChild("mensagem").setAttribute("valor", "false");
		op("redimensionarLote", "<params idiproc=\"1000\" codprodpa=\"100\" tamanholote=\"15\"/>" + new org.jdom.output.XMLOutputter().outputString(pergunta));
		assertEquals("[QTDPRODUZIR=15, QTDPRODUZIR=10]", linhas("SELECT QTDPRODUZIR FROM TPRIPA ORDER BY IDIPROC").toString());

		// Once order 1000 is finished (F), it can no longer be resized.
		seed("UPDATE TPRIPROC SET STATUSPROC = 'F' WHERE IDIPROC = 1000");
		assertEquals("Para realizar o Redimensionamento de Lote a Ordem de Produção deve estar Criada ou Em andamento.",
				erro("redimensionarLote", "<params idiproc=\"1000\" codprodpa=\"100\" tamanholote=\"12\"/>"));
	}

	@Test
	public void editarLoteSeparaParteDoLoteCuringa() throws Exception {
		// Switches to manual lot numbering with CUR as the wildcard lot, and moves order 1000's
		// line onto CUR.
		seed(String.join(";\n",
				"UPDATE TPRPRC SET TIPONROLOTE = 'MN', LOTECURINGA = 'CUR'",
				"UPDATE TPRIPA SET CONTROLEPA = 'CUR', NROLOTE = 'CUR' WHERE IDIPROC = 1000"));
		// Taking 4 of 10 into new lot L7 leaves 6 on CUR. Reusing L7 then fails, and 7 is refused
		// because only 6 are left on CUR.
		op("editarLote", "<params idiproc=\"1000\" codprodpa=\"100\" controlepa=\"CUR\" controlelotenovo=\"L7\" qtdlotenovo=\"4\"/>");
		assertEquals("[CONTROLEPA=CUR,QTDPRODUZIR=6, CONTROLEPA=L7,QTDPRODUZIR=4]", linhas("SELECT CONTROLEPA, QTDPRODUZIR FROM TPRIPA WHERE IDIPROC = 1000 ORDER BY CONTROLEPA").toString());
		assertEquals("O lote informado já existe.", erro("editarLote", "<params idiproc=\"1000\" codprodpa=\"100\" controlepa=\"CUR\" controlelotenovo=\"L7\" qtdlotenovo=\"1\"/>"));
		assertEquals("A quantidade do novo lote não pode ser maior que a quantidade a produzir.",
				erro("editarLote", "<params idiproc=\"1000\" codprodpa=\"100\" controlepa=\"CUR\" controlelotenovo=\"L8\" qtdlotenovo=\"7\"/>"));
		seed(String.join(";\n",
				"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (2000, 1000, 11)",
				"INSERT INTO TPRAPO (NUAPO, IDIATV, SITUACAO) VALUES (3000, 2000, 'P')",
				"INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA) VALUES (3000, 1, 100, 'L7', 4)"));
		// With 4 units pointed on L7, moving 1 back to CUR splits the pointing into 1 on CUR and 3
		// on L7.
		op("editarLote", "<params idiproc=\"1000\" codprodpa=\"100\" controlepa=\"L7\" controlelotenovo=\"CUR\" qtdlotenovo=\"1\"/>");
		assertEquals("[CONTROLEPA=CUR,QTDAPONTADA=1, CONTROLEPA=L7,QTDAPONTADA=3]", linhas("SELECT CONTROLEPA, QTDAPONTADA FROM TPRAPA ORDER BY CONTROLEPA").toString());
	}

	@Test
	public void removerOperacoesEstoqueExcluiANotaDaProducao() throws Exception {
		// Order 1000 gets pending note 1 and confirmed note 2, each linked in TPRROPE.
		seed(String.join(";\n",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (1, 1, 'F', 'P', 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (2, 1, 'F', 'L', 1000)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG) VALUES (1, 1, 100, ' ', 4)",
				"INSERT INTO TPRROPE (IDROPE, NUNOTA, CODPRODPA, CONTROLEPA) VALUES (1, 1, 100, ' ')",
				"INSERT INTO TPRROPE (IDROPE, NUNOTA, CODPRODPA, CONTROLEPA) VALUES (2, 2, 100, ' ')"));
		// Removing note 1 deletes it and its TPRROPE row. Removing confirmed note 2 without the
		// confirmation fails with the same message cancelarOrdens gives.
		op("removerOperacoesEstoque", "<notas><nota NUNOTA=\"1\"/></notas>");
		assertEquals("[NUNOTA=2]", linhas("SELECT NUNOTA FROM TGFCAB").toString());
		assertEquals("[IDROPE=2]", linhas("SELECT IDROPE FROM TPRROPE").toString());
		assertEquals("A nota 2 já foi confirmada; confirme a exclusão de notas confirmadas.", erro("removerOperacoesEstoque", "<notas><nota NUNOTA=\"2\"/></notas>"));
	}

	@Test
	public void salvarDependenciaEntreOpsRespeitaOSaldoDoPI() throws Exception {
		seed("DELETE FROM TPRIDEP");
		// Starting with no dependencies, 6 of 1000's 10 units of 100 are saved. 12 is refused with
		// the available balance shown as 10, and QTDDEP 0 removes the row rather than storing
		// zero.
		op("salvarDependenciaEntreOps", "<dependencias><dependencia IDIPROCPA=\"1001\" CODPRODPA=\"101\" IDIPROCPI=\"1000\" CODPRODPI=\"100\" QTDDEP=\"6\"/></dependencias>");
		assertEquals("[IDIPROCPA=1001,QTDDEP=6]", linhas("SELECT IDIPROCPA, QTDDEP FROM TPRIDEP").toString());
		assertEquals("O saldo disponível do Produto 100 na Ordem de Produção 1000 [10] não é suficiente para a dependência da Ordem 1001 [12].",
				erro("salvarDependenciaEntreOps", "<dependencias><dependencia IDIPROCPA=\"1001\" CODPRODPA=\"101\" IDIPROCPI=\"1000\" CODPRODPI=\"100\" QTDDEP=\"12\"/></dependencias>"));
		op("salvarDependenciaEntreOps", "<dependencias><dependencia IDIPROCPA=\"1001\" CODPRODPA=\"101\" IDIPROCPI=\"1000\" CODPRODPI=\"100\" QTDDEP=\"0\"/></dependencias>");
		assertEquals("[]", linhas("SELECT IDIPROCPA FROM TPRIDEP").toString());
	}

	@Test
	public void telaDeOrdensMostraOsCamposCalculadosPorPrioridade() throws Exception {
		// Loads the screen entity through crud with a where clause on both ids. Records come back
		// with 1001 first (priority 10) and then 1000 (priority 20), with product, description,
		// lot and MULTIPRODUTO N filled in for each.
		Element r = corpo(crud("CabecalhoInstanciaProcesso", "load", Map.of("where", "this.IDIPROC IN (1000, 1001)"), null));
		List<String> ordens = new ArrayList<String>();
		for (Object obj : r.getChildren()) {
			Element rec = (Element) obj;
			ordens.add(rec.getChildText("IDIPROC") + ":" + rec.getChildText("CODPRODPA") + ":" + rec.getChildText("DESCRPRODPA") + ":" + rec.getChildText("NROLOTE") + ":" + rec.getChildText("MULTIPRODUTO"));
		}
		assertEquals("[1001:101:TORTA:L1001:N, 1000:100:BOLO:L1000:N]", ordens.toString());
	}
}
