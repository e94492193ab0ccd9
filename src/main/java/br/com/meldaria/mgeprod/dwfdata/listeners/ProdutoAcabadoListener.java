/*
 * Validates finished-product (PA) rows of a productive process through persistence event hooks,
 * and cleans up their dependent data after a delete. Inserts run a chain of checks: the process's
 * multiple-PA setting, uniqueness among default processes, versioning, lot sizes, control
 * consistency and serial-number type. Updates re-run only the checks whose fields changed, except
 * versioning and serial type, which always run. Any Exception thrown here aborts the operation.
 * Deletes check versioning first, then afterDelete removes activity data for the deleted PA, or
 * for the whole process when no PA remains. Insert checks are skipped while the session flag for
 * duplicating a process is set.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class ProdutoAcabadoListener extends PersistenceEventAdapter {
	/**
	 * Helper obtained once per listener instance; only validaVersionamento uses it.
	 */
	VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

	public ProdutoAcabadoListener() throws Exception {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		// Se for para duplicar o processo produtivo não fazer nenhuma das validações para o restante dos
		// registros.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)) {
			return;
		}

		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO processoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
				vo.asBigDecimal("IDPROC"));

		// With MULTIPA false, any PA already in the process collection rejects the insert. For
		// example, a process holding one PA refuses a second one.
		if (!processoVO.asBoolean("MULTIPA")) {
			Collection<DynamicVO> produtos = processoVO.asCollection("ProdutoAcabado");
			if (produtos.size() > 0)
				throw new Exception(
						"O Processo " + processoVO.asBigDecimal("CODPRC") + " está configurado para não aceitar múltiplos PAs.");
		}

		// Se o processo for padrão, validar para não ter mais de um processo
		// padrão com o mesmo PA/Controle PA
		if ("S".equals(processoVO.asString("PADRAO"))) {
			validaProcessoPadrao(vo);
		}

		// Versioning runs before the field checks, so a row rejected by versioning never reaches
		// them.
		validaVersionamento(vo);
		validaTamanhosLote(vo);

		validaMultiControle(vo);

		validaTipoGeraNroSerie(vo);
	}

	/**
	 * Insert variant: there are no previous values, so no old control is excluded from the
	 * conflict search.
	 */
	private void validaMultiControle(DynamicVO vo) throws Exception {
		validaMultiControle(vo, null);
	}

	/**
	 * Only acts when the process is not MULTICONTROLE and the product's TIPCONTEST is "S". It then
	 * requires a control and rejects the row if another PA of the same process and product has a
	 * different control. On update, rows carrying the old control are also excluded. Example:
	 * editing a product's only row from control A to B would match that row itself (A != B)
	 * without the extra clause.
	 */
	private void validaMultiControle(DynamicVO vo, DynamicVO voOld) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal idproc = vo.asBigDecimal("IDPROC");
		DynamicVO processoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
				new Object[] { idproc });
		if (!(processoVO).asBoolean("MULTICONTROLE")) {
			String controle = vo.asString("CONTROLEPA");
			BigDecimal codprod = vo.asBigDecimal("CODPRODPA");

			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codprod });
			if ("S".equals(produtoVO.asString("TIPCONTEST"))) {
				// A control that getEmptyAsNull turns into null fails before the query runs.
				if (StringUtils.getEmptyAsNull(controle) == null) {
					throw new Exception(
							I18nServerSideBundle.getString("validaPaProcessoProdutoMultiControle", ProdutoAcabadoListener.class));
				}
				String where = "this.IDPROC = ? AND this.CODPRODPA = ? AND this.CONTROLEPA != ?";
				Object[] params = new Object[] { idproc, codprod, controle };
				// The old control is excluded only when the product is unchanged and the old
				// control is non-null; otherwise the base filter is used as is.
				if (voOld != null && codprod.equals(voOld.asBigDecimal("CODPRODPA")) && voOld.asString("CONTROLEPA") != null) {
					where += " AND this.CONTROLEPA != ?";
					params = new Object[] { idproc, codprod, controle, voOld.asString("CONTROLEPA") };
				}
				Collection produtosAcabadosControlesDiferentes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"ProdutoAcabado", where, params));
				if (produtosAcabadosControlesDiferentes.size() > 0)
					throw new Exception(I18nServerSideBundle.getString("validaMultiControleMesmoProduto",
							ProdutoAcabadoListener.class));
			}
		}
	}

	/**
	 * Unlike beforeInsert, there is no duplication-flag bypass here. Versioning is checked on the
	 * old values before any other check. Lot sizes are rechecked only when one of their three
	 * fields changes. Default uniqueness, multi-control and blank-control handling run only when
	 * product or control changes.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();

		DynamicVO voOld = (DynamicVO) event.getOldVO();

		// Antes de aplicar os updates, validar versão de alguns campos que não
		// podem alterar depois de publicada.
		validaVersionamento(voOld);

		if (modFields.isModifingAny("TAMLOTEPAD,QTDPRODMIN,MULTIDEAL")) {
			validaTamanhosLote(vo);
		}

		if (modFields.isModifingAny("CODPRODPA,CONTROLEPA")) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO processoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
					vo.asBigDecimal("IDPROC"));

			/*
			 * Validar para não ter mais de um processo padrão com o mesmo PA/Controle PA.
			 * Como pode haver outros processos padrões, desde que a versão seja diferente (processo que está sendo
			 * copiado será um novo processo), a validação será feita para processos de outra versão!
			 */
			if ("S".equals(processoVO.asString("PADRAO"))) {
				validaProcessoPadrao(vo);
			}

			/*
			 * Tabela somente os produtos de acordo com controlePa
			 */
			validaMultiControle(vo, voOld);

			/*
			 * Irá verificar se o usuário remover o controle colocado e irá alterar o parâmetro para um espaço em
			 * branco
			 */
			if (modFields.isModifing("CONTROLEPA") && (vo.asString("CONTROLEPA") == null || vo.asString("CONTROLEPA").isEmpty())) {
				// A null or empty control is stored as a single space, the value that
				// validaProcessoPadrao's query and afterDelete's nullValue(...,' ') treat as no
				// control. This runs after validaMultiControle, so that check still saw the empty
				// value.
				vo.setProperty("CONTROLEPA", " ");
			}
		}
		// Runs on every update, whatever fields changed.
		validaTipoGeraNroSerie(vo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validaVersionamento(vo);
	}

	/**
	 * Rejects the PA if another default process (PADRAO 'S', different IDPROC) already produces
	 * the same product with the same control. The control is trimmed with trimControleEstoque
	 * before binding. Only the first match is reported.
	 */
	private void validaProcessoPadrao(DynamicVO vo) throws Exception {
		String controle = vo.asString("CONTROLEPA");
		controle = ComercialUtils.trimControleEstoque(controle);
		BigDecimal codprod = vo.asBigDecimal("CODPRODPA");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		NativeSql query = new NativeSql(jdbc);

		query.appendSql("SELECT TPRPRC.IDPROC, CODPRC FROM ");
		query.appendSql("TPRPRC JOIN TPRLPA ON (TPRPRC.IDPROC = TPRLPA.IDPROC)  ");
		query.appendSql("WHERE TPRPRC.PADRAO = 'S' ");
		query.appendSql("AND TPRPRC.IDPROC != :IDPROC ");
		query.appendSql("AND TPRLPA.CODPRODPA = :CODPROD  ");
		// Only the highest VERSAO of each CODPRC is compared. For example, if code 10 has default
		// versions 1 and 2, only version 2 can conflict, so older versions of a process don't
		// block a new one.
		query.appendSql(
				"AND TPRPRC.VERSAO = (SELECT MAX(PRC2.VERSAO) FROM TPRPRC PRC2 WHERE PRC2.CODPRC = TPRPRC.CODPRC)  ");
		// A multi-control default process whose PA has a blank control matches whatever control is
		// being saved.
		query.appendSql("AND ((TPRLPA.CONTROLEPA = ' ' AND TPRPRC.MULTICONTROLE = 'S') OR ");
		query.appendSql("(TPRLPA.CONTROLEPA = :CONTROLE)) ");

		query.setNamedParameter("IDPROC", vo.asBigDecimal("IDPROC"));
		query.setNamedParameter("CODPROD", codprod);
		query.setNamedParameter("CONTROLE", controle);

		ResultSet rs = query.executeQuery();

		try {
			if (rs.next()) {
				BigDecimal idproc = rs.getBigDecimal("IDPROC");
				BigDecimal codprc = rs.getBigDecimal("CODPRC");

				throw new Exception("O produto Cód.Produto " + codprod + ", controle \"" + controle
						+ "\" já é produzido por um outro processo produtivo padrão (Cód.Processo " + codprc
						+ " - Id.Processo " + idproc
						+ "). Não pode haver mais de um processo produivo padrão para um dado Produto/Controle.");
			}
		} finally {
			// Closed in finally, so the result set is released both when a conflict exception is
			// thrown and when none is found.
			rs.close();
		}
	}

	/**
	 * Each rule runs only when its fields are non-null (and MULTIDEAL is positive), so rows with
	 * partial lot data pass the rules they lack values for.
	 */
	private void validaTamanhosLote(DynamicVO vo) throws Exception {
		BigDecimal tamLotePad = vo.asBigDecimal("TAMLOTEPAD");
		BigDecimal qtdProdMin = vo.asBigDecimal("QTDPRODMIN");
		BigDecimal multIdeal = vo.asBigDecimal("MULTIDEAL");

		/*
		 * Tamanho de lote padrão não pode ser menor que a quantidade mínima de produção!
		 */
		if ((tamLotePad != null) && (qtdProdMin != null)) {
			// Example: TAMLOTEPAD 50 with QTDPRODMIN 60 fails.
			if (tamLotePad.compareTo(qtdProdMin) < 0) {
				throw new Exception(I18nServerSideBundle.getString("validaPaTamanhoLote", ProdutoAcabadoListener.class));
			}
		}

		/*
		 * Tamanho de lote padrão deve ser múltiplo do múltiplo da produção ideal!
		 */
		if ((tamLotePad != null) && (multIdeal != null) && (multIdeal.doubleValue() > 0)) {
			// compareTo ignores scale, so a remainder of 0.00 passes. Example: TAMLOTEPAD 100 with
			// MULTIDEAL 30 leaves 10 and fails; 90 passes.
			BigDecimal resto = tamLotePad.remainder(multIdeal);
			if (resto.compareTo(BigDecimal.ZERO) != 0) {
				throw new Exception(
						I18nServerSideBundle.getString("validaPaTamanhoLoteMultiplo", ProdutoAcabadoListener.class));
			}

		}

		/*
		 * Quantidade mínima para produção não pode ser menor que o múltiplo da produção ideal e deve ser múltiplo do
		 * múltiplo da produção ideal!
		 */
		if ((qtdProdMin != null) && (qtdProdMin.doubleValue() > 0) && (multIdeal != null)
				&& (multIdeal.doubleValue() > 0)) {
			// QTDPRODMIN must be at least MULTIDEAL and an exact multiple of it. Example with
			// MULTIDEAL 12: 6 is below it, 30 leaves remainder 6, and both fail; 36 passes. A
			// QTDPRODMIN of zero or less skips this rule.
			boolean erroQtdMin = false;
			if (qtdProdMin.compareTo(multIdeal) < 0) {
				erroQtdMin = true;
			} else {
				BigDecimal resto = qtdProdMin.remainder(multIdeal);
				if (resto.compareTo(BigDecimal.ZERO) != 0) {
					erroQtdMin = true;
				}
			}

			if (erroQtdMin) {
				throw new Exception(I18nServerSideBundle.getString("validaQtdProdMin", ProdutoAcabadoListener.class));
			}
		}
	}

	/**
	 * The PAs still on the process decide the cleanup scope. With none left, third-party rows are
	 * removed for the whole process, along with every activity-level list for the deleted product.
	 * Otherwise only rows for this product are removed, and the activity lists are further
	 * restricted to its control.
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Counts the PAs currently on the process; an empty result selects the process-wide
		// branch.
		Collection produtos = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ProdutoAcabado", "this.IDPROC = ?", new Object[] { vo.asBigDecimal("IDPROC") }));

		BigDecimal idProc = vo.asBigDecimal("IDPROC");
		BigDecimal codProdPA = vo.asBigDecimal("CODPRODPA");
		// Trimmed with the same helper as validaProcessoPadrao, then compared with stored controls
		// where null is read as a single space.
		String controlePA = ComercialUtils.trimControleEstoque(vo.asString("CONTROLEPA"));

		if (produtos.isEmpty()) {

			dwfEntityFacade.removeByCriteria(new FinderWrapper("TerceiroProcessoProdutivo", "this.IDPROC = ?",
					new Object[] { idProc }));

			// The EXISTS on TPREFX limits the delete to elements (IDEFX) of this process, since
			// CODPRODPA alone could match rows of other processes.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ListaMateriaisAtividade",
					"this.CODPRODPA = ? AND EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("ListaSubprodutos",
					"this.CODPRODPA = ? AND EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("MaterialAlternativo",
					"this.CODPRODPA = ? AND EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("RecursosWorkCenterAtividade",
					"this.CODPRODPA = ? AND EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("TempoAtividadePA",
					"this.CODPRODPA = ? AND  EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, idProc }));

		} else {

			// Third-party rows are filtered by product only, not by control, unlike the activity
			// lists below.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("TerceiroProcessoProdutivo",
					"this.IDPROC = ? AND this.CODPRODPA = ?", new Object[] { idProc, codProdPA }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("ListaMateriaisAtividade",
					"this.CODPRODPA = ? AND nullValue(this.CONTROLEPA,' ') = ? AND EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, controlePA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("ListaSubprodutos",
					"this.CODPRODPA = ? AND nullValue(this.CONTROLEPA, ' ') = ? AND  EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, controlePA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("MaterialAlternativo",
					"this.CODPRODPA = ? AND nullValue(this.CONTROLEPA, ' ') = ? AND  EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, controlePA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("RecursosWorkCenterAtividade",
					"this.CODPRODPA = ? AND nullValue(this.CONTROLEPA,' ') = ? AND  EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, controlePA, idProc }));

			dwfEntityFacade.removeByCriteria(new FinderWrapper("TempoAtividadePA",
					"this.CODPRODPA = ? AND nullValue(this.CONTROLEPA,' ') = ? AND  EXISTS (SELECT IDEFX FROM TPREFX WHERE IDPROC = ? AND IDEFX = this.IDEFX)",
					new Object[] { codProdPA, controlePA, idProc }));

		}
	}

	/**
	 * If either helper check throws, the process's alteration timestamp update below is never
	 * reached.
	 */
	private void validaVersionamento(DynamicVO vo) throws Exception {
		// Não deixar alterar dados de PA para processos que já estão publicados.
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProdutoPAProcesso(vo);
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}

	/**
	 * Rejects the row when TIPOGERASERIE is null or empty and the PA product's TIPCONTEST is "E";
	 * for any other TIPCONTEST the field may stay blank.
	 */
	private void validaTipoGeraNroSerie(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", vo.asBigDecimal("CODPRODPA"));
		if (!(vo.asString("TIPOGERASERIE") != null && !"".equals(vo.asString("TIPOGERASERIE"))) && "E".equals(produtoVO.asString("TIPCONTEST"))) {
			throw new Exception("É necessário informar um tipo para o campo 'Tipo de geração do Nro. de Série'.");
		}
	}
}
