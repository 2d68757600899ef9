/*
 * Maps a device manufacturer string to an autostart settings screen, returning null when no branch
 * matches. forDevice lowercases and trims the name, then tests substring matches in a fixed order,
 * so the first matching branch wins. Each match yields an OemSetupInfo that bundles a display
 * title, an ActivityTarget naming the package and activity class to open, and a string resource
 * id. Nothing here touches Context, so callers must build and launch the real component
 * themselves.
 */
package app.torritor.onboarding;

import com.android.launcher3.R;

import java.util.Locale;

/**
 * OEM-specific "Autostart" / "Protected App" settings.
 */
public abstract class OemAutoStartSetup {

    /**
     * Immutable result of forDevice: all three fields are final and set once in the constructor,
     * and nothing checks them for null.
     */
    public static final class OemSetupInfo {
        public final String title;
        /**
         * Despite its name, this holds an ActivityTarget (package and class names) rather than an
         * Android Intent, so the caller has to build the Intent.
         */
        public final ActivityTarget intent;
        public final int stringRes;

        public OemSetupInfo(String title, ActivityTarget intent, int stringRes) {
            this.title = title;
            this.intent = intent;
            this.stringRes = stringRes;
        }
    }

    /**
     * Plain pair of a package name and a fully qualified activity class name, which is enough to
     * address an explicit component.
     */
    public static final class ActivityTarget {
        public final String packageName;
        public final String className;

        public ActivityTarget(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }

    /**
     * Returns OEM-specific autostart settings info for the device's manufacturer,
     * or null for any manufacturer without a known settings screen.
     * Uses string comparisons only — no Intent/Context dependencies.
     */
    public static OemSetupInfo forDevice(String manufacturer, String model) {
        // A null manufacturer becomes an empty string, which contains none of the substrings
        // below, so the method returns null instead of throwing. Locale.ROOT keeps lowercasing
        // independent of the device language, avoiding the Turkish dotless-i mapping for an
        // uppercase I.
        String mfg = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT).trim();

        // Matching uses contains rather than equals, so a manufacturer string with extra words
        // around a listed substring still matches. Branches run in this order and the first hit
        // returns.
        if (mfg.contains("vivo") || mfg.contains("iqoo")) {
            return new OemSetupInfo(
                    "Vivo (FunTouch)",
                    new ActivityTarget(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    R.string.setup_oem_vivo);
        }
        if (mfg.contains("xiaomi") || mfg.contains("redmi") || mfg.contains("poco")) {
            return new OemSetupInfo(
                    "Xiaomi (MIUI/HyperOS)",
                    new ActivityTarget(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    R.string.setup_oem_xiaomi);
        }
        if (mfg.contains("huawei") || mfg.contains("honor")) {
            return new OemSetupInfo(
                    "Huawei/Honor (EMUI)",
                    new ActivityTarget(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    R.string.setup_oem_huawei);
        }
        if (mfg.contains("oppo") || mfg.contains("realme") || mfg.contains("oneplus")) {
            return new OemSetupInfo(
                    "Oppo/Realme/OnePlus (ColorOS)",
                    new ActivityTarget(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    R.string.setup_oem_oppo);
        }
        if (mfg.contains("samsung")) {
            return new OemSetupInfo(
                    "Samsung (One UI)",
                    new ActivityTarget(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"),
                    R.string.setup_oem_samsung);
        }
        // Unlisted manufacturers, and the empty string produced from a null input, fall through to
        // here, so callers must null-check the result.
        return null;
    }

}
