/*
 * Builds a code-only screen that lets the user turn encrypted profile backup on, take a backup
 * now, restore from the server copy, or turn backup off. Each state is drawn by clearing one
 * vertical LinearLayout and adding views again, and refreshScreen picks the state from whether
 * BackupKeys reports a stored passphrase. Backup, restore and disable each do their storage and
 * network work on a new background thread, then post back with runOnUiThread to show a toast and
 * redraw. Passphrases move as char arrays; the backup and restore paths overwrite them with zeros
 * in a finally block once the work ends.
 */
package io.veldetra.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import app.backup.BackupKeys;
import app.backup.VoiceBackupClient;

import app.memory2.BackupService;
import app.memory2.Database;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

/**
 * Backup / restore screen. With backup off it offers to enable it with a
 * passphrase; with backup on it offers backup now, restore and disable.
 * Restore asks for the passphrase again to decrypt the server copy.
 */
public class BackupSetupActivity extends Activity {

    /**
     * The single container that every screen state clears and refills; it is created in onCreate,
     * so no helper that adds views may run before that.
     */
    private LinearLayout content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted for the display density, for example 50 px on a screen with density 2.5.
        int padding = toPx(20);
        content.setPadding(padding, padding, padding, padding);
        setContentView(content);
        // Draws the first state; every later state is drawn by calling refreshScreen again after
        // an action finishes.
        refreshScreen();
    }

    private void refreshScreen() {
        // Clears the previous state first; without it each redraw would append a second title,
        // text and set of buttons below the old ones.
        content.removeAllViews();
        addTitle("Резервная копия профиля");
        addBodyText("Профиль живёт на этом устройстве. Копия на сервере "
                + "зашифрована вашей фразой — прочитать её мы не можем. Фразу мы "
                + "не храним у себя: забудете — копию не восстановить.");
        // Only this check chooses between the enabled view and the enable form, so once disable
        // clears the stored keys the next redraw falls back to the passphrase form.
        if (BackupKeys.hasPassphrase(this)) {
            showEnabledState();
        } else {
            showEnableScreen();
        }
    }

    /** Backup is on: show the status and the three actions. */
    private void showEnabledState() {
        addBodyText(getDescription());
        addButton("Сделать копию сейчас", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Goes through the same background runner as the first backup after enabling, with
                // userInitiated set to true.
                onBackupNowClicked();
            }
        });
        addButton("Восстановить из копии", new View.OnClickListener() {
            @Override public void onClick(View v) {
                onRestoreClicked();
            }
        });
        addButton("Отключить и удалить копию", new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDisableClicked();
            }
        });
    }

    private String getDescription() {
        return "Резервная копия включена. «Сделать копию сейчас» отправит "
                + "зашифрованный профиль на сервер.";
    }

    // -------- Recovery --------

    private void showRestoreScreen() {
        // Replaces the whole screen with the restore form; the Back button returns to the normal
        // state through refreshScreen.
        content.removeAllViews();
        addTitle("Восстановить профиль");
        addBodyText("Введите ту же парольную фразу, которой была зашифрована "
                + "копия.");
        // Final so the click handler below can read the field's text when the button is pressed,
        // not when the form is built.
        final EditText passPhrase = createPasswordField("Парольная фраза");
        content.addView(passPhrase);
        addButton("Восстановить", new View.OnClickListener() {
            @Override public void onClick(View v) {
                onRestoreConfirmClicked(passPhrase);
            }
        });
        addButton("Назад", new View.OnClickListener() {
            @Override public void onClick(View v) {
                refreshScreen();
            }
        });
    }

    private void onRestoreClicked() {
        showRestoreScreen();
    }

    private void onRestoreConfirmClicked(EditText passPhrase) {
        // An empty field yields a zero-length array and stops here with a toast, before any thread
        // starts.
        final char[] chars = readChars(passPhrase);
        if (chars.length == 0) {
            showToast("Введите фразу");
            return;
        }
        showToast("Восстанавливаю…");
        // The array is handed to the thread, and restoreBackup overwrites it in its finally block
        // whatever the outcome.
        new Thread(new Runnable() {
            @Override public void run() {
                restoreBackup(chars);
            }
        }).start();
    }

    // -------- Disable --------

    private void onDisableClicked() {
        // Runs on a background thread because removing the server copy is a network call through
        // VoiceBackupClient.
        new Thread(new Runnable() {
            @Override public void run() {
                disableBackup();
            }
        }).start();
    }

    // -------- Enablement --------

    private void onBackupNowClicked() {
        startBackup(true);
    }

    /** Backup is off: ask for the passphrase twice. */
    private void showEnableScreen() {
        // Adds only the fields and button, so it relies on refreshScreen having just cleared the
        // container and drawn the title and intro text.
        final EditText passPhrase = createPasswordField("Парольная фраза (минимум 8 символов)");
        final EditText confirmation = createPasswordField("Повторите фразу");
        content.addView(passPhrase);
        content.addView(confirmation);
        addButton("Включить резервную копию", new View.OnClickListener() {
            @Override public void onClick(View v) {
                enableBackup(passPhrase, confirmation, v);
            }
        });
    }

    /**
     * Checks run in order: length, match, platform support, then storing; the first failure shows
     * a toast and returns with nothing saved or scheduled.
     */
    private void enableBackup(EditText passPhrase, EditText confirmation, View button) {
        char[] first = readChars(passPhrase);
        char[] second = readChars(confirmation);
        // Only the first entry's length is tested: 7 characters are rejected and 8 pass; the
        // second entry then has to match it exactly, and Arrays.equals compares both length and
        // contents.
        if (first.length < 8) {
            showToast("Фраза слишком короткая");
            return;
        }
        if (!Arrays.equals(first, second)) {
            showToast("Фразы не совпадают");
            return;
        }
        if (!BackupKeys.isSupported()) {
            showToast("Это устройство не умеет надёжно хранить фразу");
            return;
        }
        // The passphrase is stored before any backup is scheduled or started, because runBackup
        // and the worker load it from BackupKeys instead of taking it as an argument.
        if (!BackupKeys.savePassphrase(this, first)) {
            showToast("Не удалось сохранить фразу");
            return;
        }
        // Wipe the confirmation copy of the phrase.
        Arrays.fill(second, '\0');
        // Enqueues unique periodic work with an update policy, so enabling again replaces the
        // existing schedule instead of adding a second one.
        BackupWorker.scheduleBackup(this);
        showToast("Включено. Делаю первую копию…");
        // Takes the first snapshot right away instead of waiting for the first periodic run.
        startBackup(true);
    }

    // -------- Runner --------

    /** Runs one snapshot off the main thread and reports the outcome. */
    private void startBackup(final boolean userInitiated) {
        new Thread(new Runnable() {
            @Override public void run() {
                runBackup(userInitiated);
            }
        }).start();
    }

    /** Takes one backup and shows the result on the UI thread. */
    private void runBackup(boolean userInitiated) {
        String message;
        // The stored phrase is loaded instead of a typed one, so this path serves both the first
        // backup and the backup-now button; a null result means no phrase is stored and the
        // database is never opened.
        char[] pass = BackupKeys.loadPassphrase(this);
        if (pass == null) {
            message = "Фраза не задана";
        } else {
            try {
                // The inner finally closes the database even when performBackup throws, and the
                // outer catch turns any exception into one generic failure message.
                Database db = openStore();
                try {
                    BackupService.BackupResult result = BackupService.performBackup(
                            db, pass, userInitiated, new VoiceBackupClient(this),
                            System.currentTimeMillis());
                    message = statusMessage(result);
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                message = "Сбой при создании копии";
            } finally {
                // Runs after the database is closed, on success and on failure alike.
                Arrays.fill(pass, '\0');
            }
        }
        // A final copy is needed because the anonymous Runnable can capture only effectively final
        // locals, and message is assigned in several branches.
        final String shown = message;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                showMessageAndRefresh(shown);
            }
        });
    }

    private static char[] readChars(EditText field) {
        // Copies straight from the Editable into a char array without building a String; a field
        // holding five characters gives an array of length 5 filled at indices 0 to 4.
        char[] out = new char[field.getText().length()];
        field.getText().getChars(0, out.length, out, 0);
        return out;
    }

    private static String statusMessage(BackupService.BackupResult result) {
        // Maps the outcome to user text; any outcome not named here gets the generic skipped text.
        switch (result.outcome) {
            case UPLOADED:
                return "Копия обновлена (" + result.uploadedBytes + " Б)";
            case SKIPPED_UNCHANGED:
                return "Изменений нет — копия актуальна";
            case SKIPPED_EMPTY:
                return "Профиль пуст — копировать нечего";
            case FAILED_UPLOAD:
                return "Сервер недоступен — попробуйте позже";
            default:
                return "Пропущено";
        }
    }

    private Database openStore() {
        // Each caller gets its own connection and must close it; migrate runs on every open so the
        // schema is brought up to date before backup or restore reads it.
        SqliteDatabase db = SqliteDatabase.open(this);
        SchemaMigrator.migrate(db);
        return db;
    }

    private void disableBackup() {
        // The delete runs before the local keys are cleared; its boolean only picks which toast
        // text is shown below.
        final boolean serverCopyRemoved = new VoiceBackupClient(this).delete();
        BackupKeys.clearBackup(this);
        // Cancels the unique periodic work so the worker is no longer run after backup is off.
        BackupWorker.cancelBackup(this);
        // Local state is cleared even when the server copy could not be removed.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                showToast(serverCopyRemoved
                        ? "Копия на сервере удалена"
                        : "Локально отключено");
                refreshScreen();
            }
        });
    }

    private void restoreBackup(char[] pass) {
        String message;
        try {
            Database db = openStore();
            try {
                // A false result means the server had no copy; a GeneralSecurityException is
                // caught separately below and reported as a wrong phrase, while any other
                // exception gets the generic restore failure text.
                boolean restored = BackupService.restoreBackup(
                        db, pass, new VoiceBackupClient(this),
                        System.currentTimeMillis());
                message = restored ? "Профиль восстановлен" : "Копии на сервере нет";
                if (restored) {
                    // Keep the restored phrase and resume periodic backups.
                    BackupKeys.savePassphrase(this, pass);
                    BackupWorker.scheduleBackup(this);
                }
            } finally {
                db.close();
            }
        } catch (GeneralSecurityException e) {
            message = "Неверная фраза — расшифровать нельзя";
        } catch (Exception e) {
            message = "Не удалось восстановить";
        } finally {
            // Runs after savePassphrase above, so on success the phrase is saved before the array
            // is zeroed.
            Arrays.fill(pass, '\0');
        }
        final String shown = message;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                showRestoreResult(shown);
            }
        });
    }

    private void showMessageAndRefresh(String message) {
        showToast(message);
        refreshScreen();
    }

    /**
     * Toasts and then redraws, which leaves the restore form and shows whichever state
     * refreshScreen picks from the stored keys.
     */
    private void showRestoreResult(String message) {
        showToast(message);
        refreshScreen();
    }

    // -------- UI helpers --------

    private EditText createPasswordField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // Combining the text class with the password variation masks the typed characters.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    private void addBodyText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15f);
        view.setPadding(0, 0, 0, toPx(16));
        content.addView(view);
    }

    private void addButton(String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Buttons fill the container's width and stack 8 dp apart.
        params.topMargin = toPx(8);
        button.setLayoutParams(params);
        button.setOnClickListener(action);
        content.addView(button);
    }

    private void addTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(22f);
        title.setPadding(0, 0, 0, toPx(12));
        content.addView(title);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private int toPx(int dp) {
        // Rounds dp times the display density, so 8 dp at density 1.5 gives 12 px, and 15 dp at
        // 1.5 gives 22.5, rounded to 23.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
