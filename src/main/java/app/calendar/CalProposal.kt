package app.calendar

/** Предложение события (превью). */
data class CalProposal(
    val id: String,
    val title: String,
    val datetime: String,
    val durationMin: Int,
    val note: String,
    /** "event" | "task". */
    val kind: String,
    val connected: Boolean,
    val occurrenceCount: Int,
    val firstAt: String,
    val lastAt: String,
    val conflicts: Int,
    /** Сырой JSON события из превью. */
    val eventJson: String,
)
