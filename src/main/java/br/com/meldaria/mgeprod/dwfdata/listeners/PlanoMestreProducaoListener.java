package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgeprod.model.mps.PlanoMestreProducao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Listener do Plano Mestre de Produção: reprocessa o plano ao inserir,
 * limpa a data de geração do MRP quando o ajuste de demanda muda e,
 * ao excluir, remove os registros associados ao plano.
 */
public class PlanoMestreProducaoListener extends PersistenceEventAdapter {

	@Override
    public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO mpsVO = (DynamicVO) event.getVo();
		BigDecimal numps = mpsVO.asBigDecimal( "NUMPS" );
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();		
		// Reprocessing runs after insert, so the plan row and its NUMPS exist for
		// PlanoMestreProducao to read.
		PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps, jdbc);
		planoMestre.reprocessar();
	}	
	
	@Override
	public void beforeUpdate(PersistenceEvent e) throws Exception {
		DynamicVO vo = (DynamicVO) e.getVo();
		if (e.getModifingFields().isModifing("PERCAJUSTEDEM")) {
			// A new demand adjustment invalidates the last MRP generation, so its date is cleared.
			vo.setProperty("DHGERMRP", null);
			// The fields are flagged for reevaluation so the cleared DHGERMRP goes along with this
			// update.
			e.getModifingFields().setReavaliate(true);
		}
	}
	
	@Override
	public void beforeDelete( PersistenceEvent event ) throws Exception {
		DynamicVO mpsVO = (DynamicVO)event.getVo();
		BigDecimal numps = mpsVO.asBigDecimal( "NUMPS" );
				
		new JapeFactory();
		JapeWrapper instanciaProcessoDAO = JapeFactory.dao( "CabecalhoInstanciaProcesso" );
		Collection<DynamicVO> odensDeProducaoAssociadas = instanciaProcessoDAO.find( "this.NUMPS = ?", numps );

		// Deletion is refused while any production process instance references this plan. The
		// message is formatted with NUMPS.
		if ( odensDeProducaoAssociadas.size() > 0 )	{
			String errorMessage = I18nServerSideBundle.getString("errImpossivelRemoverExistemProcessosAssociados", PlanoMestreProducaoListener.class);
			throw new Exception( String.format( errorMessage, numps ) );
		}

		// Remove todos as sequencias de Giro associadas ao plano		
		JapeWrapper detalheGiroDAO = JapeFactory.dao( "DetalhesGiro" );
		// Dependent rows are removed by NUMPS before the plan row itself is deleted. This happens
		// only after the check above passes.
		detalheGiroDAO.deleteByCriteria( "this.NUMPS = ?", numps );

		// Remove os itens de Resultados associadas ao plano		
		JapeWrapper itensResultadoMRPDAO = JapeFactory.dao( "ItensResultadoMRP" );
		itensResultadoMRPDAO.deleteByCriteria( "this.NUMPS = ?", numps );

		// Remove os itens associados ao plano
		JapeWrapper itemMPSDAO = JapeFactory.dao( "ItemPlanoMestreProducao" );
		itemMPSDAO.deleteByCriteria( "this.NUMPS = ?", numps );
		
		// Remove materiais associados ao plano
		JapeWrapper materialMRPDAO = JapeFactory.dao( "MaterialMRP" );
		materialMRPDAO.deleteByCriteria( "this.NUMPS = ?", numps );
	}	
}
