package app.agenda.text

/** One context line of the trip state: an icon, its text and an optional tone ("ok", "warn"). */
data class ContextLine(
    val icon: String,
    val text: String,
    val tone: String?,
)
