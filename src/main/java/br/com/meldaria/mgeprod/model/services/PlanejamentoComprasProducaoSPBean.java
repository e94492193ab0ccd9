/*
 * Service methods for production and purchase planning that each read parameters from the XML
 * request body of a ServiceContext and append their XML result to its body element. The planning
 * grid query selects active products with a main formula. A PlanejamentoProducaoComprasHelper then
 * derives stock, production, forecast, coverage and planning figures for each product. Other
 * methods list the month's sales and goal rows, save edited goal quantities, create a production
 * plan with purchase requisitions grouped by supplier, recompute a line's coverage, and return
 * pending plans. Helpers that query data are first given the open JdbcWrapper through
 * loadNativeSql. Each method closes the JDBC session and Jape session it holds in a finally block.
 */
package br.com.meldaria.mgeprod.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.PlanejamentoProducaoComprasHelper;
import br.com.meldaria.mgeprod.model.utils.ProducaoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose public methods each take a ServiceContext, read their inputs from the request
 * XML and write their answer into the response body.
 */
public class PlanejamentoComprasProducaoSPBean implements SessionBean {

	/**
	 * Set by setSessionContext; the catch blocks of the planning, line update and lot methods use
	 * it to mark the transaction for rollback before rethrowing.
	 */
	private SessionContext context;

