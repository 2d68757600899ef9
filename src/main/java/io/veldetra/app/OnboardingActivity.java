/*
 * Runs a first-run setup screen that shows one step at a time from progress saved through
 * OnboardingManager, rebuilding a single vertical column for each step. onCreate builds the layout
 * and the SharedPreferences-backed store. onResume and advanceStep re-check live state (default
 * home, sign-in, model files), then either leave for the home screen or draw the next incomplete
 * step through showStep. Step handlers record DONE or SKIPPED and advance. Several steps hand off
 * to system settings, permission dialogs or other activities, and their outcome is picked up by
 * re-checking state on return, not by reading callback results.
 */
package io.veldetra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torritor.api.AccountState;
import app.torritor.notifications.VeldetraNotificationListener;
import app.torritor.onboarding.CalendarConnectionCheck;
import app.torritor.onboarding.OemAutoStartSetup;
import app.torritor.onboarding.OnboardingManager;

import com.android.launcher3.R;

import io.veldetra.app.auth.LoginActivity;

/** First-run setup: a list of resumable steps the user works through. Exits to the
 *  home screen once every step is resolved. Plain, non-animated presentation; system
 *  permission grants happen through the system's own dialogs and settings screens. */
public class OnboardingActivity extends Activity {

    /**
     * Log tag, used when no autostart hint exists for the device.
     */
    private static final String TAG = "Onboarding";

    /**
     * Name of the private SharedPreferences file behind createOnboardingStore, where all step
     * progress is kept.
     */
    private static final String PREFS = "veldetra_onboarding";

    /**
     * Sent with the role request intent; onActivityResult does not branch on it.
     */
    private static final int REQ_ROLE_HOME = 1001;
    /**
     * Permission request codes; onRequestPermissionsResult redraws the next incomplete step
     * whichever of these comes back.
     */
    private static final int REQ_PERM_AUDIO = 2001;
    private static final int REQ_PERM_TELEPHONY = 2002;
    private static final int REQ_PERM_POST_NOTIFS = 2003;

    /**
     * Created in onCreate; every step, state and navigation method reads or writes it, so none may
     * run before onCreate.
     */
    public OnboardingManager progress;
    /**
     * Root column built in onCreate; showStep clears it and every add helper appends to it.
     */
    public LinearLayout container;

    // ── Step rendering ───────────────────────────────────────────────────────

    public final void showStep(OnboardingManager.Step step) {
        // Clearing first gives each render an empty column; without it a redraw, such as after a
        // permission dialog, would stack a second copy of the rows.
        container.removeAllViews();
        switch (step) {
            case WELCOME:
                showWelcomeStep();
                break;
            case SET_DEFAULT:
                showDefaultStep();
                break;
            case SIGN_IN:
                showSignInStep();
                break;
            case PERMISSIONS:
                showPermissionsStep();
                break;
            case CALENDAR:
                showCalendarStep();
                break;
            case MODEL:
                showModelStep();
                break;
            case INTERVIEW:
                showInterviewStep();
                break;
            default:
                break;
        }
    }

    public final void showWelcomeStep() {
        addTitle("VeldetraOS");
        addBody(getString(R.string.setup_welcome_body));
        // The click records WELCOME as DONE and moves to the next step.
        addButton(getString(R.string.setup_welcome_start), v -> completeWelcome(v));
    }

    public final void showSignInStep() {
        // Already signed in: the step is satisfied without showing it.
        if (AccountState.isSignedIn(this)) {
            markStepDone(OnboardingManager.Step.SIGN_IN);
            // advanceStep calls showStep again for the next step, so by the time this returns the
            // column may hold a different step's views.
            advanceStep();
            return;
        }
        addTitle(getString(R.string.setup_signin_title));
        addBody(getString(R.string.setup_signin_body));
        // Sign-in happens in LoginActivity; on return, onResume's refreshStepState sees isSignedIn
        // and marks SIGN_IN done.
        addButton(getString(R.string.setup_signin_action), v -> openLogin(v));
    }

    public final void showDefaultStep() {
        addTitle(getString(R.string.setup_default_title));
        addBody(getString(R.string.setup_default_body));
        // Completion is not recorded here; it is detected later by isDefaultHome inside
        // refreshStepState, or directly when the role is already held.
        addButton(getString(R.string.setup_default_action), v -> onDefaultHomeClick(v));
    }

