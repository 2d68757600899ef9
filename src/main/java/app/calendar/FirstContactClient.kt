/*
 * Sends a conversation's turns to the first-contact webhook without authentication and turns the
 * reply into a FirstContactResult. The payload comes from WebhookRequests, and runBlocking holds
 * the calling thread until BackendApi answers. Each failure path returns ok=false with a message
 * instead of throwing.
 */
package app.calendar

import android.content.Context
import app.torritor.api.BackendApi
import app.webhook.WebhookRequests
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object FirstContactClient {

    fun sendFirstContact(
        context: Context,
        turnsJson: String,
        finish: Boolean,
    ): FirstContactResult {
        val body = WebhookRequests.buildMessagesPayload(turnsJson, finish)
        // A null result from sendUnauthenticated is treated as no connection at all.
        val result = runBlocking {
            BackendApi.sendUnauthenticated(context, "/webhook/first-contact", body, 180_000L)
        } ?: return FirstContactResult(
            ok = false,
            text = "",
            error = "Нет связи с сервером",
        )
        // Non-JSON bodies or a missing field yield "", so the fixed fallback messages below apply.
        val errorField = runCatching { JSONObject(result.body).optString("error", "") }.getOrDefault("")
        if (!result.isSuccess) {
            return FirstContactResult(false, "", errorField.ifBlank { "Не удалось" })
        }
        val text = WebhookRequests.extractText(result.body)
        // Success needs both a successful response and non-blank extracted text.
        return if (!text.isNullOrBlank()) {
            FirstContactResult(true, text, "")
        } else {
            FirstContactResult(false, "", errorField.ifBlank { "Пустой ответ" })
        }
    }
}
