package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

enum class AccessLevel { Full, Partial, Denied }

/** What the app may read of shared storage, from the permissions it holds. */
class AccessLevelStore private constructor(private val context: Context) {
    class Access(private val read: () -> AccessLevel) {
        val value: AccessLevel get() = read()
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private val legacyRead get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && granted(Manifest.permission.READ_EXTERNAL_STORAGE)

    val documents = Access {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || legacyRead) AccessLevel.Full
        else AccessLevel.Denied
    }

    val audio = Access {
        if (legacyRead || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && granted(Manifest.permission.READ_MEDIA_AUDIO)) AccessLevel.Full
        else AccessLevel.Denied
    }

    val media = Access {
        when {
            legacyRead -> AccessLevel.Full
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && granted(Manifest.permission.READ_MEDIA_IMAGES) &&
                granted(Manifest.permission.READ_MEDIA_VIDEO) -> AccessLevel.Full
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> AccessLevel.Partial
            else -> AccessLevel.Denied
        }
    }

    companion object {
        fun get(context: Context) = AccessLevelStore(context.applicationContext ?: context)
    }
}
