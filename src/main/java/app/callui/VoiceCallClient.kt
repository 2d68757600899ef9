package app.callui

import android.content.Context
import android.util.Log
import app.torritor.api.BackendApi
import app.torritor.trip.TripStore
import kotlinx.coroutines.runBlocking
import app.memory.ProfilePrompt
import app.memory2.SchemaMigrator
import app.memory2.SqliteDatabase
import app.webhook.WebhookRequests

/**
 * Клиент, который просит webhook создать голосовой звонок
 * и возвращает данные для подключения.
 */
object VoiceCallClient {

    /**
     * Собираем конверт из базы памяти и сводки расписания.
     * null → конверт пустой или не собрался.
     */
    fun buildEnvelope(context: Context): String? {
        return runCatching {
            val started = System.currentTimeMillis()
            val db = SqliteDatabase.open(context)
            try {
                // Migration runs before the profile is read so the schema matches; the finally
                // block closes the database even when building throws.
                SchemaMigrator.migrate(db)
                val envelope = ProfilePrompt.buildProfile(db, buildSummary(context), System.currentTimeMillis())
                val result = envelope.takeIf { it.isNotBlank() }
                Log.i("VoiceCallClient", "envelope: ${result?.length ?: 0} знаков за ${System.currentTimeMillis() - started} мс")
                result
            } finally {
                db.close()
            }
        }.getOrNull()
    }

    /** Названия событий и задач расписания через пробел; пустая строка, если расписания нет. */
    fun buildSummary(context: Context): String = runCatching {
        // No stored schedule gives an empty string.
        val state = TripStore.loadState(context) ?: return@runCatching ""
        val items = mutableListOf<String>()
        items += state.events.map { it.title }
        items += state.tasks.map { it.title }
        items.joinToString(" ")
    }.getOrDefault("")

    /**
     * Синхронно дёргает webhook. Вызов должен идти из фонового потока.
     */
    fun createCall(context: Context): ConnectionInfo? {
        // A failed envelope is passed on as null; the call is still requested.
        val origin = WebhookRequests.buildLauncherOrigin(buildEnvelope(context))
        // A thrown error is treated like no response.
        val response = runCatching {
            runBlocking { BackendApi.sendAuthenticatedTo(context, WebhookRequests.voiceCallStartPath(), origin) }
        }.getOrNull() ?: return null
        if (!response.isSuccess) return null
        // A body that does not parse as a room gives null, the same as a failed status.
        val parsed = WebhookRequests.parseVoiceRoom(response.body) ?: return null
        return ConnectionInfo(parsed.callId, parsed.token, parsed.wsUrl)
    }
}
