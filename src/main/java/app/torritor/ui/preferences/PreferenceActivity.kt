package app.torritor.ui.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import activity.BaseActivity
import com.android.launcher3.R
import preferences.PreferenceSource
import route.Route
import route.SmartspaceScreen
import similarity.TimeFormat

/** Shows the preferences screen named by the intent's route. */
class PreferenceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.getStringExtra(EXTRA_ROUTE)) {
            SmartspaceScreen.path -> showSmartspace()
            else -> finish()
        }
    }

    private fun showSmartspace() {
        setTitle(R.string.smartspace_preferences_title)
        val source = PreferenceSource(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun check(id: Int, text: Int, pref: preferences.Preference<Boolean>) = root.addView(CheckBox(this).apply {
            this.id = id
            setText(text)
            isChecked = pref.current()
            setOnCheckedChangeListener { _, checked -> pref.set(checked) }
        })
        check(R.id.smartspace_show_date, R.string.smartspace_show_date, source.showDatePreference())
        check(R.id.smartspace_show_time, R.string.smartspace_show_time, source.showTimePreference())
        root.addView(TextView(this).apply { setText(R.string.smartspace_time_format) })
        val formats = RadioGroup(this).apply { id = R.id.smartspace_time_format }
        val labels = intArrayOf(R.string.smartspace_time_format_system, R.string.smartspace_time_format_12, R.string.smartspace_time_format_24)
        val current = source.timeFormatPreference().current()
        TimeFormat.entries.forEachIndexed { i, format ->
            formats.addView(RadioButton(this).apply {
                id = FORMAT_IDS[i]
                setText(labels[i])
            })
            if (format == current) formats.check(FORMAT_IDS[i])
        }
        formats.setOnCheckedChangeListener { _, checkedId ->
            val i = FORMAT_IDS.indexOf(checkedId)
            if (i >= 0) source.timeFormatPreference().set(TimeFormat.entries[i])
        }
        root.addView(formats)
        setContentView(root)
    }

    companion object {
        const val EXTRA_ROUTE = "route"
        private val FORMAT_IDS = intArrayOf(R.id.smartspace_time_format_system, R.id.smartspace_time_format_12, R.id.smartspace_time_format_24)

        fun createIntent(context: Context, route: Route): Intent =
            Intent(context, PreferenceActivity::class.java).putExtra(EXTRA_ROUTE, route.path)
    }
}
