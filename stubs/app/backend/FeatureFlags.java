// Stand-in for the root-grant check behind app.store.Database: no su on this device, so the app
// is not granted root.
package app.backend;

public final class FeatureFlags {
    private FeatureFlags() {}

    public static Boolean getEnabled() {
        return Boolean.FALSE;
    }
}
