// Stand-in for the host: looks an instance up by name in the entity dictionary
// (mgeprod-entities.xml and host-entities.xml on the classpath).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ControleUtils {

	private static final String[] DICIONARIOS = { "mgeprod-entities.xml", "host-entities.xml" };

	private static Set<String> entidades;

	/** The instance of that name, or null when the dictionary has no such entity. */
	public static InstanciaVO getInstanciaPorNome(String nome) throws Exception {
		return getEntidades().contains(nome) ? new InstanciaVO(nome) : null;
	}

	private static synchronized Set<String> getEntidades() throws Exception {
		if (entidades == null) {
			Set<String> nomes = new HashSet<String>();
			for (String arquivo : DICIONARIOS) {
				InputStream in = ControleUtils.class.getClassLoader().getResourceAsStream(arquivo);
				if (in == null) {
					continue;
				}
				try {
					Document doc = new SAXBuilder().build(in);
					for (Element entity : (List<Element>) doc.getRootElement().getChildren("entity")) {
						nomes.add(entity.getAttributeValue("name"));
					}
				} finally {
					in.close();
				}
			}
			entidades = nomes;
		}
		return entidades;
	}
}
