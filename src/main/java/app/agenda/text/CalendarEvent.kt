package app.agenda.text

/** A calendar event of the trip state; [at] is its start time as sent in the JSON. */
data class CalendarEvent(
    val at: String,
    val end: String?,
    val title: String,
    val conflict: Boolean,
    val uid: String?,
    val source: String?,
    val description: String?,
    val location: String?,
    val meetingUrl: String?,
) {
    /** The start under the names other readers use. */
    val start: String get() = at
    val startsAt: String get() = at
}
