/*
 * Checks the form definitions that the form helper returns for process entities by matching
 * fragments of the serialized form element. One test checks hidden navigation buttons, invisible
 * fields and relations, plus the Atividade field count. The other checks that FiltroPorTransicao
 * ignores its two control fields until the com.utiliza.controle parameter is seeded.
 */
package br.com.meldaria.mgeprod.model.dynaform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import br.com.meldaria.host.HostTestSupport;

/** The design forms (job A14) through /form. */
public class ProcessoProdutivoFormsTest extends HostTestSupport {

	/**
	 * Asserting status 1 first makes a failed call stop here, not later in a string match.
	 */
	private static String formulario(String entity) throws Exception {
		Element r = form(entity);
		assertEquals("1", r.getAttributeValue("status"));
		return new XMLOutputter().outputString(r.getChild("responseBody").getChild("form"));
	}

	@Test
	public void abasDoProcessoEscondemCamposEBotoes() throws Exception {
		assertTrue(formulario("ProdutoIntermediarioProcesso").contains("useDBNavAddButton=\"false\" useDBNavCopyButton=\"false\" useDBNavRemoveButton=\"false\""));
		assertTrue(formulario("ProdutoAcabado").contains("<invisibleFields><field>TPRMPA.USOMPA</field></invisibleFields>"));
		assertTrue(formulario("TempoAtividadePA").contains("usePersonalizedFilter=\"false\" useFormConfigger=\"false\" useDBNavAddButton=\"true\""));
		String terceiros = formulario("TerceiroProcessoProdutivo");
		assertTrue(terceiros, terceiros.contains("<field>TPRTXPP.CODPRODPA</field></invisibleFields>")
				&& terceiros.contains("<invisibleOneToManyRelations><field>ProdutoAcabado</field>"));
		// Expects exactly 23 field children under the invisibleFields of the Atividade form.
		assertEquals(23, form("Atividade").getChild("responseBody").getChild("form").getChild("invisibleFields").getChildren().size());
	}

	@Test
	public void filtroPorTransicaoIgnoraControlesSemOParametro() throws Exception {
		assertTrue(formulario("FiltroPorTransicao").contains("<ignoredFields><field>TPRFXT.CONTROLEPA</field><field>TPRFXT.CONTROLEMP</field></ignoredFields>"));
		// The second call sees the newly seeded parameter, so the ignored fields are not fixed by
		// the first call.
		seed("INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('com.utiliza.controle', 'L', 'S')");
		assertTrue(formulario("FiltroPorTransicao").contains("<ignoredFields />"));
	}
}
