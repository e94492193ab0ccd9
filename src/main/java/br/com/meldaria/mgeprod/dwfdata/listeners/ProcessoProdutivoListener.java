/*
 * Validates and fills in production process records as they are persisted. On insert it records
 * the creator and creation time and clears XMLBPMN. Unless a session flag marks a duplication in
 * progress, it then runs the default-process, duplicate-code, disassembly and wildcard-lot checks.
 * On update, the versioning helper checks run first, then only the checks tied to modified fields,
 * and any failed rule throws an Exception with a user message. On delete, activities that point to
 * the process as a subprocess are unlinked first.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class ProcessoProdutivoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		// These three properties are set before the duplication check, so duplicated copies also
		// get the current user, a fresh timestamp and an empty XMLBPMN.
		vo.setProperty("XMLBPMN", null);
		vo.setProperty("CODUSUCAD", codUsuLogado);
		vo.setProperty("DHCAD", new Timestamp(System.currentTimeMillis()));
		
		// The flag defaults to false when absent; when true, every validation below is skipped for
		// the copy being inserted.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE)) {
				return;
		}
		
		if ("S".equals(vo.getProperty("PADRAO"))) {
			validarProcessoPadrao(vo);
		}
		validarDuplicidade(vo);
		validarCamposDesmonte(vo);
		validarLoteCuringa(vo);
	}

	/**
	 * Rejects the process if any of its finished products (TPRLPA rows for this IDPROC) is also
	 * produced by a default process at that process code's highest version. A product conflicts
	 * when the control matches, or when that default process accepts multiple controls and lists
	 * the product with the blank control ' '. Only the first conflicting row is reported.
	 */
	private void validarProcessoPadrao(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql query = new NativeSql(jdbc);

		query.appendSql("SELECT PA.CODPRODPA, PA.CONTROLEPA ");
		query.appendSql("FROM TPRLPA PA ");
		query.appendSql("WHERE EXISTS(SELECT 1 ");
		query.appendSql("   FROM TPRLPA PA2 INNER JOIN TPRPRC PRC ON  PA2.IDPROC = PRC.IDPROC ");
		query.appendSql("   WHERE PA2.CODPRODPA = PA.CODPRODPA ");
		query.appendSql("   AND ((PRC.MULTICONTROLE = 'S' AND PA2.CONTROLEPA = ' ') ");
		query.appendSql("\t\tOR ( PA2.CONTROLEPA = PA.CONTROLEPA)) ");
		query.appendSql("   AND PRC.PADRAO = 'S' ");
		// Older versions of a default process are ignored; only the row with MAX(VERSAO) for its
		// CODPRC counts.
		query.appendSql("   AND PRC.VERSAO = (SELECT MAX(PRC2.VERSAO) FROM TPRPRC PRC2 WHERE PRC2.CODPRC = PRC.CODPRC) ");
		query.appendSql(") ");
		query.appendSql("AND PA.IDPROC = :IDPROC ");

		query.setNamedParameter("IDPROC", vo.asBigDecimal("IDPROC"));

		ResultSet rs = query.executeQuery();

		try {
			if (rs.next()) {
				BigDecimal codprod = rs.getBigDecimal("CODPRODPA");
				String controle = rs.getString("CONTROLEPA");

				// An empty or blank control gives the message without the control part; otherwise
				// the control is quoted in the message.
				if (StringUtils.getEmptyAsNull(controle) == null) {
					throw new Exception("Existe outro processo padr\u00e3o produzindo o produto C\u00f3d.Produto "
							+ codprod
							+ ". S\u00f3 pode haver um processo padr\u00e3o produzindo um determinado produto/controle.");
				} else {
					throw new Exception("Existe outro processo padr\u00e3o produzindo o produto C\u00f3d.Produto "
							+ codprod
							+ ", controle \"" + controle + "\". S\u00f3 pode haver um processo padr\u00e3o produzindo um determinado produto/controle.");
				}
			}
		} finally {
			// Closing in finally also releases the result set when one of the exceptions above is
			// thrown.
			rs.close();
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO processoVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Activities reference the process through CODPRCSUB holding its IDPROC; clearing that
		// link before deletion keeps no activity pointing at the removed process.
		Collection<PersistentLocalEntity> atividades = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Atividade", "this.CODPRCSUB = ?", new Object[] { processoVO.asBigDecimal("IDPROC") }));
		for (PersistentLocalEntity atividade : atividades) {
			DynamicVO elementoVO = (DynamicVO) atividade.getValueObject();
			elementoVO.setProperty("CODPRCSUB", null);
			// Writing the changed value object back through the entity is what stores the cleared
			// CODPRCSUB.
			atividade.setValueObject((EntityVO) elementoVO);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

		// The latest-version check runs on every update, while the versioning check is skipped
		// when DHALTER is among the modified fields.
		procProdHelper.validaUltimaVersaoProcesso(vo);
		
		if (!modifingFields.isModifing("DHALTER")) {
			procProdHelper.validaVersionamentoProcesso(vo);
		}

		// With MULTIPA off, a process that already has two or more finished products is rejected,
		// e.g. 2 items in ProdutoAcabado throws.
		if (!vo.asBoolean("MULTIPA")) {
			Collection<DynamicVO> produtos = vo.asCollection("ProdutoAcabado");
			if (produtos.size() > 1) {
				throw new Exception(
						"Esse processo possui v\u00e1rios PAs e com isso n\u00e3o pode ser configurado para n\u00e3o aceitar m\u00faltiplos PAs.");
			}
		}

		if (modifingFields.isModifing("CODPRC")) {
			// On insert the duplicate-code check always runs; on update only when CODPRC changes.
			validarDuplicidade(vo);
		}

		if (modifingFields.isModifing("MULTICONTROLE")) {
			validarMultiControle(vo);
		}

		if (modifingFields.isModifingAny("USATERCEIRO,DEFTERCEIRO")) {
			validarOperacoesEstoquePreProcessoEmTerceiros(vo);
		}
		
		if (modifingFields.isModifingAny("PROCDESMONTE,CODPRCPRODUCAO,TIPONROLOTE")) {
			validarCamposDesmonte(vo);
		}
		
		// Only switching PADRAO to 'S' triggers the default check; keeping an existing 'S' does
		// not re-run it.
		if((modifingFields.isModifing("PADRAO") && "S".equals(vo.getProperty("PADRAO")))){
			validarProcessoPadrao(vo);
		}

		if (modifingFields.isModifingAny("TIPONROLOTE,LOTECURINGA")) validarLoteCuringa(vo);

		// Reached only when no check above threw.
		modifingFields.setReavaliate(true);
	}

	/**
	 * Runs only when multiple controls are being turned off. First it rejects finished products
	 * whose product has TIPCONTEST 'S' and a null or blank control. Then it rejects any product
	 * listed more than once in this process, e.g. two TPRLPA rows for one CODPRODPA give QTD 2 and
	 * an error naming that product.
	 */
	private void validarMultiControle(DynamicVO vo) throws Exception {
		if (!vo.asBoolean("MULTICONTROLE")) {
			BigDecimal idproc = vo.asBigDecimal("IDPROC");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT 1 ");
			sql.appendSql("FROM TGFPRO JOIN TPRLPA ON TGFPRO.CODPROD = TPRLPA.CODPRODPA ");
			sql.appendSql("WHERE TPRLPA.IDPROC = :IDPROC ");
			sql.appendSql("AND TGFPRO.TIPCONTEST = 'S' ");
			sql.appendSql("AND (TPRLPA.CONTROLEPA IS NULL OR TPRLPA.CONTROLEPA = ' ')");

			sql.setNamedParameter("IDPROC", idproc);

			ResultSet result = sql.executeQuery();
			try {
				if (result.next()) {
					throw new Exception(
							"O processo possui produtos acabados controlados por lista que foram cadastrados sem controle espec\u00edfico. Para remover essa marca\u00e7\u00e3o ser\u00e1 necess\u00e1rio primeiramente remover esses produtos acabados.");
				}
			} finally {
				result.close();
			}

			// A new NativeSql is built for the second query on the same JdbcWrapper, since the
			// first one already holds its own SQL text and parameter.
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPRODPA, COUNT(*) AS QTD ");
			sql.appendSql("FROM TPRLPA ");
			sql.appendSql("WHERE IDPROC = :IDPROC ");
			sql.appendSql("GROUP BY CODPRODPA");

			sql.setNamedParameter("IDPROC", idproc);
			result = sql.executeQuery();

			try {
				while (result.next()) {
					BigDecimal codprod = result.getBigDecimal("CODPRODPA");
					int qtd = result.getInt("QTD");
					if (qtd > 1) {
						throw new Exception(
								"O processo possui produtos acabados controlados por lista que foram cadastrados com diversos controles. Para remover a marca\u00e7\u00e3o \"Aceita M\u00faltiplos Controles de PA\" ser\u00e1 necess\u00e1rio primeiramente remover esses produtos acabados. (C\u00f3d. Produto "
										+ codprod + ").");
					}
				}
			} finally {
				result.close();
			}
		}
	}

	/**
	 * Loads the stock operations of this process's elements of TIPO 1111. Any operation with
	 * USARPARCTERC 'S' or TIPOEXEC 'E' is rejected while USATERCEIRO is 'N' or DEFTERCEIRO is 'A';
	 * both branches raise the same message.
	 */
	private void validarOperacoesEstoquePreProcessoEmTerceiros(DynamicVO processoVO) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal idProc = processoVO.asBigDecimal("IDPROC");
		String usaTerceiro = processoVO.asString("USATERCEIRO");
		String defTerceiro = processoVO.asString("DEFTERCEIRO");

		Collection<DynamicVO> operacoesEstoqueVO = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("OperacoesEstoque",
						"this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE TIPO = ? AND IDPROC = ?)",
						new Object[] { new BigDecimal(1111), idProc }));
		for (DynamicVO operacaoEtoqueVO : operacoesEstoqueVO) {
			if ("S".equals(operacaoEtoqueVO.asString("USARPARCTERC"))
					&& ("N".equals(usaTerceiro) || "A".equals(defTerceiro))) {
				throw new Exception(
						"Existem opera\u00e7\u00f5es pr\u00e9-processo que exigem que o processo produtivo esteja configurado como terceiriz\u00e1vel e com defini\u00e7\u00e3o de terceiro \"Por OP\".");
			} else if ("E".equals(operacaoEtoqueVO.asString("TIPOEXEC"))
					&& ("N".equals(usaTerceiro) || "A".equals(defTerceiro))) {
				throw new Exception(
						"Existem opera\u00e7\u00f5es pr\u00e9-processo que exigem que o processo produtivo esteja configurado como terceiriz\u00e1vel e com defini\u00e7\u00e3o de terceiro \"Por OP\".");
			}
		}
	}

	/**
	 * Any existing ProcessoProdutivo row with the same CODPRC, whatever its version, counts as a
	 * duplicate.
	 */
	private void validarDuplicidade(DynamicVO vo) throws Exception {
		Collection<DynamicVO> processoProdutivoVOList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("ProcessoProdutivo", "this.CODPRC = ?", new Object[] { vo.asBigDecimal("CODPRC") }));
		if (!processoProdutivoVOList.isEmpty()) {
			throw new Exception("J\u00E1 existe um Processo Produtivo com o C\u00F3digo " + vo.asBigDecimal("CODPRC")
					+ ".");
		}
	}

	/**
	 * For a disassembly process, CODPRCPRODUCAO must be non-zero, differ from its own CODPRC (e.g.
	 * CODPRC 10 with CODPRCPRODUCAO 10 is rejected), name an existing non-disassembly process, and
	 * TIPONROLOTE must be 'MN'.
	 */
	private void validarCamposDesmonte(DynamicVO vo) throws Exception {
		if (vo.asBoolean("PROCDESMONTE")) {
			if (vo.asInt("CODPRCPRODUCAO") == 0) {
				throw new Exception(I18nServerSideBundle.getString("msgErroInformarProcessoProducaoRelacionado",
						ProcessoProdutivoListener.class));
			} else if (vo.asInt("CODPRC") == vo.asInt("CODPRCPRODUCAO")) {
				throw new Exception(I18nServerSideBundle
						.getString("msgErroProcessoProdutivoRelacionadoIgualProcessoProdutivo",
								ProcessoProdutivoListener.class, null, new Object[] { vo.asBigDecimal("CODPRCPRODUCAO") }));
			} else {
				Collection<DynamicVO> procProdutivo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
						new FinderWrapper("ProcessoProdutivo", "this.CODPRC = ? AND this.PROCDESMONTE = 'N'",
								new Object[] { vo.asBigDecimal("CODPRCPRODUCAO") }));
				if (procProdutivo.isEmpty()) {
					throw new Exception(I18nServerSideBundle.getString("msgErroProcessoProdutivoRelacionadoNaoExiste",
							ProcessoProdutivoListener.class, null, new Object[] { vo.asBigDecimal("CODPRCPRODUCAO") }));
				} else if (!"MN".equals(vo.asString("TIPONROLOTE"))) {
					throw new Exception(I18nServerSideBundle.getString("msgErroTipoNroLoteDeveSerManual",
							ProcessoProdutivoListener.class));
				}
			}
		} else {
			// A non-disassembly process never keeps a related production process code.
			vo.setProperty("CODPRCPRODUCAO", null);
		}
	}

	/**
	 * The wildcard lot is kept only for manual lot numbering ('MN'). Clearing happens first, so
	 * trimming applies only to the value that survives.
	 */
	private void validarLoteCuringa(DynamicVO vo) throws Exception {
		if (!"MN".equals(vo.asString("TIPONROLOTE")))
			vo.setProperty("LOTECURINGA", null);

		if (StringUtils.isNotEmpty(vo.asString("LOTECURINGA")))
			vo.setProperty("LOTECURINGA", ComercialUtils.trimControleEstoque(vo.asString("LOTECURINGA")));
	}
}
