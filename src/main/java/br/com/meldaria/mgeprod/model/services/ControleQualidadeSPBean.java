/*
 * Serves quality-control requests as a session bean: each public method reads a params element
 * from the request body, then either hands it to ControleDeQualidadeHelper or runs a native SQL
 * query and writes the rows back as XML. The helper-backed methods open a JapeSession, build a
 * helper on the DWF facade's JdbcWrapper and pass it both params and the facade. The query methods
 * append an element to the response body. The only shared state is the SessionContext stored by
 * setSessionContext, which the rollback path uses.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeprod.model.helper.ControleDeQualidadeHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ControleQualidadeSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set through setSessionContext. It is passed to SPBeanUtils.throwExceptionRollingBack when
	 * iniciarFluxo, aprovarReprovarAmostras or concluirLaudo fail.
	 */
	SessionContext context;

	/**
	 * params must be present, and the helper does all the work with the facade it is given. Any
	 * exception goes to throwExceptionRollingBack with the stored context. The session opened
	 * first is closed in finally whatever the outcome.
	 */
	@SuppressWarnings("unchecked")
    public void iniciarFluxo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    	final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			ControleDeQualidadeHelper helper = new ControleDeQualidadeHelper( dwfFacade.getJdbcWrapper());
			helper.finalizarInicioFluxoControleQualidade(params, dwfFacade);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads params with JDOM's getChild, so a missing element reaches the helper as null instead
	 * of failing here. Unlike the other helper-backed methods, an exception is wrapped in a new
	 * MGEModelException rather than passed to throwExceptionRollingBack with the stored context.
	 */
	@SuppressWarnings("unchecked")
    public void gerarAmostras(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    	final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			ControleDeQualidadeHelper helper = new ControleDeQualidadeHelper( dwfFacade.getJdbcWrapper());
			helper.finalizarGeracaoAmostras(params, dwfFacade);
		} catch (Exception e) {
			throw new MGEModelException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same shape as iniciarFluxo, delegating to finalizarAprovacaoReprovacaoAmostra. The whole
	 * params element goes to the helper, so the approval or rejection details are read there, not
	 * here.
	 */
	@SuppressWarnings("unchecked")
    public void aprovarReprovarAmostras(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
    	final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try {
			hnd = JapeSession.open();
	  		
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			ControleDeQualidadeHelper helper = new ControleDeQualidadeHelper( dwfFacade.getJdbcWrapper());
			helper.finalizarAprovacaoReprovacaoAmostra(params, dwfFacade);

		} catch ( Exception e ) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same shape as iniciarFluxo. The helper's finalizarLaudo receives params and the facade, and
	 * failures roll back through the stored context.
	 */
	@SuppressWarnings("unchecked")
    public void concluirLaudo(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
    	final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			ControleDeQualidadeHelper controleQualidade = new ControleDeQualidadeHelper( dwfFacade.getJdbcWrapper());
			
			controleQualidade.finalizarLaudo(params, dwfFacade);
		
		} catch ( Exception e ) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		
		finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Answers with an entities element holding one entity per row. Each row carries the sample
     * type code and description plus the item's NROLOTE and CODPRODPA, for every sample type
     * linked through TGFAMP to the product of the TPRIPA row with the given idIproc. No
     * JapeSession is opened; the wrapper is released by closeSession in finally, and jdbc is still
     * null there if reading params fails first.
     */
    @SuppressWarnings("unchecked")
    public void buscarTiposAmostrasProdutos(ServiceContext ctx) throws MGEModelException {

        JdbcWrapper jdbc = null;
        
        try {
            
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal idIproc = XMLUtils.getContentChildAsBigDecimal(params, "idIproc");

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        
            NativeSql sqlBuscaTiposAmostras = new NativeSql(jdbc);
            sqlBuscaTiposAmostras.appendSql(" SELECT TAM.CODTIPAMOSTRA, TAM.DESCRAMOSTRA, IPA.NROLOTE, IPA.CODPRODPA ");
            sqlBuscaTiposAmostras.appendSql("  FROM TPRIPA IPA, ");
            sqlBuscaTiposAmostras.appendSql("       TGFAMP AMP, ");
            sqlBuscaTiposAmostras.appendSql("       TGFTAM TAM ");
            sqlBuscaTiposAmostras.appendSql(" WHERE IPA.CODPRODPA = AMP.CODPROD ");
            sqlBuscaTiposAmostras.appendSql("	AND TAM.CODTIPAMOSTRA =  AMP.CODTIPAMOSTRA ");
            sqlBuscaTiposAmostras.appendSql("	AND IPA.IDIPROC = :IDIPROC");
            sqlBuscaTiposAmostras.setNamedParameter("IDIPROC", idIproc);
            
            ResultSet rset = sqlBuscaTiposAmostras.executeQuery();
            ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rset));
            
            rset.close();
            
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
		} finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
	
    /**
     * For the given idIproc, returns the highest NUCLL per combination of NURAM, CONTROLE, CODPROD
     * and IDCCQ. Only CLL rows and ICCQ cycles with status 'A' count, and only RAM rows with
     * CODUSU 0. For example, two active CLL rows numbered 10 and 12 in the same group give one
     * entity with LAUDO 12.
     */
    @SuppressWarnings("unchecked")
    public void buscarDadosLaudosAmostras(ServiceContext ctx) throws MGEModelException {

        JdbcWrapper jdbc = null;
        
        try {
            
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal idIproc = XMLUtils.getContentChildAsBigDecimal(params, "idIproc");
            XMLUtils.getContentChildAsBigDecimal(params, "idEfx");

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        
            NativeSql sqlBuscaLaudosAmostras = new NativeSql(jdbc);
            sqlBuscaLaudosAmostras.appendSql(" SELECT MAX(CLL.NUCLL) AS LAUDO ");
            sqlBuscaLaudosAmostras.appendSql("        ,CLL.NURAM ");
            sqlBuscaLaudosAmostras.appendSql("        ,RAM.CONTROLE ");
            sqlBuscaLaudosAmostras.appendSql("        ,CLL.CODPROD ");
            sqlBuscaLaudosAmostras.appendSql("        ,ICCQ.IDCCQ ");
            sqlBuscaLaudosAmostras.appendSql(" 	FROM TGACLL CLL,  ");
            sqlBuscaLaudosAmostras.appendSql("		 TGFRAM RAM, ");
            sqlBuscaLaudosAmostras.appendSql("        TPRICCQ ICCQ ");
            sqlBuscaLaudosAmostras.appendSql(" WHERE CLL.NURAM = RAM.NURAM ");
            sqlBuscaLaudosAmostras.appendSql(" 	AND RAM.IDIPROC = ICCQ.IDIPROC ");
            sqlBuscaLaudosAmostras.appendSql(" 	AND ICCQ.STATUSCICLO = 'A' ");
            sqlBuscaLaudosAmostras.appendSql("	AND CLL.STATUS = 'A' ");
            sqlBuscaLaudosAmostras.appendSql(" 	AND RAM.IDIPROC = :IDIPROC ");
            sqlBuscaLaudosAmostras.appendSql("	AND RAM.CODUSU = 0 ");
            sqlBuscaLaudosAmostras.appendSql(" GROUP BY CLL.NURAM,RAM.CONTROLE,CLL.CODPROD,ICCQ.IDCCQ ");
            sqlBuscaLaudosAmostras.setNamedParameter("IDIPROC", idIproc);
            
            ResultSet rset = sqlBuscaLaudosAmostras.executeQuery();
            ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rset));
            
            rset.close();
            
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
		} finally {
            JdbcWrapper.closeSession(jdbc);
        } 
    }
    
	/**
	 * Tells whether activity idAtividade has a linked event or a sampling task by running two
	 * existence checks and OR-ing them. Only whether each query returns a first row matters. The
	 * reply is a response element whose attribute holds the outcome as text.
	 */
	@SuppressWarnings("unchecked")
    public void verificaEventoCtrleQualiddETarefaAmostrgm(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
		    final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal codAtv = XMLUtils.getContentChildAsBigDecimal(params, "idAtividade");
			
			Boolean existeEvento = false;
			
			NativeSql sqlBuscaEventoControleQual = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlBuscaEventoControleQual.appendSql(" SELECT * ");
			sqlBuscaEventoControleQual.appendSql("	 FROM TPREVT EVT, ");
			sqlBuscaEventoControleQual.appendSql("   TPREFX EFX ");
			sqlBuscaEventoControleQual.appendSql(" WHERE EVT.IDEFXANEXADO = :IDEFX ");
			sqlBuscaEventoControleQual.appendSql("	 AND EFX.IDEFX = EVT.IDEFX ");
			sqlBuscaEventoControleQual.appendSql("    AND EFX.TIPO = :CODEVTCONTROLEQUALIDADE");
			sqlBuscaEventoControleQual.setNamedParameter("IDEFX",codAtv);
			sqlBuscaEventoControleQual.setNamedParameter("CODEVTCONTROLEQUALIDADE",3312);
			
			rset = sqlBuscaEventoControleQual.executeQuery();						
			
			if (rset.next() ) {
				existeEvento = true;
			}
			
			rset.close();
					
			Boolean existeTarefa = false;

			BigDecimal codPrc = XMLUtils.getContentChildAsBigDecimal(params, "codPrc");
			BigDecimal idProc = XMLUtils.getContentChildAsBigDecimal(params, "idProc");
			
			NativeSql sqlBuscaTarefaAmostragem = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlBuscaTarefaAmostragem.appendSql(" SELECT * ");
			sqlBuscaTarefaAmostragem.appendSql("	FROM TPRATV INNER JOIN TPRPRC ON(TPRATV.IDPROC=TPRPRC.IDPROC AND TPRPRC.CODPRC = :CODPRC) ");
			// OPERCQ must be 'T' or 'A'. CODPRC is tested inside the join condition, so activities
			// of a process with another CODPRC give no rows.
			sqlBuscaTarefaAmostragem.appendSql("   	WHERE TPRATV.OPERCQ IN ('T','A') ");
			sqlBuscaTarefaAmostragem.appendSql("	 AND TPRATV.IDPROC = :IDPROC AND TPRATV.IDEFX = :IDEFX ");
			sqlBuscaTarefaAmostragem.setNamedParameter("CODPRC",codPrc);
			sqlBuscaTarefaAmostragem.setNamedParameter("IDPROC",idProc);
			// The same activity id fills IDEFX in both queries.
			sqlBuscaTarefaAmostragem.setNamedParameter("IDEFX",codAtv);
						
			ResultSet rsetTarefa = sqlBuscaTarefaAmostragem.executeQuery();						
			
			if (rsetTarefa.next() ) {
				existeTarefa = true;			
			}
			

			rsetTarefa.close();
			
			Boolean result = false;
			
			// Example: no event row but one task row gives false || true, so the attribute reads
			// true; when both queries are empty it reads false.
			if(existeEvento || existeTarefa){
				result = true;
			}
			
			Element response = new Element("response");
			// Boolean.toString yields the lowercase text true or false.
			response.setAttribute("existeEventoOUTrfaAmostragem", new String(result.toString()));
			ctx.getBodyElement().addContent(response);

		} catch (Exception e) {
            MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
    
    /**
     * Lists active TGACLT entries (CODCLT, DESCRCLT) for codProd, keeping only those that have at
     * least one TGACLI row.
     */
    @SuppressWarnings("unchecked")
    public void buscarPadroesClassificacao(ServiceContext ctx) throws MGEModelException {
		
		JdbcWrapper jdbc = null;
		
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(params,"codProd");
			
		    // This system parameter chooses the filter. When true, CLT.CODPROD must equal the
		    // product; when false, CLT.CODGRUPOPROD must equal that product's group in TGFPRO.
		    boolean paramUsaPadraoClass = MGECoreParameter.getParameterAsBoolean("mge.usa.produto.padrao.classificacao.producao");		    
			
		    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		
		    NativeSql sqlBuscaTiposAmostras = new NativeSql(jdbc);
			sqlBuscaTiposAmostras.appendSql(" SELECT CLT.CODCLT, CLT.DESCRCLT ");
			sqlBuscaTiposAmostras.appendSql(" 	FROM TGACLT CLT");
			sqlBuscaTiposAmostras.appendSql(" WHERE CLT.ATIVO = 'S' ");
			
			if(paramUsaPadraoClass){
				sqlBuscaTiposAmostras.appendSql("		 	AND CLT.CODPROD = :CODPROD  ");
			}else{			    
				sqlBuscaTiposAmostras.appendSql(" AND EXISTS ( SELECT 1 FROM TGFPRO PRO ");
				sqlBuscaTiposAmostras.appendSql("              	WHERE PRO.CODPROD = :CODPROD ");
				sqlBuscaTiposAmostras.appendSql("              AND PRO.CODGRUPOPROD = CLT.CODGRUPOPROD ");
				sqlBuscaTiposAmostras.appendSql("            )");				
			}
			sqlBuscaTiposAmostras.appendSql(" AND EXISTS (SELECT 1 ");
			sqlBuscaTiposAmostras.appendSql("				FROM TGACLI ");
			sqlBuscaTiposAmostras.appendSql("			  WHERE CODCLT = CLT.CODCLT) ");
			
			// Both branches reference :CODPROD, so this one binding serves either form of the
			// query.
			sqlBuscaTiposAmostras.setNamedParameter("CODPROD", codProd);
			
			ResultSet rset = sqlBuscaTiposAmostras.executeQuery();
			
			ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rset));
			
			rset.close();
		
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
    
	/**
	 * The lifecycle callbacks do nothing because each business method opens and closes its own
	 * session or wrapper within the call.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
