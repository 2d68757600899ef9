package app.torritor.search

import android.content.SearchRecentSuggestionsProvider

class TorritorRecentSuggestionProvider : SearchRecentSuggestionsProvider() {

    init {
        // Saved suggestions must use this same authority and mode, or lookups find nothing.
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {
        private const val AUTHORITY = "io.veldetra.launcher.search.TorritorRecentSuggestionProvider"
        private const val MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
    }
}
