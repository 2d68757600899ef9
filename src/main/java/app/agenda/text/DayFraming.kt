package app.agenda.text

/** The day-framing line of the trip state; [proposalId] is the proposal its action refers to. */
data class DayFraming(
    val kind: String,
    val text: String,
    val proposalId: String?,
)
