// Stand-in for the launcher fork's hidden-API "compatlib" (not served by any registry): SdkCompat picks a factory by SDK.
package app.torritor.compatlib;

/** Made by QuickstepCompatFactory; sdk is the Android release it wraps. */
public class ActivityManagerCompat {
    public final int sdk;

    public ActivityManagerCompat(int sdk) {
        this.sdk = sdk;
    }
}
