/*
 * Validates and completes the work-center allocation rows of a production process before they are
 * inserted, updated or deleted. On insert, unless the session is duplicating a process,
 * processaCampos enforces the allocation type and fills DESCRICAO, validaVersionamento runs the
 * process version checks and touches the process change time, and validaAlocacao checks that the
 * chosen work center belongs to the process's plant. Updates always run the version checks, but
 * rerun field processing and plant checks only when TIPALOCACAO, CODCWC or CODWCP change. Deletes
 * run only the version checks.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class AlocacaoWorkCenterProcessoListener extends PersistenceEventAdapter {

	/**
	 * Shared by every event this listener instance handles; used only by validaVersionamento.
	 */
	VersionamentoProcessoProdutivoHelper procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();

	public AlocacaoWorkCenterProcessoListener() throws Exception {

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// While the session flag for duplicating a production process is set, inserts skip every
		// check, including versioning, so copied rows are saved as they are.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;

		DynamicVO alocacaoVO = (DynamicVO) event.getVo();

		processaCampos(alocacaoVO);
		validaVersionamento(alocacaoVO);
		validaAlocacao(alocacaoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO alocacaoVO = (DynamicVO) event.getVo();
		
		validaVersionamento(alocacaoVO);
		// processaCampos runs before validaAlocacao so the key field the type does not use is
		// already cleared when the plant check loads the category or work center.
		if (event.getModifingFields().isModifingAny("TIPALOCACAO,CODCWC,CODWCP")) {
			processaCampos(alocacaoVO);
			validaAlocacao(alocacaoVO);
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaVersionamento(vo);
	}

	/**
	 * Loads the process by IDPROC and compares plants with intValue. When the process has a
	 * CODPLP, type E checks the chosen work center, and the types matched below check the
	 * category's default work center if it has one. Type P is handled afterwards and always
	 * requires a default work center.
	 */
	private void validaAlocacao(DynamicVO alocacaoVO) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO processoProdutivoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", // VO
				alocacaoVO.asBigDecimal("IDPROC")); // PK

		String tipoAlocacao = alocacaoVO.asString("TIPALOCACAO");

		if (processoProdutivoVO.asBigDecimal("CODPLP") != null) {

			if ("E".equals(tipoAlocacao)) { // W. Especifico

				DynamicVO workCenterVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", // VO
						alocacaoVO.asBigDecimal("CODWCP")); // PK

				// Verifica se o C.T. pertence a mesma Planta do Processo Produtivo
				if (workCenterVO.asBigDecimal("CODPLP").intValue() != (processoProdutivoVO.asBigDecimal("CODPLP").intValue())) {
					throw new Exception( // Mensagem
							"Centro de Trabalho selecionado não pertence a mesma planta do Processo Produtivo.");
				}

			} else if ("A-O".indexOf(tipoAlocacao) > -1) { // Exceto padrão

				DynamicVO categoriaWcVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CategoriaWorkCenter", // VO
						alocacaoVO.asBigDecimal("CODCWC")); // PK

				if (categoriaWcVO.asBigDecimal("CODWCPPADRAO") != null) {

					DynamicVO workCenterVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", // VO
							categoriaWcVO.asBigDecimal("CODWCPPADRAO")); // PK

					if (workCenterVO.asBigDecimal("CODPLP").intValue() != processoProdutivoVO.asBigDecimal("CODPLP").intValue()) {

						throw new Exception( // Mensagem
								"Centro de Trabalho selecionado não pertence a mesma planta do Processo Produtivo.");
					}
				}
			}
		}

		// Type P fails even when the process has no plant, if the category has no default work
		// center (CODWCPPADRAO); the plant comparison is made only when the process has a plant.
		if ("P".equals(tipoAlocacao)) {

			DynamicVO categoriaWcVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CategoriaWorkCenter", // VO
					alocacaoVO.asBigDecimal("CODCWC")); // PK

			if (categoriaWcVO.asBigDecimal("CODWCPPADRAO") == null) {

				throw new Exception( // Mensagem
						String.format("A categoria %s não possui Centro de Trabalho Padrão.",
								categoriaWcVO.asString("DESCRICAO")));
			}

			DynamicVO workCenterVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("WorkCenter", // VO
					categoriaWcVO.asBigDecimal("CODWCPPADRAO")); // PK

			if (processoProdutivoVO.asBigDecimal("CODPLP") != null) {

				if (workCenterVO.asBigDecimal("CODPLP").intValue() != (processoProdutivoVO.asBigDecimal("CODPLP").intValue())) {

					throw new Exception("Centro de Trabalho padrão da categoria selecionada não pertence a mesma planta do Processo Produtivo.");
				}
			}
		}
	}

	/**
	 * Type E keeps CODWCP, clears CODCWC and copies the work center's NOME into DESCRICAO. Every
	 * other type keeps CODCWC, clears CODWCP and copies the category's DESCRICAO. A null type or a
	 * missing required key throws before any lookup.
	 */
	private void processaCampos(DynamicVO alocacaoVO) throws Exception {
		String tipalocacao = alocacaoVO.asString("TIPALOCACAO");
		BigDecimal codcwc = alocacaoVO.asBigDecimal("CODCWC");
		BigDecimal codwcp = alocacaoVO.asBigDecimal("CODWCP");

		if (tipalocacao == null) {
			throw new Exception("É necessário informar o Tipo de Alocação.");
		}

		if (tipalocacao.equals("E")) {
			if (codcwc != null)
				alocacaoVO.setProperty("CODCWC", null);
			if (codwcp == null) {
				throw new Exception("É necessário informar o Centro de Trabalho para esse Tipo de Alocação.");
			}

			DynamicVO workCenterVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("WorkCenter", codwcp);
			alocacaoVO.setProperty("DESCRICAO", workCenterVO.asString("NOME"));
		} else {
			if (codwcp != null)
				alocacaoVO.setProperty("CODWCP", null);
			if (codcwc == null) {
				throw new Exception("É necessário informar a Categoria de Centro de Trabalho para esse Tipo de Alocação.");
			}

			DynamicVO categoriaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CategoriaWorkCenter", codcwc);
			alocacaoVO.setProperty("DESCRICAO", categoriaVO.asString("DESCRICAO"));
		}
	}

	/**
	 * Both version checks run before the process change time is updated, so a rejected change
	 * never touches the process timestamp.
	 */
	private void validaVersionamento(DynamicVO vo) throws Exception {	    
		procProdHelper.validaUltimaVersaoProcesso(vo);
		procProdHelper.validaVersionamentoProcesso(vo);
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}
}
