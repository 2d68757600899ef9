/*
 * Shows a full-screen glance over the lock screen with the clock, date, cached weather, today's
 * calendar items and unread important messages, and dismisses the keyguard on an upward fling or a
 * tap on the unlock hint. onCreate builds the views and starts a first load. onResume, onNewIntent
 * and an inbox-changed broadcast call reloadData again, which reads the local caches on a worker
 * thread and hands the results to render on the UI thread. Important rows can be tapped to open
 * their source or swiped away; a swipe updates the count in place and writes read state on a
 * background thread. finishActivity and requestFinish both stamp lastDismissedAt when the screen
 * closes.
 */
package app.torritor.lockscreen

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.torritor.api.AccountState
import app.torritor.messages.InboxWidgetProvider
import app.torritor.notifications.VeldetraNotificationListener
import app.torritor.trip.TripSheetActivity
import app.torritor.trip.TripState
import app.torritor.trip.TripStore
import app.torritor.voicecall.VoiceCallActivity
import app.callui.CallButton
import com.android.launcher3.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import app.marks.Mark
import app.marks.MarkStore
import neuro.NeuroView
import app.notif.NotifStore
import app.sms.SmsCache
import app.sms.SmsPrefs
import app.sms.SmsVerdict
import app.glance.notify.CurrentWeather
import app.glance.notify.ForecastFormatter
import app.glance.notify.WeatherFetcher

/**
 * Экран-«витрина дня» поверх системной касалки: часы, погода, календарь и важные сообщения.
 *
 * Это отдельное полноэкранное Activity (setShowWhenLocked). Данные — из локальных кэшей:
 * WeatherFetcher, TripStore, NotifStore, SmsCache. Свайп вверх снимает касалку
 * (requestDismissKeyguard) и закрывает экран.
 */
class LockGlanceActivity : Activity() {

    /**
     * Clock, date, day boundaries and row times all use the device's zone.
     */
    private val tz: TimeZone = TimeZone.getDefault()
    /**
     * Captured once at creation, so every formatter here uses the same locale until the activity
     * is recreated.
     */
    private val locale: Locale = Locale.getDefault()

    // Палитра текста.
    private val textPrimaryColor = 0xFFF1F4FF.toInt()
    private val textSecondaryColor = 0xFFAAB0C8.toInt()
    private val textMutedColor = 0xFF6F7594.toInt()

    /**
     * The view fields below are bound in onCreate before the first updateClockAndDate or
     * reloadData call, which read them.
     */
    private lateinit var clockView: TextView
    private lateinit var dateView: TextView
    private lateinit var weatherView: TextView
    private lateinit var calMore: TextView
    private lateinit var calRows: LinearLayout
    private lateinit var dayFramingView: TextView
    private lateinit var impCount: TextView
    /** Important items not yet swiped away, shown or not. */
    private var impLeft = 0
    private lateinit var impRows: LinearLayout
    /**
     * Non-null only between onResume and onPause, so at most one minute-tick receiver is
     * registered at a time.
     */
    private var timeTickReceiver: BroadcastReceiver? = null
    /**
     * Fed every touch from dispatchTouchEvent, so an upward fling is seen even when it starts on a
     * row that handles its own touches.
     */
    private lateinit var gestures: GestureDetector

