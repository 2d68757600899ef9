/*
 * Exercises voice recording and ambient listening with Robolectric's AudioRecord shadow fed a
 * synthetic 440 Hz tone. One test records briefly through WhisperEngine with a 2,000,000-byte
 * model file present and expects a result that starts with "[речь". The other sends power
 * connected to VoiceAmbientReceiver, starts the recorded service, and waits for a nonzero score;
 * power disconnected must then stop the service. clearMicrophone resets the shared source, so one
 * test's tone never reaches the next.
 */
package app.torritor.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import app.torritor.trip.UiWait;
import app.voice.WhisperEngine;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceAmbientServiceTest {

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** A 440 Hz tone at the microphone, each read taking {@code pauseMs}. */
    private static ShadowAudioRecord.AudioRecordSource tone(long pauseMs) {
        return new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The amplitude is 9000 out of 32767 at a 16 kHz sample rate, so one cycle is
                // 16000/440 ≈ 36.4 samples; for example t=0 gives 0, and t=9 gives 9000·sin(1.555)
                // ≈ 9000.
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (9000 * Math.sin(2 * Math.PI * 440 * t++ / 16000.0));
                return size;
            }
        };
    }

    /** A dictation ended with requestStop is transcribed. */
    @Test
    public void aStoppedDictationIsTranscribed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(tone(20));
        // Creates the model file, or sets its length, at 2,000,000 bytes before recording starts.
        try (RandomAccessFile model = new RandomAccessFile(WhisperEngine.modelFile(app), "rw")) {
            model.setLength(2_000_000);
        }
        List<String> said = new ArrayList<>();
        WhisperEngine.Recorder recorder = WhisperEngine.startRecording(app, new WhisperEngine.SttCallback() {
            @Override public void onState(boolean recording, boolean transcribing) {}
            @Override public void onResult(String text) { said.add(text); }
            @Override public void onError(String message) { said.add(message); }
        });
        // At 20 ms per read, this lets roughly ten reads happen before the stop request.
        Thread.sleep(200);
        recorder.requestStop();
        // onResult and onError both add to said, so the wait ends on either one; the startsWith
        // check tells them apart, and said.get(0) serves as the failure message.
        UiWait.until(() -> !said.isEmpty());
        assertTrue(said.get(0), said.get(0).startsWith("[речь"));
    }

    @Test
    public void powerStartsListeningScoresTheMicrophoneAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(tone(0));
        // Calls onReceive directly instead of broadcasting; Robolectric records the started
        // service without running it, so the test builds the service itself below.
        new VoiceAmbientReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceAmbientService.class.getName(), started.getComponent().getClassName());

        // The service is built from the recorded intent; startCommand passes flags 0 and start id
        // 1.
        ServiceController<VoiceAmbientService> controller =
                Robolectric.buildService(VoiceAmbientService.class, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20_000;
        while (controller.get().getLastScore() == 0f && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(controller.get().getLastScore() > 0f);

        // Power disconnected only records a stop on the application shadow, so destroy is called
        // on the controller to actually end the service.
        new VoiceAmbientReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(VoiceAmbientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }
}
