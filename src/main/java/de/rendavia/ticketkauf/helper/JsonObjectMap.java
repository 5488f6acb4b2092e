/*
 * Presents a Gson JsonObject as a raw java.util.Map whose reads and writes go straight through to
 * that object. Reads pass through toJavaValue, which turns primitives into Boolean, String or
 * Number, nested objects into new JsonObjectMap views over the same child object, and arrays into
 * fresh ArrayList copies. Writes pass through toJsonElement, which does the reverse. entrySet
 * builds a JsonEntrySet of JsonEntry wrappers around Gson's own entries, and keySet, values,
 * containsValue and clear all work from that set. The private constructor is reached only from
 * toJavaValue, so instances appear as values nested inside other converted JSON.
 */
package de.rendavia.ticketkauf.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 *
 * A Map - JsonObject wrapper
 *
 */

@SuppressWarnings({"NonFinalFieldReferenceInEquals", "unchecked"})
public final class JsonObjectMap implements Map {

    // The backing object: every read and write goes to it, and maps returned by get share its
    // child objects.
    private JsonObject json;

    @Override
    public final Object put(Object str, Object elem) {
        // Casts the key to String, so a non-String key throws ClassCastException; returns the
        // value passed in, not the one it replaced.
        return putValue((String) str, elem);
    }

    private JsonObjectMap(JsonObject o) {
        this.json = o;
    }

    @Override
    public final boolean containsKey(Object key) {
        // Keys are matched by their toString(), so a null key throws NullPointerException.
        return json.has(key.toString());
    }

    @Override
    public final Set<Entry<String, Object>> entrySet() {
        // Built anew on each call; adding to or removing from the returned set leaves json
        // unchanged, but setValue on an entry writes through.
        return new JsonEntrySet(json.entrySet());
    }

