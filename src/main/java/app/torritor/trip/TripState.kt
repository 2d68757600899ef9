/*
 * Turns the server's trip-state JSON text into an immutable TripState value, with TripState.parse
 * as the single entry point. parse reads the top-level object field by field and fills in defaults
 * for absent keys. It hands each array to one of the companion's nullable-receiver extension
 * functions, which return an empty list when the array is missing. Two helpers tell absent or
 * JSON-null keys apart from present ones. Any exception raised along the way, such as an array
 * element that is not an object, makes parse return null instead of a partial state.
 */
package app.torritor.trip

import app.agenda.text.CalendarEvent
import app.agenda.text.ContextLine
import app.agenda.text.DayFraming
import app.agenda.text.NextAction
import app.agenda.text.Proposal
import app.agenda.text.TimeTrigger
import app.agenda.text.TripReminder
import app.agenda.text.TripTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * The trip state parsed from the server's JSON, with no Android or IO dependencies.
 */
data class TripState(
    val mode: String,
    val headline: String,
    val sub: String?,
    val contextLines: List<ContextLine>,
    val events: List<CalendarEvent>,
    val tasks: List<TripTask>,
    val next: NextAction?,
    val horizonHours: Int?,
    val proposals: List<Proposal>,
    val reminders: List<TripReminder>,
    val timeTriggers: List<TimeTrigger>,
    val deadlineBufferHours: Double?,
    val version: Int,
    val serverTime: String?,
    // Optional; null when absent or when its text is blank.
    val dayFraming: DayFraming?,
    // Keys reported as degraded; absent ⇒ [], blank entries are dropped.
    val degraded: List<String>,
) {
    /**
     * The helpers here are extensions on org.json types; because they are declared in the
     * companion, they are in scope inside parse without qualification.
     */
    companion object {
        /**
         * Parses the trip state JSON. Returns `null` on any malformed input.
         */
        fun parse(raw: String): TripState? = try {
            // Throws JSONException when raw is not a JSON object; the surrounding catch turns that
            // into a null result.
            val o = JSONObject(raw)
            // mode falls back to "idle" and version to 0. horizonHours uses the same has/isNull
            // test as optStringOrNull, so 12 gives 12, while a missing key or an explicit null
            // gives null rather than 0.
            TripState(
                mode = o.optString("mode", "idle"),
                headline = o.optString("headline", ""),
                sub = o.optStringOrNull("sub"),
                contextLines = o.optJSONArray("contextLines").parseContextLines(),
                events = o.optJSONArray("events").parseEvents(),
                tasks = o.optJSONArray("tasks").parseTasks(),
                next = o.optJSONObject("next")?.let {
                    // Both fields default to "", so a present but empty next object still yields a
                    // NextAction rather than null.
                    NextAction(
                        at = it.optString("at", ""),
                        title = it.optString("title", ""),
                    )
                },
                horizonHours = if (o.has("horizonHours") && !o.isNull("horizonHours")) o.optInt("horizonHours") else null,
                proposals = o.optJSONArray("proposals").parseProposals(),
                reminders = o.optJSONArray("reminders").parseReminders(),
                timeTriggers = o.optJSONArray("timeTriggers").parseTimeTriggers(),
                deadlineBufferHours = o.optDoubleOrNull("deadlineBufferHours"),
                version = o.optInt("version", 0),
                serverTime = o.optStringOrNull("serverTime"),
                degraded = o.optJSONArray("degraded").parseDegraded(),
                dayFraming = o.optJSONObject("dayFraming")?.let { f ->
                    val fText = f.optString("text")
                    // A missing text key is read as "", so a dayFraming object with no text or
                    // with whitespace-only text is dropped to null.
                    if (fText.isBlank()) {
                        null
                    } else {
                        // proposalId is null when action is missing, when action has no proposalId
                        // (optString gives ""), or when the id is blank; for example
                        // {"action":{"proposalId":" "}} gives null.
                        DayFraming(
                            kind = f.optString("kind"),
                            text = fText,
                            proposalId = f.optJSONObject("action")?.optString("proposalId")?.takeIf { id -> id.isNotBlank() },
                        )
                    }
                },
            )
        } catch (e: Throwable) {
            // Catching Throwable means callers get null for any failure, including one bad element
            // deep inside an array.
            null
        }

        /**
         * Returns null only for a missing key or JSON null; any other value comes back as text
         * through optString.
         */
        fun org.json.JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null

        /**
         * Uses the same absent/null test; a present non-numeric value goes to optDouble, which
         * yields NaN rather than null.
         */
        fun org.json.JSONObject.optDoubleOrNull(key: String): Double? =
            if (has(key) && !isNull(key)) optDouble(key) else null

        /** Null/absent ⇒ []. Each element is read with optString; blank ones are skipped. */
        fun org.json.JSONArray?.parseDegraded(): List<String> {
            if (this == null) return emptyList()
            // For example ["net", "", "  ", "gps"] gives ["net", "gps"].
            return (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }
        }

        fun org.json.JSONArray?.parseContextLines(): List<ContextLine> {
            if (this == null) return emptyList()
            // getJSONObject throws when an element is not an object, so one bad element fails the
            // whole parse rather than being skipped. A missing tone stays null, while icon and
            // text become "".
            return (0 until length()).map { i ->
                val j = getJSONObject(i)
                ContextLine(j.optString("icon", ""), j.optString("text", ""), j.optStringOrNull("tone"))
            }
        }

        fun org.json.JSONArray?.parseEvents(): List<CalendarEvent> {
            if (this == null) return emptyList()
            // Every element is kept. conflict defaults to false, and each optional string is null
            // when its key is absent or null.
            return (0 until length()).map { i ->
                val j = getJSONObject(i)
                CalendarEvent(
                    at = j.optString("at", ""),
                    end = j.optStringOrNull("end"),
                    title = j.optString("title", ""),
                    conflict = j.optBoolean("conflict", false),
                    uid = j.optStringOrNull("uid"),
                    source = j.optStringOrNull("source"),
                    description = j.optStringOrNull("description"),
                    location = j.optStringOrNull("location"),
                    meetingUrl = j.optStringOrNull("meetingUrl"),
                )
            }
        }

        /** Lenient: an element with a blank `id` is dropped. */
        fun org.json.JSONArray?.parseProposals(): List<Proposal> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { i ->
                val j = getJSONObject(i)
                // For example {"id":"","kind":"add"} is skipped, while {"id":"p1"} with no payload
                // gives a Proposal with id "p1" and "" for kind, title and datetime.
                val id = j.optString("id", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // This is null when payload or payload.event is missing, and in that case title
                // and datetime both become "".
                val event = j.optJSONObject("payload")?.optJSONObject("event")
                Proposal(
                    id = id,
                    kind = j.optString("kind", ""),
                    title = event?.optString("title", "") ?: "",
                    datetime = event?.optString("datetime", "") ?: "",
                )
            }
        }

        fun org.json.JSONArray?.parseReminders(): List<TripReminder> {
            if (this == null) return emptyList()
            // Unlike proposals and tasks, no element is dropped here. A missing id becomes "", and
            // the JSON key "when" fills whenAt.
            return (0 until length()).map { i ->
                val j = getJSONObject(i)
                TripReminder(
                    id = j.optString("id", ""),
                    whenAt = j.optString("when", ""),
                    text = j.optString("text", ""),
                    critical = j.optBoolean("critical", false),
                    done = j.optBoolean("done", false),
                )
            }
        }

        fun org.json.JSONArray?.parseTasks(): List<TripTask> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { i ->
                val j = getJSONObject(i)
                // Tasks without a non-blank uid are dropped. status defaults to "pending", and
                // isRoutine and overdue default to false.
                val uid = j.optString("uid", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                TripTask(
                    uid = uid,
                    title = j.optString("title", ""),
                    status = j.optString("status", "pending"),
                    due = j.optStringOrNull("due"),
                    deadline = j.optStringOrNull("deadline"),
                    isRoutine = j.optBoolean("isRoutine", false),
                    occurrenceDate = j.optStringOrNull("occurrenceDate"),
                    overdue = j.optBoolean("overdue", false),
                    doneAt = j.optStringOrNull("doneAt"),
                    source = j.optStringOrNull("source"),
                    note = j.optStringOrNull("note"),
                    meetingUrl = j.optStringOrNull("meetingUrl"),
                )
            }
        }

        fun org.json.JSONArray?.parseTimeTriggers(): List<TimeTrigger> {
            if (this == null) return emptyList()
            // Every element is kept, with "" for any missing string field.
            return (0 until length()).map { i ->
                val j = getJSONObject(i)
                TimeTrigger(
                    id = j.optString("id", ""),
                    at = j.optString("at", ""),
                    title = j.optString("title", ""),
                    body = j.optString("body", ""),
                )
            }
        }
    }
}
