// Stand-in for the host's commercial core: unit conversion of products. A product keeps its
// quantities in its own unit (TGFPRO.CODVOL); each alternative unit is a TGFVOA row (CODPROD,
// CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE): with 'M' one alternative unit holds QUANTIDADE
// standard units, with 'D' one standard unit holds QUANTIDADE alternative units. A row for the
// item's control wins over the one with the blank control ' '. Leaves out packaging and rounding
// rules.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import javax.ejb.FinderException;

public class UnidadeProdutoUtils {

	/** Converts qtd from unit codVolOrigem to codVolDestino of the product (either may be its standard unit). */
	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal qtd, String controle, String codVolOrigem, String codVolDestino) throws Exception {
		BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");
		BigDecimal padrao = converter(codProd, controle, codVolOrigem, qtd, true);
		return converter(codProd, controle, codVolDestino, padrao, false);
	}

	/** The alternative-unit record (VolumeAlternativo) of the product for the unit, or null when none. */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		String ctl = ComercialUtils.trimControleEstoque(controle);
		for (String c : new String[] { ctl, " " }) {
			try {
				return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, c });
			} catch (FinderException e) {
				// next: the blank control
			}
		}
		return null;
	}

	/** A quantity in the standard unit expressed in the alternative unit of altVO. */
	public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal qtd, DynamicVO altVO) throws Exception {
		return aplicar(qtd, altVO.asString("DIVIDEMULTIPLICA"), altVO.asBigDecimal("QUANTIDADE"), false);
	}

	/**
	 * Converts qtd given in codVol to the standard unit (paraPadrao) or from the standard unit to
	 * codVol. A null, blank or standard codVol leaves qtd as is; an unknown unit fails.
	 */
	static BigDecimal converter(BigDecimal codProd, String controle, String codVol, BigDecimal qtd, boolean paraPadrao) throws Exception {
		if (qtd == null || codVol == null || codVol.trim().isEmpty()) {
			return qtd;
		}
		Map<String, Object> pro = ComercialDB.row("SELECT CODVOL FROM TGFPRO WHERE CODPROD = ?", codProd);
		if (pro == null) {
			throw new Exception("Produto " + ComercialDB.str(codProd) + " não existe.");
		}
		if (codVol.equals(pro.get("CODVOL"))) {
			return qtd;
		}
		Map<String, Object> voa = ComercialDB.row("SELECT DIVIDEMULTIPLICA, QUANTIDADE FROM TGFVOA WHERE CODPROD = ? AND CODVOL = ? AND CONTROLE IN (?, ' ') ORDER BY CASE WHEN CONTROLE = ' ' THEN 1 ELSE 0 END",
				codProd, codVol, ComercialUtils.trimControleEstoque(controle));
		if (voa == null) {
			throw new Exception("Unidade '" + codVol + "' não cadastrada para o produto " + ComercialDB.str(codProd) + ".");
		}
		return aplicar(qtd, ComercialDB.str(voa.get("DIVIDEMULTIPLICA")), ComercialDB.big(voa.get("QUANTIDADE")), paraPadrao);
	}

	private static BigDecimal aplicar(BigDecimal qtd, String divideMultiplica, BigDecimal quantidade, boolean paraPadrao) {
		if (qtd == null || quantidade == null || quantidade.signum() == 0) {
			return qtd;
		}
		boolean multiplica = "M".equals(divideMultiplica) == paraPadrao;
		BigDecimal r = multiplica ? qtd.multiply(quantidade) : qtd.divide(quantidade, MathContext.DECIMAL64);
		return r.stripTrailingZeros().scale() < 0 ? r.setScale(0) : r.stripTrailingZeros();
	}
}
