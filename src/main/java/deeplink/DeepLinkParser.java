/*
 * Classifies "veldetra:" deep-link strings by plain string scanning. resolveTarget checks the
 * scheme with isVeldetraUrl and reads the host via getHost. It then reads the "say" and "voice"
 * query values from getQueryParam, whose names and values are percent-decoded by
 * decodeUrlComponent and hexDigitValue. Nothing is stored between calls.
 */
package deeplink;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class DeepLinkParser {
    /**
     * Escapes become raw bytes, and the whole buffer is read as UTF-8 at the end, so "%C3%A9"
     * yields the single character "é". Input with no '%' and no '+' comes back unchanged.
     */
    public static String decodeUrlComponent(String value) {
        if (value.indexOf('%') < 0 && value.indexOf('+') < 0) {
            return value;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            // For "%4a", hi is 4 and lo is 10, giving byte 74. A '%' that lacks two hex digits
            // after it is copied literally.
            int hi = ch == '%' && i + 2 < value.length() ? hexDigitValue(value.charAt(i + 1)) : -1;
            int lo = hi >= 0 ? hexDigitValue(value.charAt(i + 2)) : -1;
            byte[] payload;

            if (hi >= 0 && lo >= 0) {
                out.write((hi * 16) + lo);
                i += 3;
                continue;
            }

            if (ch == '+') {
                out.write(' ');
            } else {
                payload = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                // A high surrogate is encoded together with the next char, so a supplementary
                // character stays whole.
                if (Character.isHighSurrogate(ch) && i + 1 < value.length()) {
                    payload = value.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }

                out.write(payload, 0, payload.length);
            }

            i++;
        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static int hexDigitValue(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }

        if (ch >= 'a' && ch <= 'f') {
            return (ch - 'a') + 10;
        }

        if (ch >= 'A' && ch <= 'F') {
            return (ch - 'A') + 10;
        }

        return -1;
    }

    public static String getHost(String url) {
        int i = 9; // "veldetra:".length()
        while (i < url.length() && url.charAt(i) == '/') {
            i++;
        }

        int j = i;
        while (j < url.length()) {
            char ch = url.charAt(j);
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
            j++;
        }

        String substring = url.substring(i, j);
        return substring.toLowerCase(Locale.ROOT);
    }

    public static boolean isVeldetraUrl(String url) {
        if (url == null || url.length() < 9) {
            return false;
        }

        return url.regionMatches(true, 0, "veldetra:", 0, 9);
    }

    public static LinkTarget resolveTarget(String url) {
        if (!isVeldetraUrl(url)) {
            return LinkTarget.PANEL;
        }

        if (getHost(url).equals("first-contact")) {
            return LinkTarget.FIRST_CONTACT;
        }

        if (getHost(url).equals("call")) {
            return LinkTarget.VOICE;
        }

        String say = getSayText(url);
        if (say != null && !say.trim().isEmpty()) {
            return LinkTarget.ASK;
        }

        if ("1".equals(getQueryParam(url, "voice"))) {
            return LinkTarget.VOICE;
        }

        return LinkTarget.PANEL;
    }

    /**
     * Only the text between the first '?' and a later '#' is searched. The first pair whose
     * decoded name matches wins, a bare name gives "", and no match gives null. For
     * "?say=hi+there" and "say" it returns "hi there".
     */
    public static String getQueryParam(String url, String name) {
        int questionIndex = url.indexOf('?');
        if (questionIndex < 0) {
            return null;
        }

        int hashIndex = url.indexOf('#', questionIndex);
        int endIndex = hashIndex >= 0 ? hashIndex : url.length();
        String query = url.substring(questionIndex + 1, endIndex);
        int index = 0;
        // Using <= lets a trailing empty pair still be visited.
        while (index <= query.length()) {
            int nextAmp = query.indexOf('&', index);
            if (nextAmp < 0) {
                nextAmp = query.length();
            }

            String pair = query.substring(index, nextAmp);
            int equalsIndex = pair.indexOf('=');
            String rawName = equalsIndex < 0 ? pair : pair.substring(0, equalsIndex);
            if (decodeUrlComponent(rawName).equals(name)) {
                if (equalsIndex < 0) {
                    return "";
                }

                return decodeUrlComponent(pair.substring(equalsIndex + 1));
            }

            index = nextAmp + 1;
        }

        return null;
    }

    public static String getSayText(String url) {
        if (!isVeldetraUrl(url)) {
            return null;
        }

        return getQueryParam(url, "say");
    }

    public enum LinkTarget {
        PANEL,
        ASK,
        VOICE,
        FIRST_CONTACT
    }
}
