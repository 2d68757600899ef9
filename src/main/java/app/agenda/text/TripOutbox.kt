package app.agenda.text

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import app.torritor.api.BackendApi
import app.torritor.trip.TripStore
import kotlinx.coroutines.runBlocking
import app.webhook.WebhookRequests
import java.io.File
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable offline queue of trip actions.
 *
 * Actions are persisted in trip_outbox.json, applied to the stored trip right
 * away and delivered with exponential backoff; a network callback triggers an
 * immediate retry. Each action carries an idempotency key minted once at
 * enqueue time, so retries reuse the same key.
 */
object TripOutbox {
    /**
     * Guards every read and write of trip_outbox.json and every change to the stored trip, so an
     * enqueue and a flush never write either file at the same moment.
     */
    @JvmField
    val LOCK = Any()

    /** Queues an action and returns its idempotency key, minted once per enqueue. */
    fun enqueue(context: Context, kind: String, payload: Map<String, Any?>): String {
        val app = context.applicationContext
        val key = UUID.randomUUID().toString()
        // Null payload values are dropped, so the queued action carries only the keys that have
        // values.
        val payloadJson = payload.toCleanJson()
        synchronized(LOCK) {
            // The local trip changes at once, before delivery, and in the same lock as the queued
            // entry; without a stored trip this does nothing and only the queued entry remains.
            applyToStoredTrip(app, kind, payloadJson)
            val outbox = readOutbox(app)
            outbox.put(
                JSONObject().apply {
                    put("idemKey", key)
                    put("kind", kind)
                    put("payload", payloadJson)
                    put("createdAt", System.currentTimeMillis())
                    put("attempts", 0)
                    put("nextAttemptAt", 0L)
                },
            )
            writeOutbox(app, outbox)
        }
        // Delivery runs off the calling thread because deliverOne blocks on the network call.
        Thread { flush(app) }.start()
        return key
    }

    /** One flush at a time, so two flushes never deliver the same entry at once. */
    private val FLUSH = Any()

    /** Try to deliver everything that is due. Safe to call from any thread. */
    fun flush(context: Context) {
        synchronized(FLUSH) { flushDue(context) }
    }

