/*
 * Tests for the model setup screen and for FileDownloader's resumable, hash-checked download.
 * Before each test, 300,000 seeded random bytes are written under a temporary root at the path
 * ModelsHostStandIn serves, the host is started over that root, and the "models_host" preference
 * is pointed at its URL; after each test the host is stopped. Screen tests click buttons found by
 * label, poll the activity's downloading flag, then idle the main looper so results posted to the
 * main thread, such as toasts, take effect.
 */
package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ModelsHostStandIn;

@RunWith(RobolectricTestRunner.class)
public class ModelSetupActivityTest {

    /**
     * Each test gets a fresh root, so served files and the host's folder never carry over between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private byte[] model;

    @Before public void setUp() throws Exception {
        model = new byte[300_000];
        // A fixed seed of 7 gives the same bytes on every run, so the expected SHA-256 in the
        // resume test is reproducible.
        new Random(7).nextBytes(model);
        // This relative path matches "/static/models/gemma-4-E2B-it.litertlm", which the resume
        // test passes to modelUrl.
        File f = new File(tmp.getRoot(), "static/models/gemma-4-E2B-it.litertlm");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), model);
        ModelsHostStandIn.start(tmp.getRoot());
        // commit() writes the preference synchronously, so the host URL is in place before any
        // screen is built.
        ctx.getSharedPreferences("veldetra_models", Context.MODE_PRIVATE).edit()
                .putString("models_host", ModelsHostStandIn.url()).commit();
    }

    @After public void tearDown() {
        ModelsHostStandIn.stop();
    }

    /**
     * Looks only at root's direct children and needs an exact label match; it returns null instead
     * of failing so tests can also assert that a button is absent.
     */
    private static Button button(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        }
        return null;
    }

    /** J15: the screen downloads from the models host; a file whose SHA-256 differs is refused. */
    @Test public void screenDownloadWithWrongHashIsRefused() throws Exception {
        // The test expects these random bytes to be refused, with VERIFY_FAILED as the reported
        // reason.
        ModelSetupActivity a = Robolectric.buildActivity(ModelSetupActivity.class).setup().get();
        button(a.layout, ctx.getString(com.android.launcher3.R.string.setup_download_wifi)).performClick();
        // The flag is already true straight after the click, before the background download has
        // progressed.
        assertTrue(a.downloading);
        // Polls for at most 500 × 10 ms, about 5 seconds, for the download to finish off the main
        // thread.
        for (int i = 0; i < 500 && a.downloading; i++) Thread.sleep(10);
        // Idling runs the main-thread work the download posted, which is what shows the failure
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(com.android.launcher3.R.string.setup_model_download_failed, "VERIFY_FAILED"),
                ShadowToast.getTextOfLatestToast());
        // After a refused file neither the final model nor its partial file may remain.
        assertFalse(new File(ctx.getFilesDir(), "e2b.litertlm").exists());
        assertFalse(new File(ctx.getFilesDir(), "e2b.litertlm.part").exists());
        // The download button comes back, so the user can try again.
        assertNotNull(button(a.layout, ctx.getString(com.android.launcher3.R.string.setup_download_wifi)));
    }

    /** A screen recreated during a download (a rotation) shows that download and gets its end. */
    @Test public void screenRecreatedDuringDownloadFollowsIt() throws Exception {
        String download = ctx.getString(com.android.launcher3.R.string.setup_download_wifi);
        ActivityController<ModelSetupActivity> c;
        // A host that takes the connection and never answers keeps the download running.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ctx.getSharedPreferences("veldetra_models", Context.MODE_PRIVATE).edit()
                    .putString("models_host", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            c = Robolectric.buildActivity(ModelSetupActivity.class).setup();
            button(c.get().layout, download).performClick();
            // recreate() swaps in a new activity instance while the download is still hanging;
            // that instance must show the running download, so the download button is missing.
            c.recreate();
            assertNull(button(c.get().layout, download));
        }
        // Leaving the try closes the listening socket, after which the test expects the hung
        // download to end as IO_FAILED; c.get() now returns the recreated instance, which must
        // receive that result.
        for (int i = 0; i < 500 && c.get().downloading; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(com.android.launcher3.R.string.setup_model_download_failed, "IO_FAILED"),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(button(c.get().layout, download));
    }

    /** A partial file resumes with a Range request and the whole is verified by SHA-256. */
    @Test public void resumedDownloadIsVerifiedAndMissingFileFails() throws Exception {
        File dest = new File(ctx.getFilesDir(), "m.bin");
        // The partial file holds the first 100,000 of the 300,000 bytes, so only the remaining
        // 200,000 should be requested.
        Files.write(new File(ctx.getFilesDir(), "m.bin.part").toPath(), Arrays.copyOf(model, 100_000));
        List<Long> seen = new ArrayList<>();
        // The expected hash is the hex SHA-256 of the whole model, so the resumed tail and the
        // kept head are verified together; the callback records each reported done count.
        FileDownloader.DownloadResult r = FileDownloader.downloadVerified(
                new ModelDownloadWorker.RangedUrlSource(
                        ModelDownloadWorker.modelUrl(ctx, "/static/models/gemma-4-E2B-it.litertlm")),
                dest, FileDownloader.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(model)),
                (done, total) -> seen.add(done));
        assertEquals(FileDownloader.DownloadResult.DOWNLOADED, r);
        assertArrayEquals(model, Files.readAllBytes(dest.toPath()));
        // The first progress report already exceeds 100,000, which shows counting resumed from the
        // partial length rather than from zero.
        assertTrue(seen.get(0) > 100_000);
        // A failed GET is an IO failure (the .part stays), not a crash.
        assertEquals(FileDownloader.DownloadResult.IO_FAILED, FileDownloader.downloadVerified(
                new ModelDownloadWorker.RangedUrlSource(ModelsHostStandIn.url() + "/nope"),
                new File(ctx.getFilesDir(), "x.bin"), "00", null));
    }

    /** An installed model shows its size and Delete removes it with its partial file. */
    @Test public void installedModelIsDeleted() throws Exception {
        // A complete model and a leftover partial file both exist before the screen opens, so the
        // screen shows the installed state with its Delete button.
        File f = new File(ctx.getFilesDir(), "e2b.litertlm");
        Files.write(f.toPath(), model);
        Files.write(new File(ctx.getFilesDir(), "e2b.litertlm.part").toPath(), model);
        ModelSetupActivity a = Robolectric.buildActivity(ModelSetupActivity.class).setup().get();
        button(a.layout, ctx.getString(com.android.launcher3.R.string.setup_delete)).performClick();
        assertFalse(f.exists());
        assertFalse(new File(ctx.getFilesDir(), "e2b.litertlm.part").exists());
        // After deletion the screen offers the download again.
        assertNotNull(button(a.layout, ctx.getString(com.android.launcher3.R.string.setup_download_wifi)));
    }
}
