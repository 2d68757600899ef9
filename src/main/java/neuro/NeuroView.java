package neuro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** A soft violet glow drawn behind the lock glance, centred where {@link #setCenter} puts it. */
public class NeuroView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX = Float.NaN;
    private float centerY = Float.NaN;

    public NeuroView(Context context) {
        super(context);
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0) return;
        // Until a centre is given the glow sits in the upper third, where the clock is.
        float x = Float.isNaN(centerX) ? getWidth() / 2f : centerX;
        float y = Float.isNaN(centerY) ? getHeight() / 3f : centerY;
        float radius = getWidth() * 0.6f;
        paint.setShader(new RadialGradient(x, y, radius, 0x666C63FF, 0x006C63FF, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, paint);
    }
}
