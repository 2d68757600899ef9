package searchmodel

/** One row of search results; [content] holds what the row shows. */
data class SearchEntry(val id: String, val content: Content?) {
    data class Content(val text: CharSequence?)
}
