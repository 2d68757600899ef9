/*
 * Builds a palette from R.color.palette_seed and checks colour tokens against chosen shades of it.
 * Surface resolves to neutral1 50 by day and neutral1 900 with the night qualifier. TITLE picks 10
 * or 900 according to the third argument of resolveColorWith. The alpha, L* and day-night wrapper
 * tokens change the resolved colour. The folder and clear-all drawables are checked to take the
 * folder and sheet token colours.
 */
package color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.android.launcher3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.drawable.ThemeDrawables;
import app.geometry.ThemeColors;
import rg.Palette;
import scheme.ColorContext;

/** J33: colour tokens resolve from the palette built from the seed resource; themed drawables take them. */
@RunWith(RobolectricTestRunner.class)
public class ColorsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance from the same seed resource, so the expected shades come from
     * the palette the tokens are checked against.
     */
    private final Palette palette = Palette.fromSeed(ContextCompat.getColor(context, R.color.palette_seed));

    @Test
    public void tokenResolvesFromResourcePaletteAndDrawablesAreTinted() {
        // Day: surface is neutral1 shade 50 of the seed's palette.
        assertEquals(palette.getNeutral1().get(50).toArgb(), Colors.surfaceColor.resolve(context));
        // ColorContext.of(context) and 0 are passed here; the fill must equal folderColor resolved
        // in the same context.
        GradientDrawable folder = (GradientDrawable) ThemeDrawables.folderBackground.createDrawable(context, ColorContext.of(context), 0);
        assertEquals(Colors.folderColor.resolve(context), folder.getColor().getDefaultColor());
        // Layer 0 of the ripple holds the sheet-coloured GradientDrawable; the ripple colour
        // itself is not checked.
        RippleDrawable clearAll = (RippleDrawable) ThemeDrawables.clearAllButtonBackground.createDrawable(context, ColorContext.of(context), 0);
        assertEquals(Colors.sheetColor.resolve(context), ((GradientDrawable) clearAll.getDrawable(0)).getColor().getDefaultColor());
        // A two-colour card runs from its top-start colour to its bottom-end colour.
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, ThemeColors.INSTANCE.createGradient(context, Color.RED, Color.BLUE, 12f).getColors());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeSelectsTheDarkShade() {
        // The night qualifier alone switches surface from the 50 shade to the 900 shade.
        assertEquals(palette.getNeutral1().get(900).toArgb(), Colors.surfaceColor.resolveColor(context));
    }

    @Test
    public void keysPickBranchesAndModifiersChangeTheColour() {
        // The third argument chooses the branch: 0 gives TITLE as neutral1 shade 10, and 1 gives
        // shade 900.
        int light = Colors.TITLE.resolveColorWith(context, palette, 0);
        int dark = Colors.TITLE.resolveColorWith(context, palette, 1);
        assertEquals(palette.getNeutral1().get(10).toArgb(), light);
        assertEquals(palette.getNeutral1().get(900).toArgb(), dark);
        // Half of full alpha is 255 × 0.5 = 127.5, which comes out as 127 here.
        assertEquals(127, Color.alpha(new SetAlphaColorToken(Colors.surfaceColor, 0.5f).resolveColorWith(context, palette, 0)));
        double[] lab = new double[3];
        // The L* of the resulting colour must be within 1.0 of the requested 30.
        ColorUtils.colorToLAB(new SetLStarColorToken(Colors.surfaceColor, 30.0).resolveColorWith(context, palette, 0), lab);
        assertEquals(30.0, lab[0], 1.0);
        // Primary resolves differently with argument 2 than with 0, so that argument changes the
        // colour.
        assertNotEquals(Colors.primaryColor.resolveColorWith(context, palette, 0), Colors.primaryColor.resolveColorWith(context, palette, 2));
        // Reversing the surface/primary pair and resolving with 2 gives the same colour as surface
        // resolved with 2.
        assertTrue(new DayNightColorToken(Colors.surfaceColor, Colors.primaryColor).reverse()
                .resolveColorWith(context, palette, 2) == Colors.surfaceColor.resolveColorWith(context, palette, 2));
    }
}
