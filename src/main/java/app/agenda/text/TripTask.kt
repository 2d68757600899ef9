/*
 * Immutable task record whose equality compares every field; the nullable strings may be absent:
 * due, deadline, occurrence date, completion time, source, note and link.
 */
package app.agenda.text

data class TripTask(
    val uid: String,
    val title: String,
    val status: String,
    val due: String?,
    val deadline: String?,
    val isRoutine: Boolean,
    val occurrenceDate: String?,
    val overdue: Boolean,
    val doneAt: String?,
    val source: String?,
    val note: String?,
    val meetingUrl: String?,
)
