/*
 * Runs the OperacaoProducaoSP service end to end through HostRunner against rows seeded before
 * each test. Each test sends XML request bodies through op, opOk or opErro, then checks the
 * replies and the rows the calls leave, read back by linhas as text. The first tests work on order
 * 1000 from SEED, whose activity instance 2000 is already accepted and started. The later tests
 * call ordemIniciada to deploy process 2 and start order 3000, and optionally other orders, in the
 * engine. They then drive activities through accept, start and finish, and check the engine tables
 * ACT_RU_* and ACT_HI_* along with the order's rows.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.host.HostDatabase;
import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.mgeprod.model.helper.ControleProcessoHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Shop-floor jobs of OperacaoProducaoSP: on an order seeded with its started activity, production
 * reports (and their stock notes), weighings, work centers, serial numbers, kiosk and partial
 * transfer data; on an order started in the engine, the activities' life cycle and the flow.
 */
public class OperacaoProducaoSPTest extends HostTestSupport {

	/**
	 * The statements are joined with ";\n" so seed runs them as one script. Process 1 has a single
	 * activity 11. Its list needs 2 of material 201 per unit of PA 100 and 1 per unit of PA 101,
	 * and yields by-product 301 at 1 per unit of 100. Order 1000 asks for 10 of 100 and 4 of 101,
	 * and 100 of 201 sit in stock at location 20. Operations 500 and 510 point at model notes 1
	 * and 2 and at origin locations 30 and 40.
	 */
	private static final String SEED = String.join(";\n",
		"INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('com.utiliza.local', 'L', 'S')",
		"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL) VALUES (100, 'BOLO', 'UN', 'V', 'N', 'S')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL) VALUES (101, 'TORTA', 'UN', 'V', 'N', 'S')",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL, DECQTD) VALUES (201, 'FARINHA', 'KG', 'M', 'N', 'S', 3)",
		"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, TIPCONTEST, USALOCAL) VALUES (301, 'MIGALHA', 'KG', 'V', 'N', 'S')",
		"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE) VALUES (201, 'SC', ' ', 'M', 25)",
		"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALEST, ATUALESTMP, PENDENTE, BASENUMERACAO) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F', 'E', -1, 'N', 'S')",
		"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG) VALUES (1, 0, 1, 500, TIMESTAMP '2024-01-01 00:00:00', 'F', 'P', DATE '2024-01-01')",
		"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALEST, PENDENTE, BASENUMERACAO) VALUES (510, TIMESTAMP '2024-01-01 00:00:00', 'ENTRADA SUBPRODUTO', 'E', 'E', 'N', 'S')",
		"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG) VALUES (2, 0, 1, 510, TIMESTAMP '2024-01-01 00:00:00', 'E', 'P', DATE '2024-01-01')",
		"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 201, 20, ' ', 0, 'P', 100, 0)",
		"INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'PLANTA', 1)",
		"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP, CODLOCALMANUFATURA, CODLOCALALMOXARIFE) VALUES (1, 1, 1, 'BOLO', 1, 10, 20)",
		"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'ASSAR')",
		"INSERT INTO TPRATV (IDEFX, IDPROC, APONTAMP, APONTASP) VALUES (11, 1, 'A', 'A')",
		"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP, CODLOCALBAIXA) VALUES (11, 1, 100, ' ', 201, 'KG', 2, 'V', 'N', 20)",
		"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP, CODLOCALBAIXA) VALUES (11, 2, 101, ' ', 201, 'KG', 1, 'V', 'N', 20)",
		"INSERT INTO TPRLSP (IDEFX, SEQSP, CODPRODPA, CONTROLEPA, CODPRODSP, CODVOL, QTDMISTURA) VALUES (11, 1, 100, ' ', 301, 'KG', 1)",
		"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 100, ' ')",
		"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (1, 101, ' ')",
		"INSERT INTO TPROEST (IDEFX, SEQOPER, ORDEM, QUANDO, TIPOITENS, TIPOMATERIAL, TIPOEXEC, CODTIPOPER, NUNOTAMODELO, CODLOCALORIG, CONFIRMAR) VALUES (11, 1, 1, 'PA', 'PA', 'MP', 'P', 500, 1, 30, 'S')",
		"INSERT INTO TPROEST (IDEFX, SEQOPER, ORDEM, QUANDO, TIPOITENS, TIPOEXEC, CODTIPOPER, NUNOTAMODELO, CODLOCALORIG, CONFIRMAR) VALUES (11, 2, 2, 'PA', 'SP', 'P', 510, 2, 40, 'S')",
		"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (1000, 1, 1, 'A')",
		"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 100, ' ', 10)",
		"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 101, ' ', 4)",
		"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, CODEXEC, DHACEITE, DHINICIO) VALUES (2000, 1000, 11, 0, TIMESTAMP '2024-05-02 08:00:00', TIMESTAMP '2024-05-02 08:00:00')");

	/**
	 * Runs before every test, so each test starts from order 1000 with its activity 2000 already
	 * started.
	 */
	@Before
	public void semear() throws Exception {
		seed(SEED);
	}

	/**
	 * Prefixes the method with the service name and wraps the body in serviceRequest/requestBody.
	 * It sends the call as the support class's USUARIO and returns the raw reply text unchecked.
	 */
	private static String op(String metodo, String corpo) {
		return HostRunner.service("OperacaoProducaoSP." + metodo, USUARIO, "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>");
	}

	/** Answers the response body after checking the call succeeded. */
	private static Element opOk(String metodo, String corpo) throws Exception {
		return ok(op(metodo, corpo));
	}

	/** Checks the call failed with a message holding the text. */
	private static void opErro(String metodo, String corpo, String mensagem) throws Exception {
		// A reply with status "0" is how a failed call shows up here.
		Element r = parse(op(metodo, corpo));
		assertEquals("0", r.getAttributeValue("status"));
		// The message text is passed as the assertion message, so a mismatch prints what the
		// service actually answered.
		assertTrue(r.getChildText("statusMessage"), r.getChildText("statusMessage").contains(mensagem));
	}

	/** The rows of a query, each as its column texts joined with '|'. */
	private static String linhas(String sql) throws Exception {
		// Rows are joined with ';' and the columns of each row with '|', in the order the reply
		// lists them. For example, rows (1,100,10) and (2,101,4) give "1|100|10;2|101|4", and an
		// empty result gives "".
		StringBuilder sb = new StringBuilder();
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder linha = new StringBuilder();
			for (Object col : ((Element) row).getChildren()) {
				linha.append(linha.length() > 0 ? "|" : "").append(((Element) col).getText());
			}
			sb.append(sb.length() > 0 ? ";" : "").append(linha);
		}
		return sb.toString();
	}

	/** D3: the report made for both PAs of the activity, with their materials and by-product, is confirmed into a production note. */
	@Test
	public void apontamentoCriadoEConfirmadoGeraNotaDeProducao() throws Exception {
		// The first report on the fresh seed gets number 1.
		assertEquals("1", opOk("criarApontamento", "<params IDIATV='2000'/>").getChild("apontamento").getAttributeValue("NUAPO"));
		// With no quantity given, each PA row takes the order's QTDPRODUZIR, which is 10 for
		// product 100 and 4 for product 101.
		assertEquals("1|100|10;2|101|4", linhas("SELECT SEQAPA, CODPRODPA, QTDAPONTADA FROM TPRAPA WHERE NUAPO = 1 ORDER BY SEQAPA"));
		// Material quantities are the reported quantity times QTDMISTURA: 10 × 2 = 20 of 201 for
		// PA 100, and 4 × 1 = 4 for PA 101.
		assertEquals("1|201|20;2|201|4", linhas("SELECT SEQAPA, CODPRODMP, QTD FROM TPRAMP WHERE NUAPO = 1 ORDER BY SEQAPA"));
		// Only PA 100 has a by-product row in the list, so a single line appears, with 10 × 1 = 10
		// of product 301.
		assertEquals("1|301|10", linhas("SELECT SEQAPA, CODPRODSP, QTD FROM TPRASP WHERE NUAPO = 1"));

		// the production note (PA in, materials out) and the by-product's entry note, both confirmed
		Element notas = opOk("confirmarApontamento", "<params NUAPO='1'/>").getChild("notas");
		// Both notes are compared as one string. The first is the F note and the second the E
		// note, and each must carry status L.
		assertEquals("F|L;E|L", ((Element) notas.getChildren("nota").get(0)).getAttributeValue("TIPMOV") + "|" + ((Element) notas.getChildren("nota").get(0)).getAttributeValue("STATUSNOTA")
				+ ";" + ((Element) notas.getChildren("nota").get(1)).getAttributeValue("TIPMOV") + "|" + ((Element) notas.getChildren("nota").get(1)).getAttributeValue("STATUSNOTA"));
		assertEquals("C", linhas("SELECT SITUACAO FROM TPRAPO WHERE NUAPO = 1"));
		// Only notes above 2 are read, which leaves out the two seeded model notes. The PAs land
		// at 30 and the by-product at 40, matching the two operations' origin locations. The
		// materials leave from 20, their list's CODLOCALBAIXA.
		assertEquals("F|100|10|30;F|201|20|20;F|101|4|30;F|201|4|20;E|301|10|40", linhas("SELECT C.TIPMOV, I.CODPROD, I.QTDNEG, I.CODLOCALORIG FROM TGFITE I INNER JOIN TGFCAB C ON (C.NUNOTA = I.NUNOTA) WHERE C.NUNOTA > 2 ORDER BY I.NUNOTA, I.SEQUENCIA"));
		// Stock of material 201 falls from 100 by the two lines: 100 − 20 − 4 = 76.
		assertEquals("76", linhas("SELECT ESTOQUE FROM TGFEST WHERE CODPROD = 201 AND CODLOCAL = 20"));
		// Both PA rows count their billed quantity. Only PA 100 counts a by-product quantity; PA
		// 101 has no by-product, so its count stays 0.
		assertEquals("1|10|10;2|4|0", linhas("SELECT SEQAPA, QTDFAT, QTDFATSP FROM TPRAPA WHERE NUAPO = 1 ORDER BY SEQAPA"));

		Element qtds = opOk("getQuantidadeApontada", "<params IDIATV='2000'/>").getChild("quantidades");
		assertEquals(2, qtds.getChildren("produto").size());
		assertEquals("10", ((Element) qtds.getChildren("produto").get(0)).getChildText("QTDAPONTADA"));
		// A report already confirmed cannot be confirmed again.
		opErro("confirmarApontamento", "<params NUAPO='1'/>", "Apontamento já confirmado");
	}

	/** D3: the order's PAs missing from a report are offered and one is added with its materials. */
	@Test
	public void incluiPAAusenteNoApontamento() throws Exception {
		// Report 5 is seeded pending and with no PA rows, so both PAs of the order are offered for
		// inclusion.
		seed("INSERT INTO TPRAPO (NUAPO, IDIATV, DHAPO, SITUACAO) VALUES (5, 2000, TIMESTAMP '2024-05-02 10:00:00', 'P')");
		assertEquals(2, opOk("getProdutosInclusaoApontamento", "<params NUAPO='5'/>").getChild("produtos").getChildren("produto").size());
		// The added PA takes its order quantity of 4, and its material line follows as 4 × 1 = 4.
		opOk("incluirPAEmApontamento", "<params NUAPO='5' CODPROD='101'/>");
		assertEquals("101|4", linhas("SELECT CODPRODPA, QTDAPONTADA FROM TPRAPA WHERE NUAPO = 5"));
		assertEquals("201|4", linhas("SELECT CODPRODMP, QTD FROM TPRAMP WHERE NUAPO = 5"));
		// After 101 is included, only 100 is still offered.
		Element restantes = opOk("getProdutosInclusaoApontamento", "<params NUAPO='5'/>").getChild("produtos");
		assertEquals("100", ((Element) restantes.getChildren("produto").get(0)).getAttributeValue("CODPROD"));
		// A product that is not a PA of the order is refused, and the message names its code.
		opErro("incluirPAEmApontamento", "<params NUAPO='5' CODPROD='999'/>", "cód. produto 999");
		// A call with no NUAPO is refused, and the message names the missing parameter.
		opErro("confirmarApontamento", "<params/>", "NUAPO");
	}

	/** D3: the lists of the PA at the activity and the units of a product. */
	@Test
	public void listasDoPAEUnidades() throws Exception {
		Element lista = opOk("getMateriasPrimasESubProdutosDePA", "<params IDIATV='2000' CODPRODPA='100'/>");
		assertEquals("201", lista.getChild("materiasPrimas").getChild("materiaPrima").getChildText("CODPRODMP"));
		assertEquals("301", lista.getChild("subprodutos").getChild("subproduto").getChildText("CODPRODSP"));
		// PA 101 has no by-product rows, so the by-product element comes back with no children.
		assertEquals(0, opOk("getSubprodutosDePA", "<params IDIATV='2000' CODPRODPA='101'/>").getChild("subprodutos").getChildren().size());
		// Material 201 offers two units. The second is its alternative SC from TGFVOA.
		Element unidades = opOk("unidadeAlternativaProdutoMP", "<params CODPROD='201'/>").getChild("unidades");
		assertEquals(2, unidades.getChildren("unidade").size());
		assertEquals("SC", ((Element) unidades.getChildren("unidade").get(1)).getAttributeValue("CODVOL"));
		opOk("validarCodVol", "<params CODPROD='201' CODVOL='SC'/>");
		// Product 301 has no CX unit, so the check fails and quotes the unit.
		opErro("validarCodVol", "<params CODPROD='301' CODVOL='CX'/>", "Unidade de medida 'CX' não cadastrada");
	}

	/** D4: weighings add up into the reported quantity of the PA and of the by-product while the report is pending. */
	@Test
	public void pesagensSomamNaQuantidadeApontada() throws Exception {
		opOk("criarApontamento", "<params IDIATV='2000'/>");
		assertEquals("S", opOk("podeEditarPesagem", "<params NUAPO='1'/>").getChild("pesagem").getAttributeValue("podeEditar"));
		// Each weighing gets the next sequence number, so the first one is 1.
		assertEquals("1", opOk("incluirPesagem", "<params NUAPO='1' SEQAPA='1' PESO='4.5'/>").getChild("pesagem").getAttributeValue("SEQPES"));
		// The weighings add up: 4.5 + 2.5 = 7.
		assertEquals("7", opOk("incluirPesagem", "<params NUAPO='1' SEQAPA='1' PESO='2.5'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		// Changing weighing 2 to 3.5 gives 4.5 + 3.5 = 8.
		assertEquals("8", opOk("alterarPesagem", "<params NUAPO='1' SEQAPA='1' SEQPES='2' PESO='3.5'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		// The weighing total replaces the PA's reported quantity, which drops from the default 10
		// to 8.
		assertEquals("8", linhas("SELECT QTDAPONTADA FROM TPRAPA WHERE NUAPO = 1 AND SEQAPA = 1"));
		assertEquals(2, opOk("getPesosApontados", "<params NUAPO='1' SEQAPA='1'/>").getChild("pesagens").getChildren("pesagem").size());
		// Removing weighing 1 leaves only 3.5.
		assertEquals("3.5", opOk("removePesoApontado", "<params NUAPO='1' SEQAPA='1' SEQPES='1'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		opErro("removePesoApontado", "<params NUAPO='1' SEQAPA='1' SEQPES='9'/>", "Pesagem 9 não encontrada");
		// Removing all weighings takes the total to 0.
		assertEquals("0", opOk("removePesosApontados", "<params NUAPO='1' SEQAPA='1'/>").getChild("pesagem").getAttributeValue("TOTAL"));

		opOk("incluirPesagemSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301' PESO='1.25'/>");
		// By-product weighings add up the same way: 1.25 + 1 = 2.25.
		assertEquals("2.25", opOk("incluirPesagemSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301' PESO='1'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		// Setting weighing 2 to 0.25 gives 1.25 + 0.25 = 1.5.
		assertEquals("1.5", opOk("alterarPesagemSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301' SEQPES='2' PESO='0.25'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		assertEquals(2, opOk("getPesosApontadosSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301'/>").getChild("pesagens").getChildren("pesagem").size());
		opOk("removePesoApontadoSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301' SEQPES='2'/>");
		// After weighing 2 is removed, the by-product line's QTD equals the one weighing left,
		// 1.25.
		assertEquals("1.25", linhas("SELECT QTD FROM TPRASP WHERE NUAPO = 1"));
		assertEquals("0", opOk("removePesosApontadosSP", "<params NUAPO='1' SEQAPA='1' CODPRODSP='301'/>").getChild("pesagem").getAttributeValue("TOTAL"));
		// A weight of zero is refused.
		opErro("incluirPesagem", "<params NUAPO='1' SEQAPA='1' PESO='0'/>", "O peso deve ser maior que zero.");

		// The value returned is the DECQTD of 3 seeded for product 201.
		assertEquals("3", opOk("getCasasDecimais", "<params CODPROD='201'/>").getChild("produto").getAttributeValue("DECQTD"));
		// The call takes an empty body. With this seed it answers that no scale is used.
		assertEquals("N", opOk("verificaBalanca", "").getChild("balanca").getAttributeValue("usaBalanca"));
		// Report 1 is the only report, so this marks it confirmed, and weighing becomes closed.
		seed("UPDATE TPRAPO SET SITUACAO = 'C'");
		assertEquals("N", opOk("podeEditarPesagem", "<params NUAPO='1'/>").getChild("pesagem").getAttributeValue("podeEditar"));
		opErro("incluirPesagem", "<params NUAPO='1' SEQAPA='1' PESO='1'/>", "suas pesagens não podem ser alteradas");
	}

	/** D2: a started activity moves to another work center, then releases it. */
	@Test
	public void centroDeTrabalhoAlteradoELiberado() throws Exception {
		// Two work centers exist. The activity runs on 7, and its allocation row has no release
		// time yet.
		seed("INSERT INTO TPRWCP (CODWCP, NOME, OPERACAO) VALUES (7, 'FORNO 1', 'C');\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, OPERACAO) VALUES (8, 'FORNO 2', 'C');\n"
				+ "UPDATE TPRIATV SET CODWCP = 7;\n"
				+ "INSERT INTO TPRHWC (CODWCP, IDIPROC, IDIATV, DHALOC) VALUES (7, 1000, 2000, TIMESTAMP '2024-05-02 08:00:00')");
		opOk("alterarWorkCenter", "<params IDIATV='2000' CODWCP='8'/>");
		assertEquals("8", linhas("SELECT CODWCP FROM TPRIATV"));
		// The change stamps a release time on the old allocation row and opens a new row for
		// center 8.
		assertEquals("7|S;8|N", linhas("SELECT CODWCP, CASE WHEN DHLIBALOC IS NULL THEN 'N' ELSE 'S' END FROM TPRHWC ORDER BY CODWCP"));
		opOk("liberarCentroDeTrabalho", "<params IDIATV='2000'/>");
		// Releasing closes every open allocation row of the activity.
		assertEquals("0", linhas("SELECT COUNT(*) FROM TPRHWC WHERE DHLIBALOC IS NULL"));
		opErro("liberarCentroDeTrabalho", "<params IDIATV='2000'/>", "já está liberado");
		// An unknown work center is refused.
		opErro("alterarWorkCenter", "<params IDIATV='2000' CODWCP='99'/>", "WorkCenter");
	}

	/** D2: from the operations queue the order's allocation for the activity changes, and its open instance with it. */
	@Test
	public void centroDeTrabalhoAlteradoNaFila() throws Exception {
		// The process activity is tied to allocation 3. The instance has not started yet and sits
		// on center 7, and the order's queue row for that allocation has priority 2.
		seed("INSERT INTO TPRWCP (CODWCP, NOME, OPERACAO) VALUES (7, 'FORNO 1', 'C');\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, OPERACAO) VALUES (8, 'FORNO 2', 'C');\n"
				+ "UPDATE TPRATV SET IDAWC = 3;\n"
				+ "UPDATE TPRIATV SET CODWCP = 7, DHINICIO = NULL;\n"
				+ "INSERT INTO TPRWXIP (IDIPROC, IDAWC, CODWCP, IDEFX, PRIORIDADE) VALUES (1000, 3, 7, 11, 2)");
		opOk("alterarWorkCenterTelaFilaOperacoes", "<params IDIPROC='1000' IDEFX='11' CODWCP='8'/>");
		// The queue row keeps its allocation, activity and priority; only the work center changes,
		// to 8.
		assertEquals("3|8|11|2", linhas("SELECT IDAWC, CODWCP, IDEFX, PRIORIDADE FROM TPRWXIP"));
		// The open activity instance follows the queue row onto center 8.
		assertEquals("8", linhas("SELECT CODWCP FROM TPRIATV"));
		seed("UPDATE TPRATV SET IDAWC = NULL");
		// Once the activity has no allocation, the call is refused.
		opErro("alterarWorkCenterTelaFilaOperacoes", "<params IDIPROC='1000' IDEFX='11' CODWCP='8'/>", "não utiliza Centro de Trabalho");
	}

	/** D8: serial numbers of a material are added to the order and removed; a repeated one is refused. */
	@Test
	public void numerosDeSerieDaMP() throws Exception {
		// Every serie child becomes one row, and each row gets the same SERIEPA.
		opOk("incluirNroSerieMP", "<params IDIPROC='1000' CODPRODMP='201' CODPRODPA='100' SERIEPA='PA1'><serie>S1</serie><serie>S2</serie></params>");
		assertEquals("S1|PA1;S2|PA1", linhas("SELECT SERIEMP, SERIEPA FROM TPRSERMP ORDER BY SERIEMP"));
		// A serial number already stored for the order and material is refused, even when no PA
		// data is sent.
		opErro("incluirNroSerieMP", "<params IDIPROC='1000' CODPRODMP='201'><serie>S2</serie></params>", "Série [S2] já cadastrado.");
		// With TEMPORARIO='S' the number goes to TPRSERMPT, not to TPRSERMP, as the check after
		// the next removal shows.
		opOk("incluirNroSerieMP", "<params IDIPROC='1000' CODPRODMP='201' TEMPORARIO='S'><serie>S3</serie></params>");
		assertEquals("S3", linhas("SELECT SERIEMP FROM TPRSERMPT"));
		opOk("excluirNroSerie", "<params IDIPROC='1000' CODPRODMP='201' SERIEMP='S1'/>");
		assertEquals("S2", linhas("SELECT SERIEMP FROM TPRSERMP"));
		// Removing a number that is not stored fails.
		opErro("excluirNroSerie", "<params IDIPROC='1000' CODPRODMP='201' SERIEMP='S9'/>", "Registro não encontrado");
	}

	/** D5: the kiosk logs the operator in, loads the running activity and registers a confirmed report. */
	@Test
	public void totemRegistraApontamento() throws Exception {
		// Looking up by CODUSU 0 finds the user seeded as SUP. Code 77 has no user and is reported
		// by number.
		assertEquals("SUP", opOk("loginApontamento", "<params LOGIN='CODUSU' VALOR='0'/>").getChild("usuario").getAttributeValue("NOMEUSU"));
		opErro("loginApontamento", "<params LOGIN='CODUSU' VALOR='77'/>", "Usuário não encontrado: 77.");
		Element execucao = opOk("carregaExecucaoApontamentoTotem", "<params IDIATV='2000'/>").getChild("execucao");
		assertEquals("ASSAR", execucao.getAttributeValue("DESCRICAO"));
		// The loaded execution lists both PAs of order 1000.
		assertEquals(2, execucao.getChild("produtos").getChildren("produto").size());
		assertEquals(2, opOk("getProdutosInclusaoApontamentoTotem", "<params IDIATV='2000'/>").getChild("produtos").getChildren("produto").size());
		// The quantities are taken from the request. The report is created and confirmed in one
		// call, with its observation stored.
		Element apo = opOk("registrarApontamentoTotem", "<apontamento IDIATV='2000' OBSERVACAO='TOTEM'>"
				+ "<pa CODPROD='100' QTD='6'><mp CODPROD='201' QTD='12'/><sp CODPROD='301' QTD='1'/></pa><pa CODPROD='101' QTD='2'><mp CODPROD='201' QTD='2'/></pa></apontamento>");
		String nuapo = apo.getChild("apontamento").getAttributeValue("NUAPO");
		assertEquals("C|TOTEM", linhas("SELECT SITUACAO, OBSERVACAO FROM TPRAPO WHERE NUAPO = " + nuapo));
		assertEquals("100|6;101|2", linhas("SELECT CODPRODPA, QTDAPONTADA FROM TPRAPA WHERE NUAPO = " + nuapo + " ORDER BY CODPRODPA"));
		// Stock of 201 drops by the two material lines sent: 100 − 12 − 2 = 86.
		assertEquals("86", linhas("SELECT ESTOQUE FROM TGFEST WHERE CODPROD = 201 AND CODLOCAL = 20"));
		// A request with no pa child is refused.
		opErro("registrarApontamentoTotem", "<apontamento IDIATV='2000'/>", "Informe ao menos um produto acabado");
	}

	/** D6: the balance of each PA in the activity's operation repository is offered for a partial transfer. */
	@Test
	public void dadosDaTransferenciaParcial() throws Exception {
		// PA 100 moves in 10 and out 3 in repository 1, and PA 101 moves in 4.
		seed("UPDATE TPRATV SET PERMITEPARCIAL = 'S', IDRPAOPER = 1, IDRPADEST = 2;\n"
				+ "INSERT INTO TPRMER (IDMER, SEQMER, IDRPA, IDIPROC, IDIATV, CODPRODPA, CONTROLEPA, QTD, SINAL, STATUSEXEC) VALUES (1, 1, 1, 1000, 2000, 100, ' ', 10, 1, 'N');\n"
				+ "INSERT INTO TPRMER (IDMER, SEQMER, IDRPA, IDIPROC, IDIATV, CODPRODPA, CONTROLEPA, QTD, SINAL, STATUSEXEC) VALUES (2, 1, 1, 1000, 2000, 100, ' ', 3, -1, 'N');\n"
				+ "INSERT INTO TPRMER (IDMER, SEQMER, IDRPA, IDIPROC, IDIATV, CODPRODPA, CONTROLEPA, QTD, SINAL, STATUSEXEC) VALUES (3, 1, 1, 1000, 2000, 101, ' ', 4, 1, 'N')");
		// TPRESR nets the movements by their sign: 10 − 3 = 7 for 100, and 4 for 101.
		assertEquals("100|7;101|4", linhas("SELECT CODPRODPA, ESTOQUE FROM TPRESR ORDER BY CODPRODPA"));
		Element dados = opOk("getDadosTransferenciaParcial", "<params IDIATV='2000'/>").getChild("transferencia");
		assertEquals("2", dados.getAttributeValue("IDRPADEST"));
		assertEquals("7", ((Element) dados.getChildren("produto").get(0)).getAttributeValue("QTDDISPONIVEL"));
		assertEquals("4", ((Element) dados.getChildren("produto").get(1)).getAttributeValue("QTDDISPONIVEL"));
		// Asking for 8 when only 7 are available is refused, and the message gives the limit.
		opErro("transferirParcial", "<params IDIATV='2000'><produto CODPRODPA='100' QTD='8'/></params>", "no máximo 7");
		seed("UPDATE TPRATV SET PERMITEPARCIAL = 'N'");
		// Without PERMITEPARCIAL='S', the activity refuses even to offer the data.
		opErro("getDadosTransferenciaParcial", "<params IDIATV='2000'/>", "não permite transferência parcial");
	}

	/**
	 * Process 2, deployed, and its order 3000 started as launching does: CORTAR, a message event
	 * waiting for pending PIs, then a gateway whose transitions carry filters (to EMBALAR when the
	 * order makes PA 100, has PAs, its work center does setup and material 201 is in stock; to the
	 * end when it makes PA 999), then EMBALAR and the service task ETIQUETAR before the end. CORTAR
	 * and EMBALAR carry the partial-report and quality-cycle signal boundaries.
	 */
	private static void ordemIniciada(String ajustes, int... idiprocs) throws Exception {
		// Filter 2 of transition 28 counts the order's TPRIPA rows, which is 1 for order 3000.
		// Filter 4 relies on the 100 units of 201 that SEED puts at location 20, where EMBALAR's
		// list takes that material from.
		StringBuilder sql = new StringBuilder("INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP) VALUES (2, 2, 1, 'KIT', 1);\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (3000, 2, 1, 'R');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (3000, 100, ' ', 5);\n"
				+ "INSERT INTO TPREVT (IDEFX) VALUES (25);\nINSERT INTO TPREVT (IDEFX) VALUES (26);\nINSERT INTO TPREVT (IDEFX) VALUES (34);\nINSERT INTO TPREVT (IDEFX) VALUES (37);\n"
				+ "INSERT INTO TPREVT (IDEFX, IDEFXANEXADO, INTERROMPE) VALUES (32, 20, 'N');\n"
				+ "INSERT INTO TPREVT (IDEFX, IDEFXANEXADO, INTERROMPE) VALUES (35, 21, 'N');\n"
				+ "INSERT INTO TPRFXT (IDEFX, SEQUENCIA, TIPOFILTRO, CODPRODPA) VALUES (28, 1, 'P', 100);\n"
				+ "INSERT INTO TPRFXT (IDEFX, SEQUENCIA, TIPOFILTRO, EXPSQL) VALUES (28, 2, 'S', 'SELECT COUNT(*) FROM TPRIPA WHERE IDIPROC = :IDIPROC');\n"
				+ "INSERT INTO TPRFXT (IDEFX, SEQUENCIA, TIPOFILTRO, IDEFXBASE) VALUES (28, 3, 'W', 21);\n"
				+ "INSERT INTO TPRFXT (IDEFX, SEQUENCIA, TIPOFILTRO, IDEFXBASE, CODPRODMP) VALUES (28, 4, 'E', 21, 201);\n"
				+ "INSERT INTO TPRFXT (IDEFX, SEQUENCIA, TIPOFILTRO, CODPRODPA) VALUES (29, 1, 'P', 999);\n"
				+ "INSERT INTO TPRWCP (CODWCP, NOME, OPERACAO, TIPOSETUP) VALUES (7, 'MESA', 'C', 'S');\n"
				+ "INSERT INTO TPRWXIP (IDIPROC, IDAWC, CODWCP, IDEFX) VALUES (3000, 3, 7, 0);\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (2, 100, ' ');\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP, CODLOCALORIG, VERIFICAEST) VALUES (21, 1, 100, ' ', 201, 'KG', 1, 'V', 'N', 20, 'S');\n");
		// Each entry gives the element id, its type code and its description.
		String[][] elementos = { { "20", "1101", "CORTAR" }, { "21", "1101", "EMBALAR" }, { "30", "1103", "ETIQUETAR" }, { "25", "3101", "" }, { "26", "3201", "" }, { "27", "2101", "" }, { "32", "3310", "" }, { "34", "3201", "" }, { "35", "3312", "" }, { "37", "3314", "" } };
		for (String[] e : elementos) {
			sql.append("INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (" + e[0] + ", 2, " + e[1] + ", '" + e[2] + "');\n");
			// Only entries whose type starts with "11" get an activity row. Only 21, EMBALAR, is
			// tied to allocation 3, so only EMBALAR holds work center 7.
			if (e[1].startsWith("11")) {
				sql.append("INSERT INTO TPRATV (IDEFX, IDPROC, IDAWC, TEMPOATIVIDADE) VALUES (" + e[0] + ", 2, " + ("21".equals(e[0]) ? "3, 30" : "NULL, NULL") + ");\n");
			}
		}
		// Each entry gives the transition id, its origin and its destination. Followed through,
		// the path runs 25 → 20 → 37 → 27; then 28 leads to 21 and 29 leads to 26; then 21 → 30 →
		// 26. The boundaries 32 and 35 each lead to 34.
		String[][] transicoes = { { "23", "25", "20" }, { "22", "20", "37" }, { "38", "37", "27" }, { "28", "27", "21" }, { "29", "27", "26" }, { "24", "21", "30" }, { "31", "30", "26" }, { "33", "32", "34" }, { "36", "35", "34" } };
		for (String[] t : transicoes) {
			sql.append("INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (" + t[0] + ", 2, 5101);\n");
			sql.append("INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (" + t[0] + ", " + t[1] + ", " + t[2] + ");\n");
		}
		// The adjustments run last, so a test's updates and extra rows apply on top of the
		// defaults above.
		seed(sql.append(ajustes).toString());
		// The helper runs outside a service call, so a context for SUP is bound here. It is
		// unbound in the finally block so later calls do not inherit it.
		ServiceContext ctx = new ServiceContext(new Element("requestBody"), new AuthenticationInfo("SUP", USUARIO)).makeCurrent();
		try {
			HostDatabase.inTransaction(() -> {
				ControleProcessoHelper helper = new ControleProcessoHelper(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
				helper.deployProcesso(BigDecimal.valueOf(2));
				// With no ids only order 3000 starts. With ids only those start, so callers that
				// pass ids include 3000 themselves.
				for (int idiproc : idiprocs.length == 0 ? new int[] { 3000 } : idiprocs) {
					helper.iniciaOrdemDeProducao(BigDecimal.valueOf(idiproc));
				}
				return null;
			});
		} finally {
			ServiceContext.unbindCurrent();
		}
	}

	/**
	 * Builds the request body that lists one activity instance.
	 */
	private static String instancias(String idiatv) {
		return "<instancias><instancia><IDIATV>" + idiatv + "</IDIATV></instancia></instancias>";
	}

	/** D1, D9: accepting, starting and finishing each activity completes its engine task; the flow takes the branch its filters choose and the order ends. */
	@Test
	public void atividadesAceitasIniciadasEFinalizadasMovemOFluxo() throws Exception {
		ordemIniciada("");
		String cortar = linhas("SELECT IDIATV FROM TPRIATV WHERE IDIPROC = 3000 AND IDEFX = 20");
		// Accepting sets the single engine task's assignee to 0, the code seeded for SUP.
		opOk("aceitarInstanciaAtividades", instancias(cortar));
		assertEquals("0", linhas("SELECT ASSIGNEE_ FROM ACT_RU_TASK"));
		opOk("rejeitarInstanciaAtividades", instancias(cortar));
		// Rejecting clears the assignee again.
		assertEquals("0", linhas("SELECT COUNT(*) FROM ACT_RU_TASK WHERE ASSIGNEE_ IS NOT NULL"));
		opOk("aceitarInstanciaAtividades", instancias(cortar));
		// Finishing an activity that was accepted but never started is refused, and the message
		// names it.
		opErro("finalizarInstanciaAtividades", instancias(cortar), "Não é possível finalizar a atividade CORTAR pois ela não foi iniciada.");
		opOk("iniciarInstanciaAtividades", instancias(cortar));
		// A second start is refused.
		opErro("iniciarInstanciaAtividades", instancias(cortar), "pois ela já foi iniciada em");
		// D6: part of the lot leaves CORTAR's repository and the partial-report signal reaches the running activity
		seed("UPDATE TPRATV SET PERMITEPARCIAL = 'S', IDRPAOPER = 1, IDRPADEST = 2 WHERE IDEFX = 20;\n"
				+ "INSERT INTO TPRMER (IDMER, SEQMER, IDRPA, IDIPROC, IDIATV, CODPRODPA, CONTROLEPA, QTD, SINAL) VALUES (900, 1, 1, 3000, " + cortar + ", 100, ' ', 5, 1)");
		opOk("transferirParcial", "<params IDIATV='" + cortar + "'><produto CODPRODPA='100' QTD='2'/></params>");
		// The transfer writes a pair of movements: 2 out of repository 1 and 2 into repository 2.
		assertEquals("1|-1|2;2|1|2", linhas("SELECT IDRPA, SINAL, QTD FROM TPRMER WHERE IDMER <> 900 ORDER BY IDRPA"));
		assertEquals("1", linhas("SELECT COUNT(*) FROM ACT_HI_ACTINST WHERE ACT_ID_ = 'ele_32'"));
		// The request totals are checked in turn against the balance. 5 − 2 leaves 3, and the
		// first 2 leaves 1, so the second 2 is over the limit of 1.
		opErro("transferirParcial", "<params IDIATV='" + cortar + "'><produto CODPRODPA='100' QTD='2'/><produto CODPRODPA='100' QTD='2'/></params>", "no máximo 1");
		// Turns partial transfer back off for CORTAR before it is finished.
		seed("UPDATE TPRATV SET PERMITEPARCIAL = 'N', IDRPAOPER = NULL, IDRPADEST = NULL WHERE IDEFX = 20");
		opOk("finalizarInstanciaAtividades", instancias(cortar));
		// CORTAR's instance gets a finish time, and TPREIATV holds exactly one finished row.
		assertEquals("1|1", linhas("SELECT COUNT(DHFINAL), (SELECT COUNT(DHFINAL) FROM TPREIATV) FROM TPRIATV WHERE IDEFX = 20"));

		String embalar = linhas("SELECT IDIATV FROM TPRIATV WHERE IDIPROC = 3000 AND IDEFX = 21 AND DHFINAL IS NULL");
		// the message event after CORTAR got its message (no PI pending) and the gateway's filters chose EMBALAR
		assertEquals("1", linhas("SELECT COUNT(*) FROM ACT_HI_ACTINST WHERE ACT_ID_ = 'ele_37' AND END_TIME_ IS NOT NULL"));
		assertEquals("ele_21", linhas("SELECT TASK_DEF_KEY_ FROM ACT_RU_TASK"));
		opOk("iniciarInstanciaAtividades", instancias(embalar));
		// started without an accept: it is accepted on the way, and the start keeps the executor
		assertEquals("0|1", linhas("SELECT CODEXEC, COUNT(DHACEITE) FROM TPRIATV WHERE IDIATV = " + embalar + " GROUP BY CODEXEC"));
		// D7: the quality cycle's signal reaches EMBALAR
		opErro("iniciaCicloControleQualidade", "<params IDIATV='" + embalar + "'/>", "não possui ciclo de controle de qualidade");
		seed("UPDATE TPRATV SET IDCCQ = 1 WHERE IDEFX = 21");
		opOk("iniciaCicloControleQualidade", "<params IDIATV='" + embalar + "'/>");
		// Once IDCCQ is set, the cycle fires the boundary signal ele_35 once.
		assertEquals("1", linhas("SELECT COUNT(*) FROM ACT_HI_ACTINST WHERE ACT_ID_ = 'ele_35'"));
		// EMBALAR holds work center 7 through allocation 3, so finishing is refused until the
		// center is released.
		opErro("finalizarInstanciaAtividades", instancias(embalar), "o Centro de Trabalho ainda encontra-se em uso");
		opOk("liberarCentroDeTrabalho", "<params IDIATV='" + embalar + "'/>");
		opOk("finalizarInstanciaAtividades", instancias(embalar));
		// the service task ETIQUETAR runs through, and the order ends
		assertEquals("20;21;30", linhas("SELECT IDEFX FROM TPRIATV WHERE IDIPROC = 3000 AND DHFINAL IS NOT NULL ORDER BY IDEFX"));
		// The order ends with status F and leaves no engine executions.
		assertEquals("F|0", linhas("SELECT STATUSPROC, (SELECT COUNT(*) FROM ACT_RU_EXECUTION) FROM TPRIPROC WHERE IDIPROC = 3000"));
	}

	/** D1: CORTAR starts its repository with the order's PA; once reported and finished, the balance moves on to EMBALAR's repository. */
	@Test
	public void repositorioDaAtividadeEncaminhadoAoFinalizar() throws Exception {
		// CORTAR fills repository 1 with the order's PA and requires a report before it can
		// finish. EMBALAR works on repository 2.
		ordemIniciada("UPDATE TPRATV SET INICIALIZARPA = 'S', IDRPAOPER = 1, APONTAPA = 'S' WHERE IDEFX = 20;\n"
				+ "UPDATE TPRATV SET IDRPAOPER = 2 WHERE IDEFX = 21;\n"
				+ "INSERT INTO TPRIRPA (IDEFX, SEQUENCIA, TIPO, CODPRODPA) VALUES (20, 1, 'P', 100)");
		// Starting the order puts its 5 units of PA 100 into repository 1.
		assertEquals("1|5", linhas("SELECT IDRPA, ESTOQUE FROM TPRESR"));
		String cortar = linhas("SELECT IDIATV FROM TPRIATV WHERE IDEFX = 20");
		opOk("aceitarInstanciaAtividades", instancias(cortar));
		opOk("iniciarInstanciaAtividades", instancias(cortar));
		// Finishing is refused until a report exists and is confirmed.
		opErro("finalizarInstanciaAtividades", instancias(cortar), "Apontamento não realizado ou ainda não confirmado.");
		String nuapo = opOk("criarApontamento", "<params IDIATV='" + cortar + "'/>").getChild("apontamento").getAttributeValue("NUAPO");
		opOk("confirmarApontamento", "<params NUAPO='" + nuapo + "'/>");
		opOk("finalizarInstanciaAtividades", instancias(cortar));
		// Finishing moves the whole balance on: repository 1 goes to 0 and repository 2 to 5.
		assertEquals("1|0;2|5", linhas("SELECT IDRPA, ESTOQUE FROM TPRESR ORDER BY IDRPA"));
	}

	/** Finishes the open activity IDEFX of the order, starting it and releasing its work center as needed. */
	private static void concluir(int idiproc, int idefx) throws Exception {
		// Picks the open instance, so a finished earlier instance of the same element is skipped.
		String idiatv = linhas("SELECT IDIATV FROM TPRIATV WHERE IDIPROC = " + idiproc + " AND IDEFX = " + idefx + " AND DHFINAL IS NULL");
		// Starting also accepts the activity, so no separate accept call is made.
		opOk("iniciarInstanciaAtividades", instancias(idiatv));
		// Only EMBALAR holds a work center, which must be released before it can finish.
		if (idefx == 21) {
			opOk("liberarCentroDeTrabalho", "<params IDIATV='" + idiatv + "'/>");
		}
		opOk("finalizarInstanciaAtividades", instancias(idiatv));
	}

	/** D9: order 3000 waits at the message event while its PI order 4000 runs; when 4000 ends, 3000 moves on. */
	@Test
	public void ordemAguardaPIAteOrdemDoPITerminar() throws Exception {
		// Order 4000 makes 2 of PA 100. Event 37 waits on PI 101 for PA 100, and order 3000's PA
		// depends on 2 of that PI from order 4000. Both orders are started.
		ordemIniciada("INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (4000, 2, 1, 'R');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (4000, 100, ' ', 2);\n"
				+ "INSERT INTO TPRWXIP (IDIPROC, IDAWC, CODWCP, IDEFX) VALUES (4000, 3, 7, 0);\n"
				+ "INSERT INTO TPREVPI (IDEFX, CODPRODPA, CONTROLEPA, CODPRODPI, CONTROLEPI) VALUES (37, 100, ' ', 101, ' ');\n"
				+ "INSERT INTO TPRIDEP (IDIPROCPA, CODPRODPA, CONTROLEPA, IDIPROCPI, CODPRODPI, CONTROLEPI, QTDDEP) VALUES (3000, 100, ' ', 4000, 101, ' ', 2)", 3000, 4000);
		concluir(3000, 20);
		// After CORTAR, order 3000 stops at event 37, so no EMBALAR instance exists yet.
		assertEquals("0", linhas("SELECT COUNT(*) FROM TPRIATV WHERE IDIPROC = 3000 AND IDEFX = 21"));
		concluir(4000, 20);
		concluir(4000, 21);
		// Order 4000 depends on no other order, so it passes its own event and ends.
		assertEquals("F", linhas("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 4000"));
		// When order 4000 ends, order 3000's event completes and EMBALAR opens.
		assertEquals("1", linhas("SELECT COUNT(*) FROM TPRIATV WHERE IDIPROC = 3000 AND IDEFX = 21"));
	}

	/**
	 * D9: the material filter takes a list row for any PA, and the alternatives of a PA listed with no control: material 201,
	 * out of stock, passes through its alternative 301; the alternative of a material out of the stock check is left out.
	 */
	@Test
	public void filtroDeMaterialComListaGenericaEAlternativas() throws Exception {
		// EMBALAR's row for 201 now fits any PA, and 201 has no stock, while 301 has 100 at
		// location 20. A list row for 301 with no PA is added. The A row offers 301 for 201 under
		// PA 100, and the P row does the reverse.
		ordemIniciada("UPDATE TPRLMP SET CONTROLEPA = NULL, TIPOQTD = 'F' WHERE IDEFX = 21;\nUPDATE TGFEST SET ESTOQUE = 0 WHERE CODPROD = 201;\n"
				+ "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 301, 20, ' ', 0, 'P', 100, 0);\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP, CODLOCALORIG, VERIFICAEST) VALUES (21, 2, 301, 'KG', 1, 'F', 'N', 20, 'S');\n"
				+ "INSERT INTO TPRMPA (IDEFX, SEQMPA, CODPRODPA, CONTROLEPA, CODPRODMP, CODPRODMPALT, TIPOALT) VALUES (21, 1, 100, ' ', 201, 301, 'A');\n"
				+ "INSERT INTO TPRMPA (IDEFX, SEQMPA, CODPRODPA, CONTROLEPA, CODPRODMP, CODPRODMPALT, TIPOALT) VALUES (21, 2, 100, ' ', 301, 201, 'P')");
		concluir(3000, 20);
		// The flow reaching EMBALAR shows the material filter on transition 28 passed.
		assertEquals("ele_21", linhas("SELECT TASK_DEF_KEY_ FROM ACT_RU_TASK"));
	}
}
