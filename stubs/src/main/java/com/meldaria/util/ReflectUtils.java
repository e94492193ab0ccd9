/*
 * Stand-in for the host's reflection utility: builds a map of the items of a collection keyed by
 * what a KeyBuilder gives for each item (a later item with the same key replaces an earlier one).
 */
package com.meldaria.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectUtils {

	public interface KeyBuilder {
		Object build(Object item);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> buildMapFromCollection(Collection<? extends V> items, KeyBuilder keyBuilder) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		if (items != null) {
			for (V item : items) {
				map.put((K) keyBuilder.build(item), item);
			}
		}
		return map;
	}
}
