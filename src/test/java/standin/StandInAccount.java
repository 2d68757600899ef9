package standin;

import android.content.Context;
import app.voice.VoicePrefs;
import io.veldetra.app.auth.AuthHelper;
import io.veldetra.app.auth.LoginActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Test helper: points the app at a started BackendStandIn and signs a phone in over its HTTP API. */
public final class StandInAccount {
    private StandInAccount() {}

    /** The app's backend URL setting (VoicePrefs) now names the stand-in; no tokens are stored. */
    public static void pointAppAt(Context context) {
        VoicePrefs.INSTANCE.saveTokens(context, null, null, BackendStandIn.url(), null);
    }

    /** SMS code request and code check as LoginActivity sends them; tokens stored as it stores them. */
    public static void signIn(Context context, String given) throws Exception {
        String phone = AuthHelper.normalizePhone(given);
        OkHttpClient http = new OkHttpClient();
        String base = BackendStandIn.url();
        try (Response r = http.newCall(new Request.Builder()
                .url(base + AuthHelper.buildSmsPath(phone, false, "ru")).build()).execute()) {
            if (!r.isSuccessful()) throw new AssertionError("sms-code: " + r.code());
        }
        String body = AuthHelper.buildCheckCodeBody(phone, BackendStandIn.lastSmsCode(phone));
        try (Response r = http.newCall(new Request.Builder().url(base + AuthHelper.checkCodePath())
                .post(RequestBody.create(LoginActivity.JSON, body)).build()).execute()) {
            AuthHelper.SessionTokens t = AuthHelper.parseSessionTokens(r.code(), r.body().string());
            VoicePrefs.INSTANCE.saveTokens(context, t.accessToken, t.refreshToken, base,
                    LoginActivity.parseJwtExpiry(t.accessToken));
        }
    }
}
