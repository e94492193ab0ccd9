/*
 * Picks the demand calculator for the configured TipoDemanda and hands it the shared connection
 * and the date window that type uses. Goals get the master-plan dates, firm orders get the order
 * dates, and turnover projection gets only the plan start date.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoDemanda;

import java.sql.Timestamp;

public class CalculadorDemandaBuilder {
	
	private JdbcWrapper jdbc;
	private Timestamp dataInicioPedidos;
	private Timestamp dataFinalPedidos;
	private Timestamp dataInicioPlanoMestre;
	private Timestamp dataFinalPlanoMestre;
	
	public CalculadorDemandaBuilder(Timestamp dataInicioPedidos, Timestamp dataFinalPedidos, Timestamp dataInicioPlanoMestre, Timestamp dataFinalPlanoMestre, JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.dataInicioPedidos = dataInicioPedidos;
		this.dataFinalPedidos = dataFinalPedidos;
		this.dataInicioPlanoMestre = dataInicioPlanoMestre;
		this.dataFinalPlanoMestre = dataFinalPlanoMestre;
	}

	public CalculadorDemandaMPS buildCalculadorDemanda(ConfiguracaoMPS config) throws Exception {
		TipoDemanda tipoDemanda = config.getTipoDemanda();
		CalculadorDemandaMPS calculadorDemanda = null;
		// A TipoDemanda without a case here leaves the result null.
		switch (tipoDemanda) {
		case METAS:
			calculadorDemanda= new CalculadorDemandaMetas(config, dataInicioPlanoMestre, dataFinalPlanoMestre, jdbc);
		break;
		case PEDIDOS_FIRMES:
			calculadorDemanda= new CalculadorDemandaPedidosFirmes(config, dataInicioPedidos, dataFinalPedidos, jdbc);
			
		break;
		case PROJECAO_DE_GIRO:
			calculadorDemanda= new CalculadorDemandaProjecaoGiro(config, dataInicioPlanoMestre, jdbc);
			break;
		}
		
		return calculadorDemanda;
	}
}
