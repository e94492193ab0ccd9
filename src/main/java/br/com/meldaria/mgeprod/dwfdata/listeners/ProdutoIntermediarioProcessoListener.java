/*
 * Guards the intermediate-product (PI) rows of a productive process. Insert and update run the
 * same versioning helpers as ProdutoAcabadoListener. They also check that the lot-number type of a
 * sub-order PI does not clash with other PIs sharing its PA, control and process. Update also
 * limits the lot type read through TipoLotePI.PI_USA_DO_PA to one sub-OP type, and rejects any
 * change when the process has PROCDESMONTE set. Delete only checks versioning, and inserts skip
 * all checks while the duplication session flag is set.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.TipoLotePI;
import br.com.meldaria.mgeprod.model.helper.TipoSubOP;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.util.Collection;

public class ProdutoIntermediarioProcessoListener extends PersistenceEventAdapter {

	/**
	 * TIPOPI value for which validaTipoNroLote applies; rows with any other TIPOPI pass it
	 * unchecked.
	 */
	private static final String SUB_ORDEM = "O";
	/**
	 * TIPONROLOTE value that excludes every other "I" or "A" row of the same PA, control and
	 * process.
	 */
	private static final String PA_USA_MESMO_LOTE_PI = "I";
	/**
	 * TIPONROLOTE value that conflicts only with "I" rows, so several "A" rows may coexist.
	 */
	private static final String PI_USA_MESMO_LOTE_PA = "A";
	VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

	public ProdutoIntermediarioProcessoListener() throws Exception {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		//Se for para duplicar o processo produtivo não fazer nenhuma das validações
		//para o restante dos registros.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)) {
			return;
		}

		DynamicVO produtoIntermediarioVO = (DynamicVO) event.getVo();

		validaVersionamento(produtoIntermediarioVO);
		validaTipoNroLote(produtoIntermediarioVO);
	}

	/**
	 * Only sub-order PIs are checked, and conflicts are searched among sub-order PIs of the same
	 * PA, control and process that differ in product or control. For example, if a PI with "A"
	 * exists, a second PI with "A" is accepted, but one with "I" is rejected.
	 */
	private void validaTipoNroLote(DynamicVO produtoIntermediarioVO) throws Exception {

		if (SUB_ORDEM.equals(produtoIntermediarioVO.asString("TIPOPI"))) {
			if (PA_USA_MESMO_LOTE_PI.equals(produtoIntermediarioVO.asString("TIPONROLOTE"))) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				BigDecimal codprodpa = produtoIntermediarioVO.asBigDecimal("CODPRODPA");
				String controlepa = produtoIntermediarioVO.asString("CONTROLEPA");
				BigDecimal codprodpi = produtoIntermediarioVO.asBigDecimal("CODPRODPI");
				String controlepi = produtoIntermediarioVO.asString("CONTROLEPI");
				BigDecimal idproc = produtoIntermediarioVO.asBigDecimal("IDPROC");

				// A row counts as another PI when CODPRODPI or CONTROLEPI differs from
				// this row's values.
				Collection<DynamicVO> produtosIntermediariosConflitantes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"ProdutoIntermediarioProcesso",
						"this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.IDPROC = ? AND this.TIPONROLOTE = ? AND (this.CODPRODPI != ? OR this.CONTROLEPI != ?) AND this.TIPOPI = ?",
						new Object[] { codprodpa, controlepa, idproc, PA_USA_MESMO_LOTE_PI, codprodpi, controlepi,
								SUB_ORDEM }));

				if (produtosIntermediariosConflitantes.size() > 0)
					throw new Exception(I18nServerSideBundle.getString("msgErroTiponrolotePIII",
							ProdutoIntermediarioProcessoListener.class));

				// Second search: an "I" row is also rejected when any conflicting PI uses "A".
				produtosIntermediariosConflitantes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoIntermediarioProcesso",
						"this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.IDPROC = ? AND this.TIPONROLOTE = ? "
								+ "AND (this.CODPRODPI != ? OR this.CONTROLEPI != ?) AND this.TIPOPI = ?",
						new Object[] { codprodpa, controlepa, idproc, PI_USA_MESMO_LOTE_PA, codprodpi, controlepi,
								SUB_ORDEM }));

				if (produtosIntermediariosConflitantes.size() > 0)
					throw new Exception(
							I18nServerSideBundle.getString("msgErroTiponrolotePIAI", ProdutoIntermediarioProcessoListener.class));
			}
			// Checked separately from the "I" branch above; an "A" row only looks for "I"
			// conflicts.
			if (PI_USA_MESMO_LOTE_PA.equals(produtoIntermediarioVO.asString("TIPONROLOTE"))) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				BigDecimal codprodpa = produtoIntermediarioVO.asBigDecimal("CODPRODPA");
				String controlepa = produtoIntermediarioVO.asString("CONTROLEPA");
				BigDecimal codprodpi = produtoIntermediarioVO.asBigDecimal("CODPRODPI");
				String controlepi = produtoIntermediarioVO.asString("CONTROLEPI");
				BigDecimal idproc = produtoIntermediarioVO.asBigDecimal("IDPROC");

				Collection<DynamicVO> produtosIntermediariosConflitantes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"ProdutoIntermediarioProcesso",
						"this.CODPRODPA = ? AND this.CONTROLEPA = ? AND this.IDPROC = ? AND this.TIPONROLOTE = ? AND (this.CODPRODPI != ? OR this.CONTROLEPI != ?) AND this.TIPOPI = ?",
						new Object[] { codprodpa, controlepa, idproc, PA_USA_MESMO_LOTE_PI, codprodpi, controlepi,
								SUB_ORDEM }));

				if (produtosIntermediariosConflitantes.size() > 0)
					throw new Exception(
							I18nServerSideBundle.getString("msgErroTiponrolotePIAI", ProdutoIntermediarioProcessoListener.class));
			}
		}
	}

	/**
	 * Versioning is checked on the new values here, while ProdutoAcabadoListener checks the old
	 * ones. The lot-type clash check reruns only when TIPONROLOTE or TIPOPI changes. The
	 * TipoLotePI/TipoSubOP rule and the disassembly check run on every update.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO produtoIntermediarioVO = (DynamicVO) event.getVo();

		// Antes de aplicar os updates, validar versão de alguns campos que não
		// podem alterar depois de publicada.
		validaVersionamento(produtoIntermediarioVO);

		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifingAny("TIPONROLOTE,TIPOPI"))
			validaTipoNroLote(produtoIntermediarioVO);

		// Campo tipo lote 'usa o mesmo do PA' permitido somente para produtos PI de subordem!
		if (TipoLotePI.PI_USA_DO_PA.getText().equals(produtoIntermediarioVO.asString("TIPONROLOTE"))
				&& !TipoSubOP.SEMPRE_INICIA_NOVA.getText().equals(produtoIntermediarioVO.asString("TIPOSUBOP")))
			throw new Exception(I18nServerSideBundle.getString("msgErroTiponroloteInvalido",
					ProdutoIntermediarioProcessoListener.class));

		// Runs last, so with PROCDESMONTE set, every update that passes the earlier checks still
		// fails here.
		validarCamposDesmonte(produtoIntermediarioVO);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validaVersionamento(vo);
	}

	/**
	 * Called only from beforeUpdate, so inserts and deletes of PIs of a PROCDESMONTE process are
	 * not blocked by it.
	 */
	private void validarCamposDesmonte(DynamicVO vo) throws Exception {
		DynamicVO processoProdutivoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
				new Object[] { vo.asBigDecimal("IDPROC") });
		if ((processoProdutivoVO).asBoolean("PROCDESMONTE"))
			throw new Exception(I18nServerSideBundle.getString("msgErroAlteracaoProdutoPINaoPermitida",
					ProdutoIntermediarioProcessoListener.class));
	}

	/**
	 * If either helper check throws, the process timestamp update below is not reached.
	 */
	private void validaVersionamento(DynamicVO vo) throws Exception {
		// Não deixar alterar dados de PA para processos que já estão publicados.
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}

}
