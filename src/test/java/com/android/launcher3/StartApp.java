package com.android.launcher3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.torritor.api.PanelRefreshWorker;
import com.android.internal.telephony.ISms;
import app.torritor.voicecall.VoiceCallService;

import java.io.File;
import java.util.Arrays;

import standin.BackendStandIn;
import standin.ModelsHostStandIn;
import standin.SmsStoreStandIn;
import standin.StandInAccount;
import standin.WeatherStandIn;

/**
 * Not a test: the app's start command. Starts the backend stand-in and points the app at it (with
 * -Dphone=+7... it also signs that phone in), the models host (serving -Dmodels=DIR, by default
 * target/models), the weather servers and the SMS store stand-ins, then the home (MAIN/HOME) activity under Robolectric (or
 * the activity given by -Dactivity=, or the one a -Ddata=URI opens, with -Dextras=key=value,...),
 * follows the activities it starts, and prints each screen's views. Surefire's default includes skip this
 * class; run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Background work runs as on a device whose conditions are met: see runQueuedWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().build());
        BackendStandIn.start();
        StandInAccount.pointAppAt(RuntimeEnvironment.getApplication());
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            StandInAccount.signIn(RuntimeEnvironment.getApplication(), phone);
            // What LoginActivity does after a sign-in.
            PanelRefreshWorker.Companion.schedule(RuntimeEnvironment.getApplication());
            runQueuedWork();
        }
        System.out.println("Backend stand-in at " + BackendStandIn.url());
        // -Dturns=text|text: what the user said in a voice call, waiting at the backend stand-in.
        for (String turn : System.getProperty("turns", "").split("\\|")) {
            if (!turn.isBlank()) BackendStandIn.recordTurn("call-start", turn);
        }
        File models = new File(System.getProperty("models", "target/models"));
        models.mkdirs();
        ModelsHostStandIn.start(models);
        RuntimeEnvironment.getApplication().getSharedPreferences("veldetra_models", 0).edit()
                .putString("models_host", ModelsHostStandIn.url()).commit();
        WeatherStandIn.start();
        System.setProperty("glance.weather.url", WeatherStandIn.url());
        Robolectric.setupContentProvider(SmsStoreStandIn.class, "sms");
        // Robolectric has no telephony SMS service: an empty one lets SmsManager hand sends to its shadow.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default());
        TelephonyManager.disableServiceHandleCaching();
        // Robolectric runs no bound service by itself: the call screen binds this one.
        VoiceCallService call = Robolectric.buildService(VoiceCallService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VoiceCallService.class), call.onBind(null));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        if (Boolean.getBoolean("onboarded")) {
            // The state OnboardingActivity leaves when its steps are done.
            RuntimeEnvironment.getApplication().getSharedPreferences("veldetra_onboarding", 0).edit()
                    .putString("veldetra_onboarding_complete", "true").commit();
        }
        Intent intent;
        String given = System.getProperty("activity", "");
        // -Dsms=FILE: a phone SMS store (stand-in) filled from a JSON array of {address, body, date,
        // read}, with SMS access granted.
        String sms = System.getProperty("sms", "");
        if (!sms.isEmpty()) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.READ_SMS", "android.permission.READ_CONTACTS", "android.permission.SEND_SMS");
            org.json.JSONArray rows = new org.json.JSONArray(new String(
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(sms)), "UTF-8"));
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject r = rows.getJSONObject(i);
                android.content.ContentValues v = new android.content.ContentValues();
                for (String k : new String[] {"address", "body", "date", "read"}) v.put(k, r.optString(k, null));
                RuntimeEnvironment.getApplication().getContentResolver()
                        .insert(android.provider.Telephony.Sms.Inbox.CONTENT_URI, v);
            }
        }
        String data = System.getProperty("data", "");
        if (given.isEmpty() && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setPackage(pkg);
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (ri == null) throw new AssertionError("no activity in " + pkg + " opens " + data);
            intent.setClassName(pkg, ri.activityInfo.name);
        } else if (given.isEmpty()) {
            // Several screens have launcher entries; the app's start is its home.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg);
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (ri == null) throw new AssertionError("no MAIN/HOME activity in " + pkg);
            intent.setClassName(pkg, ri.activityInfo.name);
        } else {
            intent = new Intent().setClassName(pkg, given);
        }
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String kv : System.getProperty("extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        for (int hop = 0; intent != null && hop < 4; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Screens load from the stand-ins on their own threads: give them a few seconds.
            for (int i = 0; i < 60; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                if (i % 20 == 0) runQueuedWork();
            }
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Started " + cls.getName() + " (" + activity.getTitle() + ")");
            print(activity.findViewById(android.R.id.content), "");
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                ResolveInfo ri = activity.getPackageManager().resolveActivity(intent, 0);
                intent = ri == null ? null : intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            if (intent != null) System.out.println("It starts " + intent);
        }
    }

    /** Runs the work the app has queued, as if its constraints and delays were met. */
    private static void runQueuedWork() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfos(WorkQuery.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED))).get()) {
            driver.setAllConstraintsMet(info.getId());
            driver.setInitialDelayMet(info.getId());
            if (info.getPeriodicityInfo() != null) driver.setPeriodDelayMet(info.getId());
        }
        ShadowLooper.idleMainLooper();
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID || v.getId() < 0x01000000 ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
