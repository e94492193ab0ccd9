// Stand-in for the host: what a save tells the entity's listeners (the VO, the stored one, the changed fields).
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

public class PersistenceEvent {
	public static final int BEFORE_INSERT = 1, AFTER_INSERT = 2, BEFORE_UPDATE = 3, AFTER_UPDATE = 4, BEFORE_DELETE = 5, AFTER_DELETE = 6;
	private final DynamicVO vo, oldVO;
	private final ModifingFields modifingFields;
	private final int type;
	private final JdbcWrapper jdbc;

	public PersistenceEvent(DynamicVO vo, DynamicVO oldVO, ModifingFields modifingFields, int type, JdbcWrapper jdbc) {
		this.vo = vo;
		this.oldVO = oldVO;
		this.modifingFields = modifingFields;
		this.type = type;
		this.jdbc = jdbc;
	}

	public DynamicVO getVo() {
		return vo;
	}

	/** The stored row before an update or delete (null on insert). */
	public DynamicVO getOldVO() {
		return oldVO;
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}

	public int getType() {
		return type;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}
}
