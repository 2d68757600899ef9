package app.memory

import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig

/**
 * Text-only wrapper around the LiteRT-LM Engine/Conversation API, sharing the
 * engine setup that [LiteRtReasoner] uses.
 */
class LiteRtGenerator private constructor(
    private val engine: Engine,
) : AutoCloseable {

    /**
     * Failures while closing are logged and swallowed.
     */
    override fun close() {
        try { engine.close() } catch (e: Throwable) { Log.w(TAG, "close failed", e) }
    }

    /** Single-turn LiteRT-LM inference. Returns the model's text response cut
     *  at the first turn marker (`<end_of_turn>` etc) and trimmed.
     *  The same trimming is used by app.memory.LiteRtReasoner. */
    fun generate(
        system: String?,
        prompt: String,
        temperature: Double,
        topK: Int,
    ): String? {
        // Returns null on any Throwable. Unlike LiteRtReasoner, an empty result is returned as ""
        // rather than null.
        return try {
            val config = ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = topK,
                    topP = 0.95,
                    temperature = temperature,
                    seed = 0,
                ),
            )
            engine.createConversation(config).use { conv ->
                val combined = if (system.isNullOrEmpty()) prompt else "$system\n\n$prompt"
                val msg = conv.sendMessage(combined)
                val raw = msg.contents.contents
                    .filterIsInstance<Content.Text>()
                    .joinToString("") { it.text }
                trimAtStopSequence(raw)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "generate failed", e)
            null
        }
    }

    companion object {
        /**
         * Order here does not matter, since the earliest match in the text wins.
         */
        private val STOP_SEQUENCES = arrayOf("<end_of_turn>", "<start_of_turn>", "<eos>", "<turn|>", "<|turn|>")

        /** Open a fresh Engine + return a generator. Caller is responsible for
         *  close(). CPU backend unless [useGpu] is set. */
        @JvmStatic
        fun open(modelPath: String, maxNumTokens: Int, useGpu: Boolean, cacheDir: String?): LiteRtGenerator? {
            return try {
                val backend = if (useGpu) Backend.GPU() else Backend.CPU()
                val cfg = if (cacheDir != null)
                    EngineConfig(modelPath, backend, cacheDir = cacheDir)
                else EngineConfig(modelPath, backend)
                val eng = Engine(cfg)
                // An initialization failure returns null. The caller owns close() only on success.
                eng.initialize()
                LiteRtGenerator(eng)
            } catch (e: Throwable) {
                Log.e(TAG, "open failed", e)
                null
            }
        }

        /**
         * Cuts at the earliest marker, then trims. For example, "hi <eos>x<end_of_turn>" gives
         * "hi". Text with no marker is only trimmed.
         */
        fun trimAtStopSequence(raw: String): String {
            var cut = -1
            for (s in STOP_SEQUENCES) {
                val i = raw.indexOf(s)
                if (i >= 0 && (cut < 0 || i < cut)) cut = i
            }
            return (if (cut >= 0) raw.substring(0, cut) else raw).trim()
        }

        private const val TAG = "LiteRtGen"
    }
}
