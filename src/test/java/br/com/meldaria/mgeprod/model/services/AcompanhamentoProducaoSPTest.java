/*
 * Runs the follow-up service AcompanhamentoProducaoSP end to end through the host's service
 * runner, reusing the seed, planning job and result helpers of PlanejamentoComprasProducaoSPTest.
 * Each test starts from a fresh seed plus two open flour orders and a plan made by planejar, so
 * plan 1 is in its first stage with requests 903 and 904. Calls go through chamar, which pins
 * numPlan to 1. Answers are checked as XML entities or as rows read back with linhas, which joins
 * rows with ';' and columns with '|'. Stage state is read through etapas after each stage move.
 */
package br.com.meldaria.mgeprod.model.services;

import static br.com.meldaria.mgeprod.model.services.PlanejamentoComprasProducaoSPTest.corpo;
import static br.com.meldaria.mgeprod.model.services.PlanejamentoComprasProducaoSPTest.erro;
import static br.com.meldaria.mgeprod.model.services.PlanejamentoComprasProducaoSPTest.linhas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.host.HostTestSupport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Follow-up of a plan (jobs G2 and G3), on the data of PlanejamentoComprasProducaoSPTest and a plan of 100
 * cakes (plan 1, lot 1, requests 903 and 904) made by the planning job; two open purchase orders of flour.
 */
public class AcompanhamentoProducaoSPTest extends HostTestSupport {

	/**
	 * Computed once when the class loads, in the dd/MM/yyyy form that the service takes for dates
	 * and returns in DTINI.
	 */
	static final String HOJE = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	static final String SP = "AcompanhamentoProducaoSP.";

	@Before
	public void semear() throws Exception {
		// The seed is one script of statements joined by ";\n". Order 800 leaves 80 - 30 = 50 of
		// item 201 open and order 801 leaves 50 - 0 = 50, the balances buscaPedidosInsumoProducao
		// must show.
		seed(PlanejamentoComprasProducaoSPTest.seedSql() + ";\n" + String.join(";\n",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, CODPARC, STATUSNOTA, DTNEG) VALUES (800, 1, 700, TIMESTAMP '2024-01-01 00:00:00', 'O', 50, 'L', DATE '2024-01-01')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (800, 1, 201, 80, 30, 'S')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, CODPARC, STATUSNOTA, DTNEG) VALUES (801, 1, 700, TIMESTAMP '2024-01-01 00:00:00', 'O', 60, 'L', DATE '2024-01-01')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (801, 1, 201, 50, 0, 'S')"));
		// Planning runs after the seed because it works on the products and stock just inserted,
		// and it leaves plan 1 with its first stage open.
		PlanejamentoComprasProducaoSPTest.planejar("100", "100");
	}

	static Element chamar(String metodo, String params) throws Exception {
		// Callers pass raw attribute text such as codEmp="1", or an empty string. The result is a
		// self-closing params element, so a call that needs child elements goes through service
		// directly.
		return service(SP + metodo, "<params numPlan=\"1\" " + params + "/>");
	}

	static List<Element> entidades(Element resposta) {
		// Returns the entity elements in answer order; tests that don't rely on that order sort
		// the joined text with ordenar.
		return corpo(resposta).getChild("entities").getChildren();
	}

	static String etapas() throws Exception {
		return linhas("SELECT ETAPA, CASE WHEN DTINI IS NULL THEN '-' ELSE 'I' END || CASE WHEN DTFIM IS NULL THEN '-' ELSE 'F' END, NVL(NUNOTA, 0) FROM TGFEPL ORDER BY ETAPA");
	}

	@Test
	public void buscaPlanejamentosListaOsPlanosAbertosComEtapaEFaltas() throws Exception {
		List<Element> planos = entidades(chamar("buscaPlanejamentos", "codEmp=\"1\" grupoProd=\"10\" mostrarConcluidos=\"false\""));
		assertEquals(1, planos.size());
		Element p = planos.get(0);
		// faltam farinha e ovos (insumos) e a caixa (embalagem)
		assertEquals("1|BOLO|UNIDADE|1|PES|2|1|2", String.join("|", p.getChildText("NUMPLAN"), p.getChildText("DESCRPROD"), p.getChildText("DESCRVOL"), p.getChildText("ETAPA"),
				p.getChildText("ABRVETAPA"), p.getChildText("INSUMOS"), p.getChildText("EMBALAGENS"), p.getChildText("INSUMOSCQL")));
	}

	@Test
	public void buscaEtapasPlanejamentosListaAsEtapasComPrazos() throws Exception {
		List<Element> etapas = entidades(chamar("buscaEtapasPlanejamentos", ""));
		// The plan has four stages; the third is PRD with a term of 6, and planning opened the
		// first one today.
		assertEquals(4, etapas.size());
		Element prd = etapas.get(2);
		assertEquals("PRD|6|" + HOJE, prd.getChildText("ABRVETAPA") + "|" + prd.getChildText("PRAZO") + "|" + etapas.get(0).getChildText("DTINI"));
		// Calls service directly because chamar would always send plan 1.
		assertEquals("Planejamento: 99 não encontrado", erro(service(SP + "buscaEtapasPlanejamentos", "<params numPlan=\"99\"/>")));
	}

