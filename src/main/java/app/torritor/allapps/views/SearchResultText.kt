/*
 * A search-result row that shows one line of text and can be neither selected nor dragged; bind
 * copies the entry's text into the title and picks the row height from that text. onFinishInflate
 * must run before bind or getTitle, because it is what assigns titleView.
 */
package app.torritor.allapps.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.torritor.LauncherAccess
import app.torritor.font.FontHelper
import com.android.launcher3.R
import color.Colors
import searchmodel.SearchEntry
import searchview.SearchItem
import androidx.core.view.ViewCompat

class SearchResultText(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs), SearchItem {
    override val isSelectable = false
    override val isDraggable = false

    private val launcher = LauncherAccess.launcherFrom(context)
    private lateinit var titleView: TextView

    override fun getTitle(): CharSequence = titleView.text

    override fun bind(entry: SearchEntry, query: List<Pair<String, Boolean>>) {
        titleView.text = entry.content?.text
        // Text equal to "space" or "space_mini" gives a spacer row of the matching height; any
        // other text, including an entry with no content, gets the normal result height.
        val height = when (titleView.text) {
            "space" -> this.resources.getDimensionPixelSize(R.dimen.space_layout_height)
            "space_mini" -> this.resources.getDimensionPixelSize(R.dimen.space_layout_mini_height)
            else -> this.resources.getDimensionPixelSize(R.dimen.search_result_text_height)
        }
        // Fresh layout params are set on every bind, so a reused view always takes the height
        // chosen for its current entry.
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        onFocusChangeListener = launcher.focusHandler
        // titleView is lateinit, so reading it in bind or getTitle before this line throws
        // UninitializedPropertyAccessException.
        titleView = ViewCompat.requireViewById(this, R.id.title)
        titleView.setTextColor(Colors.TITLE.resolve(context))
        FontHelper.provider.get(context).applyFont(titleView, R.id.font_heading)
    }
}
