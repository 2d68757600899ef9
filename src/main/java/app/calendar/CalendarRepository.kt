/*
 * Wraps the backend calls for calendar events, agents, questions and avatars, and turns each
 * response into a plain result instead of throwing. Every network method wraps a BackendApi call
 * in runBlocking, so the calling thread waits until the request finishes. WebhookRequests builds
 * the paths and bodies and parses the replies, and AccountState supplies the message shown when
 * the session is gone. Failures become an error string in CalAddResult or CleanAskResult, or a
 * null or empty result. The only shared state is the bitmap cache.
 */
package app.calendar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.torritor.api.AccountState
import app.torritor.api.BackendApi
import app.webhook.WebhookRequests
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object CalendarRepository {
    /** Добавляет событие в календарь. */
    fun addEvent(context: Context, kind: String, eventJson: String): CalAddResult {
        // A body that normalizeJson rejects ends the call here, before any network request.
        val body = WebhookRequests.normalizeJson(eventJson)
            ?: return CalAddResult(false, 0, 0, "Пустое событие")
        val r = runBlocking {
            BackendApi.sendAuthenticatedTo(context, WebhookRequests.calendarPath(kind), body)
        } ?: return CalAddResult(false, 0, 0, "Нет связи с сервером")
        // The session check runs before parsing, so a lost session gets the account message even
        // when the body is not JSON.
        if (r.isNoSession) return CalAddResult(false, 0, 0, AccountState.noSessionMessage(context))
        val json = runCatching { JSONObject(r.body) }.getOrNull()
            ?: return CalAddResult(false, 0, 0, "Некорректный ответ сервера")
        // Success needs both an HTTP success and a success marker in the body, but created and
        // failed are read either way and default to 0.
        val success = r.isSuccess && WebhookRequests.isSuccessful(r.body)
        val created = json.optInt("created", 0)
        val failed = json.optInt("failed", 0)
        // On failure, a missing or blank "error", such as {"error":" "}, falls back to the generic
        // text; on success the error is always "".
        val error = if (success) "" else json.optString("error", "").ifBlank { "Не удалось добавить" }
        return CalAddResult(success, created, failed, error)
    }

    /** Список агентов (/webhook/agents). Пустой список — если сервер не ответил. */
    fun listAgents(context: Context): List<CatalogEntry> {
        val r = runBlocking { BackendApi.sendAuthenticated(context, "/webhook/agents") }
        // A missing or failed response gives the same empty list as a server with no agents.
        if (r == null || !r.isSuccess) return emptyList()
        val arr = WebhookRequests.parseAgentArray(r.body) ?: return emptyList()
        val out = mutableListOf<CatalogEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name", "")
            if (name.isBlank()) continue
            val display = o.optString("displayName", "").ifBlank { name }
            // An id of any JSON type is turned into a string, so 7 becomes "7", and a missing id
            // becomes "".
            val userAgentId = if (o.has("id")) o.opt("id").toString() else ""
            out += CatalogEntry(name, display, userAgentId)
        }
        return out
    }

    /**
     * Вопрос к серверу: /webhook/ask или /webhook/soulmate/chat (режим "full").
     */
    fun askQuestion(
        context: Context,
        question: String,
        agentId: String,
        sessionId: String,
        mode: String,
        assistant: String,
    ): CleanAskResult {
        if (question.isBlank()) return CleanAskResult(false, "", "Пустой вопрос")
        val full = mode == "full"
        // "full" mode builds its body without agentId or sessionId; any other mode goes to
        // /webhook/ask.
        val path = if (full) "/webhook/soulmate/chat" else "/webhook/ask"
        val body = (if (full) WebhookRequests.buildMessageWithAssistant(question, assistant)
                   else WebhookRequests.buildChatRequest(question, agentId, sessionId, assistant))
            ?: return CleanAskResult(false, "", "Не удалось")
        // Увеличенный таймаут ответа: 180 с.
        val r = runBlocking {
            BackendApi.sendAuthenticatedTo(context, path, body, 180_000L)
        } ?: return CleanAskResult(false, "", "Нет связи с сервером")
        // In full mode, a successful but empty reply is treated as a lost session.
        if (r.isNoSession || (full && WebhookRequests.isEmptySuccess(r.code, r.body))) {
            return CleanAskResult(false, "", AccountState.noSessionMessage(context))
        }
        if (!r.isSuccess) return CleanAskResult(false, "", extractError(r.body, "Не удалось"))
        val answer = if (full) WebhookRequests.extractStreamText(r.body) else WebhookRequests.extractAnswer(r.body)
        return if (!answer.isNullOrBlank()) CleanAskResult(true, answer, "")
        else CleanAskResult(false, "", extractError(r.body, "Пустой ответ"))
    }

    /**
     * A body that is not JSON, or that has no usable "error", gives the fallback; for example
     * "<html>" gives the fallback text.
     */
    fun extractError(body: String, fallback: String): String =
        runCatching { JSONObject(body).optString("error", "") }.getOrNull()
            .orEmpty().ifBlank { fallback }

    // Кэш декодированных bitmap'ов по пути.
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>()

    /** Аватар по пути, либо null. Кэширует. */
    fun loadBitmap(context: Context, avatar: String): Bitmap? {
        val path = WebhookRequests.avatarPath(avatar) ?: return null
        // The cache key is the resolved path, so avatar strings that resolve to the same path
        // share one entry; failed loads are not cached and are retried on every call.
        bitmapCache[path]?.let { return it }
        val r = runBlocking { BackendApi.fetchBytes(context, path) } ?: return null
        if (!r.isSuccess || r.body.isEmpty()) return null
        val bmp = runCatching { BitmapFactory.decodeByteArray(r.body, 0, r.body.size) }.getOrNull() ?: return null
        bitmapCache[path] = bmp
        return bmp
    }

    /** Событие по proposal-id: title/datetime/durationMin/note. */
    fun fetchEvent(context: Context, id: String): CalProposal? {
        val r = runBlocking { BackendApi.sendAuthenticated(context, WebhookRequests.proposalPath(id)) } ?: return null
        if (!r.isSuccess) return null
        val o = WebhookRequests.parseResponseObject(r.body) ?: return null
        // Ошибки разбора дают null.
        return runCatching {
            // This return leaves fetchEvent itself, so a reply without "event" gives null.
            val ev = o.optJSONObject("event") ?: return null
            // Any kind other than "task" becomes "event", occurrenceCount is raised to at least 1
            // (0 becomes 1), and conflicts keeps only the array's length.
            CalProposal(
                id = id,
                title = ev.optString("title", ""),
                datetime = ev.optString("datetime", ""),
                durationMin = if (ev.has("durationMin")) ev.optInt("durationMin", 60) else 60,
                note = ev.optString("note", ""),
                kind = if (o.optString("kind", "") == "task") "task" else "event",
                connected = o.optBoolean("connected", false),
                occurrenceCount = o.optInt("occurrenceCount", 1).coerceAtLeast(1),
                firstAt = o.optString("firstAt", ""),
                lastAt = o.optString("lastAt", ""),
                conflicts = o.optJSONArray("conflicts")?.length() ?: 0,
                eventJson = ev.toString(),
            )
        }.getOrNull()
    }
}
