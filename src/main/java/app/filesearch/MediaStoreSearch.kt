package app.filesearch

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import app.di.DependencyGraph
import app.items.FileItem
import app.items.SearchItem
import app.items.FolderItem
import app.prefs.currentValue
import app.search.SearchHit
import app.search.SearchSource
import app.settings.SearchSettings
import app.util.AccessLevel
import app.util.AccessLevelStore
import app.util.MimeTypes
import app.util.exists
import app.util.isFile
import app.util.isFolder
import app.util.isHidden
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okio.Path.Companion.toPath

/**
 * MediaStore-backed [SearchSource] querying [MediaStore.Files] for documents and the
 * audio, image and video collections.
 */
object MediaStoreSearch : SearchSource {
  private const val VOLUME_NAME = "Files"

  /**
   * These arrays are built once when the object is first used and reused by every query.
   */
  private val imageMimeTypes = MimeTypes.imageTypes.values.toTypedArray()
  private val videoMimeTypes = MimeTypes.videoTypes.values.toTypedArray()
  private val audioMimeTypes = MimeTypes.audioTypes.values.toTypedArray()

  private val PROJECTION = arrayOf(
    MediaStore.Files.FileColumns.DATA,
    MediaStore.Files.FileColumns.DISPLAY_NAME,
    MediaStore.Files.FileColumns.SIZE,
    MediaStore.Files.FileColumns.DATE_MODIFIED,
    MediaStore.Files.FileColumns.MIME_TYPE,
    MediaStore.Files.FileColumns.TITLE,
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.RELATIVE_PATH,
    MediaStore.Files.FileColumns.DOCUMENT_ID
  )

  override fun search(context: Context, query: String): Flow<List<SearchHit>> = flow {
    val dependencyGraph = DependencyGraph.get(context)
    val isDocumentsEnabled = dependencyGraph.documentsEnabled.get()
    val isAudioEnabled = dependencyGraph.audioEnabled.get()
    val isMediaEnabled = dependencyGraph.mediaEnabled.get()
    val isSearchEnabled = dependencyGraph.searchEnabled.get()
    val hasEnabledBranch = isDocumentsEnabled || isAudioEnabled || isMediaEnabled
    // A blank query or fully disabled search still emits one empty list, so collectors always
    // receive a value.
    if (query.isBlank() || !isSearchEnabled || !hasEnabledBranch) {
      emit(emptyList())
      return@flow
    }
    val limit = SearchSettings.get(context).limit.currentValue().toInt()
    val accessLevels = AccessLevelStore.get(context)
    val hasDocumentsAccess =
      accessLevels.documents.value == AccessLevel.Full
    val hasAudioAccess =
      accessLevels.audio.value == AccessLevel.Full
    // Media counts as accessible at any level except Denied, while documents and audio require
    // Full.
    val hasMediaAccess =
      accessLevels.media.value != AccessLevel.Denied

    val combined = combinedResults(
      context,
      query,
      limit,
      hasDocumentsAccess && isDocumentsEnabled,
      hasMediaAccess && isMediaEnabled,
      hasAudioAccess && isAudioEnabled
    )
    // Media and audio may each return up to limit items, so the merged list can hold twice limit
    // before this dedupe and trim.
    val results = combined.distinctBy { it.id() }.take(limit)
    emit(results.map { SearchHit(it) })
  }

  /**
   * Queries the selected branches concurrently. When documents are queried their
   * results are returned alone; otherwise media and audio results are combined.
   */
  private suspend fun combinedResults(
    context: Context,
    query: String,
    limit: Int,
    documents: Boolean,
    media: Boolean,
    audio: Boolean
  ): List<SearchItem> = coroutineScope {
    // Media and audio are only started when documents are not queried, so the branches never run
    // together.
    val docResultFlow = if (documents) async { documentsFlow(context, query, limit).first() } else null
    val mediaResultFlow = if (docResultFlow == null && media) async { mediaFlow(context, query, limit).first() } else null
    val audioResultFlow = if (docResultFlow == null && audio) async { audioFlow(context, query, limit).first() } else null

    // Documents results are returned alone, and no other branch is running at that point.
    if (docResultFlow != null) return@coroutineScope docResultFlow.await()

    val mediaResults = mediaResultFlow?.await().orEmpty()
    val audioResults = audioResultFlow?.await().orEmpty()
    return@coroutineScope (mediaResults + audioResults)
  }

