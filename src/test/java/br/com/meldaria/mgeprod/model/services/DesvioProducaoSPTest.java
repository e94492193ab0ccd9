/*
 * Checks the production-deviation service against a small bakery dataset. Planned quantities come
 * from formula rate × order quantity, consumed and produced ones from confirmed reports, and costs
 * from each product's cost row. Each test sends a config through chamar (service methods) or tela
 * (entity load screens), and linhas flattens the returned entities into '|'-joined rows, so one
 * assertion compares a whole result table.
 */
package br.com.meldaria.mgeprod.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostRunner;
import br.com.meldaria.host.HostTestSupport;

import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Production deviation (J1, J2): planned against reported materials, products and costs, through the runner. */
public class DesvioProducaoSPTest extends HostTestSupport {

	@Before
	public void semear() throws Exception {
		// PA 100 com farinha (2 kg por unidade) e ovos (3 por unidade); ordem 1000 de 10 (janeiro) e 1001 de 5 (maio)
		seed("INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (10, 'DOCES');\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD) VALUES (100, 'BOLO', 'UN', 10);\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, DECQTD, CODGRUPOPROD) VALUES (201, 'FARINHA', 'KG', 3, 20);\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, DECQTD, CODGRUPOPROD) VALUES (202, 'OVO', 'UN', 0, 20);\n"
				+ "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD) VALUES (203, 'ACUCAR', 'KG', 20);\n"
				+ "INSERT INTO TGFCUS (CODPROD, CODEMP, DTATUAL, CUSREP, CUSGER) VALUES (201, 1, DATE '2024-01-01', 2, 3);\n"
				+ "INSERT INTO TGFCUS (CODPROD, CODEMP, DTATUAL, CUSREP, CUSGER) VALUES (202, 1, DATE '2024-01-01', 0.5, 0.5);\n"
				+ "INSERT INTO TGFCUS (CODPROD, CODEMP, DTATUAL, CUSREP, CUSGER) VALUES (100, 1, DATE '2024-01-01', 20, 25);\n"
				+ "INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, DESCRABREV) VALUES (1, 1, 1, 'BOLO');\n"
				+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'ASSAR');\n"
				+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1);\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (11, 1, 100, 201, 2, 'V');\n"
				+ "INSERT INTO TPRLMP (IDEFX, SEQMP, CODPRODPA, CODPRODMP, QTDMISTURA, TIPOQTD) VALUES (11, 2, 100, 202, 3, 'V');\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC, DHINICIO) VALUES (1000, 1, 1, 'A', TIMESTAMP '2024-01-15 08:00:00');\n"
				+ "INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC, DHINICIO, DHTERMINO) VALUES (1001, 1, 1, 'F', TIMESTAMP '2024-04-10 08:00:00', TIMESTAMP '2024-05-20 17:00:00');\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1000, 100, ' ', 10);\n"
				+ "INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1001, 100, ' ', 5);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (2000, 1000, 11);\n"
				+ "INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (2001, 1001, 11);\n"
				// apontamentos confirmados: 8 bolos com 18 kg, 30 ovos e 1 kg de açúcar fora da fórmula; 5 bolos com 11 kg e 15 ovos
				+ "INSERT INTO TPRAPO (NUAPO, IDIATV, SITUACAO) VALUES (3000, 2000, 'C');\n"
				+ "INSERT INTO TPRAPO (NUAPO, IDIATV, SITUACAO) VALUES (3001, 2001, 'C');\n"
				+ "INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA) VALUES (3000, 1, 100, ' ', 8);\n"
				+ "INSERT INTO TPRAPA (NUAPO, SEQAPA, CODPRODPA, CONTROLEPA, QTDAPONTADA) VALUES (3001, 1, 100, ' ', 5);\n"
				+ "INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, QTD) VALUES (3000, 1, 201, ' ', 18);\n"
				+ "INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, QTD) VALUES (3000, 1, 202, ' ', 30);\n"
				+ "INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, QTD) VALUES (3000, 1, 203, ' ', 1);\n"
				+ "INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, QTD) VALUES (3001, 1, 201, ' ', 11);\n"
				+ "INSERT INTO TPRAMP (NUAPO, SEQAPA, CODPRODMP, CONTROLEMP, QTD) VALUES (3001, 1, 202, ' ', 15)");
	}

	/** The answer's rows, one a line, each as the values of the given fields joined by '|'. */
	private static String linhas(Element entities, String... campos) {
		StringBuilder sb = new StringBuilder();
		for (Object e : entities.getChildren()) {
			for (String c : campos) {
				// A newline follows the last field and '|' the others, and the final trim drops
				// the trailing newline. So an empty answer yields "", and a field whose element is
				// present but empty shows as nothing between bars, as sugar's PERCDESVIO does.
				sb.append(((Element) e).getChildText(c)).append(c == campos[campos.length - 1] ? "\n" : "|");
			}
		}
		return sb.toString().trim();
	}

	private static String chamar(String metodo, String config, String... campos) throws Exception {
		// config is a bare JSON fragment without braces, wrapped as requestBody.config and sent as
		// USUARIO; the answer passes through ok before its entities child is flattened.
		return linhas(ok(HostRunner.service("DesvioProducaoSP." + metodo, USUARIO, "{\"requestBody\": {\"config\": {" + config + "}}}")).getChild("entities"), campos);
	}

	private static String tela(String entity, String custo, String composicao, String... campos) throws Exception {
		// Loads the screen restricted to orders 1000–1002, passing TIPOCUSTO and COMPOSICAO as
		// load options.
		return linhas(crud(entity, "load", Map.of("where", "this.IDIPROC IN (1000, 1001, 1002)", "TIPOCUSTO", custo, "COMPOSICAO", composicao), null).getChild("responseBody"), campos);
	}

	@Test
	public void desvioDeMateriasPrimas() throws Exception {
		String[] campos = { "CODPRODMP", "QTDPREVISTA", "QTDCONSUMO", "QTDDESVIO", "PERCDESVIO", "CUSPREVISTO", "CUSREALIZADO", "CUSDESVIO" };
		// Flour is planned at 2×(10+5)=30 and 18+11=29 is consumed, giving -1 or -3.33%; at 2 per
		// kg that is 60, 58 and -2. Eggs are 3×15=45 both ways, at 0.5 each 22.5. In the January
		// call below, flour at 3 per kg gives 20 planned, 18 used, 60 and 54; sugar, with no cost
		// row, gets no percentage and cost 0, and eggs drop out for having no deviation.
		assertEquals("201|30|29|-1|-3.33|60|58|-2\n202|45|45|0|0|22.5|22.5|0", chamar("loadDesvioMP", "\"TELA_DESVIO\": \"DESVIOMP\", \"TIPO\": \"MP\"", campos));
		// janeiro, com as MPs fora da fórmula, só as com desvio, grupo das MPs e custo de reposição
		assertEquals("201|20|18|-2|-10|60|54|-6\n203|0|1|1||0|0|0", chamar("loadDesvioMP", "\"TELA_DESVIO\": \"DESVIOMP\", \"TIPO\": \"MP\", \"COMPOSICAO\": \"D\", "
				+ "\"APENAS_COM_DESVIO\": \"S\", \"DTINI\": \"01/01/2024\", \"DTFIM\": \"31/01/2024\", \"CODGRUPOPROD\": 20, \"TIPOCUSTO\": \"G\"", campos));
		// TIPO PA sums both materials per finished product: 30+45=75 planned and 29+45=74
		// consumed.
		assertEquals("100|75|74", chamar("loadDesvioMP", "\"TELA_DESVIO\": \"DESVIOMP\", \"TIPO\": \"PA\"", "CODPRODPA", "QTDPREVISTA", "QTDCONSUMO"));
		// An unknown order answers no entities, so the flattened text is empty.
		assertEquals("", chamar("loadDesvioMP", "\"TELA_DESVIO\": \"DESVIOMP\", \"TIPO\": \"MP\", \"IDIPROC\": 9999", campos));
	}

	@Test
	public void desvioDeProdutosAcabados() throws Exception {
		String[] campos = { "CODPRODPA", "QTDPREVISTA", "QTDPRODUZIDA", "QTDDESVIOPA", "PERCDESVIOPA", "CUSDESVIOPA", "CUSPREVISTO", "CUSREALIZADO", "CUSDESVIOMP" };
		// Product 100 is planned at 10+5=15 and reported at 8+5=13, giving -2 and -13.33%; at 20
		// each that is -40. Material costs are 60+22.5=82.5 planned and 58+22.5=80.5 used.
		assertEquals("100|15|13|-2|-13.33|-40|82.5|80.5|-2", chamar("loadDesvioPA", "", campos));
		// Order 1000 alone: -2 cakes at 25 give -50, and flour at 3 gives 20×3+30×0.5=75 planned
		// against 18×3+15=69 used.
		assertEquals("100|10|8|-2|-20|-50|75|69|-6", chamar("loadDesvioPA", "\"TIPO_DESVIO\": \"CONSUMO\", \"TIPOCUSTO\": \"G\", \"IDIPROC\": 1000, \"CODGRUPOPROD\": 10", campos));
	}

	@Test
	public void graficoPorPeriodo() throws Exception {
		// Order 1001 falls on its end 20/05 rather than its start 10/04, while 1000, which has no
		// end, falls on its start 15/01; in semesters both land in 1/2024.
		String[] esperado = { "D", "15/01/2024|1\n20/05/2024|1", "W", "03/2024|1\n21/2024|1", "M", "Jan/2024|1\nMay/2024|1", "B", "1/2024|1\n3/2024|1",
				"Q", "1/2024|1\n2/2024|1", "S", "1/2024|2" };
		for (int i = 0; i < esperado.length; i += 2) {
			assertEquals(esperado[i + 1], chamar("loadGraficoDesvio", "\"TELA_DESVIO\": \"DESVIOMP\", \"AGRUPAMENTO\": \"" + esperado[i] + "\"", "PERIODO", "QTDORDENS"));
		}
		// With no AGRUPAMENTO the rows come by month and only formula materials count. January is
		// 20+30=50 planned and 18+30=48 used, with flour at -2×2=-4; May is 25 against 26, at +2.
		assertEquals("Jan/2024|50|48|-4\nMay/2024|25|26|2", chamar("loadGraficoDesvio", "\"TELA_DESVIO\": \"DESVIOMP\"", "PERIODO", "QTDPREVISTA", "QTDCONSUMO", "CUSDESVIO"));
		// By quarter, the product deviation -2×20=-40 falls in quarter 1 alongside the material
		// -4.
		assertEquals("1/2024|-40|-4\n2/2024|0|2", chamar("loadGraficoDesvio", "\"VISAO_GERAL\": \"true\", \"AGRUPAMENTO\": \"Q\"", "PERIODO", "CUSDESVIOPA", "CUSDESVIOMP"));
		assertEquals("1/2024|30|29", chamar("loadGraficoDesvio", "\"TIPO\": \"MP\", \"AGRUPAMENTO\": \"S\", \"CODPRODMP\": 201", "PERIODO", "QTDPREVISTAMP", "QTDCONSUMO"));
	}

	@Test
	public void telasDeDesvioPorOrdem() throws Exception {
		// TIPOCUSTO R lê o custo gerencial; COMPOSICAO S só conta as MPs consumidas, N também as previstas e não consumidas (ordem 1002, sem apontamento)
		seed("INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (1002, 1, 'A');\nINSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (1002, 100, ' ', 1)");
		// Order 1002 has lot 1 and nothing reported: -1 cake at 25 is -25 and -100%, and under S
		// its unconsumed materials cost 0. Order 1001's flour, 10 planned and 11 used at 3, gives
		// 37.5 against 40.5.
		assertEquals("1000|10|8|-2|-50|-20|75|69|-6\n1001|5|5|0|0|0|37.5|40.5|3\n1002|1|0|-1|-25|-100|0|0|0",
				tela("DesvioProducaoPAOrdemProducaoPA", "R", "S", "IDIPROC", "QTDPREVISTA", "QTDPRODUZIDA", "QTDDESVIOPA", "CUSDESVIOPA", "PERCDESVIOPA", "CUSPREVISTO", "CUSREALIZADO", "CUSDESVIOMP"));
		// Under N, 1002's planned 2 kg of flour and 3 eggs count though never consumed: 5 units
		// and -(2×2+3×0.5)=-5.5. Order 1000 is -2 of 50, which is -4%.
		assertEquals("1000|50|48|-2|-4|-4\n1001|25|26|1|2|4\n1002|5|0|-5|-5.5|-100",
				tela("DesvioProducaoPAOrdemProducaoMP", "G", "N", "IDIPROC", "QTDPREVISTA", "QTDCONSUMO", "QTDDESVIO", "CUSDESVIO", "PERCDESVIO"));
	}
}
