package app.torritor.api

/** How an authenticated backend call ended, as BackendApi tags it. */
object ResponseOutcomes {

    enum class Outcome { OK, NO_SESSION, TRANSPORT }

    /** No outcome means no response arrived: a transport failure. */
    @JvmStatic
    fun normalize(outcome: Outcome?): Outcome = outcome ?: Outcome.TRANSPORT

    /** Chat and non-chat paths end the same way. */
    @JvmStatic
    fun normalizeForPath(outcome: Outcome?, isChatPath: Boolean): Outcome = normalize(outcome)
}
