package app.agenda.text

/** A pending proposal (payload.event's title and datetime) to accept or dismiss. */
data class Proposal(
    val id: String,
    val kind: String,
    val title: String,
    val datetime: String,
)
