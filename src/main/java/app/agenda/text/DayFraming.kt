package app.agenda.text

/** The day-framing line of the trip state; [proposalId] is the proposal its action refers to. */
data class DayFraming(
    val kind: String,
    val text: String,
    val proposalId: String?,
) {
    /** The framing under the names the lock glance reads: its text is the title, with no detail. */
    val title: String get() = text
    val detail: String? get() = null

    companion object {
        @JvmStatic
        fun format(title: String, detail: String?): String =
            if (detail.isNullOrBlank()) title else "$title — $detail"
    }
}
