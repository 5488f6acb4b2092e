package de.rendavia.mticket.common;

import android.os.BadParcelableException;
import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.InvalidParameterException;
import java.util.Map;
import java.util.Set;

/**
 * This class allows to read and write {@link JsonElement}'s (sub-classes like
 * {@link com.google.gson.JsonArray} only allows writing)
 * from and to Android's {@link Parcel}.
 *
 * <p>Gson-Schema:
 *
 * <pre>
 *   JsonElement (JSON Elements)
 *   JsonArray (A list of JSON elements)
 *   JsonObject (A class representing an object type in JSON)
 *   JsonPrimitive (A class representing a JSON primitive value)
 *   JsonNull (A class representing a {@code null} JSON element)
 *   GsonBuilder (Use this builder to construct a Gson instance when you need to set configuration
 *                options other than the default)
 *   TypeAdapter (Converts Java objects to and from JSON)
 * </pre>
 */
public class GsonParcelUtils {

    /**
     * These tags are written ahead of every value, so readFromParcel and writeToParcel must use
     * the same numbers.
     */
    private static final int TYPE_NULL = 0;
    private static final int TYPE_NUMBER = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_BOOLEAN = 3;
    private static final int TYPE_ARRAY = 4;
    private static final int TYPE_OBJECT = 5;

    /**
     * Reads a {@link JsonElement} from the source {@link Parcel}.
     *
     * @return {@link JsonElement}
     */
    public static JsonElement readFromParcel(Parcel source) {
        // The layout mirrors writeToParcel: a tag, then the payload. Containers write their size,
        // then each child recursively; objects write each key followed by its value.
        int type = source.readInt();
        JsonElement element;

        switch (type) {
            case TYPE_NULL:
                element = JsonNull.INSTANCE;
                break;
            case TYPE_NUMBER:
                // The number is read back as the Number subclass that was serialized, so that
                // subclass must be Serializable when written.
                element = new JsonPrimitive((Number) source.readSerializable());
                break;
            case TYPE_STRING:
                element = new JsonPrimitive(source.readString());
                break;
            case TYPE_BOOLEAN:
                // Booleans travel as int 1 or 0; any nonzero value reads as true.
                element = new JsonPrimitive(source.readInt() != 0);
                break;
            case TYPE_ARRAY:
                int count = source.readInt();
                JsonArray array = new JsonArray();
                element = array;

                // Counting down only sets how many times the loop runs; elements are still
                // appended in the order they were written.
                for (int i = count - 1; i >= 0; i--) {
                    JsonElement nextElement = readFromParcel(source);
                    array.add(nextElement);
                }
                break;
            case TYPE_OBJECT:
                count = source.readInt();
                JsonObject obj = new JsonObject();

                for (int i = count - 1; i >= 0; i--) {
                    String key = source.readString();
                    JsonElement nextElement = readFromParcel(source);
                    obj.add(key, nextElement);
                }

                element = obj;
                break;
            default:
                // An unknown tag means the parcel position is out of step with the data, so
                // reading cannot continue.
                throw new BadParcelableException("invalid type: " + type);
        }

        return element;
    }


    /**
     * Writes a {@link JsonElement} to the given {@link Parcel} destination.
     *
     * @param elem {@link JsonElement} which will be inserted into the destination {@link Parcel}
     * @param dest Destination {@link Parcel}
     */
    public static void writeToParcel(JsonElement elem, Parcel dest) {
        // Java null and JsonNull both write TYPE_NULL, so a null element reads back as
        // JsonNull.INSTANCE, never as null.
        if (elem == null || elem.isJsonNull()) {
            dest.writeInt(TYPE_NULL);
        } else if (elem.isJsonPrimitive()) {
            JsonPrimitive prim = elem.getAsJsonPrimitive();

            if (prim.isNumber()) {
                dest.writeInt(TYPE_NUMBER);
                dest.writeSerializable(prim.getAsNumber());
            } else if (prim.isBoolean()) {
                dest.writeInt(TYPE_BOOLEAN);
                dest.writeInt(prim.getAsBoolean() ? 1 : 0);
            } else if (prim.isString()) {
                dest.writeInt(TYPE_STRING);
                dest.writeString(prim.getAsString());
            } else {
                throw new InvalidParameterException("primitive element has unknown type: " + elem);
            }
        } else if (elem.isJsonArray()) {
            dest.writeInt(TYPE_ARRAY);
            JsonArray arr = elem.getAsJsonArray();
            // The size must come before the children because the reader uses it as its loop count.
            dest.writeInt(arr.size());

            for (JsonElement element : arr) {
                // Recursion depth equals the nesting depth of the JSON.
                writeToParcel(element, dest);
            }
        } else if (elem.isJsonObject()) {
            dest.writeInt(TYPE_OBJECT);

            Set<Map.Entry<String, JsonElement>> entries = elem.getAsJsonObject().entrySet();
            dest.writeInt(entries.size());

            for (Map.Entry<String, JsonElement> e : entries) {
                dest.writeString(e.getKey());
                writeToParcel(e.getValue(), dest);
            }
        } else {
            throw new InvalidParameterException("element has unknown type: " + elem);
        }
    }
}
