/*
 * Describes a web search provider that supplies query suggestions, a search URL, an icon, a label
 * resource and an id, and Companion resolves stored ids to the five singleton providers.
 */
package app.torritor.search.algorithms.engine.provider.web;

import android.content.Context;

import kotlin.collections.CollectionsKt;

import java.util.List;

import suggest.Suggestions;

public interface SearchProvider {
    Companion Companion = SearchProvider.Companion.INSTANCE;

    Suggestions getSuggestions(String query);

    String buildSearchUrl(String query);

    int getIconRes();

    String getId();

    int getLabel();

    @Override
    String toString();

    /**
     * The default attach only rejects a null context and returns the same instance, so providers
     * that need no context can be used as they are.
     */
    default SearchProvider attach(Context context) {
        context.getClass();
        return this;
    }

    public final class Companion {
        public static final Companion INSTANCE = new Companion();

        public final SearchProvider fromId(String id) {
            id.getClass();
            // Unknown ids, the empty string included, fall back to Google, so a stale saved id
            // still resolves to a provider.
            switch (id) {
                case "duckduckgo":
                    return DuckDuckGoProvider.INSTANCE;
                case "startpage":
                    return StartpageProvider.INSTANCE;
                case "kagi":
                    return KagiProvider.INSTANCE;
                case "custom":
                    return CustomProvider.INSTANCE;
                case "google":
                    return GoogleProvider.INSTANCE;
                default:
                    return GoogleProvider.INSTANCE;
            }
        }

        public final List getAll() {
            return CollectionsKt.listOf(new SearchProvider[]{GoogleProvider.INSTANCE, DuckDuckGoProvider.INSTANCE, StartpageProvider.INSTANCE, KagiProvider.INSTANCE, CustomProvider.INSTANCE});
        }
    }
}
