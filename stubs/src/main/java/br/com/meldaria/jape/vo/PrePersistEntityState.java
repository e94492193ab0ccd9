// Stand-in for the host: a record about to be saved (entity name and new VO); once the saver has stored it,
// getEntity() gives the stored entity of the VO's key.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

public class PrePersistEntityState {
	private final EntityFacade facade;
	private final String entityName;
	private final DynamicVO newVO;

	private PrePersistEntityState(EntityFacade facade, String entityName, DynamicVO newVO) {
		this.facade = facade;
		this.entityName = entityName;
		this.newVO = newVO;
	}

	/** The two keys (of the stored row and of its parent) are not needed by the stand-in. */
	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, EntityPrimaryKey pk, EntityPrimaryKey parentPK) {
		return new PrePersistEntityState(facade, entityName, newVO);
	}

	public DynamicVO getNewVO() {
		return newVO;
	}

	/** The stored entity of the new VO's key. */
	public PersistentLocalEntity getEntity() throws Exception {
		return facade.findEntityByPrimaryKey(entityName, newVO.getPrimaryKey());
	}
}
