/*
 * Rejects inserting or updating a resource line of an appointment when another line with the same
 * NUAPO, SEQAPA, CODWCP and CODCRE already points at the same resource. The category's TIPO
 * decides which field is compared: CODMQP for TIPO_MAQUINA, CODRHP for TIPO_MAO_OBRA, NUEQP for
 * TIPO_EQUIPAMENTO.
 */
package br.com.meldaria.mgeprod.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

/**
 * Listener da entidade dos Recursos dos itens de apontamentos
 */
public class ItensApontamentoRecursosWCListener extends PersistenceEventAdapter {

	/**
	 * Category TIPO codes compared with the value read from CategoriaRecurso.
	 */
	private final String TIPO_EQUIPAMENTO = "E";
	private final String TIPO_MAO_OBRA = "O";
	private final String TIPO_MAQUINA = "M";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaRecursoJaApontado(event);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaRecursoJaApontado(event);
	}

	public void validaRecursoJaApontado(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemRecursoVO = (DynamicVO) event.getVo();
		DynamicVO categoriaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CategoriaRecurso",
				new Object[] { itemRecursoVO.asBigDecimal("CODCRE") });
		// A TIPO outside the three codes matches no branch below, so such lines are never
		// rejected.
		String tipoCategoria = categoriaVO.asString("TIPO");

		Collection<DynamicVO> listaItensRecursosVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItensApontamentoRecursosWC",
						" this.NUAPO = ? AND this.SEQAPA = ? AND this.CODWCP = ? AND this.CODCRE = ? ",
						new Object[] { itemRecursoVO.asBigDecimal("NUAPO"), itemRecursoVO.asBigDecimal("SEQAPA"),
								itemRecursoVO.asBigDecimal("CODWCP"), itemRecursoVO.asBigDecimal("CODCRE") }));

		for (DynamicVO itemRecurso : listaItensRecursosVO) {
			// Skipping the row with the VO's own primary key stops an update from clashing with
			// its own stored copy.
			if (itemRecurso.getPrimaryKey().equals(itemRecursoVO.getPrimaryKey())) {
				continue;
			}
			if (TIPO_MAQUINA.equals(tipoCategoria)) {
				// compareTo tests numeric value, so 10 and 10.00 count as the same resource; e.g.
				// a stored line with CODMQP 10 rejects a new one with 10 but accepts 11.
				if (itemRecurso.asBigDecimal("CODMQP").compareTo(itemRecursoVO.asBigDecimal("CODMQP")) == 0) {
					throw new Exception("Este recurso já foi apontado.");
				}
			} else if (TIPO_MAO_OBRA.equals(tipoCategoria)) {
				if (itemRecurso.asBigDecimal("CODRHP").compareTo(itemRecursoVO.asBigDecimal("CODRHP")) == 0) {
					throw new Exception("Este recurso já foi apontado.");
				}
			} else if (TIPO_EQUIPAMENTO.equals(tipoCategoria)) {
				if (itemRecurso.asBigDecimal("NUEQP").compareTo(itemRecursoVO.asBigDecimal("NUEQP")) == 0) {
					throw new Exception("Este recurso já foi apontado.");
				}
			}
		}

	}
}
