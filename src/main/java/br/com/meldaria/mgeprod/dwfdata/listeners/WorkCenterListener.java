/*
 * Validates work center records before insert and update. A setup time must be positive unless
 * TIPOSETUP is N, a cleanup time must be positive when EXIGECLEANUP is S, and the capacities must
 * keep minimum <= default <= maximum. Inserts run all three checks; updates run each one only when
 * one of its own fields is among the modified ones. Each failure throws an Exception with a
 * user-facing message.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class WorkCenterListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO atributoVO = (DynamicVO) event.getVo();

		validaTempoSetup(atributoVO);

		validaTempoCleanup(atributoVO);
		
		validarCapacidade(atributoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO atributoVO = (DynamicVO) event.getVo();
		final String tipoSetup = atributoVO.asString("TIPOSETUP");
		final String exigeCleanup = atributoVO.asString("EXIGECLEANUP");
		ModifingFields modifyingFields = event.getModifingFields();
		
		// The setup check runs on update only if TIPOSETUP or TEMPOSETUP changed, so editing other
		// fields of a record does not re-check its setup time.
		if (!tipoSetup.equals("N") && modifyingFields.isModifingAny("TIPOSETUP,TEMPOSETUP")) {
			validaTempoSetup(atributoVO);
		}
		// The same rule applies to cleanup: the cleanup time is checked only when EXIGECLEANUP is
		// S and TEMPOCLEANUP or EXIGECLEANUP is being modified.
		if (exigeCleanup.equals("S") && event.getModifingFields().isModifingAny("TEMPOCLEANUP,EXIGECLEANUP")) {
			validaTempoCleanup(atributoVO);
		}
		if(modifyingFields.isModifingAny("QTDCAPACIDADEMIN,QTDCAPACIDADEMAX,QTDCAPACIDADEPAD")) {
			validarCapacidade(atributoVO);
		}
	}

	/**
	 * With TIPOSETUP N the time is ignored entirely. Any other type needs TEMPOSETUP above zero,
	 * so 0 or a negative value throws.
	 */
	public void validaTempoSetup(DynamicVO atributoVO) throws Exception {
		final String tipoSetup = atributoVO.asString("TIPOSETUP");
		if (!tipoSetup.equals("N")) {
			int setup = atributoVO.asInt("TEMPOSETUP");
			if (setup <= 0) {
				throw new Exception("Tempo Padrão de Setup inválido. Informe um valor maior que zero.");
			}
		}
	}

	/**
	 * The cleanup time counts only when EXIGECLEANUP is exactly S. Any other value, such as N,
	 * skips the check even if TEMPOCLEANUP is zero.
	 */
	public void validaTempoCleanup(DynamicVO atributoVO) throws Exception {
		final String exigeCleanup = atributoVO.asString("EXIGECLEANUP");
		if (exigeCleanup.equals("S")) {
			int celeanup = atributoVO.asInt("TEMPOCLEANUP");
			if (celeanup <= 0) {
				throw new Exception("Tempo Padrão de Cleanup inválido. Informe um valor maior que zero.");
			}
		}
	}
	
	/**
	 * The tests run in order (min <= max, default <= max, default >= min) and the method throws on
	 * the first rule broken. For example, min 10 and max 5 fails the first test, and min 2,
	 * default 8, max 5 fails the second.
	 */
	private void validarCapacidade(DynamicVO vo) throws Exception {
		double capMinima = vo.asDouble("QTDCAPACIDADEMIN");
		double capMaxima = vo.asDouble("QTDCAPACIDADEMAX");
		double capPadrao = vo.asDouble("QTDCAPACIDADEPAD");
		
		if (capMinima > capMaxima) {
			throw new Exception("A Capacidade Mínima não pode ser maior que a Capacidade Máxima.");
		}
		
		if (capPadrao > capMaxima) {
			throw new Exception("A Capacidade Padrão não pode ser maior que a Capacidade Máxima.");
		}
		
		if (capPadrao < capMinima) {
			throw new Exception("A Capacidade Padrão não pode ser menor que a Capacidade Mínima.");
		}
	}
}
