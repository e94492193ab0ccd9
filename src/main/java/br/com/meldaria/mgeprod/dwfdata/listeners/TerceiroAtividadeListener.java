/*
 * Before a third-party activity record is updated, checks that no document header in TGFCAB
 * already ties the previous partner to the same IDIPROC. It then copies the new partner to the
 * matching activity instances. When IDEFX is zero, it also clears the partner on TPRIPROC and
 * updates every activity instance of that IDIPROC that is still open. Otherwise it updates only
 * the instances with that IDEFX. All SQL uses the event's JDBC wrapper, which is closed in the
 * finally block.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class TerceiroAtividadeListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Old values drive both the validation and the search, so the document check concerns the
		// partner being replaced.
		DynamicVO terceiroAtvVO = (DynamicVO) event.getOldVO();
		
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = event.getJdbcWrapper();
			
			validaTerceiroParceiro(terceiroAtvVO, jdbcWrapper);
			// A missing IDEFX reads as 0 and clears CODPARCTERC on the production instance row.
			if (terceiroAtvVO.asBigDecimalOrZero("IDEFX").longValue() == 0L) {
				NativeSql updTerceiroIprod = new NativeSql(jdbcWrapper);

				updTerceiroIprod.appendSql("UPDATE TPRIPROC SET CODPARCTERC = NULL WHERE IDIPROC = :IDIPROC");
				updTerceiroIprod.setNamedParameter("IDIPROC", terceiroAtvVO.asBigDecimalOrZero("IDIPROC"));

				updTerceiroIprod.executeUpdate();
			}



			Collection<BigDecimal> params = new ArrayList<>();
			StringBuffer strWhere = new StringBuffer();

			// IDEFX 0 selects this IDIPROC's activities without DHFINAL, while IDEFX 12 selects
			// those with IDEFX 12. The positional placeholders follow the order in which params
			// are added.
			if (terceiroAtvVO.asBigDecimalOrZero("IDEFX").longValue() == 0L) {
				strWhere.append("this.IDIPROC = ? AND this.DHFINAL IS NULL");

				params.add(terceiroAtvVO.asBigDecimalOrZero("IDIPROC"));
			} else {
				strWhere.append("this.IDIPROC = ? AND this.IDEFX = ?");

				params.add(terceiroAtvVO.asBigDecimalOrZero("IDIPROC"));
				params.add(terceiroAtvVO.asBigDecimalOrZero("IDEFX"));
			}

			Collection<PersistentLocalEntity> atividadesEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("InstanciaAtividade", strWhere.toString(), params.toArray()));
			DynamicVO tercAtvVONew = (DynamicVO) event.getVo();

			// Each matching activity is given the new CODPARCTERC, even when it is null, and is
			// written back through setValueObject.
			for (PersistentLocalEntity atividadeEntity : atividadesEntity) {
				DynamicVO atividadeVO = (DynamicVO) atividadeEntity.getValueObject();
				atividadeVO.setProperty("CODPARCTERC", tercAtvVONew.asBigDecimal("CODPARCTERC"));
				atividadeEntity.setValueObject((EntityVO) atividadeVO);
			}
	
		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void validaTerceiroParceiro(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql sqlTercParc = new NativeSql(jdbc);
		sqlTercParc.appendSql("SELECT 1 ");
		sqlTercParc.appendSql("	 FROM TGFCAB CAB ");
		sqlTercParc.appendSql(" WHERE CAB.IDIPROC = :IDIPROC ");
		sqlTercParc.appendSql("   AND CAB.CODPARC = :CODPARC ");

		sqlTercParc.setNamedParameter("IDIPROC", vo.asBigDecimal("IDIPROC"));
		sqlTercParc.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARCTERC"));

		ResultSet resultTercParc = null;
		try {
			resultTercParc = sqlTercParc.executeQuery();

			if (resultTercParc.next()) {
				throw new Exception("Não é possível alterar parceiro, pois já existe(m) documento(s) gerado(s) para o parceiro nesta OP.");
			}
		} finally {
			if (resultTercParc != null) {
				resultTercParc.close();
			}
			NativeSql.releaseResources(sqlTercParc);
		}
	}
}
