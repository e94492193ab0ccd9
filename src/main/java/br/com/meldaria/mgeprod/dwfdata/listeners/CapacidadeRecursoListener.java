/*
 * Validates resource-capacity records before they are stored. It rejects a second record with the
 * same category, product, control and work center, and it rejects capacity limits that are out of
 * order. Insert runs both checks on every record. Update runs each check only when one of its own
 * columns is among the modified fields. A failed check throws an Exception whose message is
 * reported, and this stops the write.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CapacidadeRecursoListener extends PersistenceEventAdapter {
 
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifingAny("CODCRE,CODPRODPA,CONTROLEPA,CODWCP")) {
			validarDuplicidade(vo);
		}

		if (modFields.isModifingAny("QTDCAPACIDADEMIN,QTDCAPACIDADEMAX,QTDCAPACIDADEPAD")) {
			validarCapacidade(vo);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarDuplicidade(vo);
		validarCapacidade(vo);
	}
	
	/**
	 * Searches stored CapacidadeRecurso rows with the same category, product, work center and
	 * control, and throws if any row is found.
	 */
	private void validarDuplicidade(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Null product and work center become zero here, and the finder wraps the stored columns
		// in nullValue(..., 0), so a null on either side matches a null on the other. For example,
		// a record with no product matches stored rows whose CODPRODPA is null or 0.
		BigDecimal produto = vo.asBigDecimalOrZero("CODPRODPA");
		// A blank control is treated as null, so it takes the IS NULL branch below instead of
		// being compared to an empty string.
		String controleProd = StringUtils.getEmptyAsNull(vo.asString("CONTROLEPA"));
		BigDecimal centroTrabalho = vo.asBigDecimalOrZero("CODWCP");
		
		StringBuffer finderBuff = new StringBuffer(" this.CODCRE = ? AND nullValue(this.CODPRODPA, 0) = ? AND nullValue(this.CODWCP, 0) = ? ");
		List<Object> finderArgs = new ArrayList<>();

		finderArgs.add(vo.asBigDecimal("CODCRE"));
		finderArgs.add(produto);
		finderArgs.add(centroTrabalho);
		
		// A bound parameter cannot match NULL, so an absent control needs its own IS NULL clause.
		if (controleProd != null) { 
			finderBuff.append(" AND this.CONTROLEPA = ? "); 
			finderArgs.add(controleProd);
		} else { 
			finderBuff.append(" AND this.CONTROLEPA IS NULL "); 
		}

		Collection capacidadeRecursoList = dwfEntityFacade.findByDynamicFinder(
			new FinderWrapper("CapacidadeRecurso", finderBuff.toString(), finderArgs.toArray()));
		// Message example: category 5, product 0, work center 12 and no control give "...
		// Categoria de Recurso 5, Produto, Centro de Trabalho 12, Controle.". Fields that are zero
		// or null appear by label only.
		if (capacidadeRecursoList.size() > 0) {
			throw new Exception("Já existe uma Capacidade por Recurso com essa configuração. Categoria de Recurso "+ vo.asBigDecimal("CODCRE") + (produto.doubleValue() > 0d ? ", Produto " + produto:", Produto") + (centroTrabalho.doubleValue() > 0d ? ", Centro de Trabalho " + centroTrabalho:", Centro de Trabalho") + (controleProd != null? ", Controle " + controleProd:", Controle")+ ".");
		}
	}
	
	/**
	 * Requires min <= default <= max, and equal values pass. For example, min 2, max 10, default
	 * 12 fails the second check, while min 10 and max 5 fails the first check before the default
	 * is looked at.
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
