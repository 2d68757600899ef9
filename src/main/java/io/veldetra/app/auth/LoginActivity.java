/*
 * Runs a three-stage phone sign-in screen whose whole view tree is rebuilt from instance fields
 * each time its state changes. Each submit handler checks its input on the UI thread, calls
 * setBusy to disable the controls, then starts a worker thread that makes one blocking OkHttp
 * request. The outcome is posted back through runOnUi, which drops it once the Activity is
 * destroyed. A sent SMS moves step to CODE, and an accepted code saves the tokens and schedules
 * the workers on the worker thread before moving to INVITE. An accepted invite or a skip finishes
 * the Activity.
 */
package io.veldetra.app.auth;

import app.voice.VoicePrefs;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.torritor.api.AccountState;
import app.torritor.api.PanelRefreshWorker;

import com.android.launcher3.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The in-app phone sign-in, built in code. Three stages: phone → SMS code → optional invite.
 *
 * Request bodies, paths and response parsing live in {@link AuthHelper}; this class wires the
 * views, runs the requests off the main thread, and on a successful code check persists the
 * tokens, server base and token expiry via {@link VoicePrefs} and schedules the panel refresh.
 */
public class LoginActivity extends Activity {

    /**
     * Media type of the JSON bodies posted by the code check and the referral registration.
     */
    public static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    /** Built lazily; a racing first call may build two clients, either one works. */
    public static volatile OkHttpClient httpClient;

