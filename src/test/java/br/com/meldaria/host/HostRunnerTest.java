/*
 * Checks that the XML generator service, called through HostRunner, turns a process seeded as SQL
 * rows into BPMN that the Activiti engine deploys. The shared helper seeds the rows, calls the
 * service, deploys the returned XML inside a transaction and asserts exactly one process
 * definition with key process_1. One test inspects the BPMN elements; the other then requests an
 * unseeded process and expects a status 0 answer naming its id.
 */
package br.com.meldaria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;

public class HostRunnerTest extends HostTestSupport {
	/**
	 * Activities 10 and 11 (type 1101) become userTasks ele_10 and ele_11, and element 12 (type
	 * 5101), linked 10 to 11 in TPRTFX, becomes sequenceFlow ele_12.
	 */
	private static final String PROCESSO = "INSERT INTO TPRPRC (IDPROC, DESCRABREV) VALUES (1, 'CORTE E MONTAGEM');\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (10, 1, 1101, 'Corte');\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO, DESCRICAO) VALUES (11, 1, 1101, 'Montagem');\n"
			+ "INSERT INTO TPREFX (IDEFX, IDPROC, TIPO) VALUES (12, 1, 5101);\n"
			+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (10, 1);\n"
			+ "INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (11, 1);\n"
			+ "INSERT INTO TPRTFX (IDEFX, IDEFXORIG, IDEFXDEST) VALUES (12, 10, 11);\n";

	/** gerarXML answers the BPMN; the engine deploys it into this test's own database. */
	private String gerarEPublicar() throws Exception {
		seed(PROCESSO);
		// Only the children of the service answer are serialized, so the BPMN text excludes the
		// wrapping element.
		String bpmn = new XMLOutputter().outputString(ok(HostRunner.service("GeradorXMLActivitiSP.gerarXML", USUARIO,
				"<serviceRequest><requestBody><params processId=\"1\"/></requestBody></serviceRequest>")).getChildren());
		HostDatabase.inTransaction(() -> ActivitiProcessEngine.getInstance()
				.deployProcess(new ByteArrayInputStream(bpmn.getBytes(StandardCharsets.UTF_8)), "process_1.bpmn20.xml"));
		Element defs = seed("SELECT KEY_ FROM ACT_RE_PROCDEF");
		assertEquals(1, defs.getChild("result").getChildren("row").size());
		assertEquals("process_1", defs.getChild("result").getChild("row").getChildText("KEY_"));
		return bpmn;
	}

	@Test
	public void gerarXMLAnswersBpmnWithActivitiesAndFlow() throws Exception {
		String bpmn = gerarEPublicar();
		assertTrue(bpmn, bpmn.contains("<process id=\"process_1\""));
		assertTrue(bpmn, bpmn.contains("<userTask id=\"ele_10\""));
		assertTrue(bpmn, bpmn.contains("<userTask id=\"ele_11\""));
		assertTrue(bpmn, bpmn.contains("<sequenceFlow id=\"ele_12\" sourceRef=\"ele_10\" targetRef=\"ele_11\""));
	}

	@Test
	public void engineFollowsEachNewDatabaseAndErrorsAnswerStatusZero() throws Exception {
		gerarEPublicar();
		// Process 99 has no seeded rows, so the service must answer an error rather than BPMN.
		Element r = service("GeradorXMLActivitiSP.gerarXML", "<params processId=\"99\"/>");
		assertEquals("0", r.getAttributeValue("status"));
		assertTrue(r.getChildText("statusMessage"), r.getChildText("statusMessage").contains("99"));
	}
}
