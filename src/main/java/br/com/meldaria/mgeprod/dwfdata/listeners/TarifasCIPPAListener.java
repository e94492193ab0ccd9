/*
 * Validates finished-product rate records against process versioning and requires a positive
 * quantity. Insert runs both checks unless the session is duplicating a productive process. Update
 * always runs versioning but checks QTD only when QTD changes, and delete runs only versioning.
 * Versioning calls the helper's two validations and then updates the process change timestamp.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class TarifasCIPPAListener extends PersistenceEventAdapter {

	VersionamentoProcessoProdutivoHelper procProdHelper;	
	
    public TarifasCIPPAListener() throws Exception {
		super();
		procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
    	// When the duplication property is true, the insert is accepted without any validation.
    	if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;
    	
		DynamicVO vo = (DynamicVO) event.getVo();
		validaVersionamento(vo);
		validarQuantidade(vo);
	}

    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
    	DynamicVO vo = (DynamicVO) event.getVo();
    	ModifingFields modifingFields = event.getModifingFields();
		// Runs before the quantity check, so a versioning failure is reported first.
		validaVersionamento(vo);
    	if (modifingFields.isModifing("QTD"))
    		validarQuantidade(vo);
	}
    
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
    	DynamicVO vo = (DynamicVO) event.getVo();
    	validaVersionamento(vo);
    }
    
    /**
     * Rejects any QTD of zero or less, such as 0.0 or -2.5, with a localized message.
     */
    public void validarQuantidade(DynamicVO vo) throws Exception {
        if (vo.asDouble("QTD") <= 0)
            throw new Exception(I18nServerSideBundle.getString("msgIndiceMenorZero", TarifasCIPPAListener.class));
	}
    
    private void validaVersionamento(DynamicVO vo) throws Exception {
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
    }
      
}
