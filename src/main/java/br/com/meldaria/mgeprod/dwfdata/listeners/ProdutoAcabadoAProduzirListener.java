/*
 * Creates an empty stock row when a finished product to be produced is inserted. It acts only when
 * the zero-stock production parameter is on and the product is lot-controlled ('L'). The company
 * comes from the first stock operation of the process's activities whose operation type, or note
 * model's operation type, has TIPMOV 'F', and falls back to the manufacturing plant's company. The
 * location comes from the stock operation that produces the production note. Insertion fails with
 * an Exception when no such operation exists.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ControleAtividadeHelper;
import br.com.meldaria.mgeprod.model.helper.GeradorNotasOperacoesEstoqueHelper;
import br.com.meldaria.mgeprod.model.helper.OperacoesEstoqueHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class ProdutoAcabadoAProduzirListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// The parameter is read on each insert; when false, nothing is created.
		boolean gerarEstoqueZero = MGECoreParameter.getParameterAsBoolean("prod.gera.estoque.zero.producao");
		if(gerarEstoqueZero) {
			DynamicVO produtoAcabadoAProduzirVO = (DynamicVO) event.getVo();
			gerarEstoqueZero(produtoAcabadoAProduzirVO);
		}
	}

	private void gerarEstoqueZero(DynamicVO produtoAcabadoAProduzirVO) throws Exception, PersistenceException {
		BigDecimal codprod = produtoAcabadoAProduzirVO.asBigDecimal("CODPRODPA");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codprod});

		// Only lot-controlled products get a stock row; the inserted NROLOTE becomes its CONTROLE.
		if("L".equals(produtoVO.asString("TIPCONTEST"))){
			String nroLote = produtoAcabadoAProduzirVO.asString("NROLOTE");
			BigDecimal idIproc = produtoAcabadoAProduzirVO.asBigDecimal("IDIPROC");
			DynamicVO instanciaProcessoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[]{idIproc});
			// Activities are looked up by the IDPROC of the process instance the finished product
			// belongs to.
			FinderWrapper finderAtividade = new FinderWrapper("Atividade", "this.IDPROC = ?", new Object[] {instanciaProcessoVO.asBigDecimal("IDPROC")});
			Collection<DynamicVO> atividadesVO = dwfEntityFacade.findByDynamicFinderAsVO(finderAtividade);
			BigDecimal empresa = null;
			
			// The labeled break leaves both loops at the first non-null company. Within one
			// operation, its own CODEMPORIG is tried before the note model's CODEMP, and a null
			// value keeps the search going.
			buscaEmpresa:
			for(DynamicVO atividadeVO : atividadesVO) {
				Collection<DynamicVO> operacoesEstoqueVO= atividadeVO.asCollection("OperacoesEstoque");
				for(DynamicVO operacaoEstoqueVO: operacoesEstoqueVO) {
					DynamicVO modeloNotaVO = operacaoEstoqueVO.asDymamicVO("CabecalhoNota");
					DynamicVO topModeloNotaVO = modeloNotaVO != null ? modeloNotaVO.asDymamicVO("TipoOperacao") : null;
					DynamicVO topOperacaoEstoqueVO = operacaoEstoqueVO.asDymamicVO("TipoOperacao");
					if(topOperacaoEstoqueVO != null && "F".equals(topOperacaoEstoqueVO.asString("TIPMOV"))) {
						empresa = operacaoEstoqueVO.asBigDecimal("CODEMPORIG");
						if(empresa != null) break buscaEmpresa;
					}
					if(topModeloNotaVO != null && "F".equals(topModeloNotaVO.asString("TIPMOV"))) {
						empresa = modeloNotaVO.asBigDecimal("CODEMP");
						if(empresa != null) break buscaEmpresa;
					}
				}
			}
			
			// Fallback when no activity operation yielded a company: the plant linked to the
			// process instance supplies CODEMPORIG.
			if(empresa == null) {
				DynamicVO plantaVO = instanciaProcessoVO.asDymamicVO("PlantaManufatura");
				empresa = plantaVO.asBigDecimal("CODEMPORIG");
			}
			
			BigDecimal local = buscaLocalNotaProducao(instanciaProcessoVO);

			// Starting from the entity's default value object gives the other stock fields their
			// defaults; only product, lot, company and location are set here.
			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");
			itemVO.setProperty("CODPROD", codprod);
			itemVO.setProperty("CONTROLE", nroLote);
			itemVO.setProperty("CODEMP", empresa);
			itemVO.setProperty("CODLOCAL", local);

			// The created entity's value object is fetched but not used.
			dwfEntityFacade.createEntity("Estoque", (EntityVO) itemVO).getValueObject();
		}
	}

	/**
	 * Resolves the location from the production-note operation. The work center allocated to that
	 * operation in this instance is looked up first and passed with the operation and process to
	 * the location helper.
	 */
	private BigDecimal buscaLocalNotaProducao(DynamicVO instanciaProcessoVO) throws Exception {
		BigDecimal idIproc = instanciaProcessoVO.asBigDecimal("IDIPROC");
		DynamicVO processoVO = instanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
		DynamicVO operacaoEstoqueNotaProducaoVO = buscaOperacaoEstoqueNotaDeProducao(processoVO);
		BigDecimal local = null;
	
		if (operacaoEstoqueNotaProducaoVO != null) {
			BigDecimal idefx = operacaoEstoqueNotaProducaoVO.asBigDecimal("IDEFX");
			BigDecimal codwcp = ControleAtividadeHelper.getWorkCenterAtividadePorCategoriaAlocada(idIproc, idefx);
			local = GeradorNotasOperacoesEstoqueHelper.buscarLocalOperacaoEstoque(operacaoEstoqueNotaProducaoVO, processoVO, codwcp);
			
			return local;
		} else {
			// Without an operation whose movement type is 'F', no location can be derived, so the
			// insert is aborted.
			throw new Exception("N\u00e3o existe opera\u00e7\u00e3o de estoque que produza nota de proudu\u00e7\u00e3o no proceso CODPRC " + processoVO.asBigDecimal("CODPRC"));
		}
	}
	
	/** 
	 *  Busca a operação de estoque do processo cujo tipo de movimento é de nota de Produção.
	*/
	private DynamicVO buscaOperacaoEstoqueNotaDeProducao(DynamicVO processoVO) throws Exception, SQLException {
		// Rows come back in no defined order, since the query has no ORDER BY. Each row is loaded
		// by its key (IDEFX, SEQOPER), and the first with movement type 'F' wins; the method
		// returns null when none qualify.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO operacaoEstoqueNotaProducaoVO = null;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql("SELECT TPROEST.IDEFX, SEQOPER ");
		nativeSql.appendSql("FROM TPROEST JOIN TPREFX ON TPROEST.IDEFX = TPREFX.IDEFX ");
		nativeSql.appendSql("WHERE TPREFX.IDPROC = :IDPROC ");
		nativeSql.setNamedParameter("IDPROC", processoVO.asBigDecimal("IDPROC"));
		ResultSet rs = nativeSql.executeQuery();
		try {
		while(rs.next()) {
			BigDecimal idefx = rs.getBigDecimal("IDEFX");
			BigDecimal seqoper = rs.getBigDecimal("SEQOPER");
			DynamicVO operacaoEstoqueVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OperacoesEstoque", new Object[]{idefx, seqoper});
			
			String tipMov = OperacoesEstoqueHelper.getTipMovOperacaoEstoque(operacaoEstoqueVO);

			if ("F".equals(tipMov)) {
				operacaoEstoqueNotaProducaoVO = operacaoEstoqueVO;
				break;
			}
		}
		} finally {
			// Closing in finally releases the result set even when a lookup or the movement-type
			// helper throws.
			rs.close();
		}

		return operacaoEstoqueNotaProducaoVO;
	}
}
