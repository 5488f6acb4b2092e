package de.rendavia.mticket.common;

import android.annotation.SuppressLint;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

/**
 * Helper class to generate a URI with punycode-hostname. Moreover, this class is also used to
 * generate some point of data from a String-URL.
 */
public class UriHelper {

    public static String TAG = UriHelper.class.getSimpleName();

    private UriHelper() {
    }

    /**
     * Generate URI with punycode-encoded hostname.
     *
     * @param url  the url as String
     * @return a URI instance or null, if a problem occurs.
     */
    public static URI getPunyCodeUri(String url) {
        URI uri;
        try {
            // Malformed input throws URISyntaxException, and the method then returns null. The
            // host is read through java.net.URL because URI leaves the host null for non-ASCII
            // names.
            URI u = new URI(url);
            String hostPuny = convertHostToAscii(getHost(url));
            uri = new URI(u.getScheme(), u.getUserInfo(), hostPuny, u.getPort(), u.getPath(), u.getQuery(), u.getFragment());
        } catch (URISyntaxException e) {
            LogCat.v(TAG, "URISyntaxException for url " + url + ": " + e.getMessage());
            uri = null;
        }

        return uri;
    }

    /**
     * Convert any hostname to its ACE (punycode) form.
     * Example: "straße.de" returns "xn--strae-oqa.de"
     *
     * @param host The hostname (without path or other stuff).
     * @return The host as punycode string.
     */
    public static String convertHostToAscii(String host) {
        // IDN.toASCII throws IllegalArgumentException for labels it cannot convert, and neither
        // this method nor getPunyCodeUri catches it.
        return IDN.toASCII(host);
    }

    /**
     * Reverse of convertHostToAscii() - decode a new-style punycoded domain to the unicode notation.
     *
     * @param host The hostname (without path or other stuff).
     * @return The internationalized domain name for <code>input</code>.
     * Example: input: "xn--strae-oqa.de" returns "straße.de"
     */
    @SuppressLint("NewApi")
    public static String convertHostToUnicode(String host) {
        return IDN.toUnicode(host);
    }

    /**
     * Extract hostname without path.
     *
     * @param url url
     * @return The host-name. May be empty if <code>url</code> is null or invalid.
     */
    public static String getHost(String url) {
        String host = "";
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
        }
        return host;
    }

    /**
     * Dots are not allowed, so only a single label matches. "example.de" and "" give false, and
     * null throws.
     */
    public static boolean isAsciiDomainName(String domain) {
        // Allowed: -, a-z, A-Z & 0-9
        return domain.matches("[-a-zA-Z0-9]+");
    }

    /**
     * Example: www.example.de would return "example".
     *
     * @param url Any url.
     * @return The sld. If URL is empty or null, returns an empty string ("").
     */
    public static String getSecondLevelDomainName(String url) {
        String host = getHost(url);
        int lastDot = host.lastIndexOf(".");

        // We go the easy way and ignore edge cases.
        host = lastDot >= 0 ? host.substring(0, lastDot) : host;

        int secondLastDot = host.lastIndexOf(".");
        String domain = secondLastDot >= 0 ? host.substring(secondLastDot + 1) : host;

        return domain;
    }

    /**
     * Converts a URL-decoded query string into a simple HashMap like follows:
     * input: ShopID=578&CheckInID=768
     * output: [ShopID, 578], [CheckInID, 768]
     *
     * @param query The query string (pure = without prefixing "?")
     * @return HashMap<String, String> The converted hashmap.
     */
    public static HashMap<String, String> convertUrlQueryToHashMap(String query) {
        // Init & Split by '&'
        HashMap<String, String> tmp = new HashMap<String, String>();
        // A null query throws. An empty query gives one empty pair, which is skipped.
        String[] pairs = query.split("&");

        // Detect key/value =
        for (String urlParams : pairs) {
            // "a=b=c" splits into three parts and "a=" into one part, because trailing empty
            // strings are dropped, so both are skipped. For duplicate keys the last one wins, and
            // values are not URL-decoded.
            String[] keyValuePairs = urlParams.split("=");
            // Only accept 1 key + 1 argument
            if (keyValuePairs.length == 2) {
                tmp.put(keyValuePairs[0], keyValuePairs[1]);
            }
        }

        return tmp;
    }
}
