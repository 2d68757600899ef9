package app.geometry;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Palette lookups for themed colors.
 */
public final class ThemeColors {
/**
 * Holds no state; the singleton only groups these lookups.
 */
public static final app.geometry.ThemeColors INSTANCE = new app.geometry.ThemeColors();

/**
   * Returns the color.
   * 
   * @param context theme source
   * @param colorResId color resource
   * @return color
   */
@ColorInt
public int resolveColor(@NonNull android.content.Context context, int colorResId) {
return androidx.core.content.ContextCompat.getColor(context, colorResId);
}

/**
   * Returns a rounded rectangle drawable.
   * 
   * @param context source
   * @param topStart top start
   * @param bottomEnd bottom end
   * @param radiusDp radius
   * @return drawable
   */
@NonNull
public android.graphics.drawable.GradientDrawable createGradient(@NonNull android.content.Context context, @ColorInt int topStart, @ColorInt int bottomEnd, float radiusDp) {
final android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{topStart, bottomEnd});

drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);

// The radius is given in dp and scaled by density; e.g. 12dp at density 2.5 is 30px.
drawable.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);

return drawable;
}

/**
   * Returns the accent-on color.
   * 
   * @param context source
   * @return color
   */
@ColorInt
public int getAccentColor(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_accent_on);
}

/**
   * Returns the badge fill.
   * 
   * @param context source
   * @return color
   */
@ColorInt
public int getBadgeColor(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_badge);
}

/**
   * Returns the badge border.
   * 
   * @param context source
   * @return color
   */
@ColorInt
public int getBadgeStrokeColor(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_badge_stroke);
}

/**
   * Returns the primary ink color.
   * 
   * @param context color source
   * @return color
   */
@ColorInt
public int getInkColor(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_ink);
}

/**
   * Returns the secondary ink color.
   * 
   * @param context color source
   * @return color
   */
@ColorInt
public int getInk2Color(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_ink2);
}

/**
   * Returns the tertiary ink color.
   * 
   * @param context color source
   * @return color
   */
@ColorInt
public int getInk3Color(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_ink3);
}

/**
   * Returns the source color.
   * 
   * @param context color source
   * @param sourceName account type
   * @return packed ARGB color
   */
@ColorInt
public int getSourceColor(@NonNull android.content.Context context, @Nullable String sourceName) {
// Matching is exact and case-sensitive. 'corp' shares a colour resource with another name, and
// null or any unlisted name gets the default.
final int value = (sourceName != null) ? (sourceName.equals("google") ? com.android.launcher3.R.color.oblik_src_google : sourceName.equals("outlook") ? com.android.launcher3.R.color.oblik_src_outlook : sourceName.equals("yandex") ? com.android.launcher3.R.color.oblik_src_yandex : sourceName.equals("corp") ? com.android.launcher3.R.color.oblik_src_outlook : sourceName.equals("task") ? com.android.launcher3.R.color.oblik_src_task : sourceName.equals("talerid") ? com.android.launcher3.R.color.oblik_src_talerid : com.android.launcher3.R.color.oblik_src_default) : com.android.launcher3.R.color.oblik_src_default;
return resolveColor(context, value);
}

/**
   * Returns the spark color.
   * 
   * @param context color source
   * @return color
   */
@ColorInt
public int getSparkColor(@NonNull android.content.Context context) {
return resolveColor(context, com.android.launcher3.R.color.oblik_spark);
}
}
