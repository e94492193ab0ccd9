// Stand-in for the host: a stored entity row; setValueObject writes the changes back (an update with the
// listeners), remove deletes it.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistentLocalEntity {
	private final EntityDAO dao;
	private DynamicVO vo;

	public PersistentLocalEntity(EntityDAO dao, DynamicVO vo) {
		this.dao = dao;
		this.vo = vo;
	}

	public DynamicVO getValueObject() {
		return vo;
	}

	public void setValueObject(EntityVO newVO) throws Exception {
		DynamicVO v = (DynamicVO) newVO;
		dao.update((EntityPrimaryKey) vo.getPrimaryKey(), v);
		vo = v;
	}

	public void remove() throws Exception {
		dao.remove((EntityPrimaryKey) vo.getPrimaryKey(), true);
	}

	/** An EntityPrimaryKey. */
	public Object getPrimaryKey() {
		return vo.getPrimaryKey();
	}
}
