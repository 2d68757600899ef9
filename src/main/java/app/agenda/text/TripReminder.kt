/*
 * Immutable reminder record; as a data class, its equality and copy cover all five fields.
 */
package app.agenda.text

data class TripReminder(
    val id: String,
    val whenAt: String,
    val text: String,
    val critical: Boolean,
    val done: Boolean,
)
