/*
 * Classifies inbox messages as spam, important or other and keeps the results in a JSON file in
 * the app's files directory, next to a signature file. scanInbox reads up to 5000 messages and
 * reuses a stored verdict, keyed by sender and date, when the stored signature matches the current
 * marks signature. It classifies the rest with the loaded model, resolves read state against the
 * overrides, saves the counts to SmsPrefs and rewrites both files. loadCachedMessages rebuilds the
 * list from the JSON file alone, without reading the inbox or classifying.
 */
package app.sms;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.marks.MarkClassifier;
import app.marks.MarkClassifierKt;
import sms.ReadStateResolver;

public abstract class SmsCache {
    /**
     * Synchronized on the class, so two scans never run at once and never interleave their writes
     * to the cache and signature files.
     */
    public static synchronized List<SmsMessage> scanInbox(Context context) {
        long t0 = System.currentTimeMillis();
        SmsPrefs prefs = new SmsPrefs(context);
        int spam = 0;
        int important = 0;
        int unreadImportant = 0;
        int reused = 0;
        int classified = 0;
        String lastSpamSnippet = "";

        List<SmsMessage> messages;
        try {
            messages = InboxReader.readInbox(context, 5000);
        } catch (Throwable t) {
            Log.e("LauncherSms", "readInbox THREW: " + t, t);
            // Rethrown after logging, so a failed read ends the scan before any counts or files
            // change.
            throw t;
        }
        // newest and recent only feed the log line; a week is 7*24*60*60*1000 = 604800000 ms.
        long newest = 0;
        for (SmsMessage m : messages) if (m.date > newest) newest = m.date;
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        int recent = 0; for (SmsMessage m : messages) if (m.date >= weekAgo) recent++;
        Log.i("LauncherSms", "readInbox rows=" + messages.size() + " newest=" + newest + " last7d=" + recent);

        Set<String> overrides = prefs.getReadOverrides();
        MarkClassifier.Model model = MarkClassifierKt.loadModel(context);
        String marksSig = markSignature(context);
        // A mismatch, including a missing signature file read as "" (which never equals a
        // signature starting with "1:"), drops all stored verdicts, so every message is classified
        // again.
        Map<String, String> cached = marksSig.equals(loadCacheSignature(context))
                ? loadCachedVerdicts(context) : Collections.emptyMap();
        for (SmsMessage sms : messages) {
            String cachedVerdict = cached.get(sms.cacheKey());
            if (cachedVerdict != null) {
                sms.verdict = SmsVerdicts.parseStoredVerdict(cachedVerdict);
                reused++;
            } else {
                // Any label other than "spam" or "other" becomes IMPORTANT through
                // SmsVerdicts.parseVerdict.
                sms.verdict = classify(model, sms.body);
                classified++;
            }
            // Read state is resolved before the switch, so unreadImportant counts the resolved
            // value rather than the provider's flag.
            sms.read = ReadStateResolver.resolve(sms.read, sms.cacheKey(), overrides);
            switch (sms.verdict) {
                case SPAM:
                    spam++;
                    // Messages arrive newest first, so the snippet comes from the newest spam
                    // message; later spam leaves it unchanged.
                    if (lastSpamSnippet.isEmpty()) lastSpamSnippet = SmsVerdicts.snippet(sms.body);
                    break;
                case IMPORTANT:
                    important++;
                    if (!sms.read) unreadImportant++;
                    break;
                default:
                    break;
            }
        }

        // Counts are saved before the file writes, so they persist even when writing the cache
        // fails.
        prefs.saveScanCounts(spam, important, unreadImportant, lastSpamSnippet);

        boolean cacheWritten = true;
        try {
            writeCache(context, messages);
            writeCacheSignature(context, marksSig);
        } catch (Throwable t) {
            cacheWritten = false;
            Log.e("LauncherSms", "writeCache THREW: " + t, t);
        }
        // other is derived: 10 messages with 3 spam and 2 important log other=5.
        Log.i("LauncherSms", "scan DONE spam=" + spam + " important=" + important
                + " other=" + (messages.size() - spam - important)
                + " unreadImportant=" + unreadImportant
                + " classified=" + classified + " reused=" + reused
                + " cacheOk=" + cacheWritten
                + " ms=" + (System.currentTimeMillis() - t0));
        return messages;
    }

