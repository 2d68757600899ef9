/*
 * Round-trips the node graph through BackupService and a VoiceBackupClient talking to the server
 * started by BackendStandIn. signIn requests an SMS code, exchanges it for tokens, and stores the
 * backend URL and both tokens in the veldetra_voice_ambient preferences before the test builds its
 * client. stop shuts the server after each test. The test then checks upload, skip-when-unchanged,
 * skip-when-empty, a refused wrong passphrase, and a restore whose export matches the source.
 */
package app.memory2;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.backup.VoiceBackupClient;

import java.security.GeneralSecurityException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    /**
     * The passphrase is a char array, the type performBackup and restoreBackup take.
     */
    private final char[] pass = "верный пароль".toCharArray();

    @Before public void signIn() throws Exception {
        BackendStandIn.start();
        String url = BackendStandIn.url(), phone = "79990001122";
        VoiceBackupClient.request("POST", url + "/webhook/auth/sms-code?phone=" + phone, "", "");
        // The code is read back from lastSmsCode and posted to check-code, whose JSON body carries
        // the access and refresh tokens.
        JSONObject tokens = new JSONObject(VoiceBackupClient.request("POST", url + "/webhook/auth/check-code", "",
                new JSONObject().put("phone", phone).put("code", BackendStandIn.lastSmsCode(phone)).toString()).body);
        RuntimeEnvironment.getApplication().getSharedPreferences("veldetra_voice_ambient", Context.MODE_PRIVATE).edit()
                .putString("voice_backend_url", url)
                .putString("voice_access_token", tokens.getString("access-token"))
                .putString("voice_refresh_token", tokens.getString("refresh-token")).commit();
    }

    @After public void stop() { BackendStandIn.stop(); }

    @Test public void backupThenRestoreIntoEmptyStoreGivesTheSameGraph() throws Exception {
        VoiceBackupClient backend = new VoiceBackupClient(RuntimeEnvironment.getApplication());
        SqliteDatabase source = SqliteDatabase.open(RuntimeEnvironment.getApplication());
        SchemaMigrator.migrate(source);
        // The quoted text, own framing, validTo, intent scalars and edge make the export
        // comparison cover these fields as well as plain nodes.
        long a = NodeStore.insert(source, NodeStore.newBuilder("fact", "Живёт в \"Казани\"").withOwnFraming("в Казани").build(), 10);
        long b = NodeStore.insert(source, NodeStore.newBuilder("intent", "Сменить работу").withValidTo(99L).build(), 10);
        NodeStore.saveIntentScalars(source, b, 90, 0.7, 10);
        EdgeTable.upsertEdge(source, a, b, "supports", 0.5, 10);

        assertEquals(BackupService.BackupOutcome.UPLOADED, BackupService.performBackup(source, pass, true, backend, 20).outcome);
        // A second backup of an unchanged graph at a later time is skipped rather than uploaded
        // again.
        assertEquals(BackupService.BackupOutcome.SKIPPED_UNCHANGED, BackupService.performBackup(source, pass, true, backend, 30).outcome);

        // An in-memory database, so the target starts empty.
        SqliteDatabase target = new SqliteDatabase(SQLiteDatabase.create(null));
        SchemaMigrator.migrate(target);
        assertEquals(BackupService.BackupOutcome.SKIPPED_EMPTY, BackupService.performBackup(target, pass, true, backend, 40).outcome);
        // A wrong passphrase throws GeneralSecurityException and leaves the target with no nodes.
        try { BackupService.restoreBackup(target, "чужой".toCharArray(), backend, 50); fail(); }
        catch (GeneralSecurityException expected) {}
        assertTrue(NodeStore.findAll(target).isEmpty());

        // Restore still succeeds after the server expires access tokens, with the refresh token
        // stored in signIn still in the preferences.
        BackendStandIn.expireAccessTokens();
        assertTrue(BackupService.restoreBackup(target, pass, backend, 60));
        assertEquals(GraphCodec.exportGraph(source), GraphCodec.exportGraph(target));
        // The restored store counts as unchanged against the upload, so backing it up is skipped.
        assertEquals(BackupService.BackupOutcome.SKIPPED_UNCHANGED, BackupService.performBackup(target, pass, true, backend, 70).outcome);
        source.close();
        target.close();
    }
}
