// Stand-in for the launcher core's font manager (outside code, not served): maps a font key to a
// system typeface and sets it on the text view.
package app.torritor.font

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import com.android.launcher3.R

class FontHelper private constructor() {
    fun applyFont(view: TextView, fontKey: Int) {
        view.typeface = if (fontKey == R.id.font_heading) {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        } else {
            Typeface.DEFAULT
        }
    }

    class Provider {
        private val helper = FontHelper()
        fun get(context: Context): FontHelper = helper
    }

    companion object {
        @JvmField
        val provider = Provider()
    }
}
