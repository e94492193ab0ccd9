/*
 * Each design entity is saved or removed through /crud over one seed of three processes. Every
 * check looks at the listener's effect on the database, not only at the response. reg builds a
 * record from name/value pairs. salvar requires status 1 and hands back the saved record, and
 * falha requires status 0 and hands back the message. estadoProcesso2 reduces version 2 to
 * "XMLBPMN/DHALTER-marker" so that each test can tell whether a save unpublished the version,
 * stamped it, or both. It starts as "<publicado/>/-".
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.host.HostTestSupport;

/** The save rules of the design records (job A13), each run by saving or removing its entity through /crud. */
public class ProcessoDesignListenersTest extends HostTestSupport {
	/**
	 * This message is shared by the saves aimed at version 1, IDPROC 1, which is not the latest
	 * version of code 1.
	 */
	private static final String ULTIMA_VERSAO = "Esse tipo de ação só é permitida na última versão do processo.";

	// process code 1: version 1 (IDPROC 1, activity 10) and the published version 2 (IDPROC 2: activity 20, lane 21,
	// transition 22 and PA 100); process 3 makes PI 201 and accepts one PA only
	@Before
	public void seedProcessos() throws Exception {
		// Transition 22 loops from activity 20 back to itself. Only version 2 has XMLBPMN set, and
		// no process has DHALTER.
		seed("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'MESA', 'UN');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (201, 'TAMPO', 'UN');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (202, 'PARAFUSO', 'UN');\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (1, 1, 1);\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, MULTIPA, XMLBPMN) VALUES (2, 1, 2, 'S', '<publicado/>');\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (3, 3, 1);\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (10, 1, 1101, 'Antiga');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (20, 2, 1101, 'Corte');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (21, 2, 4102, 'Linha');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (22, 2, 5101);\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (30, 3, 1101, 'Tampo');\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (10, 1);\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (20, 2);\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (30, 3);\n"
				+ "INSERT INTO TPRLND (IDEFX) VALUES (21);\n"
				+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (22, 20, 20);\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (2, 100, ' ');\n"
				+ "INSERT INTO TPRLPA (IDPROC, CODPRODPA, CONTROLEPA) VALUES (3, 201, ' ');\n");
	}

	/** A record of the given field/value pairs. */
	private static String reg(String... campos) {
		// campos must hold an even count: name, value, name, value. Values are not escaped, so
		// character references such as &#10; reach the server as XML.
		StringBuilder sb = new StringBuilder("<record>");
		for (int i = 0; i < campos.length; i += 2) {
			sb.append('<').append(campos[i]).append('>').append(campos[i + 1]).append("</").append(campos[i]).append('>');
		}
		return sb.append("</record>").toString();
	}

	/**
	 * The whole response, serialized, is the assertion message. The returned record exposes
	 * generated keys such as IDPROC and IDAWC.
	 */
	private static Element salvar(String entity, String record) throws Exception {
		Element r = crud(entity, "save", Collections.<String, String>emptyMap(), record);
		assertEquals(new org.jdom.output.XMLOutputter().outputString(r), "1", r.getAttributeValue("status"));
		return r.getChild("responseBody").getChild("record");
	}

	private static String falha(String entity, String action, String record) throws Exception {
		Element r = crud(entity, action, Collections.<String, String>emptyMap(), record);
		assertEquals("0", r.getAttributeValue("status"));
		return r.getChildText("statusMessage");
	}

	/** The first column of the first row, or null. */
	private static String valor(String sql) throws Exception {
		// Null when there is no row, or when the row has no columns.
		Element row = seed(sql).getChild("result").getChild("row");
		return row == null || row.getChildren().isEmpty() ? null : ((Element) row.getChildren().get(0)).getText();
	}

	/** Version 2 unpublished (XMLBPMN cleared) and stamped (DHALTER). */
	private static String estadoProcesso2() throws Exception {
		// NVL gives 'despublicado' once XMLBPMN is cleared. NVL2 gives 'alterado' once DHALTER is
		// set, and '-' otherwise.
		return valor("SELECT NVL(XMLBPMN, 'despublicado') || '/' || NVL2(DHALTER, 'alterado', '-') FROM TPRPRC WHERE IDPROC = 2");
	}

