// Stand-in for the host: fluent change of a stored row; update() writes the changed fields (listeners fire).
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;

public class FluidUpdateVO {
	private final DynamicVO vo;
	private final EntityPrimaryKey pk;

	public FluidUpdateVO(DynamicVO vo) {
		this.vo = vo;
		this.pk = (EntityPrimaryKey) vo.getPrimaryKey();
	}

	public FluidUpdateVO set(String field, Object value) {
		vo.setProperty(field, value);
		return this;
	}

	public void update() throws Exception {
		vo.getDAO().update(pk, vo);
	}
}
