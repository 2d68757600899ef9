package app.geometry;

import kotlin.comparisons.ComparisonsKt;

/**
 * Sorts geometry rects from the bottom of the home surface to the top.
 */
public final class RectYComparator implements java.util.Comparator<android.graphics.RectF> {
public final int compare(android.graphics.RectF left, android.graphics.RectF right) {
// Arguments go right before left to reverse the order.
return ComparisonsKt.compareValues(right.centerY(), left.centerY());
}
}
