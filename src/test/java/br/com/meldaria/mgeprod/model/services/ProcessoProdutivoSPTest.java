/*
 * Runs the production process design service through its runner against a diagram seeded before
 * each test: a pool, a lane, two activities, a transition and two events. The tests cover adding,
 * updating and removing elements, materials and subproducts, validation, publishing to the process
 * engine, and duplication or versioning. Materials and a publishable flow are added on top where
 * needed from MATERIAIS and PUBLICAVEL. chamar and chamarXml wrap the parameters in a
 * serviceRequest and expect success. erro expects status 0 and returns the message. linhas renders
 * query rows as NAME=value text so that whole tables can be compared as lists.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

/** The design services of a production process (jobs A1 to A11), run through the runner on a small seeded diagram. */
public class ProcessoProdutivoSPTest extends HostTestSupport {
	// pool 1, lane 2 holding activities 10 and 11 joined by transition 12; start event 13 and boundary event 14 on 10
	private static final String DIAGRAMA = "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (1, 1, 1, 'MONTAGEM');\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO, X1POS, Y1POS) VALUES (1, 1, 4101, 'Fabrica', 0, 0);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (2, 1, 4102, 'Linha');\n"
			+ "INSERT INTO TPRLND (IDEFX, IDEFXPOOL) VALUES (2, 1);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO, IDEFXLANE) VALUES (10, 1, 1101, 'Corte', 2);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO, IDEFXLANE) VALUES (11, 1, 1101, 'Montagem', 2);\n"
			+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (10, 1);\n"
			+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (12, 1, 5101);\n"
			+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (12, 10, 11);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, IDEFXLANE) VALUES (13, 1, 3101, 2);\n"
			+ "INSERT INTO TPREVT (IDEFX) VALUES (13);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, IDEFXLANE) VALUES (14, 1, 3301, 2);\n"
			+ "INSERT INTO TPREVT (IDEFX, IDEFXANEXADO, INTERROMPE) VALUES (14, 10, 'S');\n";

	// PAs 100 (controls from the product) and 101 (controls listed); 100 takes 2 of PI 201 and 3 of 202 at activity 10
	// and gives 1 of subproduct 401 at 11; process 2 makes PI 201 from 4 of 301
	private static final String MATERIAIS = "INSERT INTO TGFPRO (CODPROD, DESCRPROD, TIPCONTEST, LISCONTEST) VALUES (100, 'MESA', 'S', 'AZUL' || CHAR(10) || 'VERDE');\n"
			+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (101, 'CADEIRA');\n"
			+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD) VALUES (201, 'TAMPO', 0);\n"
			+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (202, 'PARAFUSO');\n"
			+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (301, 'MADEIRA');\n"
			+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (401, 'SERRAGEM');\n"
			+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 100, ' ');\n"
			+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 101, 'P');\n"
			+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 101, 'G');\n"
			+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP) VALUES (10, 1, 100, ' ', 201, 'UN', 2, 'N');\n"
			+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP) VALUES (10, 2, 100, ' ', 202, 'UN', 3, 'N');\n"
			+ "INSERT INTO TPRLSP (IDEFX, SEQSP, CODPRODPA, CONTROLEPA, CODPRODSP, CODVOL, QTDMISTURA) VALUES (11, 1, 100, ' ', 401, 'KG', 1);\n"
			+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (2, 2, 1, 'TAMPOS');\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (20, 2, 1101);\n"
			+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (20, 2);\n"
			+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (2, 201, ' ');\n"
			+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP) VALUES (20, 1, 201, ' ', 301, 'KG', 4, 'N');\n";

	@Before
	public void seedDiagrama() throws Exception {
		// Seeded before every test, so each one edits a fresh copy of process 1.
		seed(DIAGRAMA);
	}

	/** The rows of a query, each as "COL=v,COL=v" of its non-null columns. */
	static List<String> linhas(String sql) throws Exception {
		List<String> l = new ArrayList<String>();
		// Walks the rows of the query's response. A column appears only if it has a child element,
		// so null columns drop out. A row whose selected columns are all null becomes an empty
		// string.
		for (Object r : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder sb = new StringBuilder();
			for (Object c : ((Element) r).getChildren()) {
				// A comma goes before every column except the first.
				sb.append(sb.length() == 0 ? "" : ",").append(((Element) c).getName()).append('=').append(((Element) c).getText());
			}
			l.add(sb.toString());
		}
		return l;
	}

	static Element chamar(String metodo, String params) throws Exception {
		// Builds a self-closing params element from attribute text. Calls that need child
		// elements, such as transicao or lane, use chamarXml instead.
		return chamarXml(metodo, "<params " + params + "/>");
	}

	static Element chamarXml(String metodo, String corpo) throws Exception {
		return ok(HostRunner.service("ProcessoProdutivoSP." + metodo, USUARIO, "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>"));
	}

	static String erro(String metodo, String params) throws Exception {
		// The params text goes unwrapped to service. A status other than 0 fails the test before
		// any message is read.
		Element r = service("ProcessoProdutivoSP." + metodo, params);
		assertEquals("0", r.getAttributeValue("status"));
		return r.getChildText("statusMessage");
	}

	@Test
	public void inicializaDiagramaSeparaPoolsLanesElementosEventosELinks() throws Exception {
		// The response groups the diagram by kind. Pool 1 and lane 2 come out singly, there are
		// three entries under elementos with activity Corte first, boundary event 14 comes with
		// its attachment to 10 and INTERROMPE S, and transition 12 is a link from 10 to 11.
		Element d = chamar("inicializaDiagrama", "idProc=\"1\"").getChild("diagrama");
		assertEquals("1", d.getChild("pools").getChild("pool").getAttributeValue("IDEFX"));
		assertEquals("2", d.getChild("lanes").getChild("lane").getAttributeValue("IDEFX"));
		List<?> elementos = d.getChild("elementos").getChildren("elemento");
		assertEquals(3, elementos.size());
		assertEquals("Corte", ((Element) elementos.get(0)).getAttributeValue("DESCRICAO"));
		Element evento = d.getChild("eventos").getChild("evento");
		assertEquals("14", evento.getAttributeValue("IDEFX"));
		assertEquals("10", evento.getAttributeValue("IDEFXANEXADO"));
		assertEquals("S", evento.getAttributeValue("INTERROMPE"));
		Element link = d.getChild("links").getChild("link");
		assertEquals("10", link.getAttributeValue("IDEFXORIG"));
		assertEquals("11", link.getAttributeValue("IDEFXDEST"));
	}

	@Test
	public void inicializaDiagramaSemIdProcRespondeAMensagemDoCodigo() throws Exception {
		assertTrue(erro("inicializaDiagrama", "<params/>").contains("idProc"));
	}

	@Test
	public void elementoAdicionadoNaLaneGanhaAtividadeEAtualizacaoParcialMantemOResto() throws Exception {
		// A type 1101 element placed in lane 2 gets an activity row, while a type 6101 element
		// with no lane gets none.
		String id = chamar("adicionarElemento", "idProc=\"1\" tipo=\"1101\" x1Pos=\"5\" y1Pos=\"6\" laneID=\"2\" descricao=\"Pintura\"")
				.getChild("elemento").getAttributeValue("IDEFX");
		String foraDaLane = chamar("adicionarElemento", "idProc=\"1\" tipo=\"6101\" x1Pos=\"1\" y1Pos=\"1\"")
				.getChild("elemento").getAttributeValue("IDEFX");
		assertEquals(List.of("IDPROC=1"), linhas("SELECT IDPROC FROM TPRATV WHERE IDEFX = " + id));
		assertEquals(List.of(), linhas("SELECT IDPROC FROM TPRATV WHERE IDEFX = " + foraDaLane));

		// Only x1Pos and x2Pos are sent. The expected row has X2POS at 90, while the description,
		// Y1POS and lane keep the values from the add.
		chamar("atualizarElemento", "idEfx=\"" + id + "\" x1Pos=\"50\" x2Pos=\"90\"");
		assertEquals(List.of("DESCRICAO=Pintura,X1POS=5,Y1POS=6,X2POS=90,IDEFXLANE=2"),
				linhas("SELECT DESCRICAO, X1POS, Y1POS, X2POS, IDEFXLANE FROM TPREFX WHERE IDEFX = " + id));
	}

	@Test
	public void removerElementoLevaTransicoesEEventosAnexados() throws Exception {
		// Removing activity 10 also removes transition 12, which starts at 10, boundary event 14,
		// which is attached to 10, and 10's activity row. Start event 13 stays.
		chamar("removerElemento", "idEfx=\"10\"");
		assertEquals(List.of("IDEFX=1", "IDEFX=2", "IDEFX=11", "IDEFX=13"), linhas("SELECT IDEFX FROM TPREFX ORDER BY IDEFX"));
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPRTFX"));
		assertEquals(List.of("IDEFX=13"), linhas("SELECT IDEFX FROM TPREVT"));
		assertEquals(List.of("IDEFX=11"), linhas("SELECT IDEFX FROM TPRATV"));
	}

	@Test
	public void elementoForaDaLaneSemAtividadeERemovido() throws Exception {
		// An element outside any lane and without an activity row can still be removed.
		String nota = chamar("adicionarElemento", "idProc=\"1\" tipo=\"6101\" x1Pos=\"1\" y1Pos=\"1\"").getChild("elemento").getAttributeValue("IDEFX");
		chamar("removerElemento", "idEfx=\"" + nota + "\"");
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPREFX WHERE IDEFX = " + nota));
	}

	@Test
	public void eventoAdicionadoAtualizadoERemovidoComSuasTransicoes() throws Exception {
		// The identificador child text is stored with the event, next to its attachment to
		// activity 11.
		String id = chamarXml("adicionarEvento", "<params idProc=\"1\" tipo=\"3201\" x1Pos=\"7\" y1Pos=\"8\" "
				+ "laneID=\"2\" idAnexado=\"11\"><identificador>FIM</identificador></params>").getChild("elemento").getAttributeValue("IDEFX");
		assertEquals(List.of("IDEFXANEXADO=11,IDENTIFICADOR=FIM"), linhas("SELECT IDEFXANEXADO, IDENTIFICADOR FROM TPREVT WHERE IDEFX = " + id));

		// After the update only IDENTIFICADOR is listed, so IDEFXANEXADO has become null. X1POS
		// and Y2POS take the values sent.
		chamar("atualizarEvento", "idEfx=\"" + id + "\" laneID=\"2\" x1Pos=\"1\" y1Pos=\"2\" x2Pos=\"3\" y2Pos=\"4\"");
		assertEquals(List.of("IDENTIFICADOR=FIM"), linhas("SELECT IDEFXANEXADO, IDENTIFICADOR FROM TPREVT WHERE IDEFX = " + id));
		assertEquals(List.of("X1POS=1,Y2POS=4"), linhas("SELECT X1POS, Y2POS FROM TPREFX WHERE IDEFX = " + id));

		// The transitions to delete with the event are listed as transicao children. Here event 13
		// and transition 12 go, and event 14 and the new event remain.
		chamarXml("removerEvento", "<params idEfx=\"13\"><transicao idEfx=\"12\"/></params>");
		assertEquals(List.of("IDEFX=14", "IDEFX=" + id), linhas("SELECT IDEFX FROM TPREVT ORDER BY IDEFX"));
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPREFX WHERE IDEFX IN (12, 13)"));
	}

	@Test
	public void atualizarEventoExigeALane() throws Exception {
		assertTrue(erro("atualizarEvento", "<params idEfx=\"13\" x1Pos=\"1\" y1Pos=\"2\" x2Pos=\"3\" y2Pos=\"4\"/>").contains("laneID"));
	}

	@Test
	public void gatewayETransicaoAdicionadosERemovidos() throws Exception {
		// The gateway gets a TPRGTW row, and the transition runs from activity 11 to the gateway.
		String gw = chamar("adicionarGateway", "idProc=\"1\" tipo=\"2101\" x1Pos=\"3\" y1Pos=\"4\"").getChild("elemento").getAttributeValue("IDEFX");
		String tr = chamar("adicionarTransicao", "idProc=\"1\" tipo=\"5101\" origem=\"11\" destino=\"" + gw + "\"")
				.getChild("elemento").getAttributeValue("IDEFX");
		assertEquals(List.of("IDEFX=" + gw), linhas("SELECT IDEFX FROM TPRGTW"));
		assertEquals(List.of("IDEFXORIG=11,IDEFXDEST=" + gw), linhas("SELECT IDEFXORIG, IDEFXDEST FROM TPRTFX WHERE IDEFX = " + tr));

		// Transition 12 is removed alone. The gateway is then removed together with its listed
		// transition, which empties TPRTFX and TPRGTW.
		chamar("removerTransicao", "idEfx=\"12\"");
		chamarXml("removerGateway", "<params idEfx=\"" + gw + "\"><transicao idEfx=\"" + tr + "\"/></params>");
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPRTFX"));
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPRGTW"));
		assertEquals(List.of(), linhas("SELECT IDEFX FROM TPREFX WHERE IDEFX IN (12, " + gw + ", " + tr + ")"));
	}

	@Test
	public void adicionarTransicaoSemDestinoRespondeAMensagemDoCodigo() throws Exception {
		// A transition with no destino is refused, and the message names that field.
		assertTrue(erro("adicionarTransicao", "<params idProc=\"1\" tipo=\"5101\" origem=\"10\"/>").contains("destino"));
	}

	@Test
	public void lanesAdicionadasERedimensionadasComOPool() throws Exception {
		// The new lane is tied to pool 1 through TPRLND.
		String lane = chamar("adicionarLanes", "idProc=\"1\" idPool=\"1\" tipo=\"4102\" x1Pos=\"0\" y1Pos=\"100\" descricao=\"Embalagem\"")
				.getChild("elemento").getAttributeValue("IDEFX");
		assertEquals(List.of("IDEFXPOOL=1"), linhas("SELECT IDEFXPOOL FROM TPRLND WHERE IDEFX = " + lane));
		// One call resizes the pool and each listed lane: the pool and the new lane end at Y2 200,
		// and lane 2 at 100.
		chamarXml("atualizarTamanhoLanes", "<params poolId=\"1\" x1Pool=\"0\" y1Pool=\"0\" x2Pool=\"500\" y2Pool=\"200\">"
				+ "<lane id=\"2\" x1Pos=\"0\" y1Pos=\"0\" x2Pos=\"500\" y2Pos=\"100\"/><lane id=\"" + lane
				+ "\" x1Pos=\"0\" y1Pos=\"100\" x2Pos=\"500\" y2Pos=\"200\"/></params>");
		assertEquals(List.of("IDEFX=1,Y2POS=200", "IDEFX=2,Y2POS=100", "IDEFX=" + lane + ",Y2POS=200"),
				linhas("SELECT IDEFX, Y2POS FROM TPREFX WHERE TIPO IN (4101, 4102) ORDER BY IDEFX"));
	}

	@Test
	public void atualizarTamanhoLanesSemPoolDesfazAsLanes() throws Exception {
		// Without poolId the call fails, and lane 2's X2POS stays null, which linhas shows as an
		// empty row.
		assertTrue(erro("atualizarTamanhoLanes", "<params><lane id=\"2\" x1Pos=\"0\" y1Pos=\"0\" x2Pos=\"9\" y2Pos=\"9\"/></params>")
				.contains("poolId"));
		assertEquals(List.of(""), linhas("SELECT X2POS FROM TPREFX WHERE IDEFX = 2"));
	}

	@Test
	public void materiasPrimasDescemAoPIComQuantidadesPorLote() throws Exception {
		seed(MATERIAIS);
		// Worked with qtdLote 10: TAMPO takes 2 per unit, so 20 per lot, at level 1. Its own
		// process takes 4 MADEIRA per TAMPO, so 2 × 4 = 8 per unit and 80 per lot, nested as a
		// level 2 child. DECQTD 0 comes from TAMPO's product row.
		List<?> mps = chamar("getMateriasPrimas", "idProc=\"1\" codProdPA=\"100\" controlePA=\" \" qtdLote=\"10\"").getChild("registros").getChildren("registro");
		assertEquals(2, mps.size());
		Element tampo = (Element) mps.get(0);
		assertEquals("TAMPO|2|20|0|1", String.join("|", tampo.getAttributeValue("DESCRPROD"), tampo.getAttributeValue("QTDUNIDADE"),
				tampo.getAttributeValue("QTDPORLOTE"), tampo.getAttributeValue("DECQTD"), tampo.getAttributeValue("NIVEL")));
		Element madeira = tampo.getChild("registro");
		assertEquals("301|8|80|2", String.join("|", madeira.getAttributeValue("CODPROD"), madeira.getAttributeValue("QTDUNIDADE"),
				madeira.getAttributeValue("QTDPORLOTE"), madeira.getAttributeValue("NIVEL")));
		assertEquals("PARAFUSO", ((Element) mps.get(1)).getAttributeValue("DESCRPROD"));

		// Subproduct 401 is made at 1 KG per unit, so 10 per lot of 10.
		Element sp = chamar("getSubprodutos", "idProc=\"1\" codProdPA=\"100\" controlePA=\" \" qtdLote=\"10\"").getChild("registros").getChild("registro");
		assertEquals("401|SERRAGEM|10|KG", String.join("|", sp.getAttributeValue("CODPROD"), sp.getAttributeValue("DESCRPROD"),
				sp.getAttributeValue("QTDPORLOTE"), sp.getAttributeValue("CODVOL")));
	}

	@Test
	public void materiasPrimasComPICiclicoRespondeAMensagemDoCodigo() throws Exception {
		// Listing product 100 as a material of 201 closes the loop 100 → 201 → 100, which is
		// reported as a cyclic dependency.
		seed(MATERIAIS + "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, QTDMISTURA, TIPOUSOMP) VALUES (20, 2, 201, ' ', 100, 1, 'N');");
		assertTrue(erro("getMateriasPrimas", "<params idProc=\"1\" codProdPA=\"100\" controlePA=\" \" qtdLote=\"1\"/>")
				.startsWith("Foi detectada uma dependência cíclica entre o PI"));
	}

	@Test
	public void produtosEControlesDosPAsDoProcesso() throws Exception {
		seed(MATERIAIS);
		// Product 100's controls come from its newline-separated LISCONTEST, and 101's from its
		// own PA rows P and G. textos sorts them, so the order they come back in does not matter.
		assertEquals(2, chamar("getProdutosPAProcesso", "idProc=\"1\"").getChild("produtos").getChildren("produto").size());
		assertEquals("[AZUL, VERDE]", textos(chamar("getControlesProdutoPAProcesso", "idProc=\"1\" produto=\"100\"")));
		assertEquals("[G, P]", textos(chamar("getControlesProdutoPAProcesso", "idProc=\"1\" produto=\"101\"")));
	}

	private static String textos(Element corpo) {
		List<String> l = new ArrayList<String>();
		for (Object c : corpo.getChild("controles").getChildren("controle")) {
			l.add(((Element) c).getText());
		}
		Collections.sort(l);
		return l.toString();
	}

	/**
	 * Collects each error's codigo. With no errors the result is "[]".
	 */
	private static String codigos(Element corpo) {
		List<String> l = new ArrayList<String>();
		for (Object e : corpo.getChild("errors").getChildren("error")) {
			l.add(((Element) e).getChildText("codigo"));
		}
		return l.toString();
	}

	// without the unsupported boundary event: start 13 -> 10 -> 11 -> end 15, and a production note made at 11
	private static final String PUBLICAVEL = "DELETE FROM TPREVT WHERE IDEFX = 14;\nDELETE FROM TPREFX WHERE IDEFX = 14;\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, IDEFXLANE) VALUES (15, 1, 3201, 2);\n"
			+ "INSERT INTO TPREVT (IDEFX) VALUES (15);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (16, 1, 5101);\n"
			+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (16, 13, 10);\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (17, 1, 5101);\n"
			+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (17, 11, 15);\n"
			+ "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F');\n"
			+ "INSERT INTO TPROEST (IDEFX, SEQOPER, QUANDO, TIPOITENS, TIPOEXEC, CODTIPOPER) VALUES (11, 1, 'PA', 'PA', 'P', 500);\n";

	@Test
	public void validarDiagramaListaOsErrosDasRegras() throws Exception {
		// The bare diagram gives three codes. The second seed adds the publishable flow, a second
		// row of 202 at activity 10, a subproduct that needs an appointment with zero quantity,
		// and an allocation to center 7 with both release flags N; the codes then become the
		// second list.
		assertEquals("[E001, E003, E021]", codigos(chamar("validarDiagrama", "idProc=\"1\"")));
		seed(MATERIAIS + PUBLICAVEL + "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOUSOMP) VALUES (10, 3, 100, ' ', 202, 'UN', 1, 'N');\n"
				+ "UPDATE TPRLSP SET EXIGEAPONTAMENTO = 'S', QTDMISTURA = 0;\n"
				+ "INSERT INTO TPRAWC (IDAWC, IDPROC, TIPALOCACAO, CODCWC) VALUES (1, 1, 'P', 7);\n"
				+ "INSERT INTO TPRCWC (CODCWC, DESCRICAO) VALUES (7, 'PRENSAS');\n"
				+ "UPDATE TPRATV SET IDAWC = 1, LIBERARWCFINAL = 'N', LIBERARWCMANUAL = 'N' WHERE IDEFX = 10;");
		assertEquals("[E023, E025, E027, E030]", codigos(chamar("validarDiagrama", "idProc=\"1\"")));
	}

	@Test
	public void publicarDiagramaImplantaOFluxoERefazAsFormulas() throws Exception {
		// Existing formulas for AZUL are variation 1 on process 1 and variation 4 on process 9.
		// After publishing, the old variation 1 is gone, 4 is kept, and AZUL is remade as 5 (4 +
		// 1), with each PA's other controls at 1. The deployed definition key is process_1.
		seed(MATERIAIS + PUBLICAVEL + "INSERT INTO TGFFCP (CODPROD, CONTROLE, VARIACAO, CODPRC) VALUES (100, 'AZUL', 1, 1);\n"
				+ "INSERT INTO TGFFCP (CODPROD, CONTROLE, VARIACAO, CODPRC) VALUES (100, 'AZUL', 4, 9);");
		assertEquals("[]", codigos(chamar("publicarDiagrama", "idProc=\"1\" codPrc=\"1\"")));
		assertEquals(List.of("KEY_=process_1"), linhas("SELECT KEY_ FROM ACT_RE_PROCDEF"));
		assertTrue(linhas("SELECT XMLBPMN FROM TPRPRC WHERE IDPROC = 1").get(0).contains("ele_15"));
		assertEquals(List.of("CODPROD=100,CONTROLE=AZUL,VARIACAO=4", "CODPROD=100,CONTROLE=AZUL,VARIACAO=5", "CODPROD=100,CONTROLE=VERDE,VARIACAO=1",
				"CODPROD=101,CONTROLE=G,VARIACAO=1", "CODPROD=101,CONTROLE=P,VARIACAO=1"),
				linhas("SELECT CODPROD, CONTROLE, VARIACAO FROM TGFFCP ORDER BY 1, 2, 3"));
		assertEquals(List.of("CONTROLE=AZUL,VARIACAO=5,CODMATPRIMA=201,QTDMISTURA=2", "CONTROLE=AZUL,VARIACAO=5,CODMATPRIMA=202,QTDMISTURA=3",
				"CONTROLE=VERDE,VARIACAO=1,CODMATPRIMA=201,QTDMISTURA=2", "CONTROLE=VERDE,VARIACAO=1,CODMATPRIMA=202,QTDMISTURA=3"),
				linhas("SELECT CONTROLE, VARIACAO, CODMATPRIMA, QTDMISTURA FROM TGFICP ORDER BY 1, 3"));
	}

	@Test
	public void publicarDiagramaComAnotacaoDeTexto() throws Exception {
		// the annotation 3 and its association 4 to activity 10 are drawn before every other element
		seed(MATERIAIS + PUBLICAVEL + "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, X1POS, Y1POS) VALUES (3, 1, 6101, 1, 1);\n"
				+ "INSERT INTO TPRPEF (IDEFX, NOME, TIPO, TEXTVAL) VALUES (3, 'text', 'T', 'Conferir medidas');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (4, 1, 6102);\n"
				+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (4, 3, 10);");
		// the engine refuses a BPMN its schema rejects, so a stored BPMN with the text was deployed
		assertEquals("[]", codigos(chamar("publicarDiagrama", "idProc=\"1\" codPrc=\"1\"")));
		// The annotation text and its association from ele_3 to ele_10 are in the stored BPMN, and
		// textAnnotation appears after the last sequenceFlow.
		String bpmn = linhas("SELECT XMLBPMN FROM TPRPRC WHERE IDPROC = 1").get(0);
		assertTrue(bpmn.contains("Conferir medidas") && bpmn.contains("sourceRef=\"ele_3\" targetRef=\"ele_10\""));
		assertTrue(bpmn.indexOf("textAnnotation") > bpmn.lastIndexOf("sequenceFlow"));
	}

	@Test
	public void republicarRefazAsFormulasSemSobrarItens() throws Exception {
		seed(MATERIAIS + PUBLICAVEL);
		// With no earlier formulas, each control stays at variation 1 after the second publish.
		// TGFICP holds exactly two items per control, with 202 at the new 7.
		chamar("publicarDiagrama", "idProc=\"1\" codPrc=\"1\"");
		seed("UPDATE TPRLMP SET QTDMISTURA = 7 WHERE SEQMP = 2 AND IDEFX = 10;");
		assertEquals("[]", codigos(chamar("publicarDiagrama", "idProc=\"1\" codPrc=\"1\"")));
		assertEquals(List.of("CONTROLE=AZUL,VARIACAO=1,CODMATPRIMA=201,QTDMISTURA=2", "CONTROLE=AZUL,VARIACAO=1,CODMATPRIMA=202,QTDMISTURA=7",
				"CONTROLE=VERDE,VARIACAO=1,CODMATPRIMA=201,QTDMISTURA=2", "CONTROLE=VERDE,VARIACAO=1,CODMATPRIMA=202,QTDMISTURA=7"),
				linhas("SELECT CONTROLE, VARIACAO, CODMATPRIMA, QTDMISTURA FROM TGFICP ORDER BY 1, 3"));
	}

	@Test
	public void publicarDiagramaComErrosNaoImplanta() throws Exception {
		seed(PUBLICAVEL);
		// Without materials, E001 still blocks publishing even with ignorarWarnings S, and no
		// definition is deployed.
		assertEquals("[E001]", codigos(chamar("publicarDiagrama", "idProc=\"1\" codPrc=\"1\" ignorarWarnings=\"S\"")));
		assertEquals(List.of(), linhas("SELECT KEY_ FROM ACT_RE_PROCDEF"));
	}

	@Test
	public void publicarDesmonteComPAForaDoProcessoRelacionadoRespondeAMensagem() throws Exception {
		// The linked production process 2 lists only PA 201, so PA 100 with control " " is
		// reported missing and nothing is deployed.
		seed(MATERIAIS + PUBLICAVEL + "UPDATE TPRPRC SET PROCDESMONTE = 'S', CODPRCPRODUCAO = 2 WHERE IDPROC = 1;");
		assertEquals("O produto acabado 100 controle \" \" não existe no processo de produção relacionado.",
				erro("publicarDiagrama", "<params idProc=\"1\" codPrc=\"1\" desmonte=\"S\"/>"));
		assertEquals(List.of(), linhas("SELECT KEY_ FROM ACT_RE_PROCDEF"));
	}

	@Test
	public void duplicarCopiaODiagramaSoComOsPAsEscolhidos() throws Exception {
		seed(MATERIAIS + PUBLICAVEL);
		// Only PA 100 is chosen. The copy gets the same element types, a single PA row, both
		// materials on an activity whose incoming transition starts in the new process, and one
		// subproduct list.
		String novo = chamarXml("duplicarProcessoProdutivo", "<params idProc=\"1\" codPrc=\"7\" descricao=\"COPIA\"><produtoPA CODPROD=\"100\"/></params>")
				.getChild("novoProcessoProdutivo").getAttributeValue("IDPROC");
		assertEquals(List.of("CODPRC=7,VERSAO=1,DESCRABREV=COPIA"), linhas("SELECT CODPRC, VERSAO, DESCRABREV FROM TPRPRC WHERE IDPROC = " + novo));
		assertEquals(linhas("SELECT TIPO FROM TPREFX WHERE IDPROC = 1 ORDER BY TIPO"), linhas("SELECT TIPO FROM TPREFX WHERE IDPROC = " + novo + " ORDER BY TIPO"));
		assertEquals(List.of("CODPRODPA=100"), linhas("SELECT CODPRODPA FROM TPRLPA WHERE IDPROC = " + novo));
		assertEquals(List.of("CODPRODMP=201,IDEFXORIG=NOVO", "CODPRODMP=202,IDEFXORIG=NOVO"), linhas("SELECT LMP.CODPRODMP, "
				+ "(SELECT 'NOVO' FROM TPRTFX T JOIN TPREFX O ON O.IDEFX = T.IDEFXORIG WHERE T.IDEFXDEST = E.IDEFX AND O.IDPROC = E.IDPROC) IDEFXORIG "
				+ "FROM TPRLMP LMP JOIN TPREFX E ON E.IDEFX = LMP.IDEFX WHERE E.IDPROC = " + novo + " ORDER BY 1"));
		assertEquals(List.of("LISTAS=1"), linhas("SELECT COUNT(*) LISTAS FROM TPRLSP L JOIN TPREFX E ON E.IDEFX = L.IDEFX WHERE E.IDPROC = " + novo));
	}

	@Test
	public void versionarCopiaTudoNaVersaoSeguinte() throws Exception {
		seed(MATERIAIS);
		// Versioning keeps codPrc 1 and makes version 2 with all three PA rows. Once version 2
		// exists, versioning from process 1 again is refused, because process 1 is no longer the
		// latest version.
		String novo = chamar("duplicarProcessoProdutivo", "idProc=\"1\" codPrc=\"1\" descricao=\"V2\" isVersionamento=\"S\"")
				.getChild("novoProcessoProdutivo").getAttributeValue("IDPROC");
		assertEquals(List.of("VERSAO=2"), linhas("SELECT VERSAO FROM TPRPRC WHERE IDPROC = " + novo));
		assertEquals(List.of("N=3"), linhas("SELECT COUNT(*) N FROM TPRLPA WHERE IDPROC = " + novo));
		assertEquals("Esse tipo de ação só é permitida na última versão do processo.",
				erro("duplicarProcessoProdutivo", "<params idProc=\"1\" codPrc=\"1\" descricao=\"V3\" isVersionamento=\"S\"/>"));
	}

	@Test
	public void duplicarSemDescricaoRespondeAMensagemDoCodigo() throws Exception {
		// Without descricao the copy is refused, and TPRPRC still holds only the seeded process.
		assertEquals("É necessário informar a Descrição para o novo Processo Produtivo.",
				erro("duplicarProcessoProdutivo", "<params idProc=\"1\" codPrc=\"7\"/>"));
		assertEquals(List.of("N=1"), linhas("SELECT COUNT(*) N FROM TPRPRC"));
	}

	@Test
	public void validaVersionamentoPAOlhaAsOrdensLancadasDoPA() throws Exception {
		// Order 1000 exists for PA 101 with control P, so only that pair answers S. Control G and
		// product 100 answer N.
		seed(MATERIAIS + "INSERT INTO TPRIPROC (IDIPROC, IDPROC) VALUES (1000, 1);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA) VALUES (1000, 101, 'P');");
		assertEquals("S", chamar("validaVersionamentoPA", "idProc=\"1\" codProdPA=\"101\" controlePA=\"P\"").getText());
		assertEquals("N", chamar("validaVersionamentoPA", "idProc=\"1\" codProdPA=\"101\" controlePA=\"G\"").getText());
		assertEquals("N", chamar("validaVersionamentoPA", "idProc=\"1\" codProdPA=\"100\"").getText());
	}
}
