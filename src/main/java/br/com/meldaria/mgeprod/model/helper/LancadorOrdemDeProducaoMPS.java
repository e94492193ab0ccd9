/*
 * Specializes production-order launching for launches tied to a PlanoMestreProducao record. After
 * the base launch, the lot sizes of each launched OP's products are added to QTDEMOP of the
 * matching ItemPlanoMestreProducao rows. Dependencies that open processes can supply are reserved
 * through gerenciadorEmpenhoPI, scoped by the launch's NUMPS. The launch is then adjusted: the
 * PI's own OP shrinks or is dropped, and the walk continues down its dependencies.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class LancadorOrdemDeProducaoMPS extends LancadorOrdemDeProducao {

	public LancadorOrdemDeProducaoMPS(ControleProcessoHelper controleProcessoHelper, EntityFacade entityFacade, JdbcWrapper jdbc) {
		super(controleProcessoHelper, entityFacade, jdbc);
	}

	/**
	 * The plan is updated only after the base launch has filled ordensDeProducaoLancadas; an
	 * exception from either step propagates.
	 */
	@Override
	public void lancarOrdensDeProducao(LancamentoOP lancamento) throws Exception {
		super.lancarOrdensDeProducao(lancamento);

		atualizaQtdEmOPItemMPS();
	}
	
	/**
	 * Reads NUMPS from the launch record and loads the plan configuration by CODCMPS. Then, for
	 * each launched sequence OP and each of its products, it adds tamlote to QTDEMOP of the first
	 * matching plan item. Example: QTDEMOP 20 plus tamlote 5 gives 25; a null QTDEMOP is read as
	 * 0, giving 5.
	 */
	private void atualizaQtdEmOPItemMPS() throws Exception, PersistenceException {
		BigDecimal nulop = lancamentoOPBean.getNulop();
		DynamicVO lancamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("LancamentoDeOP", new Object[] { nulop });
		BigDecimal numps = lancamentoVO.asBigDecimal("NUMPS");

		// Without a plan number no plan item can be matched, so the launch fails here.
		if (numps == null) {
			throw new Exception("Falha no lançamento de OP de MPS. NUMPS não definido no lançamento.");
		}
		
		DynamicVO planoMestreVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", new Object[] { numps });
		
		ConfiguracaoMPS configMps = new ConfiguracaoMPS();
		configMps.carregarConfiguracao(planoMestreVO.asBigDecimal("CODCMPS"));

		for (Map.Entry<BigDecimal, BigDecimal> entry : ordensDeProducaoLancadas.entrySet()) {
			BigDecimal seqop = entry.getKey();
			
			ItemLancamentoOPBean itemLancamento = lancamentoOPBean.getProcesso(seqop);
			
			Collection<ProdutoLancamentoOPBean> produtos = itemLancamento.getProdutos();
			for (ProdutoLancamentoOPBean produtoLancamentoOP : produtos) {
				BigDecimal codprod = produtoLancamentoOP.getCodprod();
				String controle = produtoLancamentoOP.getControle();
				BigDecimal tamlote = produtoLancamentoOP.getTamlote();
				
				Collection itensMPS;
				// When planning is not per control, items are looked up under the single-space
				// control instead of the product's own control.
				if (configMps.isPlanejamentoPorControle()) {
					itensMPS = entityFacade.findByDynamicFinder(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] { numps, codprod, controle }));
				} else {
					itensMPS = entityFacade.findByDynamicFinder(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] { numps, codprod, " " }));
				}
				
				// Products with no matching item are skipped; with several matches only the first
				// returned is updated.
				if (itensMPS.iterator().hasNext()) {
					PersistentLocalEntity itemMPSPLE = (PersistentLocalEntity) itensMPS.iterator().next();
					DynamicVO itemMPSVO = (DynamicVO) itemMPSPLE.getValueObject();
					itemMPSVO.setProperty("QTDEMOP", itemMPSVO
						.asBigDecimalOrZero("QTDEMOP").add(tamlote));
					// Writing the value object back applies the new QTDEMOP to the entity.
					itemMPSPLE.setValueObject((EntityVO) itemMPSVO);
					
				}
				
			}
		}
	}
	
	/**
	 * Handles each dependency of the item by reserving the PI's launched lot from open processes.
	 * A partial reservation shrinks the PI's lot and treats the processes the PI depends on the
	 * same way. A full reservation removes the PI product, its process once it has no products
	 * left, and the products of the PI's dependencies.
	 */
	@Override
	protected void tratarUsoDeOPEmAberto(ItemLancamentoOPBean itemLancamento) throws Exception {
		ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamento.getDependencias();

		if (dependencias.size() > 0) {
			for (DependenciaLancamentoOPBean dependencia : dependencias) {
				BigDecimal codprodPI = dependencia.getCodprodPI();
				String controlePI = dependencia.getControlePI();
				BigDecimal seqOpPI = dependencia.getSeqopPi();

				LancadorOrdemDeProducao.ConfiguracoesDependencia configuracaoDependencia = dependenciasManager.getConfiguracao(dependencia);
				// Registers the inconsistency but keeps processing this dependency.
				if (TipoProdutoIntermediario.ESTOQUE == configuracaoDependencia.tipoPi) {
					registrarErro("Configuração de lançamento de OP inconsistente. PI do tipo " + "\"Estoque\"" + " figura entre as OPs a serem lançadas (OP de sequência " + configuracaoDependencia.seqopPi + ")");
				}

				// Splitting across several open processes is refused only for the PA_USA_DO_PI
				// lot-number type.
				boolean permiteMultiOP = TipoLotePI.PA_USA_DO_PI != configuracaoDependencia.tipoNroLote;
				
				ItemLancamentoOPBean processoPi = lancamentoOPBean.getProcesso(seqOpPI);
								
				// Dependencies whose PI sequence is not in this launch are left untouched.
				if (processoPi != null) {
					ProdutoLancamentoOPBean produtoLancamentoPI = processoPi.getProduto(codprodPI, controlePI);
					double tamlote = produtoLancamentoPI.getTamlote().doubleValue();
					
					double qtdReservada = gerenciadorEmpenhoPI.reservarPI(dependencia, Double.valueOf(tamlote), permiteMultiOP, lancamentoOPBean.getNumps());
					// reservarPI never returns more than tamlote, so the else branch means full
					// coverage.
					if (qtdReservada < tamlote) {
						if (qtdReservada > 0) {
							// Example: lot 100 with 60 reserved becomes 40; with nothing reserved
							// the lot is kept.
							lancamentoOPBean.alterarTamanhoLoteProduto(seqOpPI, codprodPI, controlePI, produtoLancamentoPI.getTamlote().subtract(BigDecimal.valueOf(qtdReservada)), false);
						}

						ArrayList<DependenciaLancamentoOPBean> dependenciasPi = processoPi.getDependencias();

						// Each of the PI's own dependencies still in the launch goes through the
						// same treatment.
						for (DependenciaLancamentoOPBean dependenciaPi : dependenciasPi) {
							ItemLancamentoOPBean processoDependenciaPi = lancamentoOPBean.getProcesso(dependenciaPi.getSeqopPi());
							if (processoDependenciaPi != null) {
								tratarUsoDeOPEmAberto(processoDependenciaPi);
							}
						}
					} else { 
						 ArrayList<DependenciaLancamentoOPBean> dependenciasDoPI = processoPi.getDependencias();
						  
						 // Fully covered: the PI product leaves its process, and the process
						 // leaves the launch when no product remains.
						 processoPi.removerProduto(codprodPI, controlePI); 
						 if (processoPi.getProdutos().size() == 0) { lancamentoOPBean.removerProcesso(seqOpPI, false); } 
						 // Each dependency of the PI loses its product in the launch through
						 // removerProduto with true.
						 for (int i = 0; i < dependenciasDoPI.size(); i++) { 
							 DependenciaLancamentoOPBean dependenciaDoPI = dependenciasDoPI.get(i);
						  
							 lancamentoOPBean.removerProduto(dependenciaDoPI.getSeqopPi(), dependenciaDoPI.getCodprodPI(), dependenciaDoPI.getControlePI(), true); } 
						 }
					}
				}
			}
		}
	}
