/*
 * Exposes search preferences kept in the private "search" shared-preferences file, where limit
 * defaults to 20.
 */
package app.settings

import android.content.Context
import app.prefs.Setting

class SearchSettings private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("search", Context.MODE_PRIVATE)

    /** Most results one search source returns. */
    val limit = Setting(prefs, "limit", 20)

    companion object {
        // Uses the application context, or the given context when the application context is null.
        fun get(context: Context) = SearchSettings(context.applicationContext ?: context)
    }
}
