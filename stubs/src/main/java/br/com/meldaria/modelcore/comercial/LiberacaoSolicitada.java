// Stand-in for the host's commercial core: a release (approval) a note needs before it may go on,
// e.g. an item leaving more stock than is available. Two requests for the same note, item and
// event are equal.
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Objects;

public class LiberacaoSolicitada {
	private final BigDecimal nuNota;
	private final BigDecimal sequencia;
	private final String evento;
	private final String observacao;

	public LiberacaoSolicitada(BigDecimal nuNota, BigDecimal sequencia, String evento, String observacao) {
		this.nuNota = nuNota;
		this.sequencia = sequencia;
		this.evento = evento;
		this.observacao = observacao;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public String getEvento() {
		return evento;
	}

	public String getObservacao() {
		return observacao;
	}

	public boolean equals(Object o) {
		if (!(o instanceof LiberacaoSolicitada)) {
			return false;
		}
		LiberacaoSolicitada l = (LiberacaoSolicitada) o;
		return Objects.equals(nuNota, l.nuNota) && Objects.equals(sequencia, l.sequencia) && Objects.equals(evento, l.evento);
	}

	public int hashCode() {
		return Objects.hash(nuNota, sequencia, evento);
	}
}
