/*
 * Gson serializer that writes a value as a numeric JSON primitive: serialize casts its argument to
 * Integer and wraps it through toPrimitive.
 */
package de.rendavia.mticket.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes integers as JSON primitives.
 */
public final class IntegerSerializer implements JsonSerializer {
    private static JsonElement toPrimitive(Integer integer) {
        return new JsonPrimitive(integer);
    }

    @Override
    public final JsonElement serialize(Object src, Type type, JsonSerializationContext context) {
        // Only Integer values are expected here; any other runtime type fails this cast with a
        // ClassCastException.
        return toPrimitive((Integer) src);
    }
}
