/*
 * Drives the planning service against the data of seedSql: each test reseeds, calls one
 * PlanejamentoComprasProducaoSP method and checks the answer XML or the tables it writes. Goal and
 * sale dates come from the current month through MES, so several expected values are computed from
 * today instead of being fixed. planejar creates a production plan for group 5 and serves as setup
 * wherever an open plan is needed. corpo, erro and linhas turn answers and query results into
 * strings for comparison.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

/**
 * Production and purchase planning (jobs G1): a cake (100) and a pie (101) of production group 5, whose
 * structure 7 has the steps PES, SEP, PRD (makes the production) and EXP; the cake takes flour (201, from
 * supplier 50), eggs (202) and a box (203, packaging group 30); the structure's model order 900 is a
 * purchase request of partner 60. Goals of 300 cakes this month and next.
 */
public class PlanejamentoComprasProducaoSPTest extends HostTestSupport {

	/**
	 * First day of the current month; goal dates, sale dates and the expected dates in the
	 * assertions all derive from it.
	 */
	static final LocalDate MES = LocalDate.now().withDayOfMonth(1);
	/**
	 * The date format the service reads and writes in XML fields such as DTREFORG.
	 */
	static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	static final String GERAR = "PlanejamentoComprasProducaoSP.gerarPlanejamentoProducao";

