/*
 * Builds and persists a production-order launch (LancamentoOP) from master production schedule
 * items. The public entry point inserts one production process per item, or several when splitting
 * by standard lot. It then walks each finished product's dependency tree to align intermediate lot
 * sizes with the schedule balances, and finally numbers the processes by item priority. The
 * private helpers all act on the launch held in the lancamento field, so they only work after
 * gerarLancamentoMPS has created it.
 */
package br.com.meldaria.mgeprod.model.mps;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.TipoSubOP;
import br.com.meldaria.mgeprod.model.lancamento.DependenciaLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.ItemLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.LancamentoOP;
import br.com.meldaria.mgeprod.model.lancamento.ProdutoLancamentoOPBean;
import br.com.meldaria.mgeprod.model.lancamento.TipoProcesso;
import br.com.meldaria.mgeprod.model.utils.OrdemProducaoUtils;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Gera um {@link LancamentoOP} a partir dos itens do Plano Mestre (MPS).
 */
public class GeradorLancamentoOP {

	private BigDecimal numps;
	private BigDecimal codplp;
	/**
	 * Created anew on each gerarLancamentoMPS call; every private helper below reads and changes
	 * this launch.
	 */
	private LancamentoOP lancamento;
    /**
     * Intermediates that already received their own direct-demand process; it is never cleared, so
     * it spans every call made on the same instance.
     */
    private Set<ProdutoControle> setProdutoControlePI = new HashSet<ProdutoControle>();

	public GeradorLancamentoOP(BigDecimal numps, BigDecimal codplp) {
		this.numps = numps;
		this.codplp = codplp;
	}

	/**
	 * Uses one process per item, sized by its QTDSALDOPRODUZIR, with no standard-lot splitting.
	 */
	public LancamentoOP gerarLancamentoMPS(Collection<DynamicVO> itensMPS, JdbcWrapper jdbc) throws Exception {
		return gerarLancamentoMPS(itensMPS, jdbc, false);
	}
	
