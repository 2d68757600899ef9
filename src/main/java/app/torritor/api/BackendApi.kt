/*
 * Sends HTTP requests to the backend through OkHttp, optionally with a bearer token from
 * TokenManager, and reports the outcome of each authenticated call to AccountState. Every public
 * entry point goes through executeOnIo, which runs on the IO dispatcher and turns any exception
 * into a null result. On a 401 it refreshes the session once and retries once. sendRequest decodes
 * bodies as UTF-8 text, while fetchBytes keeps the raw bytes. The blocking variants wrap the
 * suspend calls in runBlocking for callers that are not in a coroutine.
 */
package app.torritor.api

import android.content.Context
import android.util.Log
import app.torritor.api.ResponseOutcomes.Outcome
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.voice.TokenManager
import app.voice.VoicePrefs
import app.webhook.WebhookRequests

object BackendApi {

    /**
     * isNoSession checks only the outcome, so a 401 that was tagged TRANSPORT does not count as
     * no-session.
     */
    data class ApiResponse(val code: Int, val body: String, val outcome: Outcome) {
        val isSuccess get() = code in 200..299
        val isNoSession get() = outcome == Outcome.NO_SESSION
    }

    class RawResponse(val code: Int, val body: ByteArray, val outcome: Outcome) {
        val isSuccess get() = code in 200..299
    }

    @JvmStatic
    fun sendBlocking(context: Context, path: String): ApiResponse? = runBlocking {
        sendAuthenticated(context, path)
    }

    @JvmStatic
    fun sendBlockingTo(context: Context, path: String, body: String): ApiResponse? = runBlocking {
        sendAuthenticatedTo(context, path, body)
    }

    @JvmStatic
    fun outcomeOf(response: ApiResponse?): Outcome = ResponseOutcomes.normalize(response?.outcome)

    suspend fun sendAuthenticated(
        context: Context,
        path: String,
        timeoutMs: Long = 30_000,
    ): ApiResponse? = sendRequest(context, path, body = null, timeoutMs, authenticated = true)

    suspend fun sendAuthenticatedTo(
        context: Context,
        path: String,
        body: String,
        timeoutMs: Long = 30_000,
    ): ApiResponse? = sendRequest(context, path, body, timeoutMs, authenticated = true)

    suspend fun sendUnauthenticated(
        context: Context,
        path: String,
        body: String,
        timeoutMs: Long,
    ): ApiResponse? = sendRequest(context, path, body, timeoutMs, authenticated = false)

    /**
     * Sends no token and records no outcome in AccountState, because it uses the unauthenticated
     * branch.
     */
    suspend fun fetchBytes(
        context: Context,
        path: String,
        timeoutMs: Long = 30_000,
    ): RawResponse? = executeOnIo(context, path, body = null, timeoutMs, authenticated = false)?.let {
        RawResponse(it.code, it.body, it.outcome)
    }

    private suspend fun sendRequest(
        context: Context,
        path: String,
        body: String?,
        timeoutMs: Long,
        authenticated: Boolean,
    ): ApiResponse? = executeOnIo(context, path, body, timeoutMs, authenticated)?.let {
        ApiResponse(it.code, String(it.body, Charsets.UTF_8), it.outcome)
    }

    private suspend fun executeOnIo(
        context: Context,
        path: String,
        body: String?,
        timeoutMs: Long,
        authenticated: Boolean,
    ): HttpResult? = withContext(Dispatchers.IO) {
        runCatching {
            if (!authenticated) {
                val base = VoicePrefs.INSTANCE.getBackendUrl(context)
                    ?.trimEnd('/')
                    ?: "https://backend.example"
                return@runCatching executeHttp(base, path, body, token = null, timeoutMs)
            }

            val session = TokenManager.restoreSession(context)
            // With no usable auth, a definite no-session gets a synthetic 401 tagged NO_SESSION
            // without any network call. Any other case returns null, just as an exception would.
            val auth = session.auth ?: return@runCatching if (session.noSession) {
                HttpResult(401, ByteArray(0), Outcome.NO_SESSION)
            } else {
                null
            }

            val first = executeHttp(auth.backendUrl, path, body, auth.accessToken, timeoutMs)
            // Any status other than 401, including 5xx, is returned unchanged with outcome OK.
            if (first.code != 401) return@runCatching first

            // Refresh the session once, then retry exactly once.
            val refreshed = TokenManager.loadAuth(context, auth.accessToken)
            val retryAuth = refreshed.auth
            if (retryAuth == null) {
                // Keeps the first response's code and body but retags the outcome from the refresh
                // result.
                val still = if (refreshed.noSession) Outcome.NO_SESSION else Outcome.TRANSPORT
                return@runCatching HttpResult(first.code, first.body, still)
            }
            val second = executeHttp(retryAuth.backendUrl, path, body, retryAuth.accessToken, timeoutMs)
            // A second 401 after a successful refresh is treated as a lost session.
            if (second.code == 401) return@runCatching HttpResult(second.code, second.body, Outcome.NO_SESSION)
            second
        }.onFailure { e ->
            Log.w("BackendApi", "$path: ${e.javaClass.simpleName}")
        }.getOrNull().also { result ->
            if (authenticated) {
                // The result is recorded even when it is null, and the path decides whether
                // chat-specific normalization applies.
                AccountState.recordOutcome(
                    context,
                    ResponseOutcomes.normalizeForPath(result?.outcome, WebhookRequests.isChatPath(path)),
                )
            }
        }
    }

    private fun executeHttp(
        baseUrl: String,
        path: String,
        body: String?,
        token: String?,
        timeoutMs: Long,
    ): HttpResult {
        val builder = Request.Builder().url(baseUrl + path)
        if (token != null) builder.header("Authorization", "Bearer $token")
        if (body != null) builder.post(body.toRequestBody(JSON_MEDIA_TYPE))
        else builder.get()

        // newBuilder shares the base client's connection pool and settings, and only the timeouts
        // are overridden for this call.
        val client = TokenManager.client.newBuilder()
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .build()

        // use closes the response, and a missing body becomes an empty array. The outcome here is
        // always OK, so executeOnIo retags it when needed.
        client.newCall(builder.build()).execute().use { resp ->
            return HttpResult(resp.code, resp.body?.bytes() ?: ByteArray(0), Outcome.OK)
        }
    }

    class HttpResult(val code: Int, val body: ByteArray, val outcome: Outcome = Outcome.OK)

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
}