	@Test
	public void processoProdutivoRecusaCodigoRepetidoEDesmonteSemRelacionado() throws Exception {
		// Code 1 already belongs to IDPROC 1 and 2.
		assertEquals("Já existe um Processo Produtivo com o Código 1.", falha("ProcessoProdutivo", "save", reg("CODPRC", "1")));
		assertEquals("Informe o processo de produção relacionado ao processo de desmonte.",
				falha("ProcessoProdutivo", "save", reg("CODPRC", "8", "PROCDESMONTE", "S")));
		// For the new code 7, CODUSUCAD becomes USUARIO 0 and LOTECURINGA L1 is not kept, which
		// shows as '-'.
		String id = salvar("ProcessoProdutivo", reg("CODPRC", "7", "TIPONROLOTE", "A", "LOTECURINGA", "L1")).getChildText("IDPROC");
		assertEquals("0/-", valor("SELECT CODUSUCAD || '/' || NVL(LOTECURINGA, '-') FROM TPRPRC WHERE IDPROC = " + id));
	}

	@Test
	public void atividadeExigeRepositorioDaOperacaoEUltimaVersaoERemoveOperacoesEstoque() throws Exception {
		assertEquals("Informe o repositório da operação, pois o repositório de destino foi informado.",
				falha("Atividade", "save", reg("IDEFX", "20", "IDRPADEST", "5")));
		// Activity 10 belongs to IDPROC 1.
		assertEquals(ULTIMA_VERSAO, falha("Atividade", "save", reg("IDEFX", "10", "TEMPOATIVIDADE", "5")));
		// A stock operation on activity 20 must disappear with the activity. The removal stamps
		// version 2 but leaves it published.
		seed("INSERT INTO TPROEST (IDEFX, SEQOPER) VALUES (20, 1);");
		crud("Atividade", "remove", Collections.<String, String>emptyMap(), reg("IDEFX", "20"));
		assertEquals("0", valor("SELECT COUNT(*) FROM TPROEST"));
		assertEquals("<publicado/>/alterado", estadoProcesso2());
	}

	@Test
	public void elementoFluxoExigeDescricaoEDespublicaAoIncluir() throws Exception {
		assertEquals("O elemento deve possuir uma descrição.", falha("ElementoFluxo", "save", reg("IDEFX", "20", "DESCRICAO", "")));
		// The new element on IDPROC 2 unpublishes the version without stamping it.
		salvar("ElementoFluxo", reg("IDPROC", "2", "TIPO", "6101"));
		assertEquals("despublicado/-", estadoProcesso2());
	}

	@Test
	public void eventoDeTransferenciaParcialMarcaAAtividadeAnexada() throws Exception {
		// Saving event 23 attached to activity 20 sets PERMITEPARCIAL on that activity and both
		// unpublishes and stamps version 2.
		seed("INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (23, 2, 3310);");
		salvar("EventoFluxo", reg("IDEFX", "23", "IDEFXANEXADO", "20"));
		assertEquals("S", valor("SELECT PERMITEPARCIAL FROM TPRATV WHERE IDEFX = 20"));
		assertEquals("despublicado/alterado", estadoProcesso2());
	}

	@Test
	public void gatewaySoNaUltimaVersao() throws Exception {
		// Element 11 sits on IDPROC 1, so the save is refused and no gateway row is written.
		seed("INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (11, 1, 2101);");
		assertEquals(ULTIMA_VERSAO, falha("Gateway", "save", reg("IDEFX", "11")));
		assertEquals("0", valor("SELECT COUNT(*) FROM TPRGTW"));
	}

	@Test
	public void laneDespublica() throws Exception {
		// The lane save unpublishes version 2 without stamping it.
		salvar("Lane", reg("IDEFX", "21", "IDEFXPOOL", "9"));
		assertEquals("despublicado/-", estadoProcesso2());
	}

