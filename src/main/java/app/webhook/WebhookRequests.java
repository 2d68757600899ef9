/*
 * Turns caller strings into JSON request bodies and webhook paths, and reads response bodies back
 * into strings, flags or small holders without throwing. Builders trim their inputs and fall back
 * to null or a fixed minimal body on blank input or failure. Readers go through parseObject or
 * parseJsonArray, which turn blank or malformed text into null. Most readers then apply isOk and
 * nonBlankOrNull, so a failed envelope and an empty field both come out as null.
 */
package app.webhook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builders of webhook request bodies and paths, and tolerant parsers of
 * JSON response envelopes.
 */
public abstract class WebhookRequests {

  /**
   * Result of parseVoiceRoom; in the code shown, token and wsUrl are never empty, while callId and
   * roomName may be empty strings.
   */
  public static final class VoiceRoom {
    public final String callId;
    public final String roomName;
    public final String token;
    public final String wsUrl;

    public VoiceRoom(String callId, String roomName, String token, String wsUrl) {
      this.callId = callId;
      this.roomName = roomName;
      this.token = token;
      this.wsUrl = wsUrl;
    }
  }

  /** {@code {"text"[,"context"][,"assistant"][,"history"]}}; null when text blank. */
  public static String buildChatRequest(
      String text, String inviteContext, String historyJson, String assistantId) {
    // Optional fields are added only when non-blank. A history that is not a valid JSON array is
    // dropped silently instead of failing the request.
    if (isBlank(text)) return null;
    try {
      JSONObject o = new JSONObject();
      o.put("text", text.trim());
      if (!isBlank(inviteContext)) o.put("context", inviteContext.trim());
      if (!isBlank(assistantId)) o.put("assistant", assistantId.trim());
      JSONArray history = parseJsonArray(historyJson);
      if (history != null) o.put("history", history);
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** {@code {"messages":[...],"finish":bool}}. */
  public static String buildMessagesPayload(String turnsJson, boolean finish) {
    // Never returns null: missing or invalid turns become an empty messages array, and the
    // hand-written fallback has the same shape.
    try {
      JSONArray turns = parseJsonArray(turnsJson);
      JSONObject o = new JSONObject();
      o.put("messages", turns != null ? turns : new JSONArray());
      o.put("finish", finish);
      return o.toString();
    } catch (Exception e) {
      return "{\"messages\":[],\"finish\":" + finish + "}";
    }
  }

  /** {@code {"message","assistantId"}} (null when message blank). */
  public static String buildMessageWithAssistant(String message, String assistantId) {
    if (isBlank(message)) return null;
    try {
      JSONObject o = new JSONObject();
      o.put("message", message.trim());
      // A blank assistant id is replaced by a fixed default instead of being omitted, so the key
      // is always present.
      o.put("assistantId", isBlank(assistantId) ? "Роман" : assistantId.trim());
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static String emptyJson() {
    return "{}";
  }

  public static boolean isChatPath(String endpoint) {
    // Returns true for any non-blank path except the agents tree, the soulmate chat, first-contact
    // and avatar paths, so paths built by avatarPath are never chat paths. Matches are exact and
    // case-sensitive on the trimmed path.
    if (endpoint == null) return false;
    String p = endpoint.trim();
    if (p.isEmpty()) return false;
    if (p.equals("/webhook/agents") || p.startsWith("/webhook/agents/")) return false;
    if (p.equals("/webhook/soulmate/chat")) return false;
    if (p.equals("/webhook/first-contact")) return false;
    if (p.startsWith("/webhook/WEBHOOK_ID/agent/avatar/")) return false;
    return true;
  }

  /** {@code {"text":...}} from a successful envelope; null when no text. */
  public static String extractText(String responseBody) {
    // A body whose envelope fails isOk yields null even if it carries text.
    JSONObject o = parseObject(responseBody);
    if (o == null || !isOk(o)) return null;
    return nonBlankOrNull(o.optString("text", ""));
  }

  /** {@code {"answer":...}} from a successful envelope; null when no answer. */
  public static String extractAnswer(String responseBody) {
    JSONObject o = parseObject(responseBody);
    if (o == null || !isOk(o)) return null;
    return nonBlankOrNull(o.optString("answer", ""));
  }

  /** {@code {"id":...}} from a successful envelope; null when no id. */
  public static String extractId(String responseBody) {
    JSONObject o = parseObject(responseBody);
    if (o == null || !isOk(o)) return null;
    return nonBlankOrNull(o.optString("id", ""));
  }

  /** The {@code status} field, or null. */
  public static String extractStatus(String responseBody) {
    // Unlike the other extractors, this one skips isOk, so the status of an error envelope can
    // still be read.
    JSONObject o = parseObject(responseBody);
    if (o == null) return null;
    return nonBlankOrNull(o.optString("status", ""));
  }

  /** {@code {"content":...}} / {@code {"text":...}} generic read. */
  public static String extractContent(String responseBody) {
    // Content takes priority; text is read only when content is missing or blank.
    JSONObject o = parseObject(responseBody);
    if (o == null || !isOk(o)) return null;
    String content = nonBlankOrNull(o.optString("content", ""));
    if (content != null) return content;
    return nonBlankOrNull(o.optString("text", ""));
  }

  public static boolean isSuccessful(String responseBody) {
    JSONObject o = parseObject(responseBody);
    return o != null && isOk(o);
  }

  /** The full parsed envelope (tolerant), or null. */
  public static JSONObject parseJsonEnvelope(String json) {
    return parseObject(json);
  }

  /**
   * Reads an event stream: the content of an "end" event wins, otherwise the
   * contents of the "item" events are joined. Tool markup is stripped; null
   * when nothing is left.
   */
  public static String extractStreamText(String body) {
    // Each line is trimmed and its optional data: prefix removed. A line that then does not start
    // with a brace, such as an event: line, is skipped, as is any line that fails to parse. A
    // later non-empty end event replaces an earlier one. For example, item events Hel and lo with
    // no end event give Hello.
    if (body == null) return null;
    StringBuilder items = new StringBuilder();
    String end = null;
    for (String line : body.split("\n")) {
      line = line.trim();
      if (line.startsWith("data:")) line = line.substring(5).trim();
      if (line.isEmpty() || !line.startsWith("{")) continue;
      try {
        JSONObject event = new JSONObject(line);
        String type = event.optString("type", "");
        String content = event.optString("content", "");
        if ("end".equals(type) && !content.isEmpty()) end = content;
        else if ("item".equals(type) && !content.isEmpty()) items.append(content);
      } catch (Exception ignored) {}
    }
    String text = end != null ? end : items.toString();
    // The first pattern removes everything from <tool to the nearest </tool>, across newlines. The
    // second removes leftover tags whose name ends in _tool, such as </search_tool>. Text made
    // only of tool markup returns null.
    text = text.replaceAll("(?s)<tool.*?</tool>", "")
        .replaceAll("</?[a-z_]+_tool[^>]*>", "").trim();
    return text.isEmpty() ? null : text;
  }

  /** True for a 2xx with no body. */
  public static boolean isEmptySuccess(int httpCode, String responseBody) {
    // For example, 204 with a null body gives true, 200 with only spaces gives true, and 404 with
    // no body gives false.
    if (httpCode < 200 || httpCode > 299) return false;
    return responseBody == null || responseBody.trim().isEmpty();
  }

  /** {@code {"turns":[...]}}; null when the turns array is missing. */
  public static JSONObject parseTurnsObject(String json) {
    JSONObject o = parseObject(json);
    // turns must be a JSON array, so {"turns":{}} gives null; the whole object is returned, not
    // just the array.
    if (o == null || o.optJSONArray("turns") == null) return null;
    return o;
  }

  /** Voice room from {@code {"callId","roomName","token","wsUrl"}}; null without token or wsUrl. */
  public static VoiceRoom parseVoiceRoom(String json) {
    // No isOk check is made; the two required fields alone decide whether a room is returned.
    JSONObject o = parseObject(json);
    if (o == null) return null;
    String token = o.optString("token", "");
    String wsUrl = o.optString("wsUrl", "");
    if (token.isEmpty() || wsUrl.isEmpty()) return null;
    return new VoiceRoom(o.optString("callId", ""), o.optString("roomName", ""), token, wsUrl);
  }

  /**
   * This wrapper, parseResponseObject and parseJsonEnvelope all behave exactly like parseObject.
   */
  public static JSONObject parseJsonObject(String json) {
    return parseObject(json);
  }

  public static JSONObject parseResponseObject(String json) {
    return parseObject(json);
  }

  public static JSONArray parseAgentArray(String json) {
    return parseJsonArray(json);
  }

  // ---- URLs ----

  public static String calendarPath(String kind) {
    // Only the exact string task selects tasks; null, other casing or any other kind gives the
    // events path.
    return "task".equals(kind) ? "/webhook/calendar/tasks" : "/webhook/calendar/events";
  }

  public static String voiceCallStartPath() {
    return "/webhook/voice-call/start";
  }

  public static String profileTurnsPath(long sinceMs) {
    // The timestamp is appended as a plain decimal, so 1500 gives ?since=1500.
    return "/webhook/voice-call/profile-turns?since=" + sinceMs;
  }

  public static String avatarPath(String avatarId) {
    if (avatarId == null) return null;
    // After trimming, every character other than letters, digits, underscore and hyphen is
    // removed, so " ab.c/1 " becomes abc1; an id with nothing left gives null.
    String id = avatarId.trim().replaceAll("[^A-Za-z0-9_-]", "");
    return id.isEmpty() ? null : "/webhook/WEBHOOK_ID/agent/avatar/" + id;
  }

  public static String proposalPath(String encodedProposalId) {
    // No encoding is done here: the id is trimmed and appended as given, and null gives a path
    // ending in a slash.
    return "/webhook/calendar/proposal/" + (encodedProposalId == null ? "" : encodedProposalId.trim());
  }

  public static String normalizeJson(String json) {
    if (isBlank(json)) return null;
    try {
      // Parses and re-serializes the object; blank text, arrays and invalid JSON give null.
      return new JSONObject(json).toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean isOk(JSONObject o) {
    // An ok key decides on its own, so {"ok":false} fails even with no error. Without ok, the
    // envelope passes when error is absent, null or an empty string, while {"error":"x"} fails.
    if (o.has("ok")) return o.optBoolean("ok", false);
    return !o.has("error") || o.isNull("error") || o.optString("error", "").isEmpty();
  }

  public static String nonBlankOrNull(String value) {
    return value == null || value.trim().isEmpty() ? null : value;
  }

  public static JSONObject parseObject(String json) {
    if (isBlank(json)) return null;
    try {
      return new JSONObject(json);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Encodes an idempotent operation envelope
   * {"idemKey":...,"kind":...,"payload":{...}}; a payload that is not a JSON
   * object becomes an empty one.
   */
  public static String buildIdempotentRequest(String idemKey, String kind, String payloadJson) {
    // idemKey and kind are checked for blankness but stored untrimmed. A payload that is not an
    // object, such as [1], is replaced by {}.
    if (isBlank(idemKey) || isBlank(kind)) return null;
    try {
      JSONObject payload;
      if (isBlank(payloadJson)) {
        payload = new JSONObject();
      } else {
        try {
          payload = new JSONObject(payloadJson);
        } catch (Exception e) {
          payload = new JSONObject();
        }
      }
      JSONObject o = new JSONObject();
      o.put("idemKey", idemKey);
      o.put("kind", kind);
      o.put("payload", payload);
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** Marks the request as coming from the launcher, with an optional profile envelope under "device". */
  public static String buildLauncherOrigin(String envelope) {
    // Never returns null. The envelope is stored as a string value, so a JSON envelope ends up as
    // escaped text under device, not as a nested object.
    try {
      JSONObject o = new JSONObject();
      o.put("origin", "launcher");
      // A non-blank envelope is written as given, untrimmed.
      if (!isBlank(envelope)) o.put("device", envelope);
      return o.toString();
    } catch (Exception e) {
      return "{\"origin\":\"launcher\"}";
    }
  }

  /** {@code {"id","content"}} body; null when either is blank. */
  public static String buildContentUpdate(String sourceId, String content) {
    if (isBlank(sourceId) || isBlank(content)) return null;
    try {
      JSONObject o = new JSONObject();
      o.put("id", sourceId.trim());
      o.put("content", content.trim());
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** {@code {"text":...,"answers":[...]}} body. */
  public static String buildTextAnswers(String text, String answersJson) {
    if (isBlank(text)) return null;
    try {
      JSONObject o = new JSONObject();
      o.put("text", text.trim());
      JSONArray answers = parseJsonArray(answersJson);
      // Invalid answers JSON drops the key instead of failing the whole body.
      if (answers != null) o.put("answers", answers);
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** Simple {@code {field:text}} body. */
  public static String buildMessageBody(String field, String text) {
    // Only text is checked and trimmed; the field name is used as given.
    if (isBlank(text)) return null;
    try {
      JSONObject o = new JSONObject();
      o.put(field, text.trim());
      return o.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** {@code {"text":...}} body. */
  public static String buildTextBody(String text) {
    return buildMessageBody("text", text);
  }

  public static JSONArray parseJsonArray(String json) {
    if (isBlank(json)) return null;
    try {
      return new JSONArray(json);
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean isBlank(String s) {
    // Whitespace-only strings count as blank; this is the missing-input test used throughout the
    // class.
    return s == null || s.trim().isEmpty();
  }
}
