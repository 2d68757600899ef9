/*
 * Keeps the trip state as a JSON file in the app's files directory and refreshes it from the
 * backend. When syncState receives a server body that parses, it writes the body under
 * TripOutbox.LOCK, replays the pending outbox and rereads the file. quickAdd posts a phrase plus
 * optional answers and maps the reply into QuickAddResult. File and network failures become null
 * or an error result.
 */
package app.torritor.trip

import android.content.Context
import app.torritor.api.AccountState
import app.torritor.api.BackendApi
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import app.agenda.text.TripOutbox
import app.webhook.WebhookRequests
import java.io.File

/**
 * Состояние поездки: локальный файл и синхронизация с бэкендом.
 */
object TripStore {

    /**
     * For local failures, status is "error", only error carries text, and every other field is
     * empty.
     */
    data class QuickAddResult(
        val status: String,
        val title: String,
        val whenText: String,
        val kind: String,
        val question: String,
        val error: String,
    )

    fun stateFile(context: Context) = File(context.filesDir, "trip_state.json")

    fun readState(context: Context): TripState? =
        runCatching {
            val file = stateFile(context)
            if (!file.exists()) return@runCatching null
            TripState.parse(file.readText(Charsets.UTF_8))
        }.getOrNull()

    fun readStateJson(context: Context): JSONObject? =
        runCatching {
            val file = stateFile(context)
            if (!file.exists()) return@runCatching null
            JSONObject(file.readText(Charsets.UTF_8))
        }.getOrNull()

    fun writeState(context: Context, body: String) {
        runCatching {
            stateFile(context).writeText(body, Charsets.UTF_8)
        }
    }

    fun loadState(context: Context): TripState? = readState(context)

    fun fetchState(context: Context): String? =
        runCatching {
            // runBlocking holds the calling thread until the request completes.
            val response = runBlocking {
                BackendApi.sendAuthenticated(context, "/webhook/trip/state")
            } ?: return@runCatching null
            if (!response.isSuccess) return@runCatching null
            // The body must parse as a JSON envelope, but the raw body text is returned, not the
            // parsed value.
            WebhookRequests.parseJsonEnvelope(response.body) ?: return@runCatching null
            response.body.ifBlank { null }
        }.getOrNull()

    fun syncState(context: Context): TripState? {
        val body = fetchState(context)
        if (!body.isNullOrEmpty()) {
            TripState.parse(body)?.let {
                // Сохраняем полученное состояние и повторно применяем локальную очередь изменений.
                synchronized(TripOutbox.LOCK) {
                    writeState(context, body)
                    TripOutbox.reapplyQueue(context)
                }
                // The reread file already includes the reapplied local changes. If that read
                // fails, the freshly parsed server state is returned.
                return readState(context) ?: it
            }
        }
        return readState(context)
    }

    fun quickAdd(context: Context, text: String, answers: List<Pair<String, String>>): QuickAddResult {
        val json = WebhookRequests.buildTextAnswers(
            text,
            if (answers.isEmpty()) null else answersArray(answers),
        ) ?: return QuickAddResult("error", "", "", "", "", "Пустая фраза")
        val response = runCatching {
            runBlocking {
                BackendApi.sendAuthenticatedTo(context, "/webhook/calendar/quick-add", json)
            }
        }.getOrNull() ?: return QuickAddResult("error", "", "", "", "", "Нет связи с Examplo")
        // The session check comes before the status check, so a missing session yields the account
        // message rather than the text containing the code.
        if (response.isNoSession) {
            return QuickAddResult("error", "", "", "", "", AccountState.message(context))
        }
        val parsed = WebhookRequests.parseJsonObject(response.body)
        if (!response.isSuccess) {
            // For example, a 500 reply with {"error":"x"} gives the reason x. Without an error
            // field, the fallback message includes 500.
            val reason = parsed?.optStringOrEmpty("error")?.ifEmpty { null }
                ?: "Не удалось (${response.code})"
            return QuickAddResult("error", "", "", "", "", reason)
        }
        if (parsed == null) {
            return QuickAddResult("error", "", "", "", "", "Пустой ответ")
        }
        return QuickAddResult(
            status = parsed.optStringOrEmpty("status").ifEmpty {
                if (parsed.optBoolean("ok")) "created" else "error"
            },
            title = parsed.optStringOrEmpty("title"),
            whenText = parsed.optStringOrEmpty("whenText"),
            kind = parsed.optStringOrEmpty("kind"),
            question = parsed.optStringOrEmpty("question"),
            error = parsed.optStringOrEmpty("error"),
        )
    }

    /**
     * An explicit JSON null becomes empty, because optString would otherwise return the text
     * "null".
     */
    fun JSONObject.optStringOrEmpty(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    /**
     * Produces [{"q":…,"a":…}] in list order. quickAdd sends null instead when there are no
     * answers.
     */
    fun answersArray(answers: List<Pair<String, String>>): String {
        val arr = JSONArray()
        answers.forEach { (q, a) -> arr.put(JSONObject().put("q", q).put("a", a)) }
        return arr.toString()
    }
}
