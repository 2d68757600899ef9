/*
 * Checks two search paths. First, a query sent from the quick-ask sheet is stored by the
 * recent-suggestion provider and comes back only for a matching prefix. Second, web providers map
 * ids to singletons, encode queries into URLs and fetch suggestions from a local WebSuggestStandIn
 * set through Suggestions.setEndpointOverride. suggestionsFor reads the content provider the same
 * way the framework's search UI does, with the prefix passed as the selection argument.
 */
package app.torritor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.torritor.qsb.VeldetraQuickAskActivity;
import app.torritor.search.algorithms.engine.provider.web.CustomProvider;
import app.torritor.search.algorithms.engine.provider.web.DuckDuckGoProvider;
import app.torritor.search.algorithms.engine.provider.web.GoogleProvider;
import app.torritor.search.algorithms.engine.provider.web.KagiProvider;
import app.torritor.search.algorithms.engine.provider.web.SearchProvider;
import com.android.launcher3.R;
import standin.WebSuggestStandIn;
import suggest.Suggestions;

/** J36: recent queries come back as suggestions; web providers build URLs and fetch suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the query URI from the provider authority plus SUGGEST_URI_PATH_QUERY and collects
     * SUGGEST_COLUMN_QUERY from each row; try-with-resources closes the cursor, and no matching
     * rows gives an empty list.
     */
    private List<String> suggestionsFor(String prefix) {
        Uri uri = Uri.parse("content://io.veldetra.launcher.search.TorritorRecentSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> out = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(uri, null, null, new String[]{prefix}, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        return out;
    }

    @Test
    public void savedQueryComesBackAsSuggestion() throws Exception {
        // A query asked in the quick-ask sheet is saved as a recent one.
        VeldetraQuickAskActivity ask = Robolectric.buildActivity(VeldetraQuickAskActivity.class).setup().get();
        ((EditText) ask.findViewById(R.id.quick_ask_input)).setText("weather tomorrow");
        ask.findViewById(R.id.quick_ask_send).performClick();
        // The framework saves on its own thread.
        for (int i = 0; i < 50 && suggestionsFor("weath").isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("weather tomorrow"), suggestionsFor("weath"));
        // A prefix with no saved query gives an empty list, not an error.
        assertTrue(suggestionsFor("zzz").isEmpty());
    }

    @Test
    public void providersBuildUrlsAndFetchSuggestions() throws Exception {
        assertSame(KagiProvider.INSTANCE, SearchProvider.Companion.fromId("kagi"));
        // An unknown id falls back to the Google provider instead of throwing.
        assertSame(GoogleProvider.INSTANCE, SearchProvider.Companion.fromId("stale-id"));
        assertEquals(5, SearchProvider.Companion.getAll().size());
        // The space becomes %20 and & becomes %26, so "c" cannot split off into a second URL
        // parameter.
        assertEquals("https://duckduckgo.com/?q=a%20b%26c", DuckDuckGoProvider.INSTANCE.buildSearchUrl("a b&c"));
        CustomProvider.setSearchTemplate("https://search.example/find?q=%s&lang=en");
        // The encoded query replaces %s and the rest of the template is kept; "+" is sent as %2B
        // so the server does not read it as a space.
        assertEquals("https://search.example/find?q=x%2By&lang=en", CustomProvider.INSTANCE.buildSearchUrl("x+y"));

        WebSuggestStandIn engine = new WebSuggestStandIn(Arrays.asList("weather", "weather radar", "news"));
        engine.start();
        try {
            Suggestions.setEndpointOverride(engine.url());
            Suggestions s = GoogleProvider.INSTANCE.getSuggestions("wea");
            // Of the three entries the engine holds, "news" is missing for the prefix "wea", and
            // the order of the others is kept.
            assertEquals(Arrays.asList("weather", "weather radar"), s.getItems());
            // The recorded path shows that the Google provider asks with client=firefox and the
            // raw prefix.
            assertEquals("/complete/search?client=firefox&q=wea", engine.requests.get(0));
            // With the engine stopped, a fetch that fails gives an empty suggestion list rather
            // than an exception.
            engine.stop();
            assertTrue(DuckDuckGoProvider.INSTANCE.getSuggestions("wea").getItems().isEmpty());
        } finally {
            // Clearing the override in finally keeps later tests off this endpoint even when an
            // assertion fails; stop is called again here after the stop in the try block.
            Suggestions.setEndpointOverride(null);
            engine.stop();
        }
    }
}
