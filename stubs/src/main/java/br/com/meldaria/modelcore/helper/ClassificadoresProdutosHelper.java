// Stand-in for the host: product classifications. A classification tree is kept as structure
// nodes (entity NoEstrutura, table TSINOE: NUEST, NUNO, NUNOPAI, CHAVEREGISTRO); the product
// classifiers of a node are the CHAVEREGISTRO codes (TGFCLP.CODCLASSIF) of the node and of every
// node below it.
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.ComercialDB;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClassificadoresProdutosHelper {

	/** The connection of the current transaction is used, as jdbc gives it. */
	public ClassificadoresProdutosHelper(JdbcWrapper jdbc) {
	}

	/** Adds to codigos the classifier codes of node nuNo and of its descendants. */
	public void preencheCodigos(BigDecimal nuNo, Collection<BigDecimal> codigos) throws Exception {
		Deque<BigDecimal> pendentes = new ArrayDeque<BigDecimal>();
		Set<BigDecimal> vistos = new HashSet<BigDecimal>();
		pendentes.add(nuNo);
		while (!pendentes.isEmpty()) {
			BigDecimal no = pendentes.poll();
			if (!vistos.add(no)) {
				continue;
			}
			for (Map<String, Object> r : ComercialDB.rows("SELECT NUNO, CHAVEREGISTRO FROM TSINOE WHERE NUNO = ? OR NUNOPAI = ?", no, no)) {
				BigDecimal nuno = ComercialDB.big(r.get("NUNO"));
				if (nuno.compareTo(no) != 0) {
					pendentes.add(nuno);
				} else if (r.get("CHAVEREGISTRO") != null && !codigos.contains(ComercialDB.big(r.get("CHAVEREGISTRO")))) {
					codigos.add(ComercialDB.big(r.get("CHAVEREGISTRO")));
				}
			}
		}
	}
}
