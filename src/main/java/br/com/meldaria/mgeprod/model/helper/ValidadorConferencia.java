/*
 * Decides whether the conference of one activity instance, identified by idiatv, may be concluded.
 * validar reads the activity's settings through the entity facade and picks a check by
 * TIPOCONFERENCIA. For "CI" it requires matching item quantities across recent conferences;
 * otherwise it requires more conferences than the configured recount count. The outcome is stored
 * in flags. conferenciaPodeSerConcluida and both getNecessita getters run validar only if it has
 * not run yet, and otherwise return the stored flags.
 */
package br.com.meldaria.mgeprod.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.utils.ProdutoControle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class ValidadorConferencia {
	private EntityFacade dwfEntityFacade;
	private BigDecimal idiatv;
	/**
	 * Both flags are false until validar runs. Afterwards at most one is true: the one for the
	 * branch whose check failed.
	 */
	private boolean necessitaDeMaisRecontagens = false;
	private boolean necessitaDeMaisConferenciasIguais = false;
	/**
	 * Set to true by the "CI" check and false by the recount check; only read through
	 * validandoTipoConferencia.
	 */
	private boolean validandoConferencia = false;
	private boolean validado = false;
	private boolean podeSerConcluida = false;
	
	public ValidadorConferencia(EntityFacade dwfEntityFacade, BigDecimal idiatv) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.idiatv = idiatv;
	}
	
	/**
	 * Resets the outcome flags and then recomputes them, so repeated calls reflect the current
	 * data. Any TIPOCONFERENCIA other than "CI", including null, takes the recount branch.
	 */
	public boolean validar() throws Exception {
		necessitaDeMaisConferenciasIguais = false;
		necessitaDeMaisRecontagens = false;
		podeSerConcluida = false;
		
		DynamicVO instanciaAtvidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InstanciaAtividade", new Object[] { idiatv });

		BigDecimal qtdRecontagens = instanciaAtvidadeVO.asBigDecimal("Atividade.QTDRECONTAGENS");
		BigDecimal qtdConfIguais = instanciaAtvidadeVO.asBigDecimal("Atividade.QTDCONFIGUAIS");
		String tipoConferencia = instanciaAtvidadeVO.asString("Atividade.TIPOCONFERENCIA");

		validado = true;
		
		if ("CI".equals(tipoConferencia)) {
			podeSerConcluida = validarConferencias(idiatv, qtdConfIguais);
			necessitaDeMaisConferenciasIguais = !podeSerConcluida;
		} else {
			podeSerConcluida = validarRecontagens(idiatv, qtdRecontagens);
			necessitaDeMaisRecontagens = !podeSerConcluida;
		}
		return podeSerConcluida;
	}
	
	/**
	 * Returns the stored result once validar has run, so later changes in the data are not seen.
	 */
	public boolean conferenciaPodeSerConcluida() throws Exception {
		boolean conculirConferencia = podeSerConcluida;

		if (!validado) {
			conculirConferencia = validar();
		}
		
		return conculirConferencia;
	}
	
	/**
	 * Reads the items of this activity's conferences that have a null NUAPO, newest NUCONF first.
	 * The first row fills the reference map. Each later row must match the reference quantity for
	 * its product, compared with compareTo so 5 and 5.00 are equal; otherwise the count drops to
	 * zero and the loop stops. Example with a base of 2: rows (A,5) then (A,5) give count 2 and
	 * true. Rows (A,5) then (B,5) find no reference for B and give false. Fewer rows than the base
	 * also give false.
	 */
	private boolean validarConferencias(BigDecimal idiatv, BigDecimal qtdBaseValidacao) throws Exception {
		NativeSql sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		
		sql.appendSql(" SELECT TPRCOI.NUCONF, CODPROD, CONTROLE, QTDCONF ");
		sql.appendSql(" FROM TPRCOI JOIN TPRCONF ON (TPRCOI.NUCONF = TPRCONF.NUCONF) ");
		sql.appendSql(" WHERE TPRCONF.IDIATV = :IDIATV ");
		sql.appendSql(" AND NUAPO IS NULL ");
		sql.appendSql(" ORDER BY TPRCONF.NUCONF DESC");
		sql.setNamedParameter("IDIATV", idiatv);
		ResultSet rs = sql.executeQuery();
		
		int countItensConferidosRecontados = 0;
		BigDecimal currentNuconf = null;
		BigDecimal nuconfUltimaConferencia = null;
		HashMap<ProdutoControle, BigDecimal> itensConferenciaReferencia = new HashMap<ProdutoControle, BigDecimal>();
		
		while (rs.next()) {
			BigDecimal nuconf = rs.getBigDecimal("NUCONF");

			if (currentNuconf == null) {	
				currentNuconf = nuconf;
				nuconfUltimaConferencia = null;
				itensConferenciaReferencia.clear();
			}
			
			BigDecimal codprod = rs.getBigDecimal("CODPROD");
			String controle = rs.getString("CONTROLE");
			BigDecimal qtdConf = rs.getBigDecimal("QTDCONF");
			ProdutoControle produto = new ProdutoControle(codprod, controle);
			
			if (nuconfUltimaConferencia == null) {
				itensConferenciaReferencia.put(produto, qtdConf);
			} else {
				BigDecimal qtdUltimaConferencia = itensConferenciaReferencia.get(produto);
				
				if ((qtdUltimaConferencia == null) || (qtdUltimaConferencia.compareTo(qtdConf) != 0)) {
					countItensConferidosRecontados = 0;
					break;
				}
			}
			
			nuconfUltimaConferencia = currentNuconf;
			
			countItensConferidosRecontados++;
			
			// Stops as soon as the base is reached, so later rows are never examined.
			if (countItensConferidosRecontados == qtdBaseValidacao.intValue()) {
				break;
			}
		}
		
		rs.close();		
		validandoConferencia = true;
		return countItensConferidosRecontados == qtdBaseValidacao.intValue();
	}
	
	/**
	 * Counts the activity's conferences that have a null NUAPO. Returns true only when that count
	 * exceeds qtdRecontagens. Example: with qtdRecontagens 2, three conferences give true and
	 * exactly two give false. No result row also gives false.
	 */
	private boolean validarRecontagens(BigDecimal idiatv, BigDecimal qtdRecontagens) throws Exception {
		NativeSql sql;
		sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		sql.appendSql("SELECT COUNT(*) AS QTD FROM TPRCONF ");
		sql.appendSql(" WHERE NUAPO IS NULL ");
		sql.appendSql(" AND IDIATV = :IDIATV ");
		sql.setNamedParameter("IDIATV", idiatv);
		ResultSet rs = sql.executeQuery();
		BigDecimal qtdRecontagensRealizadas = null;
		
		if (rs.next()) {
			qtdRecontagensRealizadas = rs.getBigDecimal("QTD");
		}
		
		rs.close();
		validandoConferencia = false;
		
		if (qtdRecontagensRealizadas == null || qtdRecontagensRealizadas.compareTo(qtdRecontagens) <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Runs validar on first use; otherwise returns the flag from the last validation.
	 */
	public boolean getNecessitaMaisRecontagens() throws Exception {
		if (!validado) {
			validar();
		}
		
		return necessitaDeMaisRecontagens;
	}
	
	public boolean getNecessitaMaisConferenciasIguais() throws Exception {
		if (!validado) {
			validar();
		}
		
		return necessitaDeMaisConferenciasIguais;
	}
	
	/**
	 * Does not run validar, so it stays false until a "CI" validation has happened.
	 */
	public boolean validandoTipoConferencia() {
		return validandoConferencia;
	}
}
