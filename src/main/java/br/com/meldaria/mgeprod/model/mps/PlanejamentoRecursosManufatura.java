/*
 * Computes the material requirements for one master production plan, identified by numps.
 * executarMRP deletes the plan's earlier result rows, creates one result row per material for the
 * first period and, when configured, a second period, then fills QTDSALDOTOTAL and stamps DHGERMRP
 * on the plan. A first-period balance is stock plus open purchase quantity minus requirement, and
 * a second-period balance starts from the first period's positive balance. gerarBOM writes
 * bill-of-material lines to TPRBOM through one reused batched insert and skips duplicates by
 * remembering every key it has added on this instance. Callers that turn off the tail flush must
 * call flushPendingBOMInsert to send the queued rows.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PlanejamentoRecursosManufatura {

	private BigDecimal numps;
	private JdbcWrapper jdbc;
	private ConfiguracaoMPS configuracaoMPS;
	private NativeSql sqlExtratoMateriais;
	/**
	 * Built on the first gerarBOM call and reused by every later call, so rows from many plan
	 * items can share one batch.
	 */
	private NativeSql insertBOM;
	/**
	 * Holds the key plan:item:material:controle of every BOM row queued by this instance; only the
	 * keys matter and the values are null. It lives as long as the instance.
	 */
	private Map<String, Object> itensBOMCriados = new HashMap<String, Object>();
	/**
	 * When true, each gerarBOM call ends by sending its queued rows; when false, they wait for
	 * flushPendingBOMInsert or a later flush.
	 */
	private boolean flushTailBOMInsert = true;
	
	public PlanejamentoRecursosManufatura(BigDecimal numps, ConfiguracaoMPS configMPS, JdbcWrapper jdbc) throws Exception {
		this.numps = numps;
		this.jdbc = jdbc;
		this.configuracaoMPS = configMPS;
	}
	
	/**
	 * Order matters: old rows are deleted first so the plan is not duplicated, the second period
	 * reads balances written by the first, and the total runs only after both periods exist.
	 */
	public void executarMRP() throws Exception {
		excluirItensMRP();
		gerarItensMRP();
		atualizarHoraDeGeracaoMRP();
	}
	
	/**
	 * Reloads the plan entity by numps and writes back the current time as DHGERMRP.
	 */
	private void atualizarHoraDeGeracaoMRP() throws Exception {
		Timestamp eventTime = TimeUtils.getNow();

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity planoMestreLocalEntity = entityFacade.findEntityByPrimaryKey("PlanoMestreProducao", this.numps);
		DynamicVO planoMestreVO = (DynamicVO) planoMestreLocalEntity.getValueObject();
		planoMestreVO.setProperty("DHGERMRP", eventTime);
		planoMestreLocalEntity.setValueObject((EntityVO) planoMestreVO);
		
	}

	/**
	 * Deletes every result row of this plan, for both periods.
	 */
	private void excluirItensMRP() throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();		
		entityFacade.removeByCriteria(new FinderWrapper("ItensResultadoMRP", "this.NUMPS = ?", new Object[] { numps }));
	}	

	private void gerarItensMRP() throws Exception {
		this.gerarItensMRPPrimeiroPeriodo();
		
		if(this.configuracaoMPS.getMrpParaDoisPeriodos()) {
			this.gerarItensMRPSegundoPeriodo();
		}
		
		// Runs last because it sums over rows from both periods.
		atualizatQtdSaldoTotalItensMRP();
	}

	/**
	 * Gives every row of the plan the sum of the positive QTDSALDO values over all rows with the
	 * same material and controle. For example, a first-period balance of 30 and a second-period
	 * balance of -10 give QTDSALDOTOTAL 30 on both rows.
	 */
	private void atualizatQtdSaldoTotalItensMRP() throws Exception {
		NativeSql updateQtdSaldoTotalItensMrp = new NativeSql(this.jdbc);
		
		updateQtdSaldoTotalItensMrp.appendSql(" UPDATE ");
		updateQtdSaldoTotalItensMrp.appendSql("		TPRIMRP ");
		
		updateQtdSaldoTotalItensMrp.appendSql(" SET QTDSALDOTOTAL = ");
		updateQtdSaldoTotalItensMrp.appendSql("	( ");
		updateQtdSaldoTotalItensMrp.appendSql("		SELECT ");
		updateQtdSaldoTotalItensMrp.appendSql("			SUM(CASE WHEN IMRP2.QTDSALDO > 0 THEN IMRP2.QTDSALDO ELSE 0 END) ");
		updateQtdSaldoTotalItensMrp.appendSql("		FROM TPRIMRP IMRP2 ");
		updateQtdSaldoTotalItensMrp.appendSql("		WHERE ");
		updateQtdSaldoTotalItensMrp.appendSql("			IMRP2.NUMPS = TPRIMRP.NUMPS ");
		updateQtdSaldoTotalItensMrp.appendSql("			AND IMRP2.CODPRODMP = TPRIMRP.CODPRODMP ");
		updateQtdSaldoTotalItensMrp.appendSql("			AND IMRP2.CONTROLEMP = TPRIMRP.CONTROLEMP ");
		updateQtdSaldoTotalItensMrp.appendSql("	) ");
		updateQtdSaldoTotalItensMrp.appendSql(" WHERE ");
		updateQtdSaldoTotalItensMrp.appendSql("		NUMPS = :NUMPS ");
				
		updateQtdSaldoTotalItensMrp.setNamedParameter("NUMPS", this.numps);
		
		updateQtdSaldoTotalItensMrp.executeUpdate();
	}

	/**
	 * Creates one result row with SEQIMRP 1 for each row the loaded query returns, using stock
	 * from CalculadorEstoqueMPS and, optionally, open purchase quantities.
	 */
	private void gerarItensMRPPrimeiroPeriodo() throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.loadSql(PlanejamentoRecursosManufatura.class, "MRP_queTotalBOM_primeiroPeriodo.sql");
			sql.setNamedParameter("NUMPS", this.numps);
			rs = sql.executeQuery();
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			CalculadorEstoqueMPS calculadorEstoque = new CalculadorEstoqueMPS(this.configuracaoMPS, this.jdbc);
			
			while (rs.next()) {
				BigDecimal codprod = rs.getBigDecimal("CODPRODMP");
				String controle = rs.getString("CONTROLEMP");
				ProdutoControle produto = new ProdutoControle(codprod, controle);
				BigDecimal somaQtdMrp = rs.getBigDecimal("QTDMRP");
				// Any non-null PRODINTERM value from the query is stored as "S", and a null value
				// as "N".
				boolean pi = (rs.getString("PRODINTERM") != null);
	
				BigDecimal qtdPedidosCompra = BigDecimal.ZERO;
				// Purchase orders count only when the configuration enables them, and the
				// configured operation groups and custom filter are passed along.
				if (this.configuracaoMPS.getConsiderarPedidosCompraMP()) {					
					ArrayList<String> gruposTopConsiderados = configuracaoMPS.getGruposTopPedidoDeCompraMP();					
					String filtroPersonalizado = configuracaoMPS.getFiltroPersonalizadoPedidoCompraMP();
					
					qtdPedidosCompra = this.calcularQtdItensNotasConfirmadas(produto, filtroPersonalizado, gruposTopConsiderados);
				}
					
				BigDecimal qtdEstoque = BigDecimal.ZERO;
				qtdEstoque = calculadorEstoque.getQtdEstoqueMP(produto);
				
				BigDecimal qtdSaldoMP = BigDecimal.ZERO;
				// For example, stock 100 plus purchase orders 20 minus a requirement of 150 gives
				// a balance of -30.
				qtdSaldoMP = qtdEstoque.add(qtdPedidosCompra).subtract(somaQtdMrp);
				
				DynamicVO itemMRPVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItensResultadoMRP");
	
				itemMRPVO.setProperty("NUMPS", this.numps);
				itemMRPVO.setProperty("CODPRODMP", produto.getCodProd());
				itemMRPVO.setProperty("CONTROLEMP", produto.getControle());
				itemMRPVO.setProperty("QTDMRP", somaQtdMrp);
				itemMRPVO.setProperty("QTDPEDCOMPRA", qtdPedidosCompra);
				itemMRPVO.setProperty("QTDESTOQUE", qtdEstoque);
				itemMRPVO.setProperty("QTDSALDO", qtdSaldoMP);
				itemMRPVO.setProperty("PRODINTERM", pi ? "S" : "N");
				itemMRPVO.setProperty("SEQIMRP", BigDecimal.ONE);
	
				entityFacade.createEntity("ItensResultadoMRP", (EntityVO) itemMRPVO).getValueObject();
	
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Creates rows with SEQIMRP 2. Purchase orders are always zero here, and the stock is taken
	 * from the previous balance instead of from current stock.
	 */
	private void gerarItensMRPSegundoPeriodo() throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.loadSql(PlanejamentoRecursosManufatura.class, "MRP_queTotalBOM_segundoPeriodo.sql");
			sql.setNamedParameter("NUMPS", this.numps);
			rs = sql.executeQuery();
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();			
			
			while (rs.next()) {
				BigDecimal codprod = rs.getBigDecimal("CODPRODMP");
				String controle = rs.getString("CONTROLEMP");
				ProdutoControle produto = new ProdutoControle(codprod, controle);
				BigDecimal somaQtdMrp = rs.getBigDecimal("QTDMRP");
				boolean pi = (rs.getString("PRODINTERM") != null);
	
				BigDecimal qtdPedidosCompra = BigDecimal.ZERO;				
				BigDecimal qtdEstoque = BigDecimal.ZERO;
				
				BigDecimal qtdSaldoPeriodoAnterior = this.getQtdSaldoPeriodoAnterior(this.numps, produto);
				
				// Only a positive previous balance carries over. For example, a previous balance
				// of 30 against a requirement of 50 gives -20, while a previous balance of -30
				// leaves stock 0 and gives -50.
				if(qtdSaldoPeriodoAnterior.compareTo(BigDecimal.ZERO) > 0) {
					qtdEstoque = qtdSaldoPeriodoAnterior;
				}
				
				BigDecimal qtdSaldoMP = BigDecimal.ZERO;
				qtdSaldoMP = qtdEstoque.add(qtdPedidosCompra).subtract(somaQtdMrp);
				
				DynamicVO itemMRPVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItensResultadoMRP");
	
				itemMRPVO.setProperty("NUMPS", this.numps);
				itemMRPVO.setProperty("CODPRODMP", produto.getCodProd());
				itemMRPVO.setProperty("CONTROLEMP", produto.getControle());
				itemMRPVO.setProperty("QTDMRP", somaQtdMrp);
				itemMRPVO.setProperty("QTDPEDCOMPRA", qtdPedidosCompra);
				itemMRPVO.setProperty("QTDESTOQUE", qtdEstoque);
				itemMRPVO.setProperty("QTDSALDO", qtdSaldoMP);
				itemMRPVO.setProperty("PRODINTERM", pi ? "S" : "N");
				itemMRPVO.setProperty("SEQIMRP", new BigDecimal(2));
	
				entityFacade.createEntity("ItensResultadoMRP", (EntityVO) itemMRPVO).getValueObject();
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * Reads QTDSALDO from this material's row with the highest SEQIMRP in the plan. The second
	 * period calls it before creating its own row for that material, so it normally reads the
	 * first-period balance. If no row is found, it returns zero.
	 */
	private BigDecimal getQtdSaldoPeriodoAnterior(BigDecimal numps, ProdutoControle produto) throws Exception{
		BigDecimal qtdSaldoPeriodoAnterior = BigDecimal.ZERO;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<DynamicVO> collectionVO = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItensResultadoMRP", "this.NUMPS = ? and this.CODPRODMP = ? and this.CONTROLEMP = ? and this.SEQIMRP = (SELECT MAX(SEQIMRP) FROM TPRIMRP WHERE NUMPS = ? AND CODPRODMP = ? AND CONTROLEMP = ?)",
						new Object[] { numps, produto.getCodProd(), produto.getControle() , numps, produto.getCodProd(), produto.getControle() }));
		
		if(collectionVO.size() > 0) {
			qtdSaldoPeriodoAnterior = ((DynamicVO)collectionVO.iterator().next()).asBigDecimal("QTDSALDO");
		}
		
		return qtdSaldoPeriodoAnterior;
	}

	/**
	 * Sums the undelivered quantity (QTDNEG minus QTDENTREGUE, with nulls counted as 0) of item
	 * lines whose note has status L, is pending, and has a TOP movement type of 'O'. If no row
	 * matches or the sum is null, the result is zero.
	 */
	private BigDecimal calcularQtdItensNotasConfirmadas(ProdutoControle produto, String filtroPersonalizado, ArrayList<String> gruposTopConsiderados) throws Exception {
		BigDecimal qtdItens = BigDecimal.ZERO;
		NativeSql query = null;
		ResultSet rs = null;
		
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO.CompiledCriteria compiledCriteria = null;
			
			if(StringUtils.isNotEmpty(filtroPersonalizado)) {
				// A non-empty custom filter is compiled against ItemNota, and its FROM and WHERE
				// parts are appended to the query below.
				compiledCriteria = entityFacade.getDAOInstance("ItemNota").buildCompiledCriteria(filtroPersonalizado, null, null, true);	
			}
			
			query = new NativeSql(this.jdbc);
			query.appendSql("SELECT SUM(nullValue(TGFITE.QTDNEG, 0) - nullValue(TGFITE.QTDENTREGUE, 0)) AS QTD ");
		
			query.appendSql("FROM TGFITE ");
			
			if(compiledCriteria != null && StringUtils.isNotEmpty(compiledCriteria.getFrom())) {
				query.appendSql(compiledCriteria.getFrom());
			}
			
			query.appendSql(" WHERE TGFITE.CODPROD = :CODPROD ");
			// An empty controle is bound as null, so this condition then accepts item lines with
			// any controle.
			query.appendSql("AND (:CONTROLE IS NULL OR TGFITE.CONTROLE = :CONTROLE) ");		
			query.appendSql("AND TGFITE.NUNOTA IN ( ");
			query.appendSql("			SELECT NUNOTA ");
			// The TOP is matched by both its code and its version timestamp, so each note uses the
			// operation type version it was saved with.
			query.appendSql("			FROM TGFCAB JOIN TGFTOP ON (TGFTOP.CODTIPOPER = TGFCAB.CODTIPOPER AND TGFTOP.DHALTER = TGFCAB.DHTIPOPER) ");
			query.appendSql("			WHERE (TGFCAB.STATUSNOTA = 'L' AND TGFCAB.PENDENTE = 'S') ");
			query.appendSql("			AND TGFTOP.TIPMOV = 'O' "); 
		
			// When the group list is empty, the query does not filter by group.
			if(gruposTopConsiderados.size() > 0) {
				query.appendSql("AND ");
				query.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.GRUPO", gruposTopConsiderados)); 
			}
			
			query.appendSql(") ");
			
			if(compiledCriteria != null && StringUtils.isNotEmpty(compiledCriteria.getWhere())) {
				query.appendSql(" AND (").appendSql(compiledCriteria.getWhere()).appendSql(")");
			}
	
			query.setNamedParameter("CODPROD", produto.getCodProd());
			query.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(produto.getControle()));
			
			rs = query.executeQuery();
			
			if(rs.next()) {
				qtdItens = rs.getBigDecimal("QTD");	
			}
		
			if(qtdItens == null)
				qtdItens = BigDecimal.ZERO;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(query);
		}
		
		return qtdItens;
	}

	/**
	 * Deletes the MaterialMRP rows of one plan item.
	 */
	public void removerExtratoDeMateriais(BigDecimal seqimps) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		entityFacade.removeByCriteria(new FinderWrapper("MaterialMRP", "this.NUMPS = ? AND this.SEQIMPS = ?", new Object[] { numps, seqimps }));
	}

	/**
	 * Queues one TPRBOM row for each material that process idproc lists for the product, skipping
	 * keys already queued by this instance.
	 */
	public void gerarBOM(BigDecimal seqimps, ProdutoControle produto, BigDecimal idproc, BigDecimal qtdProduzirLiq) throws Exception{
		if (this.insertBOM == null) {
			this.insertBOM = new NativeSql(this.jdbc);
			this.insertBOM.appendSql("INSERT INTO TPRBOM (NUMPS, SEQIMPS, CODPRODMP,CONTROLEMP, QTDMISTURA, TIPOQTD, QTDTOTAL) VALUES (:NUMPS, :SEQIMPS, :CODPRODMP, :CONTROLEMP, :QTDMISTURA, :TIPOQTD, :QTDTOTAL) ");
			// Rows are sent in batches of 500, and the prepared statement is reused across calls.
			insertBOM.setBatchUpdateSize(500);
			insertBOM.setReuseStatements(true);
		}

		NativeSql sql = null;
		
		ResultSet rs = null;
		try {
			rs = getDadosBOM(this.jdbc, idproc, produto.getCodProd(), produto.getControle());
			
			while (rs.next()) {
				BigDecimal codprodMp = rs.getBigDecimal("CODPRODMP");
				String controleMp = rs.getString("CONTROLEMP");
				BigDecimal qtdMistura = rs.getBigDecimal("QTDMISTURA");
				String tipoControle = rs.getString("TIPOCONTROLEMP");
				String tipoQtd = rs.getString("TIPOQTD");
				
				// Type "H" makes the material take the finished product's controle.
				if ("H".equals(tipoControle)) {
					controleMp = produto.getControle();
				}

				//Ignora materiais ja inseridos para o mesmo item do plano.
				if(itensBOMCriados.containsKey(this.numps+":"+seqimps+":"+codprodMp+":"+controleMp)) {
					continue;
				}
				
				BigDecimal qtdTotal = BigDecimal.ZERO;
				
				// The total is zero when the net quantity is not positive or when TIPOQTD is
				// neither V nor F. For example, producing 40 with a mix of 2.5 gives 100 for V,
				// and 2.5 for F regardless of the quantity.
				if(qtdProduzirLiq.compareTo(BigDecimal.ZERO) > 0) {
					if ("V".equals(tipoQtd)) {
						qtdTotal = qtdProduzirLiq.multiply(qtdMistura);
					} else if("F".equals(tipoQtd)) {
						qtdTotal = qtdMistura;
					}
				}
				
				
				insertBOM.setNamedParameter("NUMPS", this.numps);
				insertBOM.setNamedParameter("SEQIMPS", seqimps);
				insertBOM.setNamedParameter("CODPRODMP", codprodMp);
				insertBOM.setNamedParameter("CONTROLEMP", ComercialUtils.trimControleEstoque(controleMp));
				insertBOM.setNamedParameter("QTDMISTURA", qtdMistura);
				insertBOM.setNamedParameter("TIPOQTD", tipoQtd);
				insertBOM.setNamedParameter("QTDTOTAL", qtdTotal);
				insertBOM.addBatch();
				
				// The key is checked and stored with the controle after the "H" substitution above.
				itensBOMCriados.put(this.numps+":"+seqimps+":"+codprodMp+":"+controleMp, null);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rs);
			
		}
		
		// When the tail flush is turned off, the rows stay queued in insertBOM.
		if(this.flushTailBOMInsert) {
			insertBOM.flushBatchTail();
		}
	}
    
	/**
	 * Returns the material rows of one finished product and controle from a data set that is
	 * loaded once per cache key. The key depends only on idproc, so every product of the process
	 * shares that data set and is separated by the filter.
	 */
	public static ResultSet getDadosBOM( JdbcWrapper jdbcWrapper, final BigDecimal idproc, final BigDecimal codProdPA,
			final String controle ) throws Exception {
		String cacheKey = ComercialUtils.class.getName() + ":getDadosBOM_cache@" + idproc;
		InMemoryDataSet mds = InMemoryDataSet.getDataSet( cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			public void prepare( NativeSql sql, InMemoryDataSet ds ) throws Exception {
				sql.loadSql( PlanejamentoRecursosManufatura.class,
						"PlanejamentoRecursosManufatura_queMPProdutoProcesso.sql" );
				sql.setNamedParameter( "IDPROC", idproc );
				// Registers TPRLMP as an observed table of the data set.
				ds.addObservingTable( "TPRLMP" );
			}
		} );
		InMemoryDataSet.Query q = mds.query();
		
		return q.filter( new InMemoryDataSet.Filter() {
			
			@Override
			public boolean aceptRow( InMemoryDataSet.Filter.Row r ) {
				BigDecimal rowCodProdPA = BigDecimalUtil.getValueOrZero( r.asBigDecimal("CODPRODPA") );
				String rowControle = ComercialUtils.trimControleEstoque( r.asString("CONTROLEPA") );
				// A row matches when its CODPRODPA equals the product and its trimmed CONTROLEPA
				// either equals the requested controle or is a single space, which matches any
				// controle. A null CODPRODPA is read as zero.
				return codProdPA.equals( rowCodProdPA ) && ( rowControle.equals( controle ) || " ".equals( rowControle ) );
			}
		} ).exec();
	}

	@SuppressWarnings("unused")
	private NativeSql buildQueryExtratoMateriais() throws Exception {
		if (this.sqlExtratoMateriais == null) {
			this.sqlExtratoMateriais = new NativeSql(this.jdbc);
			this.sqlExtratoMateriais.loadSql(PlanejamentoRecursosManufatura.class, "PlanejamentoRecursosManufatura_queMPProdutoProcesso.sql");
			this.sqlExtratoMateriais.setReuseStatements(true);
		}
		
		return this.sqlExtratoMateriais;
	}

	public void setFlushTailBOMInsert(boolean b) {
		this.flushTailBOMInsert  = b;
	}
	
	/**
	 * Sends any rows still queued by gerarBOM, and does nothing if gerarBOM has never run.
	 */
	public void flushPendingBOMInsert() throws Exception {
		if(this.insertBOM != null) {
			this.insertBOM.flushBatchTail();
		}
	}
	
}