	@Test
	public void finalizarEReabrirEtapaMovemAEtapaAtual() throws Exception {
		// A closing date one day in the future is refused with its own message.
		assertEquals("Data de fechamento não pode ser maior que a data atual",
				erro(chamar("finalizarEtapa", "dtFechamento=\"" + LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "\"")));
		assertEquals("Etapa atual é a primeira etapa do planejamento.", erro(chamar("reabrirEtapa", "")));

		// Closing today succeeds with no info element. The next stage opens, with no note yet.
		assertNull(corpo(chamar("finalizarEtapa", "dtFechamento=\"" + HOJE + "\"")).getChild("info"));
		assertEquals("1|IF|0;2|I-|0;3|--|0;4|--|0", etapas());
		// a etapa anterior à primeira que gera produção só avança gerando a produção
		assertEquals("Etapa anterior à primeira etapa que gera produção não pode ser fechada!", erro(chamar("finalizarEtapa", "dtFechamento=\"" + HOJE + "\"")));

		// Reopening clears stage 1's end date and stage 2's start date, back to the state right
		// after planning.
		corpo(chamar("reabrirEtapa", ""));
		assertEquals("1|I-|0;2|--|0;3|--|0;4|--|0", etapas());
	}

	@Test
	public void concluirPlanejamentoTiraOPlanoDosAbertos() throws Exception {
		corpo(chamar("concluirPlanejamento", ""));
		// Concluding only flags the plan; the row stays, so it shows up again once
		// mostrarConcluidos is true.
		assertEquals("S", linhas("SELECT CONCLUIDO FROM TGFPLP"));
		assertEquals(0, entidades(chamar("buscaPlanejamentos", "codEmp=\"1\" codProd=\"100\" mostrarConcluidos=\"false\"")).size());
		assertEquals("S", entidades(chamar("buscaPlanejamentos", "codEmp=\"1\" codProd=\"100\" mostrarConcluidos=\"true\"")).get(0).getChildText("CONCLUIDO"));
	}

	@Test
	public void cancelarPlanejamentoApagaPlanoRequisicoesENumeracao() throws Exception {
		corpo(chamar("cancelarPlanejamento", ""));
		// NUNOTA > 902 counts only the request notes made by planning, and ULTCOD 0 shows that
		// their numbering was given back too.
		assertEquals("0|0|0|0|0", linhas("SELECT (SELECT COUNT(*) FROM TGFPLP), (SELECT COUNT(*) FROM TGFEPL), (SELECT COUNT(*) FROM TGFLPP), "
				+ "(SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA > 902), (SELECT ULTCOD FROM TGFNUM) FROM DUAL"));
	}

	@Test
	public void cancelarPlanejamentoRecusaRequisicaoFaturadaOuPlanoAvancado() throws Exception {
		// A link from note 950 to item 1 of request 903 marks that request as invoiced, which must
		// block the cancel.
		seed("INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (950, 1, 903, 1, 10)");
		assertEquals("Requisição de insumo(s): 903 já foi faturada.", erro(chamar("cancelarPlanejamento", "")));
		// Nothing was removed: there is still one plan, three request links and the numbering at
		// 1.
		assertEquals("1|3|1", linhas("SELECT (SELECT COUNT(*) FROM TGFPLP), (SELECT COUNT(*) FROM TGFLPP), (SELECT ULTCOD FROM TGFNUM) FROM DUAL"));

		// Once stage 1 is closed the plan is no longer in its first stage, so the cancel is
		// refused for that reason.
		corpo(chamar("finalizarEtapa", "dtFechamento=\"" + HOJE + "\""));
		assertEquals("Planejamento precisa estar na primeira etapa", erro(chamar("cancelarPlanejamento", "")));
	}

	@Test
	public void salvarAcompanhamentoRefazAsRequisicoesComANovaQuantidade() throws Exception {
		// Goes through service directly because the observation is a child element, which chamar
		// can't build.
		corpo(service(SP + "salvarAcompanhamento", "<params numPlan=\"1\" qtdProd=\"150\"><observacao>urgente</observacao></params>"));
		// The new quantity replaces QTDPROD, and a line naming the previous quantity and the user
		// is appended to the observation.
		assertEquals("150|urgente\nQtde. Alterada - Qtde. Anterior:  50.0 | Usuário: 0 - SUP", linhas("SELECT QTDPROD, OBSERVACAO FROM TGFPLP"));
		// the requests are made anew under new numbers
		assertEquals("201|300|906;202|450|905;203|150|905", linhas("SELECT L.CODMP, I.QTDNEG, L.NUNOTA FROM TGFLPP L JOIN TGFITE I ON I.NUNOTA = L.NUNOTA AND I.SEQUENCIA = L.SEQUENCIA ORDER BY L.CODMP"));
		// A quantity of zero is refused with its own message.
		assertEquals("A quantidade do planejamento não pode ser zero.", erro(chamar("salvarAcompanhamento", "qtdProd=\"0\"")));
	}

