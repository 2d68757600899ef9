/*
 * Backend stand-in: replaces the app's own backend server (phone sign-in, tokens, home panel, trip,
 * calendar, notes, ask/chat, first contact, agents, backup, voice call, ecosystem connect), which
 * can't be had here. A small in-memory HTTP server on loopback (a free port) built on the JDK's
 * com.sun.net.httpserver; every answer is computed from what was sent to it before. Where the real
 * server would ask a language model (ask, chat, first contact) it answers with a plain reply built
 * from the request and its state. The app reaches it through VoicePrefs' backend URL, e.g.
 * VoicePrefs.INSTANCE.saveTokens(ctx, null, null, BackendStandIn.url(), null) before sign-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {

    private static final int MAX_CODE_ATTEMPTS = 5;
    private static final long SMS_INTERVAL_MS = 30_000;
    private static final long ACCESS_TTL_S = 3600;
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})[:.](\\d{2})");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static final List<String> requests = new ArrayList<>();
    private static final Map<String, String> lastBodies = new HashMap<>();
    // Sign-in: pending SMS codes, send times, wrong attempts, accounts with their invite slugs.
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, Long> lastSms = new HashMap<>();
    private static final Map<String, Integer> attempts = new HashMap<>();
    private static final Map<String, String> inviteSlugs = new HashMap<>();
    private static final Set<String> referred = new HashSet<>();
    private static final Map<String, String> accessTokens = new HashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();
    // Data of the signed-in user.
    private static final List<JSONObject> events = new ArrayList<>();
    private static final List<JSONObject> tasks = new ArrayList<>();
    private static final List<JSONObject> proposals = new ArrayList<>();
    private static final List<JSONObject> notes = new ArrayList<>();
    private static final List<JSONObject> turns = new ArrayList<>();
    private static final Set<String> idemKeys = new HashSet<>();
    private static final JSONArray agents = new JSONArray();
    private static String checkin;
    private static String backupBlob;
    private static int version, ids, calls;
    private static boolean ecosystemConnected;

    private BackendStandIn() {}

    /** Starts a fresh server (empty state) on 127.0.0.1 with a free port. */
    public static synchronized void start() throws Exception {
        stop();
        requests.clear(); lastBodies.clear(); smsCodes.clear(); lastSms.clear(); attempts.clear(); inviteSlugs.clear();
        referred.clear(); accessTokens.clear(); refreshTokens.clear(); events.clear(); tasks.clear();
        proposals.clear(); notes.clear(); turns.clear(); idemKeys.clear();
        checkin = null; backupBlob = null; version = 0; ids = 0; calls = 0; ecosystemConnected = false;
        agents.remove(0);
        agents.put(new JSONObject().put("id", 12).put("name", "Роман").put("displayName", "Роман"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The SMS code last sent to this phone (digits only), or null. */
    public static synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** "METHOD /path" of every request so far. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The body of the last request to this path, or null. */
    public static synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** Every issued access token stops working, as when they expire (refresh still works). */
    public static synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Every session ends: access and refresh tokens are refused. */
    public static synchronized void revokeSessions() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** The invite slug of a signed-up phone, or null. */
    public static synchronized String inviteSlug(String phone) {
        return inviteSlugs.get(phone);
    }

    /** A spoken turn of a voice call (the call stand-in or a test feeds them). */
    public static synchronized void recordTurn(String callId, String text) throws Exception {
        turns.add(new JSONObject().put("callId", callId).put("text", text)
                .put("ts", System.currentTimeMillis()));
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 500;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object reply;
            synchronized (BackendStandIn.class) {
                String path = ex.getRequestURI().getPath();
                requests.add(ex.getRequestMethod() + " " + path);
                lastBodies.put(path, body);
                Object[] r = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                        body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject(),
                        bearer(ex));
                code = (Integer) r[0];
                reply = r[1];
            }
            if (reply instanceof byte[]) {
                type = "image/png";
                out = (byte[]) reply;
            } else {
                if (reply instanceof String) type = "text/event-stream; charset=utf-8";
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object[] route(String method, String path, Map<String, String> q, JSONObject in,
            String token) throws Exception {
        switch (path) {
            case "/webhook/auth/sms-code": return sendSms(q.get("phone"));
            case "/webhook/auth/check-code": return checkCode(in.optString("phone"), in.optString("code"));
            case "/webhook/auth/refresh": return refresh(token);
            case "/webhook/first-contact": return firstContact(in);
            default: break;
        }
        if (path.startsWith("/webhook/WEBHOOK_ID/agent/avatar/")) {
            return avatar(path.substring(path.lastIndexOf('/') + 1));
        }
        String phone = token == null ? null : accessTokens.get(token);
        if (phone == null) return reply(401, new JSONObject().put("error", "unauthorized"));
        if (path.startsWith("/webhook/calendar/proposal/")) {
            return proposal(path.substring("/webhook/calendar/proposal/".length()));
        }
        switch (path) {
            case "/webhook/referral/register": return referral(phone, in.optString("slug"));
            case "/webhook/app-widget/content": return reply(200, content());
            case "/webhook/trip/state": return reply(200, tripState());
            case "/webhook/trip/action": return tripAction(in);
            case "/webhook/calendar/quick-add": return quickAdd(in);
            case "/webhook/calendar/events": return addToCalendar(events, in);
            case "/webhook/calendar/tasks": return addToCalendar(tasks, in);
            case "/webhook/notes": return "GET".equals(method) ? reply(200, new JSONArray(notes)) : addNote(in);
            case "/webhook/notes/improve": return improveNote(in);
            case "/webhook/ask": return reply(200, new JSONObject().put("answer", answer(in.optString("text"))));
            case "/webhook/soulmate/chat": return chat(in);
            case "/webhook/agents": return reply(200, agents);
            case "/webhook/backup": return backup(method, in);
            case "/webhook/voice-call/start": return startCall(in);
            case "/webhook/voice-call/profile-turns": return profileTurns(q.get("since"));
            case "/webhook/ecosystem/talerid/connect":
                ecosystemConnected = true;
                return reply(200, new JSONObject().put("status", "connected"));
            default: return reply(404, new JSONObject().put("error", "not found: " + path));
        }
    }

    // ---- sign-in ----

    private static Object[] sendSms(String phone) throws Exception {
        if (phone == null || !phone.matches("\\d{11,15}")) {
            return reply(400, new JSONObject().put("error", "invalid_phone"));
        }
        long now = System.currentTimeMillis();
        Long last = lastSms.get(phone);
        if (last != null && now - last < SMS_INTERVAL_MS) {
            long wait = (SMS_INTERVAL_MS - (now - last) + 999) / 1000;
            return reply(429, new JSONObject().put("error", "rate_limited").put("retryAfter", wait));
        }
        lastSms.put(phone, now);
        smsCodes.put(phone, String.format("%06d", RANDOM.nextInt(1_000_000)));
        // The SMS is "delivered" to the console, where whoever runs the app reads it.
        System.out.println("[BackendStandIn] SMS to +" + phone + ": code " + smsCodes.get(phone));
        attempts.put(phone, 0);
        return reply(200, new JSONObject().put("ok", true));
    }

    private static Object[] checkCode(String phone, String code) throws Exception {
        String expected = smsCodes.get(phone);
        if (expected == null) return reply(400, new JSONObject().put("error", "no_code"));
        if (!expected.equals(code)) {
            int n = attempts.merge(phone, 1, Integer::sum);
            if (n >= MAX_CODE_ATTEMPTS) {
                smsCodes.remove(phone);
                return reply(429, new JSONObject().put("error", "too_many_attempts"));
            }
            return reply(401, new JSONObject().put("error", "wrong_code")
                    .put("attemptsLeft", MAX_CODE_ATTEMPTS - n));
        }
        smsCodes.remove(phone);
        boolean isNew = !inviteSlugs.containsKey(phone);
        if (isNew) inviteSlugs.put(phone, "inv" + Integer.toHexString(phone.hashCode() & 0xfffff));
        return reply(200, issueTokens(phone).put("isNew", isNew));
    }

    private static Object[] refresh(String token) throws Exception {
        String phone = token == null ? null : refreshTokens.remove(token);
        if (phone == null) return reply(401, new JSONObject().put("error", "invalid_refresh"));
        return reply(200, issueTokens(phone));
    }

    private static JSONObject issueTokens(String phone) throws Exception {
        long exp = System.currentTimeMillis() / 1000 + ACCESS_TTL_S;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String access = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", phone).put("exp", exp).put("n", ++ids)
                        .toString().getBytes(StandardCharsets.UTF_8)) + "." + randomToken();
        String refresh = randomToken();
        accessTokens.put(access, phone);
        refreshTokens.put(refresh, phone);
        return new JSONObject().put("access-token", access).put("refresh-token", refresh)
                .put("expiresIn", ACCESS_TTL_S);
    }

    private static Object[] referral(String phone, String slug) throws Exception {
        String owner = null;
        for (Map.Entry<String, String> e : inviteSlugs.entrySet()) {
            if (e.getValue().equals(slug)) owner = e.getKey();
        }
        if (owner == null) return reply(404, new JSONObject().put("error", "unknown_code"));
        if (owner.equals(phone) || !referred.add(phone)) {
            return reply(409, new JSONObject().put("error", "not_applicable"));
        }
        return reply(200, new JSONObject().put("ok", true));
    }

    // ---- panel and trip ----

    private static JSONObject content() throws Exception {
        JSONObject agent = agents.getJSONObject(0);
        JSONObject next = nextEvent();
        return new JSONObject()
                .put("assistantName", agent.getString("displayName"))
                .put("assistantId", String.valueOf(agent.get("id")))
                .put("contextLine", next == null
                        ? "Событий нет · задач: " + pendingTasks()
                        : next.optString("datetime").replace('T', ' ') + " · " + next.optString("title"))
                .put("energyLine", checkin == null ? "" : "Энергия: " + checkin)
                .put("hasEnergy", checkin != null);
    }

    private static JSONObject tripState() throws Exception {
        JSONArray evs = new JSONArray();
        JSONArray triggers = new JSONArray();
        for (JSONObject e : events) {
            evs.put(new JSONObject().put("uid", e.getString("uid")).put("title", e.optString("title"))
                    .put("at", e.optString("datetime")).put("end", end(e)).put("conflict", conflicts(e).length() > 0));
            if (e.optString("datetime").compareTo(now()) > 0) {
                triggers.put(new JSONObject().put("id", "t-" + e.getString("uid")).put("at", e.optString("datetime"))
                        .put("title", e.optString("title")).put("body", "Начало в " + timeOf(e)));
            }
        }
        JSONArray ts = new JSONArray();
        for (JSONObject t : tasks) {
            ts.put(new JSONObject().put("uid", t.getString("uid")).put("title", t.optString("title"))
                    .put("status", t.optString("status", "pending")).put("due", t.optString("datetime", null)));
        }
        JSONArray ps = new JSONArray();
        for (JSONObject p : proposals) {
            ps.put(new JSONObject().put("id", p.getString("id")).put("kind", p.getString("kind"))
                    .put("payload", new JSONObject().put("event", p.getJSONObject("event"))));
        }
        JSONArray lines = new JSONArray();
        if (checkin != null) lines.put(new JSONObject().put("icon", "🧭").put("text", "Чек-ин: " + checkin));
        JSONObject next = nextEvent();
        return new JSONObject()
                .put("mode", events.isEmpty() && tasks.isEmpty() ? "idle" : "day")
                .put("headline", "События: " + events.size() + " · задачи: " + pendingTasks())
                .put("contextLines", lines).put("events", evs).put("tasks", ts).put("proposals", ps)
                .put("reminders", new JSONArray()).put("timeTriggers", triggers)
                .put("next", next == null ? null
                        : new JSONObject().put("at", next.optString("datetime")).put("title", next.optString("title")))
                .put("version", version).put("serverTime", now());
    }

    private static Object[] tripAction(JSONObject in) throws Exception {
        String key = in.optString("idemKey");
        String kind = in.optString("kind");
        if (key.isEmpty() || kind.isEmpty()) return reply(400, new JSONObject().put("error", "idemKey and kind"));
        if (!idemKeys.add(key)) return reply(200, new JSONObject().put("ok", true).put("duplicate", true));
        JSONObject p = in.optJSONObject("payload") == null ? new JSONObject() : in.optJSONObject("payload");
        switch (kind) {
            case "task_done":
            case "routine_done":
                JSONObject t = find(tasks, "uid", p.optString("uid"));
                if (t != null) t.put("status", p.optBoolean("done", true) ? "done" : "pending");
                break;
            case "task_drop": remove(tasks, "uid", p.optString("uid")); break;
            case "task_reschedule":
                JSONObject r = find(tasks, "uid", p.optString("uid"));
                if (r != null) r.put("datetime", p.optString("datetime", p.optString("due")));
                break;
            case "event_delete": remove(events, "uid", p.optString("uid")); break;
            case "checkin": checkin = p.optString("state"); break;
            case "proposal_accept":
                JSONObject a = remove(proposals, "id", p.optString("id"));
                if (a != null) add("task".equals(a.getString("kind")) ? tasks : events, a.getJSONObject("event"));
                break;
            case "proposal_dismiss": remove(proposals, "id", p.optString("id")); break;
            default: break;
        }
        version++;
        return reply(200, new JSONObject().put("ok", true).put("version", version));
    }

    // ---- calendar ----

    private static Object[] quickAdd(JSONObject in) throws Exception {
        String text = in.optString("text").trim();
        if (text.isEmpty()) return reply(400, new JSONObject().put("error", "Пустая фраза"));
        if (text.endsWith("?")) return reply(200, new JSONObject().put("status", "chat").put("question", text));
        StringBuilder all = new StringBuilder(text);
        JSONArray answers = in.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            all.append(' ').append(answers.getJSONObject(i).optString("a"));
        }
        Matcher m = TIME.matcher(all);
        String lower = all.toString().toLowerCase();
        String title = text.replaceAll(TIME.pattern(), " ")
                .replaceAll("(?iU)(^|\\s)(завтра|сегодня|в)(?=\\s|$)", " ").trim().replaceAll("\\s+", " ");
        JSONObject event = new JSONObject().put("title", title).put("durationMin", 60).put("note", "");
        String kind = "event";
        String when;
        if (m.find()) {
            LocalDate day = LocalDate.now().plusDays(lower.contains("завтра") ? 1 : 0);
            LocalDateTime at = day.atTime(Integer.parseInt(m.group(1)) % 24, Integer.parseInt(m.group(2)) % 60);
            event.put("datetime", at.format(MINUTES));
            when = (lower.contains("завтра") ? "завтра в " : "сегодня в ") + at.toLocalTime();
        } else if (answers == null || answers.length() == 0) {
            return reply(200, new JSONObject().put("status", "clarify").put("title", title)
                    .put("question", "Во сколько?"));
        } else {
            kind = "task";
            when = "без срока";
        }
        String id = "p" + (++ids);
        proposals.add(new JSONObject().put("id", id).put("kind", kind).put("event", event));
        version++;
        return reply(200, new JSONObject().put("status", "created").put("id", id).put("title", title)
                .put("whenText", when).put("kind", kind));
    }

    private static Object[] addToCalendar(List<JSONObject> into, JSONObject in) throws Exception {
        if (in.optString("title").trim().isEmpty()) {
            return reply(400, new JSONObject().put("ok", false).put("error", "Нет названия")
                    .put("created", 0).put("failed", 1));
        }
        String uid = add(into, in);
        return reply(200, new JSONObject().put("ok", true).put("created", 1).put("failed", 0).put("uid", uid));
    }

    private static Object[] proposal(String id) throws Exception {
        JSONObject p = find(proposals, "id", id);
        if (p == null) return reply(404, new JSONObject().put("error", "Нет такого предложения"));
        JSONObject ev = p.getJSONObject("event");
        return reply(200, new JSONObject().put("event", ev).put("kind", p.getString("kind"))
                .put("connected", ecosystemConnected).put("occurrenceCount", 1)
                .put("firstAt", ev.optString("datetime")).put("lastAt", ev.optString("datetime"))
                .put("conflicts", conflicts(ev)));
    }

    // ---- notes ----

    private static Object[] addNote(JSONObject in) throws Exception {
        String text = in.optString("text").trim();
        if (text.isEmpty()) return reply(400, new JSONObject().put("error", "Пустая заметка"));
        String title = text.split("[\\n.!?]")[0];
        if (title.length() > 40) title = title.substring(0, 40).trim() + "…";
        String id = "n" + (++ids);
        notes.add(new JSONObject().put("id", id).put("title", title).put("content", text).put("updatedAt", now()));
        return reply(200, new JSONObject().put("ok", true).put("id", id).put("title", title));
    }

    private static Object[] improveNote(JSONObject in) throws Exception {
        String text = in.optString("content").trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) return reply(400, new JSONObject().put("error", "Пустая заметка"));
        StringBuilder sb = new StringBuilder();
        boolean upper = true;
        for (char c : text.toCharArray()) {
            sb.append(upper && Character.isLetter(c) ? Character.toUpperCase(c) : c);
            if (Character.isLetter(c)) upper = false;
            if (c == '.' || c == '!' || c == '?') upper = true;
        }
        if (".!?".indexOf(sb.charAt(sb.length() - 1)) < 0) sb.append('.');
        JSONObject note = find(notes, "id", in.optString("id"));
        if (note != null) note.put("content", sb.toString()).put("updatedAt", now());
        return reply(200, new JSONObject().put("ok", true).put("content", sb.toString()));
    }

    // ---- ask, chat, first contact ----

    private static String answer(String question) throws Exception {
        JSONObject next = nextEvent();
        return "«" + question.trim() + "» — " + (next == null
                ? "в календаре пока нет событий, задач: " + pendingTasks() + "."
                : "ближайшее событие: " + next.optString("title") + ", " + next.optString("datetime").replace('T', ' ')
                        + "; заметок: " + notes.size() + ".");
    }

    private static Object[] chat(JSONObject in) throws Exception {
        String message = in.optString("message").trim();
        if (message.isEmpty()) return reply(400, new JSONObject().put("error", "Пустой вопрос"));
        String head = in.optString("assistantId", "Роман") + ": ";
        String text = answer(message);
        return reply(200, "data: " + new JSONObject().put("type", "item").put("content", head) + "\n"
                + "data: " + new JSONObject().put("type", "item").put("content", text) + "\n"
                + "data: " + new JSONObject().put("type", "end").put("content", head + text) + "\n");
    }

    private static Object[] firstContact(JSONObject in) throws Exception {
        JSONArray messages = in.optJSONArray("messages");
        String last = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            Object m = messages.get(i);
            last = m instanceof JSONObject ? ((JSONObject) m).optString("content", ((JSONObject) m).optString("text")) : String.valueOf(m);
        }
        int n = messages == null ? 0 : messages.length();
        String text = in.optBoolean("finish")
                ? "Спасибо за разговор! Сообщений: " + n + ". Продолжим в приложении."
                : n == 0 ? "Привет! Расскажите о себе." : "Понял: «" + last.trim() + "». Расскажите ещё.";
        return reply(200, new JSONObject().put("ok", true).put("text", text));
    }

    // ---- agents, backup, voice ----

    private static Object[] avatar(String id) throws Exception {
        for (int i = 0; i < agents.length(); i++) {
            if (String.valueOf(agents.getJSONObject(i).get("id")).equals(id)) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, color.getRGB());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                return new Object[] {200, png.toByteArray()};
            }
        }
        return reply(404, new JSONObject().put("error", "no avatar"));
    }

    private static Object[] backup(String method, JSONObject in) throws Exception {
        if ("DELETE".equals(method)) {
            boolean had = backupBlob != null;
            backupBlob = null;
            return reply(200, new JSONObject().put("ok", true).put("deleted", had));
        }
        if ("POST".equals(method)) {
            String blob = in.optString("blob");
            if (blob.isEmpty()) return reply(400, new JSONObject().put("ok", false).put("error", "empty blob"));
            backupBlob = blob;
            return reply(200, new JSONObject().put("ok", true).put("size", Base64.getMimeDecoder().decode(blob).length));
        }
        return reply(200, new JSONObject().put("exists", backupBlob != null).put("blob", backupBlob == null ? "" : backupBlob));
    }

    private static Object[] startCall(JSONObject in) throws Exception {
        int n = ++calls;
        return reply(200, new JSONObject().put("callId", "call-" + n).put("roomName", "room-" + n)
                .put("token", randomToken()).put("wsUrl", url().replace("http:", "ws:") + "/rtc/room-" + n)
                .put("origin", in.optString("origin")).put("withProfile", in.has("device")));
    }

    private static Object[] profileTurns(String since) throws Exception {
        long from = since == null ? 0 : Long.parseLong(since);
        JSONArray out = new JSONArray();
        long cursor = from;
        for (JSONObject t : turns) {
            if (t.getLong("ts") > from) {
                out.put(t);
                cursor = Math.max(cursor, t.getLong("ts"));
            }
        }
        return reply(200, new JSONObject().put("turns", out).put("cursor", cursor));
    }

    // ---- helpers ----

    private static String add(List<JSONObject> into, JSONObject item) throws Exception {
        String uid = "u" + (++ids);
        into.add(new JSONObject(item.toString()).put("uid", uid));
        version++;
        return uid;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private static JSONObject remove(List<JSONObject> list, String key, String value) throws Exception {
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
            JSONObject o = it.next();
            if (o.optString(key).equals(value)) {
                it.remove();
                return o;
            }
        }
        return null;
    }

    private static JSONObject nextEvent() throws Exception {
        JSONObject best = null;
        for (JSONObject e : events) {
            String at = e.optString("datetime");
            if (at.compareTo(now()) >= 0 && (best == null || at.compareTo(best.optString("datetime")) < 0)) best = e;
        }
        return best;
    }

    private static int pendingTasks() {
        int n = 0;
        for (JSONObject t : tasks) if (!"done".equals(t.optString("status"))) n++;
        return n;
    }

    private static JSONArray conflicts(JSONObject ev) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            if (e != ev && !e.optString("datetime").isEmpty() && e.optString("datetime").equals(ev.optString("datetime"))) {
                out.put(e.optString("title"));
            }
        }
        return out;
    }

    private static String end(JSONObject e) throws Exception {
        try {
            return LocalDateTime.parse(e.optString("datetime"), MINUTES).plusMinutes(e.optInt("durationMin", 60)).format(MINUTES);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String timeOf(JSONObject e) throws Exception {
        String at = e.optString("datetime");
        return at.length() >= 16 ? at.substring(11, 16) : at;
    }

    private static String now() {
        return LocalDateTime.now().format(MINUTES);
    }

    private static String randomToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Object[] reply(int code, Object body) {
        return new Object[] {code, body};
    }
}
