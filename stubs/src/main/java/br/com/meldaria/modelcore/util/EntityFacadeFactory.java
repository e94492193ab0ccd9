// Stand-in for the host: hands out the entity facade.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {
	private static final EntityFacade FACADE = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return FACADE;
	}
}
