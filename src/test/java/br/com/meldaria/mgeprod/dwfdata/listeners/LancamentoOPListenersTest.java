/*
 * Save rules for production-order launches and an order's finished products are tested through
 * /crud. salvar and crud return the whole response, so each test checks status or statusMessage
 * itself. linhas turns a query result into one "COLUMN=value" string per row, so a List's toString
 * can be compared against a whole table in one assertion. Each test seeds only what its listener
 * reads, on the fresh database the superclass opens.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** B8: the save rules of launches and of an order's finished products, through /crud. */
public class LancamentoOPListenersTest extends HostTestSupport {

	/**
	 * No status assertion here; the caller checks status or statusMessage.
	 */
	private static Element salvar(String entidade, String registros) throws Exception {
		return crud(entidade, "save", Collections.<String, String>emptyMap(), registros);
	}

	/**
	 * Columns keep their query order and are joined with commas. The list's toString then gives
	 * the "[a, b]" form the asserts use.
	 */
	private static List<String> linhas(String sql) throws Exception {
		List<String> linhas = new ArrayList<String>();
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			StringBuilder sb = new StringBuilder();
			for (Object col : ((Element) row).getChildren()) {
				sb.append(sb.length() == 0 ? "" : ",").append(((Element) col).getName()).append('=').append(((Element) col).getText());
			}
			linhas.add(sb.toString());
		}
		return linhas;
	}

	/** A new launch is stamped with its time (and user); its items without ORDEM get the next ones; a new serial passes, a repeated one not. */
	@Test
	public void lancamentoItensESeries() throws Exception {
		// Process 1 must exist because the items below refer to it by IDPROC.
		seed("INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (1, 1, 1)");
		assertEquals("1", salvar("LancamentoDeOP", "<record><DESCRICAO>SEMANA</DESCRICAO></record>").getAttributeValue("status"));
		// DHINC is reduced to 0 or 1 so that the assertion does not depend on the clock. CODUSU 0
		// is USUARIO.
		assertEquals("[NULOP=1,CODUSU=0,DHINC=1]", linhas("SELECT NULOP, CODUSU, CASE WHEN DHINC IS NULL THEN 0 ELSE 1 END DHINC FROM TPRLOP").toString());
		// The save status is not checked here; the next assert shows the result. The two items
		// without ORDEM get 1 and 2, and the third keeps its given 7.
		salvar("ItemDeLancamentoDeOP", "<records><record><NULOP>1</NULOP><IDPROC>1</IDPROC></record><record><NULOP>1</NULOP><IDPROC>1</IDPROC></record>"
				+ "<record><NULOP>1</NULOP><IDPROC>1</IDPROC><ORDEM>7</ORDEM></record></records>");
		assertEquals("[SEQOP=1,ORDEM=1, SEQOP=2,ORDEM=2, SEQOP=3,ORDEM=7]", linhas("SELECT SEQOP, ORDEM FROM TPRILOP ORDER BY SEQOP").toString());
		assertEquals("1", salvar("SerieLancamentoOP", "<record><NULOP>1</NULOP><SEQOP>1</SEQOP><CODPRODPA>100</CODPRODPA><SERIEPA>A1</SERIEPA></record>")
				.getAttributeValue("status"));
		assertEquals(1, linhas("SELECT SERIEPA FROM TPRSLOP").size());
		// The insert action forces a new record with the same key and serial A1, which is refused.
		// The count stays at 1.
		assertEquals("S\u00e9rie [A1] j\u00e1 cadastrado.", crud("SerieLancamentoOP", "insert", Collections.<String, String>emptyMap(),
				"<record><NULOP>1</NULOP><SEQOP>1</SEQOP><CODPRODPA>100</CODPRODPA><SERIEPA>A1</SERIEPA></record>").getChildText("statusMessage"));
		assertEquals(1, linhas("SELECT SERIEPA FROM TPRSLOP").size());
	}

	/** Removing the first of three chosen alternatives moves the others up. */
	@Test
	public void materiaPrimaAlternativaRenumera() throws Exception {
		StringBuilder sql = new StringBuilder();
		// Alternatives 201, 202 and 203 of material 200 get ORDEM 1, 2 and 3. Every row shares the
		// other key fields and QTDMISTURA 1.
		for (int i = 1; i <= 3; i++) {
			sql.append("INSERT INTO TPRMAL (NULOP, SEQOP, CODPRODPA, CONTROLEPA, CODPRODMP, CONTROLEMP, CODPRODMPALT, CONTROLEMPALT, QTDMISTURA, ORDEM) VALUES (1, 1, 100, ' ', 200, ' ', ")
					.append(200 + i).append(", ' ', 1, ").append(i).append(");\n");
		}
		seed(sql.toString());
		// The removed record is alternative 201, which has ORDEM 1. The single-space control
		// fields must match the seeded ' ' values.
		Element r = crud("MateriaPrimaAltLancamento", "remove", Collections.<String, String>emptyMap(), "<record><NULOP>1</NULOP><SEQOP>1</SEQOP><CODPRODPA>100</CODPRODPA>"
				+ "<CONTROLEPA> </CONTROLEPA><CODPRODMP>200</CODPRODMP><CONTROLEMP> </CONTROLEMP><CODPRODMPALT>201</CODPRODMPALT><CONTROLEMPALT> </CONTROLEMPALT></record>");
		assertEquals("1", r.getAttributeValue("status"));
		// The remaining alternatives move up by one: 202 goes from 2 to 1, and 203 goes from 3 to
		// 2.
		assertEquals("[CODPRODMPALT=202,ORDEM=1, CODPRODMPALT=203,ORDEM=2]", linhas("SELECT CODPRODMPALT, ORDEM FROM TPRMAL ORDER BY ORDEM").toString());
	}

	/**
	 * With zero stock for production on, a lot-controlled finished product of an order gets an empty stock row at the
	 * production note's location; without a production-note operation the save is refused.
	 */
	@Test
	public void produtoAcabadoAProduzirGeraEstoqueZero() throws Exception {
		// The zero-stock parameter is on, product 300 has control type L, and order 1000 belongs
		// to plant 1 of company 1. Activity 11 has no stock operation yet.
		seed(String.join(";\n",
				"INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('prod.gera.estoque.zero.producao', 'L', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST) VALUES (300, 'PAO', 'UN', 'L')",
				"INSERT INTO TPRPLP (CODPLP, NOME, CODEMP) VALUES (1, 'PLANTA', 1)",
				"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO, CODPLP) VALUES (1, 1, 1, 1)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'ASSAR')",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1)",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP) VALUES (1000, 1, 1)"));
		String pa = "<record><IDIPROC>1000</IDIPROC><CODPRODPA>300</CODPRODPA><CONTROLEPA> </CONTROLEPA><NROLOTE>L1</NROLOTE><QTDPRODUZIR>5</QTDPRODUZIR></record>";
		Element r = salvar("ProdutoAcabadoAProduzir", pa);
		// With no TPROEST row on the process's activity, the save is refused and no TPRIPA row is
		// written.
		assertEquals("N\u00e3o existe opera\u00e7\u00e3o de estoque que produza nota de proudu\u00e7\u00e3o no proceso CODPRC 1", r.getChildText("statusMessage"));
		assertEquals(0, linhas("SELECT IDIPROC FROM TPRIPA").size());

		// Operation 500 is added with model note 1 and a TPROEST row on activity 11 whose
		// CODLOCALORIG is 30.
		seed(String.join(";\n",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALEST) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'PRODUCAO', 'F', 'E')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV) VALUES (1, 0, 1, 500, TIMESTAMP '2024-01-01 00:00:00', 'F')",
				"INSERT INTO TPROEST (IDEFX, SEQOPER, ORDEM, QUANDO, TIPOITENS, TIPOMATERIAL, TIPOEXEC, CODTIPOPER, NUNOTAMODELO, CODLOCALORIG) VALUES (11, 1, 1, 'PA', 'PA', 'MP', 'P', 500, 1, 30)"));
		r = salvar("ProdutoAcabadoAProduzir", pa);
		assertEquals(r.getChildText("statusMessage"), "1", r.getAttributeValue("status"));
		// The company comes from the plant, the location 30 from the operation, and CONTROLE from
		// the lot L1. NVL lets a null ESTOQUE compare as 0.
		assertEquals("[CODEMP=1,CODPROD=300,CODLOCAL=30,CONTROLE=L1,ESTOQUE=0]", linhas("SELECT CODEMP, CODPROD, CODLOCAL, CONTROLE, NVL(ESTOQUE, 0) ESTOQUE FROM TGFEST").toString());
	}
}
