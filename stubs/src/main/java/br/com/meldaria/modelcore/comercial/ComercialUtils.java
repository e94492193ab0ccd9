// Stand-in for the host's commercial core: small helpers on stock controls, operation types
// (TGFTOP, one row per CODTIPOPER and version DHALTER) and alternative units.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class ComercialUtils {

	/** Stock rows keep "no control" as a single blank: null or blank gives " ", anything else is trimmed. */
	public static String trimControleEstoque(String controle) {
		if (controle == null || controle.trim().isEmpty()) {
			return " ";
		}
		return controle.trim();
	}

	/** The latest version (greatest DHALTER) of the operation type; fails when there is none. */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		Object dhAlter = getDhAlterTipoOperacao(codTipOper);
		Collection<?> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = ?", new Object[] { codTipOper, dhAlter }));
		return (DynamicVO) tops.iterator().next();
	}

	/** DHALTER of the latest version of the operation type; fails when there is none. */
	static Object getDhAlterTipoOperacao(BigDecimal codTipOper) throws Exception {
		Map<String, Object> top = ComercialDB.row("SELECT MAX(DHALTER) AS DHALTER FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper);
		if (top == null || top.get("DHALTER") == null) {
			throw new Exception("Tipo de operação " + ComercialDB.str(codTipOper) + " não existe.");
		}
		return top.get("DHALTER");
	}

	/**
	 * qtdVolPadrao (in the product's standard unit) expressed in codVol. vlrUnitario is the unit
	 * price: no caller reads it back, so it is not converted here.
	 */
	public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal vlrUnitario, BigDecimal qtdVolPadrao) throws Exception {
		return new MontantesVolumeAlternativo(UnidadeProdutoUtils.converter(codProd, controle, codVol, qtdVolPadrao, false));
	}

	public static class MontantesVolumeAlternativo {
		private final BigDecimal vlrVolAlternativo;

		public MontantesVolumeAlternativo(BigDecimal vlrVolAlternativo) {
			this.vlrVolAlternativo = vlrVolAlternativo;
		}

		public BigDecimal getVlrVolAlternativo() {
			return vlrVolAlternativo;
		}
	}
}
