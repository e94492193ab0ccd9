// Stand-in for the host: metadata of an entity field (name, whether it is in the key, and its user type:
// I integer, F decimal, S text, H date/time, C long text, B binary).
package br.com.meldaria.modelcore.metadata;

public class FieldMetadata {
	private final String name, userType;
	private final boolean primaryKey;

	public FieldMetadata(String name, String userType, boolean primaryKey) {
		this.name = name;
		this.userType = userType;
		this.primaryKey = primaryKey;
	}

	public String getName() {
		return name;
	}

	public String getUserType() {
		return userType;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}
}
