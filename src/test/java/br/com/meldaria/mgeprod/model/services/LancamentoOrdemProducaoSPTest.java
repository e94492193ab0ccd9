/*
 * Drives the production-launch service through the runner. Each test starts from launch 1, which
 * holds OP 1 (cake 100) and OP 2 (product 101), edits it through LancamentoOrdemProducaoSP calls,
 * and checks both the XML answers and the tables behind them. lop and erro send a call and demand
 * status 1 or 0, linhas turns a query into comparable row strings, and produtos renders a launch
 * as seqop:codprod x lot. Launching turns OPs into orders, and tests that launch successfully
 * first give activity 12 third party 7, since a missing one is refused. semearProdutoIntermediario
 * adds a dough process so the cake can depend on a sub-order.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;
import br.com.meldaria.mgeprod.SementeProcessoPublicado;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Launch jobs through the runner: a launch of finished products 100 (OP 1) and 101 (OP 2) of published process 1, whose
 * activity 11 takes 2 kg of flour (200) per cake, replaceable by corn meal (201); plant 1 has work centers 5 and 6.
 */
public class LancamentoOrdemProducaoSPTest extends HostTestSupport {
	/**
	 * Adds, on top of the published process: flour with 15 in stock, corn meal registered as
	 * flour's alternative in activity 11, and two work centers of cell 1 with an allocation using
	 * that cell. It also sets third-party rules in which partner 7 is listed for activity 12 for
	 * both products and partner 8 is not.
	 */
	private static final String SEMENTE = String.join(";\n",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST, DECQTD) VALUES (200, 'FARINHA', 'KG', 'N', 3)",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST, DECQTD) VALUES (201, 'FUBA', 'KG', 'N', 3)",
			"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (11, 1, 100, ' ', 200, 'KG', 2, 'V', 'N')",
			"INSERT INTO TPRMPA (IDEFX, SEQMPA, CODPRODPA, CONTROLEPA, CODPRODMP, CONTROLEMP, CODPRODMPALT, CONTROLEMPALT, CODVOL, QTDMISTURA) VALUES (11, 1, 100, ' ', 200, ' ', 201, ' ', 'KG', 2)",
			"INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (10, 'ALMOX')",
			"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 200, 10, ' ', 0, 'P', 15, 0)",
			"INSERT INTO TPRCWC (CODCWC, DESCRICAO) VALUES (1, 'FORNOS')",
			"INSERT INTO TPRWCP (CODWCP, NOME, CODPLP, CODCWC) VALUES (5, 'FORNO 1', 1, 1)",
			"INSERT INTO TPRWCP (CODWCP, NOME, CODPLP, CODCWC) VALUES (6, 'FORNO 2', 1, 1)",
			"INSERT INTO TPRAWC (IDAWC, IDPROC, DESCRICAO, TIPALOCACAO, CODCWC) VALUES (1, 1, 'FORNO', 'A', 1)",
			"UPDATE TPRATV SET IDAWC = 1, EXECTERCEIRO = 'S' WHERE IDEFX = 12",
			"UPDATE TPRPRC SET USATERCEIRO = 'S', DEFTERCEIRO = 'A', EXIGEPEDIDO = 'O'",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7, 'FORNEIRO')",
			"INSERT INTO TPRTXPP (IDPROC, IDEFX, CODPRODPA, CODPARCTERC) VALUES (1, 12, 100, 7)",
			"INSERT INTO TPRTXPP (IDPROC, IDEFX, CODPRODPA, CODPARCTERC) VALUES (1, 12, 101, 7)");

	@Before
	public void semear() throws Exception {
		// SEMENTE updates TPRATV and TPRPRC rows it does not insert itself, so the base seed must
		// run before it.
		seed(SementeProcessoPublicado.SQL);
		seed(SEMENTE);
		SementeProcessoPublicado.publicar(BigDecimal.ONE);
		// Every test hard-codes nulop 1, so this number is asserted here; launches created later
		// in a test get 2.
		Element lancamento = lop("getNovoLancamentoOP", "<params descricao=\"SEMANA\" reutilizar=\"N\"/>").getChild("lancamento");
		assertEquals("1", lancamento.getAttributeValue("nulop"));
		// With agruparEmUnicaOP N each product gets its own OP, so 100 becomes OP 1 and 101
		// becomes OP 2, both with lot 10.0.
		inserir(100);
		inserir(101);
	}

	/** B1: edit, rename (an empty name becomes the code's own), read back, list and delete a launch. */
	@Test
	public void manterLancamento() throws Exception {
		Element editado = lop("editarLancamentoOP", "<params nulop=\"1\" descricao=\"MES\" reutilizar=\"S\"/>").getChild("lancamento");
		assertEquals("MES", editado.getAttributeValue("descricao"));
		assertEquals("S", editado.getAttributeValue("reutilizar"));
		// An empty description is stored and answered as "Sem nome", and the reads below see that
		// value.
		assertEquals("Sem nome", lop("atualizarDescricaoLancamentoOP", "<params nulop=\"1\" descricao=\"\"/>").getChild("descricao").getAttributeValue("descricao"));
		Element lido = lop("getLancamentoOP", "<params nulop=\"1\"/>").getChild("lancamento");
		assertEquals("Sem nome", lido.getAttributeValue("descricao"));
		assertEquals("1:100x10.0 2:101x10.0", produtos(lido));
		assertEquals("Sem nome", lop("getLancamentosOPSalvos", "<params/>").getChild("lancamentos").getChild("lancamento").getAttributeValue("descricao"));
		lop("deletarLancamentoOP", "<params nulop=\"1\"/>");
		// UNION ALL makes a leftover row in any of the three launch tables count against the
		// deletion.
		assertEquals(0, linhas("SELECT NULOP FROM TPRLOP UNION ALL SELECT NULOP FROM TPRILOP UNION ALL SELECT NULOP FROM TPRPLOP").size());
	}

	/** B1 error path: a launch that does not exist. */
	@Test
	public void lancamentoInexistente() throws Exception {
		// Reading a missing launch still answers status 1, with a marker as body text, while
		// deleting one fails with status 0 and a message.
		assertEquals("erroRascunhoLancamento", lop("getLancamentoOP", "<params nulop=\"99\"/>").getText());
		assertEquals("Rascunho de Lan\u00e7amento n\u00e3o encontrado", erro("deletarLancamentoOP", "<params nulop=\"99\"/>"));
	}

	/** B2: a product joins OP 1, its lot changes, the other OP's product leaves; the products that use flour. */
	@Test
	public void produtosDoLancamento() throws Exception {
		// Adding 101 with seqop 1 puts it into OP 1 next to 100, so 101 now sits in both OPs.
		lop("inserirProduto", "<params nulop=\"1\" seqop=\"1\" codprod=\"101\"><controle controle=\"\"/></params>");
		// The changed lot is echoed as sent ("12"); the next answer shows it as 12.0, like the
		// others.
		Element lanc = lop("alterarAtributoProduto", "<params nulop=\"1\" seqop=\"1\" codprod=\"100\" atributo=\"TAMLOTE\" valor=\"12\"/>").getChild("lancamento");
		assertEquals("1:100x12 1:101x10.0 2:101x10.0", produtos(lanc));
		// Removing 101 from OP 2 leaves that OP without products, and it drops out of the listing.
		lanc = lop("removerProduto", "<params nulop=\"1\" seqop=\"2\" codprod=\"101\"/>").getChild("lancamento");
		assertEquals("1:100x12.0 1:101x10.0", produtos(lanc));
		// Only cake 100 takes flour 200, so a single product comes back, carrying its new lot.
		Element pas = lop("getListaProdutoAcabadoLancamentoOP", "<params nulop=\"1\" codProdMP=\"200\"/>").getChild("produtosAcabado");
		assertEquals(1, pas.getChildren().size());
		assertEquals("12", pas.getChild("produtoAcabado").getAttributeValue("TAMLOTE"));
	}

	/**
	 * B3: OP 2 goes first, OP 1 gets work center 6 and third party 7 (8 does not serve the process, so OP 2 is left
	 * without one), then OP 1 leaves; launching OP 2 answers the missing third party.
	 */
	@Test
	public void processosDoLancamento() throws Exception {
		// ORDEM 1 on OP 2 moves it ahead of OP 1 in the listing.
		Element lanc = lop("alterarAtributoProcesso", "<params nulop=\"1\" seqop=\"2\" atributo=\"ORDEM\" valor=\"1\"/>").getChild("lancamento");
		assertEquals("2:101x10.0 1:100x10.0", produtos(lanc));
		lanc = lop("alterarAlocacaoWorkCenter", "<params nulop=\"1\" seqop=\"1\" idawc=\"1\" codwcp=\"6\"/>").getChild("lancamento");
		// OP 1 is now the second processo, so get(1) reads its allocation.
		assertEquals("FORNO 2", ((Element) lanc.getChild("processos").getChildren().get(1)).getChild("alocacoes").getChild("alocacao").getAttributeValue("nome"));
		lop("alterarTerceiroProcessoProdutivo", "<params nulop=\"1\" seqop=\"1\" idefx=\"12\" codparcterc=\"7\"/>");
		// Partner 8 is not listed in TPRTXPP, so OP 2 keeps a row without a partner; linhas omits
		// the null column, leaving "SEQOP=2".
		lop("alterarTerceiroProcessoProdutivo", "<params nulop=\"1\" seqop=\"2\" idefx=\"12\" codparcterc=\"8\"/>");
		assertEquals("[SEQOP=1,CODWCP=6, SEQOP=2]", linhas("SELECT SEQOP, CODWCP FROM TPRAWL ORDER BY SEQOP").toString());
		assertEquals("[SEQOP=1,CODPARCTERC=7, SEQOP=2]", linhas("SELECT SEQOP, CODPARCTERC FROM TPRTLOP ORDER BY SEQOP").toString());
		lanc = lop("removerProcesso", "<param nulop=\"1\" seqop=\"1\"/>").getChild("lancamento");
		assertEquals("2:101x10.0", produtos(lanc));
		// ignorarWarnings S does not pass over the missing third party: the call succeeds, the
		// error comes back in mensagens, and no order is created.
		Element msgs = lop("lancarOrdensDeProducao", "<params nulop=\"1\" ignorarWarnings=\"S\"/>").getChild("mensagens");
		assertEquals("OP 2, processo 1: informe o terceiro da atividade ASSAR.", msgs.getChildText("erro"));
		assertEquals(0, linhas("SELECT IDIPROC FROM TPRIPROC").size());
	}

	/** B4: flour need 20 against 15 in stock; 10 kg of corn meal replace part of it; stock settings are kept per user. */
	@Test
	public void estoqueEMateriais() throws Exception {
		// The need of 20 is 2 kg × lot 10 of cake 100; against 15 in stock the balance is
		// 15-20=-5, with no substitute set yet.
		Element mp = lop("getListaExtratoMateriais", "<params nulop=\"1\"/>").getChild("materiais").getChild("materiaPrima");
		assertEquals("200 20 15 -5 false", mp.getAttributeValue("CODPRODMP") + " " + mp.getAttributeValue("NECESSIDADE") + " " + mp.getAttributeValue("ESTOQUE") + " " + mp.getAttributeValue("SALDO") + " " + mp.getAttributeValue("EXISTEMPSUB"));
		// The alternative is offered for the full 20 kg, first in order.
		Element alt = lop("getListaMaterialAlternativo", "<params nulop=\"1\" seqop=\"1\" codProdPA=\"100\" controlePA=\" \" codProdMP=\"200\" controleMP=\" \" codplp=\"1\" tamLote=\"10\"/>")
				.getChild("materialAlternativo").getChild("materiaPrima");
		assertEquals("201 20 1", alt.getAttributeValue("CODPRODMPALT") + " " + alt.getAttributeValue("QTDUSAR") + " " + alt.getAttributeValue("ORDEM"));
		lop("salvarMaterialAlternativo", "<params NULOP=\"1\" SEQOP=\"1\" CODPRODPA=\"100\" CONTROLEPA=\" \" CODPRODMP=\"200\" CONTROLEMP=\" \"><mps>"
				+ "<mp CODPRODMPALT=\"201\" CONTROLEMPALT=\" \" QTDUSAR=\"10\" ORDEM=\"1\" SELECIONADO=\"true\"/></mps></params>");
		// With 10 kg substituted, the balance becomes 15-(20-10)=5.
		mp = lop("getListaExtratoMateriais", "<params nulop=\"1\"/>").getChild("materiais").getChild("materiaPrima");
		assertEquals("10 5 true", mp.getAttributeValue("QTDSUBS") + " " + mp.getAttributeValue("SALDO") + " " + mp.getAttributeValue("EXISTEMPSUB"));

		// No stock settings have been saved yet, so the answer has no config element.
		assertNull(lop("getConfiguracoesEstoque", "<params/>").getChild("config"));
		String config = "<config emp_estoque_pa=\"P\" locais_pa=\"T\" subtrair_reserva_pa=\"S\" emp_estoque_mp=\"P\" locais_mp=\"T\" subtrair_reserva_mp=\"N\" apenas_lotes_aprovados_mp=\"N\">"
				+ "<filtro_estoque_pa/><filtro_estoque_mp/></config>";
		lop("salvarConfiguracoesEstoque", config);
		assertEquals("T", lop("getConfiguracoesEstoque", "<params/>").getChild("config").getAttributeValue("locais_mp"));
		// The same config, with locais_pa X, is refused.
		assertEquals("Local de estoque de PA inv\u00e1lido.", erro("salvarConfiguracoesEstoque", config.replace("locais_pa=\"T\"", "locais_pa=\"X\"")));
	}

	/** B5: three serials from 0001, one typed in, one removed; a repeated one answers the save rule's message; the order inherits them. */
	@Test
	public void numerosDeSerie() throws Exception {
		// Generates three serials counted up from the given 0001: 0001, 0002 and 0003.
		lop("geraNroSerie", "<SERIE QTDPRODUZIR=\"3\" CODPRODPA=\"100\" NULOP=\"1\" SEQOP=\"1\">0001</SERIE>");
		lop("incluirNroSerie", "<SERIE CODPRODPA=\"100\" NULOP=\"1\" SEQOP=\"1\">0009</SERIE>");
		lop("excluirNroSerie", "<SERIE CODPRODPA=\"100\" NULOP=\"1\" SEQOP=\"1\"><seriePA SERIEPA=\"0002\"/></SERIE>");
		// After 0009 is added and 0002 removed, adding 0003 again is refused as a duplicate, and
		// the list stays 0001, 0003, 0009.
		assertEquals("S\u00e9rie [0003] j\u00e1 cadastrado.", erro("incluirNroSerie", "<SERIE CODPRODPA=\"100\" NULOP=\"1\" SEQOP=\"1\">0003</SERIE>"));
		assertEquals("[SERIEPA=0001, SERIEPA=0003, SERIEPA=0009]", linhas("SELECT SERIEPA FROM TPRSLOP ORDER BY SERIEPA").toString());
		// Launching carries the serials over to order 1 in TPRSERPA.
		lop("lancarOrdensDeProducao", "<params nulop=\"1\" ignorarWarnings=\"S\"/>");
		assertEquals("[IDIPROC=1,SERIEPA=0001, IDIPROC=1,SERIEPA=0003, IDIPROC=1,SERIEPA=0009]", linhas("SELECT IDIPROC, SERIEPA FROM TPRSERPA ORDER BY SERIEPA").toString());
	}

	/** B1, B5: a deleted launch's number and serials are not handed to the next new launch. */
	@Test
	public void lancamentoApagadoNaoDevolveNumeroNemSeries() throws Exception {
		// Launch 1 gets serials 0001 and 0002 before it is deleted.
		lop("geraNroSerie", "<SERIE QTDPRODUZIR=\"2\" CODPRODPA=\"100\" NULOP=\"1\" SEQOP=\"1\">0001</SERIE>");
		lop("deletarLancamentoOP", "<params nulop=\"1\"/>");
		// The next launch is numbered 2; the deleted launch's 1 is not handed out again.
		assertEquals("2", lop("getNovoLancamentoOP", "<params descricao=\"MES\" reutilizar=\"N\"/>").getChild("lancamento").getAttributeValue("nulop"));
		lop("inserirProduto", "<params nulop=\"2\" codplp=\"1\" codprod=\"100\" agruparEmUnicaOP=\"N\"><controle controle=\"\"/></params>");
		// The new OP starts with none of the deleted launch's serials, and generating from 0001
		// then yields 0001 and 0002 again.
		assertEquals("[]", linhas("SELECT SERIEPA FROM TPRSLOP WHERE NULOP = 2").toString());
		lop("geraNroSerie", "<SERIE QTDPRODUZIR=\"2\" CODPRODPA=\"100\" NULOP=\"2\" SEQOP=\"1\">0001</SERIE>");
		assertEquals("[SERIEPA=0001, SERIEPA=0002]", linhas("SELECT SERIEPA FROM TPRSLOP WHERE NULOP = 2 ORDER BY SERIEPA").toString());
	}

	/**
	 * B6: the two OPs become two running orders with their lot, work center, third party and chosen alternative; the
	 * engine's first user task (activity 11) made each order's activity instance; the launch is gone.
	 */
	@Test
	public void lancarOrdensDeProducao() throws Exception {
		// Both OPs get a work center and third party 7 for activity 12, and OP 1 also gets 10 kg
		// of corn meal in place of flour.
		lop("alterarAlocacaoWorkCenter", "<params nulop=\"1\" seqop=\"1\" idawc=\"1\" codwcp=\"6\"/>");
		lop("alterarAlocacaoWorkCenter", "<params nulop=\"1\" seqop=\"2\" idawc=\"1\" codwcp=\"5\"/>");
		lop("alterarTerceiroProcessoProdutivo", "<params nulop=\"1\" seqop=\"1\" idefx=\"12\" codparcterc=\"7\"/>");
		lop("alterarTerceiroProcessoProdutivo", "<params nulop=\"1\" seqop=\"2\" idefx=\"12\" codparcterc=\"7\"/>");
		lop("salvarMaterialAlternativo", "<params NULOP=\"1\" SEQOP=\"1\" CODPRODPA=\"100\" CONTROLEPA=\" \" CODPRODMP=\"200\" CONTROLEMP=\" \"><mps>"
				+ "<mp CODPRODMPALT=\"201\" CONTROLEMPALT=\" \" QTDUSAR=\"10\" ORDEM=\"1\" SELECIONADO=\"true\"/></mps></params>");
		Element r = lop("lancarOrdensDeProducao", "<params nulop=\"1\" ignorarWarnings=\"S\"/>");
		// Two orders start, one per OP, numbered IDIPROC 1 and 2 in seqop order.
		assertEquals("2", r.getChild("ordensIniciadas").getChildText("quantidade"));
		// OP 2 has no chosen alternative, so the LEFT JOIN leaves its CODPRODMPALT null, and
		// linhas drops that column.
		assertEquals("[IDIPROC=1,STATUSPROC=A,SEQOP=1,CODPRODPA=100,QTDPRODUZIR=10,CODWCP=6,CODPARCTERC=7,CODPRODMPALT=201,"
				+ " IDIPROC=2,STATUSPROC=A,SEQOP=2,CODPRODPA=101,QTDPRODUZIR=10,CODWCP=5,CODPARCTERC=7]",
				linhas("SELECT P.IDIPROC, P.STATUSPROC, P.SEQOP, A.CODPRODPA, A.QTDPRODUZIR, W.CODWCP, T.CODPARCTERC, M.CODPRODMPALT FROM TPRIPROC P"
						+ " JOIN TPRIPA A ON A.IDIPROC = P.IDIPROC JOIN TPRWXIP W ON W.IDIPROC = P.IDIPROC JOIN TPRTXAT T ON T.IDIPROC = P.IDIPROC"
						+ " LEFT JOIN TPRIMPA M ON M.IDIPROC = P.IDIPROC ORDER BY P.IDIPROC").toString());
		// Each order's activity instance for activity 11 points, through IDEXECWFLOW and the
		// order's IDWFLOW, to an open task named ele_11 in the workflow engine's ACT_RU_TASK
		// table.
		assertEquals("[IDIPROC=1,IDEFX=11,NAME_=ele_11, IDIPROC=2,IDEFX=11,NAME_=ele_11]", linhas("SELECT I.IDIPROC, I.IDEFX, T.NAME_ FROM TPRIATV I"
				+ " JOIN TPRIPROC P ON P.IDIPROC = I.IDIPROC JOIN ACT_RU_TASK T ON T.ID_ = I.IDEXECWFLOW AND T.PROC_INST_ID_ = P.IDWFLOW ORDER BY I.IDIPROC").toString());
		// The two orders get two distinct lot numbers.
		assertEquals(2, linhas("SELECT DISTINCT NROLOTE FROM TPRIPA WHERE NROLOTE IS NOT NULL").size());
		// Launching removes the launch header.
		assertEquals(0, linhas("SELECT NULOP FROM TPRLOP").size());
	}

	/** B6, E1: two orders launched into work center 5 are in its queue; a reordered queue comes back in the new order. */
	@Test
	public void ordensLancadasEntramNaFilaDoCentro() throws Exception {
		// Also places activity 11 under allocation 1 and gives it a duration.
		seed("UPDATE TPRATV SET IDAWC = 1, TEMPOATIVIDADE = 10, UNTEMPO = 'M', TIPOTEMPO = 'Q' WHERE IDEFX = 11");
		for (int seqop = 1; seqop <= 2; seqop++) {
			// Both OPs go to work center 5, and partner 7 is set because a launch without the
			// third party is refused.
			lop("alterarAlocacaoWorkCenter", "<params nulop=\"1\" seqop=\"" + seqop + "\" idawc=\"1\" codwcp=\"5\"/>");
			lop("alterarTerceiroProcessoProdutivo", "<params nulop=\"1\" seqop=\"" + seqop + "\" idefx=\"12\" codparcterc=\"7\"/>");
		}
		lop("lancarOrdensDeProducao", "<params nulop=\"1\" ignorarWarnings=\"S\"/>");
		JsonArray fila = filaDoCentro5("buildFilaOperacaoWC", "");
		// The new queue is the one just read, with its first two entries swapped.
		JsonArray novaOrdem = new JsonArray();
		novaOrdem.add(fila.get(1));
		novaOrdem.add(fila.get(0));
		filaDoCentro5("salvarPrioridadeFilaWC", ", \"fila\": " + novaOrdem);
		// The queue first lists orders 1 then 2, and after the swap is saved it reads back 2 then
		// 1.
		assertEquals("1 2 -> 2 1", ordens(fila) + " -> " + ordens(filaDoCentro5("buildFilaOperacaoWC", "")));
	}

	private static JsonArray filaDoCentro5(String metodo, String resto) throws Exception {
		// resto is spliced in right after codwcp, so a non-empty one must begin with a comma. The
		// answer's text is parsed as JSON, and its fila array is returned.
		String r = ok(HostRunner.service("WorkCenterSP." + metodo, USUARIO, "{\"requestBody\": {\"codwcp\": 5" + resto + "}}")).getText();
		return JsonParser.parseString(r).getAsJsonObject().getAsJsonArray("fila");
	}

	private static String ordens(JsonArray fila) {
		List<String> l = new ArrayList<String>();
		// Collects the IDIPROC of each entry in queue order, joined by spaces.
		for (int i = 0; i < fila.size(); i++) {
			l.add(fila.get(i).getAsJsonObject().get("IDIPROC").getAsString());
		}
		return String.join(" ", l);
	}

	/** B6 error path: a zero lot is refused with the code's message and nothing is launched. */
	@Test
	public void lancarComLoteZero() throws Exception {
		// OP 2's lot becomes 0 while OP 1 keeps 10.
		lop("alterarAtributoProduto", "<params nulop=\"1\" seqop=\"2\" codprod=\"101\" atributo=\"TAMLOTE\" valor=\"0\"/>");
		assertEquals("N\u00e3o \u00e9 possivel lan\u00e7ar uma OP com tamanho de lote igual a zero. Verifique no Processo Produtivo 1 o Produto 101.",
				erro("lancarOrdensDeProducao", "<params nulop=\"1\" ignorarWarnings=\"S\"/>"));
		// The refusal stops the whole launch: not even OP 1, with its valid lot, becomes an order.
		assertEquals(0, linhas("SELECT IDIPROC FROM TPRIPROC").size());
	}

	/**
	 * B7: the two items of sales order 50 become a launch of two OPs linked to it; launched, the order is then fully
	 * served, also when sent after order 51, whose OP is still made.
	 */
	@Test
	public void lancarPeloItemDoPedido() throws Exception {
		// Sales order 50 (TIPMOV P) has two items marked for production: 15 of cake 100 and 4 of
		// product 101.
		seed("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV) VALUES (50, 1, 'P');\n"
				+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, GERAPRODUCAO) VALUES (50, 1, 100, 15, 'S');\n"
				+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, GERAPRODUCAO) VALUES (50, 2, 101, 4, 'S')");
		String pedido = "<params><planta>1</planta><itens><item NUNOTA=\"50\"/></itens></params>";
		// The call builds a new launch, numbered 2 because launch 1 from the setup still exists.
		assertEquals("2", lop("lancarOPPeloItemDoPedido", pedido).getChildText("nulop"));
		// Each item becomes its own OP, linked through NUNOTA and SEQNOTA, with the item quantity
		// as its lot.
		assertEquals("[SEQOP=1,NUNOTA=50,SEQNOTA=1,CODPRODPA=100,TAMLOTE=15, SEQOP=2,NUNOTA=50,SEQNOTA=2,CODPRODPA=101,TAMLOTE=4]",
				linhas("SELECT I.SEQOP, I.NUNOTA, I.SEQNOTA, P.CODPRODPA, P.TAMLOTE FROM TPRILOP I JOIN TPRPLOP P ON P.NULOP = I.NULOP AND P.SEQOP = I.SEQOP"
						+ " WHERE I.NULOP = 2 ORDER BY I.SEQOP").toString());
		lop("lancarOrdensDeProducao", "<params nulop=\"2\" ignorarWarnings=\"S\"/>");
		assertEquals("[NUNOTA=50,SEQNOTA=1,QTDPRODUZIR=15, NUNOTA=50,SEQNOTA=2,QTDPRODUZIR=4]",
				linhas("SELECT P.NUNOTA, P.SEQNOTA, A.QTDPRODUZIR FROM TPRIPROC P JOIN TPRIPA A ON A.IDIPROC = P.IDIPROC ORDER BY P.SEQNOTA").toString());
		// Asking again for order 50 is refused, as its items are now fully covered.
		assertEquals("Os itens do pedido [50] que possui necessidade de produ\u00e7\u00e3o j\u00e1 est\u00e3o completamente atendidos.", erro("lancarOPPeloItemDoPedido", pedido));
		seed("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV) VALUES (51, 1, 'P');\n"
				+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, GERAPRODUCAO) VALUES (51, 1, 100, 3, 'S')");
		// The replace puts an item for order 51 ahead of 50's; the fully served 50 no longer fails
		// the call, and only 51's item ends up linked in a launch.
		lop("lancarOPPeloItemDoPedido", pedido.replace("<item", "<item NUNOTA=\"51\"/><item"));
		assertEquals("[NUNOTA=51,SEQNOTA=1]", linhas("SELECT NUNOTA, SEQNOTA FROM TPRILOP WHERE NUNOTA IS NOT NULL").toString());
		// pedido holds "50" only as the order number, so this asks for order 99.
		assertEquals("Nenhum processo produtivo que permita v\u00ednculo com pedido de venda encontrado para o pedido [99].",
				erro("lancarOPPeloItemDoPedido", pedido.replace("50", "99")));
	}

	/** Process 2 makes the dough (150) that cake 100 takes 1 of per unit, as a sub-order the cake's order waits for. */
	private static void semearProdutoIntermediario(String tipoSubOP) throws Exception {
		// Process 2 makes dough 150 through activity 31, between elements 30 and 32, joined by
		// transitions 41 and 42, with a standard lot of 5. Cake 100 takes 1 dough per unit in
		// activity 11. TPRLPI makes 150 an intermediate of 100 with the given TIPOSUBOP and
		// AGUARDARSUBOP S.
		seed(String.join(";\n",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST) VALUES (150, 'MASSA', 'UN', 'N')",
				"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV, CODPLP, TIPONROLOTE) VALUES (2, 2, 1, 'MASSA', 1, 'AG')",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (30, 2, 3101)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (31, 2, 1101, 'SOVAR')",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (32, 2, 3201)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (41, 2, 5101)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (42, 2, 5101)",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (31, 2)",
				"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (41, 30, 31)",
				"INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (42, 31, 32)",
				"INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA, TAMLOTEPAD, QTDPRODMIN, MULTIDEAL) VALUES (2, 150, ' ', 5, 1, 1)",
				"INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, CODVOL, QTDMISTURA, TIPOQTD, TIPOUSOMP) VALUES (11, 2, 100, ' ', 150, 'UN', 1, 'V', 'N')",
				"INSERT INTO TPRLPI (IDPROC, CODPRODPA, CONTROLEPA, CODPRODPI, CONTROLEPI, TIPOPI, TIPONROLOTE, TIPOSUBOP, AGUARDARSUBOP) VALUES (1, 100, ' ', 150, ' ', 'O', 'L', '" + tipoSubOP + "', 'S')"));
		// Publishes process 2 after its rows exist, then opens launch 2 for the calling test to
		// fill.
		SementeProcessoPublicado.publicar(new BigDecimal(2));
		lop("getNovoLancamentoOP", "<params descricao=\"COM MASSA\" reutilizar=\"N\"/>");
	}

	/** B3: the cake brings in an OP for its dough with a dependency of 10; removing the dependency keeps both OPs. */
	@Test
	public void removerDependencia() throws Exception {
		semearProdutoIntermediario("I");
		// The cake brings in OP 2 for dough with lot 10 (1 per cake × 10 cakes) instead of the
		// dough's standard lot of 5, plus a dependency of 10.
		Element lanc = lop("inserirProduto", "<params nulop=\"2\" codplp=\"1\" codprod=\"100\" agruparEmUnicaOP=\"N\"><controle controle=\"\"/></params>").getChild("lancamento");
		assertEquals("1:100x10.0 2:150x10.0", produtos(lanc));
		assertEquals("[SEQOP=1,SEQOPPI=2,CODPRODPI=150,QTDPI=10]", linhas("SELECT SEQOP, SEQOPPI, CODPRODPI, QTDPI FROM TPRDLOP WHERE NULOP = 2").toString());
		// Only the dependency row goes; both OPs remain.
		lanc = lop("removerDependencia", "<params nulop=\"2\" seqop=\"1\" codprodpa=\"100\" seqoppi=\"2\" codprodpi=\"150\"/>").getChild("lancamento");
		assertEquals("1:100x10.0 2:150x10.0", produtos(lanc));
		assertEquals(0, linhas("SELECT SEQOP FROM TPRDLOP WHERE NULOP = 2").size());
	}

	/** B6 with a sub-order: the dough's order runs at once, the cake's waits for it (created, not started), 10 reserved. */
	@Test
	public void lancarComSubOrdem() throws Exception {
		semearProdutoIntermediario("I");
		lop("inserirProduto", "<params nulop=\"2\" codplp=\"1\" codprod=\"100\" agruparEmUnicaOP=\"N\"><controle controle=\"\"/></params>");
		lop("lancarOrdensDeProducao", "<params nulop=\"2\" ignorarWarnings=\"S\"/>");
		// With TIPOSUBOP I, the cake's order 1 is created as R with no workflow instance (W=0),
		// waiting for the dough's order 2, which starts as A with one.
		assertEquals("[IDIPROC=1,IDPROC=1,STATUSPROC=R,AGUARDARSUBOP=S,W=0, IDIPROC=2,IDPROC=2,STATUSPROC=A,AGUARDARSUBOP=N,W=1]",
				linhas("SELECT IDIPROC, IDPROC, STATUSPROC, AGUARDARSUBOP, CASE WHEN IDWFLOW IS NULL THEN 0 ELSE 1 END W FROM TPRIPROC ORDER BY IDIPROC").toString());
		assertEquals("[IDIPROCPA=1,IDIPROCPI=2,CODPRODPI=150,QTDDEP=10]", linhas("SELECT IDIPROCPA, IDIPROCPI, CODPRODPI, QTDDEP FROM TPRIDEP").toString());
	}

	/** B6 with an open sub-order: a running dough order with 30 free serves the cake's 10, so only the cake's order is launched. */
	@Test
	public void lancarUsandoSubOrdemEmAberto() throws Exception {
		semearProdutoIntermediario("E");
		// An open dough order, 900, with 30 to make.
		seed("INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (900, 2, 1, 'A');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (900, 150, ' ', 30)");
		lop("inserirProduto", "<params nulop=\"2\" codplp=\"1\" codprod=\"100\" agruparEmUnicaOP=\"N\"><controle controle=\"\"/></params>");
		// With TIPOSUBOP E the dough comes from order 900, so only the cake's order starts; it is
		// numbered 901 and depends on 900 for 10.
		assertEquals("1", lop("lancarOrdensDeProducao", "<params nulop=\"2\" ignorarWarnings=\"S\"/>").getChild("ordensIniciadas").getChildText("quantidade"));
		assertEquals("[IDIPROCPA=901,IDIPROCPI=900,CODPRODPI=150,QTDDEP=10]", linhas("SELECT IDIPROCPA, IDIPROCPI, CODPRODPI, QTDDEP FROM TPRIDEP").toString());
	}

	private static Element inserir(int codprod) throws Exception {
		// Adds a product to launch 1 at plant 1 as its own OP, with an empty control.
		return lop("inserirProduto", "<params nulop=\"1\" codplp=\"1\" codprod=\"" + codprod + "\" agruparEmUnicaOP=\"N\"><controle controle=\"\"/></params>");
	}

	private static Element lop(String metodo, String params) throws Exception {
		Element r = service("LancamentoOrdemProducaoSP." + metodo, params);
		// The status message is the assertion's failure text, so a refused call reports why it
		// failed.
		assertEquals(r.getChildText("statusMessage"), "1", r.getAttributeValue("status"));
		return r.getChild("responseBody");
	}

	private static String erro(String metodo, String params) throws Exception {
		Element r = service("LancamentoOrdemProducaoSP." + metodo, params);
		// Expects a refusal (status 0) and returns its message for comparison.
		assertEquals("0", r.getAttributeValue("status"));
		return r.getChildText("statusMessage");
	}

	/** Each row of the query as "COL=value,COL=value" (null columns left out). */
	private static List<String> linhas(String sql) throws Exception {
		List<String> linhas = new ArrayList<String>();
		// seed runs the query and answers result/row elements whose children are named after their
		// columns.
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder sb = new StringBuilder();
			for (Object col : ((Element) row).getChildren()) {
				// Columns are joined by commas without spaces, and List.toString then joins rows
				// with ", ", the form the assertions spell out.
				sb.append(sb.length() == 0 ? "" : ",").append(((Element) col).getName()).append('=').append(((Element) col).getText());
			}
			linhas.add(sb.toString());
		}
		return linhas;
	}

	private static String produtos(Element lancamento) {
		StringBuilder sb = new StringBuilder();
		for (Object p : lancamento.getChild("processos").getChildren("processo")) {
			for (Object pr : ((Element) p).getChild("produtos").getChildren("produto")) {
				// Renders each product as seqop:codprod x tamlote, by process and then product
				// order, with tamlote as the answer's text, for example 1:100x10.0.
				sb.append(((Element) p).getAttributeValue("seqop")).append(':').append(((Element) pr).getAttributeValue("codprod"))
						.append('x').append(((Element) pr).getAttributeValue("tamlote")).append(' ');
			}
		}
		return sb.toString().trim();
	}
}
