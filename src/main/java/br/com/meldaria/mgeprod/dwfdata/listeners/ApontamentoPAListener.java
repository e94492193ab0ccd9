/*
 * Guards the finished-product rows of a production report. On delete, if the report header is
 * confirmed, all of QTDAPONTADA counts as removed and is checked against the quantity already
 * transferred; then serial records that point to the report are detached. On update, rows with
 * written-off quantities are locked, reductions of QTDAPONTADA are checked the same way, and
 * changes to QTDAPONTADA or QTDPERDA reproportion the material quantities. Inserts only require
 * that a positive CODMPE exists. A session flag for finished-product substitution bypasses the
 * delete and update logic.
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
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeprod.model.helper.ApontamentoHelper;
import br.com.meldaria.mgeprod.model.helper.MovimentoRepositorio;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class ApontamentoPAListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// While the finished-product substitution flag is set, the delete skips both the transfer
		// check and the serial detachment.
		if(JapeSession.getPropertyAsBoolean("substituicao.produto.pa", Boolean.FALSE))
			return;
		
		DynamicVO apontamentoPAVO = (DynamicVO) event.getVo();
		
		if ("C".equals(apontamentoPAVO.asString("CabecalhoApontamento.SITUACAO"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			// O valor a ser removido é igual a quantidade já apontada;
			// caso a remoção deixe o apontado menor que o transferido
			// haverá uma exceção
			BigDecimal qtdRemovida = apontamentoPAVO.asBigDecimalOrZero("QTDAPONTADA");
			validaReducaoQtdApontada(apontamentoPAVO, qtdRemovida, jdbc);
		}
		
		// Serial detachment runs on every delete that gets this far, whether or not the report is
		// confirmed.
		removeSeriePerda(apontamentoPAVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if(JapeSession.getPropertyAsBoolean("substituicao.produto.pa", Boolean.FALSE))
			return;
		
		DynamicVO apontamentoPAVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		ModifingFields modFields = event.getModifingFields();
		// The lock is skipped when the update itself writes QTDFAT or QTDFATSP, so the process
		// that records write-offs can still save them.
		if (!modFields.isModifingAny("QTDFAT,QTDFATSP")) {
			if (apontamentoPAVO.asBigDecimalOrZero("QTDFAT").doubleValue() > 0
					|| apontamentoPAVO.asBigDecimalOrZero("QTDFATSP").doubleValue() > 0) {
				throw new Exception("Apontamento com quantidade baixada não pode ser alterado.");
			}
		}

		if (modFields.isModifing("QTDAPONTADA")) {
			BigDecimal oldValue = (BigDecimal) modFields.getOldValue("QTDAPONTADA");
			BigDecimal newValue = (BigDecimal) modFields.getNewValue("QTDAPONTADA");

			// Remoção do valor a ser reduzido
			if (newValue.compareTo(oldValue) < 0) {
				BigDecimal qtdRemovida = oldValue.subtract(newValue);
				validaReducaoQtdApontada(apontamentoPAVO, qtdRemovida, jdbc);
			}

			// The new value is put on the VO before reproportioning so the helper works from the
			// updated quantity.
			apontamentoPAVO.setProperty("QTDAPONTADA", newValue);

			ApontamentoHelper apontamentoHelper = new ApontamentoHelper(jdbc);
			boolean mpReproporcionalizada = apontamentoHelper.reproporcionalizaQuantidadeApontadaMP(apontamentoPAVO);
			// A failed reproportioning does not block the save; the client is only sent a
			// notification event.
			if (!mpReproporcionalizada) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.apontamentomp.naoreproporcionalizado",
						null);
			}

		} else if (modFields.isModifing("QTDPERDA")) {
			if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.ignorar.reproporcionalizacao.qtd.apontada.mp", Boolean.FALSE))
				return;

			ApontamentoHelper apontamentoHelper = new ApontamentoHelper(jdbc);
			boolean mpReproporcionalizada = apontamentoHelper.reproporcionalizaQuantidadeApontadaMP(apontamentoPAVO);

			if (!mpReproporcionalizada) {
				ServiceContext.getCurrent().addClientEvent(
						"br.com.meldaria.apontamentomp.naoreproporcionalizado", null);
			}
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.getJdbcWrapper();
		DynamicVO apontamentoPAVO = (DynamicVO) event.getVo();
		
		BigDecimal codMpe = apontamentoPAVO.asBigDecimal("CODMPE");
		
		// Only a positive CODMPE is checked; a null, zero or negative code passes.
		if(codMpe != null && BigDecimal.ZERO.compareTo(codMpe) < 0) {
			// The lookup only proves the loss reason exists; FinderException becomes a localized
			// error.
			try {
				DynamicVO motivoPerdaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MotivosPerda",codMpe);
			} catch (FinderException e) {
				throw new Exception(I18nServerSideBundle.getString("msgErroNaoExisteMotivoPerda", ApontamentoPAListener.class));
			}
		}
	}

	/**
	 * Returns at once unless the header is confirmed. The first query sums QTDAPONTADA for the
	 * activity (IDEFX, IDIPROC), product and control, and the removed amount is subtracted. The
	 * second query, also filtered by IDRPAOPER, gives the transferred quantity. For example, 10
	 * reported minus 4 removed is 6; with 8 transferred it throws, and with 0 transferred it
	 * passes.
	 */
	public void validaReducaoQtdApontada(DynamicVO apontamentoPAVO, BigDecimal qtdRemovida, JdbcWrapper jdbc)
			throws Exception {

		// validacao apenas para apontamentos confirmados
		if (!"C".equals(apontamentoPAVO.asString("CabecalhoApontamento.SITUACAO"))) {
			return;
		}
		
		BigDecimal qtdTransferida = BigDecimal.ZERO;
		BigDecimal qtdApontada = BigDecimal.ZERO;
		BigDecimal codprodPa = apontamentoPAVO.asBigDecimal("CODPRODPA");
		String controlePa = apontamentoPAVO.asString("CONTROLEPA");
		BigDecimal idiproc = apontamentoPAVO
				.asBigDecimal("CabecalhoApontamento.InstanciaAtividade.CabecalhoInstanciaProcesso.IDIPROC");
		BigDecimal idEfx = apontamentoPAVO.asBigDecimal("CabecalhoApontamento.InstanciaAtividade.IDEFX");
		BigDecimal idRpaOper = apontamentoPAVO.asBigDecimal("CabecalhoApontamento.InstanciaAtividade.Atividade.IDRPAOPER");

		// quantidade total apontada
		NativeSql queApontamentosAtividade = null;
		NativeSql queSomaTransfAnteriores = null;
		ResultSet rsApontamentosAtividade = null;
		ResultSet rsTotalTransferencias = null;
		try {
		queApontamentosAtividade = new NativeSql(jdbc, MovimentoRepositorio.class,
				"MovimentoRepositorioHelper_queApontamentosAtividade.sql");
		queApontamentosAtividade.setFillNamedParametersWithNull(true);
		queApontamentosAtividade.setNamedParameter("IDEFX", idEfx);
		queApontamentosAtividade.setNamedParameter("IDIPROC", idiproc);
		queApontamentosAtividade.setNamedParameter("CODPRODPA", codprodPa);
		queApontamentosAtividade.setNamedParameter("CONTROLEPA", controlePa);
		rsApontamentosAtividade = queApontamentosAtividade.executeQuery();

		// Only the first row is read; when there are no rows the reported total stays zero.
		if (rsApontamentosAtividade.next()) {
			qtdApontada = BigDecimalUtil.getValueOrZero(rsApontamentosAtividade.getBigDecimal("QTDAPONTADA"));
		}

		// Subtrai a quantidade que sera removida
		BigDecimal novaQtdApontada = qtdApontada.subtract(qtdRemovida);

		// obtem a quantidade transferida
		queSomaTransfAnteriores = new NativeSql(jdbc, getClass(),
				"ApontamentoPAListener_queQuantidadeTransferida.sql");
		queSomaTransfAnteriores.setFillNamedParametersWithNull(true);
		queSomaTransfAnteriores.setNamedParameter("IDEFX", idEfx);
		queSomaTransfAnteriores.setNamedParameter("IDIPROC", idiproc);
		queSomaTransfAnteriores.setNamedParameter("CODPRODPA", codprodPa);
		queSomaTransfAnteriores.setNamedParameter("CONTROLEPA", controlePa);
		queSomaTransfAnteriores.setNamedParameter("IDRPA", idRpaOper);

		rsTotalTransferencias = queSomaTransfAnteriores.executeQuery();
		if (rsTotalTransferencias.next()) {
			qtdTransferida = BigDecimalUtil.getValueOrZero(rsTotalTransferencias.getBigDecimal("QTD_TRANSFERIDA"));
			if (!(qtdTransferida.equals(BigDecimal.ZERO)) && (novaQtdApontada.compareTo(qtdTransferida) < 0)) {
				throw new Exception(I18nServerSideBundle.getString("msgErroApontadoMenorQueTransferido", ApontamentoPAListener.class));
			}
		}
		} finally {
			if (rsApontamentosAtividade != null) {
				rsApontamentosAtividade.close();
			}
			if (rsTotalTransferencias != null) {
				rsTotalTransferencias.close();
			}
			if (queApontamentosAtividade != null) {
				NativeSql.releaseResources(queApontamentosAtividade);
			}
			if (queSomaTransfAnteriores != null) {
				NativeSql.releaseResources(queSomaTransfAnteriores);
			}
		}
	}

	/**
	 * Matches serial records by NUAPO alone, so every serial linked to the report header is
	 * detached: PERDA becomes "N" and NUAPO null, written back through setValueObject.
	 */
	private void removeSeriePerda(DynamicVO apontamentoPAVO) throws Exception {
		Collection<PersistentLocalEntity> entity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("SerieProdutoAcabado", " this.NUAPO = ?", new Object[]{apontamentoPAVO.asBigDecimal("NUAPO")}));
		
		for(PersistentLocalEntity serieEntity : entity) {
			DynamicVO serieVO = (DynamicVO) serieEntity.getValueObject();
			serieVO.setProperty("PERDA", "N");
			serieVO.setProperty("NUAPO", null);
			serieEntity.setValueObject((EntityVO) serieVO);
		}
	}
}
