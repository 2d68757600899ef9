/*
 * Shows a bottom sheet that sorts SMS messages and captured notifications into three tabs:
 * important, other and spam. The user can move, mark read, reply to, open or copy each entry.
 * Loads run on plain background threads: queryMessages merges cached SMS and stored notifications
 * into Msg rows, and showMessages applies them on the UI thread only while that tab is still
 * current, filtering by the search query before handing them to MessageAdapter. Row actions update
 * the shown list at once, persist on a background thread, then reload the list, the unread badge
 * and the home screen widget. SEND_SMS is requested only when a reply is sent, and the pending
 * reply is held across the permission dialog.
 */
package app.torritor.messages

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ImageSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.torritor.notifications.VeldetraNotificationListener
import app.marks.Mark
import app.marks.MarkStore
import app.notif.NotifEntry
import app.notif.NotifStore
import app.sms.SmsCache
import app.sms.SmsMessage
import app.sms.SmsPrefs
import app.sms.SmsVerdict

import com.android.launcher3.R

import sms.SmsSender

import java.util.Locale

/**
 * Runs as a dialog-like Activity: setupWindow pins it to the bottom of the screen and finishes it
 * on a touch outside.
 */
class MessagesSheetActivity : Activity() {

    companion object {
        /**
         * The two request codes let onRequestPermissionsResult tell the read flow from the reply
         * flow.
         */
        private const val REQUEST_CODE_READ_SMS = 4201
        private const val REQUEST_CODE_SEND_SMS = 4202
        /**
         * READ_CONTACTS is requested together with READ_SMS, but only READ_SMS is checked before
         * loading, so a denied contacts grant does not block the list.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
        )
    }

    /**
     * One list row for either source: kind 0 is an SMS and kind 1 a notification, as set by the
     * two toMessage mappings. key identifies the row for read overrides, expansion state and
     * removal on move. verdict holds an SmsVerdict name as a string, or an empty string for an SMS
     * without a verdict. pkg and sbnKey are filled only for notifications.
     */
    data class Msg(
        val sender: String,
        val body: String,
        val date: Long,
        val verdict: String,
        val read: Boolean,
        val key: String,
        val kind: Int = 0,
        val pkg: String? = null,
        val sbnKey: String? = null,
        // Untruncated notification text; null when it is no longer than body.
        val full: String? = null,
    )

    /**
     * Last list passed to showMessages, before search filtering; the search watcher re-filters it,
     * and onMarkRead and applyMove derive their immediate updates from it.
     */
    private var messages: List<Msg> = emptyList()

    /**
     * Sum from countUnread, shown in the important tab label; zero shows the plain label without a
     * count.
     */
    private var unreadCount: Int = 0
    /**
     * Always one of "important", "other" or "spam"; showMessages drops results loaded for any
     * other tab, so a slow load for a previous tab cannot overwrite the current one.
     */
    private var currentTab: String = "important"
    /**
     * Message and reply text waiting for the SEND_SMS result; cleared as soon as that result
     * arrives.
     */
    private var pendingReply: Pair<Msg, String>? = null
    /**
     * Raw search text; filterMessages trims and lowercases it on each use.
     */
    private var searchQuery: String = ""

    private lateinit var tabImportant: TextView
    private lateinit var tabOther: TextView
    private lateinit var tabSpam: TextView
    private lateinit var spamBanner: TextView
    private lateinit var notifBanner: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var adapter: MessageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages_sheet)
        setupWindow()

