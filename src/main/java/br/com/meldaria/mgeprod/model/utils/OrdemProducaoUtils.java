package br.com.meldaria.mgeprod.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import javax.ejb.ObjectNotFoundException;

public class OrdemProducaoUtils {
	/**
	 * Tries four keys in turn: both controls; blank PI control; blank PA control; both blank. Only
	 * the last lookup's ObjectNotFoundException reaches the caller. Any other exception propagates
	 * from whichever step raised it.
	 */
	public static DynamicVO getProdutoIntermediarioVOMaisEspecifico(ProdutoControle pa, ProdutoControle pi, BigDecimal idproc, EntityFacade entityFacade)
			throws Exception {
		DynamicVO produtoItermediarioVO = null;
		try {
			/*
			 * Primeiro verifica as variações do produto intermediario com o própro
			 * intermediario e o PA:
			 */

			/* IDPROCESSO, CODPROD, CONTROLE, CODPRODI, CONTROLEI */
			produtoItermediarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoIntermediarioProcesso",
					new Object[] { idproc, pa.getCodProd(), pa.getControle(), pi.getCodProd(), pi.getControle() });
		} catch (ObjectNotFoundException e) {
			try {
				/* Caso nao exista pode ser que controle do PI não foi definido: */

				/* IDPROCESSO, CODPROD, CONTROLE, CODPRODI, CONTROLEI(" ") */
				produtoItermediarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoIntermediarioProcesso",
						new Object[] { idproc, pa.getCodProd(), pa.getControle(), pi.getCodProd(), " " });
			} catch (ObjectNotFoundException e1) {
				// This runs after the blank-PI-control key. A record with the PA control and a
				// blank PI control therefore wins over one with a blank PA control and the PI
				// control.
				try {
					/* Caso nao exista pode ser que controle do PA não foi definido: */

					/* IDPROCESSO, CODPROD, CONTROLE(" "), CODPRODI, CONTROLEI */
					produtoItermediarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoIntermediarioProcesso",
							new Object[] { idproc, pa.getCodProd(), " ", pi.getCodProd(), pi.getControle() });
				} catch (ObjectNotFoundException e2) {
					/*
					 * Caso não exista pode ser por que o PA e o PI não são controlados e foi
					 * preenchido apenas o código.
					 */

					/* IDPROCESSO, CODPROD, CONTROLE(" "), CODPRODI, CONTROLEI(" ") */
					produtoItermediarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProdutoIntermediarioProcesso",
							new Object[] { idproc, pa.getCodProd(), " ", pi.getCodProd(), " " });
				}
			}
		}

		return produtoItermediarioVO;
	}

}
