package notes

/** A note as /webhook/notes lists it. */
data class Note(
    val id: String,
    val title: String,
    val content: String,
    val updatedAt: String,
)
