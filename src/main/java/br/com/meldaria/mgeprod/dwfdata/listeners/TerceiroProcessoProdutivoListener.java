/*
 * Validates third-party partner records of a productive process before insert, update and delete.
 * Insert and update default a null IDEFX to zero and run the versioning checks. They also reject a
 * preferred partner when another partner is already preferred for the same process, IDEFX and
 * finished product. Delete runs only the versioning checks, and inserts made while the session is
 * duplicating a process skip everything. The process change timestamp is updated only after a
 * preferred record passes that check.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeprod.model.helper.ProcessoProdutivoHelper;
import br.com.meldaria.mgeprod.model.helper.VersionamentoProcessoProdutivoHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class TerceiroProcessoProdutivoListener extends PersistenceEventAdapter {

	VersionamentoProcessoProdutivoHelper procProdHelper;

	public TerceiroProcessoProdutivoListener() throws Exception {
		super();
		procProdHelper = VersionamentoProcessoProdutivoHelper.getInstance();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.duplicando.processo.produtivo", Boolean.FALSE))
			return;

		DynamicVO vo = (DynamicVO) event.getVo();
		validaAtividade(vo);
		validaVersionamento(event);
		validaTerceiroPreferencial(vo, event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// On update, IDEFX is defaulted only when that field changes. On insert, the defaulting
		// runs before the preferred check, so that query compares against 0 rather than null.
		if (modifingFields.isModifing("IDEFX")) {
			validaAtividade(vo);
		}

		validaVersionamento(event);
		validaTerceiroPreferencial(vo, event.getJdbcWrapper());
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validaVersionamento(event);
	}

	private void validaAtividade(DynamicVO vo) {
		if (vo.asBigDecimal("IDEFX") == null) {
			vo.setProperty("IDEFX", BigDecimal.ZERO);
		}
	}
	
	private void validaVersionamento(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		procProdHelper.validaUltimaVersaoProcesso(vo);
		// Uses the helper's overload that takes an extra boolean, passing false here.
		procProdHelper.validaVersionamentoProdutoPAProcesso(vo,false);
	}

	private void validaTerceiroPreferencial(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

		// Non-preferred records skip both the uniqueness query and the timestamp update at the
		// end.
		if (!vo.asBoolean("PREFERENCIAL")) {
			return;
		}

		NativeSql sqlTercPref = new NativeSql(jdbc);
		sqlTercPref.appendSql("SELECT 1 ");
		sqlTercPref.appendSql("	 FROM TPRTXPP TXPP ");
		sqlTercPref.appendSql(" WHERE TXPP.IDPROC = :IDPROC ");
		sqlTercPref.appendSql("   AND TXPP.IDEFX = :IDEFX ");
		sqlTercPref.appendSql("   AND TXPP.CODPRODPA = :CODPRODPA ");
		// A row matches when a different CODPARCTERC is already flagged 'S' for the same IDPROC,
		// IDEFX and CODPRODPA; a missing flag counts as 'N'. For example, with partner 10
		// preferred, saving partner 20 as preferred fails.
		sqlTercPref.appendSql("   AND nullValue(TXPP.PREFERENCIAL, 'N') = 'S' ");
		sqlTercPref.appendSql("   AND TXPP.CODPARCTERC <> :CODPARCTERC");

		sqlTercPref.setNamedParameter("IDPROC", vo.asBigDecimal("IDPROC"));
		sqlTercPref.setNamedParameter("IDEFX", vo.asBigDecimal("IDEFX"));
		sqlTercPref.setNamedParameter("CODPRODPA", vo.asBigDecimal("CODPRODPA"));
		sqlTercPref.setNamedParameter("CODPARCTERC", vo.asBigDecimal("CODPARCTERC"));

		ResultSet resultTercPref = null;

		try {
			resultTercPref = sqlTercPref.executeQuery();

			if (resultTercPref.next()) {
				throw new Exception("Já existe Parceiro preferencial para o Produto ou Produto por Atividade.");
			}
		} finally {
			if (resultTercPref != null) {
				resultTercPref.close();
			}
			NativeSql.releaseResources(sqlTercPref);
		}
		
		ProcessoProdutivoHelper.getInstance().atualizaDhAlterProcessoProdutivo(vo);
	}
}
