package app.torritor.ask

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.calendar.CalendarRepository
import app.calendar.MarkdownFormatter

/**
 * A one-off question without the chat around it: the "prefill" text (or what is typed) goes to
 * [CalendarRepository.askQuestion] and the answer is shown formatted by [MarkdownFormatter].
 */
class CleanAskSheetActivity : Activity() {

    private lateinit var input: EditText
    private lateinit var send: TextView
    private lateinit var answer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setGravity(Gravity.BOTTOM)
        val pad = (16 * resources.displayMetrics.density).toInt()
        input = EditText(this).apply { hint = "Вопрос" }
        send = TextView(this).apply {
            text = "Спросить"
            setPadding(pad, pad, pad, pad)
            setOnClickListener { ask(input.text?.toString().orEmpty()) }
        }
        answer = TextView(this).apply { setPadding(0, pad, 0, 0) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(input)
            addView(send)
            addView(answer)
        })
        val prefill = intent?.getStringExtra("prefill").orEmpty()
        if (prefill.isNotBlank()) {
            input.setText(prefill)
            ask(prefill)
        }
    }

    private fun ask(raw: String) {
        val question = raw.trim()
        if (question.isEmpty()) return
        send.isEnabled = false
        answer.text = "…"
        val app = applicationContext
        Thread {
            val result = CalendarRepository.askQuestion(app, question, "", "", "clean", "")
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                send.isEnabled = true
                answer.text = if (result.ok) MarkdownFormatter.INSTANCE.format(result.answer) else result.error
            }
        }.start()
    }
}
