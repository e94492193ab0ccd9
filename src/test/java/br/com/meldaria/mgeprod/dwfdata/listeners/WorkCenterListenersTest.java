/*
 * Checks the save rules of WorkCenter, CategoriaWorkCenter, CapacidadeRecurso and
 * RecursoPorWorkCenter through the crud helper. Each assertion saves one record and compares the
 * result with "ok" or with the exact refusal message. Saves within a test build on each other:
 * later records send only some fields, and a repeated capacity is refused as a duplicate. Some
 * tests seed TPRWCP first or read TPRRWC afterwards to check what was stored.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.host.HostTestSupport;

import java.util.Collections;

import org.jdom.Element;
import org.junit.Test;

/** Save rules of work centers, their categories, resource capacities and resources (E2) through /crud. */
public class WorkCenterListenersTest extends HostTestSupport {

	/**
	 * Turns status 1 into "ok" and any other answer into its statusMessage, so both outcomes
	 * compare as one string.
	 */
	private static String salvar(String entity, String record) throws Exception {
		Element r = crud(entity, "save", Collections.<String, String>emptyMap(), "<record>" + record + "</record>");
		return "1".equals(r.getAttributeValue("status")) ? "ok" : r.getChildText("statusMessage");
	}

	@Test
	public void workCenterValidaSetupCleanupECapacidade() throws Exception {
		assertEquals("ok", salvar("WorkCenter", "<CODWCP>5</CODWCP><TIPOSETUP>F</TIPOSETUP><TEMPOSETUP>10</TEMPOSETUP><QTDCAPACIDADEMIN>1</QTDCAPACIDADEMIN><QTDCAPACIDADEMAX>10</QTDCAPACIDADEMAX><QTDCAPACIDADEPAD>5</QTDCAPACIDADEPAD>"));
		// Setup type F on a new center 6 without TEMPOSETUP is refused.
		assertEquals("Tempo Padrão de Setup inválido. Informe um valor maior que zero.", salvar("WorkCenter", "<CODWCP>6</CODWCP><TIPOSETUP>F</TIPOSETUP>"));
		// Center 5 saved with EXIGECLEANUP S but no cleanup time is refused.
		assertEquals("Tempo Padrão de Cleanup inválido. Informe um valor maior que zero.", salvar("WorkCenter", "<CODWCP>5</CODWCP><EXIGECLEANUP>S</EXIGECLEANUP>"));
		// The record carries only the default, so 12 is checked against the maximum of 10 from the
		// first save and refused; the next save sends 10, equal to the maximum, and passes.
		assertEquals("A Capacidade Padrão não pode ser maior que a Capacidade Máxima.", salvar("WorkCenter", "<CODWCP>5</CODWCP><QTDCAPACIDADEPAD>12</QTDCAPACIDADEPAD>"));
		assertEquals("ok", salvar("WorkCenter", "<CODWCP>5</CODWCP><QTDCAPACIDADEPAD>10</QTDCAPACIDADEPAD>"));
	}

	@Test
	public void categoriaExigeCentroPadraoDaCategoriaECapacidade() throws Exception {
		// Center 5 belongs to category 1 and center 6 to category 2, so only center 5 may be
		// category 1's default.
		seed("INSERT INTO TPRWCP (CODWCP, NOME, CODCWC) VALUES (5, 'SERRA', 1);\nINSERT INTO TPRWCP (CODWCP, NOME, CODCWC) VALUES (6, 'TORNO', 2)");
		assertEquals("ok", salvar("CategoriaWorkCenter", "<CODCWC>1</CODCWC><CODWCPPADRAO>5</CODWCPPADRAO>"));
		assertEquals("Centro de trabalho não pertence a está categoria.", salvar("CategoriaWorkCenter", "<CODCWC>1</CODCWC><CODWCPPADRAO>6</CODWCPPADRAO>"));
		// Category 2 with a minimum of 3 and no maximum is refused as minimum above maximum.
		assertEquals("A Capacidade Mínima não pode ser maior que a Capacidade Máxima.", salvar("CategoriaWorkCenter", "<CODCWC>2</CODCWC><QTDCAPACIDADEMIN>3</QTDCAPACIDADEMIN>"));
	}

	@Test
	public void capacidadeRecursoSemDuplicidade() throws Exception {
		// The values are consistent (min 1, default 2, max 4), so the first save passes and only
		// the duplicate check can refuse the second.
		String capacidade = "<CODCRE>7</CODCRE><CODWCP>5</CODWCP><QTDCAPACIDADEMIN>1</QTDCAPACIDADEMIN><QTDCAPACIDADEMAX>4</QTDCAPACIDADEMAX><QTDCAPACIDADEPAD>2</QTDCAPACIDADEPAD>";
		assertEquals("ok", salvar("CapacidadeRecurso", capacidade));
		// The message names each key field; product and control are empty, so only their labels
		// appear.
		assertEquals("Já existe uma Capacidade por Recurso com essa configuração. Categoria de Recurso 7, Produto, Centro de Trabalho 5, Controle.", salvar("CapacidadeRecurso", capacidade));
		// With no default sent, it is measured against the minimum of 1 and refused.
		assertEquals("A Capacidade Padrão não pode ser menor que a Capacidade Mínima.", salvar("CapacidadeRecurso", "<CODCRE>7</CODCRE><QTDCAPACIDADEMIN>1</QTDCAPACIDADEMIN><QTDCAPACIDADEMAX>4</QTDCAPACIDADEMAX>"));
	}

	@Test
	public void recursoPorWorkCenterFatorSoNoModoFator() throws Exception {
		// Mode F requires FATORCAPACIDADE above zero, so leaving it out is refused.
		assertEquals("O Fator Capacidade do Recurso deve ser maior que zero.", salvar("RecursoPorWorkCenter", "<CODWCP>5</CODWCP><CODCRE>7</CODCRE><MODCAPACIDADE>F</MODCAPACIDADE>"));
		assertEquals("ok", salvar("RecursoPorWorkCenter", "<CODWCP>5</CODWCP><CODCRE>7</CODCRE><MODCAPACIDADE>F</MODCAPACIDADE><FATORCAPACIDADE>2</FATORCAPACIDADE>"));
		// Mode Q passes without a factor, and the query below expects the first TPRRWC row to hold
		// no factor, although factor 2 was saved just before.
		assertEquals("ok", salvar("RecursoPorWorkCenter", "<CODWCP>5</CODWCP><CODCRE>7</CODCRE><MODCAPACIDADE>Q</MODCAPACIDADE>"));
		assertEquals(null, seed("SELECT FATORCAPACIDADE FROM TPRRWC").getChild("result").getChild("row").getChildText("FATORCAPACIDADE"));
	}
}