    private fun flushDue(context: Context) {
        val app = context.applicationContext
        // The file is read under the lock but delivered outside it, so slow network calls never
        // hold LOCK.
        val snapshot = synchronized(LOCK) { readOutbox(app) }
        if (snapshot.length() == 0) return

        val now = System.currentTimeMillis()
        val keep = JSONArray()
        var anyDelivered = false
        for (i in 0 until snapshot.length()) {
            val item = snapshot.optJSONObject(i) ?: continue
            // Delivered entries are marked, not removed: reapplyQueue keeps
            // applying them for a minute after delivery, then they are pruned.
            if (item.optBoolean("delivered", false)) {
                // The one-minute window must match the one in reapplyQueue; after it the entry is
                // dropped from the file.
                if (now - item.optLong("deliveredAt", 0L) < 60_000L) keep.put(item)
                continue
            }
            if (item.optLong("nextAttemptAt", 0L) > now) {
                keep.put(item)
                continue
            }
            if (deliverOne(app, item)) {
                item.put("delivered", true)
                item.put("deliveredAt", now)
                keep.put(item)
                anyDelivered = true
            } else {
                // Failed entries stay queued with a growing delay; an entry is never given up on.
                val attempts = item.optInt("attempts", 0) + 1
                item.put("attempts", attempts)
                item.put("nextAttemptAt", now + backoffMillis(attempts))
                keep.put(item)
            }
        }
        // Entries enqueued while delivering were not in the snapshot: they stay, after the kept ones.
        synchronized(LOCK) {
            val seen = HashSet<String>()
            for (i in 0 until snapshot.length()) snapshot.optJSONObject(i)?.let { seen.add(it.optString("idemKey")) }
            val current = readOutbox(app)
            for (i in 0 until current.length()) {
                val item = current.optJSONObject(i) ?: continue
                if (item.optString("idemKey") !in seen) keep.put(item)
            }
            writeOutbox(app, keep)
        }
        Log.i("TripDbg", "flush delivered=$anyDelivered remaining=${keep.length()}")
        if (anyDelivered) {
            // Refresh the stored trip; syncState re-applies the queued actions onto a fresh state,
            // and a failed sync leaves the local trip, which already has them applied.
            try {
                TripStore.syncState(app)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Any exception, a null request or a non-success response counts as failure and is retried
     * with the same idemKey.
     */
    fun deliverOne(context: Context, item: JSONObject): Boolean {
        return runCatching {
            val kind = item.optString("kind")
            val payload = item.optJSONObject("payload") ?: JSONObject()
            val key = item.optString("idemKey")
            val req = WebhookRequests.buildIdempotentRequest(key, kind, payload.toString())
            val resp = if (req != null) {
                // Blocks the current thread until the backend answers; callers must not be on the
                // main thread.
                runBlocking {
                    BackendApi.sendAuthenticatedTo(context, "/webhook/trip/action", req)
                }
            } else null
            resp?.isSuccess == true
        }.getOrDefault(false)
    }

    /**
     * Doubling delay: 1 attempt gives 2000 ms, 3 give 8000 ms, and 10 or more give 1,024,000 ms.
     */
    fun backoffMillis(attempts: Int): Long =
        (1000L shl attempts.coerceIn(1, 10)).coerceAtMost(30 * 60 * 1000L)

    /** Apply one action to the stored trip and save it; no-op without a stored trip. Its caller holds LOCK. */
    fun applyToStoredTrip(context: Context, kind: String, payload: JSONObject) {
        val trip = TripStore.readStateJson(context) ?: return
        applyActionToTrip(trip, kind, payload)
        TripStore.writeState(context, trip.toString())
    }

    /** Re-apply queued actions, and those delivered within the last minute,
     *  onto the stored trip. Its caller holds LOCK from writing the fetched trip on. */
    fun reapplyQueue(context: Context) {
        val app = context.applicationContext
        val queue = synchronized(LOCK) { readOutbox(app) }
        if (queue.length() == 0) return
        val trip = TripStore.readStateJson(app) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until queue.length()) {
            val item = queue.optJSONObject(i) ?: continue
            // Delivered entries still re-apply until a minute past delivery.
            if (item.optBoolean("delivered", false) && now - item.optLong("deliveredAt", 0L) >= 60_000L) continue
            applyActionToTrip(trip, item.optString("kind"), item.optJSONObject("payload") ?: JSONObject())
        }
        run {
            val tasks = trip.optJSONArray("tasks")
            val done = mutableListOf<String>()
            if (tasks != null) for (j in 0 until tasks.length()) tasks.optJSONObject(j)?.let {
                if (it.optString("status") == "done") done.add(it.optString("uid"))
            }
            Log.i("TripDbg", "reapply queue=${queue.length()} doneAfter=$done")
        }
        TripStore.writeState(app, trip.toString())
    }

    /**
     * Apply one queued action to a local trip JSON.
     */
    fun applyActionToTrip(trip: JSONObject, kind: String, payload: JSONObject) {
        // Unknown kinds leave the trip unchanged but are still queued and delivered.
        when (kind) {
            "reminder_done", "routine_done", "task_done" -> {
                applyReminderDone(trip, payload)
                applyTaskChange(trip, kind, payload)
            }
            "task_reschedule", "task_drop" -> applyTaskChange(trip, kind, payload)
            "checkin" -> applyCheckin(trip, payload)
            "deadline_update" -> applyDeadlineUpdate(trip, payload)
            "event_delete" -> applyEventDelete(trip, payload)
            "proposal_dismiss", "proposal_accept" -> removeProposal(trip, payload)
            "day_framing_dismiss" -> applyDayFramingDismiss(trip, payload)
        }
    }

    fun applyReminderDone(trip: JSONObject, payload: JSONObject) {
        // Accepts the id under "uid" or "id" and matches the reminder's "id" field.
        val uid = payload.optString("uid").ifEmpty { payload.optString("id") }
        if (uid.isEmpty()) return
        val done = payload.optBoolean("done", true)
        val reminders = trip.optJSONArray("reminders") ?: return
        for (i in 0 until reminders.length()) {
            val r = reminders.optJSONObject(i) ?: continue
            if (r.optString("id") == uid) r.put("done", done)
        }
    }

    fun applyTaskChange(trip: JSONObject, kind: String, payload: JSONObject) {
        val uid = payload.optString("uid")
        if (uid.isEmpty()) return
        // An empty occurrenceDate matches every occurrence of the uid.
        val occ = payload.optString("occurrenceDate", "")
        val tasks = trip.optJSONArray("tasks") ?: return
        val out = JSONArray()
        var matched = 0
        for (i in 0 until tasks.length()) {
            val t = tasks.optJSONObject(i) ?: continue
            val match = t.optString("uid") == uid && (occ.isEmpty() || t.optString("occurrenceDate") == occ)
            if (match) matched++
            if (!match) {
                out.put(t)
                continue
            }
            // Reschedule/drop remove the matched task; done/undone set its status.
            if (kind == "task_drop" || kind == "task_reschedule") continue
            // Without a "done" flag the task is marked done; false sets it back to pending.
            val done = payload.optBoolean("done", true)
            t.put("status", if (done) "done" else "pending")
            out.put(t)
        }
        trip.put("tasks", out)
        Log.i("TripDbg", "applyZone kind=$kind uid=$uid occ='$occ' matched=$matched ofTasks=${tasks.length()}")
    }

    fun applyCheckin(trip: JSONObject, payload: JSONObject) {
        val state = payload.optString("state")
        if (state.isEmpty()) return
        val lines = trip.optJSONArray("contextLines") ?: JSONArray()
        val merged = JSONArray()
        // The check-in line goes first, ahead of the existing lines, and repeated check-ins each
        // add one.
        merged.put(
            JSONObject().apply {
                put("icon", "🧭")
                put("text", "Чек-ин: ${stateLabel(state)}")
                put("tone", if (state == "tired") "warn" else "ok")
            },
        )
        for (i in 0 until lines.length()) merged.put(lines.get(i))
        trip.put("contextLines", merged)
    }

    fun applyDeadlineUpdate(trip: JSONObject, payload: JSONObject) {
        val due = payload.optString("datetime")
        if (due.isEmpty()) return
        runCatching {
            val dueInstant = Instant.parse(due)
            trip.put(
                "deadlineBufferHours",
                Duration.between(Instant.now(), dueInstant).toMinutes() / 60.0,
            )
        }
        // Set even when the datetime fails to parse and the buffer is left unchanged.
        trip.put("sub", "Суд сдвинулся — новый дедлайн учтён, ждём пересчёт")
    }

    fun applyEventDelete(trip: JSONObject, payload: JSONObject) {
        val uid = payload.optString("uid")
        if (uid.isEmpty()) return
        val events = trip.optJSONArray("events") ?: return
        val out = JSONArray()
        for (i in 0 until events.length()) {
            val e = events.optJSONObject(i) ?: continue
            // Removes every event with this uid.
            if (e.optString("uid") != uid) out.put(e)
        }
        trip.put("events", out)
    }

    fun applyDayFramingDismiss(trip: JSONObject, payload: JSONObject) {
        val kind = payload.optString("kind")
        if (kind.isEmpty()) return
        val framing = trip.optJSONObject("dayFraming") ?: return
        // Removed only when the shown framing is of the dismissed kind.
        if (framing.optString("kind") == kind) trip.remove("dayFraming")
    }

    fun removeProposal(trip: JSONObject, payload: JSONObject) {
        val id = payload.optString("id")
        if (id.isEmpty()) return
        val arr = trip.optJSONArray("proposals") ?: return
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            if (p.optString("id") != id) out.put(p)
        }
        trip.put("proposals", out)
    }

    /**
     * Unknown states fall back to the last label.
     */
    fun stateLabel(state: String) = when (state) {
        "tired" -> "устал"
        "hungry" -> "голоден"
        else -> "бодр"
    }

    /** Network-restored callback triggers immediate delivery. */
    fun registerNetworkRetry(context: Context): ConnectivityManager.NetworkCallback? {
        // Returns null if registration fails; the caller keeps the result to pass to
        // unregisterNetworkRetry.
        return runCatching {
            val app = context.applicationContext
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Fires for each network that becomes the default, so flush may run several
                    // times in a row.
                    Thread { flush(app) }.start()
                }
            }
            cm.registerDefaultNetworkCallback(callback)
            callback
        }.getOrNull()
    }

    fun unregisterNetworkRetry(context: Context, callback: ConnectivityManager.NetworkCallback?) {
        if (callback == null) return
        runCatching {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        }
    }

    fun outboxFile(context: Context) = File(context.filesDir, "trip_outbox.json")

    fun readOutbox(context: Context): JSONArray =
        runCatching {
            val f = outboxFile(context)
            // A missing or unparseable file reads as an empty queue.
            if (!f.exists()) JSONArray() else JSONArray(f.readText(StandardCharsets.UTF_8))
        }.getOrDefault(JSONArray())

    fun writeOutbox(context: Context, outbox: JSONArray) {
        // Write failures are ignored; the previous file contents stay.
        runCatching { outboxFile(context).writeText(outbox.toString(), StandardCharsets.UTF_8) }
    }

    fun Map<String, Any?>.toCleanJson(): JSONObject {
        val obj = JSONObject()
        for ((k, v) in this) if (v != null) obj.put(k, v)
        return obj
    }
}
