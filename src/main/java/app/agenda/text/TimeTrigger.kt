package app.agenda.text

/** A timed trip notification; [at] is an ISO instant. */
data class TimeTrigger(
    val id: String,
    val at: String,
    val title: String,
    val body: String,
) {
    /** The trigger time under the name TripAlerts reads. */
    val time: String get() = at
}