  /** Query files and folders from [MediaStore.Files] matching the query. */
  private fun documentsFlow(
    context: Context,
    query: String,
    limit: Int
  ): Flow<List<SearchItem>> = flow {
    // With no location and no MIME filter, this covers every external Files row that matches the
    // query.
    emit(
      queryMediaStore(context, query, limit).toList()
    )
  }

  /** Query audio files from MediaStore via [audioMimeTypes]. */
  private fun audioFlow(
    context: Context,
    query: String,
    limit: Int
  ): Flow<List<SearchItem>> = flow {
    val audio = queryUri(
      context,
      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
      query,
      limit,
      audioMimeTypes
    ).toList()
    emit(audio.take(limit))
  }

  /** Query image and video files from MediaStore via [imageMimeTypes] and [videoMimeTypes]. */
  private fun mediaFlow(
    context: Context,
    query: String,
    limit: Int
  ): Flow<List<SearchItem>> = flow {
    val buf = mutableListOf<SearchItem>()
    buf += queryUri(
      context,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      query,
      limit,
      imageMimeTypes
    ).toList()
    buf += queryUri(
      context,
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
      query,
      limit,
      videoMimeTypes
    ).toList()
    // Images and videos are each capped at limit, so up to twice limit items are deduped by id and
    // trimmed here.
    emit(buf.distinctBy { it.id() }.take(limit))
  }

  /**
   * Raw query against [MediaStore.Files] matching [query] by path or file name,
   * optionally scoped under [location] and constrained to [mimeTypes]. Returns at
   * most [limit] results.
   */
  private suspend fun queryMediaStore(
    context: Context,
    query: String,
    limit: Int,
    location: String = "",
    mimeTypes: Array<String>? = null
  ): Sequence<SearchItem> = withContext(Dispatchers.IO) {
    val selectionParts = mutableListOf<String>()
    val selectionArgs = mutableListOf<String>()

    if (!location.isBlank()) {
      // Prefix match on the full path, e.g. location "/sdcard/Download" binds "/sdcard/Download%".
      selectionParts += "${MediaStore.Files.FileColumns.DATA} LIKE ?"
      selectionArgs += "$location%"
    }

    // Add Path match
    selectionParts += "(${MediaStore.Files.FileColumns.DATA} LIKE ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?)"
    // The query is bound twice, once for each placeholder in the path-or-name condition; its own %
    // and _ characters still act as LIKE wildcards.
    selectionArgs += "%$query%"
    selectionArgs += "%$query%"

    // Arguments must follow placeholder order: location, the query twice, then any MIME types.
    mimesFilter(selectionParts, selectionArgs, mimeTypes)

    val uri = MediaStore.Files.getContentUri("external")
    runQuery(
      context,
      uri,
      selectionParts.joinToString(" AND "),
      selectionArgs.toTypedArray(),
      limit,
      ::rowToPathItem
    )
  }

  /**
   * Query [uri] (audio, images, video, etc.) using file-name matching and optional
   * MIME type filtering.
   */
  private suspend fun queryUri(
    context: Context,
    uri: Uri,
    query: String,
    limit: Int,
    mimeTypes: Array<String>?
  ): Sequence<SearchItem> = withContext(Dispatchers.IO) {
    val conditions = mutableListOf<String>()
    val args = mutableListOf<String>()

    // Unlike the Files query, this matches display name or title, not the path.
    conditions += "(${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? OR ${MediaStore.Files.FileColumns.TITLE} LIKE ?)"
    args += "%$query%"
    args += "%$query%"

    mimesFilter(conditions, args, mimeTypes)

    runQuery(
      context,
      uri,
      conditions.joinToString(" AND "),
      args.toTypedArray(),
      limit,
      ::rowToFile
    )
  }

