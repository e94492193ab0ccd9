/*
 * Quality cycles and the sample register form are tested on a fresh database per test. semear
 * plants three process versions and an order on process 1. salvar posts several cycle records in
 * one save, and linhas reads columns back as a space-separated string, so a single assert can
 * check the whole table.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;

import java.util.Collections;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Quality screens: cycles saved on the process screen (CicloControleQualidadeListener) and the sample register form
 * (RegistroAmostrasDynaformHelper). Process code 2 has versions 1 (IDPROC 2) and 2 (IDPROC 3); process 1 has an order.
 */
public class CicloControleQualidadeListenerTest extends HostTestSupport {

	@Before
	public void semear() throws Exception {
		seed(String.join(";\n",
				"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (1, 1, 1)",
				"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (2, 2, 1)",
				"INSERT INTO TPRPRC (IDPROC, CODPRC, VERSAO) VALUES (3, 2, 2)",
				"INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (11, 2, 1101)",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC) VALUES (1000, 1)"));
	}

	/**
	 * All IDPROCs go into one records element and one request, so a refusal applies to the whole
	 * batch. The whole response is returned because callers read status or statusMessage.
	 */
	private static Element salvar(String... idprocs) throws Exception {
		StringBuilder sb = new StringBuilder("<records>");
		for (String idproc : idprocs) {
			sb.append("<record><IDPROC>").append(idproc).append("</IDPROC><DESCRICAO>CICLO</DESCRICAO></record>");
		}
		return crud("CicloControleQualidade", "save", Collections.<String, String>emptyMap(), sb.append("</records>").toString());
	}

	/**
	 * Only the column aliased V is read, so every query passed here must alias its column as V.
	 */
	private static String linhas(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object row : seed(sql).getChild("result").getChildren("row")) {
			sb.append(((Element) row).getChildText("V")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void cicloSoNaUltimaVersaoSemOrdens() throws Exception {
		// IDPROC 3 is the latest version of code 2 and has no orders. Both cycles are saved, and
		// process 3 alone gets DHALTER.
		assertEquals("1", salvar("3", "3").getAttributeValue("status"));
		assertEquals("3 3", linhas("SELECT IDPROC V FROM TPRCCQ"));
		assertEquals("3", linhas("SELECT IDPROC V FROM TPRPRC WHERE DHALTER IS NOT NULL"));
		// IDPROC 2 is version 1 of code 2, so it is not the latest.
		assertEquals("Esse tipo de ação só é permitida na última versão do processo.", salvar("2").getChildText("statusMessage"));
		// IDPROC 1 has order 1000, so this batch is refused.
		assertEquals("Não é permitido edição, pois já existem Ordens de Produção lançadas para este Processo Produtivo. Crie uma nova versão para realizar edição.",
				salvar("3", "1").getChildText("statusMessage"));
		// Still only the two earlier rows: the valid record for IDPROC 3 in the refused batch was
		// not kept either.
		assertEquals("3 3", linhas("SELECT IDPROC V FROM TPRCCQ"));
	}

	@Test
	public void formularioDoRegistroDeAmostrasSemFiltroPersonalizado() throws Exception {
		// The form is read from the responseBody's form element, and its toolBar attributes are
		// compared as strings.
		Element barra = form("RegistroAmostras").getChild("responseBody").getChild("form").getChild("toolBar");
		assertEquals("false", barra.getAttributeValue("usePersonalizedFilter"));
		assertEquals("true", barra.getAttributeValue("useDBNavAddButton"));
	}
}
