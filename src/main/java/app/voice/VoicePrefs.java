/*
 * Reads and writes the voice sign-in tokens, the backend URL, the token expiry and the ambient
 * wake-word tuning values, all in one private preferences file. Each accessor fetches the
 * preferences afresh through prefs and falls back to a fixed default when a key is absent. Every
 * setter writes with apply.
 */
package app.voice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper for the voice sign-in tokens and the ambient wake-word settings, kept in
 * app-private storage.
 */
public final class VoicePrefs {

    /**
     * Shared instance, and the class keeps no fields of its own beyond the key constants.
     */
    public static final VoicePrefs INSTANCE = new VoicePrefs();

    /**
     * Every key below lives in this single file, so clearing the file resets both the sign-in data
     * and the ambient settings.
     */
    private static final String FILE = "veldetra_voice_ambient";
    private static final String KEY_ACCESS = "voice_access_token";
    private static final String KEY_REFRESH = "voice_refresh_token";
    private static final String KEY_BACKEND = "voice_backend_url";
    private static final String KEY_ACCESS_EXP_MS = "voice_access_exp_ms";
    private static final String KEY_AMBIENT_ENABLED = "voice_ambient_enabled";
    private static final String KEY_AMBIENT_ASSISTANT = "voice_ambient_assistant";
    private static final String KEY_AMBIENT_K = "voice_ambient_k";
    private static final String KEY_AMBIENT_AGC_ENABLED = "voice_ambient_agc_enabled";
    private static final String KEY_AMBIENT_AGC_GATE = "voice_ambient_agc_gate";
    private static final String KEY_AMBIENT_THRESHOLD = "voice_ambient_threshold";
    private static final String KEY_AMBIENT_HICONF = "voice_ambient_hiconf";
    private static final String KEY_AMBIENT_SOURCE = "voice_ambient_source";

    public SharedPreferences prefs(final Context context) {
        // Going through the application context keeps a short-lived context passed in from being
        // tied to the returned object. Android caches one instance per file name, so repeated
        // calls share the same in-memory values.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isSignedIn(final Context context) {
        // All three strings must be present. The stored expiry is not consulted, so an expired
        // access token still counts as signed in.
        return getAccessToken(context) != null && getRefreshToken(context) != null && getBackendUrl(context) != null;
    }

    public String getAccessToken(final Context context) {
        return prefs(context).getString(KEY_ACCESS, null);
    }

    public String getRefreshToken(final Context context) {
        return prefs(context).getString(KEY_REFRESH, null);
    }

    public String getBackendUrl(final Context context) {
        return prefs(context).getString(KEY_BACKEND, null);
    }

    /** Stored access token expiry in milliseconds, 0 when none is stored. */
    public long getAccessExpiryMs(final Context context) {
        // The 0 default lets callers tell a missing expiry from a real epoch time.
        return prefs(context).getLong(KEY_ACCESS_EXP_MS, 0L);
    }

    public void setAccessExpiryMs(final Context context, final long accessExpMs) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate read sees the new value.
        prefs(context).edit().putLong(KEY_ACCESS_EXP_MS, accessExpMs).apply();
    }

    /** Persist fresh tokens. Pass {@code accessExpMs = null} to clear the stored expiry. */
    public void saveTokens(
            final Context context,
            final String accessToken,
            final String refreshToken,
            final String backendUrl,
            final Long accessExpMs) {
        // One editor carries all four changes, so a single apply stores the tokens, URL and expiry
        // together.
        final SharedPreferences.Editor edit = prefs(context).edit();
        // Android treats a null value in putString as removal, so passing a null token makes
        // isSignedIn return false afterwards.
        edit.putString(KEY_ACCESS, accessToken);
        edit.putString(KEY_REFRESH, refreshToken);
        edit.putString(KEY_BACKEND, backendUrl);
        if (accessExpMs != null) {
            edit.putLong(KEY_ACCESS_EXP_MS, accessExpMs);
        } else {
            // Removing the key makes getAccessExpiryMs report 0 rather than keep a stale expiry
            // from an earlier sign-in.
            edit.remove(KEY_ACCESS_EXP_MS);
        }
        edit.apply();
    }

    /** Defaults to false. */
    public boolean isAmbientEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_AMBIENT_ENABLED, false);
    }

    public void setAmbientEnabled(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AMBIENT_ENABLED, enabled).apply();
    }

    public void setAmbientAssistant(final Context context, final int assistantId) {
        // Stored as a plain int id.
        prefs(context).edit().putInt(KEY_AMBIENT_ASSISTANT, assistantId).apply();
    }

    /** Ambient detector's k setting; defaults to 3. */
    public int getAmbientK(final Context context) {
        return prefs(context).getInt(KEY_AMBIENT_K, 3);
    }

    public void setAmbientK(final Context context, final int k) {
        prefs(context).edit().putInt(KEY_AMBIENT_K, k).apply();
    }

    /** Whether ambient AGC is enabled; defaults to true. */
    public boolean isAmbientAgcEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_AMBIENT_AGC_ENABLED, true);
    }

    public void setAmbientAgcEnabled(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AMBIENT_AGC_ENABLED, enabled).apply();
    }

    /** Ambient AGC gate; defaults to 1500. */
    public float getAmbientAgcGate(final Context context) {
        return prefs(context).getFloat(KEY_AMBIENT_AGC_GATE, 1500.0f);
    }

    public void setAmbientAgcGate(final Context context, final float gate) {
        prefs(context).edit().putFloat(KEY_AMBIENT_AGC_GATE, gate).apply();
    }

    /** Wake-score threshold for the ambient detector; defaults to 0.85. */
    public float getAmbientThreshold(final Context context) {
        return prefs(context).getFloat(KEY_AMBIENT_THRESHOLD, 0.85f);
    }

    public void setAmbientThreshold(final Context context, final float threshold) {
        prefs(context).edit().putFloat(KEY_AMBIENT_THRESHOLD, threshold).apply();
    }

    /** High-confidence wake-score threshold; defaults to 0.999. */
    public float getAmbientHiconf(final Context context) {
        return prefs(context).getFloat(KEY_AMBIENT_HICONF, 0.999f);
    }

    public void setAmbientHiconf(final Context context, final float hiconf) {
        prefs(context).edit().putFloat(KEY_AMBIENT_HICONF, hiconf).apply();
    }

    public int getAmbientSource(final Context context) {
        // Returns -1 when no audio source has been stored.
        return prefs(context).getInt(KEY_AMBIENT_SOURCE, -1);
    }

    public void setAmbientSource(final Context context, final int audioSource) {
        prefs(context).edit().putInt(KEY_AMBIENT_SOURCE, audioSource).apply();
    }
}