    /**
     * Reading the volatile field once into a local means the method returns the client it saw or
     * built, even if another thread writes the field in between.
     */
    public static OkHttpClient httpClient() {
        OkHttpClient c = httpClient;
        if (c == null) {
            httpClient = c = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return c;
    }

    /**
     * Stage drawn by render; it is changed only in the result handlers and onChangeNumber, all of
     * which run on the UI thread.
     */
    public enum Step { PHONE, CODE, INVITE }

    public Step step = Step.PHONE;
    /**
     * Text last captured from each stage's input. render refills the inputs from these, so typed
     * text survives a rebuild only after it has been copied here.
     */
    public String phoneInput = "", codeInput = "", inviteInput = "";
    public String phone;        // normalized number, shown on the code step and sent with the code
    public String message;      // one status/error line under the input
    public boolean resent;      // message is a resend confirmation (muted, not orange)
    public boolean busy;
    public boolean destroyed;   // a mid-flight request can outlive the Activity
    /**
     * Vertical layout holding every view of the current stage; render empties and refills it.
     */
    public LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0F0F18);
        scroll.setFillViewport(true);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        container.setPadding(pad, dp(48), pad, pad);
        scroll.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // An active account closes the screen at once, before any stage is drawn.
        if (AccountState.isAccountActive(this)) { // already signed in
            finish();
            return;
        }
        render();
    }

    /**
     * Clears the container, then draws the title and the current stage, so every state change
     * becomes visible by updating the fields and calling this.
     */
    public final void render() {
        container.removeAllViews();
        addLabel(getString(R.string.login_title), 26, 0xFFEDEDF5, 12);
        switch (step) {
            case PHONE:
                renderPhone();
                break;
            case CODE:
                renderCode();
                break;
            case INVITE:
                renderInvite();
                break;
        }
    }

    public final void renderPhone() {
        addLabel(getString(R.string.login_phone_body), 16, 0xFF9A9AB0, 20);
        EditText phoneInputView =
                addInput(getString(R.string.login_phone_hint), InputType.TYPE_CLASS_PHONE, phoneInput);
        addStatusLine();
        // The lambda captures this render's EditText, and a later render creates new views, so the
        // text is read from the field at click time.
        addButton(getString(R.string.login_get_code),
                v -> onSubmitPhone(phoneInputView, v), true);
    }

    public final void renderCode() {
        // The phone value written by submitPhone is shown with a leading plus sign.
        addLabel(getString(R.string.login_code_body, "+" + phone), 16, 0xFF9A9AB0, 20);
        EditText code = addInput(getString(R.string.login_code_hint),
                InputType.TYPE_CLASS_NUMBER, codeInput);
        addStatusLine();
        addButton(getString(R.string.login_sign_in), v -> onSubmitCode(code, v), true);
        // The field is passed along so a half-typed code is kept across the resend.
        addButton(getString(R.string.login_resend), v -> onResendCode(code, v), false);
        addButton(getString(R.string.login_change_number), this::onChangeNumber, false);
    }

    public final void renderInvite() {
        addLabel(getString(R.string.login_invite_body), 16, 0xFF9A9AB0, 20);
        EditText invite = addInput(getString(R.string.login_invite_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, inviteInput);
        addStatusLine();
        addButton(getString(R.string.login_continue), v -> onSubmitInvite(invite, v), true);
        addButton(getString(R.string.login_skip), this::onSkipInvite, false);
    }

    /**
     * Nothing is drawn while message is null, so setting message to null removes the line on the
     * next render.
     */
    public final void addStatusLine() {
        if (message == null) return;
        TextView tv = new TextView(this);
        tv.setText(message);
        // busy and resend lines are muted; errors are orange
        tv.setTextColor(busy || resent ? 0xFF9A9AB0 : 0xFFFF8A80);
        tv.setTextSize(14);
        tv.setPadding(0, dp(12), 0, 0);
        container.addView(tv);
    }

    public final EditText addInput(String hint, int inputType, String text) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(0xFF9A9AB0);
        et.setTextColor(0xFFEDEDF5);
        et.setInputType(inputType);
        et.setSingleLine(true);
        et.setText(text);
        et.setSelection(et.getText().length());
        // Inputs and buttons are disabled while busy, which blocks a second submit until a result
        // handler clears busy.
        et.setEnabled(!busy);
        container.addView(et);
        return et;
    }

    public final void addButton(String label, View.OnClickListener click, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(primary ? 0xFFFFFFFF : 0xFF9A9AB0);
        b.setBackgroundColor(primary ? 0xFF6C63FF : 0x00000000);
        b.setEnabled(!busy);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(primary ? 20 : 4);
        b.setLayoutParams(lp);
        b.setOnClickListener(click);
        container.addView(b);
    }

    public final void addLabel(String text, int sizeSp, int color, int bottomDp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(sizeSp);
        t.setPadding(0, 0, 0, dp(bottomDp));
        container.addView(t);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, 24 at density 2.75
     * gives 66.
     */
    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * resent is left unchanged here, but addStatusLine mutes the busy line anyway because busy is
     * true.
     */
    public final void setBusy() {
        busy = true;
        message = getString(R.string.login_busy);
        render();
    }

    /**
     * Clearing busy re-enables the controls, and clearing resent makes the message draw in the
     * error colour.
     */
    public final void showError(String msg) {
        busy = false;
        message = msg;
        resent = false;
        render();
    }

    // ---- step 1: send SMS ----------------------------------------------------------
    public final void onSubmitPhone(EditText field, View btn) {
        phoneInput = field.getText().toString();
        submitPhone(false);
    }

    public final void onResendCode(EditText field, View btn) {
        codeInput = field.getText().toString().trim(); // a half-typed code survives resend
        submitPhone(true);
    }

    /**
     * phoneInput is kept, so the previous number is prefilled on the phone stage.
     */
    public final void onChangeNumber(View btn) {
        codeInput = "";
        message = null;
        step = Step.PHONE;
        render();
    }

    /**
     * Shared by the first send and the resend. A number the helper cannot normalize stops here
     * with an error and no request, and phone is updated only after normalization succeeds.
     */
    public final void submitPhone(boolean resend) {
        String e164 = AuthHelper.normalizePhone(phoneInput);
        if (e164 == null) { showError(getString(R.string.login_err_phone)); return; }
        phone = e164;
        String path = AuthHelper.buildSmsPath(e164, resend, Locale.getDefault().getLanguage());
        setBusy();
        runInBackground(() -> sendSms(path, resend));
    }

    /**
     * Runs on the worker thread. code stays -1 when the request throws, and handleSmsResult reads
     * that as a network error; the copies into resultCode and resultBody give the lambda
     * effectively final values.
     */
    public final void sendSms(String path, boolean resend) {
        int code = -1;
        String body = null;
        try {
            Request req = new Request.Builder().url(baseUrl() + path).get().build();
            try (Response resp = httpClient().newCall(req).execute()) {
                code = resp.code();
                body = resp.body() != null ? resp.body().string() : "";
            }
        } catch (Exception e) {
            Log.w("AppLogin", "sms request failed: " + e.getMessage());
        }
        int resultCode = code;
        String resultBody = body;
        runOnUi(() -> handleSmsResult(resultCode, resultBody, resend));
    }

    public final void handleSmsResult(int code, String body, boolean resend) {
        // A negative code can only come from the -1 left by a failed request, so no body parsing
        // is tried.
        if (code < 0) { showError(getString(R.string.login_err_network)); return; }
        switch (AuthHelper.parseSendCodeResult(code, body)) {
            case SENT:
                resent = resend;
                // A first send clears the message so the code stage opens without a status line. A
                // resend shows the confirmation, drawn muted because resent is true.
                message = resend ? getString(R.string.login_resent) : null;
                step = Step.CODE;
                if (!resend) codeInput = ""; // a resend keeps what the user typed
                busy = false;
                render();
                break;
            case INVALID_PHONE:
                showError(getString(R.string.login_err_phone));
                break;
            case RATE_LIMITED: {
                // A positive wait read from the body picks the message that includes that number;
                // zero or less falls back to the generic rate-limit text.
                int wait = AuthHelper.parseRetryAfter(body);
                showError(wait > 0
                        ? getString(R.string.login_err_rate_n, wait)
                        : getString(R.string.login_err_rate));
                break;
            }
            case BLOCKED:
                showError(getString(R.string.login_err_blocked));
                break;
            default:
                showError(getString(R.string.login_err_failed));
                break;
        }
    }

    // ---- step 2: check code (tokens are minted only on success) --------------------
    public final void onSubmitCode(EditText field, View btn) {
        codeInput = field.getText().toString().trim();
        submitCode();
    }

    /**
     * An empty trimmed code is rejected locally. phone is the value set by the last submitPhone
     * that got past normalization.
     */
    public final void submitCode() {
        if (codeInput.isEmpty()) { showError(getString(R.string.login_err_code)); return; }
        String body = AuthHelper.buildCheckCodeBody(phone, codeInput);
        setBusy();
        runInBackground(() -> checkCode(body));
    }

    /**
     * Tokens are saved and the workers scheduled here on the worker thread, before the UI
     * callback, so they persist even if the Activity is destroyed meanwhile. A scheduling failure
     * is only logged, so sign-in still counts as done.
     */
    public final void checkCode(String body) {
        int code = -1;
        String resp = null;
        try {
            Request req = new Request.Builder()
                    .url(baseUrl() + AuthHelper.checkCodePath())
                    .post(RequestBody.create(JSON, body))
                    .build();
            try (Response r = httpClient().newCall(req).execute()) {
                code = r.code();
                resp = r.body() != null ? r.body().string() : "";
            }
        } catch (Exception e) {
            Log.w("AppLogin", "check-code request failed: " + e.getMessage());
        }
        // Parsing is skipped when the request threw, leaving tokens null.
        AuthHelper.SessionTokens tokens = code >= 0 ? AuthHelper.parseSessionTokens(code, resp) : null;
        if (tokens != null) {
            // Persist access + refresh tokens, the server base and the access token's expiry.
            VoicePrefs.INSTANCE.saveTokens(getApplicationContext(),
                    tokens.accessToken, tokens.refreshToken, baseUrl(),
                    parseJwtExpiry(tokens.accessToken));
            try {
                PanelRefreshWorker.Companion.schedule(getApplicationContext());
                io.veldetra.app.CascadeWorker.schedulePeriodic(getApplicationContext());
            } catch (Throwable t) {
                Log.w("AppLogin", "panel refresh not scheduled: " + t.getMessage());
            }
        }
        int resultCode = code;
        String resultBody = resp;
        runOnUi(() -> handleCheckResult(resultCode, tokens, resultBody));
    }

    /** The access JWT's {@code exp} in epoch millis, or null if it can't be read. */
    public static Long parseJwtExpiry(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return null;
            // The payload is base64url. Mapping '-' and '_' back to '+' and '/' and adding '='
            // padding lets the standard decoder read it.
            String payload = parts[1].replace('-', '+').replace('_', '/');
            // Pads to a multiple of four: a 10-character payload gets (4 - 2) % 4 = 2 characters,
            // and a 12-character one gets (4 - 0) % 4 = 0.
            int pad = (4 - payload.length() % 4) % 4;
            StringBuilder sb = new StringBuilder(payload);
            for (int i = 0; i < pad; i++) sb.append('=');
            byte[] json = Base64.decode(sb.toString(), Base64.DEFAULT);
            long exp = new JSONObject(new String(json, "UTF-8")).optLong("exp", -1L);
            // exp is in epoch seconds, so it is scaled to milliseconds; a missing exp (default -1)
            // gives null, as does any decoding or JSON error caught below.
            return exp < 0 ? null : exp * 1000L;
        } catch (Exception e) {
            return null;
        }
    }

    public final void handleCheckResult(int code, AuthHelper.SessionTokens tokens, String body) {
        if (code < 0) { showError(getString(R.string.login_err_network)); return; }
        // Non-null tokens mean the code was accepted; otherwise the failure is classified from the
        // response code and body.
        if (tokens != null) {
            // Signed in: continue to the optional invite stage.
            busy = false;
            message = null;
            step = Step.INVITE;
            render();
            return;
        }
        switch (AuthHelper.parseCheckCodeResult(code, body)) {
            case WRONG_CODE:
                showError(getString(R.string.login_err_wrong_code));
                break;
            // The server refused further tries, so the code is cleared and the flow returns to the
            // phone stage, where a new SMS must be requested.
            case TOO_MANY_ATTEMPTS:
                // Start over from the phone stage.
                codeInput = "";
                step = Step.PHONE;
                busy = false;
                message = getString(R.string.login_err_attempts);
                resent = false;
                render();
                break;
            default:
                showError(getString(R.string.login_err_failed));
                break;
        }
    }

    // ---- step 3: optional invite (Register POST) + continue ------------------------
    public final void onSubmitInvite(EditText field, View btn) {
        inviteInput = field.getText().toString();
        submitInvite(false);
    }

    public final void onSkipInvite(View btn) {
        submitInvite(true);
    }

    /**
     * A skip, or an invite text for which normalizeInviteSlug yields null, closes the screen
     * without a request. The token and base URL are read here on the UI thread and handed to the
     * worker.
     */
    public final void submitInvite(boolean skip) {
        String slug = skip ? null : AuthHelper.normalizeInviteSlug(inviteInput);
        if (slug == null) {
            finish();
            return;
        }
        String jwt = VoicePrefs.INSTANCE.getAccessToken(this);
        String baseUrl = baseUrl();
        setBusy();
        runInBackground(() -> registerReferral(slug, baseUrl, jwt));
    }

    /**
     * Sends the slug with the access token as a bearer credential. When the request throws, code
     * stays -1 and resp null, and parseReferralResult alone turns these into a result.
     */
    public final void registerReferral(String slug, String baseUrl, String jwt) {
        int code = -1;
        String resp = null;
        try {
            String body = new JSONObject().put("slug", slug).toString();
            Request req = new Request.Builder()
                    .url(baseUrl + "/webhook/referral/register")
                    .header("Authorization", "Bearer " + jwt)
                    .post(RequestBody.create(JSON, body))
                    .build();
            try (Response r = httpClient().newCall(req).execute()) {
                code = r.code();
                resp = r.body() != null ? r.body().string() : "";
            }
        } catch (Exception e) {
            Log.w("AppLogin", "referral register failed: " + e.getMessage());
        }
        AuthHelper.ReferralResult result = AuthHelper.parseReferralResult(code, resp);
        runOnUi(() -> handleInviteResult(result));
    }

    /**
     * Only ACCEPTED closes the screen; every other result stays on the invite stage with an error,
     * from which the user can still skip.
     */
    public final void handleInviteResult(AuthHelper.ReferralResult result) {
        switch (result) {
            case ACCEPTED:
                finish();
                break;
            case UNKNOWN_CODE:
                showError(getString(R.string.login_err_invite_unknown));
                break;
            case NOT_APPLICABLE:
                showError(getString(R.string.login_err_invite_not_applicable));
                break;
            default:
                showError(getString(R.string.login_err_invite_failed));
                break;
        }
    }

    /** The configured backend base URL (or the default) without trailing slashes. */
    public final String baseUrl() {
        // A null or blank setting falls back to the built-in default. Trailing slashes are
        // stripped because every caller appends a path that starts with '/'.
        String url = VoicePrefs.INSTANCE.getBackendUrl(this);
        if (url == null || url.trim().isEmpty()) url = "https://api.backend.example";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Each request gets its own new thread, named for logs, rather than a pool.
     */
    public final void runInBackground(Runnable r) {
        new Thread(r, "app-login").start();
    }

    public final void runOnUi(Runnable r) {
        // destroyed is checked when the posted task runs on the main thread, not when it is
        // posted, so a result arriving after onDestroy is dropped.
        runOnUiThread(() -> runIfAlive(r));
    }

    public final void runIfAlive(Runnable r) {
        if (!destroyed) r.run();
    }

    @Override
    public void onDestroy() {
        destroyed = true; // the request threads must not touch the torn-down Activity
        super.onDestroy();
    }
}
