/*
 * Tests helpers built on androidx and Android APIs. These are a ViewModel factory builder, a
 * factory that opens a copied database file, an outline delegate that rounds a view's background
 * and sets insets, a Drawable-to-Bitmap conversion, a binder bridge stub and proxy, and the
 * SDK-based choice of compat factory. Each test builds its own objects on the Robolectric
 * application context, so the tests share nothing but files in the app's cache and database
 * folders.
 */
package viewmodel.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.View;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.SQLiteCopyOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.torritor.compatlib.fifteen.QuickstepCompatFactoryVV;

import bridge.IBridge;
import bridge.IBridgeCallback;
import compat.SdkCompat;
import graphics.drawables.DrawablesKt;
import io.cache.DiskCacheFactory;
import outline.OutlineDelegate;
import outline.OutlineHost;
import outline.RoundedDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidxFragmentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps the CreationExtras it was built with, so the test can see what the factory handed its
     * initializer.
     */
    public static class NoteModel extends ViewModel {
        final CreationExtras extras;

        NoteModel(CreationExtras extras) {
            this.extras = extras;
        }
    }

    @Test
    public void initializerFactoryCreatesTheModelAndRefusesASecondInitializer() {
        InitializerBuilder builder = new InitializerBuilder();
        // Initializers are keyed by Kotlin class, and the lambda receives the extras given to
        // create.
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(NoteModel.class), e -> new NoteModel((CreationExtras) e));
        try {
            // A second initializer for the same class throws IllegalArgumentException, and its
            // message ends with the nested class's name and a full stop.
            builder.addInitializer(JvmClassMappingKt.getKotlinClass(NoteModel.class), e -> null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith("AndroidxFragmentsTest.NoteModel."));
        }
        ViewModelProvider.Factory factory = builder.build();
        NoteModel model = factory.create(NoteModel.class, CreationExtras.Empty.INSTANCE);
        // The very Empty instance reaches the model, so create passes the extras through as they
        // are.
        assertSame(CreationExtras.Empty.INSTANCE, model.extras);
    }

    @Test
    public void diskCacheFactoryCopiesTheDatabaseFile() {
        // A one-row SQLite file serves as the source for the copy.
        File source = new File(context.getCacheDir(), "seed.db");
        SQLiteDatabase seed = SQLiteDatabase.openOrCreateDatabase(source, null);
        seed.execSQL("CREATE TABLE t(x INTEGER)");
        seed.execSQL("INSERT INTO t VALUES (42)");
        // Version 1 equals the callback's version below, so the copied file opens without
        // onUpgrade.
        seed.setVersion(1);
        seed.close();

        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("copy.db")
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override public void onCreate(SupportSQLiteDatabase db) { }
                    @Override public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) { }
                })
                .build();
        // Given the seed file and a framework open-helper factory, create returns a
        // SQLiteCopyOpenHelper, as the cast on the next line requires.
        DiskCacheFactory factory = new DiskCacheFactory(null, source, null, new FrameworkSQLiteOpenHelperFactory());
        SQLiteCopyOpenHelper helper = (SQLiteCopyOpenHelper) factory.create(config);
        helper.setDatabaseConfiguration(new DatabaseConfiguration(context, "copy.db", factory,
                new RoomDatabase.MigrationContainer(), null, false, RoomDatabase.JournalMode.TRUNCATE,
                Executors.newSingleThreadExecutor(), false, null));
        // The first open copies the seed into the databases folder, so 42 is read back even though
        // copy.db was never written to.
        try (Cursor c = helper.getReadableDatabase().query("SELECT x FROM t")) {
            assertTrue(c.moveToFirst());
            assertEquals(42, c.getInt(0));
        }
        helper.close();
        // The copy stays on disk after close.
        assertTrue(context.getDatabasePath("copy.db").exists());
    }

    @Test
    public void outlineDelegateKeepsContentClearOfTheCorners() {
        View view = new View(context);
        int[] insets = new int[4];
        // The one-element array lets the anonymous host read a flag that the test changes later.
        boolean[] clipping = {true};
        OutlineHost host = new OutlineHost() {
            @Override public Drawable getBackground() { return view.getBackground(); }
            @Override public boolean isClipping() { return clipping[0]; }
            @Override public boolean isRtl() { return false; }
            @Override public void setBackground(Drawable d) { view.setBackground(d); }
            // Records left, top, right and bottom, in that order, for the assertions.
            @Override public void setInsets(int l, int t, int r, int b) { insets[0] = l; insets[1] = t; insets[2] = r; insets[3] = b; }
            @Override public View getView() { return view; }
        };
        OutlineDelegate delegate = new OutlineDelegate();
        delegate.attach(host, context, ColorStateList.valueOf(Color.WHITE), 10f, 4f, 3.2f);
        assertTrue(view.getBackground() instanceof RoundedDrawable);
        // The minimum height is 20 here, twice the 10f passed to attach.
        assertEquals(20f, delegate.getMinHeight(host), 0f);
        assertEquals(4f, view.getElevation(), 0f);
        // shadow 3.2: 4 across, 5 (3.2 * 1.5 = 4.8) up and down
        assertEquals(4, insets[0]);
        assertEquals(5, insets[1]);
        clipping[0] = false;
        delegate.applyRadius(host, 3.2f);
        // With clipping off, applyRadius sets the top inset to 0.
        assertEquals(0, insets[1]);
    }

    @Test
    public void toBitmapDrawsAtTheAskedSizeAndRefusesAnEmptyBitmapDrawable() {
        ColorDrawable red = new ColorDrawable(Color.RED);
        red.setBounds(1, 2, 3, 4);
        // The bitmap is 5 by 6 even though the drawable's bounds are 2 by 2, and the red fill
        // reaches pixel (2, 2).
        Bitmap bitmap = DrawablesKt.toBitmap(red, 5, 6, null);
        assertEquals(5, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(2, 2));
        // Drawing leaves the drawable's own bounds as they were.
        assertEquals(1, red.getBounds().left);
        try {
            // A BitmapDrawable holding no bitmap is refused with an exception instead of being
            // drawn.
            DrawablesKt.toBitmap(new BitmapDrawable(context.getResources(), (Bitmap) null), 1, 1, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bitmap is null", e.getMessage());
        }
    }

    @Test
    public void bridgeCallReachesTheServiceThroughTheBinder() throws RemoteException {
        List<Integer> calls = new ArrayList<>();
        // An empty callback stub is enough, since dispatch only passes it along.
        IBridgeCallback callback = new IBridgeCallback.Stub() { };
        IBridge.Stub service = new IBridge.Stub() {
            @Override public void dispatch(IBridgeCallback cb, int i) {
                assertSame(callback, cb);
                calls.add(i);
            }
        };
        // On a local stub, asInterface returns the stub itself and not a proxy.
        assertSame(service, IBridge.Stub.asInterface(service));
        // Calling through Proxy crosses the binder to service, whose dispatch sees the same
        // callback object and the value 7.
        new IBridge.Stub.Proxy(service).dispatch(callback, 7);
        assertEquals(List.of(7), calls);
    }

    @Test
    public void sdkCompatPicksTheFactoryOfTheRunningRelease() {
        // SdkCompat picks QuickstepCompatFactoryVV for the running release, and the
        // ActivityManagerCompat it makes reports 35.
        assertTrue(SdkCompat.quickstepFactory instanceof QuickstepCompatFactoryVV);
        assertEquals(35, SdkCompat.getActivityManagerCompat().sdk);
    }
}
