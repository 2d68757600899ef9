/*
 * Runs a full-screen voice call with one agent, building all its views in code. Once microphone
 * permission is granted, it binds to VoiceCallService, and on a first binding it fetches
 * connection details on a worker thread before asking the service to connect. The service reports
 * progress through a state listener, and updateState turns each state into status text, a
 * once-per-second duration timer, or closing the screen. A second worker thread looks up the
 * agent's avatar and posts it to the wave view. The mic and speaker toggles keep their state in
 * local flags, and onDestroy always clears the listener and unbinds, but hangs up and resets the
 * speaker only when the screen is finishing.
 */
package app.torritor.voicecall

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.calendar.CalendarRepository
import app.callui.ConnectionInfo
import app.callui.VoiceCallClient
import app.callui.WaveBackgroundView
import app.torritor.api.AccountState

import com.android.launcher3.R

import io.veldetra.app.auth.LoginActivity

/**
 * Полноэкранный экран звонка Романа: neuro-аватар, таймер длительности,
 * кнопки микрофона / спикера / завершения. Подключение идёт через [VoiceCallService].
 */
class VoiceCallActivity : Activity(), ServiceConnection {

    private lateinit var neuro: WaveBackgroundView
    private lateinit var stateText: TextView
    private lateinit var micBtn: ImageView
    private lateinit var spkBtn: ImageView

    /**
     * Set only between onServiceConnected and onServiceDisconnected. Every use goes through ?., so
     * calls made before binding or after a disconnect do nothing.
     */
    private var service: VoiceCallService? = null
    private var micMuted = false
    private var speakerOn = false
    /**
     * Zero means the duration timer has not started yet. updateState checks this, so the timer is
     * posted only once per activity instance.
     */
    private var callStartTime = 0L
    private val backgroundColor = -16053486
    private val buttonBackgroundColor = 352321535
    private val lightColor = -1184267
    private val labelColor = -6645072
    private val activeColor = -1750963
    private val speakerActiveColor = -7633921
    private val connectedTextColor = -13651046
    /**
     * onRequestPermissionsResult binds only when the result carries this same code.
     */
    private val permissionRequestCode = 5001

