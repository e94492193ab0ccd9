/*
 * Splits part of a finished-product lot in a production order into another lot, moving quantity
 * between a wildcard lot and a real lot. The public editarLote stores its arguments in fields,
 * opens a JDBC session and calls the private editarLote. That method validates the request and
 * then runs three steps in order: create or grow the new lot's product row, move recorded
 * quantities and their materials, then move pending repository stock. Finally it shrinks or
 * removes the original lot's row. All private steps read the fields, so an instance must serve one
 * edit at a time.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Helper for a single lot edit; obtain it only through newInstance, since the private constructor
 * leaves the facade unset.
 */
public class EdicaoLoteHelper {
	private EntityFacade dwfEntityFacade;
	/**
	 * Taken from the facade on each public editarLote call and closed in its finally block, so the
	 * private methods may use it only while that call is running.
	 */
	private JdbcWrapper jdbcWrapper;
	/**
	 * Key of the process instance being edited; together with codProdPA and controlePA it is also
	 * the key of the original product row.
	 */
	private BigDecimal idiProc;
	private BigDecimal codProdPA;
	private String controlePA;
	private String codvol;
	/**
	 * Quantity moved into the new lot; it is subtracted from every quantity of the original lot
	 * and added to the new one.
	 */
	private BigDecimal qtdProduzirLoteNovo;
	private String controlePALoteNovo;
	private Timestamp dtFabLoteNovo;
	private Timestamp dtValLoteNovo;

	private static MathContext mathCtx2Round = new MathContext(2, RoundingMode.HALF_UP);

