// Stand-in for the app's llama.cpp JNI bridge (native library with a GGUF model), which no
// registry serves. It runs on the JVM: a "model" is any existing file; completion builds JSON
// that fits the given schema from the user text; embeddings are hashed vectors of its words.
package io.veldetra.app.cascade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LlamaJni {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, String> MODELS = new ConcurrentHashMap<>();
    private static final int DIM = 256;

    private LlamaJni() {}

    public static boolean isLoaded() { return true; }

    /** A handle for an existing model file, 0 otherwise. */
    public static long nativeInit(String path, int threads, int context) {
        if (path == null || !new File(path).isFile()) return 0L;
        long h = NEXT.getAndIncrement();
        MODELS.put(h, path);
        return h;
    }

    public static long nativeInitEmbed(String path, int threads, int context) {
        return nativeInit(path, threads, context);
    }

    public static void nativeFree(long handle) { MODELS.remove(handle); }

    /** JSON fitting the schema, built from the user text; "" for an unknown handle. */
    public static String nativeComplete(long handle, String system, String user, String schema,
                                        float temperature, int maxTokens) {
        if (!MODELS.containsKey(handle) || schema == null) return "";
        try {
            return String.valueOf(fill(new JSONObject(schema), "", system == null ? "" : system,
                    user == null ? "" : user));
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Plain completion from the data the user text gives: the first item of each of its lists
     * ("- ..." lines), or without lists its sentences; cut to maxTokens words.
     */
    public static String nativeGenerate(long handle, String system, String user,
                                        float temperature, int maxTokens) {
        if (!MODELS.containsKey(handle) || user == null) return "";
        List<String> said = new ArrayList<>();
        boolean inList = false;
        for (String line : user.split("\n")) {
            boolean item = line.startsWith("- ") && !line.substring(2).isBlank();
            if (item && !inList) {
                String s = line.substring(2).trim();
                s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                said.add(s.matches(".*[.!?…]$") ? s : s + ".");
            }
            inList = item;
        }
        StringBuilder sb = new StringBuilder();
        int words = 0;
        for (String w : String.join(" ", said.isEmpty() ? sentences(user) : said).split("\\s+")) {
            if (w.isEmpty() || words++ >= maxTokens) continue;
            sb.append(sb.length() == 0 ? "" : " ").append(w);
        }
        return sb.toString();
    }

    /** Unit vector of the hashed word stems of the text. */
    public static float[] nativeEmbed(long handle, String text) {
        if (!MODELS.containsKey(handle) || text == null) return null;
        float[] v = new float[DIM];
        double norm = 0;
        for (String s : stems(text)) v[Math.floorMod(s.hashCode(), DIM)] += 1f;
        for (float x : v) norm += x * x;
        if (norm == 0) return v;
        for (int i = 0; i < DIM; i++) v[i] /= (float) Math.sqrt(norm);
        return v;
    }

    // --- schema filling ---

    /**
     * Strings and string lists come from the sentences of the text; an object list gets one item
     * per sentence that names someone (a capitalised word inside it), with the word before the
     * name as the first required field. A text whose first line is compared with the rest gets
     * its first enum value, or true, when the words of the first line are found in the rest, else
     * its last value, or false. A lone statement gets the enum value, or the yes/no, whose words
     * it holds (see {@link #named}); with none, the enum value the instructions give as the
     * default, else its last, and false.
     * Numbers are the first number of the text, within the schema's bounds (else its minimum).
     */
    private static Object fill(JSONObject schema, String key, String system, String text) throws JSONException {
        String type = schema.optString("type");
        JSONArray en = schema.optJSONArray("enum");
        boolean lone = rest(text).isEmpty();
        if (en != null && en.length() > 0) {
            if (!lone) return en.get(affirmative(text) ? 0 : en.length() - 1);
            int at = named(key, system, text, en);
            return en.get(at >= 0 ? at : stated(system, en));
        }
        switch (type) {
            case "object": {
                JSONObject out = new JSONObject();
                JSONObject props = schema.optJSONObject("properties");
                if (props == null) return out;
                for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String k = it.next();
                    out.put(k, fill(props.getJSONObject(k), k, system, text));
                }
                return out;
            }
            case "array": {
                JSONArray out = new JSONArray();
                JSONObject items = schema.optJSONObject("items");
                int max = schema.optInt("maxItems", 8);
                for (String s : sentences(text)) {
                    if (out.length() >= max || items == null) break;
                    if ("object".equals(items.optString("type"))) {
                        JSONObject o = person(items, s);
                        if (o != null) out.put(o);
                    } else {
                        out.put(cut(s, items.optInt("maxLength", 200)));
                    }
                }
                return out;
            }
            case "boolean":
                if (lone) return named(key, system, text, new JSONArray().put(true).put(false)) == 0;
                return affirmative(text);
            case "integer":
            case "number": {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{1,9}").matcher(text);
                int min = schema.optInt("minimum", 0);
                int n = m.find() ? Integer.parseInt(m.group()) : min;
                return Math.max(min, Math.min(schema.optInt("maximum", Integer.MAX_VALUE), n));
            }
            default: {
                List<String> ss = sentences(firstLine(text));
                return cut(ss.isEmpty() ? "" : ss.get(0).split("\\s+")[0], schema.optInt("maxLength", 200));
            }
        }
    }

    private static JSONObject person(JSONObject items, String sentence) throws JSONException {
        String[] w = sentence.replaceAll("[^\\p{L}\\s-]", " ").trim().split("\\s+");
        int at = -1;
        for (int i = 1; i < w.length && at < 0; i++) {
            if (w[i].length() >= 3 && Character.isUpperCase(w[i].charAt(0))) at = i;
        }
        if (at < 0) return null;
        JSONObject props = items.optJSONObject("properties");
        JSONArray req = items.optJSONArray("required");
        String first = req != null && req.length() > 0 ? req.getString(0) : null;
        JSONObject o = new JSONObject();
        for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, "name".equals(k) ? w[at] : k.equals(first) ? w[at - 1].toLowerCase() : "");
        }
        return o;
    }

    /**
     * The value whose words occur most in the text: its name and the instruction lines that give
     * it ("value — ..." or "key=value ..."), counting only words that no other value's lines hold;
     * -1 when none occurs.
     */
    private static int named(String key, String system, String text, JSONArray values) throws JSONException {
        List<Set<String>> given = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            String v = String.valueOf(values.get(i));
            StringBuilder sb = new StringBuilder(v);
            for (String line : system.split("\n")) {
                String l = line.trim();
                if (l.startsWith(v + " —") || l.startsWith(key + "=" + v)) sb.append(' ').append(l);
            }
            given.add(stems(sb.toString()));
        }
        Set<String> words = stems(text);
        int best = -1, bestHits = 0;
        for (int i = 0; i < given.size(); i++) {
            int hits = 0;
            for (String s : given.get(i)) {
                boolean shared = false;
                for (int j = 0; j < given.size(); j++) shared |= j != i && given.get(j).contains(s);
                if (!shared && words.contains(s)) hits++;
            }
            if (hits > bestHits) { best = i; bestHits = hits; }
        }
        return best;
    }

    /** The value the instructions give as the default ("v — по умолчанию", "Сомневаешься — v"), else the last. */
    private static int stated(String system, JSONArray values) throws JSONException {
        String s = system.toLowerCase();
        for (int i = 0; i < values.length(); i++) {
            String v = String.valueOf(values.get(i)).toLowerCase();
            if (s.contains(v + " — по умолчанию") || s.contains("сомневаешься — " + v)) return i;
        }
        return values.length() - 1;
    }

    private static boolean affirmative(String text) {
        Set<String> head = stems(firstLine(text));
        Set<String> tail = stems(rest(text));
        if (tail.isEmpty() || head.isEmpty()) return true;
        int found = 0;
        for (String s : head) if (tail.contains(s)) found++;
        return found * 2 >= head.size();
    }

    private static String firstLine(String text) {
        int nl = text.indexOf('\n');
        return stripLabel(nl < 0 ? text : text.substring(0, nl));
    }

    private static String rest(String text) {
        int nl = text.indexOf('\n');
        if (nl < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : text.substring(nl + 1).split("\n")) sb.append(stripLabel(line)).append(' ');
        return sb.toString().trim();
    }

    /** Drops a leading "ЛАБЕЛ:", "1." or "-" from a line of the prompt. */
    private static String stripLabel(String line) {
        return line.replaceFirst("^\\s*(\\p{Lu}{3,}:|\\d+\\.|-)\\s*", "").trim();
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            for (String s : stripLabel(line).split("(?<=[.!?…])\\s+")) {
                if (!s.trim().isEmpty()) out.add(s.trim());
            }
        }
        return out;
    }

    private static Set<String> stems(String text) {
        Set<String> out = new HashSet<>();
        for (String w : text.toLowerCase().replace('ё', 'е').split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 3) out.add(w.length() > 5 ? w.substring(0, 5) : w);
        }
        return out;
    }

    private static String cut(String s, int max) { return s.length() <= max ? s : s.substring(0, max); }
}
