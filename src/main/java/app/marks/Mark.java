/*
 * Immutable record of one marked message (source, text, label and timestamp) with a JSON round
 * trip that MarkStore uses to save and read marks.
 */
package app.marks;

import org.json.JSONObject;

public final class Mark {
    public final String source;
    public final String text;
    public final String label; // "important" or category
    public final long date;

    public Mark(String source, String text, String label, long date) {
        this.source = source;
        this.text = text;
        this.label = label;
        this.date = date;
    }

    /**
     * Null fields are written as "" and a null label as "important", so fromJson reads back the
     * same defaults; any exception yields an empty object rather than propagating.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("source", source != null ? source : "");
            o.put("text", text != null ? text : "");
            o.put("label", label != null ? label : "important");
            o.put("date", date);
            return o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Missing keys fall back to org.json defaults: "" for the strings, "important" for label and 0
     * for date.
     */
    public static Mark fromJson(JSONObject o) {
        return new Mark(
                o.optString("source"),
                o.optString("text"),
                o.optString("label", "important"),
                o.optLong("date")
        );
    }
}
