package route

/** A preferences screen that PreferenceActivity can open. */
sealed interface Route {
    val path: String
}

object SmartspaceScreen : Route {
    override val path = "smartspace"
}