        tabImportant = findViewById(R.id.tab_important)
        tabOther = findViewById(R.id.tab_other)
        tabSpam = findViewById(R.id.tab_spam)
        spamBanner = findViewById(R.id.spam_banner)
        notifBanner = findViewById(R.id.notif_access_banner)
        // Opens the notification listener settings. If starting that screen throws, the general
        // settings screen is tried instead, and a second failure is ignored.
        notifBanner.setOnClickListener {
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure {
                runCatching {
                    startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        recyclerView = findViewById(R.id.messages_list)
        emptyText = findViewById(R.id.empty_text)

        // Row actions from the adapter are routed back to the activity methods that change state
        // and persist it.
        adapter = MessageAdapter(
            onMove = { message, targetTab -> applyMove(message, targetTab) },
            onMarkRead = { message ->
                onMarkRead(message)
            },
            onReply = { message ->
                onReply(message)
            },
            onOpen = { message ->
                onOpen(message)
            },
            onCopy = { message ->
                onCopy(message)
            },
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        tabImportant.setOnClickListener { selectTab("important") }
        tabOther.setOnClickListener { selectTab("other") }
        tabSpam.setOnClickListener { selectTab("spam") }

        // The search field is optional in the layout. Each edit re-filters the already loaded
        // messages without querying the stores again.
        findViewById<EditText>(R.id.message_search)?.let { search ->
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    searchQuery = s?.toString().orEmpty()
                    showMessages(currentTab, messages)
                }
            })
        }
        findViewById<TextView>(R.id.message_search_toggle)?.setOnClickListener { toggleSearch() }

        // The initial tab comes from the "tab" extra; any missing or unknown value falls back to
        // important.
        currentTab = when (intent?.getStringExtra("tab")) {
            "spam" -> "spam"
            "other" -> "other"
            else -> "important"
        }

        // Tabs and the spam banner are styled before the first load. requestSmsAccess either
        // starts loading or shows the rationale and asks for the grant.
        updateTabs(currentTab)
        requestSmsAccess()
        updateNotifBanner()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_SEND_SMS) {
            // pendingReply is cleared before the check, so a later result cannot send the same
            // reply twice.
            val pending = pendingReply
            pendingReply = null
            // Checks the actual SEND_SMS grant instead of reading grantResults; without the grant
            // a failure toast is shown.
            if (pending != null && SmsSender.hasSendSmsPermission(this)) {
                startReply(pending.first, pending.second)
            } else if (pending != null) {
                Toast.makeText(
                    this,
                    getString(R.string.messages_sheet_reply_failed),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }
        if (requestCode != REQUEST_CODE_READ_SMS) return
        // After the read dialog the grant is checked again; on denial the list is replaced by the
        // denied message.
        if (hasSmsPermission()) {
            loadMessagesAsync(currentTab)
            refreshBadgeAsync()
        } else {
            showEmptyState(getString(R.string.messages_sheet_permission_denied))
        }
    }

    /**
     * Reloads on every return to the sheet, so changes made elsewhere appear. On first start this
     * runs in addition to the load begun in onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (hasSmsPermission()) {
            loadMessagesAsync(currentTab)
            refreshBadgeAsync()
        }
        // Re-read the listener grant state so the banner follows a change made in settings.
        updateNotifBanner()
    }

    /**
     * Widget refresh failures are ignored so closing the sheet is never interrupted.
     */
    override fun onStop() {
        super.onStop()
        // Refresh the home screen widget whenever the sheet closes.
        runCatching { InboxWidgetProvider.refreshWidgets(this) }
    }

    private fun hasSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestSmsAccess() {
        if (hasSmsPermission()) {
            loadMessagesAsync(currentTab)
            refreshBadgeAsync()
        } else {
            // The rationale text stays visible while the system dialog is shown;
            // onRequestPermissionsResult replaces it.
            showEmptyState(getString(R.string.messages_sheet_permission_rationale))
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_READ_SMS)
        }
    }

