package app.calendar

/** Результат добавления события в календарь. */
data class CalAddResult(
    val ok: Boolean,
    val created: Int,
    val failed: Int,
    val error: String,
)
