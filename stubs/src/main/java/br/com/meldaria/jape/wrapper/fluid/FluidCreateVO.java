// Stand-in for the host: fluent building of a new row; save() inserts it (listeners fire) and gives the stored VO.
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FluidCreateVO {
	private final String entityName;
	private final DynamicVO vo;

	public FluidCreateVO(String entityName, DynamicVO vo) {
		this.entityName = entityName;
		this.vo = vo;
	}

	public FluidCreateVO set(String field, Object value) {
		vo.setProperty(field, value);
		return this;
	}

	public DynamicVO save() throws Exception {
		return EntityFacadeFactory.getDWFFacade().createEntity(entityName, vo).getValueObject();
	}
}
