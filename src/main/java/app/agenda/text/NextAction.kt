package app.agenda.text

/** The next step of the trip: when and what. */
data class NextAction(
    val at: String,
    val title: String,
)
