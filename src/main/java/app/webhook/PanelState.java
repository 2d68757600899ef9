/*
 * Holds the seven values one panel render needs and builds them from a content payload, a trip
 * payload and a login flag. fromPayloads parses each payload with parseObjectOrNull and reads
 * fields through optText. A missing, malformed or error payload therefore yields empty strings and
 * hasEnergy false instead of an exception.
 */
package app.webhook;

import org.json.JSONObject;

/** One panel render state. */
public final class PanelState {
  public final String assistantName;
  public final String assistantId;
  public final String contextLine;
  public final String energyLine;
  public final boolean hasEnergy;
  public final String mode;
  public final boolean loggedIn;

  public PanelState(
      String assistantName,
      String assistantId,
      String contextLine,
      String energyLine,
      boolean hasEnergy,
      String mode,
      boolean loggedIn) {
    this.assistantName = assistantName;
    this.assistantId = assistantId;
    this.contextLine = contextLine;
    this.energyLine = energyLine;
    this.hasEnergy = hasEnergy;
    this.mode = mode;
    this.loggedIn = loggedIn;
  }

  /**
   * Any key named error rejects the whole object, even one whose value is null; blank text and
   * invalid JSON also give null.
   */
  public static JSONObject parseObjectOrNull(String json) {
    if (json == null || json.trim().isEmpty()) return null;
    try {
      JSONObject o = new JSONObject(json);
      if (o.has("error")) return null;
      return o;
    } catch (Exception e) {
      return null;
    }
  }

  public static String optText(JSONObject o, String key) {
    if (o == null) return "";
    Object value = o.opt(key);
    // JSON null maps to empty text, and numbers or booleans come out through toString, so 3 gives
    // "3".
    return value == null || value == JSONObject.NULL ? "" : value.toString();
  }

  public static PanelState fromPayloads(
      String contentJson, String tripJson, boolean loggedIn) {
    JSONObject content = parseObjectOrNull(contentJson);
    JSONObject trip = parseObjectOrNull(tripJson);
    // A missing or non-boolean hasEnergy counts as false.
    boolean hasEnergy = content != null && content.optBoolean("hasEnergy", false);
    return new PanelState(
        optText(content, "assistantName"),
        optText(content, "assistantId"),
        optText(content, "contextLine"),
        optText(content, "energyLine"),
        hasEnergy,
        optText(trip, "mode"),
        loggedIn);
  }
}
