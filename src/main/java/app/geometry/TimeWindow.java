package app.geometry;

import androidx.annotation.Nullable;

/**
 * Time window helpers.
 */
public final class TimeWindow {
public static final app.geometry.TimeWindow INSTANCE = new app.geometry.TimeWindow();

/**
   * Returns whether the start time lies between 15 minutes before and 30 minutes after now.
   * 
   * @param startMillis start time
   * @param nowMillis   current time
   * @return whether the start time is inside the window
   */
public boolean isInWindow(long startMillis, long nowMillis) {
// Both bounds are inclusive. 1800000 ms is 30 min and 900000 ms is 15 min; e.g. with now 0, starts
// from -900000 to 1800000 pass.
return (startMillis <= (nowMillis + 1800000)) && ((nowMillis - 900000) <= startMillis);
}

/**
   * Returns true when the time is set and at most 30 minutes after now.
   * 
   * @param endMillis end time or null
   * @param nowMillis current time
   * @return window flag
   */
public boolean isBeforeWindowEnd(@Nullable Long endMillis, long nowMillis) {
// A null end gives false. There is no lower bound, so end times already past also pass.
return (endMillis != null) && (endMillis <= (nowMillis + 1800000));
}
}
