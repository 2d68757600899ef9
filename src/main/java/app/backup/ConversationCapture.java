/*
 * Pulls new conversation turns from the backend since a stored millisecond cursor and groups them
 * by callId. Each call's messages are filtered with Greetings.filterMessages against addressees
 * counted at least three times, then stored as numbered notes through MemoryContext. pull calls
 * updateAddresseeCounts before filtering and nextNoteIndex before saving each call, so numbering
 * continues after notes already in raw_item. The cursor and the addressee counters share one
 * SharedPreferences file. Any failure is logged and returns zero saved notes, and the cursor is
 * left unchanged.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.torritor.api.BackendApi;
import app.memory.MemoryContext;
import app.memory2.Database;
import app.webhook.WebhookRequests;

public abstract class ConversationCapture {

    /**
     * Preferences file holding both the turn cursor and the addressee_ counters.
     */
    private static final String PREFS = "veldetra_conv_capture";
    private static final String KEY_CURSOR = "cursor_ms";
    /**
     * Value of raw_item.source that both queries below filter on.
     */
    private static final String SOURCE = "ask";

    /**
     * Returns the number of notes saved in this call. It returns 0 when sync is off, the request
     * fails, the body cannot be parsed, or anything throws.
     */
    public static int pull(Context context, Database db) {
        try {
            if (!MindSync.isEnabled(context)) return 0;

            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Stays 0 until a response first returns a larger cursor.
            long since = prefs.getLong(KEY_CURSOR, 0L);

            BackendApi.ApiResponse resp = BackendApi.sendBlocking(context, WebhookRequests.profileTurnsPath(since));
            if (resp != null && resp.isSuccess()) {
                JSONObject body = WebhookRequests.parseTurnsObject(resp.getBody());
                if (body == null) return 0;

                JSONArray turns = body.optJSONArray("turns");
                // A missing cursor falls back to since, which leaves the stored value unchanged
                // below.
                long newCursor = body.optLong("cursor", since);

                int saved = 0;

                if (turns != null) {
                    // LinkedHashMap keeps calls in the order of their first turn, so notes are
                    // written in that order.
                    LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
                    Map<String, Long> lastTs = new HashMap<>();
                    for (int i = 0; i < turns.length(); i++) {
                        JSONObject turn = turns.optJSONObject(i);
                        if (turn == null) continue;

                        String callId = turn.optString("callId", "");
                        String text = turn.optString("text", "");
                        // A turn without ts is stamped with the current time.
                        long ts = turn.optLong("ts", System.currentTimeMillis());
                        // Turns lacking a callId, or holding only whitespace, are skipped; kept
                        // text is trimmed.
                        if (callId.isEmpty() || text.trim().isEmpty()) continue;

                        List<String> list = grouped.get(callId);
                        if (list == null) {
                            list = new ArrayList<>();
                            grouped.put(callId, list);
                        }
                        list.add(text.trim());
                        // Keeps the largest ts per call, and every note of that call is saved with
                        // it; for example, turns at 100, 300 and 200 give 300.
                        lastTs.put(callId, Math.max(lastTs.containsKey(callId) ? lastTs.get(callId) : ts, ts));
                    }

                    // This batch is counted before filtering, so addressees first reaching the
                    // threshold here are already filtered in this batch.
                    Set<String> addressees = updateAddresseeCounts(prefs, db, grouped.values());

                    for (Map.Entry<String, List<String>> e : grouped.entrySet()) {
                        // Replacing values through entrySet during iteration is allowed and keeps
                        // the key order.
                        e.setValue(Greetings.filterMessages(e.getValue(), addressees));
                    }

                    for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
                        String callId = entry.getKey();
                        long ts = lastTs.get(callId);
                        // Numbering starts after the highest index already stored for this call,
                        // so notes from a later pull get new indexes.
                        int index = nextNoteIndex(db, callId);
                        StringBuilder current = new StringBuilder();
                        // Length of the carried tail that opens the buffer; a buffer holding
                        // only that tail is not saved as a note of its own.
                        int carried = 0;
                        for (String line : entry.getValue()) {
                            if (current.length() > 0) current.append('\n');
                            current.append(line);
                            // Save a chunk once it is long enough; the next one starts with its tail for context.
                            if (current.length() >= 800) {
                                String chunk = current.toString();
                                MemoryContext.saveConversationNote(db, callId, index, chunk, ts);
                                saved++;
                                current.setLength(0);
                                // tailSnippet of an 820-character chunk keeps roughly its last 205
                                // characters, starting at the next line or word boundary. A chunk
                                // under 160 trimmed characters carries nothing.
                                current.append(ConversationUtils.tailSnippet(chunk));
                                carried = current.length();
                                index++;
                            }
                        }
                        // Skips a buffer that holds only the carried tail or nothing, for example
                        // a call whose messages were all filtered out.
                        if (current.length() > carried) {
                            MemoryContext.saveConversationNote(db, callId, index, current.toString(), ts);
                            saved++;
                        }
                    }
                }

                // The cursor advances even when no notes were saved, so the next request starts
                // from the new cursor.
                if (newCursor > since) {
                    prefs.edit().putLong(KEY_CURSOR, newCursor).apply();
                }

                if (saved > 0) {
                    Log.i("MindCycle", "ConversationCapture: +" + saved + " разговоров (склеены), cursor=" + newCursor);
                }
                return saved;
            }
        } catch (Throwable t) {
            Log.w("MindCycle", "ConversationCapture.pull failed", t);
        }
        return 0;
    }

    /**
     * Adds each addressee count from the new groups onto its stored "addressee_" counter. Returns
     * every stored addressee whose total is 3 or more, including addressees not seen in this batch.
     */
    public static Set<String> updateAddresseeCounts(SharedPreferences prefs, Database db, Collection<List<String>> groupsToMerge) {
        Set<String> addressees = new HashSet<>();

        SharedPreferences.Editor ed = prefs.edit();
        Map<String, Integer> counts = new LinkedHashMap<>();

        // First run: seed the counters from already stored conversations.
        if (!hasAddresseeKeys(prefs)) {
            // These texts are loaded before this batch's notes are saved, so they do not contain
            // them. If neither source yields an addressee, no key is written and seeding repeats
            // next time.
            List<String> allTurns = loadTurnTexts(db);
            counts.putAll(Greetings.countAddressees(allTurns));
        }

        for (List<String> group : groupsToMerge) {
            Map<String, Integer> groupCounts = Greetings.countAddressees(group);
            for (Map.Entry<String, Integer> e : groupCounts.entrySet()) {
                Integer current = counts.get(e.getKey());
                // Sums counts per addressee across the seed and all groups; for example, 1 from
                // the seed and 2 from groups gives 3.
                counts.put(e.getKey(), (current == null ? 0 : current.intValue()) + e.getValue());
            }
        }

        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int previous = prefs.getInt("addressee_" + e.getKey(), 0);
            // Adds to the stored value instead of replacing it.
            ed.putInt("addressee_" + e.getKey(), previous + e.getValue());
        }
        ed.apply();

        // apply has already updated the in-memory preferences, so getAll includes this batch's
        // totals.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String k = e.getKey();
            // Only Integer values under the prefix count; other entries in the file are ignored.
            if (k.startsWith("addressee_") && e.getValue() instanceof Integer) {
                int v = (Integer)e.getValue();
                if (v >= 3) addressees.add(k.substring("addressee_".length()));
            }
        }

        return addressees;
    }

    /**
     * True once any addressee counter exists, which turns off seeding in updateAddresseeCounts.
     */
    public static boolean hasAddresseeKeys(SharedPreferences prefs) {
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith("addressee_")) return true;
        }
        return false;
    }

    public static int nextNoteIndex(Database db, String callId) {
        List<String> externalIds = new ArrayList<>();
        // Matches stored external ids beginning with conv#<callId>#; nextIndex re-checks the
        // prefix and parses the rest.
        try (Database.RowCursor rs = db.query(
            "SELECT external_id AS v FROM raw_item WHERE source = ? AND external_id LIKE ?",
            SOURCE, ConversationUtils.buildPrefix(callId) + "%")) {
            while (rs.next()) externalIds.add(rs.getString("v"));
        }
        return ConversationUtils.nextIndex(externalIds, callId);
    }

    /**
     * Returns every line of every stored body for this source, which updateAddresseeCounts uses to
     * seed the counters.
     */
    public static List<String> loadTurnTexts(Database db) {
        List<String> texts = new ArrayList<>();
        try (Database.RowCursor rs = db.query(
            "SELECT body AS v FROM raw_item WHERE source = ? AND body IS NOT NULL",
            SOURCE)) {
            while (rs.next()) {
                String body = rs.getString("v");
                if (body == null) continue;
                // Strips the 14-character leading label when present, so only the conversation
                // lines are counted.
                String raw = body.startsWith("Из разговора: ")
                    ? body.substring(14)
                    : body;
                for (String line : raw.split("\n")) texts.add(line);
            }
        }
        return texts;
    }
}
