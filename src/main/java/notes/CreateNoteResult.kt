package notes

/** Result of creating a note: the saved note's title, or the error text. */
data class CreateNoteResult(
    val ok: Boolean,
    val title: String,
    val error: String,
)
