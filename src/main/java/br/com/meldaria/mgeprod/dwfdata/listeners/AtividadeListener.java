/*
 * Enforces rules on activity rows before they are inserted, updated or deleted, all tied to a flow
 * element (IDEFX) and a process (IDPROC). Each path calls validaVersionamento, which checks
 * process versioning unless the element's TIPO is 6101 and then stamps the process change time.
 * Inserts are skipped entirely while the session flags a process duplication. Updates add
 * repository pairing, quality-cycle consistency checks backed by two native SQL lookups, and
 * handling of TempoAtividadePA rows when the work-center allocation changes. Deletes also remove
 * OperacoesEstoque rows linked by IDEFX.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

public class AtividadeListener extends PersistenceEventAdapter {

    /**
     * Singleton helper fetched once per listener instance and used only by validaVersionamento.
     */
    VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	
	public AtividadeListener() throws Exception {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        // When this session property is true no validation runs, so rows inserted under it bypass
        // both the versioning and the repository checks.
        if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)){
            return;
        }
        DynamicVO atividadeVO = (DynamicVO) event.getVo();
		validaVersionamento(atividadeVO);
		validaRepositorios(atividadeVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO atividadeVO = (DynamicVO) event.getVo();
		validaVersionamento(atividadeVO);
		
		// Repository pairing is rechecked only when either repository field is part of this
		// update.
		if (event.getModifingFields().isModifingAny("IDRPADEST,IDRPAOPER")) {
			validaRepositorios(atividadeVO);
		}
		
		// Fires only when VALIDACQ is being changed to "S". It passes if either a quality event is
		// attached to the element or the same process has an activity on that element with OPERCQ
		// 'T' or 'A'.
		if(event.getModifingFields().isModifing("VALIDACQ") && "S".equals(atividadeVO.asString("VALIDACQ"))){
		    if(!existeEventoControleQualidade(event.getJdbcWrapper(), atividadeVO.asBigDecimal("IDEFX")) && !existeOperacaoControleQualidade(event.getJdbcWrapper(), atividadeVO.asBigDecimal("IDEFX"), atividadeVO.asBigDecimal("IDPROC"))){
		        throw new IllegalArgumentException("Apenas atividades que iniciam um ciclo de controle de qualidade podem 'Validar ciclo de controle de qualidade'.");
		    }
		}
		
		if(atividadeVO.asBigDecimal("IDCCQ") != null){
		    validaAtividadeComCicloControleQualidade(event.getJdbcWrapper(), atividadeVO);
		}
		
		// Any OPERCQ other than "N", null included, requires IDCCQ, so a null OPERCQ with a null
		// IDCCQ throws here.
		if(!"N".equals(atividadeVO.asString("OPERCQ")) && atividadeVO.asBigDecimal("IDCCQ") == null){
		    throw new IllegalArgumentException("A atividade executa operação qualidade, por isso deve ser definio seu Ciclo de Controle de Qualidade");
        }
		
		if("S".equals(atividadeVO.asString("VALIDACQ")) && atividadeVO.asBigDecimal("IDCCQ") == null){
            throw new IllegalArgumentException("Para 'Validar ciclo de controle de qualidade', a atividade deve possuir vínculo com ciclo de controle de qualidade");
        }
		
		if("S".equals(atividadeVO.asString("CONCLUICQ")) && atividadeVO.asBigDecimal("IDCCQ") == null){
            throw new IllegalArgumentException("Para 'Conclui Ciclo de Controle de Qualidade', a atividade deve possuir vínculo com ciclo de controle de qualidade");
        }
		
		// Null release flags do not count as "N", so this rule fires only when IDAWC is set and
		// both flags are explicitly "N".
		if(atividadeVO.asBigDecimal("IDAWC") != null && "N".equals(atividadeVO.asString("LIBERARWCMANUAL")) && "N".equals(atividadeVO.asString("LIBERARWCFINAL"))){
            throw new IllegalArgumentException("Para especificar uma 'Alocação de Centro de Trabalho' é preciso que utilize também uma das opções de 'liberação de Centro de Trabalho': 'Libera centro de trabalho no final da atividade' ou 'Libera centro de trabalho manualmente'.");
		}
		
		// When IDAWC changes and TempoAtividadePA rows exist for the element, the update is
		// cancelled with a client event carrying the old allocation as "id - description" (empty
		// when the old IDAWC was null). If the session property is set, those rows are removed
		// instead and the update proceeds.
		if(event.getModifingFields().isModifing("IDAWC")){
		    Collection<DynamicVO> tempoProcessamentosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TempoAtividadePA", "this.IDEFX = ?", new Object[] { atividadeVO.asBigDecimal("IDEFX") }));
		    if(!tempoProcessamentosVO.isEmpty()){
		        if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.remover.registrosTempoAtividade", Boolean.FALSE)){
		            DynamicVO oldAtividadeVO = (DynamicVO) event.getOldVO();
		            Element mensagem = new Element("mensagem");
		            mensagem.addContent(oldAtividadeVO.asBigDecimal("IDAWC") == null ? "" : oldAtividadeVO.asBigDecimal("IDAWC").toString()+" - "+ oldAtividadeVO.asString("AlocacaoWorkCenterProcesso.DESCRICAO"));
		            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeprod.event.remover.registrosTempoAtividade", mensagem);
		            throw new ServiceCanceledException();
		        } else {
		            EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("TempoAtividadePA", "this.IDEFX = ?", new Object[] { atividadeVO.asBigDecimal("IDEFX") }));
		        }
		    }
		}
	}
	
	/**
	 * Throws only when OPERCQ is "N", CONCLUICQ is false and no quality event is attached. An
	 * activity linked to a cycle must therefore start a cycle, run a quality operation or close
	 * the cycle.
	 */
	private void validaAtividadeComCicloControleQualidade(JdbcWrapper jdbc, DynamicVO atividadeVO) throws Exception {
	    boolean iniciaControleQualidade = existeEventoControleQualidade(jdbc, atividadeVO.asBigDecimal("IDEFX")) && existeOperacaoControleQualidade(jdbc, atividadeVO.asBigDecimal("IDEFX"), atividadeVO.asBigDecimal("IDPROC"));
	    if("N".equals(atividadeVO.asString("OPERCQ")) && !atividadeVO.asBoolean("CONCLUICQ") && !existeEventoControleQualidade(jdbc, atividadeVO.asBigDecimal("IDEFX"))){
	        throw new Exception("Quando a atividade faz parte de um 'ciclo de controle de qualidade', é necessário que ela seja capaz de inicializar um ciclo, ou executar operação controle de qualidade ou concluir ciclo de qualidade.");
        }
    }

    /**
     * Returns true when at least one TPREVT row has IDEFXANEXADO equal to idefx and its own IDEFX
     * points to a TPREFX row whose TIPO is 3312; only the first row is read.
     */
    private boolean existeEventoControleQualidade(JdbcWrapper jdbc, BigDecimal idefx) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet result = null;
        try{
            sql.appendSql(" SELECT * ");
            sql.appendSql(" 	FROM TPREVT EVT,");
            sql.appendSql(" 		 TPREFX EFX");
            sql.appendSql(" WHERE EVT.IDEFXANEXADO = :IDEFX ");
            sql.appendSql(" 	AND EFX.IDEFX = EVT.IDEFX ");
            sql.appendSql(" 	AND EFX.TIPO = :CODEVTCONTROLEQUALIDADE ");
            sql.setNamedParameter("IDEFX", idefx);
            sql.setNamedParameter("CODEVTCONTROLEQUALIDADE", 3312);
            result = sql.executeQuery();
            if(!result.next()){
                return false;
            }
            return true;
        } finally {
            // Runs on every exit path, including the early returns and a failing query, releasing
            // the statement and closing the result set when one was opened.
            NativeSql.releaseResources(sql);
            if(result != null){
                result.close();
            }
        }
    }

    /**
     * Returns true when the process has an activity on idefx whose OPERCQ is 'T' or 'A'. The inner
     * join also requires the IDPROC to exist in TPRPRC.
     */
    private boolean existeOperacaoControleQualidade(JdbcWrapper jdbc, BigDecimal idefx, BigDecimal idproc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet result = null;
        try{
                sql.appendSql(" SELECT * ");
                sql.appendSql("	FROM TPRATV INNER JOIN TPRPRC ON(TPRATV.IDPROC=TPRPRC.IDPROC) ");
                sql.appendSql("   	WHERE TPRATV.OPERCQ IN ('T','A') ");
                sql.appendSql("	 AND TPRATV.IDPROC = :IDPROC AND TPRATV.IDEFX = :IDEFX "); 
                sql.setNamedParameter("IDPROC", idproc);
                sql.setNamedParameter("IDEFX", idefx);
            result = sql.executeQuery();
            if(!result.next()){
                return false;
            }
            return true;
        } finally {
            NativeSql.releaseResources(sql);
            if(result != null){
                result.close();
            }
        }
    }

    @Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO atividadeVO = (DynamicVO) event.getVo();
		// Versioning is checked before the linked stock operations are removed, so a blocked
		// deletion leaves them in place.
		validaVersionamento(atividadeVO);
		// remove operacoes de estoque vinculadas
		dwfEntityFacade.removeByCriteria(new FinderWrapper("OperacoesEstoque", "this.IDEFX = ?", new Object[]{ atividadeVO.asBigDecimal("IDEFX") }));
	}
	
	/**
	 * Only one combination throws: IDRPADEST set while IDRPAOPER is null. Both null, both set, or
	 * only IDRPAOPER set all pass. The message is read from the server-side bundle under
	 * errRepositorioOperacaoNull.
	 */
	private void validaRepositorios(DynamicVO atividadeVO) throws Exception {
		boolean repositorioOperacaoIsNull = atividadeVO.asBigDecimal("IDRPAOPER") == null;
		boolean repositorioDestIsNull = atividadeVO.asBigDecimal("IDRPADEST") == null;
		if(repositorioOperacaoIsNull != repositorioDestIsNull){
			if(repositorioOperacaoIsNull){
				throw new Exception(I18nServerSideBundle.getString("errRepositorioOperacaoNull", AtividadeListener.class));
			}
		}
	}

	private void validaVersionamento(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The flow element is loaded by IDEFX alone, and its TIPO decides whether versioning is
		// checked.
		DynamicVO efxVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ElementoFluxo", vo.asBigDecimal("IDEFX"));
	
		
		// elementos do tipo 6101 nao validam o versionamento do processo produtivo
        if(efxVO.asBigDecimal("TIPO").intValue()!= 6101) {
		    procProdHelper.validaUltimaVersaoProcesso(vo);
		    procProdHelper.validaVersionamentoProcesso(vo);
		}
        
		// Runs for every element type, 6101 included, so the process change time is refreshed on
		// each insert, update and delete that gets this far.
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}
}
