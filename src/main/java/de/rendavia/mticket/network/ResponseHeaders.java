/*
 * Flattens response headers, a map from name to a list of values, into an Android Bundle with one
 * string per name, or wraps an existing Bundle. Lookups and logging both read from that Bundle.
 */
package de.rendavia.mticket.network;

import android.os.Bundle;

import de.rendavia.mticket.common.LogCat;

import java.util.List;
import java.util.Map;

/**
 * A lightweight class to hold the headers of a network response.
 */
public final class ResponseHeaders {


    private Bundle bundle;

    public ResponseHeaders(Map<String, List<String>> headers) {
        bundle = new Bundle(headers.size());

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Joins the values with ", ": values [a, b] become "a, b", and an empty list is stored
            // as an empty string.
            String value = "";
            for (String v : entry.getValue()) {
                value = value + v + ", ";
            }
            // remove ending ", "
            if (value.endsWith(", ")) {
                value = value.substring(0, value.length() - 2);
            }
            bundle.putString(entry.getKey(), value);
        }
    }

    /**
     * Uses the given Bundle directly, so getBundle returns that same object.
     */
    public ResponseHeaders(Bundle bundle) {
        this.bundle = bundle;
    }

    public final boolean hasHeader(String headerKey) {
        return bundle.containsKey(headerKey);
    }

    public final String getHeader(String headerKey) {
        return bundle.getString(headerKey);
    }

    public final void logHeaders(String tag) {
        for (String key : bundle.keySet()) {
            LogCat.v(tag, key + ": " + bundle.getString(key));
        }
    }

    public final Bundle getBundle() {
        return bundle;
    }
}
