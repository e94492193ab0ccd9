/*
 * Drops from a listing result every record whose NUNOTA already appeared earlier, so only the
 * first row for each NUNOTA remains, in result order. For example, NUNOTA values 10, 12, 10 leave
 * only the first two rows.
 */
package br.com.meldaria.mgeprod.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RegistroOperacoesEstoqueCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		Set<BigDecimal> operacoesEstoque = new HashSet<>();

		Iterator<DynamicVO> iterator = result.iterator();
		DynamicVO operacaoEstoqueVO;

		while (iterator.hasNext()) {
			operacaoEstoqueVO = iterator.next();

			// Removal goes through the iterator, so the result collection must support it. Because
			// HashSet accepts null, only the first row with a null NUNOTA is kept.
			if (operacoesEstoque.contains(operacaoEstoqueVO.asBigDecimal("NUNOTA"))) {
				iterator.remove();
				continue;
			}

			operacoesEstoque.add(operacaoEstoqueVO.asBigDecimal("NUNOTA"));
		}
	}
}
