package br.com.meldaria.mgeprod.model.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Regras das ordens de produção: prioridades e campos calculados da tela de ordens.
 */
public class OrdemProducaoHelper {
	private static OrdemProducaoHelper instance;

	public static synchronized OrdemProducaoHelper getInstance() {
		if (instance == null) {
			instance = new OrdemProducaoHelper();
		}
		return instance;
	}

	/** Regrava a PRIORIDADE das ordens de &lt;ordens&gt;&lt;ordem INDEX IDIPROC/&gt;. */
	public void reordenarPrioridades(Element ordensElem) throws Exception {
		// issue 11
	}

	/** Campos calculados de cada ordem, por IDIPROC. */
	public Map<BigDecimal, ProducaoHelper.CamposCalculadosProducao> buildCamposCalculadosOP(List<BigDecimal> listOrdens) throws Exception {
		return new HashMap<BigDecimal, ProducaoHelper.CamposCalculadosProducao>(); // issue 8 (production orders)
	}
}
