package ae;

import androidx.core.graphics.ColorUtils;

/**
 * Hue, chroma and L* of a colour (CIE LCh over androidx.core's Lab conversions), standing for the
 * library's package-private CamColor.
 */
public final class CamColor {
    private final float hue;
    private final float chroma;

    private CamColor(float hue, float chroma) {
        this.hue = hue;
        this.chroma = chroma;
    }

    public static CamColor fromColor(int color) {
        double[] lab = new double[3];
        ColorUtils.colorToLAB(color, lab);
        double h = Math.toDegrees(Math.atan2(lab[2], lab[1]));
        return new CamColor((float) (h < 0 ? h + 360 : h), (float) Math.hypot(lab[1], lab[2]));
    }

    public float getHue() {
        return hue;
    }

    public float getChroma() {
        return chroma;
    }

    public static int toColor(float hue, float chroma, float lStar) {
        double h = Math.toRadians(hue);
        return ColorUtils.LABToColor(lStar, chroma * Math.cos(h), chroma * Math.sin(h));
    }
}
