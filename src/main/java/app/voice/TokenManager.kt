/*
 * Keeps the signed-in session's tokens available and renews the access token when a caller reports
 * it as stale. loadAuth runs under a mutex: it reads the stored tokens from VoicePrefs and returns
 * them as they are if the stored token already differs from the stale one. Otherwise it calls
 * requestRefresh, saves the new pair with the expiry from parseJwtExpiry, and returns that pair.
 * refreshRejectedAt is shared between calls: a 4xx answer to a refresh sets it, and further
 * refresh attempts are then blocked for 30 seconds. restoreSession and loadAuth both switch to the
 * IO dispatcher.
 */
package app.voice

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Parses JWT expiry (ms epoch) and refreshes access tokens via the backend /webhook/auth/refresh.
 */
object TokenManager {

    /**
     * Tokens plus the backend base URL, which is stored without a trailing slash so paths can be
     * appended after a "/".
     */
    data class Auth(
        val accessToken: String,
        val refreshToken: String,
        val backendUrl: String,
    )

    /**
     * auth is null when no usable tokens are available. noSession separates a lost session (true:
     * not signed in, or the refresh was rejected) from a transient failure (false), after which a
     * later call may succeed.
     */
    data class AuthResult(
        val auth: Auth?,
        val noSession: Boolean,
    )

    /**
     * tokens is the new (access, refresh) pair, or null on any failure. noSession is true only
     * when the backend answered the refresh with a 4xx status.
     */
    class RefreshResult(
        val tokens: Pair<String, String>?,
        val noSession: Boolean,
    )

    /**
     * Wall-clock ms of the last 4xx refresh answer, or 0 when there is none. While it is 0, the 30
     * s window check in loadAuth never blocks.
     */
    @Volatile private var refreshRejectedAt = 0L

    // Shared HTTP client, built on first use.
    val client: OkHttpClient by lazy { createHttpClient() }

    /**
     * Serializes loadAuth, so concurrent callers holding the same stale token trigger one refresh.
     * Later callers find the new stored token and take the early return.
     */
    private val mutex = Mutex()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Reads the stored tokens with no refresh or network call. The !! relies on isSignedIn being
     * true only when all three values are stored.
     */
    suspend fun restoreSession(context: Context): AuthResult = withContext(Dispatchers.IO) {
        if (!VoicePrefs.INSTANCE.isSignedIn(context)) {
            AuthResult(null, noSession = true)
        } else {
            AuthResult(
                Auth(
                    VoicePrefs.INSTANCE.getAccessToken(context)!!,
                    VoicePrefs.INSTANCE.getRefreshToken(context)!!,
                    VoicePrefs.INSTANCE.getBackendUrl(context)!!.trimEnd('/'),
                ),
                noSession = false,
            )
        }
    }

    /**
     * staleAccessToken is the token a caller found rejected (null if none). Any exception inside,
     * including a missing stored value, gives auth null with noSession false, so it is treated as
     * transient.
     */
    suspend fun loadAuth(context: Context, staleAccessToken: String?): AuthResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                if (!VoicePrefs.INSTANCE.isSignedIn(context)) {
                    return@runCatching AuthResult(null, noSession = true)
                }
                val backendUrl = VoicePrefs.INSTANCE.getBackendUrl(context)!!.trimEnd('/')
                val access = VoicePrefs.INSTANCE.getAccessToken(context)!!
                val refresh = VoicePrefs.INSTANCE.getRefreshToken(context)!!

                // The stored access token is newer than the rejected one: use it as is.
                if (access != staleAccessToken) {
                    refreshRejectedAt = 0L
                    return@runCatching AuthResult(Auth(access, refresh, backendUrl), noSession = false)
                }

                // The backend rejected the refresh token less than 30 s ago: don't ask again yet.
                if (System.currentTimeMillis() - refreshRejectedAt < 30_000) {
                    return@runCatching AuthResult(null, noSession = true)
                }

