/*
 * Chooses the Quickstep compat factory for the running Android release when the class is
 * initialized, and exposes the three compat objects it provides. The SDK flags are cumulative, so
 * the static initializer maps the newest true flag to a factory. The getters return objects cached
 * from that factory. Releases below Android 10 make initialization fail.
 */
package compat;

import android.os.Build;

import app.torritor.compatlib.ActivityManagerCompat;
import app.torritor.compatlib.ActivityOptionsCompat;
import app.torritor.compatlib.QuickstepCompatFactory;
import app.torritor.compatlib.RemoteTransitionCompat;
import app.torritor.compatlib.eleven.QuickstepCompatFactoryVR;
import app.torritor.compatlib.fifteen.QuickstepCompatFactoryVV;
import app.torritor.compatlib.fourteen.QuickstepCompatFactoryVU;
import app.torritor.compatlib.ten.QuickstepCompatFactoryVQ;
import app.torritor.compatlib.thirteen.QuickstepCompatFactoryVT;
import app.torritor.compatlib.twelve.QuickstepCompatFactoryVS;

import diagnostics.Failures;

/**
 * Picks the Quickstep compat factory matching the running SDK version.
 */
public final class SdkCompat {

    public static final SdkCompat INSTANCE = new SdkCompat();

    /**
     * Each flag is true for its release and every later one, and is evaluated once at class
     * initialization.
     */
    public static final boolean isAtLeastAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean isAtLeastAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final boolean isAtLeastAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public static final boolean isAtLeastAndroid13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    public static final boolean isAtLeastAndroid14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    public static final boolean isAtLeastAndroid15 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;

    public static final QuickstepCompatFactory quickstepFactory;

    public static final ActivityManagerCompat activityManagerCompat;

    public static final ActivityOptionsCompat activityOptionsCompat;

    public static final RemoteTransitionCompat remoteTransitionCompat;

    static {
        QuickstepCompatFactory factory;
        // Checks run from newest to oldest because the flags overlap: on Android 15 every flag is
        // true, so testing Android 10 first would pick the oldest factory.
        if (isAtLeastAndroid15) {
            factory = new QuickstepCompatFactoryVV();
        } else if (isAtLeastAndroid14) {
            factory = new QuickstepCompatFactoryVU();
        } else if (isAtLeastAndroid13) {
            factory = new QuickstepCompatFactoryVT();
        } else if (isAtLeastAndroid12) {
            factory = new QuickstepCompatFactoryVS();
        } else if (isAtLeastAndroid11) {
            factory = new QuickstepCompatFactoryVR();
        } else if (isAtLeastAndroid10) {
            factory = new QuickstepCompatFactoryVQ();
        } else {
            // The throw also lets the compiler treat factory as assigned on every path; even if
            // fail returned, the error would still abort class initialization, and later uses of
            // the class would fail.
            Failures.fail("Unsupported SDK version");
            // Unreachable: fail() does not return.
            throw new AssertionError();
        }

        quickstepFactory = factory;
        // The compat objects are fetched once here; the getters below return these same instances
        // rather than asking the factory again.
        activityManagerCompat = quickstepFactory.getActivityManagerCompat();
        activityOptionsCompat = quickstepFactory.getActivityOptionsCompat();
        remoteTransitionCompat = quickstepFactory.getRemoteTransitionCompat();
    }

    public static final ActivityManagerCompat getActivityManagerCompat() {
        return activityManagerCompat;
    }

    public static final ActivityOptionsCompat getActivityOptionsCompat() {
        return activityOptionsCompat;
    }

    public static final RemoteTransitionCompat getRemoteTransitionCompat() {
        return remoteTransitionCompat;
    }
}
