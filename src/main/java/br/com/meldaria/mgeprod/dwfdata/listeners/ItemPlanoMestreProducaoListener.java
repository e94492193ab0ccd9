/*
 * Keeps plan items consistent with their plan on delete and update. Deletes are handled only under
 * a manual-removal session flag: the item must have no SEQIMPSPAI, later priorities shift down by
 * one, and PlanoMestreProducao removes it. Before an update, a QTDPRODUZIRAD change may ask the
 * client to confirm invalidating an ongoing programming; quantity or IDPROC changes then recompute
 * calculated fields, the BOM through PlanejamentoRecursosManufatura and intermediate quantities.
 * After an update of an item without SEQIMPSPAI, child periods may be refreshed and the plan's
 * DHGERMRP is cleared.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgeprod.model.mps.PlanejamentoRecursosManufatura;
import br.com.meldaria.mgeprod.model.mps.PlanoMestreProducao;
import br.com.meldaria.mgeprod.model.mps.config.ConfiguracaoMPS;
import br.com.meldaria.mgeprod.model.mps.config.TipoDemanda;
import br.com.meldaria.mgeprod.model.mps.helper.PlanoMestreProducaoHelper;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * Listener da entidade de Itens do Plano Mestre de Producao
 */
public class ItemPlanoMestreProducaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The simple flag also runs the indirect-demand check below; the recursive flag alone
		// skips that check.
		boolean remocaoManual = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.remocao.manual.item.mps",
				false);
		boolean remocaoManualRecursivo = JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.mgeprod.remocao.manual.pis.recursivo.mps", false);

		// Without either flag the delete goes ahead with nothing done here.
		if (remocaoManual || remocaoManualRecursivo) {
			DynamicVO itemMPSVO = (DynamicVO) event.getVo();
			BigDecimal numps = itemMPSVO.asBigDecimal("NUMPS");
			if (!remocaoManualRecursivo) {
				this.validaRemocaoProdutoIntemediario(itemMPSVO);
			}

			// Checked after the indirect-demand walk; items carrying a SEQIMPSPAI are refused,
			// with the message naming them as outside the first planning period.
			if (itemMPSVO.asBigDecimal("SEQIMPSPAI") != null) {
				throw new Exception(
						"Não é possível excluir itens do MPS que não sejam do primeiro período do planejamento.");
			}
			BigDecimal prioridade = itemMPSVO.asBigDecimal("PRIORIDADE");
			// Priorities are closed up before removal: deleting priority 3 from 1 to 5 turns 4 and
			// 5 into 3 and 4.
			this.ajustarPrioridades(numps, prioridade);
			// Put in the session before removerItem runs and not cleared here, so later code in
			// the same session still sees it.
			JapeSession.putProperty("br.com.meldaria.mgeprod.isRemoveItemPlanejamento", true);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps, dwfFacade.getJdbcWrapper());
			planoMestre.removerItem(itemMPSVO);
		}
	}

	/**
	 * Finds every item of the plan whose PRIORIDADE is above the removed one and updates each
	 * through the DAO with its priority minus one.
	 */
	private void ajustarPrioridades(BigDecimal numps, BigDecimal prioridadeRemovida) throws Exception {
		JapeWrapper itemMPSDAO = JapeFactory.dao("ItemPlanoMestreProducao");

		Collection<DynamicVO> itensMPSAAjustar = itemMPSDAO.find("this.NUMPS = ? AND this.PRIORIDADE > ?",
				new Object[] { numps, prioridadeRemovida });

		for (DynamicVO dynamicVO : itensMPSAAjustar) {
			BigDecimal prioriadadeAtualizada = dynamicVO.asBigDecimal("PRIORIDADE").subtract(BigDecimal.ONE);

			((FluidUpdateVO) itemMPSDAO.prepareToUpdate(dynamicVO).set("PRIORIDADE", prioriadadeAtualizada)).update();
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO itemPlanoMestreVO = (DynamicVO) event.getVo();

		if (modifingFields.isModifing("QTDPRODUZIRAD")) {
			String excluirProgramacaoItemMPSResposta = (String) JapeSession
					.getProperty("br.com.meldaria.mgeprod.mrp.exluir.programacao.itemmps");

			PlanoMestreProducaoHelper helper = new PlanoMestreProducaoHelper(
					EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			ProdutoControle produto = new ProdutoControle(itemPlanoMestreVO.asBigDecimal("CODPROD"),
					itemPlanoMestreVO.asString("CONTROLE"));
			// With a programming in progress for this product and control, the answer is read from
			// the session property; when it is absent, a confirmation message is sent as a client
			// event and the service is cancelled, so no change is saved.
			if (helper.itemMPSEmProgramacao(itemPlanoMestreVO.asBigDecimal("NUMPS"), produto)) {
				if (excluirProgramacaoItemMPSResposta == null) {
					Element response = new Element("response");

					XMLUtils.setAttibuteValue(response, "message",
							"Foi detectado Programação em andamento. Se continuar a Programação anterior será invalidada. Deseja continuar?");

					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeprod.mrp.alterar.itemmps.event",
							response);

					throw new ServiceCanceledException();
				}

				// Only a case-insensitive "true" deletes the programming; any other non-null
				// answer lets the update continue and leaves the programming in place.
				if (Boolean.parseBoolean(excluirProgramacaoItemMPSResposta)) {
					helper.excluirProgramacaoMPS(itemPlanoMestreVO.asBigDecimal("NUMPS"), produto);
				}
			}
		}

		boolean edicaoPorTelaDoSegundoPeriodo = JapeSession
				.getPropertyAsBoolean("br.com.meldaria.producao.editando.segundo.periodo", false);
		boolean itemFilhoRecalcularBom = JapeSession
				.getPropertyAsBoolean("br.com.meldaria.producao.recursao.segundo.periodo", false);

		// Items with a SEQIMPSPAI edited outside the second-period screen, while the recursion
		// flag is on, only get their BOM regenerated and skip every recalculation below.
		if ((itemPlanoMestreVO.asBigDecimal("SEQIMPSPAI") != null) && (!edicaoPorTelaDoSegundoPeriodo)) {
			if (itemFilhoRecalcularBom) {
				this.recalcularBom(itemPlanoMestreVO);
				itemFilhoRecalcularBom = false;
				return;
			}
		}

		BigDecimal numps = itemPlanoMestreVO.asBigDecimal("NUMPS");
		PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps,
				EntityFacadeFactory.getDWFFacade().getJdbcWrapper());

		if (modifingFields.isModifingAny("QTDPRODUZIRAD,QTDDEMINDIRETA,QTDGIRMEDIO")) {
			DynamicVO planoMestreVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("PlanoMestreProducao", itemPlanoMestreVO.asBigDecimal("NUMPS"));

			BigDecimal codConfig = planoMestreVO.asBigDecimal("CODCMPS");
			String configMPSCacheKey = "Config.mps." + codConfig;
			// The configuration is cached in the session under one key per CODCMPS, so repeated
			// updates in a session load it once; recalcularBom does not use this cache.
			ConfiguracaoMPS configuracaoMPS = (ConfiguracaoMPS) JapeSession.getProperty(configMPSCacheKey);

			if (configuracaoMPS == null) {
				JapeSession.putProperty(configMPSCacheKey, configuracaoMPS = new ConfiguracaoMPS());
				configuracaoMPS.carregarConfiguracao(codConfig);
			}

			// With TipoDemanda.PROJECAO_DE_GIRO, QTDDEMBRUTA is taken from QTDGIRMEDIO before the
			// calculated fields are recomputed.
			if (configuracaoMPS.getTipoDemanda() == TipoDemanda.PROJECAO_DE_GIRO) {
				itemPlanoMestreVO.setProperty("QTDDEMBRUTA", itemPlanoMestreVO.asBigDecimal("QTDGIRMEDIO"));
			}

			// The second argument is true only for items without SEQIMPSPAI.
			planoMestre.atualizarCamposCalculados(itemPlanoMestreVO,
					itemPlanoMestreVO.asBigDecimal("SEQIMPSPAI") == null);

			// Runs after the calculated fields so gerarBOM receives the QTDPRODUZIRLIQ they leave
			// on the VO.
			this.recalcularBom(itemPlanoMestreVO);

			BigDecimal seqimps = itemPlanoMestreVO.asBigDecimal("SEQIMPS");
			BigDecimal quantidadeAtualizada = itemPlanoMestreVO.asBigDecimal("QTDPRODUZIRLIQ");
			// Passes the net quantity on to this SEQIMPS's intermediate products; the flag is true
			// for items with a SEQIMPSPAI.
			planoMestre.atualizarQtdProdutosIntermediarios(seqimps, quantidadeAtualizada,
					itemPlanoMestreVO.asBigDecimal("SEQIMPSPAI") != null);
		}

		// A changed IDPROC rebuilds the intermediate products first and then regenerates the BOM
		// from the new process.
		if (modifingFields.isModifing("IDPROC")) {
			planoMestre.atualizarProdutosIntermediarios(itemPlanoMestreVO);
			recalcularBom(itemPlanoMestreVO);
		}
		modifingFields.setReavaliate(true);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO itemPlanoMestreVO = (DynamicVO) event.getVo();

		// Items with a SEQIMPSPAI return at once, so everything below applies only to items
		// without one.
		if (itemPlanoMestreVO.asBigDecimal("SEQIMPSPAI") != null) {
			return;
		}

		if (modifingFields.isModifing("QTDBASEMRP")) {
			this.recalcularBom(itemPlanoMestreVO);
		}

		if (modifingFields.isModifingAny("QTDPRODUZIRAD,QTDDEMINDIRETA,QTDGIRMEDIO")) {
			boolean remocaoManual = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.remocao.manual.item.mps",
					false);
			// Child periods are not refreshed while the manual-removal flag is set.
			if (!(remocaoManual)) {
				BigDecimal numps = itemPlanoMestreVO.asBigDecimal("NUMPS");
				PlanoMestreProducao planoMestre = new PlanoMestreProducao(numps,
						EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
				planoMestre.atualizarItensPeriodosFilhosMPS();
			}
		}

		// Every update reaching here ends by nulling DHGERMRP on the parent plan and writing the
		// value object back through the entity.
		PersistentLocalEntity planoMestreProdEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
				"PlanoMestreProducao", new Object[] { itemPlanoMestreVO.asBigDecimal("NUMPS") });
		DynamicVO planoMestreProducaoVO = (DynamicVO) planoMestreProdEntity.getValueObject();
		planoMestreProducaoVO.setProperty("DHGERMRP", null);
		planoMestreProdEntity.setValueObject((EntityVO) planoMestreProducaoVO);
	}

	/**
	 * Walks down from the item through its child rows, following the first child found at each
	 * level, and refuses removal when any row has QTDDEMINDIRETA above zero; e.g. a chain with
	 * indirect demand 0, 0, 4 fails on the third row.
	 */
	private void validaRemocaoProdutoIntemediario(DynamicVO itemMPSVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal numps = itemMPSVO.asBigDecimal("NUMPS");

		while (itemMPSVO != null) {
			if (itemMPSVO.asBigDecimal("QTDDEMINDIRETA").compareTo(BigDecimal.ZERO) > 0)
				throw new Exception("Não é possível remover itens que possuam demanda indireta.");

			BigDecimal seqimpsPai = itemMPSVO.asBigDecimal("SEQIMPS");
			Collection<DynamicVO> filhoVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"ItemPlanoMestreProducao", "this.NUMPS = ? and this.SEQIMPSPAI = ?",
					new Object[] { numps, seqimpsPai }));
			if (filhoVO.size() > 0) {
				itemMPSVO = filhoVO.iterator().next();
			} else {
				itemMPSVO = null;
			}

		}

	}

	/**
	 * Loads the plan's configuration fresh from CODCMPS, removes the existing material extract for
	 * SEQIMPS, then generates the BOM again from the item's product, control, IDPROC and
	 * QTDPRODUZIRLIQ.
	 */
	private void recalcularBom(DynamicVO vo) throws Exception {
		BigDecimal numps = vo.asBigDecimal("NUMPS");
		BigDecimal seqimps = vo.asBigDecimal("SEQIMPS");
		BigDecimal codprod = vo.asBigDecimal("CODPROD");
		String controle = vo.asString("CONTROLE");

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO mps = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoMestreProducao",
				new Object[] { numps });

		BigDecimal codConfig = mps.asBigDecimal("CODCMPS");

		ConfiguracaoMPS configuracaoMPS = new ConfiguracaoMPS();
		configuracaoMPS.carregarConfiguracao(codConfig);

		ProdutoControle produto = new ProdutoControle(codprod, controle);

		PlanejamentoRecursosManufatura mrp = new PlanejamentoRecursosManufatura(numps, configuracaoMPS,
				entityFacade.getJdbcWrapper());
		mrp.removerExtratoDeMateriais(seqimps);
		mrp.gerarBOM(seqimps, produto, vo.asBigDecimal("IDPROC"), vo.asBigDecimal("QTDPRODUZIRLIQ"));
	}

}
