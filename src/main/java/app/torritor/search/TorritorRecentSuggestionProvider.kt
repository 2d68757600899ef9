package app.torritor.search

import android.content.Context
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions

class TorritorRecentSuggestionProvider : SearchRecentSuggestionsProvider() {

    init {
        // Saved suggestions must use this same authority and mode, or lookups find nothing.
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {
        private const val AUTHORITY = "io.veldetra.launcher.search.TorritorRecentSuggestionProvider"
        private const val MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES

        /** Saves a query the user searched for (on a background thread), to come back as a suggestion. */
        @JvmStatic
        fun saveRecentQuery(context: Context, query: String) {
            SearchRecentSuggestions(context, AUTHORITY, MODE).saveRecentQuery(query, null)
        }
    }
}
