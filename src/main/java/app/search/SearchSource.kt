package app.search

import android.content.Context
import app.items.SearchItem
import kotlinx.coroutines.flow.Flow

data class SearchHit(val item: SearchItem)

/** Something that answers a search query with hits. */
interface SearchSource {
    fun search(context: Context, query: String): Flow<List<SearchHit>>
}