	/**
	 * Builds the planning grid: one "entity" element per product row of the group hierarchy,
	 * optionally narrowed by a user filter, with stock, production, forecast, coverage and plan
	 * values computed per product by the helper.
	 */
	public void buscaPlanejamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The "param" child and its empresa and grupoprod attributes are required; meta may be
			// absent and is resolved further down.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
			BigDecimal codGrupoProduto = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "grupoprod");
			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(parametros, "meta");
			Element personalFilter = parametros.getChild("personalFilter");
			Collection<Object> parameters = null;
			String filterExpression = null;

			// A personal filter is applied only when it carries an expression; its bound values
			// come from the sibling "parameters" element.
			if (personalFilter != null) {
				filterExpression = XMLUtils.getContentChildAsString(personalFilter, "expression");
				if (filterExpression != null) {
					parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				}
			}

			Criteria criteria = new Criteria();
			if (filterExpression != null) {
				// The expression is wrapped in parentheses so an OR inside it stays inside this
				// condition when more conditions are ANDed to it.
				criteria.addTokenAnd(new StringBuffer().append('(').append(filterExpression).append(')').toString(),
						parameters);
			}

			// Compiling the criteria against the Produto DAO turns the filter into a finder that
			// supplies the SQL where text, any extra tables it joins and the values to bind.
			EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
			CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
			criteriaCompiler.compile();
			FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);

			StringBuffer sqlBuf = new StringBuffer(512);

			sqlBuf.append(" SELECT ");
			sqlBuf.append(
					"       TGFPRO.CODPROD,TGFPRO.DESCRPROD,TGFPRO.REFERENCIA,TGFPRO.CODVOL,TGFPRO.DECQTD, FCP.CODEST, FCP.PRODUCAOMIN, TGFPRO.CODPARCFORN , TGFPRO.CODGPROD");
			sqlBuf.append(" FROM TGFPRO, ");
			sqlBuf.append("  TGFFCP FCP ");

			// Tables the filter needs are added to the FROM list as value then key, so each entry
			// is written like ",TABLE ALIAS".
			Map addTables = japeFinder.getAdditionalTables();
			if (addTables != null) {
				Iterator ite = addTables.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					sqlBuf.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
				}
			}
			// The IN clause uses every group in the hierarchy of the requested group, not just
			// that one group.
			Collection<BigDecimal> gruposProdutoHieraquia = ProducaoUtils.getHierarquiaGrupoProduto(codGrupoProduto);

			sqlBuf.append("  WHERE TGFPRO.CODPROD = FCP.CODPROD ");
			sqlBuf.append("  AND TGFPRO.ATIVO = 'S' ");
			// Pins FCP to the main formula row with the smallest VARIACAO that has a CODEST, so a
			// product with several main variations is matched on only that lowest one.
			sqlBuf.append("     AND FCP.VARIACAO =");
			sqlBuf.append("                      (SELECT MIN (VARIACAO)");
			sqlBuf.append("                         FROM TGFFCP F");
			sqlBuf.append("                        WHERE FORMPRINCIPAL = 'S' AND TGFPRO.CODPROD = F.CODPROD");
			sqlBuf.append("						 	AND F.CODEST IS NOT NULL");
			sqlBuf.append("						 )");

			// These repeat the subquery's conditions on the outer FCP row itself, so the joined
			// row must also be a main formula with a CODEST.
			sqlBuf.append("     AND FCP.FORMPRINCIPAL = 'S'");
			sqlBuf.append("     AND FCP.CODEST IS NOT NULL");

			sqlBuf.append(" 	AND ")
					.append(SQLUtils.buildINClauseByValues(" TGFPRO.CODGRUPOPROD ", gruposProdutoHieraquia));

			// An empty where string becomes null, so no empty " AND ()" is appended when there is
			// no filter.
			String criteriaExp = StringUtils.getEmptyAsNull(japeFinder.getWhere());
			if (criteriaExp != null) {
				sqlBuf.append(" AND (").append(criteriaExp).append(')');
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSql = new NativeSql(jdbc);
			Object[] values = japeFinder.getValues();
			// Values are added in array order because they bind positionally to the placeholders
			// in the finder's where text.
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					nativeSql.addParameter(values[i]);
				}
			}
      helper = new PlanejamentoProducaoComprasHelper();
      // The helper receives the open JdbcWrapper before any of its calculations run.
      helper.loadNativeSql(jdbc);
      // longValue truncates, so an absent meta, zero or a fraction such as 0.5 all count as zero
      // and are replaced by the company's goal code.
      if (BigDecimalUtil.getValueOrZero(meta).longValue() == 0) {
        meta = helper.getMetaEmpresa(codEmp);
      }

			ResultSet rs = nativeSql.executeQuery(sqlBuf.toString());

			Element itensElement = new Element("entities");

			// Each result row is one product; every helper call below runs per product, so the
			// cost grows with the number of rows.
			while (rs.next()) {
				BigDecimal codProd = rs.getBigDecimal("CODPROD");

				Element entityElem = new Element("entity");
				// A null DECQTD becomes 0 and sets how many decimals formataValor uses for every
				// quantity of this product.
				BigDecimal qtdDecimais = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD"));
				XMLUtils.addContentElement(entityElem, "CODPROD", codProd);
				XMLUtils.addContentElement(entityElem, "DESCPROD", rs.getString("DESCRPROD"));
				XMLUtils.addContentElement(entityElem, "REFERENCIA", rs.getString("REFERENCIA"));
				XMLUtils.addContentElement(entityElem, "UNIDADE", rs.getString("CODVOL"));
				XMLUtils.addContentElement(entityElem, "QTDDECIMAIS", qtdDecimais);
				XMLUtils.addContentElement(entityElem, "CODGRUPOPROD",
						BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODGPROD")));
				// Quantidade disponível em estoque atual
				BigDecimal estoqueAtual = helper.getEstoqueAtual(codProd, codEmp);
				// Disponível em produção
				BigDecimal quantidadeEmProducao = helper.getEstoqueEmProducao(codProd);

				// Informação dos dados de ESTOQUE

				XMLUtils.addContentElement(entityElem, "DISESTATUAL", ProducaoUtils.formataValor(estoqueAtual, qtdDecimais));
				XMLUtils.addContentElement(entityElem, "DISPROD", ProducaoUtils.formataValor(quantidadeEmProducao, qtdDecimais));

				// Informação dos dados de PREVISÃO
				BigDecimal metaMes = helper.findPrevisaoMesEmpresa(codProd, meta, new Date());
				// The month forecast depends on the resolved meta; PREVDIF is derived from that
				// same forecast value.
				XMLUtils.addContentElement(entityElem, "PREVQTD", ProducaoUtils.formataValor(metaMes, qtdDecimais));
				XMLUtils.addContentElement(entityElem, "PREVDIF",
						helper.getDiasDifPrevisao(codProd, codEmp, new Date(), metaMes));

				// Informações da COBERTURA DE ESTOQUE
				int[] diasCoberturaJanela = helper.getDiasCoberturaEstoque(estoqueAtual, codProd, new Date(), meta);
				int diasJanelaEstoque = helper.getDiasJanelaEstoque(estoqueAtual, codProd, codEmp, new Date(), meta);

				XMLUtils.addContentElement(entityElem, "COBERESTQ", diasCoberturaJanela[0]);
				// The date on which current stock runs out; production coverage is measured from
				// this date onwards.
				Date dataCobertura = helper.getDataCoberturaEstoque(estoqueAtual, codProd, codEmp,
						diasCoberturaJanela[0]);
				XMLUtils.addContentElement(entityElem, "COBERFIM", helper.dataFormat(dataCobertura));

				// Informações da COBERTURA EM PRODUÇÃO
				int[] diasCoberturaJanelaProducao = helper.getDiasCoberturaEstoque(quantidadeEmProducao, codProd,
						dataCobertura, meta);
				// Production coverage starts where stock coverage ends, so the totals add: stock
				// covering 10 days and production 5 gives COBERTOTAL 15, and COBERFIMPROD is
				// computed from 15 days.
				XMLUtils.addContentElement(entityElem, "COBERPRODUCAO", diasCoberturaJanelaProducao[0]);
				XMLUtils.addContentElement(entityElem, "COBERFIMPROD", helper.dataFormat(helper
						.getDataCoberturaEstoque(quantidadeEmProducao, codProd, codEmp, diasCoberturaJanelaProducao[0] + diasCoberturaJanela[0])));
				XMLUtils.addContentElement(entityElem, "COBERTOTAL", diasCoberturaJanelaProducao[0] + diasCoberturaJanela[0]);
				XMLUtils.addContentElement(entityElem, "COBERJAN", diasJanelaEstoque);
				// Informações do PLANEJAMENTO
				BigDecimal quantidadePlantejamento = helper.getPlanejamentoQuantidade(codProd);
				XMLUtils.addContentElement(entityElem, "PLANQTD",
						ProducaoUtils.formataValor(quantidadePlantejamento, qtdDecimais));
				// The raw lead time is widened by the company's safety margin; this widened value
				// is used for PLANLEADTIME, the tolerance and the plan end date.
				BigDecimal planejamentoLeadTime = helper.getLeadTimeTotal(codProd);
				planejamentoLeadTime = helper.getLeadTimeComMargemSeguranca(planejamentoLeadTime, codEmp);
				XMLUtils.addContentElement(entityElem, "PLANLEADTIME", planejamentoLeadTime);

				// The sign of the tolerance picks one of three branches below for the plan window
				// and dates.
				BigDecimal planejamentoTolerancia = helper.getPlanejamentoJanelaTolerancia(codEmp, planejamentoLeadTime,
						diasCoberturaJanelaProducao[0] + diasCoberturaJanela[0]);
        // Defaults to today; only the negative tolerance branch moves it, and it is the start used
        // for PLANCOBERTURA.
        Date dataCoberturaPlan = new Date();
				// Zero tolerance: no window or tolerance is shown, and the plan runs from today to
				// today plus the lead time.
				if (planejamentoTolerancia.longValue() == 0) {
					XMLUtils.addContentElement(entityElem, "PLANJAN", "");
					XMLUtils.addContentElement(entityElem, "PLANTOLERANCIA", "");
					XMLUtils.addContentElement(entityElem, "PLANINICIO", helper.dataFormat(new Date()));
					XMLUtils.addContentElement(entityElem, "PLANFIM", helper.dataFormat(helper.addDays(new Date(),
							planejamentoLeadTime.intValue())));
				} else if (planejamentoTolerancia.longValue() > 0) {
					// Positive tolerance is shown as the window, with the plan still starting
					// today.
					XMLUtils.addContentElement(entityElem, "PLANJAN", planejamentoTolerancia);
					XMLUtils.addContentElement(entityElem, "PLANTOLERANCIA", "");
					XMLUtils.addContentElement(entityElem, "PLANINICIO", helper.dataFormat(new Date()));
					XMLUtils.addContentElement(entityElem, "PLANFIM", helper.dataFormat(helper.addDays(new Date(),
							planejamentoLeadTime.intValue())));
				} else {
					// Negative tolerance is shown as its absolute value and then negated so the
					// start shifts forward: tolerance -7 with lead time 20 gives a start of
					// today+7 and an end of today+27.
					XMLUtils.addContentElement(entityElem, "PLANJAN", "");
					XMLUtils.addContentElement(entityElem, "PLANTOLERANCIA", planejamentoTolerancia.abs());
					planejamentoTolerancia = BigDecimal.ZERO.subtract(planejamentoTolerancia);
					dataCoberturaPlan = helper.addDays(new Date(), planejamentoTolerancia.intValue());
					XMLUtils.addContentElement(entityElem, "PLANINICIO", helper.dataFormat(dataCoberturaPlan));
					XMLUtils.addContentElement(entityElem, "PLANFIM", helper.dataFormat(helper.addDays(dataCoberturaPlan,
							planejamentoLeadTime.intValue())));
				}

				// The coverage of the planned quantity is counted from the plan start chosen
				// above.
				int[] diasCoberturaPlanejamento = helper.getDiasCoberturaEstoque(quantidadePlantejamento, codProd,
						dataCoberturaPlan, meta);
				XMLUtils.addContentElement(entityElem, "PLANCOBERTURA", diasCoberturaPlanejamento[0]);
        XMLUtils.addContentElement(entityElem, "ETAPA", helper.getEtapa(codEmp, codProd));
        // CODEMP and the resolved CODMETA are echoed so the client can send them back to
        // atualizaLinha and the goal pop-up.
        XMLUtils.addContentElement(entityElem, "CODEMP", codEmp);
        XMLUtils.addContentElement(entityElem, "CODMETA", meta);
        XMLUtils.addContentElement(entityElem, "PRODUCAOMIN", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PRODUCAOMIN")));
				itensElement.addContent(entityElem);
			}

			// Releases the helper's query resources once the loop ends, before the result is
			// attached.
			helper.closeNativeSql();
			ctx.getBodyElement().addContent(itensElement);
		} catch (Exception e) {
			// Any failure is rethrown through MGEModelException; the finally block still closes
			// the JDBC session.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The container lifecycle callbacks have no work to do in this bean.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Keeps the container context for the rollback calls in the catch blocks.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Lists sale items (TIPMOV 'V') of released notes (STATUSNOTA 'L') of one product and company,
	 * negotiated from the start of the current month up to but not including now.
	 */
	public void getVendasProdutos(ServiceContext ctx) throws Exception {
	  JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper(); 
		try {

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parametros, "CODEMP");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(parametros, "CODPROD");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql query = new NativeSql(jdbc);

			query.appendSql(
					" SELECT PRO.CODPROD, PRO.DESCRPROD, CAB.NUNOTA, PAR.CODPARC, PAR.NOMEPARC, ");
			query.appendSql("    ITE.QTDNEG, ITE.VLRUNIT, ITE.VLRDESC ");
			query.appendSql("  FROM TGFITE ITE, TGFCAB CAB, TGFTOP TOP1, TGFPRO PRO, TGFPAR PAR ");
			query.appendSql(" WHERE ITE.NUNOTA = CAB.NUNOTA");
			query.appendSql("    AND TOP1.CODTIPOPER = CAB.CODTIPOPER");
			// The note is joined to the operation type version whose DHALTER equals the note's
			// DHTIPOPER, so each item matches a single TOP version.
			query.appendSql("   AND TOP1.DHALTER = CAB.DHTIPOPER  ");
			query.appendSql("   AND TOP1.TIPMOV = 'V'");
			query.appendSql("   AND CAB.STATUSNOTA = 'L'");
			query.appendSql("   AND PRO.CODPROD = ITE.CODPROD");
			query.appendSql("   AND CAB.CODPARC = PAR.CODPARC");
			query.appendSql("   AND PRO.CODPROD = :CODPROD");
			query.appendSql("   AND CAB.DTNEG < :DTATUAL");
			query.appendSql("  AND CAB.DTNEG >= :DTINICIO");
			query.appendSql("  AND CAB.CODEMP = ITE.CODEMP");
			query.appendSql("  AND CAB.CODEMP = :CODEMP");
			query.setNamedParameter("CODEMP", codEmp);
			query.setNamedParameter("CODPROD", codProd);
			// Both date bounds pass through helper.dataFormat; the helper is never given a
			// JdbcWrapper here, since only its date functions are used.
			query.setNamedParameter("DTINICIO", helper.dataFormat(helper.getDataInicioMes(new Date())));
			query.setNamedParameter("DTATUAL", helper.dataFormat(new Date()));
			ResultSet rs = query.executeQuery();

			// With no catch block, a query error reaches the caller unchanged, while finally still
			// closes the session.
			Element resposta = new Element("resposta");
			while (rs.next()) {
				Element item = new Element("item");
				XMLUtils.addContentElement(item, "NUNOTA", rs.getString("NUNOTA"));
				XMLUtils.addContentElement(item, "CODPAR", rs.getString("CODPARC"));
				XMLUtils.addContentElement(item, "NOMEPAR", rs.getString("NOMEPARC"));
				XMLUtils.addContentElement(item, "QTDNEG", rs.getBigDecimal("QTDNEG"));
				XMLUtils.addContentElement(item, "PRECOUN", rs.getBigDecimal("VLRUNIT"));
				XMLUtils.addContentElement(item, "DESCONTO", rs.getBigDecimal("VLRDESC"));
				XMLUtils.addContentElement(item, "CODPROD", rs.getString("CODPROD"));
				XMLUtils.addContentElement(item, "DESCRPROD", rs.getString("DESCRPROD"));
				resposta.addContent(item);
			}
			ctx.getBodyElement().addContent(resposta);
		} finally {
			JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
	}

	/**
	 * Returns the goal rows of one product and goal code dated from the start of the current month
	 * onwards, limited to rows whose other dimensions are all zero or a single space.
	 */
	public void getMetasPopUp(ServiceContext ctx) throws Exception {
		PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet resultSet = null;
		// Two formats are kept: "MMM/yyyy" for display and "dd/MM/yyyy" for DTREFORG, the text
		// salvaMeta turns back into a timestamp.
		final SimpleDateFormat dfMesAno = new SimpleDateFormat();
		dfMesAno.applyPattern("MMM/yyyy");
		final SimpleDateFormat dfTimeStamp = new SimpleDateFormat();
		dfTimeStamp.applyPattern("dd/MM/yyyy");
		// Parameters are read before the try, so a missing "param", produto or empresa fails
		// before any session is opened.
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "produto");
		BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
		BigDecimal codMeta = XMLUtils.getAttributeAsBigDecimal(parametros, "meta");

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql query = new NativeSql(jdbc);

			query.appendSql(
					" SELECT CODMETA,CODEMP,DTREF,CODPROD,CODGRUPOPROD,CODLOCAL,CODPROJ,CODCENCUS ");
			query.appendSql(" 	,CODNAT,CODREG,CODGER,CODVEND,CODPARC,CODUF,CODCID,CODPAIS,CODTIPPARC");
			query.appendSql(" 	,CONTROLE,MARCA,QTDPREV  ");
			query.appendSql(" FROM TGMMET  ");
			query.appendSql(" WHERE CODPROD = :CODPROD ");
			query.appendSql(" 	AND CODMETA = :CODMETA ");
			query.appendSql(" 	AND DTREF  >= :AGORA ");
			query.appendSql(" 	AND CODLOCAL = 0 ");
			query.appendSql(" 	AND CODPROJ = 0 ");
			query.appendSql(" 	AND CODCENCUS = 0 ");
			query.appendSql(" 	AND CODNAT = 0 ");
			query.appendSql(" 	AND CODREG = 0 ");
			query.appendSql(" 	AND CODGER = 0 ");
			query.appendSql(" 	AND CODVEND = 0 ");
			query.appendSql(" 	AND CODPARC = 0 ");
			query.appendSql(" 	AND CODUF = 0 ");
			query.appendSql(" 	AND CODCID = 0 ");
			query.appendSql(" 	AND CODPAIS = 0 ");
			query.appendSql(" 	AND CODTIPPARC = 0 ");
			query.appendSql(" 	AND CONTROLE  = ' ' ");
			query.appendSql(" 	AND MARCA = ' ' ");
			// Rows for company 0 are returned alongside those of the requested company.
			query.appendSql(" 	AND CODEMP  IN (:CODEMP,0) ");

			query.setNamedParameter("CODEMP", codEmp);
			query.setNamedParameter("CODPROD", codProd);
			query.setNamedParameter("CODMETA", codMeta);
			query.setNamedParameter("AGORA", helper.dataFormat(helper.getDataInicioMes(new Date())));
			resultSet = query.executeQuery();
			Element itensElement = new Element("metas");

			while (resultSet.next()) {
				Element controle = new Element("meta");
				XMLUtils.addContentElement(controle, "CODMETA", resultSet.getBigDecimal("CODMETA"));
				// The full reference date is kept as DTREFORG so the row can be located again when
				// saved.
				XMLUtils.addContentElement(controle, "DTREFORG",
						dfTimeStamp.format(resultSet.getTimestamp("DTREF")));
				XMLUtils.addContentElement(controle, "DTREF", dfMesAno.format(resultSet.getTimestamp("DTREF")));
				XMLUtils.addContentElement(controle, "CODPROD", resultSet.getBigDecimal("CODPROD"));
				XMLUtils.addContentElement(controle, "CODGRUPOPROD", resultSet.getBigDecimal("CODGRUPOPROD"));
				XMLUtils.addContentElement(controle, "CODLOCAL", resultSet.getBigDecimal("CODLOCAL"));
				XMLUtils.addContentElement(controle, "CODPROJ", resultSet.getBigDecimal("CODPROJ"));
				XMLUtils.addContentElement(controle, "CODCENCUS", resultSet.getBigDecimal("CODCENCUS"));
				XMLUtils.addContentElement(controle, "CODNAT", resultSet.getBigDecimal("CODNAT"));
				XMLUtils.addContentElement(controle, "CODREG", resultSet.getBigDecimal("CODREG"));
				XMLUtils.addContentElement(controle, "CODGER", resultSet.getBigDecimal("CODGER"));
				XMLUtils.addContentElement(controle, "CODVEND", resultSet.getBigDecimal("CODVEND"));
				XMLUtils.addContentElement(controle, "CODPARC", resultSet.getBigDecimal("CODPARC"));
				XMLUtils.addContentElement(controle, "CODUF", resultSet.getBigDecimal("CODUF"));
				XMLUtils.addContentElement(controle, "CODCID", resultSet.getBigDecimal("CODCID"));
				XMLUtils.addContentElement(controle, "CODPAIS", resultSet.getBigDecimal("CODPAIS"));
				XMLUtils.addContentElement(controle, "QTDPREV", resultSet.getBigDecimal("QTDPREV"));
				XMLUtils.addContentElement(controle, "CODEMP", resultSet.getBigDecimal("CODEMP"));
				itensElement.addContent(controle);
			}
			ctx.getBodyElement().addContent(itensElement);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes edited forecast quantities back: for each child of "metas" it finds the goal entity
	 * by its full key and sets its QTDPREV.
	 */
	public void salvaMeta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		BigDecimal zero = BigDecimalUtil.ZERO_VALUE;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentEntity = null;
		DynamicVO metaVO = null;

		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "metas");
		List<Element> metas = parametros.getChildren();
		try {
			// The Jape session is opened before the loop so every lookup and update runs inside
			// it.
			hnd = JapeSession.open();
			Iterator<Element> ite = metas.iterator();
			while (ite.hasNext()) {
				Element meta = ite.next();
				BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(meta, "CODPROD");
				BigDecimal codMeta = XMLUtils.getContentChildAsBigDecimal(meta, "CODMETA");
				BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(meta, "CODEMP");
				// DTREFORG is expected in the "dd/MM/yyyy" text written by getMetasPopUp,
				// converted below by TimeUtils.toTimestamp.
				String dataReferencia = XMLUtils.getContentChildAsString(meta, "DTREFORG");
				BigDecimal quantidade = XMLUtils.getContentChildAsBigDecimal(meta, "QTDPREV");
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// The key is goal, date, company and product followed by fixed parts: thirteen
				// zeros, two single spaces and two more zeros, so only goal rows holding those
				// defaults are found.
				persistentEntity = dwfEntityFacade.findEntityByPrimaryKey("MetaAtual",
						new Object[]{codMeta, TimeUtils.toTimestamp(dataReferencia), codEmp, codProd, zero, zero, zero,
						zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, " ", " ", zero, zero});
				metaVO = (DynamicVO) persistentEntity.getValueObject();
				metaVO.setProperty("QTDPREV", quantidade);
				// Setting the changed value object back on the entity is the step that stores the
				// new QTDPREV.
				persistentEntity.setValueObject((EntityVO) metaVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a production plan for a product and lot, then builds purchase requisitions from the
	 * raw materials of its formula, one per supplier, linked to that plan; any failure marks the
	 * transaction for rollback.
	 */
	public void gerarPlanejamentoProducao(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
		try {

      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
      BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODPROD");
      BigDecimal codGruProducao = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODGRUPOPROD");
      BigDecimal quantidade = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "PLANQTD");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODEMP");
      BigDecimal numLote = XMLUtils.getAttributeAsBigDecimal(itemElement, "NUMLOTE");

			// A zero quantity is rejected before any lot lookup or plan is created.
			if (BigDecimalUtil.getValueOrZero(quantidade).signum() == 0) {
        throw new Exception("A quantidade do planejamento não pode ser zero.");
			}

			// Criando o planejamento para referenciar juntamente com a Requisição de Compra.
      PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();
      helper.loadNativeSql(jdbc);

      String arquivo = "";

      // Without a lot number one is taken from the helper under a key of "PRODUTO"+product, or
      // "GRUPO PRODUCAO"+group when the group is non-zero; product 123 with group 0 gives
      // "PRODUTO123".
      if (numLote == null) {
        if (BigDecimalUtil.getValueOrZero(codGruProducao).longValue() == 0) {
          arquivo = "PRODUTO" + codProd;
        } else {
          arquivo = "GRUPO PRODUCAO" + codGruProducao;
        }
        numLote = helper.buscarNroLoteMPAutom(arquivo, codEmp);
      } else {
        // With an explicit lot, a non-zero result from getLoteProducao means this product already
        // has a plan for the lot, which is refused.
        BigDecimal loteProduto = BigDecimal.ZERO;
        loteProduto = helper.getLoteProducao(codProd, numLote);

        if (BigDecimalUtil.getValueOrZero(loteProduto).longValue() != 0) {
          throw new Exception("Já existe um planejamento com este lote para este produto");
        }
      }

      // The returned plan number is passed to every requisition generated below so they point back
      // to this plan.
      BigDecimal numPlan = helper.criaPlanejamento(dwfFacade, codProd, codEmp, quantidade, numLote);

			// Porta lógica validação central de compra
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			// Gerar a requisição de compra.
      ArrayList<PlanejamentoProducaoComprasHelper.ComponenteFormulaProduto> listaMP;
      // Raw materials are fetched for the whole planned quantity, then identical items are merged
      // and split by supplier.
      listaMP = helper.buscaMateriaPrimaProduto(codProd, quantidade, true);

			// agrupando itens da matéria prima
      Collection<PlanejamentoProducaoComprasHelper.ComponenteFormulaProduto> listaMpAgrupada = helper.agrupaItens(listaMP);

			// Coloca os itens da Requisição em uma estrutura específica por fornecedor.
      Collection<PlanejamentoProducaoComprasHelper.PedidoCompra> pedidos;
      pedidos = helper.agrupaItensPorFornecedor(listaMpAgrupada);

			// Para cada fornecedor será criado um cabeçalho e para cada item um itemNota.
      for (PlanejamentoProducaoComprasHelper.PedidoCompra pedido : pedidos) {
        // One requisition per supplier group, each carrying the same lot, company, product and
        // plan number.
        helper.gerarRequisicaoCompra(pedido, numLote, codEmp, codProd, numPlan);
			}
		} catch (Exception e) {
			// Marking rollback keeps a plan and any requisitions already generated from being
			// committed when a later step fails.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
	}

	/**
	 * Recomputes the planned coverage in days for an edited quantity starting from the line's plan
	 * start date, returning it as PLANCOBERTURA.
	 */
	public void atualizaLinha(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
		PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();

		Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODPROD");
		BigDecimal quantidade = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "PLANQTD");
		// CODEMP must be present, although only its presence is checked here.
		XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODEMP");
		BigDecimal codMeta = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODMETA");
    Timestamp datainicioPlan = XMLUtils.getRequiredAttributeAsTimestamp(itemElement, "PLANINICIO");
		try {
			hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
			helper.loadNativeSql(jdbc);
			// Zero quantity is rejected after the helper is loaded but before any coverage is
			// computed.
			if (BigDecimalUtil.getValueOrZero(quantidade).signum() == 0) {
        throw new Exception("A quantidade do planejamento não pode ser zero.");
			}
      // Uses the same helper method as the grid's PLANCOBERTURA, with the goal code the grid sent
      // back as CODMETA.
      int[] diasCoberturaPlanejamento = helper.getDiasCoberturaEstoque(quantidade, codProd, datainicioPlan, codMeta);
			Element itensElement = new Element("resposta");
			XMLUtils.addContentElement(itensElement, "PLANCOBERTURA", diasCoberturaPlanejamento[0]);
      ctx.getBodyElement().addContent(itensElement);
    } catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }

	}

	/**
	 * Returns the pending plans of a production group for a company, as the XML element the helper
	 * builds.
	 */
	public void getLotesProducao(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
		PlanejamentoProducaoComprasHelper helper = new PlanejamentoProducaoComprasHelper();
		try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      helper.loadNativeSql(jdbc);

      Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
      BigDecimal codGrupoProducao = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODGRUPOPROD");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "CODEMP");

      Element resposta = helper.getPlanejamentosPendendesDoGrupoProducao(codGrupoProducao, codEmp);
      // The helper's query resources are released before its element is attached to the response.
      helper.closeNativeSql();
      ctx.getBodyElement().addContent(resposta);
    } catch (Exception e) {
      // The stack trace is printed before the rollback and rethrow, in addition to the exception
      // reaching the caller.
      e.printStackTrace();
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
	}

}