  /**
   * Appends "mime_type IN (...)" to [selection] and appends each type to
   * [args] if [mimeTypes] is provided. No filter is added if [mimeTypes]
   * is null or empty.
   */
  private fun mimesFilter(
    selection: MutableList<String>,
    args: MutableList<String>,
    mimeTypes: Array<String>?
  ) {
    mimeTypes?.takeIf { it.isNotEmpty() }?.let {
      // Yields one placeholder per type, e.g. three types give "?, ?, ?".
      val placeholders = it.joinToString { "?" }
      selection.add("${MediaStore.Files.FileColumns.MIME_TYPE} IN ($placeholders)")
      args.addAll(it)
    }
  }

  /**
   * Execute a MediaStore query against [uri] with the given [selection] and
   * [selectionArgs], using [PROJECTION] as the column set, newest first. Reads
   * rows until [limit] results are collected, applying [transform] to each row.
   * Returns an empty sequence if the query returns no cursor or fails.
   */
  private fun runQuery(
    context: Context,
    uri: Uri,
    selection: String,
    selectionArgs: Array<String>,
    limit: Int,
    transform: (Cursor) -> SearchItem?
  ): Sequence<SearchItem> = try {
    val cursor = context.contentResolver.query(
      uri, PROJECTION, selection, selectionArgs,
      MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
    ) ?: return emptySequence()
    // The rows are collected into a list before `use` closes the cursor, so the returned sequence
    // never reads from a closed cursor.
    cursor.use {
      buildList {
        // Rows for which transform returns null do not count toward the limit, so more than limit
        // rows may be read to fill it.
        while (cursor.moveToNext() && size < limit) {
          transform(cursor)?.let { add(it) }
        }
      }.asSequence()
    }
  } catch (e: Exception) {
    Log.e("FileSearchProvider", "Error querying MediaStore at $uri: ${e.message}")
    emptySequence()
  }

  /**
   * Convert a MediaStore row into a folder item when the path is a directory
   * and not a file, otherwise into a file item via [rowToFile].
   */
  private fun rowToPathItem(data: Cursor): SearchItem? {
    val path = data.getString(data.getColumnIndexOrThrow(PROJECTION[0])) ?: return null
    val file = path.toPath()
    // Only a path that is a folder and not a file becomes a folder item; every other row goes to
    // rowToFile, which drops anything that is not an existing file.
    return if (file.isFolder() && !file.isFile())
      rowToFolder(data)
    else
      rowToFile(data)
  }

  /**
   * Map a MediaStore [data] row to a [FileItem]. Returns null if the path is
   * missing, does not exist, is hidden or is not a file, or if the name is blank.
   */
  private fun rowToFile(data: Cursor): FileItem? {
    val path = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: return null

    val file = path.toPath()
    if (!file.exists() || !file.isFile() || file.isHidden()) {
      return null
    }

    var displayName = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
    // A missing display name falls back to the last segment of the path.
    if (displayName == null) {
      displayName = file.name
    }
    if (displayName.isBlank()) return null

    val size = data.getLong(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
    // DATE_MODIFIED is in seconds and is turned into milliseconds here, e.g. 90 becomes 90000.
    val mtime = data.getLong(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000
    val mime = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
    val mediaStoreId = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))!!

    if (mime != null && !displayName.startsWith(".") && displayName.isNotEmpty()) {
      val ext = MimeTypes.extensionFor(mime)
      if (ext != null && !displayName.endsWith(".$ext", ignoreCase = true)) {
        displayName = "$displayName.$ext"
      }
    }

    return FileItem(
      mediaStoreId,
      path,
      displayName,
      size,
      mtime,
      mime
    )
  }

  /**
   * Maps a MediaStore [data] row to a [FolderItem]. Returns null if the path is
   * missing, does not exist, is hidden or is not a folder, or if the name is blank.
   */
  private fun rowToFolder(data: Cursor): FolderItem? {
    val path = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: return null

    val file = path.toPath()
    if (!file.exists() || !file.isFolder() || file.isHidden()) {
      return null
    }

    var displayName = data.getString(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
    if (displayName == null) {
      displayName = file.name
    }
    if (displayName.isBlank()) return null

    val size = data.getLong(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
    val mtime = data.getLong(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000

    return FolderItem(
      path,
      displayName,
      size,
      mtime
    )
  }
}
