/*
 * Runs MediaStoreSearch against FakeMediaProvider, registered under the "media" authority, whose
 * rows come from the static ROWS list that the test fills. search blocks until the search flow
 * emits its first list. The test first searches with the read-media permissions only, then turns
 * documents on and allows manage-external-storage so the "file" collection is searched too.
 */
package app.filesearch;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.di.DependencyGraph;
import app.items.FileItem;
import app.search.SearchHit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

/** J36: files in MediaStore are found by name; a row without a path and a name that has its extension are handled. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each row is {collection segment of the URI path, data path or null, display name, MIME type,
     * id}; it is static because Robolectric creates the provider itself, and the test clears it
     * before filling.
     */
    static final List<Object[]> ROWS = new ArrayList<>();

    /** Stands for the media provider: rows of one collection (images, video, audio, file) matching "%q%" by name or path. */
    public static class FakeMediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A row is returned when its collection name occurs in the URI path and the query (first
         * selection arg with '%' removed) occurs in its name or path. Size 10, modified date 90
         * and title equal to the name are fixed, and the relative path and document id are empty.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{FileColumns.DATA, FileColumns.DISPLAY_NAME, FileColumns.SIZE,
                    FileColumns.DATE_MODIFIED, FileColumns.MIME_TYPE, FileColumns.TITLE, FileColumns._ID, FileColumns.RELATIVE_PATH, FileColumns.DOCUMENT_ID});
            String q = args[0].replace("%", "");
            for (Object[] r : ROWS) {
                // For example, with query "holiday" the audio row matches a URI whose path
                // contains "audio", because its name "holiday" contains the query.
                if (uri.getPath().contains((String) r[0]) && (((String) r[2]).contains(q) || (r[1] != null && ((String) r[1]).contains(q)))) {
                    c.addRow(new Object[]{r[1], r[2], 10L, 90L, r[3], r[2], r[4], "", ""});
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private List<SearchHit> search(Context context, String query) throws InterruptedException {
        // Runs the flow on the calling thread and keeps only the first emitted list.
        return BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FlowKt.first(MediaStoreSearch.INSTANCE.search(context, query), cont));
    }

    @Test
    public void findsFilesByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // Registers the temporary folder as an external storage dir, so the files created below
        // sit under it.
        ShadowEnvironment.addExternalDir(tmp.getRoot().getPath());
        File photo = tmp.newFile("holiday.jpg");
        // Both files really exist; gone.jpg is never created, so that row's path points at
        // nothing.
        File note = tmp.newFile("holiday");
        ROWS.clear();
        ROWS.add(new Object[]{"images", photo.getPath(), "holiday.jpg", "image/jpeg", "1"});
        ROWS.add(new Object[]{"audio", note.getPath(), "holiday", "audio/mpeg", "2"});
        ROWS.add(new Object[]{"images", tmp.getRoot() + "/gone.jpg", "holiday-gone.jpg", "image/jpeg", "3"});
        ROWS.add(new Object[]{"file", null, "holiday-nopath", "text/plain", "4"});
        // Repeats the image row's path, name and id in the "file" collection.
        ROWS.add(new Object[]{"file", photo.getPath(), "holiday.jpg", "image/jpeg", "1"});

        List<String> names = new ArrayList<>();
        // Only FileItem hits are expected here; the cast fails on any other item type.
        for (SearchHit hit : search(context, "holiday")) names.add(((FileItem) hit.getItem()).getName());
        // Missing files are dropped; a name with its extension keeps it once, a bare name gets one.
        assertEquals(List.of("holiday.jpg", "holiday.mp3"), names);

        // Documents: the row without a path is skipped, the others still come back.
        DependencyGraph.Companion.getInstance(context).getDocumentsEnabled().set(true);
        // Allows MANAGE_EXTERNAL_STORAGE for this app's uid and package, alongside the documents
        // flag set above.
        Shadows.shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        names.clear();
        for (SearchHit hit : search(context, "holiday")) names.add(((FileItem) hit.getItem()).getName());
        // After this change the list holds a single "holiday.jpg", with neither the path-less row
        // nor the repeated row adding an entry.
        assertEquals(List.of("holiday.jpg"), names);
    }
}
