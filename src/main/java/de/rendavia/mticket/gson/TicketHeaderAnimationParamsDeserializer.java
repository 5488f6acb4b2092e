package de.rendavia.mticket.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;

import java.lang.reflect.Type;

/**
 * Deserialize a {@code TicketHeaderAnimationParams} object depending on the "type" property.
 */
public final class TicketHeaderAnimationParamsDeserializer implements JsonDeserializer {

	@Override
	public final Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		// Input that is not an object with a "type" of "linear" or "circular" gives null instead
		// of an exception, so callers must handle null params.
		if (json.isJsonObject()) {
			JsonObject rootObj = json.getAsJsonObject();

			if (rootObj.has("type") && rootObj.get("type").isJsonPrimitive()) {
				// The match is case-sensitive: "Linear" gives null. A numeric type is read as its
				// text and matches neither.
				String animation = rootObj.get("type").getAsString();
				if (animation.equals("linear")) {
					// Passing the concrete subclass to the context does not call back into this
					// deserializer, because registerTypeAdapter matches only the exact registered
					// type.
					return context.deserialize(json, TicketHeaderAnimationParamsLinear.class);
				} else if (animation.equals("circular")) {
					return context.deserialize(json, TicketHeaderAnimationParamsCircular.class);
				}
			}
		}
		return null;
	}	

	/**
	 * Deserialize a {@code TicketHeaderAnimationParams} object depending on the "type" property.
	 *
	 * @param json 		Container of deserialized JSON data
	 * @param context 	Context for deserialization that is passed to a custom deserializer during invocation of its deserialize method
	 *
	 * @return The deserialized {@code TicketHeaderAnimationParams} or null if the type is unknown
	 */
	private static TicketHeaderAnimationParams deserializeParams(final JsonElement json, final JsonDeserializationContext context) throws JsonParseException {
		// Same mapping as deserialize, typed to the base class.
		if (json.isJsonObject()) {
			JsonObject rootObj = json.getAsJsonObject();
			
			if (rootObj.has("type") && rootObj.get("type").isJsonPrimitive()) {
				String animation = rootObj.get("type").getAsString();
				if (animation.equals("linear")) {
					return context.deserialize(json, TicketHeaderAnimationParamsLinear.class);
				} else if (animation.equals("circular")) {
					return context.deserialize(json, TicketHeaderAnimationParamsCircular.class);
				}
			}
		}
		return null;
	}
}
