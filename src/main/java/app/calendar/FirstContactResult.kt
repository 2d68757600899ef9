package app.calendar

/**
 * Результат запроса first-contact к серверу.
 */
data class FirstContactResult(
    val ok: Boolean,
    val text: String,
    val error: String,
)
