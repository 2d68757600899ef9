package app.torritor.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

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

    @Test
    public void powerStartsListeningScoresTheMicrophoneAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (9000 * Math.sin(2 * Math.PI * 440 * t++ / 16000.0));
                return size;
            }
        });
        new VoiceAmbientReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceAmbientService.class.getName(), started.getComponent().getClassName());

        ServiceController<VoiceAmbientService> controller =
                Robolectric.buildService(VoiceAmbientService.class, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20_000;
        while (controller.get().getLastScore() == 0f && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(controller.get().getLastScore() > 0f);

        new VoiceAmbientReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(VoiceAmbientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }
}
