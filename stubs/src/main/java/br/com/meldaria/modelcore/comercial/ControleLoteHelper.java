// Stand-in for the host's commercial core: keeps the validity (DTVAL) and manufacturing (DTFABRICACAO)
// dates of a lot on its own-stock rows in TGFEST (partner 0, type 'P'). A lot with no stock row yet
// gets one with zero stock, so its dates are kept for the stock that enters later.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ControleLoteHelper {
	private final LoteInfoUtil.EstoqueLoteInfo lote;

	public ControleLoteHelper(LoteInfoUtil.EstoqueLoteInfo lote) {
		this.lote = lote;
	}

	public void salvarValidadeEstoque(Timestamp dtVal, EntityFacade entityFacade) throws Exception {
		salvarData("DTVAL", dtVal);
	}

	public void salvarFabricacaoEstoque(Timestamp dtFab, EntityFacade entityFacade) throws Exception {
		salvarData("DTFABRICACAO", dtFab);
	}

	private void salvarData(String coluna, Timestamp data) throws Exception {
		EstoqueHelpper.somarEstoque(lote.getCodEmp(), lote.getCodProd(), lote.getCodLocal(), lote.getControle(), BigDecimal.ZERO, BigDecimal.ZERO, null);
		ComercialDB.update("UPDATE TGFEST SET " + coluna + " = ? WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODPARC = 0 AND TIPO = 'P'",
				data, lote.getCodEmp(), lote.getCodProd(), lote.getCodLocal(), lote.getControle());
	}
}
