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
            return String.valueOf(fill(new JSONObject(schema), user == null ? "" : user));
        } catch (JSONException e) {
            return "";
        }
    }

    /** Plain completion: the user text's sentences, cut to maxTokens words. */
    public static String nativeGenerate(long handle, String system, String user,
                                        float temperature, int maxTokens) {
        if (!MODELS.containsKey(handle) || user == null) return "";
        StringBuilder sb = new StringBuilder();
        int words = 0;
        for (String w : String.join(" ", sentences(user)).split("\\s+")) {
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
     * name as the first required field. An enum takes its first value when the words of the
     * text's first line are found in the rest (or nothing follows it), else its last; a boolean is
     * true only when a rest exists and backs the first line; numbers take their minimum.
     */
    private static Object fill(JSONObject schema, String text) throws JSONException {
        String type = schema.optString("type");
        JSONArray en = schema.optJSONArray("enum");
        if (en != null && en.length() > 0) return en.get(affirmative(text) ? 0 : en.length() - 1);
        switch (type) {
            case "object": {
                JSONObject out = new JSONObject();
                JSONObject props = schema.optJSONObject("properties");
                if (props == null) return out;
                for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String k = it.next();
                    out.put(k, fill(props.getJSONObject(k), text));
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
                return rest(text).length() > 0 && affirmative(text);
            case "integer":
            case "number":
                return schema.optInt("minimum", 0);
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
