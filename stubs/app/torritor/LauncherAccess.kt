// Stand-in for the launcher core's access point (Launcher3's Launcher.getLauncher and its focus
// handler; outside code, not served): the focus handler marks the focused view as activated.
package app.torritor

import android.content.Context
import android.view.View

class LauncherAccess private constructor() {
    val focusHandler = View.OnFocusChangeListener { v, hasFocus -> v.isActivated = hasFocus }

    companion object {
        private val instance = LauncherAccess()

        @JvmStatic
        fun launcherFrom(context: Context): LauncherAccess = instance
    }
}