	@Test
	public void transicaoDeProcessoComOrdensCancelaAAlteracao() throws Exception {
		// An order on IDPROC 2 makes the transition save answer a client event instead of saving,
		// so EXPCONDICAO stays null. crud is used because the status is not asserted.
		seed("INSERT INTO TPRIPROC (IDIPROC, IDPROC) VALUES (1000, 2);");
		Element cancelada = crud("TransicaoFluxo", "save", Collections.<String, String>emptyMap(), reg("IDEFX", "22", "EXPCONDICAO", "x"));
		assertEquals("br.com.meldaria.prod.versionar.processo.produtivo", cancelada.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		assertNull(valor("SELECT EXPCONDICAO FROM TPRTFX"));
		seed("DELETE FROM TPRIPROC;");
		// With the order deleted, the same save passes and both unpublishes and stamps.
		salvar("TransicaoFluxo", reg("IDEFX", "22", "EXPCONDICAO", "x"));
		assertEquals("despublicado/alterado", estadoProcesso2());
	}

	@Test
	public void propriedadeElementoDespublica() throws Exception {
		salvar("PropriedadeElemento", reg("IDEFX", "20", "NOME", "NAME", "TIPO", "T", "TEXTVAL", "Corte"));
		assertEquals("despublicado/-", estadoProcesso2());
	}

	@Test
	public void formularioElementoAtualizaOProcesso() throws Exception {
		// The form link stamps version 2 and leaves it published, unlike the property save above.
		salvar("FormularioElemento", reg("IDEFX", "20", "IDFORM", "1"));
		assertEquals("<publicado/>/alterado", estadoProcesso2());
	}

	@Test
	public void formularioProcessoSoNaUltimaVersao() throws Exception {
		assertEquals(ULTIMA_VERSAO, falha("FormularioProcesso", "save", reg("IDPROC", "1", "IDFORM", "1")));
	}

	@Test
	public void filtroPorTransicaoDespublica() throws Exception {
		// The filter on transition 22 both unpublishes and stamps.
		salvar("FiltroPorTransicao", reg("IDEFX", "22", "SEQUENCIA", "1", "TIPOFILTRO", "PA", "CODPRODPA", "100"));
		assertEquals("despublicado/alterado", estadoProcesso2());
	}

	@Test
	public void listaMateriaisValidaEVinculaOPI() throws Exception {
		// PA and material are the same product, 100.
		assertEquals("Um produto não pode ser Matéria-prima dele mesmo. Produto(PA)=100, Matéria-prima=100", falha("ListaMateriaisAtividade", "save",
				reg("IDEFX", "20", "SEQMP", "1", "CODPRODPA", "100", "CODPRODMP", "100", "TIPOCONTROLEMP", "L", "CODVOL", "UN", "QTDMISTURA", "1")));
		assertEquals("A quantidade deve ser maior que zero.", falha("ListaMateriaisAtividade", "save",
				reg("IDEFX", "20", "SEQMP", "1", "CODPRODPA", "100", "CODPRODMP", "202", "TIPOCONTROLEMP", "L", "CODVOL", "UN", "QTDMISTURA", "0")));
		String mp = reg("IDEFX", "20", "SEQMP", "1", "CODPRODPA", "100", "CODPRODMP", "201", "TIPOCONTROLEMP", "L", "CODVOL", "UN", "QTDMISTURA", "2");
		// Material 201 is the PA of process 3, so the save links it in TPRLPI as an intermediate
		// product of PA 100 on IDPROC 2. The removal on the next lines drops that link.
		salvar("ListaMateriaisAtividade", mp);
		assertEquals("1", valor("SELECT COUNT(*) FROM TPRLPI WHERE IDPROC = 2 AND CODPRODPA = 100 AND CODPRODPI = 201"));
		crud("ListaMateriaisAtividade", "remove", Collections.<String, String>emptyMap(), mp);
		assertEquals("0", valor("SELECT COUNT(*) FROM TPRLPI"));
	}

	@Test
	public void listaSubprodutosRecusaSubprodutoRepetido() throws Exception {
		seed("INSERT INTO TPRLSP (IDEFX, SEQSP, CODPRODPA, CONTROLEPA, CODPRODSP, QTDMISTURA) VALUES (20, 1, 100, ' ', 202, 1);");
		assertTrue(falha("ListaSubprodutos", "save", reg("IDEFX", "20", "SEQSP", "2", "CODPRODPA", "100", "CODPRODSP", "202", "QTDMISTURA", "1"))
				.startsWith("O Subproduto já está vinculado na 'Lista de Subprodutos' do Produto (PA) '100 MESA"));
	}

	@Test
	public void materialAlternativoExigeConjuntoPositivo() throws Exception {
		assertEquals("Valor do conjunto deve ser maior que '0'.", falha("MaterialAlternativo", "save",
				reg("IDEFX", "20", "SEQMPA", "1", "CODPRODPA", "100", "CODPRODMP", "202", "CODPRODMPALT", "201", "CONJUNTO", "0", "QTDMISTURA", "1")));
	}

	@Test
	public void produtoAcabadoValidaLoteEMultiplosPAsELimpaListasAoRemover() throws Exception {
		// A standard lot of 5 is below the minimum production of 10.
		assertEquals("O tamanho de lote padrão não pode ser menor que a quantidade mínima de produção.", falha("ProdutoAcabado", "save",
				reg("IDPROC", "2", "CODPRODPA", "202", "CONTROLEPA", " ", "TAMLOTEPAD", "5", "QTDPRODMIN", "10")));
		// Process 3 already has PA 201 and no MULTIPA 'S', so PA 202 is refused.
		assertEquals("O Processo 3 está configurado para não aceitar múltiplos PAs.",
				falha("ProdutoAcabado", "save", reg("IDPROC", "3", "CODPRODPA", "202", "CONTROLEPA", " ")));
		// Removing PA 100 from IDPROC 2 also deletes its material line on activity 20.
		seed("INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CONTROLEPA, CODPRODMP, QTDMISTURA) VALUES (20, 1, 100, ' ', 202, 1);");
		crud("ProdutoAcabado", "remove", Collections.<String, String>emptyMap(), reg("IDPROC", "2", "CODPRODPA", "100", "CONTROLEPA", " "));
		assertEquals("0", valor("SELECT COUNT(*) FROM TPRLMP"));
	}

	@Test
	public void produtoIntermediarioDeDesmonteNaoSeAltera() throws Exception {
		// Process 2 is marked as disassembly after its intermediate link is planted, so the save
		// of that link is refused.
		seed("INSERT INTO TPRLPI (IDPROC, CODPRODPA, CONTROLEPA, CODPRODPI, CONTROLEPI) VALUES (2, 100, ' ', 201, ' ');\n"
				+ "UPDATE TPRPRC SET PROCDESMONTE = 'S' WHERE IDPROC = 2;");
		assertEquals("Não é permitido alterar produto intermediário de processo produtivo de desmonte.", falha("ProdutoIntermediarioProcesso", "save",
				reg("IDPROC", "2", "CODPRODPA", "100", "CONTROLEPA", " ", "CODPRODPI", "201", "CONTROLEPI", " ", "TIPOPI", "C")));
	}

	@Test
	public void eventoDePIRecusaPAComOrdensLancadas() throws Exception {
		// Event 25 has its TPREVT row, and order 1000 on IDPROC 2 already has PA 100, which blocks
		// the event's save.
		seed("INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (25, 2, 3314);\nINSERT INTO TPREVT (IDEFX) VALUES (25);\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC) VALUES (1000, 2);\nINSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA) VALUES (1000, 100, ' ');");
		assertEquals("Não é permitido edição, pois já existem Ordens de Produção lançadas para este Produto (PA). Crie uma nova versão para realizar edição.",
				falha("EventoProdutoIntermediario", "save", reg("IDEFX", "25", "CODPRODPA", "100", "CONTROLEPA", " ", "CODPRODPI", "201", "CONTROLEPI", " ")));
	}

	@Test
	public void tempoAtividadeNaoAceitaCategoriaECentroJuntos() throws Exception {
		assertEquals("Informe a categoria de centro de trabalho ou o centro de trabalho, não os dois.", falha("TempoAtividadePA", "save",
				reg("IDEFX", "20", "CODPRODPA", "100", "CONTROLEPA", " ", "CODCWC", "1", "CODWCP", "2")));
	}

	@Test
	public void terceiroDaAtividadePassaAsInstanciasEnquantoNaoHaDocumentos() throws Exception {
		seed("INSERT INTO TPRIPROC (IDIPROC, IDPROC) VALUES (1000, 2);\nINSERT INTO TPRTXAT (IDIPROC, IDEFX, CODPARCTERC) VALUES (1000, 20, 50);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (2000, 1000, 20);");
		// Changing the third party from 50 to 60 also reaches instance 2000 of activity 20.
		salvar("TerceiroAtividade", reg("IDIPROC", "1000", "IDEFX", "20", "CODPARCTERC", "60"));
		assertEquals("60", valor("SELECT CODPARCTERC FROM TPRIATV"));
		// A document of order 1000 for partner 60 blocks the next change to 70.
		seed("INSERT INTO TGFCAB (NUNOTA, IDIPROC, CODPARC) VALUES (1, 1000, 60);");
		assertEquals("Não é possível alterar parceiro, pois já existe(m) documento(s) gerado(s) para o parceiro nesta OP.",
				falha("TerceiroAtividade", "save", reg("IDIPROC", "1000", "IDEFX", "20", "CODPARCTERC", "70")));
	}

	@Test
	public void terceiroDoProcessoAceitaUmPreferencial() throws Exception {
		// Partner 50 is already preferential for PA 100 at IDEFX 0. A second preferential one is
		// refused, while a non-preferential one is saved, giving 2 rows.
		seed("INSERT INTO TPRTXPP (IDPROC, IDEFX, CODPRODPA, CODPARCTERC, PREFERENCIAL) VALUES (2, 0, 100, 50, 'S');");
		assertEquals("Já existe Parceiro preferencial para o Produto ou Produto por Atividade.", falha("TerceiroProcessoProdutivo", "save",
				reg("IDPROC", "2", "IDEFX", "0", "CODPRODPA", "100", "CODPARCTERC", "60", "PREFERENCIAL", "S")));
		salvar("TerceiroProcessoProdutivo", reg("IDPROC", "2", "IDEFX", "0", "CODPRODPA", "100", "CODPARCTERC", "60", "PREFERENCIAL", "N"));
		assertEquals("2", valor("SELECT COUNT(*) FROM TPRTXPP WHERE IDEFX = 0"));
	}

	@Test
	public void alocacaoDeCentroDeTrabalhoPelaCategoria() throws Exception {
		// Category 7 has no default work center, so allocation type P is refused. Type O with
		// center 5 is saved, and the row gets the category's description while CODWCP ends up
		// empty.
		seed("INSERT INTO TPRCWC (CODCWC, DESCRICAO) VALUES (7, 'PRENSAS');");
		assertEquals("A categoria PRENSAS não possui Centro de Trabalho Padrão.",
				falha("AlocacaoWorkCenterProcesso", "save", reg("IDPROC", "2", "TIPALOCACAO", "P", "CODCWC", "7")));
		String id = salvar("AlocacaoWorkCenterProcesso", reg("IDPROC", "2", "TIPALOCACAO", "O", "CODCWC", "7", "CODWCP", "5")).getChildText("IDAWC");
		assertEquals("PRENSAS/-", valor("SELECT DESCRICAO || '/' || NVL(TO_CHAR(CODWCP), '-') FROM TPRAWC WHERE IDAWC = " + id));
	}

	@Test
	public void executanteCandidatoSoNaUltimaVersao() throws Exception {
		// The executor on activity 10 of version 1 is refused. On activity 20 it stamps version 2
		// without unpublishing it.
		assertEquals(ULTIMA_VERSAO, falha("ExecutanteCandidato", "save", reg("IDEFX", "10", "TIPO", "U", "CODIGO", "1")));
		salvar("ExecutanteCandidato", reg("IDEFX", "20", "TIPO", "U", "CODIGO", "1"));
		assertEquals("<publicado/>/alterado", estadoProcesso2());
	}

	@Test
	public void recursosDaAtividadeValidamOFatorEAparamOControle() throws Exception {
		// MODCAPACIDADE F with a factor of 0 is refused.
		assertEquals("O Fator Capacidade do Recurso deve ser maior que zero.", falha("RecursosWorkCenterAtividade", "save",
				reg("IDEFX", "20", "SEQRWA", "1", "CODPRODPA", "100", "MODCAPACIDADE", "F", "FATORCAPACIDADE", "0")));
		// With MODCAPACIDADE Q, the factor 3 is not kept, and CONTROLEPA ' A ' is stored trimmed
		// to 'A'.
		salvar("RecursosWorkCenterAtividade", reg("IDEFX", "20", "SEQRWA", "1", "CODPRODPA", "100", "CONTROLEPA", " A ", "MODCAPACIDADE", "Q", "FATORCAPACIDADE", "3"));
		assertEquals("A/-", valor("SELECT CONTROLEPA || '/' || NVL(TO_CHAR(FATORCAPACIDADE), '-') FROM TPRRWA"));
		assertEquals("<publicado/>/alterado", estadoProcesso2());
	}

	@Test
	public void atributoDeSetupExigeListaChaveValor() throws Exception {
		// &#10; puts a newline in ITENSLISTA, so the list has two lines. The line 'B' without a
		// value is refused, and the next save with 'B=2' passes.
		assertTrue(falha("AtributoDeSetup", "save", reg("CODATS", "1", "TIPO", "L", "ITENSLISTA", "A=1&#10;B")).startsWith("Parâmetro \"Lista\""));
		salvar("AtributoDeSetup", reg("CODATS", "1", "TIPO", "L", "ITENSLISTA", "A=1&#10;B=2"));
	}

	@Test
	public void workCenterPorPAValidaAsCapacidades() throws Exception {
		// A minimum of 5 above a maximum of 3 is refused.
		assertEquals("A Capacidade Mínima não pode ser maior que a Capacidade Máxima.", falha("WorkCenterPorPA", "save",
				reg("CODWCP", "1", "CODPRODPA", "100", "QTDCAPACIDADEMIN", "5", "QTDCAPACIDADEMAX", "3", "QTDCAPACIDADEPAD", "4")));
	}

	@Test
	public void inicializacaoRepositorioAtualizaOProcesso() throws Exception {
		// Saving the repository initialization stamps version 2 and leaves it published.
		salvar("InicializacaoRepositorio", reg("IDEFX", "20", "SEQUENCIA", "1", "TIPO", "P", "CODPRODPA", "100"));
		assertEquals("<publicado/>/alterado", estadoProcesso2());
	}
}
