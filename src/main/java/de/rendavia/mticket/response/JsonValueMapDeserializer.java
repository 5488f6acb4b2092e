/*
 * Gson deserializer that turns a JSON object into a JsonValueMap: deserialize hands the element to
 * parseValueMap, which accepts JSON null or an object and rejects every other kind of element.
 */
package de.rendavia.mticket.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.gson.JsonMapConverter;
import de.rendavia.mticket.model.JsonValueMap;

import java.lang.reflect.Type;

public final class JsonValueMapDeserializer implements JsonDeserializer {
    private static JsonValueMap parseValueMap(JsonElement element) throws JsonParseException {
        // A JSON null maps to a null result, not to an empty map.
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            // The new map is filled by JsonMapConverter.fillMap, and whatever that call returns
            // becomes the result.
            return JsonMapConverter.fillMap(jsonObject, new JsonValueMap());
        }
        // Arrays and primitives, e.g. [1,2] or "x", end up here and abort parsing, with the
        // offending element in the message.
        throw new JsonParseException("Expected object, found " + element);
    }

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseValueMap(json);
    }
}