                // Try refresh; trust backend 4xx on refresh token — drop session.
                val refreshResult = requestRefresh(backendUrl, refresh)
                val tokens = refreshResult.tokens

                if (tokens == null) {
                    // Only a 4xx answer starts the 30 s cooldown. Network errors, 5xx answers and
                    // bad bodies leave it unchanged, so the next call retries at once.
                    if (refreshResult.noSession) {
                        refreshRejectedAt = System.currentTimeMillis()
                    }
                    return@runCatching AuthResult(null, refreshResult.noSession)
                }

                val (newAccess, newRefresh) = tokens
                refreshRejectedAt = 0L
                // The expiry is saved as ms epoch, or as null when the new token's payload has no
                // readable exp.
                VoicePrefs.INSTANCE.saveTokens(
                    context,
                    newAccess,
                    newRefresh,
                    backendUrl,
                    parseJwtExpiry(newAccess),
                )
                AuthResult(Auth(newAccess, newRefresh, backendUrl), noSession = false)
            }.getOrDefault(AuthResult(null, noSession = false))
        }
    }

    /**
     * Posts an empty body with the refresh token as the bearer. Any exception (network, timeout,
     * malformed JSON) is logged and mapped to noSession false.
     */
    private fun requestRefresh(backendUrl: String, refreshToken: String): RefreshResult {
        return runCatching {
            val request = Request.Builder()
                .url("$backendUrl/webhook/auth/refresh")
                .header("Authorization", "Bearer $refreshToken")
                .post(ByteArray(0).toRequestBody(null, 0, 0))
                .build()

            // The derived client keeps the shared client's settings but caps the whole call at 15
            // s.
            client.newBuilder()
                .callTimeout(15_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request).execute()
                .use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w("VoiceBackend", "refresh: HTTP ${resp.code}")
                        // For example, 401 gives noSession true, while 503 gives false.
                        val client4xx = resp.code in 400..499
                        return@use RefreshResult(null, noSession = client4xx)
                    }
                    val text = resp.body?.string()
                    if (text == null || text.isBlank()) {
                        return@use RefreshResult(null, noSession = false)
                    }
                    val json = JSONObject(text)
                    val newAccess = json.optString("access-token").takeIf { it.isNotBlank() }
                    val newRef = json.optString("refresh-token").takeIf { it.isNotBlank() }
                    // optString returns an empty string for a missing key, so both tokens must be
                    // present and non-blank. A reply with only one of them counts as a transient
                    // failure, not a lost session.
                    val pair = if (newAccess != null && newRef != null) newAccess to newRef else null
                    RefreshResult(pair, noSession = false)
                }
        }.onFailure { t ->
            Log.w("VoiceBackend", "refresh: exception ${t.message}")
        }.getOrDefault(RefreshResult(null, noSession = false))
    }

    private fun createHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()

    /**
     * Returns the JWT's exp claim converted from seconds to ms, for example 1700000000 becomes
     * 1700000000000. Returns null when the token has fewer than two dot-separated parts, the
     * payload is not valid base64 or JSON, or exp is missing (default -1).
     */
    private fun parseJwtExpiry(jwt: String): Long? {
        return runCatching {
            val parts = jwt.split(".")
            if (parts.size < 2) return@runCatching null
            // Converts base64url to standard base64 and restores the padding. A 22-char payload
            // gets (4 - 22 % 4) % 4 = 2 "=" signs; a 24-char payload gets none.
            val payload = parts[1]
                .replace('-', '+')
                .replace('_', '/')
                .let { s ->
                    val pad = (4 - s.length % 4) % 4
                    if (pad > 0) s + "=".repeat(pad) else s
                }
            val json = String(Base64.decode(payload, Base64.DEFAULT))
            val exp = JSONObject(json).optLong("exp", -1L)
            if (exp < 0) null else exp * 1000L
        }.getOrNull()
    }
}
