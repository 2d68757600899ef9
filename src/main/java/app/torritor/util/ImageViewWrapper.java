/*
 * Draws an image cropped to fill the view inside a rounded rectangle. A themed preview background
 * is painted first, so transparent or missing image areas still show the filled rounded shape.
 */
package app.torritor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.launcher3.R;

import color.Colors;

import widget.ClippedImageView;

public final class ImageViewWrapper extends ClippedImageView {
    public final RectF bounds = new RectF();
    public final Path clipPath = new Path();
    public final float cornerRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageViewWrapper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        context.getClass();
        // The radius is read once from the dimension resource and used for all four corners.
        this.cornerRadius = getResources().getDimensionPixelSize(R.dimen.search_row_preview_radius);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override // android.widget.ImageView, android.view.View
    public void onDraw(Canvas canvas) {
        canvas.getClass();
        RectF rectF = this.bounds;
        rectF.set(0.0f, 0.0f, getWidth(), getHeight());
        float f = this.cornerRadius;
        this.clipPath.reset();
        // The path is rebuilt on every draw from the current width and height, so size changes
        // need no extra handling. The eight values are the x and y radii for each corner.
        this.clipPath.addRoundRect(rectF, new float[]{f, f, f, f, f, f, f, f}, Path.Direction.CW);
        this.paint.setColor(Colors.previewBackground.resolveColor(getContext()));
        canvas.clipPath(this.clipPath);
        canvas.drawPath(this.clipPath, this.paint);
        super.onDraw(canvas);
    }
}
