package units;

import android.content.res.Resources;

public final class Units {
    /** Density-independent pixels to pixels at the system display density. */
    public static float dp(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
