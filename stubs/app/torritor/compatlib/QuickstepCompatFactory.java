// Stand-in for the launcher fork's hidden-API "compatlib" (not served by any registry): SdkCompat picks a factory by SDK.
package app.torritor.compatlib;

public abstract class QuickstepCompatFactory {
    /** The Android release this factory's wrappers target. */
    public abstract int getSdk();

    public ActivityManagerCompat getActivityManagerCompat() {
        return new ActivityManagerCompat(getSdk());
    }

    public ActivityOptionsCompat getActivityOptionsCompat() {
        return new ActivityOptionsCompat(getSdk());
    }

    public RemoteTransitionCompat getRemoteTransitionCompat() {
        return new RemoteTransitionCompat(getSdk());
    }
}
