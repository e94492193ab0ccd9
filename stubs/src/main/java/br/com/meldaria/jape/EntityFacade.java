// Stand-in for the host: the entity facade. Finds rows by key or by dynamic finder (as VOs or as
// PersistentLocalEntity), creates and removes them through the entity's DAO, which fires the listeners.
package br.com.meldaria.jape;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class EntityFacade {

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public EntityDAO getDAOInstance(String entityName) {
		return EntityDAO.forEntity(entityName);
	}

	/** The row of the key (its values in key order, an Object[] or an EntityPrimaryKey); ObjectNotFoundException when missing. */
	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object... key) throws Exception {
		DynamicVO vo = EntityDAO.forEntity(entityName).findByPK(key);
		if (vo == null)
			throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + java.util.Arrays.toString(key));
		return vo;
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object... key) throws Exception {
		return new PersistentLocalEntity(EntityDAO.forEntity(entityName), findEntityByPrimaryKeyAsVO(entityName, key));
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper f) throws Exception {
		return EntityDAO.forEntity(f.getEntityName()).find(f.getWhere(), f.getValues(), f.getOrderBy(), f.getMaxResults(), f.isForUpdate());
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper f) throws Exception {
		Collection<PersistentLocalEntity> l = new ArrayList<>();
		for (DynamicVO vo : findByDynamicFinderAsVO(f))
			l.add(new PersistentLocalEntity(vo.getDAO(), vo));
		return l;
	}

	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return EntityDAO.forEntity(entityName).newDefaultVO();
	}

	/** Inserts the VO (a null numeric key gets the next number), firing the entity's listeners. */
	public PersistentLocalEntity createEntity(String entityName, EntityVO evo) throws Exception {
		EntityDAO dao = EntityDAO.forEntity(entityName);
		DynamicVO vo = (DynamicVO) evo;
		if (vo.getDAO() != dao) {
			DynamicVO v = dao.newDefaultVO();
			for (String f : dao.getFields().keySet())
				if (vo.containsProperty(f))
					v.setProperty(f, vo.getProperty(f));
			vo = v;
		}
		return new PersistentLocalEntity(dao, dao.insert(vo));
	}

	/** Removes the row of the key, firing the entity's listeners; a key with no row removes nothing. */
	public void removeEntity(String entityName, Object... key) throws Exception {
		EntityDAO.forEntity(entityName).remove(new EntityPrimaryKey(key.length == 1 && key[0] instanceof EntityPrimaryKey
				? ((EntityPrimaryKey) key[0]).getValues() : key), false);
	}

	/** Removes every row the finder selects, one by one with the listeners; answers how many. */
	public int removeByCriteria(FinderWrapper f) throws Exception {
		int n = 0;
		EntityDAO dao = EntityDAO.forEntity(f.getEntityName());
		for (DynamicVO vo : findByDynamicFinderAsVO(f))
			if (dao.remove((EntityPrimaryKey) vo.getPrimaryKey(), false))
				n++;
		return n;
	}
}
