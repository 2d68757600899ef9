package app.items

/** One thing a search found. */
interface SearchItem {
    fun id(): String
}

data class FileItem(
    val id: String,
    val path: String,
    val name: String,
    val size: Long,
    val mtimeMs: Long,
    val mime: String?,
) : SearchItem {
    override fun id() = id
}

/** A folder found by a search. */
data class FolderItem(
    val path: String,
    val name: String,
    val size: Long,
    val mtimeMs: Long,
) : SearchItem {
    override fun id() = path
}
