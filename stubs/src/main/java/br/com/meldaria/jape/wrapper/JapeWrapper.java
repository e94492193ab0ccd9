// Stand-in for the host: a compact DAO of one entity over the entity facade (finders with "this.FIELD = ?"
// where clauses, find by key, fluent create and update, delete by criteria; saves fire the listeners).
package br.com.meldaria.jape.wrapper;

import java.util.Collection;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class JapeWrapper {
	private final String entityName;

	public JapeWrapper(String entityName) {
		this.entityName = entityName;
	}

	public Collection<DynamicVO> find(String where, Object... args) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(entityName, where, args));
	}

	/** The first row the where clause selects, or null. */
	public DynamicVO findOne(String where, Object... args) throws Exception {
		FinderWrapper f = new FinderWrapper(entityName, where, args);
		f.setMaxResults(1);
		Collection<DynamicVO> l = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(f);
		return l.isEmpty() ? null : l.iterator().next();
	}

	/** The row of the key, or null. */
	public DynamicVO findByPK(Object... key) throws Exception {
		return EntityDAO.forEntity(entityName).findByPK(key);
	}

	public FluidCreateVO create() throws Exception {
		return new FluidCreateVO(entityName, EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName));
	}

	public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
		return new FluidUpdateVO(vo.buildClone());
	}

	public FluidUpdateVO prepareToUpdateByPK(Object... key) throws Exception {
		return prepareToUpdate(EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, key));
	}

	public int deleteByCriteria(String where, Object... args) throws Exception {
		return EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper(entityName, where, args));
	}
}
