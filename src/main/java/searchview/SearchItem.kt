package searchview

import searchmodel.SearchEntry

/** A view that shows one search entry. */
interface SearchItem {
    val isSelectable: Boolean
    val isDraggable: Boolean

    fun getTitle(): CharSequence

    fun bind(entry: SearchEntry, query: List<Pair<String, Boolean>>)
}