    public final void showPermissionsStep() {
        addTitle(getString(R.string.setup_permissions_title));
        addBody(getString(R.string.setup_permissions_body));
        // Deep links into system settings: the user grants through the system's own
        // dialog or settings screen.
        addPermissionRow(getString(R.string.setup_perm_notif_access_title),
                getString(R.string.setup_perm_notif_access_desc),
                isNotificationListenerEnabled(), getString(R.string.setup_grant),
                v -> openNotificationListenerSettings(v));

        // Read once and used twice: for this row's check mark and for choosing the buttons at the
        // bottom of the step.
        boolean batteryOk = isBatteryOptimizationIgnored();
        addPermissionRow(getString(R.string.setup_perm_background_title),
                getString(R.string.setup_perm_background_desc),
                batteryOk, getString(R.string.setup_allow),
                v -> onBackgroundAllowClick(v));
        // OEM autostart hint, looked up by make and model in OemAutoStartSetup.
        String mfr = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // A null result means the lookup table has no entry for this make and model.
        final OemAutoStartSetup.OemSetupInfo autostart = OemAutoStartSetup.forDevice(mfr, model);
        if (autostart != null) {
            // Passed as not done because nothing checks autostart state, so its button appears on
            // every render.
            addPermissionRow(getString(R.string.setup_perm_autostart_title, autostart.title),
                    getString(autostart.stringRes),
                    /* done */ false,
                    getString(R.string.setup_open_settings),
                    v -> openOemAutostart(autostart, v));
        } else {
            // No lookup-table entry for this make/model, so no row is shown.
            Log.i(TAG, "no OEM autostart hint for " + mfr + "/" + model);
        }

        // Runtime permissions: real requestPermissions() calls (notifications on
        // API 33+, mic, SMS). Notification-listener access is not a runtime
        // permission, so it stays a plain deep link row above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPostNotificationPermission()) {
            // Below API 33 this row is left out; hasPostNotificationPermission would report true
            // there anyway.
            addPermissionRow(getString(R.string.setup_perm_post_notif_title),
                    getString(R.string.setup_perm_post_notif_desc),
                    false, getString(R.string.setup_allow),
                    v -> requestPostNotifications(v));
        }
        // The microphone and SMS rows pass done=false without checking grant status, so their
        // buttons show on every render.
        addPermissionRow(getString(R.string.setup_perm_mic_title),
                getString(R.string.setup_perm_mic_desc),
                false, getString(R.string.setup_allow), v -> requestMicrophone(v));
        addPermissionRow(getString(R.string.setup_perm_sms_title),
                getString(R.string.setup_perm_sms_desc),
                false, getString(R.string.setup_allow), v -> requestSms(v));

