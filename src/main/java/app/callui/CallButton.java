/*
 * Builds a 64 dp round call button as a FrameLayout: a circular icon over a violet oval, a thin
 * translucent ring on top, and a 24 dp phone badge in the bottom-end corner. createCallButton
 * assembles these views and then calls loadIconInBackground. That starts a thread which finds an
 * agent by name through CalendarRepository, loads its bitmap and posts showBitmap back through the
 * icon view. isAlive is checked only in that posted step. Any lookup or load failure leaves the
 * placeholder phone glyph in place.
 */
package app.callui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.launcher3.R;

import app.calendar.CalendarRepository;
import app.calendar.CatalogEntry;

import java.util.List;

import kotlin.jvm.functions.Function0;

// Round call button with a ring and a small phone badge.
// Its icon is replaced by the cover image of agent "Роман", loaded from CalendarRepository in the background.
public final class CallButton {
    /**
     * Shared instance; the class keeps no fields, so it only serves as the receiver for dpToPx and
     * loadIconInBackground.
     */
    public static final CallButton instance = new CallButton();

    private CallButton() {}

    /**
     * Multiplies by display density and truncates toward zero; e.g. 64 dp at density 2.75 gives
     * 176 px, and 2 dp at density 0.75 gives 1 px.
     */
    public int dpToPx(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    public void loadIconInBackground(Context ctx, ImageView imageView, Function0<Boolean> isAlive) {
        // The worker thread captures the application context instead of the context passed in.
        final Context appCtx = ctx.getApplicationContext();
        // Each call starts a new unpooled thread, so every created button spawns one.
        new Thread(() -> loadIconAsync(imageView, appCtx, isAlive)).start();
    }

    /**
     * Runs on the worker thread because both repository calls may block. A Throwable in either
     * step is swallowed: the lookup keeps id "12", and a failed load skips the update.
     */
    public static void loadIconAsync(ImageView imageView, Context ctx, Function0<Boolean> isAlive) {
        // Resolve agent id by name "Роман"; fallback to "12"
        String iconId = "12";
        try {
            List<CatalogEntry> entries = CalendarRepository.INSTANCE.listAgents(ctx);
            CatalogEntry found = null;
            for (CatalogEntry e : entries) {
                // The match ignores case, and the first matching entry wins.
                if ("Роман".equalsIgnoreCase(e.getName())) { found = e; break; }
            }
            // An agent found without an id keeps the fallback id.
            if (found != null && found.getId() != null) iconId = found.getId();
        } catch (Throwable ignored) {}

        Bitmap bm = null;
        try {
            bm = CalendarRepository.INSTANCE.loadBitmap(ctx, iconId);
        } catch (Throwable ignored) {}

        // Nothing is posted when the load returned null, so the placeholder stays.
        if (bm != null) {
            Bitmap finalBm = bm;
            // View.post moves the update onto the view's UI thread; finalBm exists because the
            // lambda needs an effectively final variable.
            imageView.post(() -> showBitmap(isAlive, imageView, finalBm));
        }
    }

    /**
     * The isAlive check drops the bitmap once the owner reports it is gone. Clearing the padding
     * and tint undoes the placeholder styling, so the cover fills the whole circle.
     */
    public static void showBitmap(Function0<Boolean> isAlive, ImageView iv, Bitmap bm) {
        if (!isAlive.invoke()) return;
        iv.setImageBitmap(bm);
        iv.setPadding(0, 0, 0, 0);
        iv.setColorFilter(null);
    }

    /**
     * onCallClicked's return value is ignored; the click only serves as a trigger.
     */
    public static FrameLayout createCallButton(Context ctx, Function0<Boolean> isAlive, Function0<?> onCallClicked) {
        CallButton utils = instance;
        FrameLayout root = new FrameLayout(ctx);

        // The icon and the ring share this side length so they stack exactly, and the 24 dp badge
        // overlaps their corner.
        int size = utils.dpToPx(ctx, 64);
        root.setClickable(true);
        root.setContentDescription(ctx.getString(R.string.misc_lock_call_roman));
        root.setElevation(utils.dpToPx(ctx, 8));
        root.setOnClickListener(v -> onCallClicked.invoke());

        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bgGrad = new GradientDrawable();
        bgGrad.setShape(GradientDrawable.OVAL);
        bgGrad.setColor(0xFF3A2E6E);
        iv.setBackground(bgGrad);
        iv.setImageResource(android.R.drawable.sym_action_call);
        // Half-transparent white tint for the placeholder glyph; showBitmap removes it.
        iv.setColorFilter(0x80FFFFFF);
        {
            // A 16 dp inset on every side shrinks the placeholder glyph to 32 dp inside the 64 dp
            // circle.
            int p = utils.dpToPx(ctx, 16);
            iv.setPadding(p, p, p, p);
        }
        // Clipping to the oval outline keeps the CENTER_CROP cover bitmap inside the circle.
        iv.setClipToOutline(true);
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        root.addView(iv, new FrameLayout.LayoutParams(size, size));

        // Added after the icon so it draws on top; the transparent fill leaves only the 2 dp
        // stroke visible.
        View ring = new View(ctx);
        GradientDrawable ringD = new GradientDrawable();
        ringD.setShape(GradientDrawable.OVAL);
        ringD.setColor(0x00000000);
        ringD.setStroke(utils.dpToPx(ctx, 2), 0x66A78BFF);
        ring.setBackground(ringD);
        root.addView(ring, new FrameLayout.LayoutParams(size, size));

        ImageView phone = new ImageView(ctx);
        phone.setImageResource(android.R.drawable.sym_action_call);
        phone.setColorFilter(0xFFFFFFFF);
        phone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        {
            int p = utils.dpToPx(ctx, 4);
            phone.setPadding(p, p, p, p);
        }
        GradientDrawable phoneBg = new GradientDrawable();
        phoneBg.setShape(GradientDrawable.OVAL);
        phoneBg.setColor(0xFF6C63FF);
        phoneBg.setStroke(utils.dpToPx(ctx, 2), 0xFF0B0B12);
        phone.setBackground(phoneBg);
        FrameLayout.LayoutParams phoneLp = new FrameLayout.LayoutParams(
                utils.dpToPx(ctx, 24),
                utils.dpToPx(ctx, 24),
                Gravity.END | Gravity.BOTTOM
        );
        root.addView(phone, phoneLp);

        // Started only after the tree is built; the loaded bitmap reaches iv through its post
        // queue.
        utils.loadIconInBackground(ctx, iv, isAlive);
        return root;
    }
}
