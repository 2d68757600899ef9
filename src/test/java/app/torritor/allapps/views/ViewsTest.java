/*
 * Draws custom views offscreen under Robolectric's native graphics and checks that they put ink on
 * the bitmap for given rects and inputs. draw measures and lays out a view at an exact size and
 * renders it into an ARGB bitmap, and anyInk samples that bitmap for any pixel that is not fully
 * transparent. The tests pair these two helpers with direct reads of view fields such as rects,
 * cachedBitmap and scrimAlpha. The scrim test changes the shared opacity setting held by
 * DependencyGraph, which the scrim view follows.
 */
package app.torritor.allapps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.launcher3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import app.calendar.CurveGlowView;
import app.di.DependencyGraph;
import app.geometry.ArcLayerView;
import app.torritor.util.ImageViewWrapper;
import app.torritor.views.TorritorScrimView;
import color.Colors;
import searchmodel.SearchEntry;

/** J34: the views draw for given rects and input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * One activity per test instance supplies the context and theme that every view here is built
     * from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap draw(View view, int w, int h) {
        // Exact measure specs followed by layout give the view its final size before drawing;
        // without them it would be 0 by 0 and draw nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean anyInk(Bitmap b) {
        // Stepping by two in both directions reads one pixel in four, for example 200 by 400 reads
        // on a 400 by 800 bitmap.
        for (int x = 0; x < b.getWidth(); x += 2) {
            for (int y = 0; y < b.getHeight(); y += 2) {
                if (Color.alpha(b.getPixel(x, y)) != 0) return true;
            }
        }
        return false;
    }

    @Test
    public void arcAndCurveViewsDrawAroundTheRects() {
        // The third rect has zero width, and setRects keeps only the other two, as the next
        // assertion checks.
        List<RectF> rects = Arrays.asList(new RectF(100, 300, 300, 360), new RectF(120, 500, 280, 540), new RectF(0, 0, 0, 10));
        ArcLayerView arcs = new ArcLayerView(activity);
        arcs.setRects(rects);
        assertEquals(2, arcs.rects.size());
        assertTrue(anyInk(draw(arcs, 400, 800)));
        // buildArcs yields seven arcs for these two rects.
        assertEquals(7, arcs.buildArcs().size());
        // A second view given the same rects and size must give its first arc the same bounds, so
        // arc building is reproducible from that input.
        ArcLayerView again = new ArcLayerView(activity);
        again.setRects(rects);
        draw(again, 400, 800);
        RectF a = new RectF();
        RectF b = new RectF();
        arcs.buildArcs().get(0).getPath().computeBounds(a, true);
        again.buildArcs().get(0).getPath().computeBounds(b, true);
        assertEquals(a, b);
        // After clear the view draws nothing at all.
        arcs.clear();
        assertFalse(anyInk(draw(arcs, 400, 800)));

        CurveGlowView curve = new CurveGlowView(activity);
        curve.setRects(rects);
        assertTrue(anyInk(draw(curve, 400, 800)));
        // Drawing leaves cachedBitmap set.
        assertNotNull(curve.cachedBitmap);
    }

    @Test
    public void scrimFollowsOpacityAndPreviewAndRowDraw() {
        TorritorScrimView scrim = new TorritorScrimView(activity, null);
        DependencyGraph.Companion.getInstance(activity).getScrimOpacity().set(0.2f);
        // The opacity is set after the view exists and scrimAlpha still reflects it, so the view
        // follows the setting rather than reading it once.
        assertEquals(0.2f, scrim.scrimAlpha, 0f);
        // At low opacity darkness follows the workspace text attr (false), so the scrim counts as dark.
        scrim.setBackgroundColor(Color.WHITE);
        assertTrue(scrim.isScrimDark());
        DependencyGraph.Companion.getInstance(activity).getScrimOpacity().set(0.8f);
        // At 0.8 darkness no longer follows the attr, and with a white background isScrimDark
        // turns false.
        assertFalse(scrim.isScrimDark());
        assertTrue(anyInk(draw(scrim, 50, 50)));

        ImageViewWrapper preview = new ImageViewWrapper(activity, null);
        Bitmap bitmap = draw(preview, 60, 60);
        // The centre shows the preview background colour while the corner pixel stays transparent,
        // so the corner lies outside the painted shape.
        assertEquals(Colors.previewBackground.resolveColor(activity), bitmap.getPixel(30, 30));
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));

        SearchResultText row = (SearchResultText) LayoutInflater.from(activity).inflate(R.layout.search_result_text, null);
        TextView title = row.findViewById(R.id.title);
        // A content of space_mini makes the row take the mini space height.
        row.bind(new SearchEntry("1", new SearchEntry.Content("space_mini")), java.util.Collections.emptyList());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.space_layout_mini_height), row.getLayoutParams().height);
        // Rebinding the same row to ordinary content shows that text as the title in the TITLE
        // colour.
        row.bind(new SearchEntry("2", new SearchEntry.Content("Maps")), java.util.Collections.emptyList());
        assertEquals("Maps", row.getTitle().toString());
        assertEquals(Colors.TITLE.resolve(activity), title.getCurrentTextColor());
        assertTrue(anyInk(draw(row, 200, 40)));
    }
}
