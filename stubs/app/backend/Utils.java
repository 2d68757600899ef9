// Stand-in for the root-grant check behind app.store.Shell: no su on this device, so the app
// is not granted root.
package app.backend;

public final class Utils {
    private Utils() {}

    public static Boolean isAppGrantedRoot() {
        return Boolean.FALSE;
    }
}
