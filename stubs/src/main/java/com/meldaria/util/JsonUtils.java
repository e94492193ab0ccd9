/*
 * Stand-in for the host's JSON utility: null-safe readers of gson objects (a missing member or a
 * JSON null gives null), list conversions and parsing of a JSON text.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {

	public static JsonElement getJsonElement(JsonObject obj, String name) {
		JsonElement e = obj == null ? null : obj.get(name);
		return e == null || e.isJsonNull() ? null : e;
	}

	public static String getString(JsonObject obj, String name) {
		JsonElement e = getJsonElement(obj, name);
		return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A blank text gives null. */
	public static BigDecimal getBigDecimal(JsonObject obj, String name) {
		return BigDecimalUtil.valueOf(getString(obj, name));
	}

	public static BigDecimal getBigDecimalOrZero(JsonObject obj, String name) {
		return BigDecimalUtil.getValueOrZero(getBigDecimal(obj, name));
	}

	/** A number is taken as milliseconds; a text is read as TimeUtils.toTimestamp reads it. */
	public static Timestamp getTimestamp(JsonObject obj, String name) {
		JsonElement e = getJsonElement(obj, name);
		if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			return new Timestamp(e.getAsLong());
		}
		return TimeUtils.toTimestamp(getString(obj, name));
	}

	public static List<JsonObject> getJsonObjectList(JsonArray array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (array != null) {
			for (JsonElement e : array) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	/** The members of the array under name, as decimals (a List); no array gives an empty list. */
	public static Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonObject obj, String name) {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		JsonElement e = getJsonElement(obj, name);
		if (e != null) {
			for (JsonElement item : e.getAsJsonArray()) {
				if (!item.isJsonNull()) {
					list.add(BigDecimalUtil.valueOf(item.getAsString()));
				}
			}
		}
		return list;
	}

	public static JsonObject convertStringToJsonObject(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}
}
