/*
 * Reads and writes JSON text by plain string scanning, without building a tree. quote and escape
 * turn a Java string into a JSON string literal. Every getter reaches its value through
 * findValueStart, either directly or by way of getValue. findValueStart locates the quoted key and
 * returns the index just after the colon and whitespace. parseString and skipString treat a
 * backslash the same way, so getStringList can decode an element and then step past exactly the
 * characters that were read.
 */
package app.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal JSON utilities (no external libs).
 */
public abstract class JsonUtil {

    /**
     * Null input gives an empty literal, because escape returns "" for null. For example, a"b
     * becomes "a\"b".
     */
    public static String quote(String s) {
        return "\"" + escape(s) + "\"";
    }

    public static String escape(String s) {
        // Null is mapped to an empty string so that quote(null) still yields a valid literal
        // rather than the text null.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Returns the raw JSON text of the value after "key": — strips quotes from strings. */
    public static String getValue(String json, String key) {
        int pos = findValueStart(json, key);
        if (pos < 0) return null;
        // A quoted value comes back decoded. Otherwise the raw text up to the next comma, closing
        // brace or bracket is returned trimmed, e.g. "n": 42} → "42". The result is null when the
        // key is absent or nothing follows it.
        if (json.charAt(pos) == '"') {
            return parseString(json, pos);
        }
        int end = pos;
        while (end < json.length() && ",}]".indexOf(json.charAt(end)) < 0) end++;
        return json.substring(pos, end).trim();
    }

    /** Parse a JSON array of strings after "key": */
    public static List getStringList(String json, String key) {
        List result = new ArrayList<>();
        int pos = findValueStart(json, key);
        // Returns an empty list, not null, when the key is missing or its value is not an array.
        if (pos < 0 || json.charAt(pos) != '[') return result;
        pos++;
        while (pos < json.length()) {
            // Only spaces, commas and newlines are skipped between elements.
            while (pos < json.length() && (json.charAt(pos) == ' '
                || json.charAt(pos) == ',' || json.charAt(pos) == '\n')) pos++;
            if (pos >= json.length() || json.charAt(pos) == ']') break;
            if (json.charAt(pos) == '"') {
                result.add(parseString(json, pos));
                pos = skipString(json, pos);
            } else {
                // A non-string element stops the scan, and the strings gathered so far are
                // returned.
                break;
            }
        }
        return result;
    }

    /** Parse a JSON array of integers after "key": → returns null entries for invalid tokens. */
    public static List getIntList(String json, String key) {
        List result = new ArrayList<>();
        int pos = findValueStart(json, key);
        if (pos < 0 || json.charAt(pos) != '[') return result;
        // The array is taken to end at the first ']' after the value start.
        int end = json.indexOf(']', pos);
        if (end < 0) return result;
        String arr = json.substring(pos + 1, end).trim();
        if (arr.isEmpty()) return result;
        for (String tok : arr.split(",")) {
            try {
                // Each token is parsed as a double and then rounded, e.g. 2.5 → 3. A token such as
                // x adds a null entry, so positions still match the tokens.
                double d = Double.parseDouble(tok.trim());
                result.add((int) Math.round(d));
            } catch (NumberFormatException e) {
                result.add(null);
            }
        }
        return result;
    }

    /** Parse a JSON array of objects (returns raw {...} substrings) after "key": */
    public static List getObjectList(String json, String key) {
        List result = new ArrayList<>();
        int pos = findValueStart(json, key);
        if (pos < 0 || json.charAt(pos) != '[') return result;
        pos++;
        while (pos < json.length()) {
            while (pos < json.length() && json.charAt(pos) != '{'
                && json.charAt(pos) != ']') pos++;
            if (pos >= json.length() || json.charAt(pos) == ']') break;
            // depth counts braces outside strings only. Inside a string, a backslash skips the
            // next character, so \" does not end the string. The object ends when depth returns to
            // 0, leaving pos just after its '}'.
            int depth = 0;
            int start = pos;
            boolean inStr = false;
            while (pos < json.length()) {
                char c = json.charAt(pos);
                if (inStr) {
                    if (c == '\\') pos++;
                    else if (c == '"') inStr = false;
                } else {
                    if (c == '"') inStr = true;
                    else if (c == '{') depth++;
                    else if (c == '}') {
                        depth--;
                        if (depth == 0) { pos++; break; }
                    }
                }
                pos++;
            }
            // If the text runs out before the braces balance, the partial object is dropped and
            // scanning stops.
            if (depth == 0) result.add(json.substring(start, pos));
            else break;
        }
        return result;
    }

    public static Integer getInteger(String json, String key) {
        String v = getValue(json, key);
        if (v == null) return null;
        try {
            // Decimals are rounded, e.g. 7.6 → 8. A quoted number also works, because getValue
            // strips the quotes. Missing or non-numeric values give null.
            double d = Double.parseDouble(v);
            return (int) Math.round(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean getBoolean(String json, String key) {
        String v = getValue(json, key);
        if (v == null) return null;
        // The match ignores case; any other text gives null.
        if ("true".equalsIgnoreCase(v))  return Boolean.TRUE;
        if ("false".equalsIgnoreCase(v)) return Boolean.FALSE;
        return null;
    }

    /** Skip past 'key': and whitespace, return index of value start. */
    public static int findValueStart(String json, String key) {
        if (json == null) return -1;
        String needle = "\"" + key + "\"";
        // Takes the first occurrence of the quoted key anywhere in the text, whatever its nesting.
        int idx = json.indexOf(needle);
        if (idx < 0) return -1;
        int pos = idx + needle.length();
        while (pos < json.length() && (json.charAt(pos) == ' '
            || json.charAt(pos) == ':'
            || json.charAt(pos) == '\n'
            || json.charAt(pos) == '\r'
            || json.charAt(pos) == '\t')) pos++;
        // Returns -1 when the key is the last thing in the text.
        return pos < json.length() ? pos : -1;
    }

    /** Parse a JSON-quoted string whose opening quote is at pos. */
    public static String parseString(String json, int pos) {
        StringBuilder sb = new StringBuilder();
        // Steps past the opening quote.
        pos++;
        while (pos < json.length()) {
            char c = json.charAt(pos);
            if (c == '\\' && pos + 1 < json.length()) {
                char escaped = json.charAt(pos + 1);
                switch (escaped) {
                    case '"':  sb.append('"');  break;
                    case '\\': sb.append('\\'); break;
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case 'u':
                        // The four hex digits are consumed by pos += 4, and pos += 2 below covers
                        // the backslash and u. If fewer than four characters remain, nothing is
                        // appended and only those two are skipped.
                        if (pos + 5 < json.length()) {
                            String hex = json.substring(pos + 2, pos + 6);
                            sb.append((char) Integer.parseInt(hex, 16));
                            pos += 4;
                        }
                        break;
                    // Any other escaped character is kept as is, e.g. \/ → /.
                    default:   sb.append(escaped); break;
                }
                pos += 2;
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
                pos++;
            }
        }
        // An unterminated string returns whatever was read.
        return sb.toString();
    }

    /** Skip past a complete JSON string starting at pos. */
    public static int skipString(String json, int pos) {
        pos++;
        while (pos < json.length()) {
            char c = json.charAt(pos);
            if (c == '\\') pos++;
            else if (c == '"') return pos + 1;
            pos++;
        }
        // Without a closing quote, the end of the text is returned.
        return json.length();
    }
}
