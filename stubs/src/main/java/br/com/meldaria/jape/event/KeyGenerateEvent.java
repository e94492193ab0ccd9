// Stand-in for the host: the request a key generator answers (the entity's DAO, the connection and the VO
// being saved); the stand-in's generators read the next number in the current transaction.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.EntityVO;

public class KeyGenerateEvent {
	private final EntityDAO dao;
	private final JdbcWrapper jdbc;
	private final EntityVO vo;

	public KeyGenerateEvent(EntityDAO dao, JdbcWrapper jdbc, EntityVO vo) {
		this.dao = dao;
		this.jdbc = jdbc;
		this.vo = vo;
	}
}
