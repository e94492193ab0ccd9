// Stand-in for the host: the base of the screen (CRUD) listeners. The host calls, for a screen
// of the entity the listener is registered on: beforeLoadRecord with each record read,
// afterResult once with the (mutable) list of records to answer, beforeInsert before a new
// record is saved, afterUpdate after a record was updated and afterDelete after one was removed.
// Every method does nothing here; subclasses override the ones they need.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public class CRUDServiceListenerAdapter {

	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	public void afterResult(Collection result) throws Exception {
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void afterUpdate(DynamicVO vo) throws Exception {
	}

	public void afterDelete(DynamicVO vo) throws Exception {
	}
}
