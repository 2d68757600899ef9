/*
 * Combines three separate preference flows into one stream of immutable DateTimeOptions,
 * re-emitting a fresh value whenever the date, time or time-format preference changes.
 */
package app.torritor.smartspace

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import preferences.PreferenceSource
import similarity.TimeFormat

data class DateTimeOptions(
    val showDate: Boolean,
    val showTime: Boolean,
    val timeFormat: TimeFormat,
) {
    companion object {
        fun create(source: PreferenceSource): Flow<DateTimeOptions> {
            // combine emits nothing until each of the three preference flows has produced at least
            // one value.
            return combine(
                source.showDatePreference().get(),
                source.showTimePreference().get(),
                source.timeFormatPreference().get(),
            ) { showDate, showTime, timeFormat ->
                DateTimeOptions(
                    showDate = showDate,
                    showTime = showTime,
                    timeFormat = timeFormat,
                )
            }
        }
    }
}
