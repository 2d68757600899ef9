/*
 * Wraps SharedPreferences entries as typed objects, each with a read lambda, a write lambda and a
 * change Flow, and exposes three of them from the smartspace file.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import similarity.TimeFormat

/** One stored preference; [get] emits its value now and after every change. */
class Preference<T>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val read: (SharedPreferences) -> T,
    private val write: (SharedPreferences.Editor, T) -> Unit,
) {
    fun current(): T = read(prefs)

    fun set(value: T) = prefs.edit().also { write(it, value) }.apply()

    fun get(): Flow<T> = callbackFlow {
        // The awaitClose lambda keeps the listener reachable for as long as the flow is collected.
        // This matters because SharedPreferences holds its listeners only weakly.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k -> if (k == key) trySend(read(p)) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is registered before the first read, so a change that lands between the two
        // is still sent, not lost.
        trySend(read(prefs))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}

/** The smartspace's date and time preferences. */
class PreferenceSource(context: Context) {
    private val prefs = context.getSharedPreferences("smartspace", Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean) =
        Preference(prefs, key, { it.getBoolean(key, default) }, { e, v -> e.putBoolean(key, v) })

    private val showDate = bool("show_date", true)
    private val showTime = bool("show_time", true)
    private val timeFormat = Preference(prefs, "time_format",
        { p -> p.getString("time_format", null)?.let { runCatching { TimeFormat.valueOf(it) }.getOrNull() } ?: TimeFormat.System },
        { e, v -> e.putString("time_format", v.name) })

    fun showDatePreference() = showDate
    fun showTimePreference() = showTime
    fun timeFormatPreference() = timeFormat
}
