package similarity

/** How the smartspace shows the time. */
enum class Similarity { System, TwelveHour, TwentyFourHour }
