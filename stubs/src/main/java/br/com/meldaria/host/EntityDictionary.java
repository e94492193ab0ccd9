// Stand-in for the host: the entity dictionary. Reads mgeprod-entities.xml and host-entities.xml from the
// classpath and tells, per entity name, its table, key columns, references and the listeners, screen
// listeners and form helpers registered on it.
package br.com.meldaria.host;

import java.io.InputStream;
import java.net.URL;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class EntityDictionary {

	public static final class Ref {
		public final String name, entity;
		public final List<String> localColumns = new ArrayList<>(), targetColumns = new ArrayList<>();
		public final boolean many;

		Ref(Element e) {
			name = e.getAttribute("name");
			entity = e.getAttribute("entity");
			many = "true".equals(e.getAttribute("many"));
			for (String c : e.getAttribute("columns").split(",")) {
				String[] p = c.trim().toUpperCase().split(":");
				localColumns.add(p[0]);
				targetColumns.add(p[p.length - 1]);
			}
		}
	}

	public static final class Entity {
		public final String name;
		public String table;
		public final List<String> keys = new ArrayList<>();
		public final Map<String, Ref> refs = new LinkedHashMap<>();
		public final List<String> listeners = new ArrayList<>(), crudListeners = new ArrayList<>(), formHelpers = new ArrayList<>();

		Entity(String name) {
			this.name = name;
		}
	}

	private static final String[] FILES = { "host-entities.xml", "mgeprod-entities.xml" };
	private static Map<String, Entity> entities;
	private static final Map<String, String> options = new HashMap<>();

	private EntityDictionary() {
	}

	/** Every entity that has a table, by name. */
	public static synchronized Map<String, Entity> all() {
		if (entities == null) {
			Map<String, Entity> m = new LinkedHashMap<>();
			try {
				ClassLoader cl = EntityDictionary.class.getClassLoader();
				for (String f : FILES)
					for (URL u : Collections.list(cl.getResources(f)))
						try (InputStream in = u.openStream()) {
							read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), m);
						}
			} catch (Exception e) {
				throw new IllegalStateException("Erro lendo o dicionário de entidades: " + e.getMessage(), e);
			}
			m.values().removeIf(e -> e.table == null);
			entities = m;
		}
		return entities;
	}

	private static void read(Element root, Map<String, Entity> m) {
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element))
				continue;
			Element e = (Element) nl.item(i);
			String tag = e.getTagName();
			if (tag.equals("option")) {
				options.put(e.getAttribute("table") + "." + e.getAttribute("field") + "=" + e.getAttribute("value"), e.getAttribute("description"));
				continue;
			}
			Entity ent = m.computeIfAbsent(tag.equals("entity") ? e.getAttribute("name") : e.getAttribute("entity"), Entity::new);
			switch (tag) {
			case "entity":
				ent.table = e.getAttribute("table").toUpperCase();
				for (String k : e.getAttribute("key").split(","))
					if (!k.trim().isEmpty())
						ent.keys.add(k.trim().toUpperCase());
				NodeList refs = e.getElementsByTagName("ref");
				for (int j = 0; j < refs.getLength(); j++) {
					Ref r = new Ref((Element) refs.item(j));
					ent.refs.put(r.name, r);
				}
				break;
			case "listener":
				ent.listeners.add(e.getAttribute("class"));
				break;
			case "crudlistener":
				ent.crudListeners.add(e.getAttribute("class"));
				break;
			case "formhelper":
				ent.formHelpers.add(e.getAttribute("class"));
				break;
			}
		}
	}

	/** The entity, or null when the dictionary does not know it. */
	public static Entity get(String name) {
		return all().get(name);
	}

	public static Entity require(String name) {
		Entity e = get(name);
		if (e == null)
			throw new IllegalArgumentException("Entidade não encontrada no dicionário: " + name);
		return e;
	}

	/** Description of a field option (&lt;option table= field= value= description=/&gt;), or null. */
	public static String getOptionDescription(String table, String field, String value) {
		all();
		return options.get(table + "." + field + "=" + value);
	}
}
