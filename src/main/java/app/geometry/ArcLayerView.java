package app.geometry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;

import um.NoMatchingElement;

/**
 * Draws glowing arcs around the given rectangles.
 */
public final class ArcLayerView extends android.view.View {
/**
   * Stroke paint.
   */
@NonNull
public final android.graphics.Paint strokePaint;

/**
   * Glow paint.
   */
@NonNull
public final android.graphics.Paint glowPaint;

/**
   * Cached off-screen render.
   */
@Nullable
public android.graphics.Bitmap cachedBitmap;

/**
   * Bounds.
   */
@NonNull
public java.util.List<android.graphics.RectF> rects;

/**
   * Stroke alpha.
   */
public int alpha;

/**
 * The stroke colour's alpha is replaced per arc in onDraw, while the glow keeps its own alpha.
 */
public ArcLayerView(@NonNull android.content.Context context) {
super(context);

this.rects = CollectionsKt.emptyList();

this.alpha = 0x50;

final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

paint.setStyle(android.graphics.Paint.Style.STROKE);

paint.setStrokeWidth(dpToPx(2.5F));

paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

paint.setColor(0xE6EAECFF);

this.strokePaint = paint;

final android.graphics.Paint glow = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

glow.setStyle(android.graphics.Paint.Style.STROKE);

glow.setStrokeWidth(dpToPx(7.0F));

glow.setStrokeCap(android.graphics.Paint.Cap.ROUND);

glow.setStrokeJoin(android.graphics.Paint.Join.ROUND);

glow.setColor(0x2A8B83FF);

glow.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(6.0F), android.graphics.BlurMaskFilter.Blur.NORMAL));

this.glowPaint = glow;

}

/**
   * Converts a list of bounds to circles around their centers.
   * 
   * @param view  view used for density
   * @param rects bounds
   * @return circles
   */
@NonNull
public static java.util.List<app.geometry.PathGeometry.Circle> toCircles(@NonNull app.geometry.ArcLayerView view, @NonNull java.util.List<? extends android.graphics.RectF> rects) {
final java.util.ArrayList<app.geometry.PathGeometry.Circle> circles = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(rects, 10));

for (final android.graphics.RectF rect : rects) {
// Half the height plus 12dp, capped at 88dp; e.g. at density 2 with height 100px, min(50+24, 176)
// = 74px.
final double radius = Math.min(rect.height() / 2.0F + view.dpToPx(12.0F), view.dpToPx(88.0F));
circles.add(new app.geometry.PathGeometry.Circle(rect.centerX(), rect.centerY(), radius));
}

return circles;
}

/**
   * Builds one arc from a start circle through the given bounds to an end circle.
   * 
   * @param view     view used for density and path conversion
   * @param start    first circle
   * @param rects    bounds the arc passes
   * @param end      last circle
   * @param mirrored side flag passed to the path geometry
   * @param key      seed key
   * @param arcAlpha stroke alpha
   * @return arc
   */
@NonNull
public static app.geometry.ArcLayerView.ArcStroke createArc(@NonNull app.geometry.ArcLayerView view, @NonNull app.geometry.PathGeometry.Circle start, @NonNull java.util.List<? extends android.graphics.RectF> rects, @NonNull app.geometry.PathGeometry.Circle end, boolean mirrored, @NonNull String key, int arcAlpha) {
final java.util.ArrayList<app.geometry.PathGeometry.Circle> circles = new java.util.ArrayList();
circles.add(start);
// Circle order is path order: start, then each rect in list order, then end.
circles.addAll(toCircles(view, rects));
circles.add(end);
final app.geometry.PathGeometry geometry = app.geometry.PathGeometry.INSTANCE;
return new app.geometry.ArcLayerView.ArcStroke(view.toPath(geometry.offsetPath(circles, mirrored, geometry.seededRandom(key), 5.0E-05D, 0.5D, 0.006D)), arcAlpha);
}

/**
   * Builds all arcs around the rectangles.
   * 
   * @return arc list
   */