        // Both branches end in the same PERMISSIONS = DONE state. The only difference is whether a
        // battery-exemption request button is offered first.
        if (batteryOk) {
            addButton(getString(R.string.setup_next), v -> completePermissions(v));
        } else {
            // Offer to continue anyway rather than forcing a dead end.
            addButton(getString(R.string.setup_allow_background), v -> onBatteryAllowClick(v));
            // finishPermissionsStep writes the same DONE state as completePermissions, so
            // continuing without the exemption is not stored differently.
            addSecondaryButton(getString(R.string.setup_continue), v -> finishPermissionsStep(v));
            addHint(getString(R.string.setup_perm_background_hint));
        }
    }

    public final void showModelStep() {
        addTitle(getString(R.string.setup_model_title));
        addBody(getString(R.string.setup_model_onboarding_body));
        // Setup runs in ModelSetupActivity; on return, refreshStepState marks MODEL done once
        // hasReasonerModel finds a non-empty model file.
        addButton(getString(R.string.setup_configure), v -> openModelSetup(v));
        // Stored as SKIPPED, but a later refreshStepState can still turn MODEL into DONE if a
        // model file appears.
        addSecondaryButton(getString(R.string.setup_later), v -> skipModel(v));
    }

    public final void showInterviewStep() {
        addTitle(getString(R.string.setup_interview_title));
        addBody(getString(R.string.setup_interview_body));
        // No result is read back; onResume runs when the interview screen closes and redraws from
        // stored progress.
        addButton(getString(R.string.setup_interview_action), v -> openInterview(v));
        addSecondaryButton(getString(R.string.setup_later), v -> skipInterview(v));
    }

    public final void showCalendarStep() {
        addTitle(getString(R.string.setup_calendar_title));
        addBody(getString(R.string.setup_calendar_body));
        // Status line, added to the layout once a connection attempt starts.
        final TextView connectStatus = new TextView(this);
        connectStatus.setTextColor(0xFF9A9AB0);
        connectStatus.setTextSize(14);
        connectStatus.setPadding(0, dp(8), 0, 0);
        addButton(getString(R.string.setup_connect),
                v -> connectCalendar(connectStatus, v));
        // A method reference fits View.OnClickListener because skipCalendar takes a single View.
        addSecondaryButton(getString(R.string.setup_skip), this::skipCalendar);
    }

    /** Shows a "connecting" status, then runs the connection check on a background
     *  thread before updating the UI. */
    public final void connectCalendar(TextView statusView, View ignored) {
        statusView.setText(getString(R.string.setup_calendar_connecting));
        // A view can have only one parent, and addView throws IllegalStateException otherwise;
        // this check lets a second tap reuse the line already shown.
        if (statusView.getParent() == null) {
            container.addView(statusView);
        }
        // The check runs on a new plain thread, so it must not touch views;
        // checkCalendarConnection hands the result back to the main thread.
        new Thread(() -> checkCalendarConnection(statusView)).start();
    }

    public final void checkCalendarConnection(TextView statusView) {
        final CalendarConnectionCheck.ConnectionResult result =
                CalendarConnectionCheck.checkConnection(getApplicationContext());
        // Views may only be changed on the main thread, so the result is posted there before
        // updateCalendarStatus runs.
        runOnUiThread(() -> updateCalendarStatus(result, statusView));
    }

    public final void updateCalendarStatus(CalendarConnectionCheck.ConnectionResult result,
            TextView statusView) {
        // CONNECTED stores DONE and advances, and the clear in showStep removes the status line.
        // AMBIGUOUS or any other result keeps the step on screen with a message, so the user can
        // tap connect again or skip.
        switch (result) {
            case CONNECTED:
                // Only a verified connection marks the step DONE.
                progress.setStepState(OnboardingManager.Step.CALENDAR,
                        OnboardingManager.StepState.DONE);
                advanceStep();
                break;
            case AMBIGUOUS:
                statusView.setText(getString(R.string.setup_calendar_ambiguous));
                break;
            default:
                statusView.setText(getString(R.string.setup_calendar_failed));
                break;
        }
    }

    public final void skipCalendar(View ignored) {
        // Stored as SKIPPED, which differs from the DONE that only a verified connection sets.
        progress.setStepState(OnboardingManager.Step.CALENDAR, OnboardingManager.StepState.SKIPPED);
        advanceStep();
    }

    public final void openInterview(View ignored) {
        // No result is read; onResume redraws from stored progress when this activity returns to
        // the front.
        startActivity(new Intent(this, InterviewActivity.class));
    }

    public final void skipInterview(View ignored) {
        // Mark the step SKIPPED, not DONE.
        progress.setStepState(OnboardingManager.Step.INTERVIEW,
                OnboardingManager.StepState.SKIPPED);
        advanceStep();
    }

    public final void openModelSetup(View ignored) {
        startActivity(new Intent(this, ModelSetupActivity.class));
    }

    public final void skipModel(View ignored) {
        progress.setStepState(OnboardingManager.Step.MODEL, OnboardingManager.StepState.SKIPPED);
        advanceStep();
    }

    public final void completeWelcome(View ignored) {
        // The only place WELCOME becomes DONE apart from the fromFirstContact path in onCreate.
        progress.setStepState(OnboardingManager.Step.WELCOME, OnboardingManager.StepState.DONE);
        advanceStep();
    }

    public final void openLogin(View ignored) {
        // Nothing is marked here; sign-in is picked up by refreshStepState after LoginActivity
        // returns.
        startActivity(new Intent(this, LoginActivity.class));
    }

    public final void onDefaultHomeClick(View ignored) {
        requestDefaultHome();
    }

    public final void finishPermissionsStep(View ignored) {
        // Same state change as completePermissions; this one is reached from the continue button
        // shown while the battery exemption is missing.
        progress.setStepState(OnboardingManager.Step.PERMISSIONS, OnboardingManager.StepState.DONE);
        advanceStep();
    }

    public final void completePermissions(View ignored) {
        progress.setStepState(OnboardingManager.Step.PERMISSIONS, OnboardingManager.StepState.DONE);
        advanceStep();
    }

    public final void onBatteryAllowClick(View ignored) {
        // Same action as onBackgroundAllowClick; one comes from the bottom button, the other from
        // the background row.
        requestBatteryExemption();
    }

    public final void openOemAutostart(OemAutoStartSetup.OemSetupInfo info, View ignored) {
        openAutostartSettings(info);
    }

    public final void requestMicrophone(View ignored) {
        // The system dialog's outcome returns in onRequestPermissionsResult with REQ_PERM_AUDIO.
        requestRuntimePermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_PERM_AUDIO);
    }

    public final void requestSms(View ignored) {
        // Both SMS permissions go in one request, so the system asks for them together under a
        // single request code.
        requestRuntimePermissions(new String[] {
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS,
        }, REQ_PERM_TELEPHONY);
    }

    public final void requestPostNotifications(View ignored) {
        requestPostNotificationPermission();
    }

    public final void openNotificationListenerSettings(View ignored) {
        // No state is changed here; isNotificationListenerEnabled reports the new setting the next
        // time the permissions step renders.
        startActivity(notificationListenerSettingsIntent());
    }

    public final void onBackgroundAllowClick(View ignored) {
        requestBatteryExemption();
    }

    // ── State ────────────────────────────────────────────────────────────────

    public final void markStepDone(OnboardingManager.Step step) {
        // Skips a redundant write when already DONE; any other stored state, PENDING or SKIPPED,
        // is replaced with DONE.
        if (progress.getStepState(step) != OnboardingManager.StepState.DONE) {
            progress.setStepState(step, OnboardingManager.StepState.DONE);
        }
    }

    /** Marks steps done whose prerequisite is already satisfied by live system or
     *  account state. */
    public final void refreshStepState() {
        // Only SET_DEFAULT, SIGN_IN and MODEL are derived from live state here, and only in the
        // DONE direction: a step is never moved back if its condition later stops holding.
        if (isDefaultHome()) {
            markStepDone(OnboardingManager.Step.SET_DEFAULT);
        }
        if (AccountState.isSignedIn(this)) {
            markStepDone(OnboardingManager.Step.SIGN_IN);
        }
        if (hasReasonerModel()) {
            markStepDone(OnboardingManager.Step.MODEL);
        }
    }

    public final boolean hasReasonerModel() {
        // `reasoner.gguf`, or the `e2b.litertlm` that ModelSetupActivity installs, present +
        // non-empty in app-internal storage.
        java.io.File f = new java.io.File(getFilesDir(), "reasoner.gguf");
        java.io.File e2b = new java.io.File(getFilesDir(), "e2b.litertlm");
        // Either file passes if it is a regular file longer than zero bytes. For example, an empty
        // reasoner.gguf next to a 2 GB e2b.litertlm still returns true.
        return (f.isFile() && f.length() > 0) || (e2b.isFile() && e2b.length() > 0);
    }

    public final boolean isDefaultHome() {
        // MATCH_DEFAULT_ONLY resolves to what a HOME intent would really launch. When no default
        // is chosen, the match is the system chooser, whose package is not this app's, so the
        // result is false.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        android.content.pm.ResolveInfo resolved = getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null && resolved.activityInfo != null
                && getPackageName().equals(resolved.activityInfo.packageName);
    }

    public final boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing power service counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    public final boolean hasPostNotificationPermission() {
        // Before API 33 posting notifications needs no runtime grant, so the permission counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean isNotificationListenerEnabled() {
        // The setting holds flattened component names separated by colons, for example
        // "a.pkg/.Listener:b.pkg/.Other", which the loop below splits into two entries.
        String flat = Settings.Secure.getString(
                getContentResolver(), "enabled_notification_listeners");
        // A missing or empty setting means no listener is enabled at all.
        if (TextUtils.isEmpty(flat)) return false;
        ComponentName mine = new ComponentName(this, VeldetraNotificationListener.class);
        for (String entry : flat.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(entry);
            // Entries that fail to parse give null and are passed over; equals compares both
            // package and class name.
            if (cn != null && cn.equals(mine)) return true;
        }
        return false;
    }

    // ── System-handoff actions ───────────────────────────────────────────────

    @SuppressLint("BatteryLife")
    public final void requestBatteryExemption() {
        // If the direct exemption dialog cannot be launched on this build, startActivity throws.
        // The general battery-optimization list is opened instead.
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /** API 33+: POST_NOTIFICATIONS is a runtime permission, requested through
     *  requestPermissions() rather than a settings deep link. */
    public final void requestPostNotificationPermission() {
        // Below API 33 nothing is requested, so onRequestPermissionsResult is not called either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestRuntimePermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS,
            }, REQ_PERM_POST_NOTIFS);
        }
    }

    /** Asks to become the default home app: through RoleManager on API 29+ where the
     *  role is available, otherwise through the Home settings screen, falling back to
     *  the default apps screen. */
    public final void requestDefaultHome() {
        // RoleManager exists only from API 29 (Q); older devices go straight to the settings
        // screens below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = (RoleManager) getSystemService(ROLE_SERVICE);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                if (rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    // Role already held — no system request needed, just record the
                    // step's outcome.
                    markStepDone(OnboardingManager.Step.SET_DEFAULT);
                    advanceStep();
                } else {
                    // The result comes back through onActivityResult. onResume then runs, and
                    // refreshStepState sees isDefaultHome once the role is granted.
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            REQ_ROLE_HOME);
                }
                // Also returns after launching the role request, so the settings screens are used
                // only below Q or when the home role is unavailable.
                return;
            }
        }
        try {
            // If the Home settings screen cannot be opened, the throw is caught and the
            // default-apps screen is opened instead.
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        }
    }

    /** Request runtime permissions via the system's own grant dialog. */
    public final void requestRuntimePermissions(String[] perms, int requestCode) {
        // The dialog's outcome arrives in onRequestPermissionsResult, which redraws the current
        // step with fresh status.
        requestPermissions(perms, requestCode);
    }

    public final Intent notificationListenerSettingsIntent() {
        // FLAG_ACTIVITY_NEW_TASK opens the listener settings screen in its own task.
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Deep-link into the OEM's own autostart screen — falls back to this app's
     *  details page if there is no component or it doesn't resolve. */
    public final void openAutostartSettings(OemAutoStartSetup.OemSetupInfo info) {
        if (info.intent != null) {
            OemAutoStartSetup.ActivityTarget candidate = info.intent;
            // An explicit intent for the device-specific component named in the table entry.
            Intent target = new Intent()
                    .setComponent(new ComponentName(candidate.packageName, candidate.className))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Flags 0 with a null result means the component is not present or cannot be resolved
            // here; checking first avoids an ActivityNotFoundException from startActivity.
            if (getPackageManager().resolveActivity(target, 0) != null) {
                startActivity(target);
                return;
            }
        }
        // Fallback: this app's own system details page.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is backed by SharedPreferences, so step states survive process restarts and
        // onboarding resumes where it stopped.
        progress = new OnboardingManager(createOnboardingStore());
        // Coming from the first-contact flow: welcome counts as done, and a still
        // pending interview step is skipped.
        if (getIntent() != null && getIntent().getBooleanExtra("fromFirstContact", false)) {
            // The write happens only if WELCOME is not already DONE.
            if (progress.getStepState(OnboardingManager.Step.WELCOME) != OnboardingManager.StepState.DONE) {
                progress.setStepState(OnboardingManager.Step.WELCOME, OnboardingManager.StepState.DONE);
            }
            // Only a PENDING interview becomes SKIPPED; a DONE or already SKIPPED interview is
            // left as it is.
            if (progress.getStepState(OnboardingManager.Step.INTERVIEW)
                    == OnboardingManager.StepState.PENDING) {
                progress.setStepState(OnboardingManager.Step.INTERVIEW,
                        OnboardingManager.StepState.SKIPPED);
            }
        }
        // Long steps such as the permissions list can scroll; fillViewport stretches the column to
        // at least the screen height.
        android.widget.ScrollView scroller = new android.widget.ScrollView(this);
        scroller.setBackgroundColor(0xFF0F0F18);
        scroller.setFillViewport(true);

        // No step is drawn in onCreate; onResume, which always follows it, renders the first one.
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        container.setPadding(pad, dp(48), pad, pad);
        scroller.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroller);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is ignored on purpose, as the comment below explains.
        super.onActivityResult(requestCode, resultCode, data);
        // The role-request result is not used here — onResume() re-reads the actual
        // default-home state.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-render so the granted/denied state is visibly reflected.
        OnboardingManager.Step next = progress.nextIncompleteStep();
        if (next != null) {
            showStep(next);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read live system/account state on every resume: a grant or role can
        // change in system settings while this screen isn't in focus.
        refreshStepState();
        // Leaves as soon as every required step is settled and no optional one is still pending,
        // even if nextIncompleteStep would return a step.
        if (progress.allHardGatesDone() && !progress.hasPendingOptional()) {
            exitToLauncher();
            return;
        }
        OnboardingManager.Step next = progress.nextIncompleteStep();
        // Null means no step is left to show, which also ends onboarding.
        if (next == null) {
            exitToLauncher();
        } else {
            showStep(next);
        }
    }

    // ── UI helpers ───────────────────────────────────────────────────────────

    public final OnboardingManager.Store createOnboardingStore() {
        // MODE_PRIVATE keeps the progress file readable only by this app.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        return new OnboardingManager.Store() {
            @Override
            public String getString(String key, String defaultValue) {
                return prefs.getString(key, defaultValue);
            }

            @Override
            public void putString(String key, String value) {
                // apply() writes to disk in the background, but the in-memory prefs change at
                // once, so a getString right after sees the new value.
                prefs.edit().putString(key, value).apply();
            }
        };
    }

    public final void advanceStep() {
        // Re-read live state before deciding what's next, as onResume() does.
        refreshStepState();
        if (progress.allHardGatesDone() && !progress.hasPendingOptional()) {
            exitToLauncher();
            return;
        }
        OnboardingManager.Step next = progress.nextIncompleteStep();
        if (next == null) {
            // Nothing left to show.
            exitToLauncher();
        } else {
            showStep(next);
        }
    }

    public final void exitToLauncher() {
        // The completion flag is saved before the home intent, so it persists even if that launch
        // fails.
        progress.setComplete(true);
        try {
            // Any launch failure is swallowed, so finish() below still runs and this screen
            // closes.
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception ignored) {
        }
        finish();
    }

    public final void addTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFEDEDF5);
        tv.setTextSize(26);
        tv.setPadding(0, 0, 0, dp(12));
        container.addView(tv);
    }

    public final void addBody(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF9A9AB0);
        tv.setTextSize(16);
        // Extra line spacing is given in pixels through dp(4), with no multiplier.
        tv.setLineSpacing(dp(4), 1.0f);
        tv.setPadding(0, 0, 0, dp(20));
        container.addView(tv);
    }

    public final void addButton(String text, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(0xFF6C63FF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(20);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(listener);
        container.addView(btn);
    }

    public final void addSecondaryButton(String text, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(0xFF9A9AB0);
        // Fully transparent background, so the secondary button shows only its text.
        btn.setBackgroundColor(0x00000000);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(listener);
        container.addView(btn);
    }

    /** A permission/settings row: a status line, a description and, while not
     *  done, an inline action button. */
    public final void addPermissionRow(String title, String description, boolean done,
            String actionText, View.OnClickListener onAction) {
        TextView tv = new TextView(this);
        // A check mark prefix for done rows and a bullet for pending ones.
        tv.setText((done ? "✓  " : "•  ") + title);
        tv.setTextColor(done ? 0xFF6C63FF : 0xFFEDEDF5);
        tv.setTextSize(17);
        tv.setPadding(0, dp(14), 0, dp(2));
        container.addView(tv);

        TextView desc = new TextView(this);
        desc.setText(description);
        desc.setTextColor(0xFF9A9AB0);
        desc.setTextSize(13);
        desc.setPadding(dp(20), 0, 0, dp(6));
        container.addView(desc);

        // Done rows get no button, so their action cannot be started again from here.
        if (!done) {
            Button btn = new Button(this);
            btn.setText(actionText);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margin lines the button up with the description, which is padded by dp(20).
            lp.leftMargin = dp(20);
            btn.setLayoutParams(lp);
            btn.setOnClickListener(onAction);
            container.addView(btn);
        }
    }

    public final void addHint(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextColor(0xFF9A9AB0);
        hint.setTextSize(13);
        hint.setPadding(0, dp(12), 0, 0);
        container.addView(hint);
    }

    public final int dp(int value) {
        // Scales by screen density and rounds. For example, at density 2.75, dp(24) = round(66.0)
        // = 66 px; at 1.5, dp(8) = 12 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
