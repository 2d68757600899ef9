/*
 * Paints a static call-screen backdrop centred at mid-width and 34.5% of the height: a dark radial
 * glow, wavy rings and rays spreading outward, a bottom fade, a vignette, a warm light, the
 * circular avatar and two rings. onDraw renders all of this once into an ARGB_8888 bitmap and
 * afterwards only copies that bitmap. The bitmap is rebuilt when the view size changes or when
 * setAvatar clears it. All randomness comes from an LcgRandom with a constant seed created inside
 * drawBackground, so every rebuild at the same size gives the same picture.
 */
package app.callui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class WaveBackgroundView extends View {
    /**
     * Drawn clipped into the centre circle; when null, a plain dark disc is drawn instead.
     */
    public Bitmap avatar;
    /**
     * Holds the last drawBackground result at full view size; null or a size mismatch forces a
     * rebuild on the next onDraw.
     */
    public Bitmap backgroundCache;

    public WaveBackgroundView(Context context) {
        super(context);
    }

    public final void setAvatar(Bitmap avatarBitmap) {
        avatar = avatarBitmap;
        // Dropping the cache is what makes the new avatar appear, since onDraw otherwise reuses
        // the old pixels.
        backgroundCache = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, and Bitmap.createBitmap rejects zero dimensions.
        if (w == 0 || h == 0) {
            return;
        }

        Bitmap cache = backgroundCache;
        // E.g. after a rotation from 1080x2340 to 2340x1080 the sizes differ, so a new bitmap is
        // painted.
        if (cache == null || cache.getWidth() != w || cache.getHeight() != h) {
            Bitmap newCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cacheCanvas = new Canvas(newCache);
            drawBackground(cacheCanvas, w, h);
            backgroundCache = newCache;
        }

        if (backgroundCache != null) {
            canvas.drawBitmap(backgroundCache, 0f, 0f, null);
        }
    }

    /**
     * Uses the same factors as drawBackground so callers can position things over the avatar; at
     * width 1080 the radius is 199.8 px.
     */
    public final float getAvatarRadius() {
        return getWidth() * 0.185f;
    }

    public final float getAvatarCenterY() {
        return getHeight() * 0.345f;
    }

    public final void drawBackground(Canvas canvas, float w, float h) {
        float avatarR = w * 0.185f;
        float centerY = h * 0.345f;
        // Strokes and offsets are sized against a 640 px reference width; at 1080 px the scale is
        // 1.6875.
        float scale = w / 640f;

        // Радиус фонового градиента; до него расходятся вихри
        float maxR = h * 0.62f;
        // A new generator with the same seed on each call repeats the same nextDouble sequence.
        // Every phase and ray depends on the order of the draws below, so reordering them changes
        // the picture.
        LcgRandom rng = new LcgRandom(20260829L);

        // 0) Базовый фон
        canvas.drawColor(0xFF0B0B12);

        // 1) Радиальный градиент от центра аватара
        Paint radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        radialPaint.setShader(new RadialGradient(
            w / 2f, h * 0.345f, maxR,
            new int[] {0xFF3A3660, 0xFF4A3F6E, 0xFF5C3F63, 0xFF40456E, 0xFF2E4A55, 0xFF20223A, 0xFF0B0B12},
            new float[] {0f, 0.16f, 0.32f, 0.5f, 0.7f, 0.86f, 1f},
            Shader.TileMode.CLAMP
        ));
        // 217 of 255 is about 85% opacity over the base colour.
        radialPaint.setAlpha(217);
        canvas.drawRect(0, 0, w, h, radialPaint);

        // 2) Вихри вокруг аватара
        Paint vortexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vortexPaint.setStyle(Paint.Style.STROKE);
        vortexPaint.setStrokeCap(Paint.Cap.ROUND);
        vortexPaint.setStrokeJoin(Paint.Join.ROUND);
        int vortexCount = 5;
        // Draws five closed wobbly rings at evenly spaced radii. E.g. with avatarR 200 and maxR
        // 1450, rad0 is 230 and the step is 244, so the rings sit at 230, 474, 718, 962 and 1206,
        // never reaching maxR.
        for (int i = 0; i < vortexCount; i++) {
            // rad0: внешний край аватарки + небольшой промежуток
            float rad0 = avatarR * 1.15f;
            // каждый следующий вихрь смещается от rad0 к maxR
            float rad = rad0 + i * (maxR - rad0) / vortexCount;

            // The wobble amplitude grows with the index, from 3 px for the first ring to 9.4 px
            // for the fifth, and is not scaled by width.
            double f = (double) i * 1.6 + 3;
            double ph = rng.nextDouble() * 6.28;
            Path path = new Path();
            double STEP = 0.05;

            // Takes 126 samples, with t running from 0 to 6.25 in steps of 0.05.
            for (double t = 0; t <= Math.PI * 2 + 0.01; t += STEP) {
                // The first sine puts i+5 lobes around the ring and the second adds two broad
                // ones; both are shifted by the random phase.
                double rr = rad + Math.sin(t * (i + 5) + ph) * f + Math.sin(t * 2 + ph) * f * 0.6;
                float px = (float) (w / 2f + Math.cos(t) * rr);
                float py = (float) (centerY + Math.sin(t) * rr);
                // t starts at exactly 0, so only the first sample starts the path.
                if (t == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            // Alpha stays between about 0.035 (i = 4) and 0.068 (i = 2), which is 8 to 17 out of
            // 255.
            double alpha = 0.05 + Math.sin(i) * 0.02;
            vortexPaint.setColor(Color.argb(Math.min(255, Math.max(0, (int) (alpha * 255))), 210, 205, 255));
            vortexPaint.setStrokeWidth(scale * 1.1f);
            canvas.drawPath(path, vortexPaint);
        }

        // 3) Лучи
        double maxRD = Math.hypot(w, h) * 0.62;
        Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rayPaint.setStyle(Paint.Style.STROKE);
        rayPaint.setStrokeCap(Paint.Cap.ROUND);
        rayPaint.setStrokeJoin(Paint.Join.ROUND);
        int count = 30;
        // Radial distance between samples: 6 px at the 640 px reference width.
        double STEP = 6.0 * scale;
        for (int i = 0; i < count; i++) {
            // Thirty evenly spaced angles, each shifted by up to ±0.05 rad.
            double base = (double) i / count * Math.PI * 2 + (rng.nextDouble() - 0.5) * 0.1;
            // newBaseR: старт чуть дальше края аватарки
            double newBaseR = avatarR * (1.02 + rng.nextDouble() * 0.1);
            // rayMax: конечный радиус луча
            double rayMax = (0.72 + rng.nextDouble() * 0.5) * maxRD;
            // Whole number of lobes, from 2 to 5.
            double freq = 2 + (int)(rng.nextDouble() * 4);
            double amp = 0.05 + rng.nextDouble() * 0.09;
            double phase = rng.nextDouble() * 6.28;

            Path path = new Path();
            boolean moved = false;
            // Walks outward while t goes from 0 to 1, so the sideways swing amp*(t+0.3) widens
            // toward the tip.
            for (double r = newBaseR; r <= rayMax; r += STEP) {
                double t = (r - newBaseR) / (rayMax - newBaseR);
                double angle = base + Math.sin(t * Math.PI * freq + phase) * amp * (t + 0.3);
                float px = (float) (w / 2f + Math.cos(angle) * r);
                float py = (float) (centerY + Math.sin(angle) * r);
                if (!moved) {
                    path.moveTo(px, py);
                    moved = true;
                } else {
                    path.lineTo(px, py);
                }
            }

            // Opacity 0.16 to 0.36 gives an alpha of 40 to 91.
            double opacity = 0.16 + rng.nextDouble() * 0.2;
            rayPaint.setColor(Color.argb(Math.min(255, (int) (opacity * 255)), 210, 208, 255));
            rayPaint.setStrokeWidth((float) ((0.8 + rng.nextDouble() * 1.6) * scale));
            canvas.drawPath(path, rayPaint);

            // Breaks: 22% шанс короткого обрывка
            if (rng.nextDouble() < 0.22) {
                // The fragment starts 40–70% of the way along the ray, with its own angle offset
                // of up to ±0.25 rad.
                double startR = newBaseR + (rayMax - newBaseR) * (0.4 + rng.nextDouble() * 0.3);
                double baseB = base + (rng.nextDouble() - 0.5) * 0.5;
                Path path2 = new Path();
                boolean moved2 = false;
                // endR is 80–110% of rayMax, so a fragment can extend past the main ray's tip.
                double endR = rayMax * (0.8 + rng.nextDouble() * 0.3);
                for (double r = startR; r <= endR; r += STEP) {
                    double t = (r - startR) / (rayMax - startR);
                    double angle = baseB + Math.sin(t * Math.PI * (freq + 2) + phase) * amp * (t + 0.5);
                    float px = (float) (w / 2f + Math.cos(angle) * r);
                    float py = (float) (centerY + Math.sin(angle) * r);
                    if (!moved2) {
                        path2.moveTo(px, py);
                        moved2 = true;
                    } else {
                        path2.lineTo(px, py);
                    }
                }
                double sec = (0.1 + rng.nextDouble() * 0.12);
                rayPaint.setColor(Color.argb(Math.min(255, (int) (sec * 255)), 210, 208, 255));
                rayPaint.setStrokeWidth((float) ((0.7 + rng.nextDouble() * 1.0) * scale));
                canvas.drawPath(path2, rayPaint);
            }
        }

        // 4) Дно: градиент снизу
        Paint bot = new Paint();
        // Fades from transparent at mid-height to the base colour at alpha 0xE6 (230) at the
        // bottom edge.
        bot.setShader(new LinearGradient(0, h * 0.5f, 0, h, 0x000B0B12, 0xE60B0B12, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h * 0.5f, w, h, bot);

        // 5) Большая виньетка
        Paint vig = new Paint();
        // Clear out to half the radius, then darkens to 50% black at 1.15×maxR; CLAMP keeps 50%
        // black beyond that.
        vig.setShader(new RadialGradient(w / 2f, centerY, maxR * 1.15f,
            new int[] {0x00000000, 0x00000000, 0x80000000},
            new float[] {0f, 0.5f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, vig);

        // 6) Свет за аватаром
        Paint light = new Paint();
        // The glow ends at 1.5×avatarR, so the 1.6×avatarR square drawn next fully contains it.
        light.setShader(new RadialGradient(w / 2f, centerY, avatarR * 1.5f,
            new int[] {0x80FFF6D2, 0x1FFFF0BE, 0x00FFF0BE},
            new float[] {0f, 0.5f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawRect(w / 2f - avatarR * 1.6f, centerY - avatarR * 1.6f,
            w / 2f + avatarR * 1.6f, centerY + avatarR * 1.6f, light);

        // 7) Аватар
        if (avatar != null) {
            // save and restore confine the circular clip to the avatar, so the rings drawn
            // afterwards are not clipped.
            canvas.save();
            Path clip = new Path();
            clip.addCircle(w / 2f, centerY, avatarR, Path.Direction.CW);
            canvas.clipPath(clip);

            // Scales the shorter side to the circle's diameter, like center-crop. E.g. a 400x600
            // avatar with avatarR 200 gets scale 1.0 and a 400x600 rectangle, and the clip keeps
            // its middle disc.
            float scaleAvatar = 2 * avatarR / Math.min(avatar.getWidth(), avatar.getHeight());
            float drawW = avatar.getWidth() * scaleAvatar;
            float drawH = avatar.getHeight() * scaleAvatar;
            RectF dst = new RectF(w / 2f - drawW / 2f, centerY - drawH / 2f,
                w / 2f + drawW / 2f, centerY + drawH / 2f);
            canvas.drawBitmap(avatar, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
        } else {
            Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG);
            fallback.setColor(0xFF1C1C2A);
            canvas.drawCircle(w / 2f, centerY, avatarR, fallback);
        }

        // 8) Кольца
        Paint ring1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring1.setStyle(Paint.Style.STROKE);
        ring1.setStrokeWidth(7 * scale);
        ring1.setColor(0x47FFD796);
        // A shadow layer with zero offset spreads a soft glow around the outer ring.
        ring1.setShadowLayer(14 * scale, 0, 0, 0x8CFFCD8C);
        canvas.drawCircle(w / 2f, centerY, avatarR + 13 * scale, ring1);

        Paint ring2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring2.setStyle(Paint.Style.STROKE);
        ring2.setStrokeWidth(2 * scale);
        ring2.setColor(0x99F0E6FF);
        canvas.drawCircle(w / 2f, centerY, avatarR + 7 * scale, ring2);
    }

    // Fixed-seed linear congruential generator, so the background looks the same on every redraw.
    public static final class LcgRandom {
        public long seed;

        public LcgRandom(long seed) {
            // Only the low 32 bits are kept, so every state lies in [0, 2^32).
            this.seed = seed & 0xFFFFFFFFL;
        }

        public final double nextDouble() {
            // Standard LCG step modulo 2^32; a 32-bit state times this multiplier fits in a long,
            // so the product does not overflow before the mask.
            seed = (seed * 1664525L + 1013904223L) & 0xFFFFFFFFL;
            // Dividing by 2^32 maps the state into [0, 1).
            return seed / 4294967296.0;
        }
    }
}
