// Stand-in for the host's commercial core: identifies the stock lot of a product (company,
// product, location, control) whose dates ControleLoteHelper keeps.
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;

public class LoteInfoUtil {

	public static class EstoqueLoteInfo {
		private final BigDecimal codEmp;
		private final BigDecimal codProd;
		private final BigDecimal codLocal;
		private final String controle;

		/** A null location is location 0; the control is kept as stock rows keep it. */
		public EstoqueLoteInfo(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle) {
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal == null ? BigDecimal.ZERO : codLocal;
			this.controle = ComercialUtils.trimControleEstoque(controle);
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public String getControle() {
			return controle;
		}
	}
}
