package br.com.meldaria.host;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;

import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;

/**
 * Base of the tests that run jobs the way the host runner does: each test gets a fresh in-memory database
 * (host, module and Activiti tables) and calls the runner's in-process entries.
 */
public abstract class HostTestSupport {
	private static final AtomicInteger bancos = new AtomicInteger();
	protected static final BigDecimal USUARIO = BigDecimal.ZERO;

	@Before
	public void abrirBanco() throws Exception {
		HostDatabase.init("jdbc:h2:mem:teste" + bancos.incrementAndGet() + "_" + System.nanoTime());
		ActivitiProcessEngine.getInstance();
	}

	/** Runs the SQL through /sql and fails the test when it does not succeed. */
	protected static Element seed(String sql) throws Exception {
		return ok(HostRunner.sql(sql));
	}

	/** Calls Service.method with the XML that goes inside &lt;requestBody&gt;; answers the whole response. */
	protected static Element service(String serviceName, String requestBody) throws Exception {
		return parse(HostRunner.service(serviceName, USUARIO, "<serviceRequest><requestBody>" + requestBody + "</requestBody></serviceRequest>"));
	}

	protected static Element crud(String entity, String action, Map<String, String> params, String records) throws Exception {
		return parse(HostRunner.crud(entity, action, USUARIO, params, records));
	}

	protected static Element form(String entity) throws Exception {
		return parse(HostRunner.form(entity));
	}

	/** The response's &lt;responseBody&gt;, after checking that its status is 1. */
	protected static Element ok(String response) throws Exception {
		Element r = parse(response);
		assertEquals(response, "1", r.getAttributeValue("status"));
		return r.getChild("responseBody");
	}

	protected static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}
}
