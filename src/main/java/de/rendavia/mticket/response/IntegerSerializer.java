package de.rendavia.mticket.response;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;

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
        // The cast throws ClassCastException for anything but Integer, so register this only for
        // Integer types.
        return toPrimitive((Integer) src);
    }
}
