/*
 * Picks the concrete TicketHeaderContent class for a JSON object from its "type" field, then lets
 * Gson deserialize the same JSON as that class. "inherit" yields a new
 * TicketHeaderContentInheritance without reading any other field. "animated_image" is parsed by a
 * separate Gson that also resolves TicketHeaderAnimationParams fields by their own "type". Input
 * that is not an object, has no primitive "type", or has an unknown type value yields null instead
 * of an exception.
 */
package de.rendavia.mticket.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInheritance;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;

import java.lang.reflect.Type;

/**
 * Deserialize a {@link TicketHeaderContent} object depending on the "type" property.
 */
public final class TicketHeaderContentDeserializer implements JsonDeserializer {

	/**
	 * Deserialize a {@link TicketHeaderContent} object depending on the "type" property.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public final Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

		// Arrays, primitives and JSON null fail this check and fall through to the final null.
		if (json.isJsonObject()) {
			JsonObject rootObj = json.getAsJsonObject();

			// The "type" value must be a primitive; a number or boolean is read as its text, for
			// example 5 becomes "5", which matches no branch.
			if (rootObj.has("type") && rootObj.get("type").isJsonPrimitive()) {
				String type = rootObj.get("type").getAsString();
				// Matching is exact and case sensitive, so "Text" or " text" gives null.
				if (type.equals("inherit")) {
					return new TicketHeaderContentInheritance();
				} else if (type.equals("text")) {
					// context.deserialize runs with the settings of the Gson that called this
					// deserializer, so its other registered adapters apply to the fields of the
					// chosen class.
					return context.deserialize(json, TicketHeaderContentText.class);
				} else if (type.equals("color")) {
					return context.deserialize(json, TicketHeaderContentColor.class);
				} else if (type.equals("gradient_color")) {
					return context.deserialize(json, TicketHeaderContentGradient.class);
				} else if (type.equals("analog_clock")) {
					return context.deserialize(json, TicketHeaderContentAnalogClock.class);
				} else if (type.equals("image")) {
					return context.deserialize(json, TicketHeaderContentImage.class);
				} else if (type.equals("animated_image")) {
					// A new Gson is built on each call with only the animation params deserializer
					// registered, so adapters of the calling Gson do not apply inside this object.
					GsonBuilder builder = new GsonBuilder();
					builder.registerTypeAdapter(TicketHeaderAnimationParams.class, new TicketHeaderAnimationParamsDeserializer());
					Gson gson = builder.create();
					return gson.fromJson(json, TicketHeaderContentImageAnimated.class);
				} else if (type.equals("countdown_security_method")) {
					return context.deserialize(json, TicketHeaderContentCountDown.class);
				} else if (type.equals("countup_security_method")) {
					return context.deserialize(json, TicketHeaderContentCountUp.class);
				}
			}
		}
		// Reached for every unmatched case; callers receive null and must check for it.
		return null;
	}

	/**
	 * Deserialize a {@code TicketHeaderContent} object depending on the "type" property.
	 *
	 * @param json 		Container of deserialized JSON data
	 * @param context 	Context for deserialization that is passed to a custom deserializer during invocation of its deserialize method
	 *
	 * @return The deserialized {@code TicketHeaderContent} or null if the type is unknown
	 */
	private static TicketHeaderContent deserializeContent(final JsonElement json, final JsonDeserializationContext context) throws JsonParseException {
		// Applies the same mapping as deserialize and returns the result typed as
		// TicketHeaderContent, with null for the same unmatched inputs.
		if (json.isJsonObject()) {
			JsonObject rootObj = json.getAsJsonObject();

			if (rootObj.has("type") && rootObj.get("type").isJsonPrimitive()) {
				String type = rootObj.get("type").getAsString();
				if (type.equals("inherit")) {
					return new TicketHeaderContentInheritance();
				} else if (type.equals("text")) {
					return context.deserialize(json, TicketHeaderContentText.class);
				} else if (type.equals("color")) {
					return context.deserialize(json, TicketHeaderContentColor.class);
				} else if (type.equals("gradient_color")) {
					return context.deserialize(json, TicketHeaderContentGradient.class);
				} else if (type.equals("analog_clock")) {
					return context.deserialize(json, TicketHeaderContentAnalogClock.class);
				} else if (type.equals("image")) {
					return context.deserialize(json, TicketHeaderContentImage.class);
				} else if (type.equals("animated_image")) {
					// As above, this builds its own Gson that knows only the animation params
					// deserializer.
					GsonBuilder builder = new GsonBuilder();
					builder.registerTypeAdapter(TicketHeaderAnimationParams.class, new TicketHeaderAnimationParamsDeserializer());
					Gson gson = builder.create();
					return gson.fromJson(json, TicketHeaderContentImageAnimated.class);
				} else if (type.equals("countdown_security_method")) {
					return context.deserialize(json, TicketHeaderContentCountDown.class);
				} else if (type.equals("countup_security_method")) {
					return context.deserialize(json, TicketHeaderContentCountUp.class);
				}
			}
		}
		return null;
	}
}
