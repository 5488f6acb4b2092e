/*
 * Turns a Gson JsonObject into a map of plain Java values. Strings, booleans and numbers become
 * String, Boolean and Number. Nested objects are parsed into JsonValueMap by the shared Gson from
 * GsonUtils, and arrays become lists through toList, which applies the same rules at every depth.
 * A JSON null value matches no branch and is skipped, so its key never appears in the map.
 */
package de.rendavia.mticket.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.JsonValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JsonMapConverter {

	/**
	 * @param jObj An object which should be present as {@code HashMap<String, Object>}
	 * @return {@code HashMap<String, Object>} representation of the {@code jObj} {@code JSONObject}
	 * 
	 * @deprecated use {@link #fillMap(JsonObject, Map)} instead
	 */
	@Deprecated
	private static HashMap<String, Object> toMap(final JsonObject jObj) {
		return fillMap(jObj, new HashMap<String, Object>());
	}
	
	/**
	 * Writes into the caller's map and returns that same instance, so the map type is kept and any
	 * existing entry with the same key is replaced.
	 */
	public static <T extends Map<String, Object>> T fillMap(final JsonObject jObj, final T map) {
		for (Map.Entry<String, JsonElement> elem : jObj.entrySet()) {
			if (elem.getValue().isJsonPrimitive()) {
				JsonPrimitive value = elem.getValue().getAsJsonPrimitive();
				if (value.isString()) {
					map.put(elem.getKey(), value.getAsString());
				} else if (value.isBoolean()) {
					map.put(elem.getKey(), value.getAsBoolean());
				} else if (value.isNumber()) {
					map.put(elem.getKey(), value.getAsNumber());
				}
			} else if (elem.getValue().isJsonObject()) {
				// Nested objects are handed to Gson rather than recursed here, so how their
				// contents look depends on how that Gson reads JsonValueMap.
				map.put(elem.getKey(), GsonUtils.getGson().fromJson(elem.getValue(), JsonValueMap.class));
			} else if (elem.getValue().isJsonArray()) {
				map.put(elem.getKey(), toList(elem.getValue().getAsJsonArray()));
			}
		}
		return map;
	}

	/**
	 * Keeps the array's order, but drops JSON null elements, so the list can be shorter than the
	 * array; for example [1, null, "a"] gives [1, "a"].
	 */
	private static List<Object> toList(final JsonArray jArray) {

		List<Object> content = new ArrayList<Object>();
		for (JsonElement elem : jArray) {
			if (elem.isJsonPrimitive()) {
				JsonPrimitive Value = elem.getAsJsonPrimitive();
				if (Value.isString()) {
					content.add(elem.getAsString());
				} else if (Value.isBoolean()) {
					content.add(elem.getAsBoolean());
				} else if (Value.isNumber()) {
					content.add(elem.getAsNumber());
				}
			} else if (elem.isJsonObject()) {
				content.add(GsonUtils.getGson().fromJson(elem, JsonValueMap.class));
			} else if (elem.isJsonArray()) {
				content.add(toList(elem.getAsJsonArray()));
			}

		}
		return content;
	}
}
