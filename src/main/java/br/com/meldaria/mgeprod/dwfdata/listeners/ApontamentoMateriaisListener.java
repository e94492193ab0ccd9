/*
 * Guards the raw-material rows of a production report against changes once their finished-product
 * row (ApontamentoPA, found by NUAPO and SEQAPA) has a written-off quantity. Inserts, updates and
 * deletes all run that check first, unless the session is substituting the finished product.
 * Inserts and updates then reject a raw material equal to the finished product and validate its
 * unit through ListaMateriaisUtils.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.utils.ListaMateriaisUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class ApontamentoMateriaisListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validaQtdBaixadaPA(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaQtdBaixadaPA(event);
		validarDados(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaQtdBaixadaPA(event);
		validarDados(event);
	}

	private void validarDados(PersistenceEvent event) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO apontamentoMateriaisVO = (DynamicVO) event.getVo();
		DynamicVO apontamentoPAVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApontamentoPA",
				apontamentoMateriaisVO.asBigDecimal("NUAPO"), apontamentoMateriaisVO.asBigDecimal("SEQAPA"));

		if (event.getType() == 4) {
		}

		// Throws IllegalStateException when the parent row's CODPRODPA and this row's CODPRODMP
		// are treated as the same product.
		if (apontamentoPAVO.asLong("CODPRODPA") == apontamentoMateriaisVO.asLong("CODPRODMP")) {
			throw new IllegalStateException("Produto acabado não pode ser usado como matéria-prima dele mesmo: " + apontamentoMateriaisVO.asLong("CODPRODMP"));
		}
		
		// The unit check receives the product, its control value and CODVOL, so a unit that does
		// not fit that product and control fails the save.
		ListaMateriaisUtils.validarUnidadeMateriaPrima(apontamentoMateriaisVO.asBigDecimal("CODPRODMP"),
				apontamentoMateriaisVO.asString("CONTROLEMP"), apontamentoMateriaisVO.asString("CODVOL"));
	}

	/**
	 * A QTDFAT that is null or zero reads as zero and passes. A QTDFAT of 5 throws, with the
	 * product code in the message, plus CONTROLEPA when the com.utiliza.controle parameter is on.
	 */
	private void validaQtdBaixadaPA(PersistenceEvent event) throws Exception {
		if(JapeSession.getPropertyAsBoolean("substituicao.produto.pa", Boolean.FALSE))
			return;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO apontamentoMateriaisVO = (DynamicVO) event.getVo();
		DynamicVO apontamentoPAVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApontamentoPA",
				apontamentoMateriaisVO.asBigDecimal("NUAPO"), apontamentoMateriaisVO.asBigDecimal("SEQAPA"));

		if (apontamentoPAVO.asBigDecimalOrZero("QTDFAT").doubleValue() > 0) {
			StringBuffer msgBuff = new StringBuffer();
			msgBuff.append("Apontamento não pode ser alterado. Produto: ").append(apontamentoPAVO.asBigDecimal("CODPRODPA"));
			
			if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
				msgBuff.append(" Controle: ").append(apontamentoPAVO.asString("CONTROLEPA"));
			}
			
			msgBuff.append(" possui quantidade baixada!");
			
			throw new Exception(msgBuff.toString());
		}
	}
	
	/**
	 * Throws PersistenceException when the report header's SITUACAO is "C".
	 */
	private void verificaSeConfirmado(BigDecimal nuApo) throws Exception {
		DynamicVO cabecalhoApontamentoVO = 
				(DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoApontamento", nuApo);
		
		if ("C".equals(cabecalhoApontamentoVO.asString("SITUACAO"))) {
			throw new PersistenceException("Apontamento confirmado não pode ser alterado");
		}
	}

}
