package io.veldetra.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Starts a cascade run in the background and closes immediately.
 */
public class CascadeRunActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context because this activity finishes right after enqueuing.
        CascadeWorker.enqueueNow(getApplicationContext());
        finish();
    }
}
