package app.calendar

/** Результат вопроса к серверу. */
data class CleanAskResult(
    val ok: Boolean,
    val answer: String,
    val error: String,
)
