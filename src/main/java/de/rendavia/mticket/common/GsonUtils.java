package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import de.rendavia.mticket.gson.DateDeserializer;
import de.rendavia.mticket.gson.TicketHeaderContentDeserializer;
import de.rendavia.mticket.model.JsonValueMap;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.response.IntegerSerializer;
import de.rendavia.mticket.response.JsonValueMapDeserializer;

import java.util.Date;

/**
 * Provides JSON helper functions and preconfigured GSON instance
 */
public class GsonUtils {

    /**
     * Built once when the class loads and shared; the adapters registered below affect every
     * caller of getGson.
     */
    private static Gson gson;

    static {
        // Adds custom handling for JsonValueMap, Integer, TicketHeaderContent and Date; all other
        // types use the Gson defaults.
        gson = new GsonBuilder()
                .registerTypeAdapter(JsonValueMap.class, new JsonValueMapDeserializer())
                .registerTypeAdapter(Integer.class, new IntegerSerializer())
                .registerTypeAdapter(TicketHeaderContent.class, new TicketHeaderContentDeserializer())
                // One DateDeserializer per date: a shared one must not parse on several threads.
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> (Date) new DateDeserializer().deserialize(json, type, context))
                .create();
    }

    /**
     * Returns a preconfigured GSON instance
     * @return GSON instance
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * Checks if element is JSON null element or Java null
     * @param o JSON element
     * @return is null or not
     */
    public static boolean isNull(JsonElement o) {
        // Treats a missing member and an explicit JSON null alike.
        return o == null || o.isJsonNull();
    }

}
