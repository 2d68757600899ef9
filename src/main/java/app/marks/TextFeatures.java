/*
 * Turns a sender and message text into string features for similarity matching. extractFeatures
 * gathers a sender kind from classifySender, word unigrams and adjacent bigrams from tokenize,
 * space-padded character 3 to 5 grams, a length bucket and a URL flag. Prefixes such as "snd:",
 * "w:" and "c:" keep the families from colliding. The list can hold duplicates; MarkClassifier
 * turns it into a set.
 */
package app.marks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class TextFeatures {
    public static final Pattern urlPattern = Pattern.compile("https?://|www\\.|\\b\\S+\\.(ru|com|net|link|xyz|top|info|online)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Any letter makes the sender "alpha", or "person" when it is only letters and spaces with an
     * inner space; "John Smith" gives person and "BANK1" gives alpha. With no letters, the count
     * of digits decides: "900" is short, "+7 912 345-67-89" (11 digits) is mobile, 7 to 9 or 12
     * and more digits are num, and blank is unknown.
     */
    public static String classifySender(String sender) {
        if (sender == null) sender = "";
        sender = sender.trim();
        if (sender.isEmpty()) return "unknown";
        boolean hasLetters = false;
        for (int i = 0; i < sender.length(); i++) {
            if (Character.isLetter(sender.charAt(i))) {
                hasLetters = true;
                break;
            }
        }
        String digits = sender.replaceAll("\\D", "");
        if (hasLetters) {
            boolean onlyAlpha = true;
            for (int i = 0; i < sender.length(); i++) {
                char ch = sender.charAt(i);
                if (!(Character.isLetter(ch) || Character.isWhitespace(ch))) {
                    onlyAlpha = false;
                    break;
                }
            }
            if (onlyAlpha && sender.trim().contains(" ")) {
                return "person";
            }
            return "alpha";
        }
        if (!digits.isEmpty()) {
            if (digits.length() <= 6) return "short";
            if (digits.length() == 10 || digits.length() == 11) return "mobile";
        }
        return "num";
    }

    /**
     * Lowercases with the root locale and splits on any non letter-or-digit character, so "Hi,
     * Bob!" gives [hi, bob]; empty runs add nothing.
     */
    public static List<String> tokenize(String text) {
        if (text == null) text = "";
        text = text.toLowerCase(Locale.ROOT);
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                if (sb.length() > 0) {
                    tokens.add(sb.toString());
                    sb.setLength(0);
                }
            }
        }
        if (sb.length() > 0) tokens.add(sb.toString());
        return tokens;
    }

    public static List<String> extractFeatures(String sender, String text) {
        List<String> f = new ArrayList<>();
        f.add("snd:" + classifySender(sender));
        List<String> toks = tokenize(text);
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            f.add("w:" + t);
            if (i + 1 < toks.size()) {
                f.add("w:" + t + "_" + toks.get(i + 1));
            }
        }
        // Padding marks word edges: "hi" becomes " hi " (length 4), giving " hi" and "hi " for
        // n=3, " hi " for n=4 and nothing for n=5.
        for (String t : toks) {
            String p = " " + t + " ";
            int L = p.length();
            for (int n = 3; n <= 5; n++) {
                for (int i = 0; i + n <= L; i++) {
                    String ng = p.substring(i, i + n);
                    f.add("c:" + ng);
                }
            }
        }
        // The bucket uses raw character length, punctuation included: under 40 is s, under 120 is
        // m, and anything longer is l.
        int ln = text != null ? text.length() : 0;
        String lb;
        if (ln < 40) {
            lb = "s";
        } else if (ln < 120) {
            lb = "m";
        } else {
            lb = "l";
        }
        f.add("len:" + lb);
        String txt = (text == null ? "" : text).toLowerCase(Locale.ROOT);
        if (urlPattern.matcher(txt).find()) {
            f.add("has:url");
        }
        return f;
    }
}
