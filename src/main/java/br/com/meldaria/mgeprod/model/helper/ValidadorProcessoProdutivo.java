/*
 * Checks that a production process, identified by idproc, is well formed, and collects every rule
 * it breaks as ErroProcessoProdutivo values in the shared erros list. validar() creates that list
 * and then runs two stages. The first stage builds the process XML with GeradorXMLActivitiHelper
 * and has the Activiti engine validate it, turning the engine's message keys into error values.
 * The second stage runs a fixed series of database checks through NativeSql queries and
 * EntityFacade finders, and each check appends to erros. getErros() is only meaningful after
 * validar(), because the list does not exist before that call.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.engine.ActivitiProcessEngine;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ValidadorProcessoProdutivo {

	/**
	 * Stays null until validar() runs, and each validar() call replaces it. Most checks add
	 * through adicionarErro, which skips duplicates and re-sorts the list. A few checks call
	 * erros.add directly, so their entries can repeat and stay at the end until a later
	 * adicionarErro call sorts the whole list again.
	 */
	private List<ErroProcessoProdutivo> erros;
	private BigDecimal idproc;
	private JdbcWrapper jdbc;
	private EntityFacade dwfFacade;

	/**
	 * Values of the TIPALOCACAO column that validaAlocacaoCentrosTrabalho tests. Rows with any
	 * other value are ignored.
	 */
	private static final String ALOCACAO_PADRAO = "P";
	private static final String ALOCACAO_ANTECIPADO = "A";

	public ValidadorProcessoProdutivo(BigDecimal idproc, JdbcWrapper jdbc, EntityFacade dwfFacade) {
		this.idproc = idproc;
		this.jdbc = jdbc;
		this.dwfFacade = dwfFacade;
	}

	/**
	 * Returns the live list, not a copy, or null if validar() has not been called yet.
	 */
	public final List<ErroProcessoProdutivo> getErros() throws Exception {
		return erros;
	}

	public ValidadorProcessoProdutivo validar() throws Exception {
		// The list must be created before the Activiti stage runs, because that stage first calls
		// validaElementoEventoCCQSemTransicaoSaida, which writes into this.erros through
		// adicionarErro.
		this.erros = new ArrayList<ErroProcessoProdutivo>();
		// The Activiti stage returns its translated errors already made distinct. Adding them
		// through adicionarErro also removes any that match an error already stored.
		for (ErroProcessoProdutivo erro : validaDiagramaRegrasActiviti()) {
			this.adicionarErro(erro);
		}
		validaDiagramaRegrasAdicionais();
		return this;
	}

	/**
	 * The checks are independent of one another, but they run in this order. An exception thrown
	 * by any of them stops the ones after it, and the partly filled erros list stays in place.
	 */
	private void validaDiagramaRegrasAdicionais() throws Exception {
		validarProdutoAcabado();
		validarTransferenciaParcial();
		validarInicializacaoDeRepositorio();
		validarGeracaoNotaDeProducao();
		validarRepositorios();
		validarTerceiros();
		validarEventoControleQualidade();
		validarAtividadeComCicloControleQualidade();
		validarCicloControleQualidade();
		validarAtividadeValidaCicloControleQualidade();
		validarProcessoPadrao();
		validarListaMPDuplicadaProcesso();
		validaAlocacaoCentrosTrabalho();
		validaLiberacaoCentrosTrabalho();
		validaElementosDiagrama();
		validarListaMPAlternativasProcesso();
		validarQuantidadeSubProdutos();
		
	}

	/**
	 * Aloc. Padrão: exige CT configurado na atividade; Aloc. Antecipada: exige CT
	 * configurado na atividade
	 */
	private void validaAlocacaoCentrosTrabalho() throws Exception {
		// Reads one row per activity of the process, with its allocation type and CODWCP.
		NativeSql query = new NativeSql(this.jdbc);
		query.loadSql(getClass(), "ValidadorProcessoProdutivo_queCentrosDeTrabalhoPorProcesso.sql");
		query.setNamedParameter("IDPROC", this.idproc);
		ResultSet resultSet = null;
		try {
			resultSet = query.executeQuery();
			while (resultSet.next()) {
				// Both allocation types fail the same way, when CODWCP is null. Each such row
				// appends one entry directly, so two offending rows produce two entries.
				if (ALOCACAO_PADRAO.equals(resultSet.getString("TIPALOCACAO"))) {
					if (resultSet.getBigDecimal("CODWCP") == null)
						this.erros.add(ErroProcessoProdutivo.ERRO_ALOCACAO_PADRAO_WORK_CENTER);
				} else if (ALOCACAO_ANTECIPADO.equals(resultSet.getString("TIPALOCACAO"))) {
					if (resultSet.getBigDecimal("CODWCP") == null)
						this.erros.add(ErroProcessoProdutivo.ERRO_ALOCACAO_ANTECIPADO_WORK_CENTER);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Cada linha retornada pela consulta indica uma atividade com liberação de
	 * centro de trabalho inválida
	 */
	private void validaLiberacaoCentrosTrabalho() throws Exception {
		NativeSql query = new NativeSql(this.jdbc);
		query.loadSql(getClass(), "ValidadorProcessoProdutivo_queLiberacaoCentrosDeTrabalhoPorAtividade.sql");
		query.setNamedParameter("IDPROC", this.idproc);
		ResultSet resultSet = null;
		try {
			resultSet = query.executeQuery();
			while (resultSet.next()) {
				// The query already filters to offending activities, so each returned row appends
				// one entry without the duplicate check.
				this.erros.add(ErroProcessoProdutivo.ERRO_LIBERACAO_WORK_CENTER_ATIVIDADE);
			}
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Verifica se existem atividades com ciclo de controle de qualidade que não
	 * concluem o ciclo, não executam operação de CQ e não possuem evento de
	 * controle de qualidade anexado
	 */
	private void validarAtividadeComCicloControleQualidade() throws Exception {
		NativeSql sqlBuscaAtvComCicloControlQual = null;
		ResultSet result = null;
		try {
			sqlBuscaAtvComCicloControlQual = new NativeSql(this.jdbc);
			sqlBuscaAtvComCicloControlQual.appendSql(" SELECT ATV.IDEFX, ATV.CONCLUICQ, ATV.OPERCQ ");
			sqlBuscaAtvComCicloControlQual.appendSql(" 	FROM TPRPRC PRC INNER JOIN TPRATV ATV ON (PRC.IDPROC = ATV.IDPROC) ");
			sqlBuscaAtvComCicloControlQual.appendSql(" WHERE  PRC.IDPROC = :IDPROC ");
			sqlBuscaAtvComCicloControlQual.appendSql(" 	AND ATV.IDCCQ  IS NOT NULL ");
			// Keeps only activities that have a quality-control cycle, do not conclude it, have an
			// OPERCQ outside A/L/T, and have no attached event of the quality-control event type.
			sqlBuscaAtvComCicloControlQual.appendSql("	AND ( ATV.CONCLUICQ = 'N' ");
			sqlBuscaAtvComCicloControlQual.appendSql("			AND (ATV.OPERCQ NOT IN ('A','L','T')) ");
			sqlBuscaAtvComCicloControlQual.appendSql("				AND (NOT EXISTS(SELECT 1 ");
			sqlBuscaAtvComCicloControlQual.appendSql("									 FROM TPREVT EVT INNER JOIN TPREFX EFX ON(EFX.IDEFX = EVT.IDEFX) ");
			sqlBuscaAtvComCicloControlQual.appendSql("								WHERE EVT.IDEFXANEXADO = ATV.IDEFX ");
			sqlBuscaAtvComCicloControlQual.appendSql("									AND EFX.TIPO = :CODEVTCONTROLEQUALIDADE ");
			sqlBuscaAtvComCicloControlQual.appendSql("								) ");
			sqlBuscaAtvComCicloControlQual.appendSql("					)");
			sqlBuscaAtvComCicloControlQual.appendSql("		)");

			// 3312 is the TIPO value bound as the quality-control event type. The other checks in
			// this class bind the same value for the same parameter.
			sqlBuscaAtvComCicloControlQual.setNamedParameter("CODEVTCONTROLEQUALIDADE", 3312);
			sqlBuscaAtvComCicloControlQual.setNamedParameter("IDPROC", this.idproc);

			result = sqlBuscaAtvComCicloControlQual.executeQuery();
			// Only whether a row exists matters. Any number of offending activities yields a
			// single error.
			if (result.next()) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_ATIVIDADE_COM_CICLO_CONTROLE_QUALIDADE_SEM_EXEC_OPER_CQ);
			}
		} finally {
			// The result stays null if executeQuery throws, so the close call is guarded.
			NativeSql.releaseResources(sqlBuscaAtvComCicloControlQual);
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * valida se processo possui MPs duplicadas (mesma origem, volume, local e tipo
	 * de uso)
	 * 
	 * @throws Exception
	 */
	private void validarListaMPDuplicadaProcesso() throws Exception {

		NativeSql sqlBuscaMPAtividadesProcesso = new NativeSql(jdbc);
		sqlBuscaMPAtividadesProcesso.loadSql(this.getClass(), "ValidadorProcessoProdutivo_queListaMPDuplicadoProcesso.sql");
		sqlBuscaMPAtividadesProcesso.setNamedParameter("IDPROC", this.idproc);

		ResultSet rset = null;
		try {
			rset = sqlBuscaMPAtividadesProcesso.executeQuery();
			// The named SQL returns rows only for duplicated materials, so one row is enough to
			// raise the error once.
			if (rset.next()) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_LISTA_MPS_VOLUME_LOCAL_ORIGEM_TIPO_USO_MATERIAL_DUPLICADO);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sqlBuscaMPAtividadesProcesso);
		}
	}

	private void validaElementosDiagrama() throws Exception {
		NativeSql sqlElementos = new NativeSql(this.jdbc);
		sqlElementos.appendSql("SELECT DISTINCT(TIPO) FROM TPREFX WHERE IDPROC = :IDPROC");
		sqlElementos.setNamedParameter("IDPROC", this.idproc);

		ArrayList<Integer> elementosDisponiveis = new ArrayList<Integer>();
		// Whitelist of the element TIPO values the diagram may contain. The first type found
		// outside it adds one error and stops the scan.
		elementosDisponiveis.addAll(Arrays.asList(new Integer[] { 3314, 3310, 3312, 3201, 3101, 1101, 1103, 1111, 2101, 2201, 2301, 5101, 6101, 6102, 4101, 4102 }));

		ResultSet rs = null;
		try {
			rs = sqlElementos.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for an SQL NULL, and 0 is not in the list, so an element with
				// no type also raises the error.
				int tipo = rs.getInt("TIPO");
				if (!elementosDisponiveis.contains(tipo)) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_ELEMENTOS_NAO_SUPORTADOS);
					break;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlElementos);
		}
	}

	private void validarProcessoPadrao() throws Exception {
		// The query runs only for a process flagged PADRAO = 'S'. A process that is not the
		// default never gets this error.
		DynamicVO processoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", this.idproc);
		boolean processoPadrao = "S".equals(processoVO.asString("PADRAO"));

		if (processoPadrao) {
			NativeSql queProcessoPadrao = new NativeSql(this.jdbc);
			queProcessoPadrao.loadSql(getClass(), "ValidadorProcessoProdutivo_queProcessoPadrao.sql");
			queProcessoPadrao.setNamedParameter("IDPROC", this.idproc);
			ResultSet rsProcessoPadrao = queProcessoPadrao.executeQuery();

			// Compares each row only with the row just before it, so this works only if rows for
			// the same CODPRODPA arrive next to each other. The flag records whether the previous
			// row for that product had no control value, meaning a null or empty CONTROLEPA.
			boolean produtoAtualOcorreSemControle = false;
			BigDecimal codprodAtual = null;
			while (rsProcessoPadrao.next()) {
				int qtd = rsProcessoPadrao.getInt("QTD");
				BigDecimal codprodpa = rsProcessoPadrao.getBigDecimal("CODPRODPA");
				String controlepa = rsProcessoPadrao.getString("CONTROLEPA");
				// A positive QTD on any row counts as a conflict on its own and ends the scan.
				if (qtd > 0) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_MULTIPLOS_PROCESSOS_PADRAO);
					break;
				} else if (codprodAtual != null) { // C1/CC1 C1/C2
					// Example: a row (C1, no control) followed by a row (C1, "X") raises the
					// error. In the opposite order, (C1, "X") then (C1, no control), the first row
					// sets the flag to false, so there is no error, and the second row then sets
					// the flag to true.
					if (codprodpa.equals(codprodAtual) && produtoAtualOcorreSemControle) { // C1/CC1
						this.adicionarErro(ErroProcessoProdutivo.ERRO_MULTIPLOS_PROCESSOS_PADRAO);
						break;
					} else
						produtoAtualOcorreSemControle = controlepa == null || controlepa.isEmpty();
				} else { // C1/CC1
					produtoAtualOcorreSemControle = controlepa == null || controlepa.isEmpty();
				}
				codprodAtual = codprodpa;
			}

			rsProcessoPadrao.close();
			NativeSql.releaseResources(queProcessoPadrao);
		}
	}

	/**
	 * For each distinct quality-control cycle (IDCCQ) used by the process, the method loads that
	 * cycle's activities and requires two things: the operation types must cover both sampling and
	 * report, and at least one activity must conclude the cycle.
	 */
	private void validarCicloControleQualidade() throws Exception {

		boolean _isAmostragemLaudo = false;
		boolean _isLaudo = false;
		boolean _isAmostragem = false;
		boolean _isConcluiCiclo = false;

		/**
		 * Buscando os ciclos de controle de qualidade das atividades do processo
		 */
		NativeSql sqlBuscaAtividadesControleQualidade = new NativeSql(this.jdbc);
		sqlBuscaAtividadesControleQualidade.appendSql(" SELECT DISTINCT ATV.IDCCQ IDCCQ  ");
		sqlBuscaAtividadesControleQualidade.appendSql(" 	FROM TPRATV ATV ");
		sqlBuscaAtividadesControleQualidade.appendSql(" WHERE ATV.IDCCQ IS NOT NULL ");
		sqlBuscaAtividadesControleQualidade.appendSql(" 	AND IDPROC = :IDPROC ");
		sqlBuscaAtividadesControleQualidade.appendSql(" ORDER BY 1 ASC");

		sqlBuscaAtividadesControleQualidade.setNamedParameter("IDPROC", this.idproc);
		ResultSet result = null;
		try {
			result = sqlBuscaAtividadesControleQualidade.executeQuery();

			/** Busca todas as atividades do ciclo */
			while (result.next()) {

				// The finder is filtered by both IDCCQ and IDPROC, so activities of other
				// processes that share the cycle are not counted.
				Collection<DynamicVO> atividadesVO = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Atividade", " this.IDCCQ = ? and this.IDPROC = ? ", new Object[] { result.getBigDecimal("IDCCQ"), this.idproc }));

				/**
				 * Percola as atividades, procurando o tipo de operacao e se exige que seja
				 * concluida um ciclo
				 */
				for (DynamicVO atividadeVO : atividadesVO) {
					if ("T".equals(atividadeVO.asString("OPERCQ"))) {
						_isAmostragemLaudo = true;
					} else if ("L".equals(atividadeVO.asString("OPERCQ"))) {
						_isLaudo = true;
					} else if ("A".equals(atividadeVO.asString("OPERCQ"))) {
						_isAmostragem = true;
					}

					if ("S".equals(atividadeVO.asString("CONCLUICQ"))) {
						_isConcluiCiclo = true;
					}

				}

				/**
				 * Se nenhuma das condicoes sejam verdadeiras adicionamos um erro de tipo de
				 * operacao
				 */
				if ((!_isAmostragemLaudo) && (!_isLaudo || !_isAmostragem)) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_SEM_TIPO_OPERACAO_LAUDO_AMOSTRAGEM);
				}

				/**
				 * Se campo CONCLUICQ = N nao existem atividades concluindo o ciclo
				 */
				if (!_isConcluiCiclo) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_SEM_ATIDADE_CONCLUINDO_CICLO);
				}

				// The flags are reset so that each cycle is judged only on its own activities.
				_isAmostragemLaudo = false;
				_isLaudo = false;
				_isAmostragem = false;
				_isConcluiCiclo = false;
			}
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(sqlBuscaAtividadesControleQualidade);
		}
	}

	/**
	 * Flags an activity that has a quality-control event (TIPO 3312) attached but no IDCCQ. Any
	 * number of such activities gives one error.
	 */
	private void validarEventoControleQualidade() throws Exception {

		NativeSql sqlBuscaEventoControleQualidade = new NativeSql(this.jdbc);
		sqlBuscaEventoControleQualidade.appendSql(" SELECT ATV.OPERCQ ");
		sqlBuscaEventoControleQualidade.appendSql("        ,ATV.IDCCQ  ");
		sqlBuscaEventoControleQualidade.appendSql(" 	FROM TPRPRC PRC, ");
		sqlBuscaEventoControleQualidade.appendSql("		     TPRATV ATV, ");
		sqlBuscaEventoControleQualidade.appendSql("          TPREVT EVT, ");
		sqlBuscaEventoControleQualidade.appendSql("          TPREFX EFX ");
		sqlBuscaEventoControleQualidade.appendSql(" WHERE EVT.IDEFXANEXADO = ATV.IDEFX ");
		sqlBuscaEventoControleQualidade.appendSql("		AND EFX.IDEFX = EVT.IDEFX ");
		sqlBuscaEventoControleQualidade.appendSql("		AND PRC.IDPROC = ATV.IDPROC ");
		sqlBuscaEventoControleQualidade.appendSql("		AND ATV.IDCCQ  IS NULL ");
		sqlBuscaEventoControleQualidade.appendSql("		AND EFX.TIPO = :CODEVTCONTROLEQUALIDADE ");
		sqlBuscaEventoControleQualidade.appendSql("   	AND PRC.IDPROC = :IDPROC ");
		sqlBuscaEventoControleQualidade.setNamedParameter("CODEVTCONTROLEQUALIDADE", 3312);
		sqlBuscaEventoControleQualidade.setNamedParameter("IDPROC", this.idproc);
		ResultSet rset = sqlBuscaEventoControleQualidade.executeQuery();
		if (rset.next()) {
			this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_ATIVIDADE_VINCULADA_CONTROLE_QUALIDADE_SEM_IDCCQ);
		}
		rset.close();
		NativeSql.releaseResources(sqlBuscaEventoControleQualidade);
	}

	/**
	 * Each activity with VALIDACQ = 'S' passes if a quality-control event is attached to it.
	 * Failing that, it passes if its OPERCQ is found inside the string "T-A". Each failing
	 * activity goes through adicionarErro, so the error appears at most once.
	 */
	private void validarAtividadeValidaCicloControleQualidade() throws Exception {

		Collection<DynamicVO> atividadesVO = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Atividade", "this.IDPROC = ? AND VALIDACQ = 'S'", new Object[] { this.idproc }));

		boolean _podeValidarCiclo = false;
		for (DynamicVO atividadeVO : atividadesVO) {
			_podeValidarCiclo = false;
			// A new query is built and released for every activity, because :IDEFX changes per
			// activity.
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql(" SELECT * ");
			sql.appendSql(" 	FROM TPREVT EVT,");
			sql.appendSql(" 		 TPREFX EFX");
			sql.appendSql(" WHERE EVT.IDEFXANEXADO = :IDEFX ");
			sql.appendSql(" 	AND EFX.IDEFX = EVT.IDEFX ");
			sql.appendSql(" 	AND EFX.TIPO = :CODEVTCONTROLEQUALIDADE ");
			sql.setNamedParameter("IDEFX", atividadeVO.asBigDecimal("IDEFX"));
			sql.setNamedParameter("CODEVTCONTROLEQUALIDADE", 3312);
			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				_podeValidarCiclo = true;
			}

			// indexOf accepts "T" and "A" because they are substrings of "T-A". An OPERCQ of "L"
			// returns -1, so an 'L' activity with no attached event fails.
			if (!_podeValidarCiclo && atividadeVO.asString("OPERCQ") != null && "T-A".indexOf(atividadeVO.asString("OPERCQ")) >= 0) {
				_podeValidarCiclo = true;
			}

			if (!_podeValidarCiclo) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_ATIVIDADE_VALIDA_CICLO_DEVE_POSSUI_ATIVIDADE_CONTROLE_QUALIDADE);
			}

			rset.close();
			NativeSql.releaseResources(sql);
		}

	}

	private void validarTerceiros() throws Exception {
		// USATERCEIRO that is null, or any value other than 'N', takes the outsourced branch.
		DynamicVO processoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", this.idproc);
		String usaTerceiro = processoVO.asString("USATERCEIRO");
		String defTerceiro = processoVO.asString("DEFTERCEIRO");

		if (!"N".equals(usaTerceiro)) { // processo terceirizado com atividades terceirizadas
			// Activities of the process whose EXECTERCEIRO is not 'N' are the outsourced ones. An
			// outsourced process needs at least one.
			Collection<DynamicVO> atividadesVO = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Atividade", "this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ?) AND EXECTERCEIRO != ?", new Object[] { this.idproc, "N" }));

			if (atividadesVO.size() == 0) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_NENHUMA_ATIVIDADE_CONFIGURADA_TERCEIRO);
			}

			// When DEFTERCEIRO is 'A', every outsourced activity needs at least one
			// TerceiroProcessoProdutivo row for its IDEFX in this process. The contains check
			// limits this error to one entry.
			if ("A".equals(defTerceiro)) {
				for (DynamicVO atividadeVO : atividadesVO) {
					Collection<DynamicVO> terceiros = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TerceiroProcessoProdutivo", "this.IDEFX = ? AND this.IDPROC = ?", new Object[] { atividadeVO.asBigDecimal("IDEFX"), this.idproc }));

					if ((terceiros.size() == 0) && (!erros.contains(ErroProcessoProdutivo.ERRO_NENHUM_TERCEIRO_CONFIGURADO_ATIVIDADE))) {
						erros.add(ErroProcessoProdutivo.ERRO_NENHUM_TERCEIRO_CONFIGURADO_ATIVIDADE);
					}
				}
			}
		} else { // processo não terceirizado sem terceirização nas atividades e operações
					// de estoque
			Collection<DynamicVO> atividadesVO = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Atividade", "this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ?) AND EXECTERCEIRO != ?", new Object[] { this.idproc, "N" }));
			// A process that is not outsourced must have no outsourced activities and no stock
			// operations with TIPOEXEC other than 'P' or with USARPARCTERC = 'S'.
			if (atividadesVO.size() != 0) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_NAO_TERCEIRIZADO_COM_ATIVIDADES_TERCEIRIZADAS);
			}

			Collection<DynamicVO> operacoesEstoqueVO = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("OperacoesEstoque", "this.IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = ?) AND ( this.TIPOEXEC != ? OR this.USARPARCTERC = ? )", new Object[] { this.idproc, "P", "S" }));
			if (operacoesEstoqueVO.size() > 0) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_PROCESSO_NAO_TERCEIRIZADO_OPERACOES_ESTOQUE_TERCEIRIZADAS);
			}
		}
	}

	private void validarProdutoAcabado() throws Exception {
		Collection<DynamicVO> listaPA = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoAcabado", "this.IDPROC = ?", new Object[] { this.idproc }));

		// The error fires when the finder returns null as well as when it returns an empty
		// collection.
		if (listaPA == null || listaPA.isEmpty()) {
			this.adicionarErro(ErroProcessoProdutivo.ERRO_PA_NAO_INFOMADO);
		}
	}

	private void validarGeracaoNotaDeProducao() throws Exception {
		NativeSql queAtividadesNotaProducao = new NativeSql(this.jdbc);
		queAtividadesNotaProducao.loadSql(getClass(), "ProcessoProdutivo_queProcessoNotaProducao.sql");
		queAtividadesNotaProducao.setNamedParameter("IDPROC", this.idproc);
		ResultSet rsAtividadesNotaProducao = queAtividadesNotaProducao.executeQuery();
		// The error is raised when the named query returns no rows for the process.
		if (!rsAtividadesNotaProducao.next()) {
			this.adicionarErro(ErroProcessoProdutivo.ERRO_SEM_NOTA_PRODUCAO);
		}
		rsAtividadesNotaProducao.close();
		NativeSql.releaseResources(queAtividadesNotaProducao);
	}

	/**
	 * If any activity of the process operates on or targets a repository, the process must either
	 * set IDRPAINICIAL or have an activity with INICIALIZARPA = 'S' that has a TPRIRPA row of TIPO
	 * 'P'. The returned list is the shared field, and validaDiagramaRegrasAdicionais ignores it.
	 */
	private List<ErroProcessoProdutivo> validarInicializacaoDeRepositorio() throws Exception {
		NativeSql queAtividadesComRepositorioPA = new NativeSql(this.jdbc);
		queAtividadesComRepositorioPA.appendSql("SELECT 1 FROM TPRATV WHERE ((IDRPAOPER IS NOT NULL OR IDRPADEST IS NOT NULL) AND IDEFX IN (SELECT IDEFX FROM TPREFX WHERE IDPROC = :IDPROC))");
		queAtividadesComRepositorioPA.setNamedParameter("IDPROC", this.idproc);
		ResultSet rsAtividadesComRepositorioPA = queAtividadesComRepositorioPA.executeQuery();
		if (rsAtividadesComRepositorioPA.next()) {
			DynamicVO processoProdutivoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", new Object[] { this.idproc });
			if (processoProdutivoVO.asBigDecimal("IDRPAINICIAL") == null) {
				NativeSql queAtividadeInicializaRepoPA = new NativeSql(this.jdbc);
				queAtividadeInicializaRepoPA.appendSql("SELECT 1 FROM TPRIRPA WHERE IDEFX IN (SELECT TPRATV.IDEFX FROM TPRATV WHERE IDPROC = :IDPROC AND INICIALIZARPA = 'S') AND TIPO = 'P'");
				queAtividadeInicializaRepoPA.setNamedParameter("IDPROC", this.idproc);
				ResultSet rsAtividadeInicializaRepoPA = queAtividadeInicializaRepoPA.executeQuery();
				if (!rsAtividadeInicializaRepoPA.next()) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_REPOSITORIO_SEM_INICIALIZACAO);
				}
				rsAtividadeInicializaRepoPA.close();
				NativeSql.releaseResources(queAtividadeInicializaRepoPA);
			}
		}
		rsAtividadesComRepositorioPA.close();
		NativeSql.releaseResources(queAtividadesComRepositorioPA);
		return this.erros;
	}

	private List<ErroProcessoProdutivo> validarTransferenciaParcial() throws Exception {
		// Each element of TIPO 3310 in the process is a partial-transfer event. Its EventoFluxo
		// row gives the origin activity through IDEFXANEXADO.
		Collection<DynamicVO> elementosTransferenciaParcialVOList = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ElementoFluxo", "this.IDPROC = ? AND this.TIPO = ?", new Object[] { this.idproc, Integer.valueOf(3310) }));
		for (DynamicVO elementoTransferenciaParcialVO : elementosTransferenciaParcialVOList) {
			DynamicVO eventoTransferenciaParcial = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("EventoFluxo", new Object[] { elementoTransferenciaParcialVO.asBigDecimal("IDEFX") });
			BigDecimal idAtividadeOrigem = eventoTransferenciaParcial.asBigDecimal("IDEFXANEXADO");
			BigDecimal idAtividadeDestino = null;

			Collection<DynamicVO> elementosTransicaoFluxo = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransicaoFluxo", "this.IDEFXORIG = ?", new Object[] { elementoTransferenciaParcialVO.asBigDecimal("IDEFX") }));
			// The event needs exactly one outgoing transition. More than one adds one error and
			// none adds another.
			if (elementosTransicaoFluxo.size() > 1) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_MULTIPLOS_FLUXOS_TRANSF_PARCIAL);
			} else if (elementosTransicaoFluxo.size() == 0) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_SEM_FLUXOS_TRANSF_PARCIAL);
			} else {
				idAtividadeDestino = ((DynamicVO) elementosTransicaoFluxo.iterator().next()).asBigDecimal("IDEFXDEST");
			}

			NativeSql queRepositoriosPA = new NativeSql(this.jdbc);
			// The origin activity must reference exactly one distinct repository through
			// IDRPAOPER. A count of 0 or of 2 appends the error directly, once per failing event.
			queRepositoriosPA.appendSql("SELECT COUNT(DISTINCT IDRPA) AS QTD_REPOSITORIOS FROM TPRRPA WHERE IDRPA IN (SELECT IDRPAOPER FROM TPRATV WHERE IDEFX = :IDATVORIG)");
			queRepositoriosPA.setNamedParameter("IDATVORIG", idAtividadeOrigem);
			queRepositoriosPA.setNamedParameter("IDATVDEST", idAtividadeDestino);
			ResultSet rsRepositoriosPA = queRepositoriosPA.executeQuery();
			if ((!rsRepositoriosPA.next()) || (rsRepositoriosPA.getInt("QTD_REPOSITORIOS") != 1)) {
				this.erros.add(ErroProcessoProdutivo.ERRO_TRANSF_PARCIAL_SEM_REPOSITORIO);
			}
			rsRepositoriosPA.close();
			NativeSql.releaseResources(queRepositoriosPA);
		}

		return this.erros;
	}

	private List<ErroProcessoProdutivo> validaDiagramaRegrasActiviti() throws Exception {
		// Runs first and adds its error straight into this.erros. The list returned below holds
		// only the translated Activiti errors.
		validaElementoEventoCCQSemTransicaoSaida();

		// This local list of message strings hides the erros field inside this method.
		List<String> erros = new ArrayList<String>();
		GeradorXMLActivitiHelper helper = GeradorXMLActivitiHelper.getInstance();
		Element processXMLElement = helper.buildXML(this.idproc);

		// If no XML is built, the list stays empty and only the check above applies.
		if (processXMLElement != null) {
			byte[] nodeBytes = XMLUtils.elementToString(processXMLElement).getBytes("UTF-8");
			erros = ActivitiProcessEngine.getInstance().validateProcess(new ByteArrayInputStream(nodeBytes));
		}

		List<ErroProcessoProdutivo> errosDistintos = new ArrayList<ErroProcessoProdutivo>();
		for (String error : erros) {
			// Example: "activiti-start-event-multiple-found: detail" gives the prefix
			// "activiti-start-event-multiple-found". A message with no ':' is used whole.
			String prefixoErro = error.split(":")[0];// somente a chave do erro, que está localizada antes do primeiro
														// ':'

			ErroProcessoProdutivo msgErro = traduzirErroActiviti(prefixoErro);
			// Duplicates are dropped, so several unknown keys collapse into one ERRO_DESCONHECIDO.
			if (!errosDistintos.contains(msgErro)) {
				errosDistintos.add(msgErro);
			}
		}

		return errosDistintos;
	}

	/**
	 * Maps an Activiti validation key to an error value by exact string match, so each key must be
	 * written exactly as the engine emits it. Keys that do not match are printed to standard
	 * output and map to ERRO_DESCONHECIDO.
	 */
	private ErroProcessoProdutivo traduzirErroActiviti(String error) {
		if (error.equals("activiti-specific-process-definition-not-executable")) {
			return ErroProcessoProdutivo.ERRO_NAO_EXECUTAVEL;
		} else if (error.equals("activiti-asscociation-invalid-source-reference")) {
			return ErroProcessoProdutivo.ERRO_ORIGEM_INVALIDA;
		} else if (error.equals("activiti-asscociation-invalid-target-reference")) {
			return ErroProcessoProdutivo.ERRO_DESTINO_INVALIDO;
		} else if (error.equals("activiti-start-event-multiple-found")) {
			return ErroProcessoProdutivo.ERRO_MULTIPLOS_INICIOS;
		} else if (error.equals("activiti-start-event-invalid-event-definition")) {
			return ErroProcessoProdutivo.ERRO_INICIO_INVALIDO;
		} else {
			System.out.println("Erro não convertido: " + error);
			return ErroProcessoProdutivo.ERRO_DESCONHECIDO;
		}
	}

	private void validarRepositorios() throws Exception {
		DynamicVO processoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo", this.idproc);

		BigDecimal idrpaInicial = processoVO.asBigDecimal("IDRPAINICIAL");

		// Applies only when the process sets an initial repository. Some activity of the process
		// whose element TIPO is not 1111 must use that repository as IDRPAOPER.
		if (idrpaInicial != null) {
			NativeSql queAtividadesUsandoRPAInicial = new NativeSql(this.jdbc);
			queAtividadesUsandoRPAInicial.appendSql("SELECT 1 FROM TPRATV ATV JOIN TPREFX EFX ON ATV.IDEFX = EFX.IDEFX WHERE ATV.IDPROC = :IDPROC AND IDRPAOPER = :IDRPAOPER AND EFX.TIPO != 1111");
			queAtividadesUsandoRPAInicial.setNamedParameter("IDPROC", this.idproc);
			queAtividadesUsandoRPAInicial.setNamedParameter("IDRPAOPER", idrpaInicial);
			ResultSet rs = queAtividadesUsandoRPAInicial.executeQuery();
			if (!rs.next()) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_REPOSITORIO_INICIAL_NAO_UTILIZADO);
			}
			rs.close();
			NativeSql.releaseResources(queAtividadesUsandoRPAInicial);
		}
	}

	private void adicionarErro(ErroProcessoProdutivo erro) {
		// Duplicates are detected with equals, so each error value is stored once through this
		// path.
		if (!erros.contains(erro)) {
			erros.add(erro);
		}

		/**
		 * Ordenando os erros em funcao dos outros implementando o Comparable
		 */
		Collections.sort(erros);
	}

	/**
	 * verifica se atividades vinculadas a R1 requerem mesmas alternativas vinculadas a R2
	 * R1/R2
	 * Atividade C1/CC1/RD1  ==> MP1, MP2, MP3
	 * Atividade C2/CC1/RD1  ==> MP1, MP2, MP3
	 * Atividade C3/CC1/RD1  ==> MP1, MP3
	 * Atividade C1/CC1/RD2  ==> MP3, MP4
	 * Atividade C2/CC1/RD2  ==> MP3, MP4
	 */
	private void validarListaMPAlternativasProcesso() throws Exception {
		// Groups the activity rows by finished product plus raw material, both with their control
		// values, and loads each activity's alternative materials. Within each group, every
		// activity must list the same alternatives as the first one. The first divergence found
		// adds one error and ends the whole method.
		NativeSql queListaMPAtividadesProcesso = null;
		NativeSql queListaMpAltAtividadeProcesso = null;
		try {
			queListaMPAtividadesProcesso = new NativeSql(this.jdbc);
			queListaMPAtividadesProcesso.loadSql(this.getClass(), "ValidadorProcessoProdutivo_queListaMPAtividadesProcesso.sql");
			queListaMPAtividadesProcesso.setNamedParameter("IDPROC", this.idproc);

			queListaMpAltAtividadeProcesso = new NativeSql(this.jdbc);
			queListaMpAltAtividadeProcesso.loadSql(this.getClass(), "ValidadorProcessoProdutivo_queListaMpAltAtividadeProcesso.sql");
			// The alternatives query is executed once per outer row with new parameter values, so
			// statement reuse is enabled on it.
			queListaMpAltAtividadeProcesso.setReuseStatements(true);

			ResultSet rset = queListaMPAtividadesProcesso.executeQuery();
			Map<String, List<Atividade>> map = new HashMap<String, List<Atividade>>();
			while (rset.next()) {
				queListaMpAltAtividadeProcesso.setNamedParameter("IDEFX", rset.getBigDecimal("IDEFX"));
				queListaMpAltAtividadeProcesso.setNamedParameter("CODPRODPA", rset.getBigDecimal("CODPRODPA"));
				queListaMpAltAtividadeProcesso.setNamedParameter("CONTROLEPA", rset.getString("CONTROLEPA"));
				queListaMpAltAtividadeProcesso.setNamedParameter("CODPRODMP", rset.getBigDecimal("CODPRODMP"));
				queListaMpAltAtividadeProcesso.setNamedParameter("CONTROLEMP", rset.getString("CONTROLEMP"));

				// Example: CODPRODPA 10, CONTROLEPA null, CODPRODMP 20 and CONTROLEMP "L1" give
				// the key "10:null:20:L1", because string concatenation writes a null as "null".
				String key = rset.getBigDecimal("CODPRODPA") + ":" + rset.getString("CONTROLEPA") + ":" + rset.getBigDecimal("CODPRODMP") + ":" + rset.getString("CONTROLEMP");

				List<Atividade> materiaPrimaLst = map.get(key);
				if (materiaPrimaLst == null) {
					materiaPrimaLst = new ArrayList<ValidadorProcessoProdutivo.Atividade>();
					map.put(key, materiaPrimaLst);
				}

				Atividade atividade = new Atividade(rset.getBigDecimal("IDEFX"));
				materiaPrimaLst.add(atividade);

				ResultSet rsetListaMpAltAtividadeProcesso = queListaMpAltAtividadeProcesso.executeQuery();
				while (rsetListaMpAltAtividadeProcesso.next()) {
					ProdutoControle produtoControle = new ProdutoControle(rsetListaMpAltAtividadeProcesso.getBigDecimal("CODPRODMPALT"), rsetListaMpAltAtividadeProcesso.getString("CONTROLEMPALT"));
					MpAlternativa mpAlternativa = new MpAlternativa(produtoControle, rsetListaMpAltAtividadeProcesso.getBigDecimal("QTDMISTURA"), rsetListaMpAltAtividadeProcesso.getString("CODVOL"),
							rsetListaMpAltAtividadeProcesso.getBigDecimal("CONJUNTO"));
					atividade.addMpAlternativa(mpAlternativa);
				}
				rsetListaMpAltAtividadeProcesso.close();
			}
			rset.close();

			for (String key : map.keySet()) {
				List<Atividade> atividades = map.get(key);

				Iterator<Atividade> ite = atividades.iterator();
				// A list is created only when its first activity is added, so every group has at
				// least one element and this next() call cannot fail.
				Atividade atividadeReferencia = ite.next();
				Iterator<Atividade> iteAtv = ite;
				while (iteAtv.hasNext()) {
					Atividade atividade = iteAtv.next();
					// A different number of alternatives is divergent on its own. This equal count
					// also lets atividadesDivergentes check in only one direction.
					if (atividadeReferencia.quantidadeMpAlternativas() != atividade.quantidadeMpAlternativas()) {
						this.adicionarErro(ErroProcessoProdutivo.ERRO_CONFIGURACAO_MPS_ALTERNATIVAS_DIVERGENTES);
						// The return leaves the method, not just this group. Both queries are
						// still released in the finally block.
						return;
					}

					if (atividadesDivergentes(atividadeReferencia, atividade)) {
						this.adicionarErro(ErroProcessoProdutivo.ERRO_CONFIGURACAO_MPS_ALTERNATIVAS_DIVERGENTES);
						return;
					}

				}

			}
		} finally {
			NativeSql.releaseResources(queListaMpAltAtividadeProcesso);
			NativeSql.releaseResources(queListaMPAtividadesProcesso);
		}
	}

	/**
	 * Returns true if some alternative of the reference activity is missing from the other
	 * activity, or if the matching entry differs in quantity, set or unit.
	 */
	private boolean atividadesDivergentes(Atividade atividadeReferencia, Atividade atividade) {
		List<MpAlternativa> mps = atividade.getMpsAlternativas();
		for (MpAlternativa mpReferencia : atividadeReferencia.getMpsAlternativas()) {
			// indexOf uses MpAlternativa.equals, which compares only produto, so this finds the
			// first alternative for the same product and control.
			int index = mps.indexOf(mpReferencia);
			if (index < 0)
				return true; // mp nao existe

			MpAlternativa mp = mps.get(index);

			// The quantities are compared with compareTo, so 2.50 and 2.5 count as equal. A null
			// quantity matches only another null.
			if (mpReferencia.qtdmistura == null) {
				if (mp.qtdmistura != null)
					return true;
			} else if (mp.qtdmistura == null || mpReferencia.qtdmistura.compareTo(mp.qtdmistura) != 0) {
				return true;
			}

			if (mpReferencia.conjunto == null) {
				if (mp.conjunto != null)
					return true;
			} else if (mp.conjunto == null || mpReferencia.conjunto.longValue() != mp.conjunto.longValue()) {
				return true;
			}

			if (mpReferencia.codvol == null) {
				if (mp.codvol != null)
					return true;
			} else if (!mpReferencia.codvol.equals(mp.codvol)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One activity of a group together with its alternative raw materials, kept in the order the
	 * query returned them.
	 */
	private static class Atividade {
		BigDecimal idefx;
		List<MpAlternativa> mps;

		Atividade(BigDecimal idefx) {
			this.idefx = idefx;
			this.mps = new ArrayList<ValidadorProcessoProdutivo.MpAlternativa>();
		}

		void addMpAlternativa(MpAlternativa mpAlternativa) {
			mps.add(mpAlternativa);
		}

		int quantidadeMpAlternativas() {
			return mps.size();
		}

		List<MpAlternativa> getMpsAlternativas() {
			return mps;
		}
	}

	/**
	 * One alternative raw material of an activity, with its product and control, mixture quantity,
	 * unit and set number.
	 */
	private static class MpAlternativa {
		ProdutoControle produto;
		BigDecimal qtdmistura;
		String codvol;
		BigDecimal conjunto;

		MpAlternativa(ProdutoControle produto, BigDecimal qtdmistura, String codvol, BigDecimal conjunto) {
			this.produto = produto;
			this.qtdmistura = qtdmistura;
			this.codvol = codvol;
			this.conjunto = conjunto;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codvol == null) ? 0 : codvol.hashCode());
			result = prime * result + ((conjunto == null) ? 0 : conjunto.hashCode());
			result = prime * result + ((produto == null) ? 0 : produto.hashCode());
			result = prime * result + ((qtdmistura == null) ? 0 : qtdmistura.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MpAlternativa other = (MpAlternativa) obj;
			if (produto == null) {
				if (other.produto != null)
					return false;
			} else if (!produto.equals(other.produto))
				return false;
			return true;
		}
	}

	/**
	 * For each by-product row, EXIGEAPONTAMENTO = 'S' requires a positive QTDMISTURA. getDouble
	 * returns 0 for an SQL NULL, so a missing quantity also raises the error.
	 */
	@SuppressWarnings("deprecation")
	private void validarQuantidadeSubProdutos() throws Exception {

		NativeSql queListaSubProdutos = null;
		try {
			queListaSubProdutos = new NativeSql(this.jdbc);
			queListaSubProdutos.loadSql(this.getClass(), "ValidadorProcessoProdutivo_queBuscaInformacaoListaSubProduto.sql");
			queListaSubProdutos.setNamedParameter("IDPROC", this.idproc);

			ResultSet rset = queListaSubProdutos.executeQuery();

			while (rset.next()) {
				if ("S".equals(rset.getString("EXIGEAPONTAMENTO")) && rset.getDouble("QTDMISTURA") <= 0) {
					this.adicionarErro(ErroProcessoProdutivo.ERRO_CONFIGURACAO_LISTA_SUBPRODUTOS);
				}
			}
		} finally {
			NativeSql.releaseResources(queListaSubProdutos);
		}
	}
	
	
	/**
	 * verifica se existe um Evento de Controle de Qualidade sem transição de saída 
	 * para o próximo elemento do diagrama
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void validaElementoEventoCCQSemTransicaoSaida() throws Exception {
		
		// Finds elements of TIPO 3312 in the process that are events and have no TPRTFX transition
		// starting from them. Any such element adds ERRO_EVENTO_CCQ_SEM_SAIDA once.
		NativeSql query = null;
		try {
			query = new NativeSql(this.jdbc);
			
			query.appendSql("SELECT EFX.* ");
			query.appendSql("FROM TPREVT EVT ");
			query.appendSql("INNER JOIN TPREFX EFX ON (EFX.IDEFX = EVT.IDEFX) ");
			query.appendSql("WHERE EFX.TIPO = :TIPO ");
			query.appendSql("AND EFX.IDPROC = :IDPROC ");
			query.appendSql("AND NOT EXISTS ( ");	  
			query.appendSql("	SELECT 1 ");
			query.appendSql("	FROM TPRTFX TFX ");
			query.appendSql("	WHERE TFX.IDEFXORIG = EFX.IDEFX ");
			query.appendSql(")");
			query.setNamedParameter("IDPROC", this.idproc);
			query.setNamedParameter("TIPO", 3312);
			
			ResultSet rset = query.executeQuery();
			
			if (rset.next()) {
				this.adicionarErro(ErroProcessoProdutivo.ERRO_EVENTO_CCQ_SEM_SAIDA);	
			} 
			
			rset.close();
		} finally {
			NativeSql.releaseResources(query);
		}
		
	}
}
