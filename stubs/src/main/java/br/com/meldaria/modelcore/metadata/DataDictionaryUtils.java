// Stand-in for the host: data dictionary look-ups: an entity's DAO, its fields' metadata (from the table),
// and the description of a field option (from the <option> entries of the entity dictionary).
package br.com.meldaria.modelcore.metadata;

import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.host.EntityDictionary;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

public class DataDictionaryUtils {

	public static class FieldOption {
		private final String value, description;

		FieldOption(String value, String description) {
			this.value = value;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	public static EntityDAO getDao(String entityName, EntityFacade facade) {
		return facade.getDAOInstance(entityName);
	}

	public static List<FieldMetadata> getFieldsMetadata(String entityName) {
		EntityDAO dao = EntityDAO.forEntity(entityName);
		List<FieldMetadata> l = new ArrayList<>();
		for (EntityPropertyDescriptor d : dao.getFields().values()) {
			int kind = EntityDAO.kind(d.getColumnMetadata().getSqlType());
			String t = kind == EntityDAO.NUM ? (d.getColumnMetadata().getScale() > 0 ? "F" : "I") : kind == EntityDAO.TS ? "H"
					: kind == EntityDAO.CLOB ? "C" : kind == EntityDAO.BLOB ? "B" : "S";
			l.add(new FieldMetadata(d.getName(), t, dao.getKeyFields().contains(d.getName())));
		}
		return l;
	}

	/** The option of the value; its description is the value itself when the dictionary lists none. */
	public static FieldOption getFieldOptionPorValor(String table, String field, String value) {
		String d = EntityDictionary.getOptionDescription(table, field, value);
		return new FieldOption(value, d == null ? value : d);
	}
}
