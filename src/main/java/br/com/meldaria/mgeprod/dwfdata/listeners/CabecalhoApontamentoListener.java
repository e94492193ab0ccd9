/*
 * Checks a production entry header (NUAPO, IDIATV) before it is deleted. When the session property
 * for stock validation is true, deletion is refused if any stock operation record for this
 * activity instance and entry links to a note header with STATUSNOTA "L". Then, in every case,
 * deletion is refused if any ApontamentoPA row under the same NUAPO has a positive QTDFAT. The
 * stock check runs first, so its message wins when both apply.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class CabecalhoApontamentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO) event.getVo();
        // Defaults to false, so without the session property only the QTDFAT check runs.
        boolean validaOperacoesEstoque = JapeSession.getPropertyAsBoolean("br.com.meldaria.valida.operacoes.estoque.exclusao.apontamento", false);
		if(validaOperacoesEstoque){
		    validaGeracaoOperacoesEstoque(cabVO.asBigDecimal("IDIATV"), cabVO.asBigDecimal("NUAPO"));
		}
		validaAlteracaoPAFaturada(cabVO.asBigDecimal("NUAPO"));
	}
	
	private void validaAlteracaoPAFaturada(BigDecimal nuApo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> apontamentosPA = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApontamentoPA", "this.NUAPO = ?", new Object[] { nuApo }));

		// Stops at the first row with a positive quantity (null counts as zero), so the message
		// names only that product, plus its control value when com.utiliza.controle is on.
		for (DynamicVO apontamentoPAVO : apontamentosPA) {
			if (apontamentoPAVO.asBigDecimalOrZero("QTDFAT").doubleValue() > 0) {
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append("Apontamento não pode ser alterado. Produto: ");
				msgBuff.append(apontamentoPAVO.asBigDecimal("CODPRODPA"));
				if(MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
					msgBuff.append(" Controle: ");
					msgBuff.append(apontamentoPAVO.asString("CONTROLEPA"));
				}
				msgBuff.append(" possui quantidade baixada!");

				throw new Exception(msgBuff.toString());
			}
		}
	}

	private void validaGeracaoOperacoesEstoque(BigDecimal idiatv, BigDecimal nuapo) throws Exception {
		Collection<DynamicVO> registroOperacoesEstoqueList = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(
						new FinderWrapper("RegistroOperacaoEstoque"," this.IDIATV = ? AND this.NUAPO = ? ", new Object[]{idiatv, nuapo}));
		Iterator<DynamicVO> iterator = registroOperacoesEstoqueList.iterator();
		while(iterator.hasNext()){
			DynamicVO operacaoEstoqueVO = iterator.next();
			// Operation records with no linked CabecalhoNota are skipped; only a linked header
			// whose status is "L" blocks the deletion.
			DynamicVO cabVO = operacaoEstoqueVO.asDymamicVO("CabecalhoNota");
			if(cabVO != null){
				if("L".equals(cabVO.asString("STATUSNOTA"))){
					throw new Exception("Não é possível excluir o apontamento de produção, pois sua confirmação gerou operações de estoque que não podem ser desfeitas.");
				}
			}
		}
	}
}
