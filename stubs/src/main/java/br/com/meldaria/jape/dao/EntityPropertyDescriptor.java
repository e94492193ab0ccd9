// Stand-in for the host: a persistent field of an entity with the column metadata read from the table.
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {

	public static class ColumnMetadata {
		private final int sqlType, columnSize, scale;
		private final String defaultValue;

		public ColumnMetadata(int sqlType, int columnSize, int scale, String defaultValue) {
			this.sqlType = sqlType;
			this.columnSize = columnSize;
			this.scale = scale;
			this.defaultValue = defaultValue;
		}

		public int getSqlType() {
			return sqlType;
		}

		public int getColumnSize() {
			return columnSize;
		}

		public int getScale() {
			return scale;
		}

		/** The column's DEFAULT expression, or null. */
		public String getDefaultValue() {
			return defaultValue;
		}
	}

	private final String name;
	private final ColumnMetadata metadata;

	public EntityPropertyDescriptor(String name, ColumnMetadata metadata) {
		this.name = name;
		this.metadata = metadata;
	}

	public String getName() {
		return name;
	}

	public ColumnMetadata getColumnMetadata() {
		return metadata;
	}
}
