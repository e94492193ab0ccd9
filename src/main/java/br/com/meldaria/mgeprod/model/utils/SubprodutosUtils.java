/*
 * Checks that a unit code is usable for a subproduct: the product's own CODVOL is accepted at
 * once, otherwise an alternative-volume record must exist, and failure ends in an
 * IllegalStateException.
 */
package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class SubprodutosUtils {

    public static void validarUnidade(BigDecimal codProdSP, String controleSP, String codVol) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO produtoMPVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdSP);

        // Example: a product stocked in KG and asked for CX goes on to look up VolumeAlternativo
        // keyed by the product, CX and the trimmed control.
        if (!produtoMPVO.asString("CODVOL").equals(codVol)) {
            boolean encontrouAlternativo = true;
            try {
                entityFacade.findEntityByPrimaryKey(
                    "VolumeAlternativo",
                    new Object[] {codProdSP, codVol, ComercialUtils.trimControleEstoque(controleSP)}
                );
            } catch (FinderException e) {
                encontrouAlternativo = false;
                // With a non-empty control, a second lookup uses a single-space control, so an
                // alternative registered without control still counts.
                if (StringUtils.getEmptyAsNull(controleSP) != null) {
                    try {
                        entityFacade.findEntityByPrimaryKey(
                            "VolumeAlternativo",
                            new Object[] {codProdSP, codVol, " "}
                        );
                        encontrouAlternativo = true;
                    } catch (FinderException ignored) {
                    }
                }
            }
            // Reached only when both lookups failed, or when the first failed and the control was
            // empty.
            if (!encontrouAlternativo) {
                throw new IllegalStateException("Unidade de medida '" + codVol + "' n\u00e3o cadastrada para o Subproduto " + codProdSP + ".");
            }
        }
    }
}
