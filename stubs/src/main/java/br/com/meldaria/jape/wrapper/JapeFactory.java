// Stand-in for the host: gives the JapeWrapper DAO of an entity.
package br.com.meldaria.jape.wrapper;

public class JapeFactory {
	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(entityName);
	}
}