	/**
	 * The helper built here already has the DWF facade set, which every other method relies on.
	 */
	public static EdicaoLoteHelper newInstance() throws Exception {
		EdicaoLoteHelper helper = new EdicaoLoteHelper();
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	private EdicaoLoteHelper() {
	}

	/**
	 * Opens the session before any lookup and always closes it, even when validation throws. The
	 * arguments are copied into fields so the private steps need no parameters.
	 */
	public void editarLote(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, String codvol,
						   String controlePALoteNovo, BigDecimal qtdProduzirLoteNovo, Timestamp dtFabLoteNovo, Timestamp dtValLoteNovo) throws Exception {
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			this.idiProc 		  = idiProc;
			this.codProdPA 		  = codProdPA;
			this.controlePA 	  = controlePA;
			// Null becomes an empty string because codvol is only used as a message argument.
			this.codvol 		  = StringUtils.getNullAsEmpty(codvol);
			this.qtdProduzirLoteNovo = qtdProduzirLoteNovo;
			this.controlePALoteNovo  = controlePALoteNovo;
			this.dtFabLoteNovo = dtFabLoteNovo;
			this.dtValLoteNovo = dtValLoteNovo;

			editarLote();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void editarLote() throws Exception {
		// The order header must exist and supplies both the status check and the linked productive
		// process.
		DynamicVO cabecalhoInstanciaProcessoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", new Object[] { idiProc });
		// The status is accepted only when it is non-empty and occurs inside the literal "R-A", so
		// "R" and "A" pass, and so does any other substring of it.
		if (StringUtils.isEmpty(cabecalhoInstanciaProcessoVO.asString("STATUSPROC")) || "R-A".indexOf(cabecalhoInstanciaProcessoVO.asString("STATUSPROC")) == -1) {
			throw new Exception(I18nServerSideBundle.getString("msgErroStatusOP", EdicaoLoteHelper.class));
		}
		// Finding the original row by its full key fails with the finder's exception when the lot
		// does not exist. The entity is kept so its quantity can be updated or the row removed at
		// the end.
		PersistentLocalEntity produtoAcabadoProduzirEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir", new Object[] { idiProc, codProdPA, controlePA });
		DynamicVO produtoAcabadoProduzirVO = (DynamicVO) produtoAcabadoProduzirEntity.getValueObject();
		DynamicVO processoProdutivoVO = cabecalhoInstanciaProcessoVO.asDymamicVO("ProcessoProdutivo");
		
		// Lot editing needs the process to use lot type "MN" and a non-empty wildcard lot code;
		// without both there is no wildcard lot to move quantity to or from.
		boolean processoProdutivoUsaLoteCuringa = "MN".equals(processoProdutivoVO.asString("TIPONROLOTE")) && StringUtils.isNotEmpty(processoProdutivoVO.asString("LOTECURINGA"));
		if (!processoProdutivoUsaLoteCuringa) {
			throw new Exception(I18nServerSideBundle.getString("msgErroProcessoProdutivoNaoUsaLoteCuringa", EdicaoLoteHelper.class));
		}
		
		if (StringUtils.isEmpty(controlePALoteNovo)) {
			throw new Exception(I18nServerSideBundle.getString("msgErroNroLoteInvalido", EdicaoLoteHelper.class));
		}
		
		// The new lot may not equal the original lot, whether that lot is read as NROLOTE or as
		// CONTROLEPA.
		if (controlePALoteNovo.equals(produtoAcabadoProduzirVO.asString("NROLOTE")) || controlePALoteNovo.equals(produtoAcabadoProduzirVO.asString("CONTROLEPA"))) {
			throw new Exception(I18nServerSideBundle.getString("msgErroLoteJaExistente", EdicaoLoteHelper.class));
		}

		BigDecimal qtdProduzir 	  = produtoAcabadoProduzirVO.asBigDecimal("QTDPRODUZIR");
		// The new quantity must lie in (0, QTDPRODUZIR]; both ends are compared as doubles.
		if(qtdProduzirLoteNovo.doubleValue() > qtdProduzir.doubleValue()){
			throw new Exception(I18nServerSideBundle.getString("msgErroQtdNovoLoteMenor", EdicaoLoteHelper.class));
		}
		if(qtdProduzirLoteNovo.doubleValue() <= 0){
			throw new Exception(I18nServerSideBundle.getString("msgErroQtdMaiorZero", EdicaoLoteHelper.class));
		}

		// Remaining quantity of the original lot; zero means the whole lot moves. For example, 100
		// to produce with 30 moved leaves 70.
		BigDecimal novoQtdProduzir = qtdProduzir.subtract(qtdProduzirLoteNovo);

		// Picks the mode. If the original lot is the wildcard, quantity goes to a new real lot.
		// Otherwise the new lot must be the wildcard, which is checked next.
		boolean loteCuringaParaLoteReal = controlePA.equals(processoProdutivoVO.asString("LOTECURINGA"));
		if (loteCuringaParaLoteReal) {
			try {
				// A successful find means the target real lot already exists, so the error is
				// thrown. That error is not a FinderException, so it escapes the catch. Only an
				// absent row lets the edit go on.
				dwfEntityFacade.findEntityByPrimaryKey("ProdutoAcabadoAProduzir", new Object[] { idiProc, codProdPA, controlePALoteNovo });
				throw new Exception(I18nServerSideBundle.getString("msgErroLoteJaExistente", EdicaoLoteHelper.class));
			} catch (FinderException fe) {
			}
		} else if (!controlePALoteNovo.equals(processoProdutivoVO.asString("LOTECURINGA"))) {
			// Moving from one real lot to another real lot is rejected; a real lot can only give
			// quantity back to the wildcard lot.
			throw new Exception(I18nServerSideBundle.getString("msgErroLoteCuringaNaoExistente", EdicaoLoteHelper.class, null, new Object[] { controlePALoteNovo }));
		} else {
			// Real-to-wildcard mode only: the total already moved for the original lot comes from
			// an external SQL file. A missing row or a null TOTAL counts as zero.
			NativeSql queTotalMovimentadoPA = new NativeSql(jdbcWrapper);
			queTotalMovimentadoPA.loadSql(this.getClass(), "EdicaoLoteHelper_queBuscaTotalMovimentadoPA.sql");
			queTotalMovimentadoPA.setNamedParameter("IDIPROC", idiProc);
			queTotalMovimentadoPA.setNamedParameter("CODPROD", codProdPA);
			queTotalMovimentadoPA.setNamedParameter("CONTROLE", controlePA);

			try {
				ResultSet rset = queTotalMovimentadoPA.executeQuery();

				BigDecimal totalMovimentadoPA = BigDecimal.ZERO;
				if (rset.next()) {
					totalMovimentadoPA = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTAL"));
				}
				rset.close();

				// Only the part not yet moved can go back. For example, QTDPRODUZIR 100 with 60
				// moved leaves 40, so moving 50 throws.
				BigDecimal qtdDisponivel = produtoAcabadoProduzirVO.asBigDecimal("QTDPRODUZIR").subtract(totalMovimentadoPA);
				if (qtdDisponivel.doubleValue() < qtdProduzirLoteNovo.doubleValue()) {
					throw new Exception(I18nServerSideBundle.getString("msgErroQtdLiberadaLoteRealNotaProducao", EdicaoLoteHelper.class, null, new Object[] {
						totalMovimentadoPA.doubleValue(),
						codvol,
						controlePA,
						qtdDisponivel.doubleValue(),
						codvol }));
				}
			} finally {
				NativeSql.releaseResources(queTotalMovimentadoPA);
			}
		}

		// Criar ou alterar produto final do lote novo
		incluirAlterarProdutoPANovoLote(loteCuringaParaLoteReal);
		
		// The last edit holds only in wildcard-to-real mode when nothing is left in the wildcard
		// lot. The later steps then cap each new-lot share at the original amount, so rounding
		// cannot create quantity. The new lot's product row is created first, so its date checks
		// can stop the edit before any recorded quantity or stock is changed.
		boolean ultimaEdicaoLote = loteCuringaParaLoteReal && novoQtdProduzir.doubleValue() == 0;
		// Reprocessar apontamentos recalculando itens do lote novo.
		reprocessarApontamentos(ultimaEdicaoLote, loteCuringaParaLoteReal);
		
		// Estoque no repositório
		processarMovimentacaoRepositorio(ultimaEdicaoLote, loteCuringaParaLoteReal);

		// The original row keeps the remainder, or it is deleted once the whole quantity has
		// moved.
		if(novoQtdProduzir.doubleValue() > 0) {
			produtoAcabadoProduzirVO.setProperty("QTDPRODUZIR", novoQtdProduzir);
			produtoAcabadoProduzirEntity.setValueObject((EntityVO) produtoAcabadoProduzirVO);
		} else {
			produtoAcabadoProduzirEntity.remove();
		}
	}

	/**
	 * For each activity total, splits every product record of the original lot in proportion. One
	 * share stays with the original lot and the other goes to the new lot, and each material
	 * record under it is split the same way.
	 */
	private void reprocessarApontamentos(boolean ultimaEdicaoLote, boolean loteCuringaParaLoteReal) throws Exception {
		NativeSql queTotaisApontadosAtividades = null;
		NativeSql queApontamentosPA = null;
		NativeSql queApontamentoPALoteNovo = null;
		
		// The session flag is raised for the duration of the updates and cleared in finally, even
		// on failure.
		JapeSession.putProperty("substituicao.produto.pa", Boolean.TRUE);

		try {
			// Yields one row per activity (IDEFX) with the total recorded for the original lot.
			// That total is the denominator of the proportional split.
			queTotaisApontadosAtividades = new NativeSql(jdbcWrapper, getClass(), "EdicaoLoteHelper_queTotaisApontadosAtividades.sql");
			queTotaisApontadosAtividades.setNamedParameter("IDIPROC", idiProc);
			queTotaisApontadosAtividades.setNamedParameter("CODPRODPA", codProdPA);
			queTotaisApontadosAtividades.setNamedParameter("CONTROLEPA", controlePA);

			// Reused statement, run again for each activity with only IDEFX changed.
			queApontamentosPA = new NativeSql(jdbcWrapper, getClass(), "EdicaoLoteHelper_queApontamentoPAs.sql");
			queApontamentosPA.setReuseStatements(true);
			queApontamentosPA.setNamedParameter("IDIPROC", idiProc);
			queApontamentosPA.setNamedParameter("CODPRODPA", codProdPA);
			queApontamentosPA.setNamedParameter("CONTROLEPA", controlePA);
			
			// Looks for a record of the new lot under the same NUAPO, so real-to-wildcard mode can
			// add to it instead of duplicating it.
			queApontamentoPALoteNovo = new NativeSql(jdbcWrapper);
			queApontamentoPALoteNovo.appendSql("SELECT APA.NUAPO, APA.SEQAPA");
			queApontamentoPALoteNovo.appendSql(" FROM TPRAPA APA");
			queApontamentoPALoteNovo.appendSql(" WHERE APA.NUAPO = :NUAPO");
			queApontamentoPALoteNovo.appendSql(" AND APA.CODPRODPA = :CODPRODPA");
			queApontamentoPALoteNovo.appendSql(" AND APA.CONTROLEPA = :CONTROLEPA");
			queApontamentoPALoteNovo.setReuseStatements(true);

			ResultSet rsetTotaisApontadosAtividades = queTotaisApontadosAtividades.executeQuery();

			FinderWrapper finderMPs = new FinderWrapper("ApontamentoMateriais", "this.NUAPO = ? AND this.SEQAPA = ?");
			finderMPs.setMaxResults(-1);

			// Decimal places of the product, used to round both shares of each record.
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProdPA });
			int decQtdProdutoPA = produtoVO.asInt("DECQTD");

			while (rsetTotaisApontadosAtividades.next()) {
				BigDecimal idEfx = rsetTotaisApontadosAtividades.getBigDecimal("IDEFX");
				BigDecimal totalApontado = rsetTotaisApontadosAtividades.getBigDecimal("TOTAL_APONTADO");

				// Total left for the original lot in this activity, floored at zero. For example,
				// 100 recorded with 30 moved gives 70.
				BigDecimal novoQtdProduzir = totalApontado.subtract(qtdProduzirLoteNovo);
				novoQtdProduzir = novoQtdProduzir.doubleValue() > 0 ? novoQtdProduzir : BigDecimal.ZERO;

				queApontamentosPA.setNamedParameter("IDEFX", idEfx);
				ResultSet rsetApontamentosPA = queApontamentosPA.executeQuery();

				while (rsetApontamentosPA.next()) {
					PersistentLocalEntity apontamentoPAEntity = dwfEntityFacade.findEntityByPrimaryKey("ApontamentoPA",
							new Object[] { rsetApontamentosPA.getBigDecimal("NUAPO"), rsetApontamentosPA.getBigDecimal("SEQAPA") });
					DynamicVO apontamentoPAVO = (DynamicVO) apontamentoPAEntity.getValueObject();
					BigDecimal qtdApontadaPAAntiga = apontamentoPAVO.asBigDecimal("QTDAPONTADA");

					// Share of this record in the activity total; a zero total makes
					// BigDecimal.divide throw ArithmeticException. For example, 40 of 100 gives
					// 0.4.
					BigDecimal indiceApontamento = qtdApontadaPAAntiga.divide(totalApontado, BigDecimalUtil.MATH_CTX);

					// Original lot keeps its share of the reduced total: 70 × 0.4 = 28, rounded to
					// the product's decimals.
					BigDecimal qtdApontadaPANova = novoQtdProduzir.multiply(indiceApontamento, BigDecimalUtil.MATH_CTX);
					qtdApontadaPANova = BigDecimalUtil.getRounded(qtdApontadaPANova, decQtdProdutoPA); 
						
					// New lot gets the same share of the moved quantity: 30 × 0.4 = 12, so 28 + 12
					// equals the original 40 before rounding.
					BigDecimal qtdProduzirLoteNovoCalculado = qtdProduzirLoteNovo.multiply(indiceApontamento, BigDecimalUtil.MATH_CTX);
					if (ultimaEdicaoLote && qtdProduzirLoteNovoCalculado.doubleValue() > qtdApontadaPAAntiga.doubleValue()) {
						qtdProduzirLoteNovoCalculado = qtdApontadaPAAntiga;
					}
					qtdProduzirLoteNovoCalculado = BigDecimalUtil.getRounded(qtdProduzirLoteNovoCalculado, decQtdProdutoPA);

					// A record whose share is zero is not updated here; it is removed after its
					// materials are handled.
					if (qtdApontadaPANova.doubleValue() > 0) {
						apontamentoPAVO.setProperty("QTDAPONTADA", qtdApontadaPANova);
						apontamentoPAEntity.setValueObject((EntityVO) apontamentoPAVO);
					}
					
					DynamicVO apontamentoPALoteNovoVO = null;
					// Wildcard-to-real mode always clones a new record. Otherwise an existing
					// wildcard record under the same NUAPO is increased, or a new one is cloned
					// when none exists.
					if (loteCuringaParaLoteReal) {
						apontamentoPALoteNovoVO = criarApontamentoPALoteNovo(apontamentoPAVO, qtdProduzirLoteNovoCalculado);
					} else {
						queApontamentoPALoteNovo.setNamedParameter("NUAPO", rsetApontamentosPA.getBigDecimal("NUAPO"));
						queApontamentoPALoteNovo.setNamedParameter("CODPRODPA", codProdPA);
						queApontamentoPALoteNovo.setNamedParameter("CONTROLEPA", controlePALoteNovo);
						
						ResultSet rsetApontamentoPALoteNovo = queApontamentoPALoteNovo.executeQuery();
						if (rsetApontamentoPALoteNovo.next()) {
							PersistentLocalEntity apontamentoPALoteNovoEntity = dwfEntityFacade.findEntityByPrimaryKey("ApontamentoPA",
									new Object[] { rsetApontamentoPALoteNovo.getBigDecimal("NUAPO"), rsetApontamentoPALoteNovo.getBigDecimal("SEQAPA") });
							
							apontamentoPALoteNovoVO = (DynamicVO) apontamentoPALoteNovoEntity.getValueObject();
							apontamentoPALoteNovoVO.setProperty("QTDAPONTADA", apontamentoPALoteNovoVO.asBigDecimal("QTDAPONTADA").add(qtdProduzirLoteNovoCalculado));
							
							apontamentoPALoteNovoEntity.setValueObject((EntityVO) apontamentoPALoteNovoVO);
						} else {
							apontamentoPALoteNovoVO = criarApontamentoPALoteNovo(apontamentoPAVO, qtdProduzirLoteNovoCalculado);
						}
						
						rsetApontamentoPALoteNovo.close();
					}

					// Materials are loaded by the original record's key. The new lot's record was
					// resolved just above, so it is ready for the copies to point at.
					finderMPs.setFinderArguments(new Object[] { rsetApontamentosPA.getBigDecimal("NUAPO"), rsetApontamentosPA.getBigDecimal("SEQAPA") });
					Collection<PersistentLocalEntity> mpsApontadas = dwfEntityFacade.findByDynamicFinder(finderMPs);
					for (PersistentLocalEntity mpApontaEntity : mpsApontadas) {
						DynamicVO mpApontadaVO = (DynamicVO) mpApontaEntity.getValueObject();

						BigDecimal qtdMP = mpApontadaVO.asBigDecimal("QTD");
						// Scales each material by the new and old product quantities. For example,
						// 8 of material with 40 becoming 28 gives 5.6, and the remaining 2.4 goes
						// to the new lot.
						BigDecimal novaQtdMP = qtdMP.divide(qtdApontadaPAAntiga, BigDecimalUtil.MATH_CTX).multiply(qtdApontadaPANova, BigDecimalUtil.MATH_CTX);

						BigDecimal qtdMPNovoLote = qtdMP.subtract(novaQtdMP);
						if (ultimaEdicaoLote && qtdMPNovoLote.doubleValue() > qtdMP.doubleValue()) {
							qtdMPNovoLote = qtdMP;
						}
						
						// Altera a qtd apontada para o novo valor referente ao lote original
						if (novaQtdMP.doubleValue() > 0) {
							mpApontadaVO.setProperty("QTD", novaQtdMP);
							mpApontaEntity.setValueObject((EntityVO) mpApontadaVO);
						}

						// Criar ou alterar apontamento MP para o novo lote
						if (loteCuringaParaLoteReal) {
							criarApontamentoMPLoteNovo(apontamentoPALoteNovoVO, mpApontadaVO, qtdMPNovoLote);
						} else {
							try {
								// Real-to-wildcard mode adds to an existing material row of the
								// new record, keyed by its NUAPO, SEQAPA, CODPRODMP and
								// CONTROLEMP. A FinderException means none exists yet, so a copy
								// is created.
								PersistentLocalEntity apontamentoMPNovoLoteEntity = dwfEntityFacade.findEntityByPrimaryKey("ApontamentoMateriais",
										new Object[] {
											apontamentoPALoteNovoVO.asBigDecimal("NUAPO"),
											apontamentoPALoteNovoVO.asBigDecimal("SEQAPA"),
											mpApontadaVO.asBigDecimal("CODPRODMP"),
											mpApontadaVO.asString("CONTROLEMP") });
								
								DynamicVO apontamentoMPLoteNovoVO = (DynamicVO) apontamentoMPNovoLoteEntity.getValueObject();
								apontamentoMPLoteNovoVO.setProperty("QTD", apontamentoMPLoteNovoVO.asBigDecimal("QTD").add(qtdMPNovoLote));
								
								apontamentoMPNovoLoteEntity.setValueObject((EntityVO) apontamentoMPLoteNovoVO);
							} catch (FinderException fe) {
								criarApontamentoMPLoteNovo(apontamentoPALoteNovoVO, mpApontadaVO, qtdMPNovoLote);
							}
						}
						
						// Remove o apontamento MP original do lote original
						if (novaQtdMP.doubleValue() <= 0) {
							// The original material row is deleted only after its new-lot share is
							// written, so the share is still recorded.
							mpApontaEntity.remove();
						}
					}

					// Remove o apontamento PA original do lote original
					if (qtdApontadaPANova.doubleValue() <= 0) {	
						// The original record goes after all its material rows are handled, since
						// they are found by its NUAPO and SEQAPA.
						apontamentoPAEntity.remove();
					}
				}
				
				JdbcUtils.closeResultSet(rsetApontamentosPA);
			}
			JdbcUtils.closeResultSet(rsetTotaisApontadosAtividades);
		} finally {
			// Statements are released here whether the loops finish or throw.
			JapeSession.putProperty("substituicao.produto.pa", Boolean.FALSE);

			NativeSql.releaseResources(queTotaisApontadosAtividades);
			NativeSql.releaseResources(queApontamentosPA);
			NativeSql.releaseResources(queApontamentoPALoteNovo);
		}
	}

