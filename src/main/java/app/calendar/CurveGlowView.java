/*
 * Renders a vertical glowing curve beside a set of rectangles into an off-screen bitmap, then
 * copies that bitmap to the canvas on each draw. setRects filters and copies the rectangles,
 * buildCurvePath turns them into a path, and onDraw paints it as a blurred glow under a thin
 * stroke. The cached bitmap is shared state: setRects, setStrokeAlpha and clear drop it and
 * invalidate, so onDraw rebuilds it.
 */
package app.calendar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;

import um.NoMatchingElement;

/**
 * Draws a glowing curve along the left edge of the given rectangles.
 */
public final class CurveGlowView extends android.view.View {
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
   * Cached off-screen layer.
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

public CurveGlowView(@NonNull android.content.Context context) {
super(context);

this.rects = CollectionsKt.emptyList();

this.alpha = 0x55;

final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

paint.setStyle(android.graphics.Paint.Style.STROKE);

paint.setStrokeWidth(dpToPx(2.2F));

paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

paint.setColor(0xFFEAECFF);

this.strokePaint = paint;

final android.graphics.Paint glow = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

glow.setStyle(android.graphics.Paint.Style.STROKE);

glow.setStrokeWidth(dpToPx(7.0F));

glow.setStrokeCap(android.graphics.Paint.Cap.ROUND);

glow.setColor(0x338B83FF);

// The blur is set on the paint, so every glow draw is soft-edged.
glow.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(6.0F), android.graphics.BlurMaskFilter.Blur.NORMAL));

this.glowPaint = glow;

}

/**
   * Builds a curve along the left edge of the current rectangles.
   * 
   * @return connector path
   */
public android.graphics.Path buildCurvePath() {
// Top comes from the first rectangle and bottom from the last in list order, not from the
// extremes, so the rectangles should be ordered top to bottom. onDraw only calls this when the
// list is non-empty.
final float top = CollectionsKt.first(this.rects).top;
final float bottom = CollectionsKt.last(this.rects).bottom;
final Iterator<android.graphics.RectF> iterator = this.rects.iterator();
if (!iterator.hasNext()) {
NoMatchingElement.fail();
return null;
}
float minLeft = iterator.next().left;
while (iterator.hasNext()) {
minLeft = Math.min(minLeft, iterator.next().left);
}

final float side = dpToPx(16.0F);
// Example at density 2: minLeft 100 gives left 86 and side 32. The curve starts at (18, top - 40),
// bends in to x 86 at top + 32, runs down to bottom - 32, and sweeps right to (478, bottom + 88).
final float left = minLeft - dpToPx(7.0F);
final android.graphics.Path path = new android.graphics.Path();
path.moveTo(left - dpToPx(34.0F), top - dpToPx(20.0F));
path.cubicTo(left + dpToPx(10.0F), top - dpToPx(26.0F), left, top + (side * 0.2F), left, top + side);
path.lineTo(left, (bottom - side));
path.cubicTo(left, bottom + dpToPx(6.0F), left + dpToPx(18.0F), bottom + dpToPx(20.0F), left + dpToPx(46.0F), bottom + dpToPx(26.0F));
path.cubicTo(left + dpToPx(94.0F), bottom + dpToPx(34.0F), left + dpToPx(150.0F), bottom + dpToPx(28.0F), left + dpToPx(196.0F), bottom + dpToPx(44.0F));
return path;
}

/**
   * Clears the line.
   */
public void clear() {
this.rects = CollectionsKt.emptyList();

this.cachedBitmap = null;

invalidate();
}

public float dpToPx(float dp) {
// For example, 2.2 dp at density 2.0 gives 4.4 px.
return dp * getResources().getDisplayMetrics().density;
}

/**
   * Updates the rectangles, keeping copies of the non-empty ones.
   * 
   * @param rects bounds
   */
public void setRects(@NonNull java.util.List<android.graphics.RectF> rects) {
final java.util.List<android.graphics.RectF> visible = new java.util.ArrayList();

for (final android.graphics.RectF rect : rects) {
// Drops rectangles with zero or negative width or height.
if (rect.width() > 0.0F && rect.height() > 0.0F) {
  visible.add(rect);
}
}

final java.util.List<android.graphics.RectF> copies = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(visible, 10));

for (final android.graphics.RectF rect : visible) {
// Copies each rectangle, so later changes to the caller's RectF objects cannot move the curve.
copies.add(new android.graphics.RectF(rect));
}

this.rects = copies;

this.cachedBitmap = null;

invalidate();
}

/**
   * Updates the stroke transparency.
   * 
   * @param value alpha 0...255
   */
public void setStrokeAlpha(int value) {
this.alpha = value;

// Alpha is baked into the bitmap when it is rendered, so the cache must be discarded for a new
// value to show.
this.cachedBitmap = null;

invalidate();
}

@Override
public void onDraw(@NonNull android.graphics.Canvas canvas) {
// Returning on an empty list keeps buildCurvePath away from empty input. Returning on a zero size
// avoids createBitmap, which rejects zero dimensions.
if (this.rects.isEmpty() || getWidth() == 0 || getHeight() == 0) {
  return;
}

android.graphics.Bitmap bitmap = this.cachedBitmap;
// Also rebuilds after a resize, because the old bitmap has the old dimensions.
if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
bitmap = android.graphics.Bitmap.createBitmap(getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
final android.graphics.Path path = buildCurvePath();
final android.graphics.Canvas layer = new android.graphics.Canvas(bitmap);
// The glow is drawn first so the sharp stroke sits on top of it.
layer.drawPath(path, this.glowPaint);
this.strokePaint.setAlpha(this.alpha);
layer.drawPath(path, this.strokePaint);
this.cachedBitmap = bitmap;
}

final android.graphics.Bitmap cached = this.cachedBitmap;
if (cached != null) {
canvas.drawBitmap(cached, 0.0F, 0.0F, null);
}
}
}