public java.util.List<app.geometry.ArcLayerView.ArcStroke> buildArcs() {
// Sorted with RectYComparator, bottom to top. The extremes below don't depend on order, so they
// scan rects directly.
final java.util.List<android.graphics.RectF> sorted = CollectionsKt.sortedWith(this.rects, new app.geometry.RectYComparator());

final Iterator<android.graphics.RectF> lefts = this.rects.iterator();
// onDraw returns early on an empty list, so it never reaches this branch.
if (!lefts.hasNext()) {
NoMatchingElement.fail();
return null;
}
float minLeft = lefts.next().left;
while (lefts.hasNext()) {
minLeft = Math.min(minLeft, lefts.next().left);
}

final Iterator<android.graphics.RectF> rights = this.rects.iterator();
if (!rights.hasNext()) {
NoMatchingElement.fail();
return null;
}
float maxRight = rights.next().right;
while (rights.hasNext()) {
maxRight = Math.max(maxRight, rights.next().right);
}

final java.util.List<app.geometry.ArcLayerView.ArcStroke> result = new java.util.ArrayList();
// Left run: three arcs starting 6dp left of the leftmost rect, stepping outward, all ending 6dp
// from the left edge. The right run has two arcs from 4dp right of the rightmost rect.
CollectionsKt.addAll(result, buildEdgeArcs(sorted, (double) minLeft - dpToPx(6.0F), -1.0D, dpToPx(6.0F), 3, "home-L"));
CollectionsKt.addAll(result, buildEdgeArcs(sorted, (double) dpToPx(4.0F) + maxRight, 1.0D, (getWidth() - dpToPx(6.0F)), 2, "home-R"));
CollectionsKt.addAll(result, buildSideArcs(sorted));
return result;
}

/**
   * Builds a run of parallel arcs along one side of the rectangles; the first
   * arc uses the view alpha, the others a faint one.
   * 
   * @param sorted bounds sorted from bottom to top
   * @param anchorX x of the first arc
   * @param direction side direction (-1 left, 1 right)
   * @param endX x of the upper end
   * @param count number of separate arcs in the run
   * @param key seed key
   * @return arc list
   */
@NonNull
public java.util.List<app.geometry.ArcLayerView.ArcStroke> buildEdgeArcs(java.util.List<? extends android.graphics.RectF> sorted, double anchorX, double direction, double endX, int count, String key) {
final java.util.ArrayList<app.geometry.ArcLayerView.ArcStroke> result = new java.util.ArrayList();

for (int index = 0; index < count; ++index) {
// Each further arc shifts 7dp outward; e.g. at density 2, a left anchor at 100px gives x = 100,
// 86, 72.
final double baseOffset = direction * (double) index * (double) dpToPx(7.0F);
final double x = anchorX + baseOffset;
final java.util.ArrayList<app.geometry.PathGeometry.Circle> circles = new java.util.ArrayList();
// The start sits 90dp below the view, nudged 6dp back toward the rects, so the arc enters from
// off-screen.
circles.add(new app.geometry.PathGeometry.Circle(x - ((double) dpToPx(6.0F) * direction), (double) getHeight() + (double) dpToPx(90.0F), dpToPx(26.0F)));

for (final android.graphics.RectF rect : sorted) {
// 24dp plus 22% of the rect height, with that extra capped at 12dp.
final double radius = dpToPx(24.0F) + Math.min(rect.height() * 0.22F, dpToPx(12.0F));
// All middle circles share x, so each arc passes every rect vertically, bottom first.
circles.add(new app.geometry.PathGeometry.Circle(x, rect.centerY(), radius));
}

// A zero-radius end 80dp above the view, so the arc leaves off-screen.
circles.add(new app.geometry.PathGeometry.Circle(endX, -(double) dpToPx(80.0F), 0.0D));
// The per-index suffix gives each arc in a run its own key.
final String salt = key + "-" + index;
// The left run passes mirrored = true. The fourth value grows 4e-5 per arc: 7e-5, 11e-5, 15e-5.
final android.graphics.Path path = toPath(app.geometry.PathGeometry.INSTANCE.offsetPath(circles, direction < 0.0D, app.geometry.PathGeometry.INSTANCE.seededRandom(salt), ((double) index * 4.0E-05D + 7.0E-05D), 0.5D, 0.006D));
// Only the innermost arc uses the view's alpha; the others use 0x22.
final int arcAlpha = (index == 0) ? this.alpha : 0x22;
result.add(new app.geometry.ArcLayerView.ArcStroke(path, arcAlpha));
}

return result;
}

/**
   * Clears arc cache.
   */
public void clear() {
this.rects = CollectionsKt.emptyList();

this.cachedBitmap = null;

invalidate();
}

public float dpToPx(float dp) {
return dp * getResources().getDisplayMetrics().density;
}

@NonNull
public android.graphics.Path toPath(@NonNull java.util.List<app.geometry.PathGeometry.Pt> points) {
final android.graphics.Path path = new android.graphics.Path();

if (!points.isEmpty()) {
  // An empty list gives an empty path. Points are joined by straight segments.
  path.moveTo((float) points.get(0).getX(), (float) points.get(0).getY());
for (int i = 1; i < points.size(); ++i) {
path.lineTo((float) points.get(i).getX(), (float) points.get(i).getY());
}
}

return path;
}

