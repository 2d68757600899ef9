package app.util

/** File extensions and their MIME types. */
object MimeTypes {
    val imageTypes = mapOf("jpg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp", "heic" to "image/heic")
    val videoTypes = mapOf("mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska")
    val audioTypes = mapOf("mp3" to "audio/mpeg", "ogg" to "audio/ogg", "m4a" to "audio/mp4", "wav" to "audio/x-wav", "flac" to "audio/flac")
    private val otherTypes = mapOf("pdf" to "application/pdf", "txt" to "text/plain", "zip" to "application/zip")

    fun extensionFor(mime: String): String? =
        (imageTypes + videoTypes + audioTypes + otherTypes).entries.firstOrNull { it.value == mime }?.key
}
