package app.di

import android.content.Context
import app.prefs.Setting

/** The app's shared launcher settings, one instance per application. */
class DependencyGraph private constructor(val app: Context) {
    private val prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    val searchEnabled = Setting(prefs, "search_files", true)
    val documentsEnabled = Setting(prefs, "search_documents", false)
    val mediaEnabled = Setting(prefs, "search_media", true)
    val audioEnabled = Setting(prefs, "search_audio", true)
    val scrimOpacity = Setting(prefs, "scrim_opacity", 0.5f)

    companion object {
        @Volatile
        private var instance: DependencyGraph? = null

        fun getInstance(context: Context): DependencyGraph {
            val app = context.applicationContext ?: context
            instance?.let { if (it.app === app) return it }
            return synchronized(this) {
                instance?.takeIf { it.app === app } ?: DependencyGraph(app).also { instance = it }
            }
        }

        fun get(context: Context): DependencyGraph = getInstance(context)
    }
}
