/*
 * Session bean with two service operations on sample registrations in the RegistroAmostras entity.
 * Each operation reads a params element from the request body, works inside one JapeSession and
 * writes a localized msg element to the response. desmembrar splits one registration into one new
 * record per requested sample type and marks the source as "D". aprovarReprovarAmostra sets each
 * listed registration to "A" or "R". When podeGerarRequisicao allows it, it also builds and
 * confirms a requisition note cloned from a configured model note and linked back to the
 * production item. Any exception goes to SPBeanUtils.throwExceptionRollingBack with the context
 * that setSessionContext stored.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionContext;

import org.jdom.Element;

@SuppressWarnings("unchecked")
public class RegistroAmostrasSPBean implements javax.ejb.SessionBean {
	/**
	 * Set by the container through setSessionContext and handed to the rollback helper in both
	 * operations' catch blocks.
	 */
	private SessionContext context;
	/**
	 * Values of the product/sample-type link's REQNOTAENTPA field, compared in
	 * podeGerarRequisicao: 1 allows a requisition whenever the sample quantity is nonzero, and 2
	 * triggers the lookup of existing note links.
	 */
	private static int REQNOTAENTPA_GERAR_INDEPENDENTE_PRODUCAO = 1;
	private static int REQNOTAENTPA_NAO_GERAR_PARCIAL = 2;
	
	/**
	 * Expects a nuRam attribute and tiposAmosta children (read under that exact name). With no
	 * sample types, no record is created, the source status is left unchanged and no msg is
	 * written.
	 */
	public void desmembrar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper	jdbc = null;
		
		// Each share is divided at 64 digits and then cut to an int, so any remainder is dropped:
		// QTDAMOSTRA 10 over 3 types gives 3.333…, then 3 per copy, 9 in total.
		MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
		try {
			hnd = JapeSession.open();
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();			

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuRam = XMLUtils.getAttributeAsBigDecimal(element, "nuRam");
			Collection<BigDecimal> tiposAmostra = XMLUtils.getChildrenContentAsBigDecimalCollection(element, "tiposAmosta");
		
			PersistentLocalEntity registroAmostraEntity = entityFacade.findEntityByPrimaryKey("RegistroAmostras", new Object[]{nuRam});
			DynamicVO registroAmostraVO = (DynamicVO) registroAmostraEntity.getValueObject();
			
			StringBuffer msgAmostrasDesmebradas = new StringBuffer();
			for (BigDecimal codTipoAmostra: tiposAmostra) {
				// The clone carries every field of the source. Clearing NURAM lets createEntity
				// give each copy its own key, which is then read back from the clone for the
				// message.
				DynamicVO novoRegistroAmostraVO = (DynamicVO) registroAmostraVO.buildClone();
				novoRegistroAmostraVO.setProperty("NURAM", null);
				novoRegistroAmostraVO.setProperty("DESMEMBRAMENTO", "S");
				novoRegistroAmostraVO.setProperty("CODTIPAMOSTRA", codTipoAmostra);
				novoRegistroAmostraVO.setProperty("QTDAMOSTRA", BigDecimal.valueOf(registroAmostraVO.asBigDecimalOrZero("QTDAMOSTRA").divide(BigDecimal.valueOf(tiposAmostra.size()), mathCtx).intValue()));
				novoRegistroAmostraVO.setProperty("QTDVOLAMOSTRA", BigDecimal.valueOf(registroAmostraVO.asBigDecimalOrZero("QTDVOLAMOSTRA").divide(BigDecimal.valueOf(tiposAmostra.size()), mathCtx).intValue()));
				novoRegistroAmostraVO.setProperty("STATUS", registroAmostraVO.asString("STATUS"));
				novoRegistroAmostraVO.setProperty("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
				novoRegistroAmostraVO.setProperty("DHALTER", TimeUtils.getNow());
				// Protocol user and date are cleared so no copy inherits the source's protocol.
				novoRegistroAmostraVO.setProperty("CODUSUPROTOCOL", null);
				novoRegistroAmostraVO.setProperty("DHPROTOCOL", null);
				entityFacade.createEntity("RegistroAmostras", (EntityVO) novoRegistroAmostraVO);
				
				// Builds a comma-separated list of the new keys, for example "41, 42".
				if (msgAmostrasDesmebradas.length() > 0) msgAmostrasDesmebradas.append(", ");
				msgAmostrasDesmebradas.append(novoRegistroAmostraVO.asBigDecimal("NURAM"));
			}
			
			// True only when at least one copy was created, so the source is marked "D" only after
			// a real split.
			if (msgAmostrasDesmebradas.length() > 0) {
				registroAmostraVO.setProperty("STATUS", "D");
				registroAmostraEntity.setValueObject((EntityVO)registroAmostraVO);
				
				XMLUtils.addContentElement(ctx.getBodyElement(), "msg", I18nServerSideBundle.getString("msgAmostraDesmembrada", RegistroAmostrasSPBean.class, new Object[] {registroAmostraVO.asBigDecimal("NURAM"), msgAmostrasDesmebradas.toString()}));
			}	
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects nuRam children and an isAprovacao attribute. The first registration that fails a
	 * check throws, so the whole call ends on the rollback path rather than skipping that item.
	 */
	public void aprovarReprovarAmostra(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper	jdbc = null;
		
		try{	
			hnd = JapeSession.open();
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Collection<BigDecimal> listNuRam = XMLUtils.getChildrenContentAsBigDecimalCollection(element, "nuRam");
			Collection<BigDecimal> listAmostrasAprovadas = new ArrayList<BigDecimal>();
			boolean isAprovacao = XMLUtils.getAttributeAsBoolean(element, "isAprovacao");
			
			DynamicVO cabModeloVO = null;
			DynamicVO topVO = null;
			try {
				// The model note's NUNOTA comes from a system parameter. A missing model note
				// becomes the msgModeloNaoEncontrado error.
				BigDecimal codModRequisicaoAmostras = (BigDecimal)MGECoreParameter.getParameter("mge.com.producao.modelo.requisicao.amostras");
				cabModeloVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{codModRequisicaoAmostras});
			} catch (FinderException e) {
				throw new Exception(I18nServerSideBundle.getString("msgModeloNaoEncontrado",RegistroAmostrasSPBean.class));
			}
			
			// The model's operation type is accepted only with ATUALESTMP = -1 and TIPMOV 'Q'. If
			// several rows match, the first one from the iterator is used for TIPMOV, PENDENTE,
			// ATUALEST and STATUSBAIXAEST.
			Collection<DynamicVO> topConfigModelo = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?" + " AND this.ATUALESTMP = -1" + " AND this.TIPMOV = 'Q'", new Object[]{cabModeloVO.asBigDecimal("CODTIPOPER")}));
			
			if(topConfigModelo.isEmpty()){
				throw new Exception(I18nServerSideBundle.getString("msgTopInvalida",RegistroAmostrasSPBean.class));
			}
			
			topVO = (DynamicVO) topConfigModelo.iterator().next();
			
			Collection<BigDecimal> requisicoesGeradas = new ArrayList<BigDecimal>();
			CACHelper cacHelper = new CACHelper();
			// A single instance serves the whole loop, so each native query is built once and
			// reused for every registration.
			QueriesValidacaoRequisicao queriesValidacaoRequisicao = new QueriesValidacaoRequisicao(jdbc);
			
			for (BigDecimal nuRam: listNuRam) {	
				PersistentLocalEntity registroAmostraEntity = entityFacade.findEntityByPrimaryKey("RegistroAmostras", new Object[]{nuRam});
				DynamicVO registroAmostraVO = (DynamicVO) registroAmostraEntity.getValueObject();
				
				
				// Approval requires that someone has already done the conference. Rejection has no
				// such requirement.
				if(registroAmostraVO.asBigDecimal("CODUSUCONFERENCIA") == null && isAprovacao == true){
					throw new Exception(I18nServerSideBundle.getString("msgAprovacaoAposConferencia",RegistroAmostrasSPBean.class));
				}
				
				// Blocks registrations already in status A, R or D. A null or empty status also
				// matches, because indexOf of an empty string returns 0.
				if(("A-R-D").indexOf(StringUtils.getNullAsEmpty(registroAmostraVO.asString("STATUS"))) > -1){
					throw new Exception(I18nServerSideBundle.getString("msgStatusAmostraNaoModificar",RegistroAmostrasSPBean.class));
				}
			
				DynamicVO itemNotaAmostraVO = null;
				try {
					itemNotaAmostraVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{registroAmostraVO.asBigDecimal("NUNOTA"), registroAmostraVO.asBigDecimal("SEQUENCIA")});
				} catch (FinderException fe) {
					throw new Exception(I18nServerSideBundle.getString("msgNotaProducaoNaoLocalizada",RegistroAmostrasSPBean.class));
				} 
				
				// Link is keyed by product and sample type. A missing link is not caught here and
				// ends in the outer rollback.
				DynamicVO amostraProdVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("VinculoAmostrasProduto", new Object[]{registroAmostraVO.asBigDecimal("CODPROD"), registroAmostraVO.asBigDecimal("CODTIPAMOSTRA")});
					
				
				// Status is updated below whether or not a requisition is generated.
				if(podeGerarRequisicao(queriesValidacaoRequisicao, registroAmostraVO, amostraProdVO)){
					// The new header starts as a copy of the model note with its key cleared. The
					// value, freight and discount fields are nulled so it does not inherit the
					// model's totals.
					DynamicVO newCabVO = (DynamicVO)cabModeloVO.buildClone();
					newCabVO.setPrimaryKey(null);
					
					newCabVO.setProperty("NUNOTA",null);
					newCabVO.setProperty("NUMNOTA",null);
					
					newCabVO.setProperty("VLRFRETE",null);
					newCabVO.setProperty("VLRFRETECPL",null);
					newCabVO.setProperty("VLRSEG",null);
					newCabVO.setProperty("VLRVENDOR",null);
					newCabVO.setProperty("VLRFRETECPL",null);
					newCabVO.setProperty("VLRJURO",null);
					newCabVO.setProperty("VLROUTROS",null);
					newCabVO.setProperty("VLRDESCTOTITEM",null);
					newCabVO.setProperty("VLRDESCSERV",null);
					newCabVO.setProperty("VLRDESCTOT",null);
					newCabVO.setProperty("VLREMB",null);
					newCabVO.setProperty("IPIEMB",null);
					newCabVO.setProperty("VLRREPREDTOT",null);
					
					newCabVO.setProperty("CODVEICULO",null);
					
					newCabVO.setProperty("DHTIPOPER",null);
					newCabVO.setProperty("DHTIPVENDA",null);
					newCabVO.setProperty("TIPMOV",topVO.asString("TIPMOV"));
					
					// Company and negotiating company come from the header of the production
					// item's note, not from the model.
					newCabVO.setProperty("CODEMP",itemNotaAmostraVO.asDymamicVO("CabecalhoNota").asBigDecimal("CODEMP"));
					newCabVO.setProperty("CODEMPNEGOC",itemNotaAmostraVO.asDymamicVO("CabecalhoNota").asBigDecimal("CODEMPNEGOC"));
					
					newCabVO.setProperty("DTNEG",TimeUtils.clearTime(TimeUtils.getNow()));
					newCabVO.setProperty("DTMOV", TimeUtils.clearTime(TimeUtils.getNow()));
					// Time is stored as a number read from the HHmmss pattern, so 14:05:09 becomes
					// 140509.
					newCabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
					
					newCabVO.setProperty("DTALTER",TimeUtils.getNow());
					newCabVO.setProperty("DTENTSAI",TimeUtils.clearTime(TimeUtils.getNow()));
					
					newCabVO.setProperty("PENDENTE",topVO.asString("PENDENTE"));
					
					newCabVO.setProperty("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
					
					// Header is created through CACHelper. The returned rule bus is kept for
					// confirmarNota, and NUNOTA is read back from newCabVO for the item, the link
					// and the confirmation.
					PrePersistEntityState cabState = PrePersistEntityState.build(entityFacade, "CabecalhoNota", newCabVO, null, null);
					BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ctx, cabState);
					
					// Single item with empty NUNOTA and SEQUENCIA. Its quantity is the
					// registration's QTDAMOSTRA and its origin location is the production item's
					// CODLOCALORIG.
					Element itensElem = new Element("itens");
					Element itemElem = new Element("item");
					itemElem.addContent(new Element("NUNOTA").setText(null));
					itemElem.addContent(new Element("SEQUENCIA").setText(null));
					itemElem.addContent(new Element("CODPROD").setText(registroAmostraVO.asBigDecimal("CODPROD").toString()));
					itemElem.addContent(new Element("QTDNEG").setText(registroAmostraVO.asBigDecimalOrZero("QTDAMOSTRA").toString()));            
					itemElem.addContent(new Element("CODLOCALORIG").setText(itemNotaAmostraVO.asBigDecimal("CODLOCALORIG").toString()));
					itemElem.addContent(new Element("CONTROLE").setText(ComercialUtils.trimControleEstoque(registroAmostraVO.asString("CONTROLE"))));
					itemElem.addContent(new Element("CODVOL").setText(registroAmostraVO.asDymamicVO("Produto").asString("CODVOL").toString()));	
					// Stock flag derived from the operation type's ATUALEST through
					// getAtualizaEstoque.
					itemElem.addContent(new Element("ATUALESTOQUE").setText(getAtualizaEstoque(topVO.asString("ATUALEST"))));
					itemElem.addContent(new Element("USOPROD").setText(registroAmostraVO.asDymamicVO("Produto").asString("USOPROD")));
					itemElem.addContent(new Element("STATUSLOTE").setText(topVO.asString("STATUSBAIXAEST")));
												
					itensElem.addContent(itemElem);				
					cacHelper.incluirAlterarItem(newCabVO.asBigDecimal("NUNOTA"), ServiceContext.getCurrent(), itensElem, true);
					
					// Link row ties sequence 1 of the new note to the production item. QTDATENDIDA
					// is the link's QTDPORAMOSTRA, not the sample quantity.
					DynamicVO varVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
					varVO.setProperty("NUNOTA", newCabVO.asBigDecimal("NUNOTA"));
					varVO.setProperty("SEQUENCIA", BigDecimal.ONE);
					varVO.setProperty("NUNOTAORIG", itemNotaAmostraVO.asBigDecimal("NUNOTA"));
					varVO.setProperty("SEQUENCIAORIG", itemNotaAmostraVO.asBigDecimal("SEQUENCIA"));
					varVO.setProperty("QTDATENDIDA", amostraProdVO.asBigDecimal("QTDPORAMOSTRA"));
					entityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);
					
					// Confirms the note with the header's rule bus, then records its number for
					// the response message.
					cacHelper.confirmarNota(newCabVO.asBigDecimal("NUNOTA"), barramento, false);
					requisicoesGeradas.add(newCabVO.asBigDecimal("NUNOTA"));
				}
				registroAmostraVO.setProperty("STATUS", isAprovacao ? "A" : "R");
				registroAmostraEntity.setValueObject((EntityVO)registroAmostraVO);
				// Holds every processed registration, whether approved or rejected.
				listAmostrasAprovadas.add(nuRam);
			}

			String msgReqGerada = null;
			// With notes 101 and 102 the prefix becomes the plural text followed by "101, 102 -".
			// A single note uses the singular text.
			if (!requisicoesGeradas.isEmpty()) {
				if (requisicoesGeradas.size() > 1) {
					msgReqGerada = I18nServerSideBundle.getString("msgForamGeradasRequisicoes",RegistroAmostrasSPBean.class);
				} else if(requisicoesGeradas.size() == 1){
					msgReqGerada = I18nServerSideBundle.getString("msgFoiGeradaRequisicao",RegistroAmostrasSPBean.class);
				}
			
				StringBuffer strReqGerada = new StringBuffer();
				for (BigDecimal reqGerada: requisicoesGeradas) {
						if (strReqGerada.length() > 0) strReqGerada.append(", ");
						strReqGerada.append(reqGerada);
				}
				msgReqGerada = msgReqGerada + strReqGerada.toString() + " -";
			}
			
			String msgAmostra = null;
			String status = isAprovacao ? I18nServerSideBundle.getString("lblAprovada",RegistroAmostrasSPBean.class) : I18nServerSideBundle.getString("lblReprovada",RegistroAmostrasSPBean.class);
			
			// Size 0 only happens when no nuRam was sent, since any failing registration throws
			// before this point.
			if (listAmostrasAprovadas.size() == 0) {
				msgAmostra = I18nServerSideBundle.getString("msgNenhumaAmostraFoi",RegistroAmostrasSPBean.class,new Object[] {status});
			} else if (listAmostrasAprovadas.size() == 1) {
				msgAmostra = I18nServerSideBundle.getString("msgUmaAmostraFoi",RegistroAmostrasSPBean.class,new Object[] {status});
			} else {
				msgAmostra = I18nServerSideBundle.getString("msgAmostrasForam",RegistroAmostrasSPBean.class,new Object[] {listAmostrasAprovadas.size(), status});
			}
			
			// When no requisition was generated, the null prefix becomes empty and the message
			// starts with a space.
			XMLUtils.addContentElement(ctx.getBodyElement(),"msg", StringUtils.getNullAsEmpty(msgReqGerada)+ " "+ msgAmostra);
			
		}catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Maps ATUALEST "E" or "R" to "1", "B" to "-1" and anything else to "0". An empty value also
	 * yields "1", because indexOf("") is 0.
	 */
	private String getAtualizaEstoque(String atualEst) {
		return "E-R".indexOf(atualEst) > -1 ? "1" : "B".equals(atualEst) ? "-1" : "0";
	}

	/**
	 * Returns true when QTDAMOSTRA is nonzero and REQNOTAENTPA is 1. With REQNOTAENTPA 2 the
	 * quantity is not checked. It returns true if the production item has no link to a TIPMOV 'F'
	 * note. If that note has STATUSNOTA "L", it returns true only when the production note is the
	 * highest note linked to the same origin item. Any other case, or a FinderException, returns
	 * false.
	 */
	private boolean podeGerarRequisicao(
			QueriesValidacaoRequisicao queriesValidacaoRequisicao,
			DynamicVO registroAmostraVO, DynamicVO amostraProdVO) throws Exception {
		try {
			boolean podeGerar = registroAmostraVO.asDouble("QTDAMOSTRA")!=0 && amostraProdVO.asInt("REQNOTAENTPA") == REQNOTAENTPA_GERAR_INDEPENDENTE_PRODUCAO;
			if (!podeGerar && amostraProdVO.asInt("REQNOTAENTPA") == REQNOTAENTPA_NAO_GERAR_PARCIAL) {
				NativeSql sqlBuscaVar = queriesValidacaoRequisicao.getSqlBuscaVar();
				sqlBuscaVar.setNamedParameter("NOTA", registroAmostraVO.asBigDecimal("NUNOTA"));
				sqlBuscaVar.setNamedParameter("SEQUENCIA", registroAmostraVO.asBigDecimal("SEQUENCIA"));
				
				ResultSet rsetVar = sqlBuscaVar.executeQuery();
				
				if(rsetVar.next()){
					if ("L".equals(rsetVar.getString("STATUSNOTA"))) {
						NativeSql sqlUltVar = queriesValidacaoRequisicao.getSqlUltVar();
						sqlUltVar.setNamedParameter("NUNOTAORIG", rsetVar.getBigDecimal("NUNOTAORIG"));
						sqlUltVar.setNamedParameter("SEQORIG", rsetVar.getBigDecimal("SEQUENCIAORIG"));
						ResultSet rsetUltVar = sqlUltVar.executeQuery();
						if (rsetUltVar.next()) {
							// Both note numbers are compared as int values.
							if(registroAmostraVO.asInt("NUNOTA") == rsetUltVar.getInt("ULTIMANOTA"))
								podeGerar = true;
						}
						// Only the result sets are closed, because the statements are kept for
						// reuse across loop iterations.
						rsetUltVar.close();
					}
				}else{
					podeGerar = true;
				}
				rsetVar.close();
			}
			return podeGerar;
		} catch (FinderException e) {
			return false;
		}		
	}
	
	/**
	 * Lazily builds and caches two parameterized native queries on the caller's JdbcWrapper.
	 * Statement reuse is on, so callers set the named parameters again on every use.
	 */
	class QueriesValidacaoRequisicao{
		private NativeSql sqlBuscaVar;
		private NativeSql sqlUltVar;
		private JdbcWrapper jdbc;
		
		public QueriesValidacaoRequisicao(JdbcWrapper jdbc){
			this.jdbc = jdbc;
		}	
		
		public NativeSql getSqlBuscaVar(){
			if(sqlBuscaVar == null){
				sqlBuscaVar = new NativeSql(jdbc);
				// Finds the link rows for the given note and sequence whose origin note has TIPMOV
				// 'F', returning the origin note's status and origin key.
				sqlBuscaVar.appendSql(" SELECT CAB.STATUSNOTA, VAR.NUNOTAORIG ,VAR.SEQUENCIAORIG ");
				sqlBuscaVar.appendSql(" FROM TGFVAR VAR ");
				sqlBuscaVar.appendSql(" INNER JOIN TGFCAB CAB ON VAR.NUNOTAORIG = CAB.NUNOTA ");
				sqlBuscaVar.appendSql(" WHERE VAR.NUNOTA = :NOTA ");
				sqlBuscaVar.appendSql(" AND CAB.TIPMOV = 'F' ");
				sqlBuscaVar.appendSql(" AND VAR.SEQUENCIA = :SEQUENCIA ");
				sqlBuscaVar.setReuseStatements(true);
			}
			return sqlBuscaVar; 
		}
		public NativeSql getSqlUltVar(){
			if(sqlUltVar == null){
				sqlUltVar = new NativeSql(jdbc);
				// Highest NUNOTA among link rows pointing at the given origin note and sequence.
				sqlUltVar.appendSql("SELECT MAX(VAR.NUNOTA) AS ULTIMANOTA FROM TGFVAR VAR");
				sqlUltVar.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTAORIG");
				sqlUltVar.appendSql(" AND VAR.SEQUENCIAORIG = :SEQORIG");
				sqlUltVar.setReuseStatements(true);
			}
			return sqlUltVar;
		}
	}

	/**
	 * Lifecycle callbacks need no work, since the bean keeps no resources between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}
	/**
	 * Stores the context used to roll back on failure in both operations.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