    /**
     * Stores each message's resolved read state and verdict name. A null sender or body is stored
     * as "". A failure is thrown on, so the scan keeps the old signature, and can leave a partial
     * or missing file.
     */
    public static void writeCache(Context context, List<SmsMessage> messages) {
        try {
            JSONArray array = new JSONArray();
            for (SmsMessage sms : messages) {
                JSONObject obj = new JSONObject();
                obj.put("sender", sms.sender != null ? sms.sender : "");
                obj.put("body", sms.body != null ? sms.body : "");
                obj.put("date", sms.date);
                obj.put("read", sms.read);
                obj.put("verdict", SmsVerdicts.verdictToName(sms.verdict));
                array.put(obj);
            }
            // Same path that loadCachedMessages, loadCachedVerdicts and isCacheAbsent read.
            File file = new File(context.getFilesDir(), "sms_cache.json");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // The whole array goes out as one UTF-8 string, overwriting any earlier file.
                fos.write(array.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns an empty list when the file is absent; on a read or parse error it returns the
     * messages parsed before the failure.
     */
    public static List<SmsMessage> loadCachedMessages(Context context) {
        List<SmsMessage> messages = new ArrayList<>();
        File file = new File(context.getFilesDir(), "sms_cache.json");
        if (!file.exists()) return messages;
        Set<String> overrides = new SmsPrefs(context).getReadOverrides();
        try {
            byte[] buf = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(buf);
            }
            JSONArray array = new JSONArray(new String(buf, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SmsMessage sms = new SmsMessage(
                        obj.optString("sender"),
                        obj.optString("body"),
                        obj.optLong("date"),
                        obj.optBoolean("read"));
                // A missing verdict field reads as "", which parseStoredVerdict maps to IMPORTANT.
                sms.verdict = SmsVerdicts.parseStoredVerdict(obj.optString("verdict"));
                // Overrides are read fresh here, so ones added since the last scan are passed to
                // the resolver too.
                sms.read = ReadStateResolver.resolve(sms.read, sms.cacheKey(), overrides);
                messages.add(sms);
            }
        } catch (Exception ignored) {
        }
        return messages;
    }

    /**
     * A 2048-byte store last modified at 5000 gives "1:2048:5000:" followed by the threshold; with
     * no store the middle becomes "0:0".
     */
    public static String markSignature(Context context) {
        // Cached verdicts stay valid only while the marks store file and the
        // classifier threshold are unchanged.
        File store = new File(context.getFilesDir(), "marks_store.json");
        return "1:" + (store.exists() ? store.length() + ":" + store.lastModified() : "0:0")
                + ":" + MarkClassifier.threshold;
    }


    /**
     * Keys are built as sender|date, the same form as SmsMessage.cacheKey, so scanInbox can look
     * verdicts up directly; when two entries share a key the later one in the file wins. Entries
     * with an empty verdict are skipped, so those messages are classified again.
     */
    public static Map<String, String> loadCachedVerdicts(Context context) {
        Map<String, String> verdicts = new HashMap<>();
        File file = new File(context.getFilesDir(), "sms_cache.json");
        if (!file.exists()) return verdicts;
        try {
            byte[] buf = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(buf);
            }
            JSONArray array = new JSONArray(new String(buf, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String verdict = obj.optString("verdict", "");
                if (verdict.isEmpty()) continue;
                String sender = obj.optString("sender");
                verdicts.put((sender != null ? sender : "") + "|" + obj.optLong("date"), verdict);
            }
        } catch (Exception ignored) {
        }
        return verdicts;
    }


    /**
     * Trimmed so trailing whitespace in the file cannot cause a mismatch; any failure returns "".
     */
    public static String loadCacheSignature(Context context) {
        File file = new File(context.getFilesDir(), "sms_cache_sig.txt");
        if (!file.exists()) return "";
        try {
            byte[] buf = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(buf);
            }
            return new String(buf, "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Failures are swallowed, leaving the previous signature file, or none, on disk.
     */
    public static void writeCacheSignature(Context context, String signature) {
        try {
            File file = new File(context.getFilesDir(), "sms_cache_sig.txt");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(signature.getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the classifier to label the body under the "sms" category, then maps the label through
     * parseVerdict.
     */
    public static SmsVerdict classify(MarkClassifier.Model model, String body) {
        return SmsVerdicts.parseVerdict(MarkClassifierKt.classifyWithModel(model, "sms", body));
    }

    /**
     * Checks only the verdict cache file, not the signature file.
     */
    public static boolean isCacheAbsent(Context context) {
        return !new File(context.getFilesDir(), "sms_cache.json").exists();
    }
}
