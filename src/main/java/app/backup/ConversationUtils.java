/*
 * Helpers for conv#<callId># note ids and for chunk overlap: they build the prefix, find the next
 * index after the highest parsed one, and cut a tail from a saved chunk to open the next chunk.
 */
package app.backup;

import java.util.List;

public abstract class ConversationUtils {
    /**
     * For prefix conv#a#, ids conv#a#0 and conv#a#4 give 5. No matching ids, or only non-numeric
     * suffixes, give 0.
     */
    public static int nextIndex(List<String> externalIds, String callId) {
        String prefix = buildPrefix(callId);
        int maxIndex = -1;
        for (String externalId : externalIds) {
            if (externalId == null || !externalId.startsWith(prefix)) continue;
            try {
                int idx = Integer.parseInt(externalId.substring(prefix.length()));
                maxIndex = Math.max(maxIndex, idx);
            } catch (NumberFormatException ignored) {}
        }
        return maxIndex + 1;
    }

    public static String tailSnippet(String text) {
        if (text == null) {
            return "";
        } else {
            String s = text.trim();
            // Takes a quarter of the trimmed length; for example, 800 characters give 200 with
            // start at 600. Under 160 characters the quarter is below 40, and nothing is kept.
            int len = (int)(s.length() * 0.25);
            if (len < 40) {
                return "";
            } else {
                int start = s.length() - len;
                int paraEnd = s.indexOf('\n', start);
                int wordEnd = s.indexOf(' ', start);

                // A newline after start is preferred over a space, so the tail begins at a line
                // boundary when one exists. With neither, the cut falls mid-word.
                if (paraEnd >= 0) {
                    start = paraEnd + 1;
                } else if (wordEnd >= 0) {
                    start = wordEnd + 1;
                }

                return start >= s.length() ? "" : s.substring(start);
            }
        }
    }

    public static String buildPrefix(String callId) {
        return "conv#" + callId + "#";
    }
}