    /**
     * Order matters here: the lock-screen flag is set before the content, the root must exist
     * before the glow is inserted under it, and the views are bound before the first clock update
     * and data load use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Поверх касалки:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        setContentView(R.layout.activity_lock_glance)

        // Окно на весь экран (edge-to-edge), бары прозрачные; системные бары скрыты и
        // появляются временно по свайпу.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        bars.hide(WindowInsetsCompat.Type.systemBars())
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.isAppearanceLightStatusBars = false
        bars.isAppearanceLightNavigationBars = false

        // Дочерние вьюхи корня не получают фокус.
        findViewById<ViewGroup>(R.id.lock_root)?.descendantFocusability =
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Inserted at index 0 so the glow draws behind all of the layout's own children; if
        // lock_root is missing, the view is created but never attached.
        neuro = NeuroView(this)
        findViewById<ViewGroup>(R.id.lock_root)?.addView(
            neuro,
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        clockView = findViewById(R.id.lock_clock)
        dateView = findViewById(R.id.lock_date)
        weatherView = findViewById(R.id.lock_weather)
        calMore = findViewById(R.id.lock_cal_more)
        calRows = findViewById(R.id.lock_cal_rows)
        dayFramingView = findViewById(R.id.lock_day_framing)
        impCount = findViewById(R.id.lock_imp_count)
        impRows = findViewById(R.id.lock_imp_rows)
        gestures = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                    // Свайп вверх, начатый в верхней половине экрана или у самого нижнего края.
                    e1 ?: return false
                    val dy = e1.y - e2.y
                    val dx = Math.abs(e1.x - e2.x)
                    val screenH = resources.displayMetrics.heightPixels
                    // Rejects flings that start in the band from 50% to 85% of the screen height.
                    // For example, with a height of 2000 px, starts between 1000 and 1700 px are
                    // ignored.
                    if (e1.y >= screenH * 0.5f && e1.y <= screenH * 0.85f) return false
                    // The fling needs all three: an upward travel over 56 dp, a vertical speed
                    // over 650 px/s, and more vertical than horizontal travel.
                    if (dy > dp(56) && Math.abs(vy) > 650f && dx < dy) {
                        dismissKeyguardThenFinish()
                        return true
                    }
                    return false
                }
            },
        )
        findViewById<TextView>(R.id.lock_unlock_hint).setOnClickListener { dismissKeyguardThenFinish() }

        // Плавающая кнопка звонка.
        addFloatingButton()

        updateClockAndDate()
        reloadData()

        // Registered non-exported, so other apps cannot deliver this action to it; it is kept in a
        // field so onDestroy can unregister it.
        val inboxReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == "app.torritor.action.INBOX_CHANGED") {
                    reloadData()
                }
            }
        }
        ContextCompat.registerReceiver(
            this,
            inboxReceiver,
            IntentFilter("app.torritor.action.INBOX_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        this.inboxReceiver = inboxReceiver

        // Published last, after setup, so requestFinish only ever sees a fully built screen.
        instance = this
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Экран уже открыт — подхватим актуальное время/данные.
        updateClockAndDate()
        reloadData()
    }

    /**
     * Pairs with onPause: the tick receiver is registered on every resume and dropped on every
     * pause, so the clock refreshes only while the screen is in front.
     */
    override fun onResume() {
        super.onResume()
        updateClockAndDate()
        // Лёгкий тикер, пока экран виден, — обновляет часы каждую минуту.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) { updateClockAndDate() }
        }
        registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
        timeTickReceiver = receiver
        // Свежие данные при каждом появлении экрана.
        reloadData()
    }

    override fun onPause() {
        super.onPause()
        // A failed unregister is swallowed so that pausing itself never throws.
        timeTickReceiver?.let { try { unregisterReceiver(it) } catch (e: Throwable) {} }
        timeTickReceiver = null
    }

    override fun onBackPressed() {
        finishActivity()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector's result is ignored and any exception it throws is caught, so child views
        // still receive every event through the super call.
        runCatching { gestures.onTouchEvent(ev) }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it still points at this object, so destroying an older screen does not
        // drop a newer one.
        if (instance === this) instance = null
        inboxReceiver?.let { try { unregisterReceiver(it) } catch (e: Throwable) {} }
        inboxReceiver = null
    }

    /** Обновляет часы и дату (с заглавной буквы). */
    private fun updateClockAndDate() {
        val now = Date()
        clockView.text = SimpleDateFormat("HH:mm", locale).apply { timeZone = tz }.format(now)
        val dateFmt = SimpleDateFormat("EEEE, d MMMM", locale).apply { timeZone = tz }
        // Uppercases only the first character, because some locales produce weekday names in
        // lowercase.
        dateView.text = dateFmt.format(now).replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
    }

    // ── Свечение ("нейроглоу") ──────────────────────────────────────────────────────────────────
    // См. [NeuroView]. Вью — первый ребёнок корня, под остальным контентом.
    private lateinit var neuro: NeuroView

    /** Двигает свечение в центр часов. */
    private fun postNeuroPosition() {
        val root = findViewById<ViewGroup>(R.id.lock_root) ?: return
        root.post { positionNeuroAtClock(root) }
    }

    /**
     * Does nothing before the clock has been laid out (width 0); otherwise it converts the clock's
     * bounds into root coordinates and centres the glow there.
     */
    private fun positionNeuroAtClock(root: ViewGroup) {
        val clock = clockView
        if (clock.width == 0) return
        val rect = android.graphics.Rect(0, 0, clock.width, clock.height)
        root.offsetDescendantRectToMyCoords(clock, rect)
        neuro.setCenter(rect.exactCenterX(), rect.exactCenterY())
    }

    // ── Плавающая кнопка звонка ─────────────────────────────────────────────────────────────────
    private fun addFloatingButton() {
        val root = findViewById<ViewGroup>(R.id.lock_root) ?: return
        val size = dp(64)
        // The screen's liveness check is passed along with the call action.
        val btn = CallButton.createCallButton(this, { !isFinishing }) { startVoiceCall() }
        val lp = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
            bottomMargin = dp(20)
            rightMargin = dp(18)
        }
        root.addView(btn, lp)
    }

    private fun startVoiceCall() {
        val call = Intent(this, VoiceCallActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = android.net.Uri.parse("veldetra://call")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivityAfterUnlock(call)
    }

    /**
     * When the device is not locked, the activity starts at once and the screen closes. When it is
     * locked, both happen only after a successful dismiss; on cancel the screen stays open.
     */
    private fun startActivityAfterUnlock(intent: Intent) {
        val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        if (km == null || !km.isKeyguardLocked) {
            try { startActivity(intent) } catch (e: Throwable) {}
            finishActivity()
        } else {
            km.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        try { startActivity(intent) } catch (e: Throwable) {}
                        finishActivity()
                    }
                },
            )
        }
    }

    // ── Загрузка данных (из локальных кэшей) ────────────────────────────────────────────────────

    private fun reloadData() {
        // Each call starts its own thread; the cache reads are each wrapped so that a failing
        // source yields null instead of killing the load, and the last thread to finish decides
        // what is shown.
        val appContext = applicationContext
        Thread {
            val trip = runCatching { TripStore.loadState(appContext) }.getOrNull()
            val weather = runCatching { WeatherFetcher.loadCachedWeather(appContext) }.getOrNull()
            val cal = buildCalData(trip)
            val important = loadImportantItems(appContext)
            runOnUiThread { render(weather, cal, trip, important) }
        }.start()
    }

    private fun render(weather: CurrentWeather?, cal: CalData, trip: TripState?, important: List<ImpItem>) {
        // Loads can finish after the screen starts closing, so late results are dropped.
        if (isFinishing) return
        if (weather != null) {
            val icon = weatherIcon(weather.condition)
            val summary = weather.describe()
            weatherView.text = if (icon.isNotEmpty()) "$icon  $summary" else summary
            weatherView.visibility = View.VISIBLE
        } else {
            weatherView.visibility = View.GONE
        }

        // Календарь: до двух задач, остальное — события (минимум одно), по времени.
        calRows.removeAllViews()
        val tasks = cal.today.filter { !it.event }
        val events = cal.today.filter { it.event }
        // Up to two tasks, then events fill the rest of three slots with at least one. For
        // example, with 3 tasks and 5 events this shows 2 tasks and 1 event; with 0 tasks it shows
        // 3 events; with 5 tasks and no events it shows 2 tasks.
        val shownTasks = tasks.take(2)
        val shown = (shownTasks + events.take((3 - shownTasks.size).coerceAtLeast(1)))
            .sortedBy { if (it.atMs == 0L) Long.MAX_VALUE else it.atMs }
        // When signed out, the calendar data is ignored and only the sign-in prompt is shown.
        if (!AccountState.isSignedIn(this)) {
            calRows.addView(buildTextRow(getString(R.string.smartspace_veldetra_sign_in)))
            calMore.text = ""
        } else {
            if (cal.today.isEmpty()) {
                // With nothing left today but something ahead, the empty message is skipped
                // because the upcoming row added below takes its place.
                if (!cal.hasFuture) {
                    calRows.addView(buildTextRow(getString(R.string.misc_lock_nothing_today)))
                }
            } else {
                shown.forEach { calRows.addView(buildCalRow(it)) }
            }
            // Counts today's items that did not fit; in the 5-task example above, 3 remain.
            val rest = cal.today.size - shown.size
            calMore.text = if (rest > 0) getString(R.string.misc_lock_more, rest) else ""
            // The upcoming row is added only when fewer than two rows are shown, including the
            // case where today is empty.
            if (shown.size < 2 && cal.hasFuture) {
                calRows.addView(buildMoreRow(cal.nextFutureAtMs))
            }
        }

        val framing = trip?.dayFraming
        if (framing != null) {
            dayFramingView.text = framing.text
            dayFramingView.visibility = View.VISIBLE
        } else {
            dayFramingView.visibility = View.GONE
        }

        impRows.removeAllViews()
        // Seeds the swipe counter with the full list size, not just the rows drawn.
        impLeft = important.size
        if (important.isEmpty()) {
            impRows.addView(buildTextRow(getString(R.string.misc_lock_inbox_empty)))
            impCount.text = ""
        } else {
            // At most four rows are drawn; with 6 items the header reads "+2 more" instead of the
            // unread total.
            val shownImp = important.take(4)
            shownImp.forEach { impRows.addView(buildImpRow(it)) }
            val rest = important.size - shownImp.size
            impCount.text = if (rest > 0) {
                getString(R.string.misc_lock_more, rest)
            } else {
                getString(R.string.misc_lock_unread, important.size)
            }
        }
        postNeuroPosition()
    }

    /**
     * Splits trip events and pending tasks into today's items and a future summary (whether
     * anything lies beyond today, and the earliest such time).
     */
    private fun buildCalData(trip: TripState?): CalData {
        val now = System.currentTimeMillis()
        val eod = endOfTodayMs()
        val items = ArrayList<CalItem>()
        var hasFut = false; var fut = Long.MAX_VALUE

        trip?.events?.forEach { ev ->
            if (ev.title.isBlank()) return@forEach
            val at = parseIsoTimeMs(ev.at) ?: 0L
            // Only events are dropped once past; tasks that were due earlier stay in the list.
            if (at != 0L && at < now) return@forEach // уже прошло
            // Anything after the end of today only updates the future flag and the minimum time;
            // it never becomes a row.
            if (at != 0L && at > eod) { hasFut = true; if (at < fut) fut = at; return@forEach }
            items += CalItem(at, ev.title, sourceLabel(ev.source), event = true, sourceColor(ev.source))
        }
        trip?.tasks?.forEach { t ->
            if (t.status != "pending" || t.title.isBlank()) return@forEach
            val at = parseIsoTimeMs(t.due) ?: 0L
            if (at != 0L && at > eod) { hasFut = true; if (at < fut) fut = at; return@forEach }
            items += CalItem(at, t.title, getString(if (t.isRoutine) R.string.misc_lock_routine else R.string.misc_lock_task), false, 0xFFA78BFA.toInt())
        }
        // The earliest future time stays Long.MAX_VALUE when nothing lies ahead, which
        // upcomingLabel turns into the generic label.
        return CalData(items.sortedBy { if (it.atMs == 0L) Long.MAX_VALUE else it.atMs }, hasFut, fut)
    }

    /** ISO-время в мс: сначала с зоной, иначе первые 19 символов как UTC. */
    private fun parseIsoTimeMs(value: String?): Long? {
        if (value == null || value.isBlank()) return null
        // The first pattern needs a zone offset after the seconds; a value with fractional seconds
        // or no offset fails it and falls back to its first 19 characters read as UTC. If both
        // fail, the result is null.
        return runCatching {
            runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time
            }.getOrNull() ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(value.take(19))?.time
        }.getOrNull()
    }

    /**
     * The end of today is computed in tz, so "today" here matches the clock shown above.
     */
    private fun endOfTodayMs(): Long = Calendar.getInstance(tz).apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }.timeInMillis

    /**
     * An unknown or null source gives an empty meta text, so buildCalRow drops the second line for
     * that row.
     */
    private fun sourceLabel(source: String?): String = when (source) {
        "talerid" -> getString(R.string.source_talerid_calendar)
        "google" -> "Google"; "yandex" -> getString(R.string.source_yandex); "outlook", "corp" -> "Outlook"
        else -> ""
    }

    /**
     * Unknown sources fall back to a neutral color rather than failing.
     */
    private fun sourceColor(source: String?): Int = when (source) {
        "google" -> 0xFF57D08A.toInt(); "yandex" -> 0xFFFF6A52.toInt(); "outlook", "corp" -> 0xFF5AA9EA.toInt()
        "talerid" -> 0xFFA78BFA.toInt(); else -> 0xFFAAB0C4.toInt()
    }

    // ── Погода ──────────────────────────────────────────────────────────────────────────────────

    /** По описанию погоды подбирает иконку-эмодзи. */
    private fun weatherIcon(condition: String): String = when {
        // The checks run in order and the first match wins, so a text that matches more than one
        // rule gets the earlier icon; no match yields an empty string and no icon prefix.
        condition.startsWith("Ясно") -> "☀"
        condition.contains("облач") || condition.contains("Переменная") -> "⛅"
        condition.startsWith("Пасмурно") -> "☁"
        condition.contains("Дождь") || condition.contains("Ливень") || condition.contains("морось") || condition.contains("Морось") -> "🌧"
        condition.contains("Снег") || condition.contains("Снеж") -> "🌨"
        condition.startsWith("Гроза") -> "⛈"
        condition.startsWith("Туман") -> "🌫"
        else -> ""
    }

    // ── Важные ──────────────────────────────────────────────────────────────────────────────────

    private fun loadImportantItems(ctx: Context): List<ImpItem> {
        // Each source sits in its own runCatching, so a failure in notifications still lets SMS
        // items load, and the reverse.
        val out = ArrayList<ImpItem>()
        runCatching {
            NotifStore.load(ctx).filter { it.label == "important" && !it.read }
                .forEach { n ->
                    val preview = if (!n.title.isNullOrBlank()) "${n.title}: ${n.text.orEmpty()}" else (n.text ?: "")
                    out += ImpItem(
                        name = n.appName ?: n.pkg.orEmpty(),
                        preview = preview,
                        date = n.date,
                        source = "notif", markKey = n.sbnKey ?: "", markText = preview, openKey = n.pkg ?: "",
                    )
                }
        }
        // СМС из кэша SmsCache; если кэша нет — сканируем входящие.
        runCatching {
            // Scans the inbox directly only when no cache exists; otherwise it reads the cached
            // messages.
            val msgs = if (SmsCache.isCacheAbsent(ctx)) SmsCache.scanInbox(ctx) else SmsCache.loadCachedMessages(ctx)
            msgs.filter { it.verdict == SmsVerdict.IMPORTANT && !it.read }
                .forEach { m ->
                    out += ImpItem(
                        name = m.sender ?: "",
                        preview = m.body ?: "",
                        date = m.date,
                        source = "sms", markKey = m.cacheKey(), markText = m.body ?: "", openKey = m.sender ?: "",
                    )
                }
        }
        // Newest first across both sources, so notifications and SMS are interleaved by date.
        return out.sortedByDescending { it.date }
    }

    private fun buildImpRow(item: ImpItem): View = buildRowLayout().apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(9), 0, dp(9))
        // The first non-space character, uppercased; a blank name gets a bullet instead.
        val initial = (item.name.trim().firstOrNull()?.uppercaseChar()?.toString()) ?: "•"
        // Аватар-кружок
        addView(TextView(this@LockGlanceActivity).apply {
            text = initial; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
            gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(avatarColorFor(item.name)) }
            layoutParams = LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(12) }
        })
        // Имя + дата, под ними — превью
        addView(LinearLayout(this@LockGlanceActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(LinearLayout(this@LockGlanceActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@LockGlanceActivity).apply {
                    text = item.name; setTextColor(textPrimaryColor); textSize = 14.5f; maxLines = 1
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); letterSpacing = -0.01f
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(TextView(this@LockGlanceActivity).apply {
                    text = formatDateOrTime(item.date); setTextColor(textMutedColor); textSize = 11.5f
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { leftMargin = dp(8) }
                })
            })
            addView(TextView(this@LockGlanceActivity).apply {
                text = item.preview; setTextColor(textSecondaryColor); textSize = 13f
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.05f)
                setPadding(0, dp(2), 0, 0)
            })
        })
        // The touch listener consumes every event, so this click listener runs only through
        // performClick when a touch ends without movement.
        isClickable = true
        setOnClickListener { openItem(item) }
        enableSwipeImportant(this, item)
    }

    // ── Вью-строители ───────────────────────────────────────────────────────────────────────────

    private fun buildRowLayout(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(6), 0, dp(6))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    private fun buildTextRow(text: String): View = TextView(this).apply {
        this.text = text; setTextColor(textMutedColor); textSize = 13.5f; setPadding(0, dp(6), 0, dp(6))
    }

    private fun buildCalRow(item: CalItem): View = buildRowLayout().apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(8))
        addView(TextView(this@LockGlanceActivity).apply {
            // A filled dot marks an event and a hollow one a task, drawn in the item's source
            // color.
            text = if (item.event) "●" else "○"; setTextColor(item.color); textSize = 11f
            layoutParams = LinearLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        addView(LinearLayout(this@LockGlanceActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(TextView(this@LockGlanceActivity).apply {
                text = item.title; setTextColor(textPrimaryColor); textSize = 15f; maxLines = 1
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); letterSpacing = -0.01f
                ellipsize = TextUtils.TruncateAt.END
            })
            if (item.meta.isNotBlank()) {
                addView(TextView(this@LockGlanceActivity).apply {
                    text = item.meta; setTextColor(textMutedColor); textSize = 12.5f; setPadding(0, dp(1), 0, 0)
                })
            }
        })
        addView(TextView(this@LockGlanceActivity).apply {
            // Untimed items leave the time column empty rather than showing the epoch.
            text = if (item.atMs == 0L) "" else ForecastFormatter.formatTime(item.atMs, tz)
            setTextColor(textSecondaryColor); textSize = 13.5f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(10), 0, 0, 0)
        })
    }

    /** Строка-ссылка на предстоящее — когда на сегодня меньше двух строк, а впереди что-то есть. */
    private fun buildMoreRow(atMs: Long): View = buildRowLayout().apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(8)); isClickable = true
        setOnClickListener { openTripSheet() }
        addView(TextView(this@LockGlanceActivity).apply {
            text = upcomingLabel(atMs); setTextColor(textSecondaryColor); textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        addView(TextView(this@LockGlanceActivity).apply {
            text = "→"; setTextColor(textMutedColor); textSize = 15f
        })
    }

    private fun upcomingLabel(atMs: Long): String {
        // Zero and the Long.MAX_VALUE sentinel both mean that no exact time is known.
        if (atMs <= 0L || atMs == Long.MAX_VALUE) return getString(R.string.misc_lock_upcoming)
        // One second after the end of today falls in tomorrow; comparing yyyyMMdd strings in tz
        // then tells whether atMs is tomorrow or later.
        val tomorrowDay = SimpleDateFormat("yyyyMMdd", locale).apply { timeZone = tz }.format(Date(endOfTodayMs() + 1000))
        val day = SimpleDateFormat("yyyyMMdd", locale).apply { timeZone = tz }.format(Date(atMs))
        return if (day == tomorrowDay) getString(R.string.misc_lock_tomorrow) else getString(R.string.misc_lock_upcoming)
    }

    /**
     * Shows HH:mm for items from the current day in tz, and a day and month otherwise.
     */
    private fun formatDateOrTime(ms: Long): String {
        val fmtYmd = SimpleDateFormat("yyyyMMdd", locale).apply { timeZone = tz }
        val today = Date()
        val sameDay = fmtYmd.format(today) == fmtYmd.format(Date(ms))
        val fmt = SimpleDateFormat(if (sameDay) "HH:mm" else "d MMM", locale).apply { timeZone = tz }
        return fmt.format(Date(ms))
    }

    private fun avatarColorFor(name: String): Int {
        val colors = intArrayOf(
            0xFF4F7CFF.toInt(), 0xFFE0517A.toInt(), 0xFF0F8A4D.toInt(),
            0xFF2AABEE.toInt(), 0xFFC2761B.toInt(), 0xFF7C4DFF.toInt(),
        )
        // Hashing the name picks one of six colors, so the same sender always gets the same avatar
        // color.
        return colors[abs(name.hashCode()) % colors.size]
    }

    /**
     * Truncates toward zero; for example, at a density of 2.75, dp(56) is 154 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun updateImportantCount() {
        // One item fewer after a swipe; the overflow beyond the rows on screen is still shown as
        // "+N more", as render shows it.
        val n = --impLeft
        // Called after removeThenRun has already detached the row. For example, with 6 items and 4
        // rows, one swipe gives n = 5 and childCount = 3, so rest = 2 and the header still reads
        // "+2 more".
        val rest = n - impRows.childCount
        impCount.text = if (rest > 0) getString(R.string.misc_lock_more, rest) else if (n > 0) getString(R.string.misc_lock_unread, n) else ""
    }

    // ── Важные: жесты ───────────────────────────────────────────────────────────────────────────

    private fun enableSwipeImportant(row: View, item: ImpItem) {
        // Per-row state in the closure: mode 0 means undecided, 1 horizontal swipe, 2 vertical
        // scroll.
        var startX = 0f; var startY = 0f; var lastY = 0f; var mode = 0
        row.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startX = ev.rawX; startY = ev.rawY; lastY = ev.rawY; mode = 0; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - startX; val dy = ev.rawY - startY
                    val touch = dp(10).toFloat()
                    if (mode == 0 && (Math.abs(dx) > touch || Math.abs(dy) > touch)) {
                        // The axis is fixed once a move passes 10 dp. A horizontal swipe stops the
                        // parent from intercepting, so scrolling cannot steal it.
                        mode = if (Math.abs(dx) > Math.abs(dy)) 1 else 2
                        if (mode == 1) v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (mode == 1) {
                        v.translationX = dx
                        // The fade grows with distance: on a 900 px row, dragging 450 px gives
                        // alpha 1 − 0.55 × 0.5 = 0.725, and the floor is 0.45.
                        val frac = (Math.abs(dx) / v.width.coerceAtLeast(1)).coerceAtMost(1f)
                        v.alpha = 1f - 0.55f * frac
                    } else if (mode == 2) v.parent?.requestDisallowInterceptTouchEvent(false)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    if (mode == 1) {
                        val dx = ev.rawX - startX
                        // The swipe commits past a third of the row width (297 px on a 900 px
                        // row); a shorter drag springs back in 140 ms.
                        if (Math.abs(dx) > v.width * 0.33f) {
                            if (dx < 0) onSwipeLeft(v, item) else onSwipeRight(v, item)
                        } else {
                            v.animate().translationX(0f).alpha(1f).setDuration(140).start()
                        }
                    } else if (mode == 0 && ev.actionMasked == MotionEvent.ACTION_UP) {
                        // Only a touch that never moved past the threshold counts as a tap; a
                        // cancel never clicks.
                        v.performClick()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * A right swipe marks the item done; the row animates out at once while the storage writes run
     * on a worker thread.
     */
    private fun onSwipeRight(view: View, item: ImpItem) {
        animateOut(view, toLeft = false) { updateImportantCount() }
        val appContext = applicationContext
        Thread { markItemDone(item, appContext) }.start()
    }

    /**
     * A left swipe only clears the item as read, with no mark recorded.
     */
    private fun onSwipeLeft(view: View, item: ImpItem) {
        animateOut(view, toLeft = true) { updateImportantCount() }
        val appContext = applicationContext
        Thread { clearItem(item, appContext) }.start()
    }

    private fun animateOut(view: View, toLeft: Boolean, end: () -> Unit) {
        // A row not yet measured slides out by the full screen width instead.
        val w = view.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        view.animate().translationX((if (toLeft) -1f else 1f) * w).alpha(0f)
            .setDuration(180).withEndAction { removeThenRun(view, end) }.start()
    }

    private fun removeThenRun(view: View, then: () -> Unit) {
        (view.parent as? ViewGroup)?.removeView(view)
        then()
    }

    /**
     * For notifications, the stored content intent is tried first with markKey; if that reports
     * failure, the app's launch intent for openKey is used. SMS goes straight to an sms: URI for
     * the encoded sender. Success dismisses the keyguard; any failure or exception shows a toast
     * and leaves the screen open.
     */
    private fun openItem(item: ImpItem) {
        val ok = try {
            if (item.source == "sms" || !VeldetraNotificationListener.sendContentIntent(this, item.markKey)) {
                val intent = if (item.source == "sms") {
                    Intent(Intent.ACTION_VIEW, Uri.parse("sms:${Uri.encode(item.openKey)}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    packageManager.getLaunchIntentForPackage(item.openKey)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (intent == null) {
                    false
                } else {
                    startActivity(intent)
                    true
                }
            } else {
                true
            }
        } catch (e: Throwable) { false }
        if (ok) {
            dismissKeyguardThenFinish()
        } else {
            Toast.makeText(this, getString(R.string.misc_lock_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Records read state by source, adds a mark, then rescans SMS and relabels notifications
     * before announcing the inbox change; any failure stops the remaining steps silently.
     */
    private fun markItemDone(item: ImpItem, context: Context) {
        runCatching {
            if (item.source == "sms") SmsPrefs(context).addReadOverride(item.markKey)
            else NotifStore.markRead(context, item.markKey)
            MarkStore(context).add(Mark(item.source, item.markText, "other", item.date))
            SmsCache.scanInbox(context); NotifStore.relabel(context)
            InboxWidgetProvider.notifyInboxChanged(context)
        }
    }

    /**
     * The same read-state write as markItemDone, without the mark, rescan or relabel.
     */
    private fun clearItem(item: ImpItem, context: Context) {
        runCatching {
            if (item.source == "sms") SmsPrefs(context).addReadOverride(item.markKey)
            else NotifStore.markRead(context, item.markKey)
            InboxWidgetProvider.notifyInboxChanged(context)
        }
    }

    /**
     * Goes through startActivityAfterUnlock, so on a locked device the sheet opens only after a
     * successful unlock.
     */
    private fun openTripSheet() {
        val intent = Intent(this, TripSheetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityAfterUnlock(intent)
    }

    // ── Снятие касалки и закрытие ───────────────────────────────────────────────────────────────

    /**
     * Просит систему снять касалку и после ответа (успех или отмена) закрывает наш экран.
     * Если KeyguardManager недоступен — закрываемся сразу.
     */
    private fun dismissKeyguardThenFinish() {
        // Without a KeyguardManager, the screen closes at once.
        val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        if (km == null) {
            finishActivity(); return
        }
        // Unlike startActivityAfterUnlock, this closes the screen on success, cancel and error.
        km.requestDismissKeyguard(
            this,
            object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() { finishActivity() }
                override fun onDismissCancelled() { finishActivity() }
                override fun onDismissError() { finishActivity() }
            },
        )
    }

    /**
     * Stamps lastDismissedAt before closing; finish is used only if finishAndRemoveTask throws.
     */
    private fun finishActivity() {
        lastDismissedAt = System.currentTimeMillis()
        try {
            finishAndRemoveTask()
        } catch (e: Throwable) { finish() }
    }

    // ── Модели ──────────────────────────────────────────────────────────────────────────────────

    private data class CalItem(val atMs: Long, val title: String, val meta: String, val event: Boolean, val color: Int)
    /**
     * nextFutureAtMs stays Long.MAX_VALUE when hasFuture is false.
     */
    private data class CalData(val today: List<CalItem>, val hasFuture: Boolean, val nextFutureAtMs: Long)
    /**
     * markKey is the notification key or the SMS cache key and may be empty; openKey is the
     * package name or the sender.
     */
    private data class ImpItem(val name: String, val preview: String, val date: Long,
        val source: String, val markKey: String, val markText: String, val openKey: String)

    /**
     * Shared state that outlives a single activity: the live instance for requestFinish, and the
     * last close time.
     */
    companion object {
        @Volatile
        private var instance: LockGlanceActivity? = null

        /** Время последнего закрытия экрана, мс. */
        @Volatile
        var lastDismissedAt: Long = 0L

        /** Если экран открыт — просит его закрыться. */
        @JvmStatic
        fun requestFinish() {
            // Returns silently when no screen is open; otherwise it stamps the close time and
            // finishes on the UI thread, since it may be called from any thread.
            val activity = instance ?: return
            lastDismissedAt = System.currentTimeMillis()
            activity.runOnUiThread { try { activity.finish() } catch (e: Throwable) {} }
        }
    }

    /** Ресивер ACTION_INBOX_CHANGED: перезагружает данные; снимается в onDestroy. */
    private var inboxReceiver: BroadcastReceiver? = null
}