	@Test
	public void gerarProducoesCriaANotaDeProducaoDaEtapa() throws Exception {
		String gerar = "codEmp=\"1\" dtFaturDtNegNota=\"" + HOJE + "\" dtValidade=\"31/01/2030\"";
		// At stage 1 the next stage is not the start of production, so generation is refused until
		// stage 1 is closed.
		assertEquals("A próxima etapa deve ser o início da produção.", erro(chamar("gerarProducoes", gerar)));

		corpo(chamar("finalizarEtapa", "dtFechamento=\"" + HOJE + "\""));
		corpo(chamar("gerarProducoes", gerar));
		String nota = linhas("SELECT NUNOTA FROM TGFCAB WHERE TIPMOV = 'F'");
		// Generation closes stage 2 and opens stage 3, with the production note on it.
		assertEquals("1|IF|0;2|IF|0;3|I-|" + nota + ";4|--|0", etapas());
		// The dtValidade sent as 31/01/2030 is stored as the plan's DTVAL.
		assertEquals("2030-01-31 00:00:00", linhas("SELECT DTVAL FROM TGFPLP"));
		// o bolo com o lote do plano, e os materiais ligados a ele
		assertEquals("1|100|100|V|1;2|201|200|M| ;3|202|300|M| ;4|203|100|M| ", linhas("SELECT SEQUENCIA, CODPROD, QTDNEG, USOPROD, CONTROLE FROM TGFITE WHERE NUNOTA = " + nota + " ORDER BY SEQUENCIA"));
		// Material items 2 to 4 are tied to item 1, the cake, through TGFVAR.
		assertEquals("2|1;3|1;4|1", linhas("SELECT SEQUENCIA, SEQUENCIAORIG FROM TGFVAR WHERE NUNOTA = " + nota + " ORDER BY SEQUENCIA"));

		// Once production has started, the plan's quantity is frozen and the material query for it
		// is refused.
		assertEquals("Produção já iniciada não pode ter quantidade alterada", erro(chamar("salvarAcompanhamento", "qtdProd=\"120\"")));
		assertEquals("Etapa atual deve ser antes da primeira a gerar produção", erro(chamar("buscaInsumos", "codProd=\"100\" codEmp=\"1\" qtdProd=\"100\"")));
	}

	@Test
	public void cancelarProducaoDesfazANotaEVoltaAEtapa() throws Exception {
		// With no production yet, the cancel answers a message rather than an error.
		assertEquals("Nenhuma produção encontrada para ser cancelada.", corpo(chamar("cancelarProducao", "")).getChildText("msg"));

		corpo(chamar("finalizarEtapa", "dtFechamento=\"" + HOJE + "\""));
		corpo(chamar("gerarProducoes", "codEmp=\"1\" dtFaturDtNegNota=\"" + HOJE + "\" dtValidade=\"31/01/2030\""));
		assertNull(corpo(chamar("cancelarProducao", "")).getChild("msg"));
		// Cancelling moves stage 3 back to not started, reopens stage 2, and removes the note and
		// its material links.
		assertEquals("1|IF|0;2|I-|0;3|--|0;4|--|0", etapas());
		assertEquals("0|0", linhas("SELECT (SELECT COUNT(*) FROM TGFCAB WHERE TIPMOV = 'F'), (SELECT COUNT(*) FROM TGFVAR) FROM DUAL"));
	}

	@Test
	public void buscaInsumosListaOsMateriaisComEstoqueEFalta() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Element e : entidades(chamar("buscaInsumos", "codProd=\"100\" codEmp=\"1\" qtdProd=\"100\""))) {
			sb.append(e.getChildText("CODPROD")).append('|').append(e.getChildText("QTD")).append('|').append(e.getChildText("ESTOQUE")).append('|').append(e.getChildText("FALTA")).append(';');
		}
		// FALTA is QTD minus ESTOQUE: 200 - 100 = 100, 300 - 10 = 290 and 100 - 0 = 100.
		assertEquals("201|200|100|100;202|300|10|290;203|100|0|100;", ordenar(sb.toString()));
	}

	@Test
	public void buscaPedidosInsumoProducaoListaOsPedidosComSaldo() throws Exception {
		StringBuilder sb = new StringBuilder();
		// This call needs no plan, so the params carry only the material code.
		for (Element e : entidades(service(SP + "buscaPedidosInsumoProducao", "<params codMp=\"201\"/>"))) {
			sb.append(e.getChildText("NUNOTA")).append('|').append(e.getChildText("NOMEPARC")).append('|').append(e.getChildText("SALDO")).append(';');
		}
		assertEquals("800|MOINHO|50;801|ATACADO|50;", ordenar(sb.toString()));
	}

	static String ordenar(String itens) {
		// split drops the empty piece after the last ';', so only real items are sorted. The ';'
		// is added back at the end so the result can match the expected text.
		String[] partes = itens.split(";");
		java.util.Arrays.sort(partes);
		return String.join(";", partes) + ";";
	}
}
