/*
 * Records microphone audio on a background thread and turns it into text with a Whisper model
 * loaded once from a file in internal storage. startRecording creates a Recorder, whose thread
 * captures 16 kHz mono 16-bit PCM until requestStop or cancel clears its flags. The thread then
 * scales the samples to floats and transcribes them with the shared context from loadContext.
 * Every SttCallback call is posted to the main looper, so callbacks run on the main thread, never
 * on the recorder thread.
 */
package app.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.whispercpp.whisper.WhisperContext
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Wrapper over whisper.cpp: the loaded model stays in memory for the process lifetime.
 * Model: [modelFile] in the internal files dir.
 */
object WhisperEngine {

    // Loaded Whisper model; created lazily and kept for the process lifetime.
    @Volatile private var whisperContext: WhisperContext? = null

    /**
     * Handler on the main looper. post returns the handler's boolean result, which callers here
     * ignore.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The model counts as present when the file exists and is larger than 1 MB. */
    @JvmStatic
    fun hasModel(context: Context): Boolean {
        val file = modelFile(context)
        return file.isFile && file.length() > 1_000_000L
    }

    @JvmStatic
    fun modelFile(context: Context): File = File(context.filesDir, "whisper.bin")

    /**
     * Capture starts before the Recorder is returned, so the caller can stop or cancel it right
     * away. The thread keeps only the application context.
     */
    @JvmStatic
    fun startRecording(context: Context, callback: SttCallback): Recorder {
        val recorder = Recorder()
        recorder.start(context.applicationContext, callback)
        return recorder
    }

    /**
     * Double-checked lazy init: the volatile read skips the lock once the model is loaded, and the
     * second check inside synchronized stops two threads from both loading it. If loading throws,
     * nothing is cached and the next call tries again.
     */
    private fun loadContext(context: Context): WhisperContext {
        whisperContext?.let { return it }
        synchronized(this) {
            whisperContext?.let { return it }
            val file = modelFile(context)
            val loaded = WhisperContext.createContextFromFile(file.absolutePath)
            whisperContext = loaded
            return loaded
        }
    }

    private fun post(block: () -> Unit): Boolean = mainHandler.post { block() }

    interface SttCallback {
        fun onState(recording: Boolean, transcribing: Boolean)
        fun onResult(text: String)
        fun onError(message: String)
    }

    /** Live capture → float16k mono → Whisper. Stop with [Recorder.requestStop]. */
    class Recorder internal constructor() {
        @Volatile private var recording = false
        /**
         * Both flags end the capture loop. stopRequested (set by cancel) also drops the audio;
         * clearing only recording (requestStop) lets it go on to transcription.
         */
        @Volatile private var stopRequested = false

        /**
         * recording is set here, before the thread starts, so a requestStop made right after
         * startRecording returns is not overwritten by the thread.
         */
        fun start(context: Context, callback: SttCallback) {
            recording = true
            thread(name = "whisper-rec") {
                val rate = 16_000
                val minBuf = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                val bufSize = max(minBuf, rate)
                val record = try {
                    // The buffer size argument is in bytes, so bufSize * 2 gives room for bufSize
                    // 16-bit samples. The read buffer holds at least 16 000 samples, one second at
                    // 16 kHz.
                    AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufSize * 2,
                    )
                } catch (t: Throwable) {
                    WhisperEngine.post { callback.onError("Не удалось открыть микрофон") }
                    return@thread
                }
                // A constructed AudioRecord can still be unusable. It is released before the error
                // is reported.
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    record.release()
                    WhisperEngine.post { callback.onError("Микрофон недоступен") }
                    return@thread
                }

                // The initial capacity of 320 000 samples is 20 s at 16 kHz; longer takes grow the
                // list.
                val pcm = ArrayList<Short>(320_000)
                val readBuf = ShortArray(bufSize)
                WhisperEngine.post { callback.onState(recording = true, transcribing = false) }
                try {
                    record.startRecording()
                    // The flags are checked only between reads, so stopping waits for the current
                    // read to return.
                    while (recording && !stopRequested) {
                        val n = record.read(readBuf, 0, readBuf.size)
                        if (n > 0) {
                            for (i in 0 until n) pcm.add(readBuf[i])
                        }
                    }
                } catch (t: Throwable) {
                    Log.w("WhisperStt", "record error", t)
                } finally {
                    // stop can throw if recording never started; release still runs.
                    try { record.stop() } catch (_: Throwable) {}
                    record.release()
                }

                // Cancelled: the state goes back to idle, the audio is dropped, and there is no
                // result or error callback.
                if (stopRequested) {
                    WhisperEngine.post { callback.onState(recording = false, transcribing = false) }
                    return@thread
                }
                // Fewer than 8 000 samples (0.5 s) are reported as an empty result instead of
                // being transcribed.
                if (pcm.size < rate / 2) {
                    WhisperEngine.post {
                        callback.onState(recording = false, transcribing = false)
                        callback.onResult("")
                    }
                    return@thread
                }

                WhisperEngine.post { callback.onState(recording = false, transcribing = true) }
                // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
                val floats = FloatArray(pcm.size) { pcm[it] / 32768f }
                try {
                    val ctx = WhisperEngine.loadContext(context)
                    // runBlocking holds this recorder thread until the suspend transcription
                    // finishes. On first use the model is also loaded here, on this thread.
                    val text = runBlocking { ctx.transcribeData(floats, false) }.trim()
                    WhisperEngine.post {
                        callback.onState(recording = false, transcribing = false)
                        callback.onResult(text)
                    }
                } catch (t: Throwable) {
                    Log.w("WhisperStt", "transcribe error", t)
                    WhisperEngine.post {
                        callback.onState(recording = false, transcribing = false)
                        callback.onError("Не удалось расшифровать")
                    }
                }
            }
        }

        /**
         * Ends capture but keeps the audio, which then goes to transcription unless it is shorter
         * than half a second.
         */
        fun requestStop() {
            recording = false
        }

        /**
         * Unlike requestStop, the captured audio is dropped and nothing is transcribed.
         */
        fun cancel() {
            stopRequested = true
            recording = false
        }
    }
}
