package units;

import android.content.res.Resources;

public final class Units {
    private Units() {
    }

    /** dp in pixels at the system density. */
    public static float dp(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
