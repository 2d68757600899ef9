/*
 * Robolectric tests of TripOutbox delivery. The first test runs a loopback HTTP server that holds
 * the first action request open, queues a second action during that wait, and checks that both
 * reach the server in order. The second queues a check-in against BackendStandIn, flushes, and
 * checks that the trip state lists it exactly once.
 */
package app.agenda.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.torritor.trip.TripStore;
import app.torritor.trip.UiWait;
import app.voice.VoicePrefs;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class TripOutboxTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void anActionQueuedDuringAFlushIsKeptAndDelivered() throws Exception {
        List<String> delivered = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool keeps the held first request from blocking the server's handling of the
        // second.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 404;
            if (ex.getRequestURI().getPath().equals("/webhook/trip/action")) {
                delivered.add(body.contains("\"uid\":\"a\"") ? "a" : "b");
                first.countDown();
                try {
                    // Holds the first delivery until the test releases it, so the second enqueue
                    // happens while a flush is still in progress.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                code = 200;
            }
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        try {
            // Saves the tokens with the local server's URL, so the outbox posts there.
            VoicePrefs.INSTANCE.saveTokens(ctx, "access", "refresh", "http://127.0.0.1:" + server.getAddress().getPort(), null);
            TripOutbox.INSTANCE.enqueue(ctx, "task_drop", Map.of("uid", "a"));
            first.await(10, TimeUnit.SECONDS);
            TripOutbox.INSTANCE.enqueue(ctx, "task_drop", Map.of("uid", "b"));
            release.countDown();
            UiWait.until(() -> delivered.size() == 2);
            assertEquals(List.of("a", "b"), delivered);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDeliveredCheckinIsAppliedOnce() throws Exception {
        BackendStandIn.start();
        try {
            StandInAccount.pointAppAt(ctx);
            StandInAccount.signIn(ctx, "79001112233");
            TripStore.INSTANCE.syncState(ctx);

            // The enqueue may start a delivery of its own before the explicit flush; the count
            // below checks that the check-in lands once either way.
            TripOutbox.INSTANCE.enqueue(ctx, "checkin", Map.of("state", "tired"));
            TripOutbox.INSTANCE.flush(ctx);

            JSONArray lines = TripStore.INSTANCE.readStateJson(ctx).getJSONArray("contextLines");
            int mine = 0;
            for (int i = 0; i < lines.length(); i++) {
                if (lines.getJSONObject(i).optString("text").equals("Чек-ин: устал")) mine++;
            }
            assertEquals(1, mine);
        } finally {
            BackendStandIn.stop();
        }
    }
}
