// Stand-in for the host's commercial core: converts a note item's quantities and unit values
// between the product's standard unit (how TGFITE keeps them) and the unit the item names
// (CODVOL), through UnidadeProdutoUtils (TGFVOA).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.MathContext;

public class ConversorUnidadeProduto {
	private BigDecimal codProd;
	private String codVol;
	private String controle;

	/** qtd given in codVol, in the product's standard unit. */
	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtd) throws Exception {
		return UnidadeProdutoUtils.converter(codProd, controle, codVol, qtd, true);
	}

	/** Takes the product, unit and control from the item. */
	public void configurarPeloItemVO(DynamicVO itemVO) throws Exception {
		this.codProd = itemVO.asBigDecimal("CODPROD");
		this.codVol = itemVO.asString("CODVOL");
		this.controle = itemVO.asString("CONTROLE");
	}

	/**
	 * Converts the quantity fields and the unit-value fields of vo: to the standard unit when
	 * paraPadrao, else from the standard unit to the configured one. Null fields stay null.
	 */
	public void converteCamposVo(DynamicVO vo, String[] camposQtd, String[] camposVlr, boolean paraPadrao) throws Exception {
		// standard units in one configured unit
		BigDecimal fator = UnidadeProdutoUtils.converter(codProd, controle, codVol, BigDecimal.ONE, true);
		if (fator == null || fator.compareTo(BigDecimal.ONE) == 0) {
			return;
		}
		for (String campo : camposQtd) {
			BigDecimal v = vo.asBigDecimal(campo);
			if (v != null) {
				vo.setProperty(campo, UnidadeProdutoUtils.converter(codProd, controle, codVol, v, paraPadrao));
			}
		}
		for (String campo : camposVlr) {
			BigDecimal v = vo.asBigDecimal(campo);
			if (v != null) {
				vo.setProperty(campo, paraPadrao ? v.divide(fator, MathContext.DECIMAL64) : v.multiply(fator));
			}
		}
	}
}
