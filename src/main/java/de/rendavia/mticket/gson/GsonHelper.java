package de.rendavia.mticket.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class containing helper methods for the Gson serialization / deserialization
 * <p/>
 */
public class GsonHelper {
    /**
     * @param json JSONObject
     * @param key  Key of the JSON Element to find
     * @return Parsed value as String if the JsonElement has the given key and is a valid String else <code>null</code>
     */
    public static String getString(JsonObject json, String key) {
        String result = null;
        // Checking isJsonPrimitive first keeps getAsJsonPrimitive from failing on objects, arrays
        // or JSON null, which all yield null instead.
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(key);
            // A number or boolean under the key yields null rather than its text form.
            if (jsonPrim.isString()) {
                result = jsonPrim.getAsString();
            }
        }
        return result;
    }

    /**
     * @param json JSONObject
     * @param key  Key of the JSON Element to find
     * @return Parsed value as Integer if the JsonElement has the given key and is a valid Integer else <code>null</code>
     */
    public static Integer getInt(JsonObject json, String key) {
        Integer result = null;
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(key);
            // Fractional numbers are cut to an int, so 3.7 becomes 3; a boolean or string yields
            // null.
            if (jsonPrim.isNumber()) {
                result = jsonPrim.getAsInt();
            }
        }
        return result;
    }

    /**
     * @param json JSONObject
     * @param key  Key of the JSON Element to find
     * @return Parsed value as Boolean if the JsonElement has the given key and is a valid Boolean else <code>null</code>
     */
    public static Boolean getBoolean(JsonObject json, String key) {
        Boolean result = null;
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            JsonPrimitive jsonPrim = json.getAsJsonPrimitive(key);
            if (jsonPrim.isBoolean()) {
                result = jsonPrim.getAsBoolean();
            }
        }
        return result;
    }

    /**
     * @param json JSONObject
     * @param key  Key of the JSON Element to find
     * @return Parsed array as List<String> if the JsonElement has the given key and is a valid JSONArray containing
     * Strings else <code>null</code>
     */
    public static List<String> getStringArray(JsonObject json, String key) {
        // Non-string elements are skipped silently, so ["a", 1, "b"] gives [a, b].
        List<String> result = null;
        if (json.has(key) && json.get(key).isJsonArray()) {
            JsonArray jsonArray = json.get(key).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                if (jsonArray.get(i).isJsonPrimitive()) {
                    JsonPrimitive jsonPrim = jsonArray.get(i).getAsJsonPrimitive();
                    if (jsonPrim.isString()) {
                        // The list is created only on the first string element, so a missing key,
                        // an empty array or an array without strings all give null, never an empty
                        // list.
                        if (result == null) {
                            result = new ArrayList<String>();
                        }
                        result.add(jsonPrim.getAsString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clone a JsonObject
     *
     * @param jsonObj the information of the JsonObject to clone
     * @return the cloned JsonObject
     */
    public static JsonObject clone(JsonObject jsonObj) {
        // Values are added by reference, so nested objects and arrays are shared with the
        // original, and changing them in one shows in the other.
        JsonObject ret = new JsonObject();
        for (Map.Entry<String, JsonElement> elem : jsonObj.entrySet()) {
            ret.add(elem.getKey(), elem.getValue());
        }
        return ret;
    }
}
