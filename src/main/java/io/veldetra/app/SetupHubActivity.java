/*
 * Drives the first-run setup screen as a vertical list of cards, built in code into one container.
 * The list is rebuilt on every onResume, so check marks reflect the state after the user returns
 * from system settings or a sub-screen. Step cards for sign-in, notification access, the local
 * model and backup show a check when their test passes. The calendar card is never pre-marked:
 * tapping it runs a connection check on a background thread and shows the result in a status line
 * under its button. Two link cards open the trust and interview screens.
 */
package io.veldetra.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.torritor.api.AccountState;
import app.torritor.notifications.VeldetraNotificationListener;

import app.backup.BackupKeys;

import com.android.launcher3.R;

import io.veldetra.app.auth.LoginActivity;

import app.torritor.onboarding.CalendarConnectionCheck;

import java.io.File;

/** Первичная настройка: по карточке с кнопкой на каждый этап. */
public class SetupHubActivity extends Activity {

    /**
     * Created once in onCreate; buildCards clears and refills it, so it must exist before onResume
     * runs.
     */
    public LinearLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new LinearLayout(this);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20);
        mContainer.setPadding(p, p, p, p);
        setContentView(mContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here refreshes every done flag each time the screen becomes visible again.
        buildCards();
    }

    public final void buildCards() {
        // Without clearing, each resume would append a second copy of every card.
        mContainer.removeAllViews();
        addTitle("Линкеон живёт на телефоне");
        addBodyText("Вход, доступы и локальный разум — и помощник понимает твой день "
            + "прямо на устройстве, без облака. Всё считается ночью; профиль остаётся у тебя.");

        // Captured at build time for the click handler; the resume rebuild keeps it current.
        boolean signedIn = AccountState.isSignedIn(this);
        addCard("0. " + getString(R.string.setup_signin_title), getString(R.string.setup_signin_body),
            signedIn, getString(R.string.setup_signin_action),
            v -> onSignInClick(signedIn, v));
        addCard("1. Доступ к уведомлениям",
            "Чтобы видеть, что важно (доставки, встречи, банк), — не читая переписку.",
            isNotificationListenerEnabled(), "Выдать доступ",
            v -> onNotificationAccessClick(v));
        addCard("2. Локальный разум",
            "Модель ~2,5 ГБ, качается один раз по Wi-Fi. Она и думает о профиле.",
            hasModelFile(), "Настроить",
            v -> onModelSetupClick(v));
        addCard("3. Резервная копия",
            "Зашифрованная копия профиля своей фразой — прочитать её мы не можем.",
            BackupKeys.hasPassphrase(this), "Настроить",
            v -> onBackupClick(v));
        // A fresh, hidden status line is made on each build, so a previous calendar result
        // disappears after the screen resumes.
        TextView calendarStatus = new TextView(this);
        calendarStatus.setTextSize(14);
        calendarStatus.setPadding(dp(20), 0, 0, dp(6));
        calendarStatus.setVisibility(View.GONE);
        // Done is always false here, because calendar state is known only after the check runs.
        addCard("4. " + getString(R.string.setup_calendar_title), getString(R.string.setup_calendar_body),
            false, getString(R.string.setup_connect), v -> onCalendarClick(calendarStatus, v));
        // Added after the calendar card so the status appears directly under its button.
        mContainer.addView(calendarStatus);

        addLinkCard("Что Линкеон о тебе понял",
            "Догадки о тебе с опорой на записи — уверенность честная, всё на устройстве.",
            "Открыть", v -> onTrustClick(v));
        addLinkCard("Поговорить с Линкеоном",
            "Расскажи о себе или ответь на вопросы — станет тем, что он знает точно.",
            "Открыть", v -> onInterviewClick(v));
    }

    public final void addTitle(String title) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(23);
        t.setPadding(0, 0, 0, dp(10));
        mContainer.addView(t);
    }

    public final void onSignInClick(boolean signedIn, View button) {
        if (signedIn) {
            Toast.makeText(this, getString(R.string.setup_signin_already),
                Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, LoginActivity.class));
    }

    public final void onNotificationAccessClick(View button) {
        startActivity(notificationSettingsIntent());
    }

    public final void onModelSetupClick(View button) {
        startActivity(new Intent(this, ModelSetupActivity.class));
    }

    public final void onBackupClick(View button) {
        startActivity(new Intent(this, BackupSetupActivity.class));
    }

    public final void onCalendarClick(TextView status, View button) {
        startCalendarConnect(status);
    }

    public final void onTrustClick(View button) {
        startActivity(new Intent(this, TrustSurfaceActivity.class));
    }

    public final void onInterviewClick(View button) {
        startActivity(new Intent(this, InterviewActivity.class));
    }

    public final boolean isNotificationListenerEnabled() {
        // The setting holds colon-separated flattened component names; a null or empty value means
        // no listener is enabled.
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName target = new ComponentName(this, VeldetraNotificationListener.class);
        for (String entry : enabled.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(entry);
            // Unparseable entries give null and are skipped rather than failing the check.
            if (component != null && component.equals(target)) return true;
        }
        return false;
    }

    public final Intent notificationSettingsIntent() {
        // Opens the system list where notification access is granted.
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public final boolean hasModelFile() {
        File f = new File(getFilesDir(), "reasoner.gguf");
        // The model ModelSetupActivity installs counts as well.
        File e2b = new File(getFilesDir(), "e2b.litertlm");
        // Either model file counts, but a zero-length file is treated as absent.
        return (f.isFile() && f.length() > 0) || (e2b.isFile() && e2b.length() > 0);
    }

    // Этап 4: проверка подключения календаря идёт в фоновом потоке,
    // результат показывается строкой под кнопкой.
    public final void startCalendarConnect(TextView status) {
        // The "connecting" text is shown before the thread starts, so the user sees feedback at
        // once.
        status.setText(getString(R.string.setup_calendar_connecting));
        status.setVisibility(View.VISIBLE);
        new Thread(() -> checkCalendarState(status)).start();
    }

    public final void checkCalendarState(TextView status) {
        CalendarConnectionCheck.ConnectionResult result =
            CalendarConnectionCheck.checkConnection(getApplicationContext());
        // The check runs off the UI thread, and the view is updated only back on it.
        runOnUiThread(() -> showCalendarState(result, status));
    }

    public final void showCalendarState(CalendarConnectionCheck.ConnectionResult result, TextView status) {
        // Results that arrive after the activity is finishing are dropped.
        if (isFinishing()) return;
        switch (result) {
            case CONNECTED:
                status.setText(getString(R.string.setup_calendar_connected));
                return;
            case AMBIGUOUS:
                status.setText(getString(R.string.setup_calendar_ambiguous));
                return;
            // Any other result shows a failure message when signed in; otherwise the sign-in hint
            // explains why the check failed.
            default:
                status.setText(AccountState.isSignedIn(this)
                    ? getString(R.string.setup_calendar_failed)
                    : AccountState.signInHint(this));
        }
    }

    /** Обычная карточка этапа: заголовок, поясняющий текст и кнопка действия.
     *  done=true ставит галочку возле названия и на кнопке. */
    public final void addCard(String title, String body, boolean done,
                         String actionText, View.OnClickListener action) {
        // Done cards show a check before the title and on the button; pending ones show a bullet.
        TextView name = new TextView(this);
        name.setText((done ? "✓  " : "•  ") + title);
        name.setTextSize(18);
        name.setPadding(0, dp(14), 0, dp(2));
        mContainer.addView(name);

        TextView description = new TextView(this);
        description.setText(body);
        description.setTextSize(14);
        description.setPadding(dp(20), 0, 0, dp(6));
        mContainer.addView(description);

        Button button = new Button(this);
        button.setText(done ? actionText + " ✓" : actionText);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pr.leftMargin = dp(20);
        button.setLayoutParams(pr);
        button.setOnClickListener(action);
        mContainer.addView(button);
    }

    /** Карточка-ссылка — не «этап»: нечего отмечать, ведёт на внутренний экран. */
    public final void addLinkCard(String title, String body,
                             String actionText, View.OnClickListener action) {
        // The larger top padding (24 vs 14) sets link cards apart from the numbered steps.
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(18);
        heading.setPadding(0, dp(24), 0, dp(2));
        mContainer.addView(heading);

        TextView description = new TextView(this);
        description.setText(body);
        description.setTextSize(14);
        description.setPadding(dp(20), 0, 0, dp(6));
        mContainer.addView(description);

        Button button = new Button(this);
        button.setText(actionText);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pr.leftMargin = dp(20);
        button.setLayoutParams(pr);
        button.setOnClickListener(action);
        mContainer.addView(button);
    }

    public final void addBodyText(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setPadding(0, 0, 0, dp(6));
        mContainer.addView(t);
    }

    public final int dp(int v) {
        // Converts dp to pixels with rounding; at density 2.75, dp(20) gives 55.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
