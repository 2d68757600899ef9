package notes

/** Result of improving a note: the improved text, or the original text and the error. */
data class ImproveNoteResult(
    val ok: Boolean,
    val text: String,
    val error: String,
)
