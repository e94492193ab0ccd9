/*
 * Blocks edits to a production process, or to a finished product within it, once production orders
 * reference that process. The singleton helper gets its entity facade from the factory and runs
 * finder queries that test whether TPRIPROC rows exist for a process id, optionally narrowed to a
 * finished product and its stock control value. Callers pass a DynamicVO carrying either a flow
 * element id (IDEFX), which is resolved to its process, or a process id directly. A failed check
 * throws, while a flow element that cannot be found is ignored. validaUltimaVersaoProcesso
 * separately rejects actions on a process version lower than the highest version stored for the
 * same process code.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class VersionamentoProcessoProdutivoHelper {

	EntityFacade dwfEntityFacade;
	private static VersionamentoProcessoProdutivoHelper INSTANCE;

	private boolean emProgresso = false;

	private VersionamentoProcessoProdutivoHelper() {

	}
	
	/**
	 * The facade is reassigned on every call, not just when the instance is created, so each
	 * caller gets the one shared instance bound to whatever facade the factory returns at that
	 * moment.
	 */
	public static VersionamentoProcessoProdutivoHelper getInstance() throws Exception {
		if (INSTANCE == null)
			INSTANCE = new VersionamentoProcessoProdutivoHelper();
		INSTANCE.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		return INSTANCE;
	}

	public void validaVersionamentoProdutoPAProcesso(DynamicVO opVO) throws Exception {
		validaVersionamentoProdutoPAProcesso(opVO, true); 
	}
	
	/**
	 * With utilizaControle false, the control value sent to the query is a single space, which the
	 * CASE in the finder treats as "any control". A product with orders under control "L01"
	 * therefore still blocks the edit.
	 */
	public void validaVersionamentoProdutoPAProcesso(DynamicVO opVO, boolean utilizaControle) throws Exception {
		try {
			String msgErroPA = "Não é permitido edição, pois já existem Ordens de Produção lançadas para este Produto (PA). Crie uma nova versão para realizar edição.";
			if (opVO.containsProperty("IDEFX")) {
				// A present but zero IDEFX gets the same treatment as a missing one, so the check
				// falls back to the IDPROC carried in the VO itself.
				if (opVO.asBigDecimalOrZero("IDEFX").compareTo(BigDecimal.ZERO) != 0) {
					DynamicVO efxVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", opVO.asBigDecimal("IDEFX"));
					if (possuiProdutoPAOrdensProducaoLancadas(efxVO.asBigDecimal("IDPROC"), opVO.asBigDecimal("CODPRODPA"), utilizaControle ? ComercialUtils.trimControleEstoque(opVO.asString("CONTROLEPA")) : " ")) {
						throw new Exception(msgErroPA);
					}
				} else {
					if (possuiProdutoPAOrdensProducaoLancadas(opVO.asBigDecimal("IDPROC"), opVO.asBigDecimal("CODPRODPA"), utilizaControle ? ComercialUtils.trimControleEstoque(opVO.asString("CONTROLEPA")) : " ")) {
						throw new Exception(msgErroPA);
					}
				}
			} else {
				if (possuiProdutoPAOrdensProducaoLancadas(opVO.asBigDecimal("IDPROC"), opVO.asBigDecimal("CODPRODPA"), utilizaControle ? ComercialUtils.trimControleEstoque(opVO.asString("CONTROLEPA")) : " ")) {
					throw new Exception(msgErroPA);
				}
			}

		} catch (FinderException e) {
			// flow element not found: nothing to validate
		} 
	}
	
	public void validaVersionamentoProcesso(DynamicVO opVO) throws Exception {
		
		try {
			String msgErro = "Não é permitido edição, pois já existem Ordens de Produção lançadas para este Processo Produtivo. Crie uma nova versão para realizar edição.";
			// Only the flow-element path raises a client event and cancels the service instead of
			// throwing the text message. A VO given only an IDPROC gets msgErro.
			if (opVO.containsProperty("IDEFX") && opVO.asBigDecimalOrZero("IDEFX").longValue() != 0) {
				DynamicVO efxVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", opVO.asBigDecimal("IDEFX"));
				if (possuiOrdensProducaoLancadas(efxVO.asBigDecimal("IDPROC"))) {
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.prod.versionar.processo.produtivo", null);
					throw new ServiceCanceledException();
				}
			} else {
				if (possuiOrdensProducaoLancadas(opVO.asBigDecimal("IDPROC"))) {
					throw new Exception(msgErro);
				}
			}
		} catch (FinderException e) {
			// flow element not found: nothing to validate
		} 
	}
	
	public void validaUltimaVersaoProcesso(DynamicVO opVO) throws Exception {
		JdbcWrapper jdbc = null;
    	NativeSql maxVersaoProc = null;
    	
    	try {
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    	
    		maxVersaoProc = new NativeSql(jdbc);
    		StringBuffer queryVersao = new StringBuffer();
    		queryVersao.append("SELECT "); 	
    		queryVersao.append(" \tDISTINCT PRC.VERSAO, "); 	
    		// The subquery finds the highest version among all rows with the same CODPRC. If
    		// versions 1, 2 and 3 exist and the edit targets version 2, the row returns VERSAO 2
    		// and MAXVERSAO 3, and the edit is refused.
    		queryVersao.append(" \t(SELECT MAX(PRC2.VERSAO) FROM TPRPRC PRC2 WHERE PRC2.CODPRC = PRC.CODPRC) AS MAXVERSAO "); 
    		queryVersao.append("FROM TPREFX EFX  ");
    		queryVersao.append("   INNER JOIN TPRPRC PRC ON (PRC.IDPROC = EFX.IDPROC)  " );  

			// When the VO has an IDPROC, that takes precedence and any IDEFX is ignored.
			if (opVO.containsProperty("IDPROC")) {
				queryVersao.append("WHERE PRC.IDPROC = :IDPROC "); 
				
				maxVersaoProc.appendSql(queryVersao.toString());
				maxVersaoProc.setNamedParameter("IDPROC", opVO.asBigDecimal("IDPROC"));
			} else {
				queryVersao.append("WHERE EFX.IDEFX = :IDEFX "); 
				
				maxVersaoProc.appendSql(queryVersao.toString());
				maxVersaoProc.setNamedParameter("IDEFX", opVO.asBigDecimal("IDEFX"));
			}
				
			ResultSet resultSet = maxVersaoProc.executeQuery();
			// If no row matches, no version check happens and the action is allowed.
			if(resultSet.next()){
				if(!resultSet.getBigDecimal("VERSAO").equals(resultSet.getBigDecimal("MAXVERSAO"))){
					throw new Exception("Esse tipo de ação só é permitida na última versão do processo.");
				}
			}
			resultSet.close();
    	} finally {
    		// Statement resources are released before the session is closed, and both steps run
    		// even when the version check throws.
    		NativeSql.releaseResources(maxVersaoProc);
    		JdbcWrapper.closeSession(jdbc);
    	}
		
	}

	public boolean possuiProdutoPAOrdensProducaoLancadas(BigDecimal idproc, BigDecimal codProdPA, String controlePA) throws Exception {
		Collection<DynamicVO> processoProdutivoVO = null;
		StringBuffer strQuery = new StringBuffer();	
		strQuery.append("this.IDPROC = ? AND this.CODPRODPA = ? ");
		strQuery.append("AND EXISTS(SELECT 1 FROM TPRIPROC IPROC INNER JOIN TPRIPA IPA ON (IPA.IDIPROC = IPROC.IDIPROC) ");
		strQuery.append("\t\t\t\t\t\t\t\t\t\t INNER JOIN TGFPRO PRO ON (PRO.CODPROD = IPA.CODPRODPA) ");
		strQuery.append("\t\t\tWHERE IPROC.IDPROC = this.IDPROC ");
		strQuery.append("\t\t\tAND IPA.CODPRODPA = this.CODPRODPA ");
		// Both placeholders get the same controlePA. Products whose TIPCONTEST is 'L' match
		// whatever control value the order item has.
		strQuery.append("\t\t\tAND (PRO.TIPCONTEST = 'L' OR IPA.CONTROLEPA = (CASE WHEN ? = ' ' THEN IPA.CONTROLEPA ELSE ? END))) ");
		processoProdutivoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado", strQuery.toString(), new Object[] { idproc, codProdPA, controlePA, controlePA}));
		return !processoProdutivoVO.isEmpty();
	}
	
	/**
	 * Any item row in TPRIPROC for the process counts as a production order, with no filter on the
	 * product or its status.
	 */
	private boolean possuiOrdensProducaoLancadas(BigDecimal idproc) throws Exception {
		Collection<DynamicVO> processoProdutivoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProcessoProdutivo", "this.IDPROC = ? AND EXISTS(SELECT 1 FROM TPRIPROC IPROC WHERE IPROC.IDPROC = this.IDPROC)",
				new Object[] { idproc }));
		return !processoProdutivoVO.isEmpty();
	}

	
}
