package scheme

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.android.launcher3.R
import com.android.launcher3.util.Themes
import rg.Palette
import wa.ColorKeys

/** The palette and variant key that colour tokens resolve against. */
class ColorContext(val palette: Palette, val variant: Int) {
    companion object {
        /** Palette from the seed colour resource; variant from night mode and the workspace text attr. */
        @JvmStatic
        fun of(context: Context): ColorContext {
            val palette = Palette.fromSeed(ContextCompat.getColor(context, R.color.palette_seed))
            var variant = 0
            if (Themes.getAttrBoolean(context, R.attr.isWorkspaceDarkText)) variant = variant or ColorKeys.DARK_TEXT
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (night == Configuration.UI_MODE_NIGHT_YES) variant = variant or ColorKeys.DARK_THEME
            return ColorContext(palette, variant)
        }
    }
}
