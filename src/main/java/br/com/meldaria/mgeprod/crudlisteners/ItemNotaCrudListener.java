package br.com.meldaria.mgeprod.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class ItemNotaCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * A new converter is built for every record because it is configured from that item's own
	 * data.
	 */
	public void beforeLoadRecord(DynamicVO itemNotavo) throws Exception {
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();

		conversor.configurarPeloItemVO(itemNotavo);
		// Converte as quantidades e o valor unitário do item para a unidade configurada
		conversor.converteCamposVo(itemNotavo, new String[] { "QTDCONFERIDA", "QTDNEG" }, new String[] { "VLRUNIT" },
				false );
	}

}
