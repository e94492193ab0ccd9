// Stand-in for the host: base of the entity listeners; the persistence layer calls these around each save.
package br.com.meldaria.jape.event;

public abstract class PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}
}
