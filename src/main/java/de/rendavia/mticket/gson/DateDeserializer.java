package de.rendavia.mticket.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date deserializer for gson accepting formatted date strings or epoch milliseconds.
 */
public class DateDeserializer implements JsonDeserializer {
	
	private static final String TAG = DateDeserializer.class.getSimpleName();

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * SimpleDateFormat keeps parse state per instance, so one deserializer must not parse on
	 * several threads at once.
	 */
	private DateFormat dateFormat;

	/**
	 * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement,
	 *      java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
	 */
	@Override
	public Object deserialize(final JsonElement element, final Type type, final JsonDeserializationContext context) throws JsonParseException {
		return parseDate(element);
	}

	/**
	 * Constructor using the default {@code DATE_PATTERN}.
	 */
	public DateDeserializer() {
		this(DATE_PATTERN);
	}

	/**
	 * @param pattern User-defined format pattern
	 */
	private DateDeserializer(final String pattern) {
		// Locale.ENGLISH keeps parsing independent of the device locale. Strings are read in the
		// default time zone.
		dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
	}

	/**
	 * @param jsonElement The JSON data
	 * @return Date object or null if parsing failed
	 * @throws JsonParseException
	 */
	private Date parseDate(final JsonElement jsonElement) throws JsonParseException {
		// JSON null, objects, arrays, booleans and unparseable strings all give null. Only a parse
		// failure is logged.
		Date date = null;
		try {
			if (jsonElement.isJsonPrimitive()) {
				JsonPrimitive jsonPrim = jsonElement.getAsJsonPrimitive();
				if (jsonPrim.isString()) {
					date = dateFormat.parse(jsonPrim.getAsString());
				} else if (jsonPrim.isNumber()) {
					// Numbers are epoch milliseconds, so 1000 is one second after 1970-01-01
					// 00:00:00 UTC.
					date = new Date(jsonPrim.getAsLong());
				}
			}
		} catch (ParseException e) {
			LogCat.e(TAG, "deserialize " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		return date;
	}
}
