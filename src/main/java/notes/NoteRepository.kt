/*
 * Wraps the notes webhook in blocking calls that turn every outcome into a plain value. fetchNotes
 * reads /webhook/notes and hands the body to parseNotes. createNote and improveNote build a body
 * with WebhookRequests, send it, and map a null response, a missing session, a failed status or
 * missing fields into a result object carrying a user-facing message. extractError supplies that
 * message from the response's error field.
 */
package notes

import android.content.Context
import app.torritor.api.AccountState
import app.torritor.api.BackendApi
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import app.webhook.WebhookRequests

/** Работа с заметками через webhook: загрузка списка, создание и улучшение заметки. */
object NoteRepository {

    /** Загрузить все заметки с бэкенда. Сеть → из фонового потока. */
    fun fetchNotes(context: Context): List<Note> = runCatching {
        // runBlocking holds the calling thread until the response arrives; any exception is caught
        // by the outer runCatching and yields an empty list.
        val response = runBlocking { BackendApi.sendAuthenticated(context, "/webhook/notes") }
        if (response?.isSuccess == true) parseNotes(response.body) else emptyList()
    }.getOrElse { emptyList() }

    /** Создать заметку по запросу. Пустой запрос не шлём. Сеть → из фона. */
    fun createNote(context: Context, prompt: String): CreateNoteResult {
        // A null body from buildTextBody stops here with the empty-note message, before any
        // network call.
        val body = WebhookRequests.buildTextBody(prompt.trim())
            ?: return CreateNoteResult(false, "", "Пустая заметка")
        val response = runBlocking { BackendApi.sendAuthenticatedTo(context, "/webhook/notes", body) }
            ?: return CreateNoteResult(false, "", "Нет связи с сервером")
        // The session check comes before the status checks, so an expired session shows the
        // account message instead of a generic error.
        if (response.isNoSession) return CreateNoteResult(false, "", AccountState.sessionMessage(context))
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        // Both conditions must hold: a successful status whose body has no id still counts as not
        // saved and goes to extractError.
        val saved = response.isSuccess && WebhookRequests.extractId(response.body) != null
        // json is null when the body is not a JSON object, which leaves the title empty.
        val title = json?.optString("title", "").orEmpty()
        return CreateNoteResult(saved, title, if (saved) "" else extractError(response.body, "Не удалось создать заметку"))
    }

    /** Улучшить текст заметки на сервере. Возвращает улучшенный текст
     * либо [original] + ошибку. Сеть → из фонового потока. */
    fun improveNote(context: Context, noteId: String, original: String): ImproveNoteResult {
        // Every failure path returns the original text unchanged, so the caller can keep showing
        // it.
        val body = WebhookRequests.buildContentUpdate(noteId, original)
            ?: return ImproveNoteResult(false, original, "Пустая заметка")
        val response = runBlocking { BackendApi.sendAuthenticatedTo(context, "/webhook/notes/improve", body) }
            ?: return ImproveNoteResult(false, original, "Нет связи с сервером")
        if (response.isNoSession) return ImproveNoteResult(false, original, AccountState.sessionMessage(context))
        if (!response.isSuccess) return ImproveNoteResult(false, original, extractError(response.body, "Не удалось"))
        val improved = WebhookRequests.extractContent(response.body)
            ?: return ImproveNoteResult(false, original, extractError(response.body, "Не удалось"))
        return ImproveNoteResult(true, improved, "")
    }

    /** Достаём сообщение об ошибке из поля error ответа, иначе [fallback]. */
    fun extractError(body: String, fallback: String): String =
        runCatching { JSONObject(body).optString("error", "") }.getOrDefault("").ifBlank { fallback }

    /**
     * Array entries that are not objects are skipped, and missing fields become empty strings;
     * [{"id":"a"}, 5] gives one Note with id "a" and every other field empty.
     */
    fun parseNotes(json: String): List<Note> {
        // A body that is not a JSON array yields an empty list instead of throwing.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val note = array.optJSONObject(i) ?: continue
                add(
                    Note(
                        id = note.optString("id", ""),
                        title = note.optString("title", ""),
                        content = note.optString("content", ""),
                        updatedAt = note.optString("updatedAt", ""),
                    ),
                )
            }
        }
    }
}