	/**
	 * Statements separated by ';\n'. The assertions rely on these numbers: a 10 % safety margin,
	 * stock of 40 cakes, minimum 50 and ideal multiple 120 for 100 (20 and 80 for 101), step lead
	 * times 2, 1, 3 plus 1 of quality, and 1, and sales 901 and 902 dated MES.
	 */
	static String seedSql() {
		return String.join(";\n",
			"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
			"INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO) VALUES ('prod.grupo.produtos.embalagem', 'T', '30')",
			"INSERT INTO TGFEMP (CODEMP, NOMEFANTASIA, MARGSEGPCP, CODMETA) VALUES (1, 'EMP', 10, 1)",
			"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (10, 'ACABADOS')",
			"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (20, 'INSUMOS')",
			"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (30, 'EMBALAGENS')",
			"INSERT INTO TGAGRU (CODGPROD, DESCRGPROD, CODEST) VALUES (5, 'LINHA', 7)",
			"INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('UN', 'UNIDADE')",
			"INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('KG', 'QUILO')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (50, 'MOINHO')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (60, 'ATACADO')",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, DECQTD, CODGRUPOPROD, CODGPROD, PRAZOVAL, TIPCONTEST) VALUES (100, 'BOLO', 'B1', 'UN', 0, 10, 5, 30, 'L')",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, DECQTD, CODGRUPOPROD, CODGPROD, PRAZOVAL) VALUES (101, 'TORTA', 'T1', 'UN', 0, 10, 5, 30)",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, CODGRUPOPROD, CODPARCFORN) VALUES (201, 'FARINHA', 'F1', 'KG', 20, 50)",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, CODGRUPOPROD) VALUES (202, 'OVO', 'O1', 'UN', 20)",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, CODGRUPOPROD) VALUES (203, 'CAIXA', 'C1', 'UN', 30)",
			"INSERT INTO TGFFCP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODEST, PRODUCAOMIN, MULTIPLOIDEAL) VALUES (100, 0, ' ', 1, 7, 50, 120)",
			"INSERT INTO TGFFCP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODEST, PRODUCAOMIN, MULTIPLOIDEAL) VALUES (101, 0, ' ', 1, 7, 20, 80)",
			"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (100, 0, ' ', 1, 201, ' ', 'KG', 2)",
			"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (100, 0, ' ', 1, 202, ' ', 'UN', 3)",
			"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (100, 0, ' ', 1, 203, ' ', 'UN', 1)",
			"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (101, 0, ' ', 1, 201, ' ', 'KG', 1)",
			"INSERT INTO TGFEEP (CODEST, CODETP, DESCRICAO, ABREVIACAO, LEADTIME, GERAPRODUCAO) VALUES (7, 1, 'PESAGEM', 'PES', 2, 'N')",
			"INSERT INTO TGFEEP (CODEST, CODETP, DESCRICAO, ABREVIACAO, LEADTIME, GERAPRODUCAO) VALUES (7, 2, 'SEPARACAO', 'SEP', 1, 'N')",
			"INSERT INTO TGFEEP (CODEST, CODETP, DESCRICAO, ABREVIACAO, LEADTIME, LEADTIMECQL, GERAPRODUCAO, TOPPROD) VALUES (7, 3, 'PRODUCAO', 'PRD', 3, 1, 'S', 600)",
			"INSERT INTO TGFEEP (CODEST, CODETP, DESCRICAO, ABREVIACAO, LEADTIME, GERAPRODUCAO) VALUES (7, 4, 'EXPEDICAO', 'EXP', 1, 'N')",
			"INSERT INTO TGFESP (CODEST, NUNOTA) VALUES (7, 900)",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALESTMP, PENDENTE) VALUES (600, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F', -1, 'S')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (700, TIMESTAMP '2024-01-01 00:00:00', 'REQUISICAO', 'O')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (800, TIMESTAMP '2024-01-01 00:00:00', 'VENDA', 'V')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, CODPARC, DTNEG) VALUES (900, 1, 700, TIMESTAMP '2024-01-01 00:00:00', 'O', 60, DATE '2024-01-01')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, CODPARC, STATUSNOTA, DTNEG) VALUES (901, 1, 800, TIMESTAMP '2024-01-01 00:00:00', 'V', 60, 'L', DATE '" + MES + "')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT) VALUES (901, 1, 1, 100, 5, 10)",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, CODPARC, STATUSNOTA, DTNEG) VALUES (902, 1, 800, TIMESTAMP '2024-01-01 00:00:00', 'V', 50, 'L', DATE '" + MES + "')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT) VALUES (902, 1, 1, 100, 7, 10)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, ESTOQUE) VALUES (1, 100, 40)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, ESTOQUE) VALUES (1, 201, 100)",
			"INSERT INTO TGFEST (CODEMP, CODPROD, ESTOQUE) VALUES (1, 202, 10)",
			"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODPROD, QTDPREV) VALUES (1, DATE '" + MES + "', 1, 100, 300)",
			"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODPROD, QTDPREV) VALUES (1, DATE '" + MES.plusMonths(1) + "', 1, 100, 300)",
			"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODPROD, QTDPREV) VALUES (1, DATE '" + MES + "', 1, 101, 150)");
	}

	@Before
	public void semear() throws Exception {
		seed(seedSql());
	}

	/** The body of a successful answer. */
	static Element corpo(Element resposta) {
		// The whole response is printed as the failure message, so the server's error text is
		// visible.
		assertEquals(new XMLOutputter().outputString(resposta), "1", resposta.getAttributeValue("status"));
		return resposta.getChild("responseBody");
	}

	/** The message of a failed answer. */
	static String erro(Element resposta) {
		assertEquals(new XMLOutputter().outputString(resposta), "0", resposta.getAttributeValue("status"));
		return resposta.getChildText("statusMessage");
	}

	/** The rows of a query, each as its column values joined by '|'. */
	static String linhas(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The casts are unchecked because these JDOM calls return raw lists. Rows are joined by
		// ';' and columns by '|', as in 1|2|6|S;2|3|5|N.
		for (Element row : (List<Element>) seed(sql).getChild("result").getChildren("row")) {
			sb.append(sb.length() > 0 ? ";" : "");
			for (Element c : (List<Element>) row.getChildren()) {
				// The first column is recognised by identity with the row's first child, so no '|'
				// is written before it.
				sb.append(c == row.getChildren().get(0) ? "" : "|").append(c.getText());
			}
		}
		return sb.toString();
	}

	static Element entidade(Element corpo, String codProd) {
		// Returns the first entity whose CODPROD matches, or null when none does; a caller then
		// fails on its next call on the result.
		for (Element e : (List<Element>) corpo.getChild("entities").getChildren()) {
			if (codProd.equals(e.getChildText("CODPROD"))) {
				return e;
			}
		}
		return null;
	}

	static void planejar(String codProd, String qtd) throws Exception {
		// CODGRUPOPROD 5 is the production group tied to structure 7; the call must succeed.
		corpo(service(GERAR, "<parametros CODPROD=\"" + codProd + "\" CODGRUPOPROD=\"5\" PLANQTD=\"" + qtd + "\" CODEMP=\"1\"/>"));
	}

	@Test
	public void buscaPlanejamentoMostraEstoquePrevisaoEPlanoDeCadaProdutoDoGrupo() throws Exception {
		// One plan of 100 cakes produces DISPROD 100 and the step 1 - PES for the cake. grupoprod
		// 10 picks both products through their product group.
		planejar("100", "100");
		Element corpo = corpo(service("PlanejamentoComprasProducaoSP.buscaPlanejamento", "<param empresa=\"1\" grupoprod=\"10\"/>"));
		assertEquals(2, corpo.getChild("entities").getChildren().size());
		Element bolo = entidade(corpo, "100");
		// estoque 40; 100 em produção no plano aberto; previsão 300; múltiplo ideal 120; lead time 8 + 10% = 9
		assertEquals("40|100|300|120|9|50|1 - PES", String.join("|", bolo.getChildText("DISESTATUAL"), bolo.getChildText("DISPROD"), bolo.getChildText("PREVQTD"),
				bolo.getChildText("PLANQTD"), bolo.getChildText("PLANLEADTIME"), bolo.getChildText("PRODUCAOMIN"), bolo.getChildText("ETAPA")));
		// The pie has a goal of 150 and a suggested quantity of 80 from its ideal multiple, and no
		// step because it has no plan.
		assertEquals("150|80|", entidade(corpo, "101").getChildText("PREVQTD") + "|" + entidade(corpo, "101").getChildText("PLANQTD") + "|" + entidade(corpo, "101").getChildText("ETAPA"));
		// A missing grupoprod is reported with the attribute name and the element name.
		assertEquals("Informação obrigatória não encontrada: 'grupoprod' em <param>.", erro(service("PlanejamentoComprasProducaoSP.buscaPlanejamento", "<param empresa=\"1\"/>")));
	}

	@Test
	public void getVendasProdutosListaAsVendasConfirmadasDoMes() throws Exception {
		Element resposta = corpo(service("PlanejamentoComprasProducaoSP.getVendasProdutos", "<parametros CODEMP=\"1\" CODPROD=\"100\"/>")).getChild("resposta");
		// vendas de dia 1 até ontem: nenhuma quando hoje é dia 1
		if (LocalDate.now().getDayOfMonth() == 1) {
			assertEquals(0, resposta.getChildren().size());
			return;
		}
		// Both seeded sales of product 100 are listed; the second is 902, from partner 50, with 7
		// units.
		assertEquals(2, resposta.getChildren().size());
		Element venda = (Element) resposta.getChildren().get(1);
		assertEquals("902|50|MOINHO|7", venda.getChildText("NUNOTA") + "|" + venda.getChildText("CODPAR") + "|" + venda.getChildText("NOMEPAR") + "|" + venda.getChildText("QTDNEG"));
	}

	@Test
	public void getMetasPopUpListaAsMetasDoMesEmDiante() throws Exception {
		// Goals of product 100 for this month and next; the second is next month's 300, dated in
		// dd/MM/yyyy.
		Element metas = corpo(service("PlanejamentoComprasProducaoSP.getMetasPopUp", "<param produto=\"100\" empresa=\"1\" meta=\"1\"/>")).getChild("metas");
		assertEquals(2, metas.getChildren().size());
		Element segunda = (Element) metas.getChildren().get(1);
		assertEquals(MES.plusMonths(1).format(DDMMYYYY) + "|300", segunda.getChildText("DTREFORG") + "|" + segunda.getChildText("QTDPREV"));
	}

	@Test
	public void salvaMetaGravaAsQuantidadesPrevistas() throws Exception {
		// Template filled in with date and quantity for each goal; the first call rewrites both
		// goals to 450 and 320.
		String meta = "<meta><CODPROD>100</CODPROD><CODMETA>1</CODMETA><CODEMP>1</CODEMP><DTREFORG>%s</DTREFORG><QTDPREV>%s</QTDPREV></meta>";
		corpo(service("PlanejamentoComprasProducaoSP.salvaMeta", "<metas>" + String.format(meta, MES.format(DDMMYYYY), "450") + String.format(meta, MES.plusMonths(1).format(DDMMYYYY), "320") + "</metas>"));
		assertEquals("450;320", linhas("SELECT QTDPREV FROM TGMMET WHERE CODPROD = 100 ORDER BY DTREF"));
		// meta inexistente: nada é gravado
		erro(service("PlanejamentoComprasProducaoSP.salvaMeta", "<metas>" + String.format(meta, MES.format(DDMMYYYY), "1") + String.format(meta, "01/01/2020", "2") + "</metas>"));
		// The first goal of the failed batch, with quantity 1, is not kept either, so it still
		// reads 450.
		assertEquals("450;320", linhas("SELECT QTDPREV FROM TGMMET WHERE CODPROD = 100 ORDER BY DTREF"));
	}

	@Test
	public void atualizaLinhaRecalculaACoberturaDoPlano() throws Exception {
		LocalDate inicio = MES.plusMonths(1);
		String req = "<parametros CODPROD=\"100\" PLANQTD=\"%s\" CODEMP=\"1\" CODMETA=\"1\" PLANINICIO=\"" + inicio.format(DDMMYYYY) + "\"/>";
		// The plan starts next month. For a 30-day month the expected coverage is ceil(100 × 30 /
		// 300) = 10 days; for a 31-day month it is ceil(10.33) = 11.
		Element resposta = corpo(service("PlanejamentoComprasProducaoSP.atualizaLinha", String.format(req, "100"))).getChild("resposta");
		// 100 bolos a 300 por mês cobrem os dias do mês seguinte até acabar
		assertEquals(String.valueOf((int) Math.ceil(100 * inicio.lengthOfMonth() / 300.0)), resposta.getChildText("PLANCOBERTURA"));
		// A plan quantity of zero is rejected by this call as well.
		assertEquals("A quantidade do planejamento não pode ser zero.", erro(service("PlanejamentoComprasProducaoSP.atualizaLinha", String.format(req, "0"))));
	}

	@Test
	public void getLotesProducaoListaOsPlanosPendentesDoGrupo() throws Exception {
		// Two plans in group 5 get lots 1 and 2 in the order they were created, each shown with
		// its product's reference.
		planejar("100", "100");
		planejar("101", "40");
		List<Element> lotes = corpo(service("PlanejamentoComprasProducaoSP.getLotesProducao", "<parametros CODGRUPOPROD=\"5\" CODEMP=\"1\"/>")).getChild("entities").getChildren();
		assertEquals("100|1|B1;101|2|T1", lotes.get(0).getChildText("CODPROD") + "|" + lotes.get(0).getChildText("NUMLOTE") + "|" + lotes.get(0).getChildText("REFERENCIA") + ";"
				+ lotes.get(1).getChildText("CODPROD") + "|" + lotes.get(1).getChildText("NUMLOTE") + "|" + lotes.get(1).getChildText("REFERENCIA"));
	}

	@Test
	public void gerarPlanejamentoProducaoCriaPlanoEtapasERequisicoesPorFornecedor() throws Exception {
		planejar("100", "100");
		// The expected validity is today plus 6 days plus the cake's 30-day PRAZOVAL, moved to the
		// last day of that month. The plan is number 1, lot 1, 100 units, not concluded.
		LocalDate validade = LocalDate.now().plusDays(6).plusDays(30);
		assertEquals("1|100|1|100|N|" + validade.withDayOfMonth(validade.lengthOfMonth()) + " 00:00:00", linhas("SELECT NUMPLAN, CODPROD, NUMLOTE, QTDPROD, CONCLUIDO, DTVAL FROM TGFPLP"));
		// só a primeira etapa começa; cada etapa guarda o lead time acumulado e o que falta
		assertEquals("1|2|6|S;2|3|5|N;3|6|2|N;4|7|1|N", linhas("SELECT ETAPA, LEADTIMETOT, LEADTIMEFIM, CASE WHEN DTINI IS NULL THEN 'N' ELSE 'S' END FROM TGFEPL ORDER BY ETAPA"));
		// uma requisição para o fornecedor da farinha, outra para o parceiro do pedido modelo
		assertEquals("903|O|60|700|1;904|O|50|700|1", linhas("SELECT NUNOTA, TIPMOV, CODPARC, CODTIPOPER, NUMNOTA FROM TGFCAB WHERE NUNOTA > 902 ORDER BY NUNOTA"));
		// Quantities for 100 cakes: flour 2 × 100 = 200 on note 904, eggs 3 × 100 = 300 and boxes
		// 1 × 100 = 100 on note 903, where the box is item 1 and the egg item 2.
		assertEquals("201|200|904|1;202|300|903|2;203|100|903|1", linhas("SELECT L.CODMP, I.QTDNEG, L.NUNOTA, L.SEQUENCIA FROM TGFLPP L JOIN TGFITE I ON I.NUNOTA = L.NUNOTA AND I.SEQUENCIA = L.SEQUENCIA ORDER BY L.CODMP"));
		// TGFNUM holds a counter named after production group 5, which stands at 1 after the first
		// plan.
		assertEquals("GRUPO PRODUCAO5|1", linhas("SELECT ARQUIVO, ULTCOD FROM TGFNUM"));

		// Asking again for lot 1 of product 100 is refused, and so is a plan quantity of zero.
		assertEquals("Já existe um planejamento com este lote para este produto",
				erro(service(GERAR, "<parametros CODPROD=\"100\" CODGRUPOPROD=\"5\" PLANQTD=\"10\" CODEMP=\"1\" NUMLOTE=\"1\"/>")));
		assertEquals("A quantidade do planejamento não pode ser zero.", erro(service(GERAR, "<parametros CODPROD=\"100\" CODGRUPOPROD=\"5\" PLANQTD=\"0\" CODEMP=\"1\"/>")));
	}

	@Test
	public void gerarPlanejamentoProducaoDeProdutoSemEstruturaNaoGravaNada() throws Exception {
		// Flour has no production structure, so the call fails. Counting TGFPLP and TGFNUM from
		// DUAL shows that neither a plan nor a lot counter was written.
		assertEquals("Nenhumna estrutura de produção encontrada para o produto: 201",
				erro(service(GERAR, "<parametros CODPROD=\"201\" CODGRUPOPROD=\"0\" PLANQTD=\"10\" CODEMP=\"1\"/>")));
		assertEquals("0|0", linhas("SELECT (SELECT COUNT(*) FROM TGFPLP), (SELECT COUNT(*) FROM TGFNUM) FROM DUAL"));
	}
}