    /**
     * Hiding the field clears its text, which through the watcher brings back the unfiltered list,
     * and then closes the keyboard.
     */
    private fun toggleSearch() {
        val search = findViewById<EditText>(R.id.message_search) ?: return
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (search.visibility == View.VISIBLE) {
            search.setText("")
            search.visibility = View.GONE
            manager.hideSoftInputFromWindow(search.windowToken, 0)
            return
        }
        search.visibility = View.VISIBLE
        search.requestFocus()
        manager.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Each call starts its own thread and no earlier load is cancelled; showMessages discards
     * results for a tab that is no longer selected.
     */
    private fun loadMessagesAsync(tab: String) {
        Thread {
            loadMessages(tab)
        }.start()
    }

    private fun loadMessages(tab: String) {
        val loaded = queryMessages(tab)
        runOnUiThread {
            showMessages(tab, loaded)
        }
    }

    /**
     * Picks one of three empty states: null means no grant or a failed query, an empty list means
     * the tab has no rows, and an empty filtered list means the search matched nothing. Spam shows
     * its own empty text; other reuses the important one.
     */
    private fun showMessages(tab: String, loaded: List<Msg>?) {
        if (tab != currentTab || isFinishing) return
        // The unfiltered list is stored before filtering, so clearing the search restores every
        // row without a reload.
        messages = loaded ?: emptyList()
        if (loaded == null) {
            showEmptyState(
                if (hasSmsPermission()) getString(R.string.messages_sheet_empty_no_access)
                else getString(R.string.messages_sheet_permission_denied),
            )
            return
        }
        if (loaded.isEmpty()) {
            showEmptyState(
                getString(
                    if (tab == "spam") R.string.messages_sheet_empty_spam
                    else R.string.messages_sheet_empty_important,
                ),
            )
            return
        }
        val filtered = filterMessages(loaded)
        if (filtered.isEmpty()) {
            showEmptyState(getString(R.string.messages_nothing_found))
            return
        }
        emptyText.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        adapter.submitMessages(filtered, tab)
    }

    // Matches the search query against sender, preview body and full text.
    private fun filterMessages(items: List<Msg>): List<Msg> {
        // Trimmed and lowercased with the root locale, so the query " Bank " matches a sender
        // "bank alerts". An empty query returns the list as given.
        val query = searchQuery.trim().lowercase(Locale.ROOT)
        if (query.isEmpty()) return items
        return items.filter {
            it.sender.lowercase(Locale.ROOT).contains(query) ||
                it.body.lowercase(Locale.ROOT).contains(query) ||
                it.full?.lowercase(Locale.ROOT)?.contains(query) == true
        }
    }

    // Sums the unread important counts of the SMS cache and the notification store.
    private fun countUnread(): Int {
        // Without READ_SMS the badge is zero; any exception during the count also gives zero.
        if (!hasSmsPermission()) return 0
        return runCatching {
            // The inbox is scanned before the SMS unread count is read.
            SmsCache.scanInbox(this)
            val sms = SmsPrefs(this).getUnreadImportantCount()
            val notifications = NotifStore.getUnreadImportantCount(this)
            val total = sms + notifications
            Log.i("VeldetraBadge", "sms=$sms notif=$notifications -> total=$total")
            total
        }.getOrElse { 0 }
    }

    /**
     * The count is computed on a background thread and applied on the UI thread.
     */
    private fun refreshBadgeAsync() {
        Thread {
            val count = countUnread()
            runOnUiThread { setUnreadCount(count) }
        }.start()
    }

    /**
     * Skipped while finishing, since the tab views are about to go away.
     */
    private fun setUnreadCount(count: Int) {
        if (isFinishing) return
        unreadCount = count
        updateTabLabels()
    }

    /**
     * currentTab changes before the load starts, so showMessages accepts only results for the new
     * tab and drops any still-running load for the old one.
     */
    private fun selectTab(tab: String) {
        currentTab = tab
        updateTabs(tab)
        if (hasSmsPermission()) {
            loadMessagesAsync(tab)
        } else {
            showEmptyState(getString(R.string.messages_sheet_permission_denied))
        }
    }

    /**
     * Returns null without READ_SMS or when any step throws, and an empty list when nothing
     * matches the tab. Rows are sorted unread first, then newest first within each group: unread
     * at 10:00, read at 12:00 and unread at 11:00 come out as unread 11:00, unread 10:00, read
     * 12:00.
     */
    private fun queryMessages(tab: String): List<Msg>? {
        if (!hasSmsPermission()) return null
        return runCatching {
            // Tab lists read from the SMS cache: scan the inbox when no cache exists yet,
            // otherwise read the cached messages.
            val cachedSms = if (SmsCache.isCacheAbsent(this)) SmsCache.scanInbox(this) else SmsCache.loadCachedMessages(this)
            // Any tab name other than "other" or "spam" maps to IMPORTANT.
            val verdict = when (tab) {
                "other" -> SmsVerdict.OTHER
                "spam" -> SmsVerdict.SPAM
                else -> SmsVerdict.IMPORTANT
            }
            // SMS rows are matched on their verdict before mapping; an SMS with a null verdict
            // matches no tab.
            val smsMessages = cachedSms.filter { it.verdict == verdict }.map { it.toMessage() }
            // Notifications are matched by verdict name, because Msg keeps the verdict as a string
            // set from the entry label.
            val notifMessages = NotifStore.load(this)
                .map { it.toMessage() }
                .filter { it.verdict == verdict.name }
            (smsMessages + notifMessages)
                .sortedWith(compareBy<Msg> { it.read }.thenByDescending { it.date })
        }.getOrNull()
    }

    /**
     * Null sender and body become empty strings; kind keeps its default 0, which marks the row as
     * an SMS.
     */
    private fun SmsMessage.toMessage(): Msg = Msg(
        sender = sender ?: "",
        body = body ?: "",
        date = date,
        verdict = verdict?.name ?: "",
        read = read,
        key = cacheKey(),
    )

    private fun NotifEntry.toMessage(): Msg {
        // Any label other than "spam" or "other", including null, is treated as important.
        val entryVerdict = when (label) {
            "spam" -> SmsVerdict.SPAM
            "other" -> SmsVerdict.OTHER
            else -> SmsVerdict.IMPORTANT
        }
        // A notification also counts as read when a read override exists for its key. This is the
        // path persistRead takes when there is no status bar key.
        val isRead = read || SmsPrefs(this@MessagesSheetActivity).isReadOverride(dedupKey())
        val entryTitle = title
        val entryBigText = bigText
        // The preview prefixes the title: title "Bank" with text "Code 1234" gives "Bank: Code
        // 1234".
        val shownBody = if (!entryTitle.isNullOrBlank()) {
            "$entryTitle: $text"
        } else {
            text ?: ""
        }
        // The full text is kept only when it is longer than the preview.
        val fullText = if (!entryBigText.isNullOrBlank()) {
            val candidate = if (!entryTitle.isNullOrBlank()) "$entryTitle: $entryBigText" else entryBigText
            // Lengths are compared after trimming. With the preview "Bank: Code 1234" and a big
            // text "Code 1234 valid 5 min", the candidate "Bank: Code 1234 valid 5 min" is longer
            // and kept. A big text equal to the text gives the same length, so full stays null.
            if (candidate.trim().length <= shownBody.trim().length) null else candidate
        } else {
            null
        }
        return Msg(
            sender = appName ?: pkg ?: "",
            body = shownBody,
            date = date,
            verdict = entryVerdict.name,
            read = isRead,
            key = dedupKey(),
            kind = 1,
            pkg = pkg,
            sbnKey = sbnKey,
            full = fullText,
        )
    }

    /**
     * Styles all three tabs, rebuilds their labels and shows the spam banner only on the spam tab.
     */
    private fun updateTabs(tab: String) {
        styleTab(tabImportant, tab == "important")
        styleTab(tabOther, tab == "other")
        styleTab(tabSpam, tab == "spam")
        updateTabLabels()
        spamBanner.visibility = if (tab == "spam") View.VISIBLE else View.GONE
    }

    private fun updateTabLabels() {
        // A positive unread count uses the format string that includes the number.
        val importantLabel = if (unreadCount > 0) {
            getString(R.string.messages_sheet_tab_important_with_count, unreadCount)
        } else {
            getString(R.string.messages_sheet_tab_important)
        }
        tabImportant.text = iconTabLabel(R.drawable.ic_msg_to_important, importantLabel, currentTab == "important")
        tabOther.text = iconTabLabel(R.drawable.ic_msg_to_other, getString(R.string.messages_sheet_tab_other), currentTab == "other")
        tabSpam.text = iconTabLabel(R.drawable.ic_msg_to_spam, getString(R.string.messages_sheet_tab_spam), currentTab == "spam")
    }

    /** Tab label with the same icon the message rows use for the move targets;
     *  the icon is tinted with the accent color on the selected tab. */
    private fun iconTabLabel(drawableRes: Int, label: String, selected: Boolean): CharSequence {
        // mutate keeps the tint from reaching other users of the same drawable; a missing drawable
        // returns the plain label. The icon is 16 dp square, for example 44 px at density 2.75.
        val drawable = ContextCompat.getDrawable(this, drawableRes)?.mutate() ?: return label
        val size = (16 * resources.displayMetrics.density).toInt()
        drawable.setBounds(0, 0, size, size)
        if (selected) {
            // Unselected tabs leave the icon in its own colors.
            drawable.setTint(colorOf(R.color.veldetra_accent_on))
        }
        // "\u00a0\u2009" = non-breaking space + thin space between icon and label.
        // The icon itself replaces the first character.
        val builder = SpannableStringBuilder("\u00a0\u2009$label")
        // The span covers only index 0, the non-breaking space, so the thin space stays as a gap
        // before the label.
        builder.setSpan(CenteredImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Draws the image centered on the text line instead of resting on the baseline.
     */
    private class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            val drawable = drawable
            val fontMetrics = paint.fontMetricsInt
            // Centers the icon on the vertical middle of the text's ascent/descent box.
            val labelCenter = (fontMetrics.descent + y + y + fontMetrics.ascent) / 2
            val transY = labelCenter - drawable.bounds.height() / 2
            // save and restore keep the translation from shifting the text drawn after the icon.
            canvas.save()
            canvas.translate(x, transY.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    private fun styleTab(view: TextView, selected: Boolean) {
        // The selected tab gets the indigo pill, accent text and bold; the others get the soft
        // pill, outline color and normal weight.
        view.setBackgroundResource(if (selected) R.drawable.bg_pill_indigo else R.drawable.bg_pill_soft)
        view.setTextColor(colorOf(if (selected) R.color.veldetra_accent_on else R.color.messages_sheet_accent_outline))
        // Typeface.create derives the weight from the view's current typeface, so the font family
        // is kept.
        view.setTypeface(Typeface.create(view.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL))
    }

    private fun applyMove(message: Msg, targetTab: String) {
        // The row disappears at once by key, before anything is persisted.
        val filtered = messages.filter { it.key != message.key }
        showMessages(currentTab, filtered)
        Thread {
            runCatching {
                // Records a mark with the source type, body, target tab and date; the row key is
                // not part of it. The inbox scan and notification relabel follow, and any
                // exception in these steps is swallowed.
                MarkStore(this).add(
                    Mark(
                        if (message.kind == 0) "sms" else "notif",
                        message.body,
                        targetTab,
                        message.date,
                    ),
                )
                SmsCache.scanInbox(this)
                NotifStore.relabel(this)
            }
            // Runs after the background work whether or not it threw, and skips all UI work once
            // the sheet is finishing.
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                Toast.makeText(
                    this,
                    getString(R.string.messages_sheet_moved),
                    Toast.LENGTH_SHORT,
                ).show()
                loadMessagesAsync(currentTab)
                refreshBadgeAsync()
                InboxWidgetProvider.refreshWidgets(this)
            }
        }.start()
    }

    private fun updateNotifBanner() {
        // The banner is shown while this package is missing from the enabled notification listener
        // packages.
        val enabled = NotificationManagerCompat.getEnabledListenerPackages(this)
            .contains(packageName)
        notifBanner.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    private fun onCopy(message: Msg) {
        // Copies the untruncated notification text when present, otherwise the preview body.
        val text = message.full ?: message.body
        runCatching {
            val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("notification", text))
        }
        Toast.makeText(this, getString(R.string.toast_copied), Toast.LENGTH_SHORT).show()
    }

    private fun onMarkRead(message: Msg) {
        // The row is shown as read right away. The read state is persisted on a background thread
        // by persistRead, which then reloads the list and the badge.
        val updated = messages.map {
            // Only the row with the matching key is copied as read; others are kept unchanged.
            if (it.key == message.key) it.copy(read = true) else it
        }
        showMessages(currentTab, updated)
        Thread {
            persistRead(message)
        }.start()
    }

    private fun onReply(message: Msg) {
        // The input allows up to four visible lines of multi-line text.
        val input = EditText(this).apply {
            hint = getString(R.string.messages_sheet_reply_hint)
            setSingleLine(false)
            maxLines = 4
        }
        AlertDialog.Builder(this)
            .setTitle(message.sender)
            .setView(input)
            .setPositiveButton(getString(R.string.messages_sheet_reply_send)) { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                // Text that is blank after trimming is dropped and the dialog closes without
                // sending.
                if (text.isNotEmpty()) {
                    requestSendPermission(message, text)
                }
            }
            .setNegativeButton(getString(R.string.messages_sheet_reply_cancel), null)
            .show()
    }

    private fun requestSendPermission(message: Msg, body: String) {
        if (SmsSender.hasSendSmsPermission(this)) {
            startReply(message, body)
            return
        }
        // Only one reply is held; a second send before the result arrives replaces the first.
        pendingReply = message to body
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.SEND_SMS),
            REQUEST_CODE_SEND_SMS,
        )
    }

    private fun startReply(message: Msg, body: String) {
        // Sending starts on a background thread.
        Thread {
            sendReplyWithPermission(message, body)
        }.start()
    }

    private fun sendReplyWithPermission(message: Msg, body: String) {
        // The row's sender string is used as the recipient. The callback reports the final result;
        // a false return means sending never started, and the failure toast is posted to the UI
        // thread.
        val started = SmsSender.sendSms(this, message.sender, body) { success ->
            showReplyToast(success)
        }
        if (!started) {
            runOnUiThread {
                showReplyToast(false)
            }
        }
    }

    private fun showReplyToast(success: Boolean) {
        // No toast once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        val text = if (success) R.string.messages_sheet_reply_sent else R.string.messages_sheet_reply_failed
        Toast.makeText(this, getString(text), Toast.LENGTH_SHORT).show()
    }

    private fun onOpen(message: Msg) {
        // For notifications try to open the exact notification through the listener
        // service first; fall back to the app's launch intent otherwise.
        var target: Intent? = null
        if (message.kind == 1) {
            val key = message.sbnKey
            // When the listener service delivers the notification's own intent, the sheet closes
            // and nothing else is tried.
            if (!key.isNullOrEmpty() &&
                VeldetraNotificationListener.sendContentIntent(this, key)
            ) {
                finish()
                return
            }
            val pkg = message.pkg
            if (!pkg.isNullOrEmpty()) {
                // getLaunchIntentForPackage returns null for packages without a launcher entry,
                // which leads to the failure toast.
                target = packageManager.getLaunchIntentForPackage(pkg)
            }
        } else if (message.kind == 0 && message.sender.isNotEmpty()) {
            // Opens the messaging app for the sender; Uri.encode escapes it, so "+1 555" becomes
            // "sms:%2B1%20555".
            target = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("sms:" + Uri.encode(message.sender))
            }
        }
        // Reached for a notification with no usable key or package, or for an SMS without a
        // sender.
        if (target == null) {
            Toast.makeText(
                this,
                getString(R.string.messages_sheet_open_failed),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity can throw, for example when no app handles the intent; the exception is
        // caught and reported with the same toast.
        val opened = runCatching { startActivity(target) }.isSuccess
        if (!opened) {
            Toast.makeText(
                this,
                getString(R.string.messages_sheet_open_failed),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun persistRead(message: Msg) {
        runCatching {
            // Any exception here is swallowed, and the reload below runs in every case.
            if (message.kind == 1) {
                // Notifications are marked read in the notification store by their
                // status bar key, or through a read override when there is none.
                val sbnKey = message.sbnKey
                if (!sbnKey.isNullOrEmpty()) NotifStore.markRead(this, sbnKey)
                else SmsPrefs(this).addReadOverride(message.key)
            } else {
                // SMS rows are marked read through a read override on their cache key, followed by
                // an inbox scan.
                SmsPrefs(this).addReadOverride(message.key)
                SmsCache.scanInbox(this)
            }
        }
        // Reloads the list, badge and widget so the stored read state replaces the immediate
        // update.
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            loadMessagesAsync(currentTab)
            refreshBadgeAsync()
            runCatching { InboxWidgetProvider.refreshWidgets(this) }
        }
    }

    private fun showEmptyState(message: String) {
        // Clears the adapter so rows from a previous load do not remain behind the message.
        adapter.submitMessages(emptyList(), currentTab)
        recyclerView.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
        emptyText.text = message
    }

    private fun setupWindow() {
        // A touch outside finishes the sheet; the window sits at the bottom with the content
        // behind dimmed to half.
        setFinishOnTouchOutside(true)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.dimAmount = 0.5f
            attributes = params
            // Height is 70 % of the screen height: a 2400 px tall display gives 1680 px.
            val height = (resources.displayMetrics.heightPixels * 0.7).toInt()
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
        }
    }

    private fun colorOf(resId: Int): Int {
        return ContextCompat.getColor(this, resId)
    }

    /**
     * Holds the current rows and tab and rebinds every click handler on each bind, so each handler
     * refers to the row bound there.
     */
    private class MessageAdapter(
        private val onMove: (Msg, String) -> Unit,
        private val onMarkRead: (Msg) -> Unit,
        private val onReply: (Msg) -> Unit,
        private val onOpen: (Msg) -> Unit,
        private val onCopy: (Msg) -> Unit,
    ) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

        private var messages: List<Msg> = emptyList()
        private var tab: String = "important"
        // Keys of the expanded rows; UI state only, reset when the sheet closes.
        private val selectedKeys = mutableSetOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_message, parent, false)
            return MessageViewHolder(view)
        }

        override fun getItemCount(): Int = messages.size

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            // On the spam tab the mark-read and reply actions are hidden.
            val showActions = tab != "spam"
            val message = messages[position]
            holder.bind(message, showActions, selectedKeys.contains(message.key))

            holder.itemView.setOnClickListener { onOpen(message) }
            // Toggles this row's key and rebinds only its position, looked up at click time.
            holder.expandButton.setOnClickListener {
                if (selectedKeys.contains(message.key)) {
                    selectedKeys.remove(message.key)
                } else {
                    selectedKeys.add(message.key)
                }
                notifyItemChanged(holder.bindingAdapterPosition)
            }
            holder.copyButton.setOnClickListener { onCopy(message) }

            // The two move targets are always the tabs other than the active one.
            val (targetA, targetB) = getMoveTargets(tab)
            holder.moveAIcon.setImageResource(iconForTab(targetA))
            holder.moveBIcon.setImageResource(iconForTab(targetB))
            holder.moveAIcon.setOnClickListener { onMove(message, targetA) }
            holder.moveBIcon.setOnClickListener { onMove(message, targetB) }
            holder.markReadButton.setOnClickListener { onMarkRead(message) }
            holder.replyButton.setOnClickListener { onReply(message) }
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submitMessages(items: List<Msg>, activeTab: String) {
            messages = items
            tab = activeTab
            notifyDataSetChanged()
        }

        /**
         * Any unknown tab is treated like important.
         */
        private fun getMoveTargets(activeTab: String): Pair<String, String> = when (activeTab) {
            "spam" -> "important" to "other"
            "other" -> "important" to "spam"
            else -> "other" to "spam"
        }

        /**
         * Any tab other than important or spam gets the icon for other.
         */
        private fun iconForTab(tab: String): Int = when (tab) {
            "important" -> R.drawable.ic_msg_to_important
            "spam" -> R.drawable.ic_msg_to_spam
            else -> R.drawable.ic_msg_to_other
        }

        class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val senderView: TextView = itemView.findViewById(R.id.message_sender)
            val bodyView: TextView = itemView.findViewById(R.id.message_body)
            val timeView: TextView = itemView.findViewById(R.id.message_time)
            val moveAIcon: ImageView = itemView.findViewById(R.id.message_move_a)
            val moveBIcon: ImageView = itemView.findViewById(R.id.message_move_b)
            val markReadButton: TextView = itemView.findViewById(R.id.message_mark_read)
            val replyButton: TextView = itemView.findViewById(R.id.message_reply)
            val expandButton: TextView = itemView.findViewById(R.id.message_expand)
            val copyButton: TextView = itemView.findViewById(R.id.message_copy)

            /**
             * Read rows use the secondary color for sender and body; unread rows use the primary
             * color.
             */
            fun bind(message: Msg, showActions: Boolean, expanded: Boolean) {
                val context = itemView.context
                val read = message.read
                val colorPrimary = ContextCompat.getColor(context, R.color.messages_sheet_text_primary)
                val colorSecondary = ContextCompat.getColor(context, R.color.messages_sheet_text_secondary)
                senderView.text = message.sender
                senderView.setTextColor(if (read) colorSecondary else colorPrimary)
                timeView.text = formatTime(message.date)
                val fullText = message.full
                val shownText = if (!fullText.isNullOrBlank()) fullText else message.body
                // needsCollapse is true when there is no separate full text, so whether the arrow
                // shows depends on the body being cut off.
                val needsCollapse = fullText.isNullOrBlank()

                // Collapsed rows show the preview body in at most two lines with an end ellipsis;
                // expanded rows show the full text if any, without a line limit.
                bodyView.text = if (expanded) shownText else message.body
                bodyView.maxLines = if (expanded) Int.MAX_VALUE else 2
                bodyView.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
                bodyView.setTextColor(if (read) colorSecondary else colorPrimary)

                // Copy is offered only on expanded rows.
                copyButton.visibility = if (expanded) View.VISIBLE else View.GONE
                if (expanded) {
                    // The arrow stays visible and flips upside down to offer collapsing.
                    expandButton.visibility = View.VISIBLE
                    expandButton.rotation = 180f
                    expandButton.contentDescription = "Свернуть"
                } else {
                    expandButton.rotation = 0f
                    expandButton.contentDescription = "Развернуть"
                    if (!needsCollapse) {
                        // A separate full text always has more to show.
                        expandButton.visibility = View.VISIBLE
                    } else {
                        expandButton.visibility = View.GONE
                        // Otherwise show the arrow only if the collapsed body got ellipsized;
                        // the tag guards against the row being rebound before the post runs.
                        val tag = message.key
                        itemView.tag = tag
                        bodyView.post {
                            if (itemView.tag != tag) return@post
                            val layout = bodyView.layout
                            // The layout can still be null before measuring; the arrow appears
                            // only if the last shown line has ellipsized characters.
                            if (layout != null && layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0) {
                                expandButton.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                // Mark read shows only for unread rows outside spam; reply only for SMS rows
                // outside spam.
                markReadButton.visibility = if (!read && showActions) View.VISIBLE else View.GONE
                replyButton.visibility = if (showActions && message.kind == 0) View.VISIBLE else View.GONE
            }

            private fun formatTime(timestamp: Long): CharSequence {
                // Zero or negative timestamps show no time. Future times are clamped to now, and
                // the text is an abbreviated relative span with minute resolution.
                if (timestamp <= 0L) return ""
                val now = System.currentTimeMillis()
                val clamped = timestamp.coerceIn(0L, now)
                return DateUtils.getRelativeTimeSpanString(
                    clamped,
                    now,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE,
                )
            }
        }
    }
}
