package suggest

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.concurrent.TimeUnit

/** Search suggestions for [query], as a web engine's OpenSearch endpoint gave them. */
data class Suggestions(val query: String, val items: List<String>) {
    companion object {
        /** When set (scheme://host[:port]), suggestion requests go there instead of the engine's host. */
        @JvmStatic
        @Volatile
        var endpointOverride: String? = null

        private val client = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()

        /** GETs [url] and reads the `["query", ["s1", "s2", ...]]` answer; any failure gives no items. */
        @JvmStatic
        fun fetch(url: String, query: String): Suggestions {
            val target = endpointOverride?.let { base ->
                val afterHost = url.indexOf('/', url.indexOf("://") + 3)
                base.trimEnd('/') + (if (afterHost < 0) "/" else url.substring(afterHost))
            } ?: url
            return try {
                client.newCall(Request.Builder().url(target).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return Suggestions(query, emptyList())
                    val list = JSONArray(resp.body!!.string()).getJSONArray(1)
                    Suggestions(query, List(list.length()) { list.getString(it) })
                }
            } catch (e: Exception) {
                Suggestions(query, emptyList())
            }
        }
    }
}