	/**
	 * Gera um {@link LancamentoOP} com todos os itens do MPS informados.
	 * @param itensMPS itens do MPS
	 * @param tamanhoOPbaseadoLotePadrao definir se o tamanho da op será do item mps ou do lote padrao do produto acabado.
	 */
	public LancamentoOP gerarLancamentoMPS(Collection<DynamicVO> itensMPS, JdbcWrapper jdbc, boolean tamanhoOPbaseadoLotePadrao) throws Exception {
			// The launch is persisted here while still empty, and persisted again at the end once
			// its processes and order are set.
			this.lancamento = new LancamentoOP(jdbc);
			this.lancamento.setNumps(numps);
			this.lancamento.setDescricao("Lançamento MPS " + numps + ".");
			this.lancamento.persistir();
						
			ArrayList < DynamicVO> itens = new ArrayList<DynamicVO>(itensMPS);
			// Entries come out in ascending PRIORIDADE order, which becomes the process order
			// below. Seqops that share a PRIORIDADE keep the order they were inserted in.
			TreeMap<BigDecimal, ArrayList<BigDecimal>> prioridadePorSeqop = new TreeMap<BigDecimal, ArrayList<BigDecimal>>();


			// Read from the top-level schedule items of this plan, not from itensMPS, so
			// intermediates that are not among the passed items still get a target balance.
			HashMap<ProdutoControle, BigDecimal> qtdSaldoProduzirPorProduto = this.getQtdSaldoProduzirPorProduto();

			if(tamanhoOPbaseadoLotePadrao) {
				for (DynamicVO itemVO : itensMPS) {
					// Standard lot and minimum quantity come from ProdutoAcabado, keyed by the
					// item's process, product and control; missing values become zero, which turns
					// off splitting and the minimum in inserirOP.
					DynamicVO lpaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProdutoAcabado", new Object[] { itemVO.asBigDecimal("IDPROC"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE") });
					BigDecimal tamLote = itemVO.asBigDecimal("QTDSALDOPRODUZIR");
					this.inserirOP(prioridadePorSeqop, itemVO, tamLote, lpaVO.asBigDecimalOrZero("TAMLOTEPAD"), lpaVO.asBigDecimalOrZero("QTDPRODMIN"));
				}
			}else {
				Iterator<DynamicVO> iterator = itens.iterator();
				while (iterator.hasNext()) {
					DynamicVO item = iterator.next();
					// Passing false means an item is skipped when its product already has a
					// producing process in the launch, and also when its balance is zero or
					// negative.
					this.inserirOPProducao(prioridadePorSeqop, item, item.asBigDecimal("QTDSALDOPRODUZIR"), false);
				}
			}
			

			// Each finished product's dependency tree is walked recursively so that intermediate
			// lot sizes follow the schedule.
			ArrayList<ProdutoLancamentoOPBean> produtosAcabadosLancamento = this.lancamento.getProdutosAcabados();
			for (ProdutoLancamentoOPBean produtoLancamentoOPBean : produtosAcabadosLancamento) {
				BigDecimal seqop = produtoLancamentoOPBean.getSeqop();
				ItemLancamentoOPBean itemLancamentoPA = this.lancamento.getProcesso(seqop);
				ArrayList<DependenciaLancamentoOPBean> dependencias = itemLancamentoPA.getDependencias();
				this.sincronizarTamloteComMPS(qtdSaldoProduzirPorProduto, dependencias, produtoLancamentoOPBean);
			}
			
			// Numbers processes 1, 2, 3… by ascending priority; e.g. {1:[s5,s7], 3:[s6]} gives
			// s5→1, s7→2, s6→3. Only seqops registered by inserirOPProducao are numbered here;
			// intermediate processes added during synchronisation are not in the map.
			BigDecimal ordem = BigDecimal.ONE;
			for (Map.Entry<BigDecimal, ArrayList<BigDecimal>> entry :  prioridadePorSeqop.entrySet()) {
				for (BigDecimal seqop : entry.getValue()) {
					this.lancamento.setOrdemProcesso(seqop, ordem);
					ordem = ordem.add(BigDecimal.ONE);
				}
			}
			
		this.lancamento.persistir();
		return this.lancamento;
	}
	
	
	/**
	 * Keys are product plus control of the plan's top-level items (SEQIMPSPAI null); negative
	 * balances are clamped to zero, and a repeated key keeps the last item read.
	 */
	private HashMap<ProdutoControle, BigDecimal> getQtdSaldoProduzirPorProduto() throws Exception {
		HashMap<ProdutoControle, BigDecimal> qtdSaldoProduzirPorProduto = new HashMap<ProdutoControle, BigDecimal>();
		
		Collection<DynamicVO> itensPlanoMestreVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao", "this.NUMPS = ? AND this.SEQIMPSPAI IS NULL", new Object[] { this.numps }));

		for (DynamicVO vo : itensPlanoMestreVO) {
			BigDecimal codprod = vo.asBigDecimal("CODPROD");
			String controle = vo.asString("CONTROLE");
			BigDecimal saldo = vo.asBigDecimalOrZero("QTDSALDOPRODUZIR");
			if (saldo.compareTo(BigDecimal.ZERO) < 0) {
				saldo = BigDecimal.ZERO;
			}
			qtdSaldoProduzirPorProduto.put(new ProdutoControle(codprod, controle), saldo);
		}
		
		return qtdSaldoProduzirPorProduto;
	}


	private void sincronizarTamloteComMPS(HashMap<ProdutoControle, BigDecimal> qtdSaldoProduzirPorProduto, 
										  ArrayList<DependenciaLancamentoOPBean> dependencias,
										  ProdutoLancamentoOPBean paLancamento) throws Exception {
		for (DependenciaLancamentoOPBean dependenciaLancamentoOPBean : dependencias) {
			BigDecimal seqopPi = dependenciaLancamentoOPBean.getSeqopPi();
			BigDecimal codprodPI = dependenciaLancamentoOPBean.getCodprodPI();
			String controlePI = dependenciaLancamentoOPBean.getControlePI();
			ProdutoControle produto = new ProdutoControle(codprodPI, controlePI);

			
			BigDecimal qtdSaldoProduzir = qtdSaldoProduzirPorProduto.get(produto);
			
			// An intermediate with no top-level schedule item gets a target of zero.
			qtdSaldoProduzir = BigDecimalUtil.getValueOrZero(qtdSaldoProduzir);
			

			ItemLancamentoOPBean itemLancamentoPI = this.lancamento.getProcesso(seqopPi);
			ProdutoLancamentoOPBean produtoLancamentoPI = itemLancamentoPI.getProduto(codprodPI, controlePI);
			
			// When the intermediate must reproduce the schedule value, its lot is set to exactly
			// the balance, up or down. Otherwise it is only reduced. For example, a lot of 20 with
			// a balance of 30 becomes 30 here but stays 20 in the other branch, while a lot of 50
			// with a balance of 30 becomes 30 in both.
			if (getTipoSubOP(paLancamento, new ProdutoControle(codprodPI, controlePI))) {
				if (produtoLancamentoPI != null && produtoLancamentoPI.getTamlote().compareTo(qtdSaldoProduzir) != 0) {
					this.lancamento.setUsaConfigPI(false);
					this.lancamento.alterarTamanhoLoteProduto(seqopPi, codprodPI, controlePI, qtdSaldoProduzir, false);
				}
			} else {
				if (produtoLancamentoPI != null && produtoLancamentoPI.getTamlote().compareTo(qtdSaldoProduzir) > 0) {
					this.lancamento.setUsaConfigPI(false);
					this.lancamento.alterarTamanhoLoteProduto(seqopPi, codprodPI, controlePI, qtdSaldoProduzir, false);
				}
				
				// A positive direct demand adds a separate production process for the intermediate
				// under the same idproc, sized by that demand. The set stops a second one from
				// being added when the same intermediate appears under several finished products
				// or levels.
				BigDecimal qtdDemandaDiretaPI = getQtdDemandaDiretaPI(codprodPI, controlePI);
				if(qtdDemandaDiretaPI.compareTo(BigDecimal.ZERO) > 0 && !setProdutoControlePI.contains(produto)) {
					this.lancamento.setUsaConfigPI(false);
					BigDecimal seqop = this.lancamento.inserirPAComProcessoEspecifico(itemLancamentoPI.getIdproc(), produto, this.codplp, TipoProcesso.PRODUCAO);
					this.lancamento.alterarTamanhoLoteProduto(seqop,codprodPI,controlePI, qtdDemandaDiretaPI, false);
					setProdutoControlePI.add(produto);
				}
			}
			// Recursion descends with the intermediate as the new parent; it stops when the
			// intermediate product is not found in its process.
			ArrayList<DependenciaLancamentoOPBean> dependenciasPI = itemLancamentoPI.getDependencias();
			if (produtoLancamentoPI != null) {
				this.sincronizarTamloteComMPS(qtdSaldoProduzirPorProduto, dependenciasPI, produtoLancamentoPI);
			}
		}
	}
	
	
	/**
	 * Divide a quantidade em OPs do tamanho do lote padrão; o restante respeita a quantidade mínima de produção.
	 */
	private void inserirOP(TreeMap<BigDecimal, ArrayList<BigDecimal>> prioridadePorSeqop, DynamicVO itemVO, BigDecimal tamLote, BigDecimal tamLotePad, BigDecimal qtdProdMin) throws Exception {
		// Splits recursively into standard lots, and any remainder below the minimum is raised to
		// it. For example, 250 with a standard lot of 100 and a minimum of 80 gives 100, 100, then
		// 80 (the remaining 50 is raised). intValue truncates, so a standard lot below 1 disables
		// splitting. A zero balance with a positive minimum still yields one order of the minimum.
		if (tamLotePad.intValue() > 0 && tamLote.compareTo(tamLotePad) > 0) {
			this.inserirOPProducao(prioridadePorSeqop, itemVO, tamLotePad, true);
			this.inserirOP(prioridadePorSeqop, itemVO, tamLote.subtract(tamLotePad), tamLotePad, qtdProdMin);
		} else if (tamLote.compareTo(qtdProdMin) < 0) {
			this.inserirOPProducao(prioridadePorSeqop, itemVO, qtdProdMin, true);
		} else {
			this.inserirOPProducao(prioridadePorSeqop, itemVO, tamLote, true);
		}
	}
	
	
	/**
	 * @param ignorarSeqItensProduzindoPA
	 * 		Usado quando for fazer inserirOP com tamLotePad.
	 * 		Caso contrário, não insere se o lançamento já tiver processos produzindo o PA.
	 */
	private void inserirOPProducao(TreeMap<BigDecimal, ArrayList<BigDecimal>> prioridadePorSeqop, DynamicVO itemVO, BigDecimal tamLote, boolean ignorarSeqItensProduzindoPA) throws Exception {
		
		String controle = itemVO.asString("CONTROLE");
		BigDecimal codprod = itemVO.asBigDecimal("CODPROD");
		ProdutoControle produto = new ProdutoControle(codprod, controle);
		// Lots of zero or less are never inserted.
		if ((ignorarSeqItensProduzindoPA || this.lancamento.getSeqItensProduzindoPA(produto).size() == 0) && tamLote.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal prioridade = itemVO.asBigDecimal("PRIORIDADE");
			BigDecimal idproc = itemVO.asBigDecimal("IDPROC");
			this.lancamento.setUsaConfigPI(false);
			BigDecimal seqop = this.lancamento.inserirPAComProcessoEspecifico(idproc, produto, this.codplp, TipoProcesso.PRODUCAO);
			this.lancamento.alterarTamanhoLoteProduto(seqop, codprod, controle, tamLote, false);
			// Seqops sharing a priority are appended in insertion order, which later decides their
			// relative process order.
			if (!prioridadePorSeqop.containsKey(prioridade)) {
				prioridadePorSeqop.put(prioridade, new ArrayList<BigDecimal>());
			}
			prioridadePorSeqop.get(prioridade).add(seqop);
		}
	}
	
	/**
	 * @return true se o TIPOSUBOP do PI precisar reproduzir o valor gerado no mps (SEMPRE_USAR_EM_ABERTO, INICIA_SE_NAO_EXISTIR_EM_ABERTO).
	 */
	private boolean getTipoSubOP(ProdutoLancamentoOPBean paLancamento, ProdutoControle pi) throws Exception {
		String tipoSubOP = null;
		boolean tpSempreUsaAberto = false;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO piVO = OrdemProducaoUtils.getProdutoIntermediarioVOMaisEspecifico(new ProdutoControle(paLancamento.getCodprod(), paLancamento.getControle()), pi, paLancamento.getIdproc(), entityFacade);
		if (piVO != null) {
			tipoSubOP = piVO.asString("TIPOSUBOP");
			if ((TipoSubOP.SEMPRE_USAR_EM_ABERTO.getText().equals(tipoSubOP)) || (TipoSubOP.INICIA_SE_NAO_EXISTIR_EM_ABERTO.getText().equals(tipoSubOP))) {
				tpSempreUsaAberto = true;
			}
		}
		return tpSempreUsaAberto;
	}
	
	/**
	 * Uses only the first matching top-level intermediate item of the plan and returns zero when
	 * none exists.
	 */
	private BigDecimal getQtdDemandaDiretaPI(BigDecimal codProdPI, String controlePI) throws Exception{
		BigDecimal result=BigDecimal.ZERO;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		 ArrayList<DynamicVO> impsVO= (ArrayList<DynamicVO>) 
				 entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPlanoMestreProducao","this.NUMPS = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.PRODINTERM = 'S' AND this.SEQIMPSPAI IS NULL ",new Object[] {this.numps,codProdPI, controlePI}));
		if(!impsVO.isEmpty()) {
			DynamicVO itemMpsVO=impsVO.iterator().next();
			// Gross demand is QTDPRODUZIRCALC − QTDESTOQUE − QTDDEMINDIRETA + QTDPRODUZIRAD. For
			// example, 100 − 20 − 30 + 0 = 50.
			BigDecimal demanda=itemMpsVO.asBigDecimalOrZero("QTDPRODUZIRCALC")
					.subtract(itemMpsVO.asBigDecimalOrZero("QTDESTOQUE"))
					.subtract(itemMpsVO.asBigDecimalOrZero("QTDDEMINDIRETA"))
					.add(itemMpsVO.asBigDecimalOrZero("QTDPRODUZIRAD"));
			
			if(demanda.doubleValue() > 0 ) {
				// Only when that demand is positive is the result QTDPRODUZIRLIQ − QTDDEMINDIRETA;
				// e.g. with QTDPRODUZIRLIQ 80 and QTDDEMINDIRETA 30, the result is 50.
				result=itemMpsVO.asBigDecimal("QTDPRODUZIRLIQ").subtract(itemMpsVO.asBigDecimal("QTDDEMINDIRETA"));
			}
		}
		
		return result;
	}
	
}
