package app.torritor.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.voice.VoicePrefs
import app.voice.WakeWordModel
import app.voice.WhisperEngine
import deeplink.DeepLinkRouter

/**
 * Фоновое ухо: слушает микрофон, считает вероятность wake-слова ([WakeWordModel]), а после
 * срабатывания расшифровывает фразу ([WhisperEngine]) и отдаёт её в чат.
 */
class VoiceAmbientService : Service() {

    @Volatile private var running = false
    private var worker: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Последняя оценка wake-слова (0..1). */
    @Volatile var lastScore = 0f
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Голосовой помощник", NotificationManager.IMPORTANCE_MIN))
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Слушаю wake-слово")
            .build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (worker == null) {
            running = true
            worker = Thread({ listen() }, "wake-word").also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.join(2000)
        worker = null
        super.onDestroy()
    }

    private fun listen() {
        val prefs = VoicePrefs.INSTANCE
        val model = try {
            WakeWordModel(this)
        } catch (t: Throwable) {
            Log.w(TAG, "wake-word models", t)
            return
        }
        val source = prefs.getAmbientSource(this).takeIf { it >= 0 } ?: MediaRecorder.AudioSource.MIC
        val record = AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2))
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        val chunk = ShortArray(CHUNK)
        val frames = ArrayList<FloatArray>()
        val embeddings = ArrayList<FloatArray>()
        var hits = 0
        var woke = false
        try {
            record.startRecording()
            while (running && !woke) {
                val n = record.read(chunk, 0, CHUNK)
                if (n < CHUNK) continue
                // AGC gate: quiet chunks are silence and reset the run of hits.
                if (prefs.isAmbientAgcEnabled(this) && chunk.maxOf { Math.abs(it.toInt()) } < prefs.getAmbientAgcGate(this)) {
                    hits = 0
                    continue
                }
                val mel = model.melSpectrogram(FloatArray(CHUNK) { chunk[it] / 32768f })
                for (f in 0 until mel.frames) frames += mel.data.copyOfRange(f * mel.mels, (f + 1) * mel.mels)
                while (frames.size >= WINDOW) {
                    val window = FloatArray(WINDOW * mel.mels)
                    for (f in 0 until WINDOW) frames[f].copyInto(window, f * mel.mels)
                    embeddings += model.embed(window, 1)
                    repeat(HOP) { frames.removeAt(0) }
                }
                while (embeddings.size > EMBEDDINGS) embeddings.removeAt(0)
                if (embeddings.size < EMBEDDINGS) continue
                val input = FloatArray(EMBEDDINGS * 96)
                embeddings.forEachIndexed { i, e -> e.copyInto(input, i * 96) }
                lastScore = model.score(input)
                hits = if (lastScore >= prefs.getAmbientThreshold(this)) hits + 1 else 0
                woke = lastScore >= prefs.getAmbientHiconf(this) || hits >= prefs.getAmbientK(this)
            }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
        if (woke) mainHandler.post { onWake() }
    }

    /** После wake-слова: фраза до [UTTERANCE_MS] → Whisper → чат; затем снова слушаем. */
    private fun onWake() {
        worker = null
        if (!running) return
        if (!WhisperEngine.hasModel(this)) {
            onStartCommand(null, 0, 0)
            return
        }
        val recorder = WhisperEngine.startRecording(this, object : WhisperEngine.SttCallback {
            override fun onState(recording: Boolean, transcribing: Boolean) {}
            override fun onResult(text: String) {
                if (text.isNotBlank()) DeepLinkRouter.INSTANCE.launch(this@VoiceAmbientService, "veldetra://chat?say=" + Uri.encode(text))
                if (running) onStartCommand(null, 0, 0)
            }
            override fun onError(message: String) {
                if (running) onStartCommand(null, 0, 0)
            }
        })
        // requestStop() ends the capture and transcribes what was said.
        mainHandler.postDelayed({ recorder.requestStop() }, UTTERANCE_MS)
    }

    companion object {
        private const val TAG = "VoiceAmbient"
        private const val CHANNEL = "voice_ambient"
        private const val NOTIFICATION_ID = 7311
        private const val RATE = 16_000
        private const val CHUNK = 1280
        private const val WINDOW = 76
        private const val HOP = 8
        private const val EMBEDDINGS = 16
        private const val UTTERANCE_MS = 5_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, VoiceAmbientService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceAmbientService::class.java))
        }
    }
}
