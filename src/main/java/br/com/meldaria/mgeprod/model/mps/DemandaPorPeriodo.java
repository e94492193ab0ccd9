package br.com.meldaria.mgeprod.model.mps;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Demanda de um produto em um período (início e fim) da projeção de giro.
 */
public class DemandaPorPeriodo {
	private Timestamp inicio;
	private Timestamp fim;
	private BigDecimal demanda;

	public DemandaPorPeriodo(Timestamp inicio, Timestamp fim, BigDecimal demanda) {
		this.inicio = inicio;
		this.fim = fim;
		this.demanda = demanda;
	}

	public Timestamp getInicio() {
		return inicio;
	}

	public Timestamp getFim() {
		return fim;
	}

	public BigDecimal getDemanda() {
		return demanda;
	}
}
