/*
 * Contract for demand calculators: calcular runs with a SQL filter template, and then the getters
 * return demand per product and control, and per period.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public interface CalculadorDemandaMPS {

	LinkedHashMap<ProdutoControle, BigDecimal> getDemandaPorProduto() throws Exception;

	HashMap<ProdutoControle, ArrayList<DemandaPorPeriodo>> getDemandaPorPeriodo() throws Exception;

	void calcular(StringBuffer filtroPA) throws Exception;

}