	/**
	 * Repository stock is rewritten, not updated. Pending (STATUSEXEC 'N') movements of the
	 * original lot are read, all deleted, then re-created with the moved quantity subtracted.
	 * New-lot movements are built from them under freshly numbered IDMER groups.
	 */
	private void processarMovimentacaoRepositorio(boolean ultimaEdicaoLote, boolean loteCuringaParaLoteReal) throws Exception {
		MovimentoRepositorio movimentoRepositorioHelper = new MovimentoRepositorio(idiProc, null, jdbcWrapper);
		
		// Itens para processar a atualização
		FinderWrapper finderMovimentacoesRepositorio = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.STATUSEXEC = 'N'");
		finderMovimentacoesRepositorio.setFinderArguments(new Object[] { idiProc, codProdPA, controlePA });
		finderMovimentacoesRepositorio.setOrderBy("this.IDMER, this.SEQMER");
		// Read before the delete below, since these value objects are the only copy used to
		// re-create the rows.
		Collection<DynamicVO> movimentosRepositorioVO = dwfEntityFacade.findByDynamicFinderAsVO(finderMovimentacoesRepositorio);
		
		// Removendo o estoque dos itens pendentes
		FinderWrapper removeCriteriaEstoqueRepositorio = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.STATUSEXEC = 'N'");
		removeCriteriaEstoqueRepositorio.setFinderArguments(new Object[] { idiProc, codProdPA, controlePA });
		removeCriteriaEstoqueRepositorio.setMaxResults(-1);
		dwfEntityFacade.removeByCriteria(removeCriteriaEstoqueRepositorio);
		
		// Incluindo valores referente aos itens para o LOTE ORIGINAL
		Map<BigDecimal, BigDecimal> idMerMap = new HashMap<BigDecimal, BigDecimal>();
		for (DynamicVO movimentoRepositorioVO : movimentosRepositorioVO) {
			BigDecimal qtdMerAntiga = movimentoRepositorioVO.asBigDecimal("QTD");
			BigDecimal qtdMerNova = qtdMerAntiga.subtract(qtdProduzirLoteNovo);
			
			// A movement is re-created only while a positive quantity remains; one that drops to
			// zero or below stays deleted.
			if (qtdMerNova.doubleValue() > 0) {
				movimentoRepositorioVO.setProperty("QTD", qtdMerNova);
				dwfEntityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimentoRepositorioVO);
			}

			BigDecimal idMer = idMerMap.get(movimentoRepositorioVO.asBigDecimal("IDMER"));
			if (idMer == null) {
				idMer = movimentoRepositorioHelper.getNextIDMer(movimentoRepositorioVO);
				idMerMap.put(movimentoRepositorioVO.asBigDecimal("IDMER"), idMer);
			}
			
			if (loteCuringaParaLoteReal) {
				BigDecimal qtdProduzirLoteNovoCalculado = qtdProduzirLoteNovo;
				// On the last edit the new-lot movement takes at most what the original movement
				// held.
				if (ultimaEdicaoLote && qtdProduzirLoteNovo.doubleValue() > qtdMerAntiga.doubleValue()) {
					qtdProduzirLoteNovoCalculado = qtdMerAntiga;
				}
				
				criarMovimentoRepositorioLoteNovo(movimentoRepositorioVO, idMer, qtdProduzirLoteNovoCalculado);
			}
		}
		
