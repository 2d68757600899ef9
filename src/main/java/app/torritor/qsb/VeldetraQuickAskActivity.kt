package app.torritor.qsb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.torritor.ask.CleanAskSheetActivity
import app.torritor.search.TorritorRecentSuggestionProvider
import app.torritor.trip.TripStore
import com.android.launcher3.R
import deeplink.DeepLinkRouter

/**
 * Compact "ask" bottom sheet. A typed query is sent to the trip service; trip additions and
 * clarifying questions are handled right here, everything else is handed to the full chat
 * through veldetra:// deep links:
 *   - voice button -> veldetra://chat?voice=1&assistant=roman
 *   - chat button / empty send -> veldetra://chat?resume=1
 *   - query the service routes to chat -> veldetra://chat?say=<encoded>&assistant=roman
 *   - clean button -> [CleanAskSheetActivity]
 */
class VeldetraQuickAskActivity : Activity() {

    /** The query sent on the first submit; answers to clarifying questions do not replace it. */
    private var query: String? = null

    /** Non-null while the service has asked a clarifying question and the user's answer is awaited
     * (shown as the input hint). */
    private var pendingClarification: String? = null

    /** Ordered (asked, answered) pairs from completed clarify steps, sent along with [query]. */
    private val history = mutableListOf<Pair<String, String>>()

    /** True while a query round is in flight; sends in the meantime are ignored. */
    private var sending = false

    private fun configureWindow() {
        setFinishOnTouchOutside(true)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            // Dim whatever is behind the sheet so it reads as a layer over the home screen.
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.5f }
            // Full width, as tall as its content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * One query round against the trip service: created -> confirm and close, clarify -> ask the
     * question and wait for the answer, chat -> hand the query off to the full chat, anything else
     * -> report the error and close. Runs on a background thread and posts the result to the UI.
     */
    private fun sendTripQuery(query: String, history: List<Pair<String, String>>, sendButton: TextView?) {
        // Blocking call. It runs on the thread started in sendQuery, never on the UI thread.
        val result = TripStore.quickAdd(applicationContext, query, history)
        runOnUiThread {
            // The sheet may have been closed while the request ran, in which case its views are
            // left alone.
            if (isFinishing) return@runOnUiThread
            sending = false
            // Restores the label that sendQuery replaced with "…" while the request was in flight.
            sendButton?.text = getString(R.string.quick_ask_send)
            when (result.status) {
                "created" -> {
                    // A whenText of "10:00" adds " · 10:00" to the toast; a blank one adds
                    // nothing.
                    val whenSuffix = if (result.whenText.isNotBlank()) " · ${result.whenText}" else ""
                    val title = result.title.ifBlank { "готово" }
                    showToast("✓ Добавил: $title$whenSuffix")
                    finish()
                }
                "clarify" -> {
                    // Keep the sheet open with the question as the input hint so the user can answer.
                    pendingClarification = result.question
                    val input = findViewById<EditText?>(R.id.quick_ask_input)
                    // Cleared so the next send is read as the answer to the question rather than
                    // as a repeat of the old query.
                    input?.setText("")
                    input?.hint = result.question
                    showToast(result.question)
                    input?.requestFocus()
                }
                "chat" -> openDeepLink("veldetra://chat?say=${Uri.encode(query)}&assistant=roman") // hand the conversation off to the chat
                else -> {
                    showToast("Не вышло: ${result.error.ifBlank { "не удалось" }}")
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A veldetra:// link opened from outside goes where the router sends it.
        intent?.data?.let { openDeepLink(it.toString()); return }
        setContentView(R.layout.activity_quick_ask)
        configureWindow()

        val input = findViewById<EditText>(R.id.quick_ask_input)
        findViewById<TextView>(R.id.quick_ask_send).setOnClickListener {
            submitQuery(input.text?.toString().orEmpty())
        }

        // The mic hands the user to the full chat in voice mode.
        findViewById<TextView>(R.id.quick_ask_voice).setOnClickListener {
            openDeepLink("veldetra://chat?voice=1&assistant=roman")
        }
        findViewById<TextView>(R.id.quick_ask_chat).setOnClickListener {
            openDeepLink("veldetra://chat?resume=1")
        }
        findViewById<TextView>(R.id.quick_ask_clean).setOnClickListener {
            // A failed start is swallowed, and the sheet closes either way.
            runCatching {
                startActivity(Intent(this, CleanAskSheetActivity::class.java))
            }
            finish() // collapse this sheet so the clean sheet owns the screen/back
        }

        // An entry point can pre-fill the input; with "autosend" the pre-filled query is sent at once.
        intent?.getStringExtra("prefill")?.takeIf { it.isNotBlank() }?.let { prefill ->
            input.setText(prefill)
            input.setSelection(prefill.length)
            // Posted so the send runs after onCreate returns and the window and views are set up.
            if (intent?.getBooleanExtra("autosend", false) == true) input.post { submitQuery(prefill) }
        }
        input.requestFocus()
        // Keyboard Send/Done works like the send button.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                submitQuery(input.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
        // Pull the keyboard up with the sheet so the input isn't hidden behind it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun openDeepLink(link: String) {
        DeepLinkRouter.INSTANCE.launch(this, link)
        // Don't leave the sheet lingering underneath the opened chat.
        finish()
    }

    private fun submitQuery(raw: String) {
        if (sending) return
        val text = raw.trim()

        if (text.isEmpty()) {
            if (pendingClarification == null) {
                // An empty send opens the full chat.
                openDeepLink("veldetra://chat?resume=1")
            }
            // While a clarifying question is pending an empty send does nothing.
            return
        }

        val question = pendingClarification
        if (question != null) {
            // This send answers the pending question: pair it with the question it answers.
            history.add(question to text)
            // Cleared before sending, so an empty send opens the chat again unless the service
            // asks another question.
            pendingClarification = null
        } else {
            // With no question pending, the text becomes the query. History is kept as it is.
            query = text
            TorritorRecentSuggestionProvider.saveRecentQuery(this, text)
        }
        sendQuery()
    }

    private fun sendQuery() {
        // Nothing is sent until a query has been set.
        val queryToSend = query ?: return
        sending = true

        val btn = findViewById<TextView?>(R.id.quick_ask_send)
        // Shows the request is in flight. The label is restored on the UI thread when the result
        // arrives.
        btn?.text = "…"
        // Copied on the UI thread so the worker reads a fixed list while later answers are
        // appended.
        val historyToSend = history.toList()

        Thread { sendTripQuery(queryToSend, historyToSend, btn) }.start()
    }

    private fun showToast(text: String) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }
}
