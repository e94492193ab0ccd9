/*
 * Computes production-planning figures for a product and company (stock on hand, stock still in
 * production, month-to-date sales against a monthly forecast, days of stock coverage and lead
 * times) and turns a plan into persisted plan rows, stage rows and purchase requisitions for its
 * raw materials. loadNativeSql must run first: it builds the reusable NativeSql objects held in
 * the fields, and every query method rebinds named parameters on one of those shared objects, so
 * calls on one instance share statement state. The coverage methods walk day by day through
 * calendar months, taking each month's forecast from findPrevisaoMesEmpresa. For purchasing,
 * buscaMateriaPrimaProduto expands a formula recursively, agrupaItens and agrupaItensPorFornecedor
 * merge the result, and gerarRequisicaoCompra writes link rows and builds the requisition through
 * CACHelper. closeNativeSql releases the queries when the caller is done.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class PlanejamentoProducaoComprasHelper {

	/**
	 * Becomes true only after the last query in loadNativeSql is built; closeNativeSql checks it,
	 * so nothing is released when loading never finished.
	 */
	private boolean isLoad = false;

	/**
	 * Summed stock for a product and company, read by getEstoqueAtual; its SQL can be replaced
	 * through a parameter in loadNativeSql.
	 */
	private NativeSql queryEstoqueAtual;

	/**
	 * Sum of QTDPROD over plans not yet concluded, read by getEstoqueEmProducao.
	 */
	private NativeSql queryEstoqueEmProducao;

	/**
	 * Stock already posted under the lot numbers of active plans; getEstoqueEmProducao subtracts
	 * it from the planned total.
	 */
	private NativeSql queryEstoqueEmProducaoEmEstoque;

	/**
	 * Forecast quantity for one product, goal code and year-month, the basis of every daily-demand
	 * figure in this class.
	 */
	private NativeSql queryPrevisaoMesEmpresa;

	/**
	 * Month-to-date quantity sold, bounded by the dates bound in getVendas.
	 */
	private NativeSql queryVendas;

	private NativeSql queryPlanejamentoQuantidade;

	private NativeSql queryPlanejamentoLeadTime;

	private NativeSql queryCodEstruturaPlanejamentoLeadTime;

	private NativeSql queryPlanejamentoJanelaTolerancia;

	private NativeSql queryEtapa;

	private NativeSql queryMetaEmpresa;
	
	private NativeSql queryBuscaMateriaPrimaProduto;
	
	private NativeSql queryFirstEtapa;

	private NativeSql queryNunota;
	
	private NativeSql queryEstruturaProducao;

	private NativeSql queryLeadTimeTotal;

	private NativeSql queryPlanejamentosPendendesDoGrupoProducao;
	
	private NativeSql queryLoteProducao;

	private NativeSql queryPlanejamentoProduto;

	private NativeSql queryUltDataMeta;

	/**
	 * Builds every query on the given connection wrapper and marks each reusable, so later calls
	 * only rebind parameters and execute. It must run before any query method, because until then
	 * the fields are null.
	 */
	public void loadNativeSql(JdbcWrapper jdbc) throws Exception {

		this.queryEstoqueAtual = new NativeSql(jdbc);
		this.queryEstoqueAtual.setReuseStatements(true);

		// A non-empty value of this parameter replaces the built-in stock query entirely;
		// getEstoqueAtual still binds CODEMP and CODPROD on it and reads an ESTOQUE column, so a
		// custom query has to keep that shape.
		String queryPersonalizada = (String) MGECoreParameter.getParameter("prod.consulta.estoque.planejamento.producao");

		if (StringUtils.getEmptyAsNull(queryPersonalizada) != null) {
			this.queryEstoqueAtual.appendSql(queryPersonalizada);
		} else {
			this.queryEstoqueAtual.appendSql(" SELECT SUM(EST.ESTOQUE) AS ESTOQUE ");
			this.queryEstoqueAtual.appendSql("  FROM TGFEST EST, ");
			this.queryEstoqueAtual.appendSql("  		TGFPRO PRO , ");
			this.queryEstoqueAtual.appendSql("  		TGFEMP EMP ");
			this.queryEstoqueAtual.appendSql("  WHERE EST.CODEMP = EMP.CODEMP ");
			this.queryEstoqueAtual.appendSql("  AND EST.CODPROD = PRO.CODPROD");
			this.queryEstoqueAtual.appendSql("  AND EST.CODPROD = :CODPROD");
			this.queryEstoqueAtual.appendSql("  AND EST.CODEMP = :CODEMP");
		}
		this.queryEstoqueEmProducao = new NativeSql(jdbc);
		this.queryEstoqueEmProducao.setReuseStatements(true);
		// No company filter is applied, so open plans of every company are summed for the product.
		this.queryEstoqueEmProducao.appendSql("SELECT SUM (QTDPROD) TOTAL ");
		this.queryEstoqueEmProducao.appendSql("   FROM TGFPLP");
		this.queryEstoqueEmProducao.appendSql("  WHERE CONCLUIDO = 'N' ");
		this.queryEstoqueEmProducao.appendSql("   AND CODPROD = :CODPROD ");

		this.queryEstoqueEmProducaoEmEstoque = new NativeSql(jdbc);
		this.queryEstoqueEmProducaoEmEstoque.setReuseStatements(true);
		this.queryEstoqueEmProducaoEmEstoque.appendSql("SELECT nullvalue(SUM(ESTOQUE), 0) ESTOQUE ");
		this.queryEstoqueEmProducaoEmEstoque.appendSql("  FROM TGFEST EST, ");
		this.queryEstoqueEmProducaoEmEstoque.appendSql("   	TGFPLP PLP");
		this.queryEstoqueEmProducaoEmEstoque.appendSql(" WHERE PLP.CODPROD = EST.CODPROD ");
		// Lot numbers are numeric on the plan but are matched against the stock control string,
		// hence the conversion to varchar.
		this.queryEstoqueEmProducaoEmEstoque.appendSql("   AND convertToVarchar(PLP.NUMLOTE) = EST.CONTROLE ");
		// Only plans whose lot status is 'A' contribute stock here.
		this.queryEstoqueEmProducaoEmEstoque.appendSql("   AND STATUSLOTE = 'A'");
		this.queryEstoqueEmProducaoEmEstoque.appendSql("   AND PLP.CODPROD = :CODPROD");

		// previsao vendas empresa
		this.queryPrevisaoMesEmpresa = new NativeSql(jdbc);
		// DATAREF is bound as a yyyyMM string by findPrevisaoMesEmpresa, so the match depends on
		// yearmonth producing the same form for DTREF.
		this.queryPrevisaoMesEmpresa.setReuseStatements(true);
		this.queryPrevisaoMesEmpresa.appendSql(" SELECT ");
		this.queryPrevisaoMesEmpresa.appendSql("       SUM(MET.QTDPREV) AS QDTPREV ");
		this.queryPrevisaoMesEmpresa.appendSql(" FROM TGMMET MET, ");
		this.queryPrevisaoMesEmpresa.appendSql("  TGFPRO PRO");
		this.queryPrevisaoMesEmpresa.appendSql(" WHERE PRO.CODPROD = MET.CODPROD");
		this.queryPrevisaoMesEmpresa.appendSql("  AND PRO.CODPROD = :CODPROD");
		this.queryPrevisaoMesEmpresa.appendSql("  AND MET.CODMETA = :CODMETA");
		this.queryPrevisaoMesEmpresa.appendSql("  AND yearmonth(DTREF) = :DATAREF");

		this.queryVendas = new NativeSql(jdbc);
		this.queryVendas.setReuseStatements(true);
		this.queryVendas.appendSql(" SELECT SUM (ITE.QTDNEG) QUANTIDADE ");
		this.queryVendas.appendSql("   FROM TGFITE ITE, ");
		this.queryVendas.appendSql("   TGFCAB CAB, ");
		this.queryVendas.appendSql("   TGFTOP TOP1");
		this.queryVendas.appendSql(" WHERE ITE.NUNOTA = CAB.NUNOTA ");
		this.queryVendas.appendSql("  AND TOP1.CODTIPOPER = CAB.CODTIPOPER");
		// The operation type is matched on both its code and the DHALTER version recorded on the
		// header, so the version in force when the note was made is the one checked.
		this.queryVendas.appendSql("  AND TOP1.DHALTER = CAB.DHTIPOPER ");
		// Only movements of type 'V' on headers with status 'L' count as sales.
		this.queryVendas.appendSql("  AND TOP1.TIPMOV = 'V'");
		this.queryVendas.appendSql("  AND CAB.STATUSNOTA = 'L'");
		this.queryVendas.appendSql("  AND CAB.CODEMP = ITE.CODEMP");
		this.queryVendas.appendSql("  AND CAB.CODEMP = :CODEMP");
		this.queryVendas.appendSql("  AND ITE.CODPROD = :CODPROD");
		// The range is half-open: from the first day of the month up to, but not including, the
		// date bound as DTATUAL.
		this.queryVendas.appendSql("  AND CAB.DTNEG >= :DTINICIO");
		this.queryVendas.appendSql("  AND CAB.DTNEG < :DTATUAL");

		this.queryPlanejamentoQuantidade = new NativeSql(jdbc);
		this.queryPlanejamentoQuantidade.setReuseStatements(true);
		// The subquery keeps the lowest VARIACAO per product, location and control among the main
		// formulas; getPlanejamentoQuantidade reads only the first row of the ordered result.
		this.queryPlanejamentoQuantidade.appendSql(" SELECT nullvalue(MULTIPLOIDEAL,0) QUANTIDADE ");
		this.queryPlanejamentoQuantidade.appendSql("    FROM TGFFCP FCP");
		this.queryPlanejamentoQuantidade.appendSql(" WHERE FCP.FORMPRINCIPAL = 'S'");
		this.queryPlanejamentoQuantidade.appendSql(" AND FCP.CODPROD = :CODPROD");
		this.queryPlanejamentoQuantidade.appendSql(" AND FCP.VARIACAO = (SELECT ");
		this.queryPlanejamentoQuantidade.appendSql("						  MIN (VARIACAO) ");
		this.queryPlanejamentoQuantidade.appendSql("					  FROM ");
		this.queryPlanejamentoQuantidade.appendSql("						  TGFFCP FCP2");
		this.queryPlanejamentoQuantidade.appendSql("                     WHERE ");
		this.queryPlanejamentoQuantidade.appendSql("                         FCP2.CODPROD = FCP.CODPROD AND ");
		this.queryPlanejamentoQuantidade.appendSql("                         FCP2.CODLOCAL = FCP.CODLOCAL AND ");
		this.queryPlanejamentoQuantidade.appendSql("						    FCP2.CONTROLE = FCP.CONTROLE ");
		this.queryPlanejamentoQuantidade.appendSql("                     ) ");
		this.queryPlanejamentoQuantidade.appendSql(" ORDER BY VARIACAO  ");

		this.queryPlanejamentoLeadTime = new NativeSql(jdbc);
		this.queryPlanejamentoLeadTime.setReuseStatements(true);
		// nullvalue turns an empty sum into 0, so a structure code with no stages, including the 0
		// bound when no structure is found, yields zero lead time.
		this.queryPlanejamentoLeadTime.appendSql(" SELECT nullvalue(SUM(ETAPA.LEADTIME), 0) LEADTIME ");
		this.queryPlanejamentoLeadTime.appendSql("   FROM TGFEEP ETAPA");
		this.queryPlanejamentoLeadTime.appendSql(" WHERE  ETAPA.CODEST = :CODEST");

		this.queryCodEstruturaPlanejamentoLeadTime = new NativeSql(jdbc);
		this.queryCodEstruturaPlanejamentoLeadTime.setReuseStatements(true);
		// Finds the structure through the product's group rather than the formula itself; the
		// ORDER BY makes the first row the one with the lowest VARIACAO.
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql(" SELECT GRU.CODEST ");
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql("   FROM TGFFCP FCP INNER JOIN TGFPRO PRO ON (FCP.CODPROD = PRO.CODPROD) ");
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql(" 					INNER JOIN TGAGRU GRU ON (GRU.CODGPROD = PRO.CODGPROD) ");
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql(" WHERE FCP.FORMPRINCIPAL = 'S' ");
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql(" AND FCP.CODPROD = :CODPROD ");
		this.queryCodEstruturaPlanejamentoLeadTime.appendSql(" ORDER BY VARIACAO ");

		this.queryPlanejamentoJanelaTolerancia = new NativeSql(jdbc);
		this.queryPlanejamentoJanelaTolerancia.setReuseStatements(true);
		// MARGSEGPCP is read as a percentage by getLeadTimeComMargemSeguranca.
		this.queryPlanejamentoJanelaTolerancia.appendSql(" SELECT MARGSEGPCP ");
		this.queryPlanejamentoJanelaTolerancia.appendSql(" FROM TGFEMP");
		this.queryPlanejamentoJanelaTolerancia.appendSql(" WHERE CODEMP = :CODEMP");

		this.queryEtapa = new NativeSql(jdbc);
		this.queryEtapa.setReuseStatements(true);
		// Stages that have started (DTINI set) but not finished (DTFIM null); getEtapa
		// concatenates them in stage order.
		this.queryEtapa.appendSql(" SELECT PLANJ.NUMLOTE ,ETAPA.CQL, ETAPA.ABRVETAPA, PLANJ.OBSERVACAO ");
		this.queryEtapa.appendSql(" FROM TGFEPL ETAPA,");
		this.queryEtapa.appendSql(" TGFPLP PLANJ");
		this.queryEtapa.appendSql(" WHERE ETAPA.NUMPLAN = PLANJ.NUMPLAN");
		this.queryEtapa.appendSql(" AND ETAPA.DTFIM IS NULL");
		this.queryEtapa.appendSql(" AND ETAPA.DTINI IS NOT NULL");
		this.queryEtapa.appendSql(" AND PLANJ.CODPROD = :CODPROD");
		this.queryEtapa.appendSql(" AND PLANJ.CODEMP = :CODEMP");
		this.queryEtapa.appendSql(" ORDER BY ETAPA.ETAPA");

		this.queryMetaEmpresa = new NativeSql(jdbc);
		this.queryMetaEmpresa.setReuseStatements(true);
		// CODMETA of the company is the goal code later bound into the forecast and last-goal-date
		// queries.
		this.queryMetaEmpresa.appendSql(" SELECT CODMETA FROM TGFEMP");
		this.queryMetaEmpresa.appendSql(" WHERE CODEMP = :CODEMP ");

		this.queryBuscaMateriaPrimaProduto = new NativeSql(jdbc);
		this.queryBuscaMateriaPrimaProduto.setReuseStatements(true);
		// Lists the ingredients of the product's main formula with their mix quantity per unit and
		// the ingredient's supplier; CODEST tells buscaMateriaPrimaProduto whether the formula has
		// a production structure.
		this.queryBuscaMateriaPrimaProduto.appendSql(" SELECT ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CODMATPRIMA, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CODVOL, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     MPPRO.CODPARCFORN, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.QTDMISTURA, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CONTROLE, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CONTROLEMP, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.VARIACAO, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CODLOCAL, ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     FCP.CODEST ");
		this.queryBuscaMateriaPrimaProduto.appendSql(" FROM  ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     TGFFCP FCP ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     INNER JOIN TGFICP ICP ON ");
		this.queryBuscaMateriaPrimaProduto.appendSql("		 FCP.CODPROD = ICP.CODPROD AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("		 FCP.CODLOCAL = ICP.CODLOCAL AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("		 FCP.VARIACAO = ICP.VARIACAO AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("		 FCP.CONTROLE = ICP.CONTROLE ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     INNER JOIN TGFPRO MPPRO ON MPPRO.CODPROD = ICP.CODMATPRIMA ");
		this.queryBuscaMateriaPrimaProduto.appendSql(" WHERE  ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.CODPROD = :CODPROD AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     FCP.FORMPRINCIPAL = 'S' AND ");
		// Ingredients flagged not to update stock are left out of purchasing.
		this.queryBuscaMateriaPrimaProduto.appendSql("     ICP.ATUALESTOQUE <> 'N' AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("     FCP.VARIACAO = (SELECT ");
		this.queryBuscaMateriaPrimaProduto.appendSql("						  MIN (VARIACAO) ");
		this.queryBuscaMateriaPrimaProduto.appendSql("					  FROM ");
		this.queryBuscaMateriaPrimaProduto.appendSql("						  TGFFCP ");
		this.queryBuscaMateriaPrimaProduto.appendSql("                     WHERE ");
		this.queryBuscaMateriaPrimaProduto.appendSql("                         TGFFCP.CODPROD = FCP.CODPROD AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("                         TGFFCP.CODLOCAL = FCP.CODLOCAL AND ");
		this.queryBuscaMateriaPrimaProduto.appendSql("						  TGFFCP.CONTROLE = FCP.CONTROLE ");
		this.queryBuscaMateriaPrimaProduto.appendSql("                     ) ");
		
		this.queryFirstEtapa = new NativeSql(jdbc);
		this.queryFirstEtapa.setReuseStatements(true);
		// MIN over the group's structure stages gives one row even when none match, with a null
		// that getFirstEtapa turns into zero.
		this.queryFirstEtapa.appendSql(" SELECT MIN(CODETP) ETAPA ");
		this.queryFirstEtapa.appendSql(" 	FROM TGFESP ESP INNER JOIN TGFEEP ETA ON (ESP.CODEST   = ETA.CODEST), ");
		this.queryFirstEtapa.appendSql(" 		 TGAGRU GRU INNER JOIN TGFPRO PRO ON (GRU.CODGPROD = PRO.CODGPROD) ");
		this.queryFirstEtapa.appendSql(" WHERE ESP.CODEST  = GRU.CODEST ");
		this.queryFirstEtapa.appendSql(" 	AND PRO.CODPROD = :CODPROD ");
		
		this.queryNunota = new NativeSql(jdbc);
		this.queryNunota.setReuseStatements(true);
		// Returns the model order (NUNOTA) attached to the structure of the product's main
		// formula; gerarRequisicaoCompra copies its operation type, cost center, nature and
		// partner into a new requisition.
		this.queryNunota.appendSql(" SELECT  ESP.NUNOTA ");
		this.queryNunota.appendSql("   FROM TGFFCP FCP INNER JOIN TGFESP ESP   ON (FCP.CODEST = ESP.CODEST), ");
		this.queryNunota.appendSql("        TGAGRU GRU ");
		this.queryNunota.appendSql(" WHERE FCP.CODPROD = :CODPROD ");
		this.queryNunota.appendSql("   AND GRU.CODGPROD = ((SELECT PROG.CODGPROD FROM TGFPRO PROG WHERE PROG.CODPROD = FCP.CODPROD)) ");
		this.queryNunota.appendSql("   AND FCP.VARIACAO = (SELECT MIN (A.VARIACAO) ");
		this.queryNunota.appendSql("                       	FROM TGFFCP A");
		this.queryNunota.appendSql("                       WHERE A.FORMPRINCIPAL = 'S' ");
		this.queryNunota.appendSql("                       	AND A.CODPROD = FCP.CODPROD ");
		this.queryNunota.appendSql("                      	AND FCP.CONTROLE  = A.CONTROLE ");
		this.queryNunota.appendSql("                      	AND FCP.CODLOCAL = A.CODLOCAL ");
		this.queryNunota.appendSql("                      )");
		
		this.queryEstruturaProducao = new NativeSql(jdbc);
		this.queryEstruturaProducao.setReuseStatements(true);
		// Stages come back ordered by CODETP, and criaPlanejamento relies on that order to
		// accumulate lead times.
		this.queryEstruturaProducao.appendSql(" SELECT ETA.CODEST, ETA.CODETP, ETA.DESCRICAO, ETA.ABREVIACAO, ETA.LEADTIME, ");
		this.queryEstruturaProducao.appendSql("        ETA.LEADTIMECQL, ETA.GERAPRODUCAO, ETA.CQL, ETA.TOPPROD, ESP.NUNOTA ");
		this.queryEstruturaProducao.appendSql("  	FROM TGFESP ESP INNER JOIN  TGFEEP ETA ON (ESP.CODEST = ETA.CODEST), ");
		this.queryEstruturaProducao.appendSql("       TGFPRO PRO INNER JOIN  TGAGRU GRU ON (PRO.CODGPROD = GRU.CODGPROD) ");
		this.queryEstruturaProducao.appendSql(" WHERE ESP.CODEST     = GRU.CODEST ");
		this.queryEstruturaProducao.appendSql(" 		AND PRO.CODPROD = :CODPROD ");
		this.queryEstruturaProducao.appendSql(" ORDER BY ETA.CODETP ");

		this.queryLeadTimeTotal = new NativeSql(jdbc);
		this.queryLeadTimeTotal.setReuseStatements(true);
		// Adds stage and quality-control lead times of the whole structure; criaPlanejamento
		// subtracts the running total from it to get each stage's remaining time.
		this.queryLeadTimeTotal.appendSql(" SELECT SUM(nullvalue(ETA.LEADTIME,0) + nullvalue(ETA.LEADTIMECQL,0)) TOTAL ");
		this.queryLeadTimeTotal.appendSql(" 	FROM TGFEEP ETA INNER JOIN TGFESP ESP   ON (ETA.CODEST = ESP.CODEST) ");
		this.queryLeadTimeTotal.appendSql(" 				   	INNER JOIN TGAGRU GRU   ON (GRU.CODEST = ETA.CODEST) ");
		this.queryLeadTimeTotal.appendSql("  			   	INNER JOIN TGFPRO GPRD  ON (GRU.CODGPROD = GPRD.CODGPROD) ");
		this.queryLeadTimeTotal.appendSql(" WHERE GPRD.CODPROD = :CODPROD ");

		this.queryPlanejamentosPendendesDoGrupoProducao = new NativeSql(jdbc);
		this.queryPlanejamentosPendendesDoGrupoProducao.setReuseStatements(true);
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql(" SELECT");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PLP.NUMLOTE,");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PLP.QTDPROD,");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PLP.CODPROD,");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PRO.REFERENCIA,");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PLP.DTALTER");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql(" FROM");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 TGFPLP PLP ");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql(" INNER JOIN TGFPRO PRO ON PRO.CODPROD = PLP.CODPROD");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql(" WHERE");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PLP.CODEMP = :CODEMP AND");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 PRO.CODGPROD = :CODGPROD AND");
		// A plan is pending when its stage 1 row exists with no end date.
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql("	 EXISTS (SELECT 1 FROM TGFEPL EPL WHERE EPL.NUMPLAN = PLP.NUMPLAN AND ETAPA = 1 AND DTFIM IS NULL)");
		this.queryPlanejamentosPendendesDoGrupoProducao.appendSql(" ORDER BY  PLP.NUMLOTE,PLP.QTDPROD");
		
		this.queryLoteProducao = new NativeSql(jdbc);
		this.queryLoteProducao.setReuseStatements(true);
		this.queryLoteProducao.appendSql(" SELECT PLANJ.NUMLOTE, PLANJ.CODPROD");
		this.queryLoteProducao.appendSql(" 	 FROM  TGFPLP PLANJ ");
		this.queryLoteProducao.appendSql(" WHERE ");
		this.queryLoteProducao.appendSql("  	 PLANJ.CODPROD = :CODPROD ");
		this.queryLoteProducao.appendSql(" 	 AND PLANJ.NUMLOTE  = :NUMLOTE ");	

		this.queryPlanejamentoProduto = new NativeSql(jdbc);
		this.queryPlanejamentoProduto.setReuseStatements(true);
		// PRONTO adds the lead times to the start date to give the day the batch is expected
		// ready; getPlanejamentoProduto groups batches by that day.
		this.queryPlanejamentoProduto.appendSql(" SELECT ETAPA.DTINI+ETAPA.LEADTIME+ETAPA.LEADTIMEFIM PRONTO, PLANJ.QTDPROD");
		this.queryPlanejamentoProduto.appendSql("  FROM TGFEPL ETAPA,");
		this.queryPlanejamentoProduto.appendSql("  	  TGFPLP PLANJ");
		this.queryPlanejamentoProduto.appendSql(" WHERE ETAPA.NUMPLAN = PLANJ.NUMPLAN");
		this.queryPlanejamentoProduto.appendSql(" 	   AND ETAPA.DTFIM IS NULL");
		this.queryPlanejamentoProduto.appendSql("  	   AND ETAPA.DTINI IS NOT NULL");
		this.queryPlanejamentoProduto.appendSql("  	   AND PLANJ.CODPROD = :CODPROD");
		this.queryPlanejamentoProduto.appendSql("  	   AND PLANJ.CODEMP =  :CODEMP");
		this.queryPlanejamentoProduto.appendSql("  	   AND PLANJ.CONCLUIDO = 'N' ");
		// The cutoff date is written into the SQL text at load time, so only batches ready after
		// the day loadNativeSql ran are returned, however long the helper is kept.
		this.queryPlanejamentoProduto.appendSql("  	   AND ETAPA.DTINI+ETAPA.LEADTIME+ETAPA.LEADTIMEFIM > '");
		this.queryPlanejamentoProduto.appendSql(dataFormat(new Date()));
		this.queryPlanejamentoProduto.appendSql("'");
		this.queryPlanejamentoProduto.appendSql("  ORDER BY PRONTO");

		this.queryUltDataMeta = new NativeSql(jdbc);
		// Latest forecast month for the goal and product; getUltimaDataMeta turns it into the last
		// day of that month.
		this.queryUltDataMeta.appendSql(" SELECT MAX(DTREF) FROM TGMMET WHERE CODMETA = :CODMETA AND CODPROD = :CODPROD ");
		this.queryUltDataMeta.setReuseStatements(true);

		this.isLoad = true;
	}

	/**
	 * Libera os statements executados
	 */
	public void closeNativeSql() {
		// Every query built by loadNativeSql is released here.
		if (isLoad) {
			NativeSql.releaseResources(this.queryPrevisaoMesEmpresa);
			NativeSql.releaseResources(this.queryEstoqueEmProducaoEmEstoque);
			NativeSql.releaseResources(this.queryEstoqueEmProducao);
			NativeSql.releaseResources(this.queryVendas);
			NativeSql.releaseResources(this.queryPlanejamentoQuantidade);
			NativeSql.releaseResources(this.queryPlanejamentoLeadTime);
			NativeSql.releaseResources(this.queryPlanejamentoJanelaTolerancia);
			NativeSql.releaseResources(this.queryEtapa);
			NativeSql.releaseResources(this.queryEstoqueAtual);
			NativeSql.releaseResources(this.queryCodEstruturaPlanejamentoLeadTime);
			NativeSql.releaseResources(this.queryMetaEmpresa);
			NativeSql.releaseResources(this.queryBuscaMateriaPrimaProduto);
			NativeSql.releaseResources(this.queryFirstEtapa);
			NativeSql.releaseResources(this.queryNunota);
			NativeSql.releaseResources(this.queryEstruturaProducao);
			NativeSql.releaseResources(this.queryLeadTimeTotal);
			NativeSql.releaseResources(this.queryPlanejamentosPendendesDoGrupoProducao);
			NativeSql.releaseResources(this.queryLoteProducao);
			NativeSql.releaseResources(this.queryPlanejamentoProduto);
			NativeSql.releaseResources(this.queryUltDataMeta);
		}
	}

	/**
	 * Busca a meta da empresa
	 * 
	 * @param codEmp
	 *            codigo da empresa
	 * @return meta empresa
	 * @throws Exception
	 */
	public BigDecimal getMetaEmpresa(BigDecimal codEmp) throws Exception {
		// Stays zero when the company has no row; with several rows the last one read wins.
		BigDecimal meta = BigDecimal.ZERO;

		this.queryMetaEmpresa.setNamedParameter("CODEMP", codEmp);

		ResultSet rs = this.queryMetaEmpresa.executeQuery();

		while (rs.next()) {
			meta = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODMETA"));
		}

		rs.close();
		return meta;

	}

	/**
	 * Busca o estoque Atual
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @param codEmp
	 *            codigo da empresa
	 * @return quantidade estoque
	 * @throws Exception
	 */
	public BigDecimal getEstoqueAtual(BigDecimal codProd, BigDecimal codEmp) throws Exception {
		// SUM returns a single row, so the loop runs once; a null sum or no row leaves zero.
		BigDecimal estoque = BigDecimal.ZERO;

		this.queryEstoqueAtual.setNamedParameter("CODEMP", codEmp);
		this.queryEstoqueAtual.setNamedParameter("CODPROD", codProd);
		ResultSet rs = this.queryEstoqueAtual.executeQuery();

		while (rs.next()) {
			estoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));
		}

		rs.close();

		return estoque;
	}

	/**
	 * Busca a quantidade do produto em processo de produção (Planejamento de produção em aberto)
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @return Estoque em produção
	 * @throws Exception
	 */
	public BigDecimal getEstoqueEmProducao(BigDecimal codProd) throws Exception {
		// Planned quantity of open plans minus what has already entered stock under their active
		// lots. For example, open plans of 500 with 120 already posted give 380; nothing keeps the
		// result from going below zero.
		BigDecimal quantidadeProducao = BigDecimal.ZERO;
		BigDecimal estoque = getEstoqueEmProducaoEmEstoque(codProd);

		this.queryEstoqueEmProducao.setNamedParameter("CODPROD", codProd);
		ResultSet rs = this.queryEstoqueEmProducao.executeQuery();

		while (rs.next()) {
			quantidadeProducao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("TOTAL"));
		}

		quantidadeProducao = quantidadeProducao.subtract(estoque);
		rs.close();

		return quantidadeProducao;
	}

	/**
	 * Busca a quantidade de entrada em estoque de determinado produto em processo de produção
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @return Estoque em produção
	 * @throws Exception
	 */
	public BigDecimal getEstoqueEmProducaoEmEstoque(BigDecimal codProd) throws Exception {
		// nullvalue in the SQL already yields 0 for no stock, and getValueOrZero covers a null
		// column as well.
		BigDecimal estoque = BigDecimal.ZERO;

		this.queryEstoqueEmProducaoEmEstoque.setNamedParameter("CODPROD", codProd);
		ResultSet rs = this.queryEstoqueEmProducaoEmEstoque.executeQuery();

		while (rs.next()) {
			estoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));
		}

		rs.close();

		return estoque;
	}

	/**
	 * Busca a previsão de vendas mensal da empresa.
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @param meta
	 *            meta da empresa
	 * @param data
	 *            mes que deseja a previsao
	 * @return A previsão para o mês
	 * @throws Exception
	 */
	public BigDecimal findPrevisaoMesEmpresa(BigDecimal codProd, BigDecimal meta, Date data) throws Exception {
		// The date is reduced to year and month, so any day within a month returns the same
		// forecast.
		BigDecimal quantidadePrevisao = BigDecimal.ZERO;
		this.queryPrevisaoMesEmpresa.setNamedParameter("CODMETA", meta);
		this.queryPrevisaoMesEmpresa.setNamedParameter("CODPROD", codProd);
		this.queryPrevisaoMesEmpresa.setNamedParameter("DATAREF", dataFormatYYYYMM(data));

		ResultSet rs = this.queryPrevisaoMesEmpresa.executeQuery();

		while (rs.next()) {
			quantidadePrevisao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QDTPREV"));
		}

		rs.close();

		return quantidadePrevisao;
	}

	/**
	 * Busca a quantidade de dias de diferenca entre a previsao e as vendas
	 * 
	 * @param codProd
	 * @param codEmp
	 * @param data
	 * @param metaMes
	 * @return
	 * @throws Exception
	 */
	public BigDecimal getDiasDifPrevisao(BigDecimal codProd, BigDecimal codEmp, Date data, BigDecimal metaMes) throws Exception {

		// Compares month-to-date sales with the forecast pro-rated to the days already elapsed and
		// expresses the gap in days of average demand: positive when ahead, negative when behind,
		// zero on the first day of the month.
		BigDecimal diasDifPrevisao = BigDecimal.ZERO;
		BigDecimal vendas = getVendas(codProd, codEmp, data);
		BigDecimal diasMes = new BigDecimal(getTotalDiasMes(data));

		// diferencaEntreDatas counts both ends, so subtracting one gives the full days before
		// data. On the 11th, ten days have elapsed.
		int diasCorridos = PlanejamentoProducaoComprasHelper.diferencaEntreDatas(getDataInicioMes(data), data) - 1;
		if (diasCorridos > 0) {
			// With a forecast of 300 in a 30-day month, the daily rate is 10; after ten days the
			// expected sales are 100.
			BigDecimal vendaPrevista = metaMes.divide(diasMes, BigDecimalUtil.MATH_CTX);
			vendaPrevista = vendaPrevista.multiply(new BigDecimal(diasCorridos, BigDecimalUtil.MATH_CTX));

			vendas = vendas.subtract(vendaPrevista);
			// Sales of 130 against an expected 100 give a gap of 30, divided by the daily rate of
			// 10, which is 3 days ahead. A forecast below 1 has a long value of 0 and skips the
			// division.
			if (metaMes.longValue() > 0) {
				diasDifPrevisao = vendas.divide(metaMes.divide(diasMes, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
			}
		}

		// ROUND_UP rounds away from zero, so 2.1 becomes 3 and -2.1 becomes -3.
		diasDifPrevisao = diasDifPrevisao.setScale(0, BigDecimal.ROUND_UP);

		return diasDifPrevisao;
	}

	/**
	 * Busca as vendas de um determinado produto para a empresa informada no mes especifico
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @param codEmp
	 *            codigo da empresa
	 * @param data
	 *            data a ser executado o calculo da venda
	 * @return a quantidade de produto vendida
	 * @throws Exception
	 */
	public BigDecimal getVendas(BigDecimal codProd, BigDecimal codEmp, Date data) throws Exception {
		// Sums sales from the first day of the data's month up to the day before data; both bounds
		// are passed as dd/MM/yyyy strings.
		BigDecimal vendas = BigDecimal.ZERO;

		this.queryVendas.setNamedParameter("CODEMP", codEmp);
		this.queryVendas.setNamedParameter("CODPROD", codProd);
		this.queryVendas.setNamedParameter("DTINICIO", dataFormat(getDataInicioMes(data)));
		this.queryVendas.setNamedParameter("DTATUAL", dataFormat(data));

		ResultSet rs = this.queryVendas.executeQuery();

		while (rs.next()) {
			vendas = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QUANTIDADE"));
		}

		rs.close();

		return vendas;
	}

	/**
	 * Returns the last day of the latest forecast month for the product, with the time cleared, or
	 * the last day of the current month when no forecast exists; getDiasCoberturaEstoque stops
	 * walking months after this date.
	 */
	private Timestamp getUltimaDataMeta(BigDecimal codProd, BigDecimal codMeta) throws Exception {
		this.queryUltDataMeta.setNamedParameter("CODMETA", codMeta);
		this.queryUltDataMeta.setNamedParameter("CODPROD", codProd);
		final ResultSet rset = this.queryUltDataMeta.executeQuery();

		try {
			// MAX yields one row even when nothing matches, so the null check is what detects a
			// missing forecast.
			if (rset.next() && rset.getDate(1) != null) {
				return new Timestamp(TimeUtils.clearTime(TimeUtils.getMonthEnd(rset.getDate(1).getTime())));
			}
		} finally {
			rset.close();
		}

		return new Timestamp(TimeUtils.clearTime(TimeUtils.getMonthEnd(new Date().getTime())));
	}

	/**
	 * Busca a cobertura em dias do estoque do produto até acabar o estoque
	 * 
	 * @param estoqueAtual
	 *            atual da empresa
	 * @param codProd
	 *            codigo do produto
	 * @param data
	 *            data de inicio do calculo
	 * @param meta
	 *            meta da empresa
	 * @return Dias até acabar o estoque
	 * @throws Exception
	 */
	public int[] getDiasCoberturaEstoque(BigDecimal estoqueAtual, BigDecimal codProd, Date data, BigDecimal meta) throws Exception {
		// Walks forward day by day from data, consuming one day's forecast demand from the stock,
		// until the stock runs out or the forecast months end. It returns the days covered and the
		// sum of days left in each month after the last day walked in it.
		BigDecimal metaMes = BigDecimal.ZERO;
		int diasCoberturaEstoque = 0;
		int diasJanelaEstoque = 0;
		BigDecimal metaDia = BigDecimal.ONE;
		int diasTotalJanela = 0;

		Timestamp dataUltimaMeta = getUltimaDataMeta(codProd, meta);

		// Each pass handles one calendar month, and data is moved to the first day of the next
		// month at the end of the pass.
		while (estoqueAtual.doubleValue() > 0 && data.compareTo(dataUltimaMeta) <= 0) {
			int diasMes = getTotalDiasMes(data);
			metaMes = findPrevisaoMesEmpresa(codProd, meta, data);
			if (metaMes.doubleValue() > 0) {
				metaDia = metaMes.divide(new BigDecimal(diasMes, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
			} else {
				metaDia = BigDecimal.ZERO;
			}
			// Example: starting on the 20th of a 30-day month with stock 25 and a forecast of 300
			// (10 per day), days 20, 21 and 22 run (25, 15, 5, then -5), giving coverage 3 and a
			// window of 30 - 22 = 8.
			for (int dia = PlanejamentoProducaoComprasHelper.this.getDia(data); dia <= diasMes && estoqueAtual.doubleValue() > 0; dia++) {
				estoqueAtual = estoqueAtual.subtract(metaDia);
				diasCoberturaEstoque++;
				// When the stock lasts to the month's final day, this ends as zero, so that month
				// adds nothing to the window total.
				diasJanelaEstoque = diasMes - dia;
			}
			diasTotalJanela = diasTotalJanela + diasJanelaEstoque;
			data = getDataInicioProximoMes(data);
		}
		int[] retorno = { diasCoberturaEstoque, diasTotalJanela };
		return retorno;
	}

	/**
	 * Holder for one expected-ready date and the quantity ready on it, filled by
	 * getPlanejamentoProduto.
	 */
	class ProdutoPronto {
		Date pronto;
		BigDecimal quantidade;
	}

	/**
	 * Maps each ready date, as a dd/MM/yyyy string, to the total quantity expected that day;
	 * getDiasJanelaEstoque looks days up with keys built in the same format.
	 */
	public Map<String, ProdutoPronto> getPlanejamentoProduto(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		this.queryPlanejamentoProduto.setNamedParameter("CODEMP", codEmp);
		this.queryPlanejamentoProduto.setNamedParameter("CODPROD", codProd);

		ResultSet rs = this.queryPlanejamentoProduto.executeQuery();

		Map<String, ProdutoPronto> mapProdutosPronto = new HashMap<String, ProdutoPronto>();
		while (rs.next()) {
			ProdutoPronto produtoPronto = new ProdutoPronto();

			produtoPronto.pronto = rs.getDate("PRONTO");
			produtoPronto.quantidade = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPROD"));

			// Batches ready on the same day are merged into the first object stored: batches of
			// 100 and 50 on one day become one entry of 150.
			if (mapProdutosPronto.containsKey(dataFormat(produtoPronto.pronto))) {
				ProdutoPronto produtoAgrupar = mapProdutosPronto.get(dataFormat(produtoPronto.pronto));
				produtoAgrupar.quantidade = produtoAgrupar.quantidade.add(produtoPronto.quantidade);
			} else {
				mapProdutosPronto.put(dataFormat(produtoPronto.pronto), produtoPronto);
			}
		}

		rs.close();

		return mapProdutosPronto;

	}

	/**
	 * Busca o numero de dias de estoque considerando itens em produção
	 * 
	 * @param estoqueAtual
	 * @param codProd
	 * @param codEmp
	 * @param data
	 * @param meta
	 * @return
	 * @throws Exception
	 */
	public int getDiasJanelaEstoque(BigDecimal estoqueAtual, BigDecimal codProd, BigDecimal codEmp, Date data, BigDecimal meta) throws Exception {
		// Counts the days on which the stock, fed by production batches as they become ready,
		// falls short of one day's forecast demand. Stock is consumed day by day as in
		// getDiasCoberturaEstoque, but a short day zeroes the stock and is counted.
		BigDecimal metaMes = BigDecimal.ZERO;
		int diasJanelaEstoque = 0;
		// Starting at one lets the outer loop run at least once when batches exist; afterwards a
		// month with no forecast yields zero and stops the walk.
		BigDecimal metaDia = BigDecimal.ONE;

		Map<String, ProdutoPronto> planejamentoProdutoPronto = getPlanejamentoProduto(codEmp, codProd);
		String dataBase = "";

		while (planejamentoProdutoPronto != null && planejamentoProdutoPronto.size() > 0 && metaDia.doubleValue() > 0) {
			int diasMes = getTotalDiasMes(data);
			metaMes = findPrevisaoMesEmpresa(codProd, meta, data);
			metaDia = metaMes.divide(new BigDecimal(diasMes, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);

			// Days continue while stock remains or batches are still pending. Example with stock
			// 15, demand 10 and a batch of 30 ready on day 3: day 1 leaves 5, day 2 is short
			// (count 1), day 3 gets 30 and leaves 20, then 10, then 0, and the walk stops with 1.
			for (int dia = PlanejamentoProducaoComprasHelper.this.getDia(data); (estoqueAtual.longValue() > 0 || planejamentoProdutoPronto.size() > 0) && dia <= diasMes
					&& metaDia.doubleValue() > 0; dia++) {

				// Builds the day key in the same dd/MM/yyyy form that dataFormat produced for the
				// map, padding single-digit days with a zero.
				dataBase = dia < 10 ? "0" : "";
				dataBase = dataBase + dia + "/" + dataFormatMesAno(data);

				if (planejamentoProdutoPronto.containsKey(dataBase)) {
					ProdutoPronto produtoPronto = planejamentoProdutoPronto.get(dataBase);

					estoqueAtual = estoqueAtual.add(produtoPronto.quantidade);

					// Removing consumed batches makes the map empty once every batch is applied,
					// which is what lets both loops end.
					planejamentoProdutoPronto.remove(dataBase);
				}
				// The stock's integer part is compared with the daily demand, so 9.8 against a
				// demand of 9.5 counts as a short day.
				if (estoqueAtual.longValue() < metaDia.doubleValue()) {
					estoqueAtual = BigDecimal.ZERO;
					diasJanelaEstoque++;
				}
				if (estoqueAtual.longValue() > 0) {
					estoqueAtual = estoqueAtual.subtract(metaDia);
				}

			}
			data = getDataInicioProximoMes(data);
		}
		return diasJanelaEstoque;
	}

	/**
	 * Busca a data que a cobertura de estoque ira acabar
	 * 
	 * @param estoqueAtual
	 *            estoque atual da empresa
	 * @param codProd
	 *            codigo do produto
	 * @param codEmp
	 *            codigo da empresa
	 * @param diasCobertura
	 *            dias de cobertura do estoque a partir de hoje
	 * @return data que o estoque ira acabar
	 * @throws Exception
	 */
	public Date getDataCoberturaEstoque(BigDecimal estoqueAtual, BigDecimal codProd, BigDecimal codEmp, Integer diasCobertura) throws Exception {
		// Only diasCobertura shapes the result, and it is unboxed, so it must not be null.
		// Coverage of 1 gives today, and 5 gives four days ahead, with the time cleared by
		// addDays.
		Date dataCobertura = addDays(new Date(), diasCobertura - 1);

		return dataCobertura;
	}

	/**
	 * Busca a Quantidade de produção do planejamento
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @return Quantidade a ser produzida
	 * @throws Exception
	 */
	public BigDecimal getPlanejamentoQuantidade(BigDecimal codProd) throws Exception {
		// Only the first row is read, which is the lowest variation of the main formula; no
		// formula leaves zero.
		BigDecimal quantidade = BigDecimal.ZERO;

		this.queryPlanejamentoQuantidade.setNamedParameter("CODPROD", codProd);

		ResultSet rs = this.queryPlanejamentoQuantidade.executeQuery();

		if (rs.next()) {
			quantidade = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QUANTIDADE"));
		}

		rs.close();
		return quantidade;
	}

	/**
	 * Busca o tempo de espera para o planejamento
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @return tempo em dias
	 * @throws Exception
	 */
	public BigDecimal getPlanejamentoLeadTime(BigDecimal codProd) throws Exception {
		// Two lookups: the structure code comes from the product's group, and the stage lead times
		// of that structure are then summed.
		BigDecimal leadTime = BigDecimal.ZERO;
		BigDecimal codEst = getCodEstruturaPlanejamentoLeadTime(codProd);
		this.queryPlanejamentoLeadTime.setNamedParameter("CODEST", codEst);
		ResultSet rs = this.queryPlanejamentoLeadTime.executeQuery();

		if (rs.next()) {
			leadTime = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LEADTIME"));
		}

		rs.close();
		return leadTime;
	}

	public BigDecimal getCodEstruturaPlanejamentoLeadTime(BigDecimal codProd) throws Exception {
		BigDecimal codEstrutura = BigDecimal.ZERO;
		this.queryCodEstruturaPlanejamentoLeadTime.setNamedParameter("CODPROD", codProd);
		ResultSet rs = this.queryCodEstruturaPlanejamentoLeadTime.executeQuery();

		if (rs.next()) {
			// No main formula leaves the code at zero, which the lead-time query then treats as an
			// empty structure.
			codEstrutura = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEST"));
		}

		rs.close();
		return codEstrutura;
	}

	/**
	 * Busca a tolerancia em dias do planejamento de produção
	 * 
	 * @param codEmp
	 *            codigo da empresa
	 * @param planejamentoLeadTime
	 *            tempo de espera do planejamento
	 * @param coberturaTotal
	 *            numero de dias de cobertura do estoque
	 * @return tolerancia em dias do planejamento
	 * @throws Exception
	 */
	public BigDecimal getPlanejamentoJanelaTolerancia(BigDecimal codEmp, BigDecimal planejamentoLeadTime, int coberturaTotal) throws Exception {
		// Computed from the arguments alone. A lead time of 12.3 with coverage 10 gives 2.3,
		// rounded up to 3; a lead time of 8 with coverage 10 gives -2.
		BigDecimal janelaTolerancia = BigDecimal.ZERO;

		janelaTolerancia = planejamentoLeadTime.subtract(new BigDecimal(coberturaTotal));
		janelaTolerancia = janelaTolerancia.setScale(0, RoundingMode.UP);

		return janelaTolerancia;
	}

	/**
	 * Retorna o Leadtime (prazo de produção) consideranod a margem de segurança
	 * 
	 * @param planejamentoLeadTime
	 *            Lead time do planejamento (prazo de produção)
	 * @param codEmp
	 *            codigo da empresa
	 * @return Lead time (prazo de produção) consideranod a margem de segurança
	 * @throws Exception
	 */
	public BigDecimal getLeadTimeComMargemSeguranca(BigDecimal planejamentoLeadTime, BigDecimal codEmp) throws Exception {
		// Scales the lead time by the company's margin percentage and rounds up to whole days: a
		// lead time of 10 with MARGSEGPCP 15 gives 11.5 and then 12. A company without a margin
		// keeps the lead time unchanged.
		BigDecimal leadTime = BigDecimal.ZERO;
		BigDecimal margemSeguranca = BigDecimal.ZERO;

		this.queryPlanejamentoJanelaTolerancia.setNamedParameter("CODEMP", codEmp);
		ResultSet rs = this.queryPlanejamentoJanelaTolerancia.executeQuery();

		if (rs.next()) {
			margemSeguranca = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MARGSEGPCP"));
		}

		rs.close();

		leadTime = planejamentoLeadTime.multiply(BigDecimal.ONE.add(margemSeguranca.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), BigDecimalUtil.MATH_CTX);
		leadTime = leadTime.setScale(0, RoundingMode.UP);
		return leadTime;
	}

	/**
	 * Busca a etapa de Producao do planejamento
	 * 
	 * @param codEmp
	 *            codigo da empresa
	 * @param codProd
	 *            codigo do produto
	 * @return
	 * @throws Exception
	 */
	public String getEtapa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		// Builds one text per started, unfinished stage of the product's plans, as lot, optional
		// "CQL-" prefix, stage abbreviation and observation, joined by " | ".
		StringBuffer etapa = new StringBuffer("");

		this.queryEtapa.setNamedParameter("CODEMP", codEmp);
		this.queryEtapa.setNamedParameter("CODPROD", codProd);
		this.queryEtapa.setNamedParameter("HOJE", dataFormat(TimeUtils.getNow()));
		ResultSet rs = this.queryEtapa.executeQuery();

		String cql = null;

		if (rs.next()) {
			etapa.append(rs.getString("NUMLOTE"));
			etapa.append(" - ");

			// CQL is trimmed before any null check, so a row needs a value there;
			// salvaEtapaPlanejamento always writes "1" or "0".
			cql = StringUtils.getNullAsEmpty(rs.getString("CQL").trim());

			if ("1".equals(cql)) {
				etapa.append("CQL-");
			}

			etapa.append(rs.getString("ABRVETAPA"));

			if (StringUtils.isNotEmpty(rs.getString("OBSERVACAO"))) {
				etapa.append(" - ");
				etapa.append(rs.getString("OBSERVACAO"));
			}
		}
		// Junta as etapas
		while (rs.next()) {
			// The first row is written without a separator, so the separator goes only between
			// entries.
			etapa.append(" | ");
			etapa.append(rs.getString("NUMLOTE"));
			etapa.append(" - ");

			cql = StringUtils.getNullAsEmpty(rs.getString("CQL").trim());

			if ("1".equals(cql)) {
				etapa.append("CQL-");
			}

			etapa.append(rs.getString("ABRVETAPA"));

			if (StringUtils.isNotEmpty(rs.getString("OBSERVACAO"))) {
				etapa.append(" - ");
				etapa.append(rs.getString("OBSERVACAO"));
			}
		}

		rs.close();

		return etapa.toString();
	}

	/**
	 * Estrutura a classe de informações da matéria prima nescessarias para geração da requisição de compra
	 * 
	 */
	public class ComponenteFormulaProduto {
		/**
		 * Product whose formula produced this line; set to the product being expanded at each
		 * recursion level.
		 */
		public BigDecimal codProdOrigem;
		public BigDecimal codMateriaPrima;
		public boolean temFormula;
		/**
		 * Mix quantity multiplied by the quantity requested of the origin product, in the unit
		 * given by codVolume.
		 */
		public BigDecimal quantidade;
		public String codVolume;
		/**
		 * Supplier of the raw material; null is grouped under zero by agrupaItensPorFornecedor.
		 */
		public BigDecimal codParcForn;
		public BigDecimal nivel;
		public String codLocal;
		public String controle;
		public String controleMP;
		public BigDecimal variacao;
	}

	/**
	 * Classe que armazena os itens do pedido com seu respectivo fornecedor
	 */
	public class PedidoCompra {
		/**
		 * Zero here stands for items with no supplier, in which case gerarRequisicaoCompra uses
		 * the model order's partner instead.
		 */
		BigDecimal codParcForn; // fornecedor
		ArrayList<ComponenteFormulaProduto> itensPedido = new ArrayList<ComponenteFormulaProduto>();
	}

	/**
	 * Busca a Materia Prima dos produtos
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @param quantidade
	 *            quantidade que precisa ser solicitada
	 * @return lista de itens no formato de materia prima
	 * @throws Exception
	 */
	public ArrayList<ComponenteFormulaProduto> buscaMateriaPrimaProduto(BigDecimal codProd, BigDecimal quantidade, boolean isPa) throws Exception {
		// Expands the product's main formula into purchasable leaves, multiplying mix quantities
		// down the levels. With 100 units, an ingredient A at 2 per unit gives 200 A; if A's own
		// formula has B at 0.5, the result holds 100 B instead of A.
		ArrayList<ComponenteFormulaProduto> listaComponentesProduto = new ArrayList<ComponenteFormulaProduto>();
		ArrayList<ComponenteFormulaProduto> listaComponentesPedido = new ArrayList<ComponenteFormulaProduto>();

		this.queryBuscaMateriaPrimaProduto.setNamedParameter("CODPROD", codProd);
		// The rows are read into a list and the result set is closed before recursing, because
		// each recursive call re-executes this same shared query object.
		final ResultSet resultSet = this.queryBuscaMateriaPrimaProduto.executeQuery();

		while (resultSet.next()) {
			// In nested calls, ingredient rows of a formula that has a production structure are
			// dropped, so that component comes back empty and is kept as a leaf instead of being
			// expanded further; the top call, with isPa true, keeps every row.
			if (!isPa && resultSet.getBigDecimal("CODEST")!=null) {
				continue;
			}
			ComponenteFormulaProduto materiaPrima = this.new ComponenteFormulaProduto();

			materiaPrima.codProdOrigem = codProd;
			materiaPrima.codMateriaPrima = resultSet.getBigDecimal("CODMATPRIMA");
			materiaPrima.quantidade = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("QTDMISTURA")).multiply(quantidade);
			materiaPrima.codVolume = resultSet.getString("CODVOL");
			materiaPrima.codParcForn = resultSet.getBigDecimal("CODPARCFORN");
			materiaPrima.controle = resultSet.getString("CONTROLE");
			materiaPrima.controleMP = resultSet.getString("CONTROLEMP");
			materiaPrima.variacao = resultSet.getBigDecimal("VARIACAO");
			materiaPrima.codLocal = resultSet.getString("CODLOCAL");
			listaComponentesProduto.add(materiaPrima);
		}
		
		resultSet.close();

		for (final ComponenteFormulaProduto componente : listaComponentesProduto) {
			// A component whose formula yields nothing is itself a leaf and goes to the order; a
			// formula that reaches itself would recurse without end.
			final ArrayList<ComponenteFormulaProduto> listaComponentesMP = buscaMateriaPrimaProduto(componente.codMateriaPrima, componente.quantidade, false);

			if ((listaComponentesMP != null) && (listaComponentesMP.size() > 0)) {
				listaComponentesPedido.addAll(listaComponentesMP);
			} else {
				listaComponentesPedido.add(componente);
			}
		}

		return listaComponentesPedido;
	}

	/**
	 * Agrupa os itens repetidos
	 * 
	 * @param itens
	 *            Lista de itens
	 * @return itens sem repeticao
	 */
	public Collection<ComponenteFormulaProduto> agrupaItens(ArrayList<ComponenteFormulaProduto> itens) {
		// Merges lines by raw-material code, keeping the first line's unit, control and supplier.
		// Quantities are added into that first object, so the caller's list sees the change too.
		Map<BigDecimal, ComponenteFormulaProduto> pedidos = new HashMap<BigDecimal, ComponenteFormulaProduto>();

		for (ComponenteFormulaProduto componente : itens) {
			// BigDecimal keys compare by equals, so codes differing only in scale, such as 1 and
			// 1.0, are not merged.
			if (pedidos.containsKey(componente.codMateriaPrima)) {
				ComponenteFormulaProduto compAgrupar = pedidos.get(componente.codMateriaPrima);
				compAgrupar.quantidade = compAgrupar.quantidade.add(componente.quantidade);
			} else {
				pedidos.put(componente.codMateriaPrima, componente);
			}
		}

		return pedidos.values();
	}

	/**
	 * Agrupa por fornecedor
	 * 
	 * @param componentesDesagrupados
	 * @return
	 */
	public Collection<PedidoCompra> agrupaItensPorFornecedor(Collection<ComponenteFormulaProduto> componentesDesagrupados) {

		// Splits the lines into one order per supplier, placing lines without a supplier under key
		// zero.
		HashMap<BigDecimal, PedidoCompra> pedidosPorFornecedor = new HashMap<BigDecimal, PedidoCompra>();

		for (ComponenteFormulaProduto componente : componentesDesagrupados) {
			BigDecimal codFornecedor = componente.codParcForn;

			if (codFornecedor == null) {
				codFornecedor = BigDecimal.ZERO;
			}

			PedidoCompra pedido = pedidosPorFornecedor.get(codFornecedor);

			if (pedido == null) {
				pedido = new PedidoCompra();
				pedido.itensPedido = new ArrayList<ComponenteFormulaProduto>();
				pedidosPorFornecedor.put(codFornecedor, pedido);
			}

			// Stores the zero key rather than null, which is what gerarRequisicaoCompra tests
			// before falling back to the model's partner.
			pedido.codParcForn = codFornecedor;
			pedido.itensPedido.add(componente);
		}

		return pedidosPorFornecedor.values();
	}

	/**
	 * Busca a primeira etapa de produção do produto
	 * 
	 * @param codProd
	 *            codigo do produto
	 * @return primeira etapa
	 * @throws Exception
	 */
	public BigDecimal getFirstEtapa(BigDecimal codProd) throws Exception {
		// Receives the lowest stage code of the product's group structure, or zero when the group
		// has none.
		ResultSet resultSet = null;
		BigDecimal leadTime = BigDecimal.ZERO;

		this.queryFirstEtapa.setNamedParameter("CODPROD", codProd);
		resultSet = this.queryFirstEtapa.executeQuery();

		while (resultSet.next()) {
			leadTime = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("ETAPA"));
		}

		resultSet.close();

		return leadTime;
	}
	
	/**
	 * Busca o nro unico do pedido modelo da estrutura de produção do produto
	 * 
	 * @param codProd codigo do produto
	 *
	 */
	private BigDecimal getNunota(BigDecimal codProd) throws Exception {
		// The last row read wins when several formulas match; zero means no model order, and
		// gerarRequisicaoCompra then creates only the link rows.
		ResultSet resultSet = null;
		BigDecimal nunota = BigDecimal.ZERO;

		this.queryNunota.setNamedParameter("CODPROD", codProd);
		resultSet = this.queryNunota.executeQuery();

		while (resultSet.next()) {
			nunota = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("NUNOTA"));
		}

		resultSet.close();

		return nunota;
	}

	/**
	 * Returns the open result set of the structure's stages ordered by CODETP; the caller reads
	 * and closes it before this query runs again.
	 */
	public ResultSet getEstruturaProducao(BigDecimal codProd, JdbcWrapper jdbc) throws Exception {
		ResultSet resultSet = null;
		this.queryEstruturaProducao.setNamedParameter("CODPROD", codProd);
		resultSet = this.queryEstruturaProducao.executeQuery();
		return resultSet;
	}

	/**
	 * Formata uma data em String para yyyyMM
	 * 
	 * @param data
	 *            data a ser formatada
	 * @return data em String formatada yyyyMM
	 */
	public static synchronized String dataFormatYYYYMM(Date data) {
		// A new formatter is built per call, since SimpleDateFormat keeps mutable state. A null
		// date yields an empty string.
		SimpleDateFormat df = new SimpleDateFormat();
		if (data == null) {
			return new String("");
		}

		df.applyPattern("yyyyMM");

		return df.format(data);
	}

	/**
	 * Formata uma data em String
	 * 
	 * @param data
	 *            data a ser formatada
	 * @return data em String formatada
	 */
	public static synchronized String dataFormat(Date data) {
		// This dd/MM/yyyy form is used both for SQL date parameters and for the ready-date keys
		// matched in getDiasJanelaEstoque.
		SimpleDateFormat df = new SimpleDateFormat();
		if (data == null) {
			return new String("");
		}

		df.applyPattern("dd/MM/yyyy");

		return df.format(data);
	}

	/**
	 * Formata uma data em String formato MM/YYYY
	 * 
	 * @param data
	 *            data a ser formatada
	 * @return data em String formatada MM/YYYY
	 */
	public static synchronized String dataFormatMesAno(Date data) {
		// Produces the MM/yyyy suffix that getDiasJanelaEstoque appends to the day to rebuild a
		// dd/MM/yyyy key.
		SimpleDateFormat df = new SimpleDateFormat();
		if (data == null) {
			return new String("");
		}

		df.applyPattern("MM/yyyy");

		return df.format(data);
	}

	/**
	 * Busca a diferenca em dias de duas datas
	 * 
	 * @param dataInicial
	 *            Data inicial
	 * @param dataFinal
	 *            Data Final
	 * @return
	 */

	public static int diferencaEntreDatas(Date dataInicial, Date dataFinal) {
		// Counts both end days: the same instant gives 1 and the next midnight gives 2. The extra
		// hour absorbs a daylight-saving change so a 23-hour day still counts as one, and the cast
		// truncates toward zero, so one day backwards also gives 1.
		long tempoDataInicial = dataInicial.getTime();
		long tempoDataFinal = dataFinal.getTime();

		long diferencaTempo = tempoDataFinal - tempoDataInicial;
		return (int) ((diferencaTempo + 3600000) / 86400000) + 1; // Soma uma hora (3600000 milissegundos) antes de converter para dias
	}

	/**
	 * Busca o total de dias de um determinado mes
	 * 
	 * @param data
	 *            data do mes para calculo
	 * @return total de dias do mes
	 */
	public int getTotalDiasMes(Date data) {

		// Uses the default calendar, so February gives 28 or 29 depending on the year.
		Calendar cal = GregorianCalendar.getInstance();

		cal.setTime(data);

		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Busca a data de inicio de um determinado mes
	 * 
	 * @param data
	 *            data base atual
	 * @return data de inicio do mes base
	 * @throws ParseException
	 */
	public Date getDataInicioMes(Date data) throws ParseException {

		// Rebuilding the date from text drops the time, giving midnight of the first day in the
		// default time zone.
		Calendar cal = GregorianCalendar.getInstance();

		cal.setTime(data);

		int dia = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
		int mes = cal.get(Calendar.MONTH) + 1;
		int ano = cal.get(Calendar.YEAR);

		Date dataInicio = new SimpleDateFormat("dd/MM/yyyy").parse(dia + "/" + mes + "/" + ano);

		return dataInicio;
	}

	/**
	 * Busca a data de inicio do proximo mes da data base
	 * 
	 * @param data
	 *            data base
	 * @return data de inicio do proximo mes
	 * @throws ParseException
	 */
	public Date getDataInicioProximoMes(Date data) throws ParseException {

		// December (month 12) wraps to month 1 of the following year; the result is midnight on
		// the first day.
		Calendar cal = GregorianCalendar.getInstance();

		cal.setTime(data);

		int dia = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
		int mes = cal.get(Calendar.MONTH) + 1;
		int ano = cal.get(Calendar.YEAR);

		mes++;
		if (mes == 13) {
			mes = 1;
			ano++;
		}

		Date dataInicio = new SimpleDateFormat("dd/MM/yyyy").parse(dia + "/" + mes + "/" + ano);

		return dataInicio;
	}

	/**
	 * Adiciona uma quantidade N de dias a data
	 * 
	 * @param data
	 * @param diasAdd
	 * @return
	 * @throws ParseException
	 */
	public Timestamp addDays(Date data, int diasAdd) throws ParseException {

		// Calendar.add carries across month and year ends, and the returned time is cleared to the
		// start of the day.
		Calendar cal = GregorianCalendar.getInstance();

		cal.setTime(data);

		cal.add(Calendar.DAY_OF_MONTH, diasAdd);

		int dia = cal.get(Calendar.DAY_OF_MONTH);
		int mes = cal.get(Calendar.MONTH) + 1;
		int ano = cal.get(Calendar.YEAR);

		Timestamp dataInicio = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));

		return dataInicio;
	}

	/**
	 * Busca o dia do mes de uma data
	 * 
	 * @param data
	 *            Data para busca do dia
	 * @return O DIA da data informada
	 * @throws ParseException
	 */
	public int getDia(Date data) throws ParseException {

		// Returns 1 to 31, the starting day for the month loops in the coverage methods.
		Calendar cal = GregorianCalendar.getInstance();

		cal.setTime(data);

		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Num lote simulacao
	 * 
	 * @param arquivo
	 *            arquivo do controle de numeracao
	 * @return numero automatico
	 */
	public BigDecimal buscarNroLoteMPAutom(String arquivo, BigDecimal codEmpresa) throws Exception {
		// Hands out the next number from the numbering control for the given company and file,
		// creating the control row with 1 on first use. An existing ULTCOD of 41 is saved as 42
		// and 42 is returned.
		BigDecimal nroLote = null;

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		// pega proximo numero
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// verifica se existe numero cadastrado
			Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] { codEmpresa, arquivo }));
			if (numeros.isEmpty()) {
				// primeiro numero cadastrado
				nroLote = BigDecimal.ONE;
				// The new control row starts at the number being returned, so the next call
				// returns 2.
				DynamicVO numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
				numeroVO.setProperty("ARQUIVO", arquivo);
				numeroVO.setProperty("CODEMP", codEmpresa);
				numeroVO.setProperty("NOMEARQ", "Nro Lote Producao QI");
				numeroVO.setProperty("ULTCOD", nroLote);
				// salva
				dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);

			} else {
				PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();
				DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
				nroLote = numeroVO.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
				numeroVO.setProperty("ULTCOD", nroLote);
				// salva
				numeroEntity.setValueObject((EntityVO) numeroVO);
			}

		} finally {
			// The session handle is closed in every case, including when the lookup or save fails.
			JapeSession.close(hnd);
		}

		return nroLote;
	}

	/*
	 * gerar planejamento de produção (etapas)
	 */
	public BigDecimal criaPlanejamento(EntityFacade entityFacade, BigDecimal codProd, BigDecimal codEmp, BigDecimal quantidade, BigDecimal numLote) throws Exception {
		// Creates the plan header and one stage row per structure stage, plus an extra
		// quality-control row after each producing stage flagged CQL, then stores a validity date.
		// It returns the new plan number.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			BigDecimal etapa = getFirstEtapa(codProd);

			BigDecimal leadTimeTotal = BigDecimal.ZERO;
			// Total of stage and quality-control lead times; each stage row stores this minus the
			// running total as its remaining time.
			BigDecimal leadTimeFim = getLeadTimeTotal(codProd);
			BigDecimal leadPrimeiraProducao = BigDecimal.ZERO;

			boolean passouPrimeiraEtpaGeraProducao = false;

			BigDecimal numPlan = salvaPlanejamento(entityFacade, codProd, numLote, quantidade, etapa, codEmp);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// salvaEtapaPlanejamento runs queryFirstEtapa, a different query object, so this open
			// result set is not disturbed while it is read.
			ResultSet rs = getEstruturaProducao(codProd, jdbc);

			boolean hasEstrutura = false;

			// Percorre as etapas da estrutura de produção do produto
			while (rs.next()) {
				hasEstrutura = true;

				BigDecimal codetp = rs.getBigDecimal("CODETP");
				String abreviacao = rs.getString("ABREVIACAO");
				BigDecimal leadtime = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LEADTIME"));
				String geraproducao = rs.getString("GERAPRODUCAO");
				String cql = rs.getString("CQL");
				BigDecimal topProd = rs.getBigDecimal("TOPPROD");
				BigDecimal leadTimeCQL = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LEADTIMECQL"));

				// Example with stages of 2 and 3 days, the second producing with a CQL time of 1,
				// and a total of 6: the rows get totals 2, 5 and 6 and remaining times 4, 1 and 0.
				leadTimeTotal = leadTimeTotal.add(leadtime);
				salvaEtapaPlanejamento(entityFacade, codProd, numPlan, codetp, false, abreviacao, geraproducao, topProd, leadtime, leadTimeTotal,
						leadTimeFim.subtract(leadTimeTotal));

				// Lead times are summed up to and including the first producing stage, since the
				// flag is set only after this addition: stages of 2 (not producing), 3 (producing)
				// and 4 give 5.
				if (!passouPrimeiraEtpaGeraProducao) {
					leadPrimeiraProducao = leadPrimeiraProducao.add(leadtime);
				}

				if ("S".equals(geraproducao)) {
					passouPrimeiraEtpaGeraProducao = true;
					if ("S".equals(cql)) {
						if (BigDecimalUtil.getValueOrZero(topProd).longValue() == 0) {
							// Thrown while reading stages, after the header and earlier stage rows
							// have already been created by this method.
							throw new Exception("A TOP de produção não foi cadastrada para etapa '" + codetp + " - " + abreviacao + "' da estrutura de produção '"
									+ rs.getBigDecimal("CODEST") + "'");
						} else {
							leadTimeTotal = leadTimeTotal.add(leadTimeCQL);
							salvaEtapaPlanejamento(entityFacade, codProd, numPlan, codetp, true, abreviacao, geraproducao, topProd, leadTimeCQL, leadTimeTotal,
									leadTimeFim.subtract(leadTimeTotal));
						}
					}
				}
			}
			rs.close();

			// A product without structure stages fails here, after its plan header was created.
			if (!hasEstrutura) {
				throw new Exception("Nenhumna estrutura de produção encontrada para o produto: " + codProd);
			}

			// Validity starts from today plus the lead time to the first producing stage;
			// setDataValidadePlanejamento then adds the product's validity period.
			Timestamp dtValidadePlanejamento = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), leadPrimeiraProducao.intValue(), Calendar.DAY_OF_MONTH));
			setDataValidadePlanejamento(entityFacade, numPlan, dtValidadePlanejamento);

			return numPlan;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the plan, computes its validity from the plan's product and saves it as DTVAL.
	 */
	private void setDataValidadePlanejamento(EntityFacade entityFacade, BigDecimal numPlan, Timestamp dtInicioPrimeiraEtapaBase) throws Exception {
		try {
			PersistentLocalEntity planejamentoEntity = entityFacade.findEntityByPrimaryKey("PlanejamentoProducaoQuibasa", numPlan);
			DynamicVO planejamentoProducaoVO = (DynamicVO) planejamentoEntity.getValueObject();

			Timestamp dtValidadePlanejamento = calcularDataValidadePlanejamento(entityFacade, planejamentoProducaoVO.asBigDecimal("CODPROD"), dtInicioPrimeiraEtapaBase);

			planejamentoProducaoVO.setProperty("DTVAL", dtValidadePlanejamento);

			planejamentoEntity.setValueObject((EntityVO) planejamentoProducaoVO);
		} catch (FinderException e) {
			// A plan that cannot be found is reported with this message instead of the finder's.
			throw new FinderException("Erro ao calcular data de validade do planejamento.");
		}

	}

	/**
	 * Adds the product's PRAZOVAL days to the start date and moves to the last day of that month.
	 * Starting on the 15th of a 30-day month with 20 days lands on the 5th of the next month and
	 * returns that month's last day, time cleared.
	 */
	private Timestamp calcularDataValidadePlanejamento(EntityFacade entityFacade, BigDecimal codProd, Timestamp dtInicioPrimeiraEtapa) throws Exception {
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

		Timestamp dtValidade = new Timestamp(TimeUtils.add(dtInicioPrimeiraEtapa.getTime(), produtoVO.asInt("PRAZOVAL"), Calendar.DAY_OF_MONTH));
		Timestamp ultimoDiaMesDtValidade = new Timestamp(TimeUtils.set(dtValidade.getTime(), TimeUtils.getMaximum(dtValidade, Calendar.DAY_OF_MONTH), Calendar.DAY_OF_MONTH));

		return TimeUtils.clearTime(ultimoDiaMesDtValidade);
	}

	public BigDecimal getLeadTimeTotal(BigDecimal codProd) throws Exception {
		ResultSet resultSet = null;
		// SUM returns one row; no stages give a null that becomes zero.
		BigDecimal leadTime = BigDecimal.ZERO;

		this.queryLeadTimeTotal.setNamedParameter("CODPROD", codProd);
		resultSet = this.queryLeadTimeTotal.executeQuery();

		while (resultSet.next()) {
			leadTime = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("TOTAL"));
		}

		resultSet.close();

		return leadTime;
	}

	/*
	 * salvar planejamento de produção
	 */
	public BigDecimal salvaPlanejamento(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal numLote, BigDecimal quantidade, BigDecimal etapa, BigDecimal codEmp) throws Exception {
		// Creates the plan header with CONCLUIDO 'N', which makes it visible to the open-plan
		// queries of this class.
		DynamicVO planejamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PlanejamentoProducaoQuibasa");
		planejamentoVO.setProperty("CODPROD", codProd);
		planejamentoVO.setProperty("NUMLOTE", numLote);
		planejamentoVO.setProperty("DTALTER", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
		// Quantities are rounded up to whole units: 12.1 is stored as 13.
		planejamentoVO.setProperty("QTDPROD", BigDecimalUtil.getValueOrZero(quantidade).setScale(0, RoundingMode.UP));
		planejamentoVO.setProperty("CODEMP", codEmp);
		planejamentoVO.setProperty("CONCLUIDO", "N");

		dwfEntityFacade.createEntity("PlanejamentoProducaoQuibasa", (EntityVO) planejamentoVO);

		// NUMPLAN is read back from the same value object after createEntity, which is how the
		// caller gets the number for its stage and link rows.
		return planejamentoVO.asBigDecimal("NUMPLAN");
	}

	/*
	 * salvar etapa planejmento de produção
	 */
	private void salvaEtapaPlanejamento(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal numPlan, BigDecimal etapa, boolean isCql, String abreviatura, String geraprod,
			BigDecimal topprod, BigDecimal leadTime, BigDecimal leadTimetot, BigDecimal leatTimeFim) throws Exception {
		// Re-queried for every stage row, so the first stage is found the same way as in
		// criaPlanejamento.
		BigDecimal primeiraEtapa = BigDecimalUtil.getValueOrZero(getFirstEtapa(codProd));

		DynamicVO etapaPlanejamentoVO = null;
		etapaPlanejamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPlanejamentoProducao");
		etapaPlanejamentoVO.setProperty("NUMPLAN", numPlan);
		etapaPlanejamentoVO.setProperty("ETAPA", etapa);
		// Stored as "1" or "0", the values getEtapa tests for its "CQL-" prefix.
		etapaPlanejamentoVO.setProperty("CQL", isCql ? "1" : "0");
		etapaPlanejamentoVO.setProperty("ABRVETAPA", abreviatura);
		etapaPlanejamentoVO.setProperty("GERAPROD", geraprod);
		etapaPlanejamentoVO.setProperty("TOPPROD", topprod);
		etapaPlanejamentoVO.setProperty("LEADTIME", leadTime);
		etapaPlanejamentoVO.setProperty("LEADTIMETOT", leadTimetot);
		etapaPlanejamentoVO.setProperty("LEADTIMEFIM", leatTimeFim);

		// Only the first stage gets today as its start date, which is what makes the plan show up
		// in the started-stage queries (queryEtapa and queryPlanejamentoProduto).
		if (primeiraEtapa.longValue() == etapa.longValue()) {
			etapaPlanejamentoVO.setProperty("DTINI", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
		}

		dwfEntityFacade.createEntity("EtapaPlanejamentoProducao", (EntityVO) etapaPlanejamentoVO);
	}

	/**
	 * Writes one link row between the plan and a raw material, with its quantity converted to the
	 * material's default unit.
	 */
	public void salvarRequisicao(BigDecimal numPlan, ComponenteFormulaProduto item, BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// salvaLigacaoPedidoPlanejamentoProducao finds this row by plan and material code, so each
		// material should appear only once per plan.
		DynamicVO ligacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LigacaoPedidoPlanejamentoProd");
		ligacaoVO.setProperty("NUMPLAN", numPlan);
		ligacaoVO.setProperty("CODMP", item.codMateriaPrima);
		ligacaoVO.setProperty("QTDNEG", ConversorUnidadeProduto.getVolumePadrao(item.codMateriaPrima, item.controleMP, item.codVolume, item.quantidade));
		ligacaoVO.setProperty("CODEMP", codEmp);

		dwfEntityFacade.createEntity("LigacaoPedidoPlanejamentoProd", (EntityVO) ligacaoVO);
	}

	/**
	 * Writes link rows for every item first; then, only when the product's structure has a model
	 * order, creates a requisition header and its items and records the new order number and item
	 * sequence on each link.
	 */
	public void gerarRequisicaoCompra(PedidoCompra pedido, BigDecimal numLote, BigDecimal codEmp, BigDecimal codProd, BigDecimal numPlan) throws Exception {

		for (ComponenteFormulaProduto item : pedido.itensPedido) {
			salvarRequisicao(numPlan, item, codEmp);
		}

		BigDecimal nunota = getNunota(codProd);
		
		if (BigDecimalUtil.getValueOrZero(nunota).longValue() != 0) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pedidoModeloVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
			Collection<DynamicVO> topProducao = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[] { pedidoModeloVO.asBigDecimal("CODTIPOPER") }));
			
			// The model's operation type must exist and be of type 'O'; otherwise nothing further
			// is created, though the link rows above are already saved.
			if (topProducao.isEmpty()) {
				throw new Exception(String.format("A TOP  definida no modelo do pedido não existe. \nTOP: %s", pedidoModeloVO.asBigDecimal("CODTIPOPER")));
			}

			DynamicVO topProducaoVO = (DynamicVO) topProducao.iterator().next();
			
			if (!"O".equals(topProducaoVO.asString("TIPMOV"))) {
				throw new Exception(String.format("A TOP: %s, definida no modelo de pedido %s deve ser do tipo \"O - requisição de compra\".", pedidoModeloVO.asBigDecimal("CODTIPOPER"), nunota));
			}
			
			Element cabecalhoElem = new Element("cabecalho");
			
			// NUNOTA is left empty so a new header is created, and the lot number becomes the note
			// number.
			cabecalhoElem.addContent(new Element("NUNOTA").setText(null));
			cabecalhoElem.addContent(new Element("NUMNOTA").setText(numLote.toString()));
			cabecalhoElem.addContent(new Element("CODTIPOPER").setText(pedidoModeloVO.asBigDecimalOrZero("CODTIPOPER").toString()));
			cabecalhoElem.addContent(new Element("TIPMOV").setText(topProducaoVO.asString("TIPMOV")));
			cabecalhoElem.addContent(new Element("DTFATUR").setText(TimeUtils.getNow("dd/MM/yyyy")));
			cabecalhoElem.addContent(new Element("CODEMPNEGOC").setText(codEmp.toString()));
			cabecalhoElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
			cabecalhoElem.addContent(new Element("APROVADO").setText("S"));
			cabecalhoElem.addContent(new Element("STATUSNOTA").setText("P"));
			cabecalhoElem.addContent(new Element("QTDVOL").setText("1"));
			cabecalhoElem.addContent(new Element("PENDENTE").setText("S"));
			cabecalhoElem.addContent(new Element("CODCENCUS").setText(pedidoModeloVO.asBigDecimalOrZero("CODCENCUS").toString()));
			cabecalhoElem.addContent(new Element("CODNAT").setText(pedidoModeloVO.asBigDecimalOrZero("CODNAT").toString()));
			cabecalhoElem.addContent(new Element("CODPROJ").setText("0"));
			
			// The group's supplier is used when present; lines without one fall back to the model
			// order's partner.
			if (BigDecimalUtil.getValueOrZero(pedido.codParcForn).longValue() != 0) {
				cabecalhoElem.addContent(new Element("CODPARC").setText(pedido.codParcForn.toString()));
			} else {
				cabecalhoElem.addContent(new Element("CODPARC").setText(pedidoModeloVO.asBigDecimalOrZero("CODPARC").toString()));
 			}
				
			cabecalhoElem.addContent(new Element("DTNEG").setText(TimeUtils.getNow("dd/MM/yyyy")));
					
			CACHelper cacHelper = new CACHelper();
			BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), cabecalhoElem);
			// The new header is taken from the rule bus state, and its NUNOTA is the order to
			// which the items are attached.
			DynamicVO cabecalhoNotaVO = barramento.getState().getNewVO();
			
			BigDecimal nuNotaOP = cabecalhoNotaVO.asBigDecimal("NUNOTA");
			
			Element itensElem = new Element("itens");

			// Sequences start at 1 and follow the order of the item list; the same numbers are
			// stored on the link rows afterwards.
			int sequencia = 1;
			Collection<ItemPedido> itensPedido = new ArrayList<PlanejamentoProducaoComprasHelper.ItemPedido>();
			for (ComponenteFormulaProduto item : pedido.itensPedido) {	
				Element itemElem = new Element("item");
				itemElem.addContent(new Element("NUNOTA").setText(null));
				itemElem.addContent(new Element("SEQUENCIA").setText(String.valueOf(sequencia)));
				itemElem.addContent(new Element("CODPROD").setText(item.codMateriaPrima.toString()));
				itemElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
				itemElem.addContent(new Element("CODVOL").setText(item.codVolume));
				itemElem.addContent(new Element("CONTROLE").setText(item.controleMP));
				// Item quantities stay in the formula's unit here, while the link rows hold them
				// converted to the default unit.
				itemElem.addContent(new Element("QTDNEG").setText(item.quantidade.toString()));
				
				DynamicVO matPrimaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { item.codMateriaPrima });
				
				// The origin location comes from the formula only for materials that use
				// locations; others get location 0.
				if ("S".equals(matPrimaVO.asString("USALOCAL"))) {
					itemElem.addContent(new Element("CODLOCALORIG").setText(item.codLocal.toString()));
				} else {
					itemElem.addContent(new Element("CODLOCALORIG").setText("0"));
				}
				
				itensElem.addContent(itemElem);
				
				itensPedido.add(new ItemPedido(item.codMateriaPrima, sequencia));
				sequencia++;
			}

			cacHelper.incluirAlterarItem(nuNotaOP, ServiceContext.getCurrent(), itensElem, true);

			// Runs after the items are inserted, so each link records an order and sequence that
			// exist.
			for (ItemPedido itemPedido : itensPedido) {
				salvaLigacaoPedidoPlanejamentoProducao(numPlan, itemPedido.codMatPrima, nuNotaOP, BigDecimal.valueOf(itemPedido.sequencia));	
			}
		}
	}

	/**
	 * Updates the link row of one plan and material with the requisition order and item sequence,
	 * which excluirRequisicaoCompra later reads back.
	 */
	private void salvaLigacaoPedidoPlanejamentoProducao(BigDecimal numPlan, BigDecimal codMatPrima, BigDecimal nunota, BigDecimal sequencia) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity ligacaoPedidoEntity = entityFacade.findEntityByPrimaryKey("LigacaoPedidoPlanejamentoProd", new Object[] { numPlan, codMatPrima });
		DynamicVO ligacaoPedidoVO = (DynamicVO) ligacaoPedidoEntity.getValueObject();

		ligacaoPedidoVO.setProperty("NUNOTA", nunota);
		ligacaoPedidoVO.setProperty("SEQUENCIA", sequencia);

		ligacaoPedidoEntity.setValueObject((EntityVO) ligacaoPedidoVO);
	}

	/**
	 * Removes the plan's link rows and the requisition headers they point to. It stops with an
	 * error at the first linked item that already has a served quantity recorded against it.
	 */
	public void excluirRequisicaoCompra(BigDecimal numPlan, EntityFacade entityFacade, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT NUNOTA, SEQUENCIA FROM TGFLPP WHERE NUMPLAN = :NUMPLAN");
		sql.setNamedParameter("NUMPLAN", numPlan);

		// The query is executed before the link rows are removed below.
		ResultSet rset = sql.executeQuery();
		try {
			entityFacade.removeByCriteria(new FinderWrapper("LigacaoPedidoPlanejamentoProd", "this.NUMPLAN = ? ", new Object[] { numPlan }));

			while (rset.next()) {
				// Links without an order, such as those written when no model order existed, have
				// no requisition to remove.
				if (rset.getBigDecimal(1) == null) {
					continue;
				}

				BigDecimal nuNota = rset.getBigDecimal(1);
				BigDecimal sequencia = rset.getBigDecimal(2);

				NativeSql sqlVar = new NativeSql(jdbc);
				sqlVar.appendSql(" SELECT * FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND SEQUENCIAORIG = :SEQUENCIA ");
				sqlVar.setNamedParameter("NUNOTA", nuNota);
				sqlVar.setNamedParameter("SEQUENCIA", sequencia);
				ResultSet rsetVar = sqlVar.executeQuery();

				try {
					// Only the first matching row is checked; a positive QTDATENDIDA means the
					// requisition was already invoiced.
					if (rsetVar.next() && rsetVar.getInt("QTDATENDIDA") > 0) {
						throw new Exception(String.format("Requisição de insumo(s): %s já foi faturada.", nuNota));
					}
				} finally {
					rsetVar.close();
					NativeSql.releaseResources(sqlVar);
				}

				entityFacade.removeByCriteria(new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[] { nuNota }));
			}
		} finally {
			rset.close();
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Pairs a raw material with its item sequence on the new requisition, so the link rows can be
	 * updated after insertion.
	 */
	class ItemPedido {
		BigDecimal codMatPrima;
		int sequencia;

		public ItemPedido(BigDecimal codMatPrima, int sequencia) {
			this.codMatPrima = codMatPrima;
			this.sequencia = sequencia;
		}
	}
	
	/**
	 * Lists the company's plans in the production group whose stage 1 is still open, as XML
	 * entities ordered by lot and quantity.
	 */
	public Element getPlanejamentosPendendesDoGrupoProducao(BigDecimal codGrupoProducao,BigDecimal codEmp) throws Exception{
		ResultSet resultSet = null;

		this.queryPlanejamentosPendendesDoGrupoProducao.setNamedParameter("CODGPROD", codGrupoProducao);
		this.queryPlanejamentosPendendesDoGrupoProducao.setNamedParameter("CODEMP", codEmp);
		resultSet = this.queryPlanejamentosPendendesDoGrupoProducao.executeQuery();
		
		Element lista = new Element("entities");
		
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		while (resultSet.next()) {
			Element opcao = new Element("entity");

			XMLUtils.addContentElement(opcao, "CODPROD", BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODPROD")));
			XMLUtils.addContentElement(opcao, "NUMLOTE", BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("NUMLOTE")));
			Object data = resultSet.getTimestamp("DTALTER");
			// DTALTER is always set by salvaPlanejamento and is formatted as dd/MM/yyyy.
			XMLUtils.addContentElement(opcao, "DATA", sdf.format(data));
			XMLUtils.addContentElement(opcao, "QTDPROD", BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("QTDPROD")));
			XMLUtils.addContentElement(opcao, "REFERENCIA", resultSet.getString("REFERENCIA"));

			lista.addContent(opcao);
		}
		resultSet.close();
		return lista;
	}
	
	/**
	 * Returns the lot number when a plan exists for this product and lot, otherwise zero, so
	 * callers can use it as an existence check.
	 */
	public BigDecimal getLoteProducao(BigDecimal codProd, BigDecimal numlote) throws Exception {
		ResultSet resultSet = null;

		this.queryLoteProducao.setNamedParameter("CODPROD", codProd);
		this.queryLoteProducao.setNamedParameter("NUMLOTE", numlote);

		BigDecimal lote = BigDecimal.ZERO;
		resultSet = this.queryLoteProducao.executeQuery();
		if (resultSet.next()) {
			lote = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("NUMLOTE"));
		}
		resultSet.close();
		return lote;
	}
}
