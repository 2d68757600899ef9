package app.torritor.search.algorithms.engine.provider.web

import android.net.Uri
import com.android.launcher3.R
import suggest.Suggestions

/** A web engine: its search page and its OpenSearch suggestion endpoint, each taking the query. */
abstract class WebSearchProvider(
    private val id: String,
    private val label: Int,
    private val iconRes: Int,
    private val searchPrefix: String,
    private val suggestPrefix: String?,
) : SearchProvider {
    override fun getId() = id
    override fun getLabel() = label
    override fun getIconRes() = iconRes
    override fun buildSearchUrl(query: String) = searchPrefix + Uri.encode(query)
    override fun getSuggestions(query: String): Suggestions =
        suggestPrefix?.let { Suggestions.fetch(it + Uri.encode(query), query) } ?: Suggestions(query, emptyList())
    override fun toString() = id
}

object GoogleProvider : WebSearchProvider("google", R.string.search_provider_google, R.drawable.ic_search_google,
    "https://www.google.com/search?q=", "https://suggestqueries.google.com/complete/search?client=firefox&q=")

object DuckDuckGoProvider : WebSearchProvider("duckduckgo", R.string.search_provider_duckduckgo, R.drawable.ic_search_duckduckgo,
    "https://duckduckgo.com/?q=", "https://duckduckgo.com/ac/?type=list&q=")

object StartpageProvider : WebSearchProvider("startpage", R.string.search_provider_startpage, R.drawable.ic_search_startpage,
    "https://www.startpage.com/do/search?q=", "https://www.startpage.com/osuggestions?q=")

object KagiProvider : WebSearchProvider("kagi", R.string.search_provider_kagi, R.drawable.ic_search_kagi,
    "https://kagi.com/search?q=", "https://kagi.com/api/autosuggest?q=")

/** The user's own engine: its templates hold %s where the query goes. */
object CustomProvider : SearchProvider {
    @JvmStatic
    @Volatile
    var searchTemplate = "https://www.google.com/search?q=%s"

    @JvmStatic
    @Volatile
    var suggestTemplate: String? = null

    override fun getId() = "custom"
    override fun getLabel() = R.string.search_provider_custom
    override fun getIconRes() = R.drawable.ic_search_custom
    override fun buildSearchUrl(query: String) = searchTemplate.replace("%s", Uri.encode(query))
    override fun getSuggestions(query: String): Suggestions =
        suggestTemplate?.let { Suggestions.fetch(it.replace("%s", Uri.encode(query)), query) } ?: Suggestions(query, emptyList())
    override fun toString() = "custom"
}
