package similarity

/** How the smartspace shows the time. */
enum class TimeFormat { System, TwelveHour, TwentyFourHour }
