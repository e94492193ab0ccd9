/*
 * Runs the stock operations of a production process activity. Both public entry points resolve the
 * flow element (IDEFX), the process instance and the activity instance, then hand them to
 * OperacoesEstoqueAtividade with the moment and the optional NUAPO. The pre-process path first
 * registers a virtual activity instance through ControleAtividadeHelper, using the same
 * JdbcWrapper. getTipMovOperacaoEstoque is a separate static lookup of the movement type of a
 * stock operation's TOP.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class OperacoesEstoqueHelper {

	/**
	 * Shared with ControleAtividadeHelper and OperacoesEstoqueAtividade, so all of their work uses
	 * the caller's connection.
	 */
	private final JdbcWrapper jdbc;
	private final EntityFacade entityFacade;

	public OperacoesEstoqueHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		entityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Inicializa o helper de operações de estoque de atividade com base numa
	 * instância de atividade e a executa.
	 */
	public void executarOperacoesEstoqueAtividade(BigDecimal idiatv, BigDecimal nuapo, MomentoOperacaoEstoque momento)
			throws Exception {
		// Only the APONTAMENTO_PA moment requires NUAPO; other moments accept null.
		if ((momento == MomentoOperacaoEstoque.APONTAMENTO_PA) && (nuapo == null)) {
			throw new InvalidParameterException("Para executar operações de estoque em apontamentos, é necessário informar o apontamento (NUAPO).");
		}
		
		DynamicVO instanciaAtividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade",
				idiatv);

		BigDecimal idefx = instanciaAtividadeVO.asBigDecimal("IDEFX");
		BigDecimal idiproc = instanciaAtividadeVO.asBigDecimal("IDIPROC");
		
		executarOperacoesEstoque(idefx, idiproc, nuapo, momento, idiatv);
	}

	/**
	 * Inicializa o helper de execuções de atividades para o caso do elemento de
	 * fluxo (idefx) ser o pré-processo inicial.
	 */
	public void executarOperacoesEstoquePreProcesso(BigDecimal idproc, BigDecimal idiproc) throws Exception {
		// Looks for the process's flow elements with TIPO 1111 and uses only the first one found.
		ArrayList<DynamicVO> elementosVO = (ArrayList<DynamicVO>) entityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ElementoFluxo", "this.TIPO = 1111 AND this.IDPROC = ?",
						new Object[] { idproc }));

		DynamicVO elementoFluxoVO = null;
		if (elementosVO.size() == 0) {
			return; // NÃO HÁ INÍCIO DE PROCESSO
		} else {
			elementoFluxoVO = elementosVO.get(0);
		}
		BigDecimal idefx = elementoFluxoVO.asBigDecimal("IDEFX");

		DynamicVO atividadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Atividade",
				new Object[] { idefx });
		// The activity id is read from the IDEFX column of Atividade and is then passed to
		// registraCriacao.
		BigDecimal idatv = atividadeVO.asBigDecimal("IDEFX");

		ControleAtividadeHelper controelAtividadeHelper = new ControleAtividadeHelper(jdbc);
		// Registers an activity instance at the current time; the id it returns is the activity
		// instance that receives the stock operations.
		BigDecimal idiatv = controelAtividadeHelper.registraCriacao(idiproc, "0", idatv, TimeUtils.getNow(), false); // CRIA
																														// UMA
																														// ATIVIDADE
																														// VIRTUALMENTE

		executarOperacoesEstoque(idefx, idiproc, null, MomentoOperacaoEstoque.ENTRADA, idiatv);
	}

	private void executarOperacoesEstoque(BigDecimal idefx, BigDecimal idiproc, BigDecimal nuapo,
			MomentoOperacaoEstoque quando, BigDecimal idiatv) throws Exception {
		// All context is passed at construction time; executar then performs the operations for
		// the given moment.
		OperacoesEstoqueAtividade operacoesEstoque = new OperacoesEstoqueAtividade(idiproc, idefx, idiatv, nuapo, quando,
				jdbc);

		operacoesEstoque.executar();
	}

	public static String getTipMovOperacaoEstoque(DynamicVO operacaoEstoque) throws Exception {

		// The loss TOP (CODTIPOPERPERDA) takes precedence, and zero counts as not set for both
		// fields.
		BigDecimal codtipoper = operacaoEstoque.asBigDecimalOrZero("CODTIPOPERPERDA");
		if (codtipoper.compareTo(BigDecimal.ZERO) == 0) {
			codtipoper = operacaoEstoque.asBigDecimalOrZero("CODTIPOPER");
		}

		// Se não foi informada a TOP, usar a da nota modelo
		if (codtipoper.compareTo(BigDecimal.ZERO) == 0) {
			// With both TOP fields zero, the TOP of the model note NUNOTAMODELO is used.
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal nunotaModelo = operacaoEstoque.asBigDecimal("NUNOTAMODELO");
			DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunotaModelo);

			codtipoper = cabVO.asBigDecimal("CODTIPOPER");
		}

		// Returns the TIPMOV of whichever TOP was resolved.
		DynamicVO topVO = ComercialUtils.getTipoOperacao(codtipoper);
		return topVO.asString("TIPMOV");
	}

}
