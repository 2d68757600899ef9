package app.calendar

/** An agent from /webhook/agents: its name, display name and id. */
data class CatalogEntry(
    val name: String,
    val displayName: String,
    val id: String,
)