    /** Голос для аватара; по умолчанию Роман, найдём потом в реестре. */
    private var voiceId: String = "12"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every second only while the service is ACTIVE, so any other state stops
     * the loop at its next tick. Example: 125 seconds since callStartTime gives 2 minutes and 5
     * seconds, shown as 2:05 inside the connected string, with the string's first character
     * tinted.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            if (service?.currentState() == VoiceCallService.CallState.ACTIVE) {
                val elapsed = ((SystemClock.elapsedRealtime() - callStartTime) / 1000).toInt()
                val mins = elapsed / 60
                val secs = elapsed % 60
                val timeStr = "$mins:${secs.toString().padStart(2, '0')}"
                val fullText = getString(R.string.voice_i18n_call_connected, timeStr)
                val spanned = SpannableString(fullText)
                spanned.setSpan(
                    ForegroundColorSpan(connectedTextColor),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                stateText.text = spanned
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Экран держим включённым, даже поверх блокировки.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 added activity methods for showing over the lock screen and waking the display;
        // older versions use the equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        // The layout must exist before the avatar loader posts its bitmap, because setNeuroAvatar
        // writes into the neuro view.
        buildLayout()
        startAvatarLoad()

        // Binding waits for microphone permission. If the permission has to be requested,
        // onRequestPermissionsResult either binds or closes the screen.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            bindVoiceService()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode)
        }
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(timerTick)
        // The listener is cleared even on a configuration change, so the service never calls into
        // a destroyed activity. The call itself is hung up only when the screen is finishing,
        // which lets a recreated activity find the call still running through isInCall.
        service?.let {
            runCatching {
                it.setStateListener(null)
                if (isFinishing) it.hangUp()
            }
        }
        // Speaker routing is global to the device, so a finished call turns it back off.
        @Suppress("DEPRECATION")
        if (isFinishing && speakerOn) (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = false
        // Wrapped because no binding exists when the permission was denied, and unbinding a
        // connection that was never bound throws.
        runCatching { unbindService(this) }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as a denial and closes
        // the screen.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            bindVoiceService()
        } else {
            showToast(getString(R.string.voice_i18n_call_need_mic))
            finish()
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // Any binder that is not the service's LocalBinder is ignored, and the screen then stays
        // without a service.
        val boundService = (binder as? VoiceCallService.LocalBinder)?.getService() ?: return
        service = boundService
        boundService.setStateListener { newState -> runOnUiThread { applyState(this, newState) } }
        // A call that is already in progress means the activity was recreated, so only the UI is
        // refreshed and no second connection is made.
        if (boundService.isInCall()) {
            updateState(boundService.currentState())
        } else {
            // Получаем данные подключения и подключаемся.
            Thread {
                // The blocking createCall runs off the main thread, and its result, which may be
                // null, is handed back to the UI thread.
                val info = VoiceCallClient.createCall(applicationContext)
                runOnUiThread { connectWithInfo(this, info, boundService) }
            }.start()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }

    // ── Построение UI ────────────────────────────────────────────────────
    private fun buildLayout() {
        val root = FrameLayout(this).apply { setBackgroundColor(backgroundColor) }

        neuro = WaveBackgroundView(this)
        root.addView(neuro, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Тайтл «VELDETRA OS» вверху, мелким кодом.
        val title = TextView(this).apply {
            text = "VELDETRA OS"
            setTextColor(-10724236)
            textSize = 10.5f
            letterSpacing = 0.2f
            gravity = Gravity.CENTER_HORIZONTAL
        }
        root.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dpToPx(18)
        })

        // Имя + статус — под аватаром.
        val nameBlock = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        nameBlock.addView(TextView(this).apply {
            text = "Роман"
            setTextColor(lightColor)
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
        })
        stateText = TextView(this).apply {
            text = getString(R.string.voice_i18n_call_dialing)
            setTextColor(-3157786)
            textSize = 15f
            setPadding(0, dpToPx(6), 0, 0)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        nameBlock.addView(stateText)
        // The name block is added at the top with no offset. A posted positionLayout call moves it
        // below the avatar after the first layout pass, when the wave view's avatar geometry is
        // known.
        root.addView(nameBlock, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // Расположим имя ниже аватара: после первого layout позиционируем через отступ.
        root.post { positionLayout(nameBlock, this@VoiceCallActivity) }

        // Кнопки — снизу; спикер слева, завершить in the middle (большая красная).
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // The buttons are added left to right as speaker, hang-up, then mic. The hang-up button is
        // larger, at 66dp against 60dp.
        spkBtn = createCircleButton(android.R.drawable.ic_lock_silent_mode_off, buttonBackgroundColor, lightColor, 60).also {
            it.setOnClickListener { onSpeakerClick(this@VoiceCallActivity, it) }
        }
        val hangupButton = createCircleButton(android.R.drawable.sym_action_call, activeColor, Color.WHITE, 66).also {
            it.setOnClickListener { hangUpAndFinish(this@VoiceCallActivity, it) }
        }
        micBtn = createCircleButton(android.R.drawable.ic_btn_speak_now, buttonBackgroundColor, lightColor, 60).also {
            it.setOnClickListener { onMicClick(this@VoiceCallActivity, it) }
        }
        buttons.addView(createLabeledButton(spkBtn, getString(R.string.voice_i18n_call_speaker)))
        buttons.addView(createLabeledButton(hangupButton, getString(R.string.voice_i18n_call_hangup)))
        buttons.addView(createLabeledButton(micBtn, getString(R.string.voice_i18n_call_mic)))

        root.addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPx(40)
        })

        setContentView(root)
    }

    private fun positionLayout(layout: LinearLayout, activity: VoiceCallActivity) {
        val neuroCenterY = activity.neuro.avatarCenterY
        val avatarRadius = activity.neuro.avatarRadius
        // Places the block 20dp below the avatar's lower edge. Example: a centre of 400px, a
        // radius of 120px and density 2 give a downward shift of 400 + 120 + 40 = 560px.
        layout.translationY = neuroCenterY + avatarRadius + activity.dpToPx(20)
    }

    private fun hangUpAndFinish(activity: VoiceCallActivity, v: View) {
        // Also works before the service is bound; in that case the screen simply closes.
        activity.service?.hangUp()
        activity.finish()
    }

    private fun onMicClick(activity: VoiceCallActivity, v: View) {
        activity.toggleMic()
    }

    private fun onSpeakerClick(activity: VoiceCallActivity, v: View) {
        activity.toggleSpeaker()
    }

    private fun loadVoiceAvatar(activity: VoiceCallActivity, context: android.content.Context) {
        // Runs on a worker thread started by startAvatarLoad. Any failure in the agent lookup
        // yields null, and a null or blank id keeps the current voiceId, so the bitmap is then
        // requested for the default id.
        val foundId = runCatching {
            CalendarRepository.listAgents(context).firstOrNull {
                it.name.contains("Роман", ignoreCase = true)
            }?.id
        }.getOrNull()
        if (!foundId.isNullOrBlank()) activity.voiceId = foundId
        // A failed or null bitmap load leaves the avatar unchanged; only a real bitmap is posted
        // to the UI thread.
        val bitmap = runCatching { CalendarRepository.loadBitmap(context, activity.voiceId) }.getOrNull()
        if (bitmap != null) {
            activity.runOnUiThread { setNeuroAvatar(activity, bitmap) }
        }
    }

    private fun applyState(activity: VoiceCallActivity, newState: VoiceCallService.CallState) {
        activity.updateState(newState)
    }

    private fun connectWithInfo(activity: VoiceCallActivity, info: ConnectionInfo?, voiceService: VoiceCallService) {
        // The user may have closed the screen while createCall was running, so a late result is
        // dropped.
        if (activity.isFinishing) return
        // A null result is split by sign-in state: signed-out users are sent to the login screen,
        // and everyone else sees a failure toast. The call screen closes in both cases.
        if (info == null) {
            if (!AccountState.isSignedIn(activity)) {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            } else {
                activity.showToast(activity.getString(R.string.voice_i18n_call_start_failed))
            }
            activity.finish()
            return
        }
        // This only starts the connection; progress arrives through the state listener set in
        // onServiceConnected.
        voiceService.connect(info.url, info.token)
    }

    private fun setNeuroAvatar(activity: VoiceCallActivity, bitmap: Bitmap) {
        // Avoids touching the view of a closing screen when the avatar thread finishes late.
        if (activity.isFinishing) return
        activity.neuro.setAvatar(bitmap)
    }

    // ── Логика звонка ────────────────────────────────────────────────────
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun toggleMic() {
        // The local flag is flipped first and then pushed to the service. The icon tint and the
        // background both follow the same flag.
        micMuted = !micMuted
        service?.setMicMuted(micMuted)
        micBtn.setColorFilter(if (micMuted) activeColor else lightColor)
        // The cast holds because createCircleButton always gives its button a GradientDrawable
        // background.
        val bg = micBtn.background as GradientDrawable
        // Полупрозрачный вариант activeColor.
        bg.setColor(if (micMuted) 0x22E5484D else buttonBackgroundColor)
    }

    private fun toggleSpeaker() {
        speakerOn = !speakerOn
        // Routing is set directly on the AudioManager rather than through the service, and the
        // local flag records it for onDestroy.
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speakerOn
        spkBtn.setColorFilter(if (speakerOn) speakerActiveColor else lightColor)
        val bg = spkBtn.background as GradientDrawable
        // Полупрозрачный вариант speakerActiveColor.
        bg.setColor(if (speakerOn) 0x228B83FF else buttonBackgroundColor)
    }

    private fun updateState(state: VoiceCallService.CallState) {
        when (state) {
            // CONNECTING and RINGING share the dialing text. ACTIVE leaves the text to timerTick,
            // which overwrites it on each tick.
            VoiceCallService.CallState.CONNECTING, VoiceCallService.CallState.RINGING -> {
                stateText.text = getString(R.string.voice_i18n_call_dialing)
            }
            VoiceCallService.CallState.ACTIVE -> {
                // Taking activeSince from the service keeps the count running across activity
                // recreation. A zero or missing value falls back to the current time, so the timer
                // starts at 0:00.
                if (callStartTime == 0L) {
                    val startTime = service?.activeSince() ?: 0L
                    callStartTime = if (startTime > 0L) startTime else SystemClock.elapsedRealtime()
                    mainHandler.post(timerTick)
                }
            }
            VoiceCallService.CallState.ENDED -> {
                stateText.text = getString(R.string.voice_i18n_call_ended)
                // Finishing here means onDestroy runs with isFinishing true, so it hangs up and
                // restores the speaker.
                finish()
            }
            VoiceCallService.CallState.ERROR -> {
                showToast(getString(R.string.voice_i18n_call_error))
                finish()
            }
        }
    }

    /**
     * The application context is passed so the worker thread's repository calls do not use the
     * activity as their Context. The activity itself is still passed in, to receive voiceId and
     * the bitmap.
     */
    private fun startAvatarLoad() {
        val context = applicationContext
        Thread {
            loadVoiceAvatar(this, context)
        }.start()
    }

    // ── Вспомогательные виджеты ──────────────────────────────────────────
    private fun createLabeledButton(button: ImageView, label: String): LinearLayout {
        // The 14dp padding on each side sets the spacing between neighbouring buttons.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpToPx(14), 0, dpToPx(14), 0)
        }
        container.addView(button)
        container.addView(TextView(container.context).apply {
            text = label
            setTextColor(labelColor)
            textSize = 10.5f
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(8), 0, 0)
        })
        return container
    }

    private fun createCircleButton(iconRes: Int, bgColor: Int, iconColor: Int, sizeDp: Int): ImageView {
        return ImageView(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(bgColor)
            }
            setImageResource(iconRes)
            setColorFilter(iconColor)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Padding of one third of the size on every side leaves the middle third for the icon.
            // Example: 60dp at density 2 is 120px, which gives 40px of padding and a 40px icon
            // area.
            val pad = dpToPx(sizeDp) / 3
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp))
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel. Example: 18dp at density 2.625 is 47.25, which gives 47px.
        return Math.round(dp * resources.displayMetrics.density)
    }

    private fun VoiceCallActivity.bindVoiceService() {
        val intent = Intent(this, VoiceCallService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running, and the binder arrives later
        // in onServiceConnected.
        bindService(intent, this, BIND_AUTO_CREATE)
    }

    companion object
}