		// Lote novo é o lote coringa: copia ou acumula o estoque do lote novo
		if (!loteCuringaParaLoteReal) {
			// Real-to-wildcard mode: the wildcard lot's own pending movements decide between
			// copying and accumulating.
			FinderWrapper finderMovimentacoesRepositorioLoteNovo = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.STATUSEXEC = 'N'");
			finderMovimentacoesRepositorioLoteNovo.setFinderArguments(new Object[] { idiProc, codProdPA, controlePALoteNovo });
			finderMovimentacoesRepositorioLoteNovo.setOrderBy("this.IDMER, this.SEQMER");
			Collection<DynamicVO> movimentosRepositorioVOLoteNovo = dwfEntityFacade.findByDynamicFinderAsVO(finderMovimentacoesRepositorioLoteNovo);
			if (movimentosRepositorioVOLoteNovo.isEmpty()) {
				// Copiar estoque do item origem com a quantidade do lote novo
				idMerMap.clear();
				for (DynamicVO movimentoRepositorioVO : movimentosRepositorioVO) {
					BigDecimal idMer = idMerMap.get(movimentoRepositorioVO.asBigDecimal("IDMER"));
					if (idMer == null) {
						idMer = movimentoRepositorioHelper.getNextIDMer(movimentoRepositorioVO);
						idMerMap.put(movimentoRepositorioVO.asBigDecimal("IDMER"), idMer);
					}

					criarMovimentoRepositorioLoteNovo(movimentoRepositorioVO, idMer, qtdProduzirLoteNovo);
				}
			} else {
				// Limpando o estoque anterior do LOTE NOVO
				FinderWrapper removeCriteriaEstoqueRepositorioLoteNovo = new FinderWrapper("MovimentacaoRepositorioPA", "this.IDIPROC = ? and this.CODPRODPA = ? and this.CONTROLEPA = ? and this.STATUSEXEC = 'N'");
				removeCriteriaEstoqueRepositorioLoteNovo.setFinderArguments(new Object[] { idiProc, codProdPA, controlePALoteNovo });
				removeCriteriaEstoqueRepositorioLoteNovo.setMaxResults(-1);
				dwfEntityFacade.removeByCriteria(removeCriteriaEstoqueRepositorioLoteNovo);
				
				// Acrescentando a quantidade do lote novo
				for (DynamicVO movimentoRepositorioVO : movimentosRepositorioVOLoteNovo) {
					BigDecimal qtdMerAntiga = movimentoRepositorioVO.asBigDecimal("QTD");
					BigDecimal qtdMerNova = qtdMerAntiga.add(qtdProduzirLoteNovo);
					
					movimentoRepositorioVO.setProperty("QTD", qtdMerNova);
					dwfEntityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimentoRepositorioVO);
				}
			}
		}
	}

	/**
	 * Clones a pending movement into the new lot under the given group id. SEQMER is cleared, the
	 * quantity is replaced and the time is set to the current moment.
	 */
	private void criarMovimentoRepositorioLoteNovo(DynamicVO movimentoRepositorioVO, BigDecimal idMer, BigDecimal qtdProduzirLoteNovo) throws Exception {
		DynamicVO movimentoRepositorioLoteNovoVO = movimentoRepositorioVO.buildClone();
		movimentoRepositorioLoteNovoVO.clearReferences();

		movimentoRepositorioLoteNovoVO.setProperty("IDMER", idMer);
		movimentoRepositorioLoteNovoVO.setProperty("SEQMER", null);
		movimentoRepositorioLoteNovoVO.setProperty("CODPRODPA", codProdPA);
		movimentoRepositorioLoteNovoVO.setProperty("CONTROLEPA", controlePALoteNovo);
		movimentoRepositorioLoteNovoVO.setProperty("QTD", qtdProduzirLoteNovo);
		movimentoRepositorioLoteNovoVO.setProperty("DHMOV", TimeUtils.getNow());

		dwfEntityFacade.createEntity("MovimentacaoRepositorioPA", (EntityVO) movimentoRepositorioLoteNovoVO);
	}
	
	/**
	 * Wildcard-to-real mode always creates a new product row. Otherwise it adds the quantity to
	 * the first row whose NROLOTE is the wildcard lot, or creates one when there is none.
	 */
	private void incluirAlterarProdutoPANovoLote(boolean loteCuringaParaLoteReal) throws Exception {
		if (loteCuringaParaLoteReal) {
			criarProdutoPANovoLote();
		} else {
			FinderWrapper finder = new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ? and this.CODPRODPA = ? and this.NROLOTE = ?");
			finder.setFinderArguments(new Object[] { idiProc, codProdPA, controlePALoteNovo });
			
			Collection<PersistentLocalEntity> produtoAcabadoLoteCuringaLst = dwfEntityFacade.findByDynamicFinder(finder);
			if (produtoAcabadoLoteCuringaLst.isEmpty()) {
				criarProdutoPANovoLote();
			} else {
				PersistentLocalEntity produtoAcabadoLoteCuringaEntity = produtoAcabadoLoteCuringaLst.iterator().next();
				DynamicVO produtoAcabadoLoteCoringaVO = (DynamicVO) produtoAcabadoLoteCuringaEntity.getValueObject();
				produtoAcabadoLoteCoringaVO.setProperty("QTDPRODUZIR", produtoAcabadoLoteCoringaVO.asBigDecimal("QTDPRODUZIR").add(qtdProduzirLoteNovo));

				produtoAcabadoLoteCuringaEntity.setValueObject((EntityVO) produtoAcabadoLoteCoringaVO);
			}
		}
	}
	
	/**
	 * Clones a product record into the new lot with the given quantity and QTDFAT reset to zero.
	 * The returned value object gives the material copies their NUAPO and SEQAPA.
	 */
	private DynamicVO criarApontamentoPALoteNovo(DynamicVO apontamentoPAVO, BigDecimal qtdApontadaPANova) throws Exception {
		DynamicVO apontamentoPALoteNovoVO = apontamentoPAVO.buildClone();
		apontamentoPALoteNovoVO.clearReferences();

		apontamentoPALoteNovoVO.setProperty("SEQAPA", null);
		apontamentoPALoteNovoVO.setProperty("CODPRODPA", apontamentoPAVO.asBigDecimal("CODPRODPA"));
		apontamentoPALoteNovoVO.setProperty("CONTROLEPA", controlePALoteNovo);
		apontamentoPALoteNovoVO.setProperty("QTDAPONTADA", qtdApontadaPANova);
		apontamentoPALoteNovoVO.setProperty("QTDFAT", BigDecimal.ZERO);

		dwfEntityFacade.createEntity("ApontamentoPA", (EntityVO) apontamentoPALoteNovoVO);
		
		return apontamentoPALoteNovoVO;
	}

	/**
	 * Builds the new lot's product row and checks dates by the product's flags. Each flagged date
	 * is required, a set fabrication date may not be after the validity date, and a date is stored
	 * only when its flag is set.
	 */
	private void criarProdutoPANovoLote() throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProdPA });

		DynamicVO produtoAcabadoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProdutoAcabadoAProduzir");
		produtoAcabadoVO.setProperty("IDIPROC", 	idiProc);
		produtoAcabadoVO.setProperty("CODPRODPA", 	codProdPA);
		produtoAcabadoVO.setProperty("CONTROLEPA", 	controlePALoteNovo);
		produtoAcabadoVO.setProperty("QTDPRODUZIR", qtdProduzirLoteNovo);
		produtoAcabadoVO.setProperty("NROLOTE", 	controlePALoteNovo);
		produtoAcabadoVO.setProperty("CONCLUIDO", 	"N");
		
		if (produtoVO.asBoolean("USALOTEDTFAB") && dtFabLoteNovo == null) {
			throw new Exception(I18nServerSideBundle.getString("msgErroInformarDtFab", EdicaoLoteHelper.class));
		}
		if (produtoVO.asBoolean("USALOTEDTVAL") && dtValLoteNovo == null) {
			throw new Exception(I18nServerSideBundle.getString("msgErroInformarDtVal", EdicaoLoteHelper.class));
		}
		
		// Compared only when both flags are set and both dates are present; a product using just
		// one of the dates skips this check.
		boolean validarDtFabMaiorDtVal = produtoVO.asBoolean("USALOTEDTFAB") && dtFabLoteNovo != null && 
			produtoVO.asBoolean("USALOTEDTVAL") && dtValLoteNovo != null;
		
		if (validarDtFabMaiorDtVal && dtFabLoteNovo.after(dtValLoteNovo)) {
			throw new Exception(I18nServerSideBundle.getString("msgErroDtFabMaiorDtVal", EdicaoLoteHelper.class));
		}
		
		if (produtoVO.asBoolean("USALOTEDTFAB")) {
			produtoAcabadoVO.setProperty("DTFAB", dtFabLoteNovo);
		}
		if (produtoVO.asBoolean("USALOTEDTVAL")) {
			produtoAcabadoVO.setProperty("DTVAL", dtValLoteNovo);
		}

		dwfEntityFacade.createEntity("ProdutoAcabadoAProduzir", (EntityVO) produtoAcabadoVO);
	}
	
	/**
	 * Clones a material record under the new lot's product record with quantity sobraMP; all other
	 * material fields come from the original row.
	 */
	private void criarApontamentoMPLoteNovo(DynamicVO apontamentoPALoteNovoVO, DynamicVO mpApontadaVO, BigDecimal sobraMP) throws Exception {
		DynamicVO apontamentoMPLoteNovoVO = mpApontadaVO.buildClone();
		apontamentoMPLoteNovoVO.clearReferences();

		apontamentoMPLoteNovoVO.setProperty("NUAPO", apontamentoPALoteNovoVO.asBigDecimal("NUAPO"));
		apontamentoMPLoteNovoVO.setProperty("SEQAPA", apontamentoPALoteNovoVO.asBigDecimal("SEQAPA"));
		apontamentoMPLoteNovoVO.setProperty("QTD", sobraMP);

		dwfEntityFacade.createEntity("ApontamentoMateriais", (EntityVO) apontamentoMPLoteNovoVO);
	}
}
