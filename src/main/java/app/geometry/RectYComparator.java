package app.geometry;

import jh.c_2;

/**
 * Sorts geometry rects from the bottom of the home surface to the top.
 */
public final class RectYComparator implements java.util.Comparator<android.graphics.RectF> {
public final int compare(android.graphics.RectF left, android.graphics.RectF right) {
// Arguments go right before left to reverse the order.
return c_2.e(right.centerY(), left.centerY());
}
}
