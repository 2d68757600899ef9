package app.backup;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/** Bottom-sheet window look shared by the profile sheets: rounded top, a handle, dimmed backdrop. */
public final class SheetUi {
    private SheetUi() {}

    /** The content under a handle bar, on a background with rounded top corners. */
    public static View wrapInSheet(Activity activity, View content, int background, int handleColour) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(background);
        float r = 22 * density;
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(bg);

        View handle = new View(activity);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(handleColour);
        pill.setCornerRadius(2 * density);
        handle.setBackground(pill);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                Math.round(36 * density), Math.round(4 * density));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        hp.topMargin = Math.round(10 * density);
        hp.bottomMargin = Math.round(8 * density);
        sheet.addView(handle, hp);
        sheet.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return sheet;
    }

    /** A sheet over 70 % of the screen; a tap on the dimmed area closes it. */
    public static void styleSheet(Activity activity) {
        style(activity, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7));
    }

    /** The same sheet at full height. */
    public static void styleFullSheet(Activity activity) {
        style(activity, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private static void style(Activity activity, int height) {
        activity.setFinishOnTouchOutside(true);
        Window window = activity.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
    }
}
