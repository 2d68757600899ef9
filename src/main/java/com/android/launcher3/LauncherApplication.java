package com.android.launcher3;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** The app: WorkManager takes its configuration from here, since library manifests are not merged. */
public class LauncherApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