/**
   * Updates geometry rectangles, keeping copies of the non-empty ones.
   * 
   * @param rects geometry bounds
   */
public void setRects(@NonNull java.util.List<android.graphics.RectF> rects) {
// Rects with zero or negative size are dropped. Copies keep later changes to the caller's objects
// out of the cached render.
final java.util.List<android.graphics.RectF> visible = new java.util.ArrayList();

for (final android.graphics.RectF rect : rects) {
if (rect.width() > 0.0F && rect.height() > 0.0F) {
  visible.add(rect);
}
}

final java.util.List<android.graphics.RectF> copies = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(visible, 10));

for (final android.graphics.RectF rect : visible) {
copies.add(new android.graphics.RectF(rect));
}

this.rects = copies;

this.cachedBitmap = null;

invalidate();
}

/**
   * Builds two long arcs crossing the rectangles: one from the left edge through
   * the middle and lowest bounds to the right, one from the top through the
   * highest and lowest bounds to the left.
   * 
   * @param sorted bounds sorted from bottom to top
   * @return arc list
   */
@NonNull
public java.util.List<app.geometry.ArcLayerView.ArcStroke> buildSideArcs(java.util.List<? extends android.graphics.RectF> sorted) {
// Returns before any element is indexed.
if (sorted.isEmpty()) {
return CollectionsKt.emptyList();
}

final android.graphics.RectF low = CollectionsKt.first(sorted);
// Index size/2; e.g. with 4 rects it is index 2, and with one rect it is index 0.
final android.graphics.RectF middle = sorted.get(sorted.size() / 2);
final android.graphics.RectF top = CollectionsKt.last(sorted);
final java.util.ArrayList<app.geometry.ArcLayerView.ArcStroke> result = new java.util.ArrayList();
// Fixed alphas 28 and 24, so the view's alpha doesn't affect these two arcs.
result.add(createArc(this, new app.geometry.PathGeometry.Circle(-(double) dpToPx(70.0F), middle.centerY(), dpToPx(22.0F)), CollectionsKt.listOf(new android.graphics.RectF[]{middle, low}), new app.geometry.PathGeometry.Circle(getWidth() + dpToPx(70.0F), low.centerY() + dpToPx(80.0F), 0.0D), false, "home-S1", 28));
// Starts at 66% of the width, 90dp above the view, and ends 60dp left of it at 74% of the height.
result.add(createArc(this, new app.geometry.PathGeometry.Circle((double) getWidth() * 0.66D, -(double) dpToPx(90.0F), dpToPx(22.0F)), CollectionsKt.listOf(new android.graphics.RectF[]{top, low}), new app.geometry.PathGeometry.Circle(-(double) dpToPx(60.0F), (double) getHeight() * 0.74D, 0.0D), true, "home-S2", 24));
return result;
}

@Override
public void onDraw(@NonNull android.graphics.Canvas canvas) {
if (this.rects.isEmpty() || getWidth() == 0 || getHeight() == 0) {
  return;
}

final android.graphics.Bitmap cached = this.cachedBitmap;
// Reused only while the size matches; a resize forces a rebuild.
if (cached != null && cached.getWidth() == getWidth() && cached.getHeight() == getHeight()) {
  canvas.drawBitmap(cached, 0.0F, 0.0F, null);
  return;
}

final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
final java.util.List<app.geometry.ArcLayerView.ArcStroke> arcs = buildArcs();
final android.graphics.Canvas layer = new android.graphics.Canvas(bitmap);
// All glows are drawn before any stroke, so no glow covers another arc's core line.
for (final app.geometry.ArcLayerView.ArcStroke arc : arcs) {
layer.drawPath(arc.getPath(), this.glowPaint);
}
for (final app.geometry.ArcLayerView.ArcStroke arc : arcs) {
// strokePaint is shared, so its alpha is set before every path.
this.strokePaint.setAlpha(arc.getAlpha());
layer.drawPath(arc.getPath(), this.strokePaint);
}
// The alpha field is read only here, during a rebuild. Only setRects, clear or a size change
// trigger a rebuild.
this.cachedBitmap = bitmap;
canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
}

/**
   * One stroked segment with separate glow and core.
   * 
   * @param path segment
   * @param alpha opacity
   */
public static final class ArcStroke {
@NonNull
public final android.graphics.Path path;
public final int alpha;

public ArcStroke(@NonNull android.graphics.Path path, int alpha) {
super();

this.path = path;

this.alpha = alpha;

}

public final int getAlpha() {
return alpha;
}

@NonNull
public final android.graphics.Path getPath() {
return path;
}
}
}
