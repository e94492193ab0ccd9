// Stand-in for the host's commercial core: the finance of a note (instalments in the finance
// tables). Finance is left out: the stand-in keeps no instalments, so a note's finance always
// checks out and nothing is written.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

public class CentralFinanceiro {
	private DynamicVO cabVO;

	/** The note header as it is now and as it was before the change. */
	public void inicializaNota(DynamicVO cabVO, DynamicVO cabVOAnterior) throws Exception {
		this.cabVO = cabVO;
	}

	/** Checks the note's finance against its header; with no finance kept, there is nothing to adjust. */
	public void checarFinanceiro() throws Exception {
		if (cabVO == null) {
			throw new IllegalStateException("Nota não inicializada.");
		}
	}
}
