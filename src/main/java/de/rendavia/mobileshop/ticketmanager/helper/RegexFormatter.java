package de.rendavia.mobileshop.ticketmanager.helper;

import java.util.regex.Pattern;

/**
 * Translates PHP-style "/body/flags" regexes. REGEX_TRANSFROM_PATTERN is compiled with
 * Pattern.DOTALL, so the body may span lines.
 */
public class RegexFormatter {

    //matches a PHP regex with delimiters and modifiers
    public static final Pattern REGEX_TRANSFROM_PATTERN =Pattern.compile("^/(.+)/([isum]*)$",Pattern.DOTALL);

    /**
     * Transforms the phpPattern to a RegEx Pattern
     *
     * Parse REGEX from PHP to JAVA
     *
     * PHP                      JAVA
     * i (PCRE_CASELESS)        Pattern.CASE_INSENSITIVE
     * m (PCRE_MULTILINE)       Pattern.MULTILINE
     * s (PCRE_DOTALL)          Pattern.DOTALL
     * u (PCRE_UTF8)            ignored
     *
     * @param phpPattern
     * @return a compiled RegEx Pattern from Java for a php RegEx
     */
    public static Pattern createPatternFromPHP(String phpPattern) {
        String javaPattern = phpPattern;

        // Example: "/^[0-9]{5}$/i" gives the body "^[0-9]{5}$" compiled with CASE_INSENSITIVE.
        // Only '/' is recognised as a delimiter.
        int firstDelimIndex = phpPattern.indexOf("/");
        int lastDelimIndex = phpPattern.lastIndexOf("/");
        String regexFlags = "";

        //strip the PHP delimiters and read the modifiers
        if (lastDelimIndex > 0 && firstDelimIndex != lastDelimIndex) {
            // With fewer than two slashes, the whole string is compiled as is, with no flags.
            javaPattern = phpPattern.substring(firstDelimIndex + 1, lastDelimIndex);
            if (phpPattern.length() > lastDelimIndex) {
                // Empty when the last slash ends the string. Letters other than i, s and m are
                // ignored.
                regexFlags = phpPattern.substring(lastDelimIndex + 1);
            }
        }

        int flags = 0;

        //case insensitive
        if (regexFlags.contains("i")) {
            flags = flags | Pattern.CASE_INSENSITIVE;
        }
        //single line aka dotall mode
        if (regexFlags.contains("s")) {
            flags = flags | Pattern.DOTALL;
        }
        // UTF-8 modifier is ignored
        if (regexFlags.contains("u")) {
        }
        if (regexFlags.contains("m")) {
            flags = flags | Pattern.MULTILINE;
        }


        // A null input throws NullPointerException, and an invalid body throws
        // PatternSyntaxException.
        return Pattern.compile(javaPattern, flags);
    }
}