    @Override
    public final boolean containsValue(Object obj) {
        for (Entry<String, Object> entry : this.entrySet()) {
            // Stored values are converted before the comparison, so obj must be a Boolean, String,
            // Number, JsonObjectMap or List to match.
            // A JSON null converts to null, which matches only a null obj.
            if (Objects.equals(entry.getValue(), obj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void clear() {
        // keySet returns a separate HashSet, so removing from json while looping over it does not
        // disturb the iteration.
        for (String key : this.keySet()) {
            json.remove(key);
        }

    }

    @Override
    public final Object get(Object key) {
        // A missing key gives null, and so does a key holding JSON null, because toJavaValue turns
        // JsonNull into null.
        return containsKey(key) ? toJavaValue(json.get(key.toString())) : null;
    }

    @Override
    public final boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public final Set<String> keySet() {
        // A snapshot: changes to the returned set do not reach json.
        HashSet<String> keys = new HashSet<String>();
        for (Entry<String, Object> e : this.entrySet()) {
            keys.add(e.getKey());
        }
        return keys;
    }

    @SuppressWarnings("PublicMethodNotExposedInInterface")
    private final Object putValue(String key, Object value) {
        // Unsupported types and null convert to null, which Gson's JsonObject.add stores as
        // JsonNull.
        JsonElement elem = toJsonElement(value);
        json.add(key, elem);
        return value;
    }

    @Override
    public final void putAll(Map t) {
        // Keys are read as String, so a map with other key types throws ClassCastException here.
        for (Entry<String, Object> entry : (Set<Entry<String, Object>>) t.entrySet()) {
            this.putValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Object remove(Object obj) {
        // Returns the removed JsonElement itself rather than the converted value get would give,
        // or null when the key is absent.
        return json.remove(obj.toString());
    }

    @Override
    public final int size() {
        return json.entrySet().size();
    }

    @Override
    public final Collection<Object> values() {
        // Converted on each call into a new list; nested maps in it stay live views over json,
        // while arrays are copies.
        LinkedList<Object> values = new LinkedList<Object>();
        Set<Entry<String, Object>> rawEntries = this.entrySet();
        for (Entry<String, Object> entry : rawEntries) {
            values.add(entry.getValue());
        }
        return values;
    }

    // Handles Number, Boolean, Character, String, List and Map, recursing into lists and maps and
    // using each Map key's toString(); a JsonObjectMap goes through the Map branch. Anything else,
    // null included, yields null. Example: the List [1, "a"] becomes the JsonArray [1,"a"].
    private static final JsonElement toJsonElement(Object java) {
        JsonElement json = null;
        // values arrive boxed, so check for the wrapper types
        if (java instanceof Number || java instanceof Boolean || java instanceof Character) {
            if (java instanceof Number) {
                json = new JsonPrimitive((Number) java);
            } else if (java instanceof Boolean) {
                json = new JsonPrimitive((Boolean) java);
            } else if (java instanceof Character) {
                json = new JsonPrimitive((Character) java);
            }
        } else {
            if (java instanceof String) {
                json = new JsonPrimitive((String) java);
            } else {
                if (java instanceof List) {
                    List<Object> vals = (List<Object>) java;
                    JsonArray jsonArr = new JsonArray();
                    for (Object val : vals) {
                        jsonArr.add(toJsonElement(val));
                    }
                    json = jsonArr;
                } else {
                    if (java instanceof Map) {
                        Map<Object, Object> vals = (Map<Object, Object>) java;
                        JsonObject jsonObj = new JsonObject();
                        for (Entry<Object, Object> entry : vals.entrySet()) {
                            jsonObj.add(entry.getKey().toString(), toJsonElement(entry.getValue()));
                        }
                        json = jsonObj;
                    }
                }
            }
        }

        return json;
    }

    // A JSON number comes back as a Number whose concrete class depends on how Gson built the
    // primitive, so it may not equal an Integer or Long with the same value. Example: the array
    // [true, {"k":2}] becomes an ArrayList holding Boolean true and a JsonObjectMap over {"k":2}.
    private static final Object toJavaValue(JsonElement elem) {
        Object retValue;
        if (elem.isJsonPrimitive()) {
            JsonPrimitive jsonPrim = elem.getAsJsonPrimitive();
            if (jsonPrim.isBoolean()) {
                retValue = jsonPrim.getAsBoolean();
            } else {
                if (jsonPrim.isString()) {
                    retValue = jsonPrim.getAsString();
                } else {
                    retValue = jsonPrim.isNumber() ? jsonPrim.getAsNumber() : null;
                }
            }
        } else {
            if (elem.isJsonObject()) {
                JsonObject jsonObj = elem.getAsJsonObject();
                retValue = new JsonObjectMap(jsonObj);
            } else {
                if (elem.isJsonArray()) {
                    JsonArray jsonArr = elem.getAsJsonArray();
                    List<Object> values = new ArrayList<Object>();
                    for (JsonElement jsElem : jsonArr) {
                        values.add(toJavaValue(jsElem));
                    }
                    retValue = values;
                } else {
                    retValue = null;
                }
            }
        }
        return retValue;
    }

    /**
     * Returns the string representation of the underlying json instance.
     */
    @Override
    public final String toString() {
        return json.toString();
    }

    // Filled once in the constructor, so keys added to json afterwards do not appear in an
    // existing set.
    public static final class JsonEntrySet extends HashSet<Map.Entry<String, Object>> {

        private static final long serialVersionUID = 3320734207899273327L;

        public JsonEntrySet(Collection<Map.Entry<String, JsonElement>> jsons) {
            fill(jsons);
        }

        private void fill(Collection<Map.Entry<String, JsonElement>> jsons) {
            this.clear();
            JsonEntry je;
            for (Map.Entry<String, JsonElement> elems : jsons) {
                je = new JsonEntry(elems);
                this.add(je);
            }
        }
    }

    // Wraps one Gson entry: getValue converts on every call, and setValue converts the Java value
    // and returns the previous JsonElement from the wrapped entry, not a Java value.
    static final class JsonEntry implements Entry {
        private final Entry<String, JsonElement> entry;

        @Override
        public final Object getKey() {
            return this.keyName();
        }

        public JsonEntry(Entry<String, JsonElement> e) {
            this.entry = e;
        }

        private String keyName() {
            return entry.getKey();
        }

        @Override
        public final Object getValue() {
            return toJavaValue(entry.getValue());
        }

        @Override
        public final Object setValue(Object java) {
            return entry.setValue(toJsonElement(java));
        }

    }

}
