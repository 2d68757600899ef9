package app.calendar

/** An agent from /webhook/agents: its name, display name and id ([value]). */
data class CatalogEntry(
    val name: String,
    val displayName: String,
    val value: String,
) {
    /** The agent id under the name the call screen reads. */
    val id: String get() = value
}
