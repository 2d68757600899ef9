/*
 * until idles the main looper before each check, so results that background threads post there are
 * applied before the condition is read, and it gives up after 15 s. find walks the view tree
 * depth-first from the window's decor view and matches on a substring. click taps the first match,
 * so a label that several views contain reaches the first one in layout order.
 */
package app.torritor.trip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;

/** Test helper: waits for background threads whose results reach the main looper; finds views by text. */
public final class UiWait {
    private UiWait() {}

    /**
     * Polls every 20 ms; the deadline is checked only after the condition, so a condition that is
     * true on the last pass still returns instead of throwing.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 15 s");
            Thread.sleep(20);
        }
    }

    /** The first TextView whose text contains {@code part}, or null. */
    public static TextView find(Activity activity, String part) {
        return find(activity.getWindow().getDecorView(), part);
    }

    /**
     * Checks the view itself before its children, which are visited in index order; a matching
     * container such as a Button is returned before anything inside it, and the match is
     * case-sensitive.
     */
    private static TextView find(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * A missing label fails with an AssertionError that names it, instead of failing on a null
     * view.
     */
    public static void click(Activity activity, String label) {
        TextView t = find(activity, label);
        if (t == null) throw new AssertionError("no view \"" + label + "\"");
        t.performClick();
    }
}
