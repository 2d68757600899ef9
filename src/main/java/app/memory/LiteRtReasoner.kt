/*
 * Runs single-turn prompts against one initialized LiteRT-LM engine that the companion factories
 * open and the caller owns. Each query builds a fresh conversation, sends one combined message and
 * closes the conversation, while the engine stays open for later calls. queryModelWithSchema can
 * constrain decoding with a JSON schema and returns the joined, trimmed text. queryModel instead
 * cuts the text at the first turn marker through LiteRtGenerator.trimAtStopSequence. Both return
 * null on empty output or any thrown error.
 */
package app.memory

import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Constraint
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.SamplerConfig

/**
 * On-device model calls over the LiteRT-LM Engine/Conversation API, with
 * optional JSON-schema-constrained output.
 */
class LiteRtReasoner private constructor(
    private val engine: Engine,
) : ClaimAnalyzer(), AutoCloseable {

    /**
     * Errors from closing the engine are logged and swallowed, so close() itself never throws.
     */
    override fun close() {
        try { engine.close() } catch (e: Throwable) { Log.w(TAG, "close failed", e) }
    }

    override fun queryModelWithSchema(
        system: String?,
        prompt: String?,
        jsonSchema: String?,
        temperature: Double,
        maxTokens: Int,
    ): String? {
        return try {
            // A temperature at or below zero selects greedy sampling with topK 1 and temperature
            // 0.0. For example, -0.5 becomes 0.0 with topK 1, while 0.7 stays 0.7 with topK 64.
            val config = ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = if (temperature <= 0.0) 1 else 64,
                    topP = 0.95,
                    temperature = if (temperature <= 0.0) 0.0 else temperature,
                    seed = 0,
                ),
                ephemeral = true,
            )
            engine.createConversation(config).use { conv ->
                val combined = buildPrompt(system, prompt)
                // A null or empty schema falls back to the unconstrained sendMessage call.
                val msg = if (jsonSchema != null && jsonSchema.isNotEmpty()) {
                    conv.sendMessage(combined, constraint = Constraint.fromJsonSchema(jsonSchema))
                } else {
                    conv.sendMessage(combined)
                }
                val text = responseText(msg)
                // Empty text maps to null, so callers see empty output and failure the same way.
                if (text.isEmpty()) null else text
            }
        } catch (e: Throwable) {
            Log.e(TAG, "call failed", e)
            null
        }
    }

    override fun queryModel(
        system: String?,
        prompt: String?,
        temperature: Double,
        maxTokens: Int,
    ): String? {
        return try {
            // Uses a fixed topK of 40 and passes the temperature through unclamped, unlike the
            // schema path.
            val config = ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = 40,
                    topP = 0.95,
                    temperature = temperature,
                    seed = 0,
                ),
            )
            engine.createConversation(config).use { conv ->
                val combined = buildPrompt(system, prompt)
                val msg = conv.sendMessage(combined)
                val raw = responseText(msg)
                // Cuts at the earliest marker found, so "Yes<end_of_turn>more" becomes "Yes".
                val text = LiteRtGenerator.trimAtStopSequence(raw)
                if (text.isEmpty()) null else text
            }
        } catch (e: Throwable) {
            Log.e(TAG, "complete failed", e)
            null
        }
    }

    companion object {
        /**
         * Delegates to openWithMode with useGpu left false, so this entry point always uses the
         * CPU backend; JvmName gives Java callers distinct method names.
         */
        @JvmStatic
        @JvmName("openReasoner")
        fun open(modelPath: String, cacheDir: String?): LiteRtReasoner? =
            openWithMode(modelPath, cacheDir)

        /** [useGpu] selects the GPU backend; otherwise the engine runs on CPU. */
        @JvmStatic
        @JvmName("openReasonerWithMode")
        fun openWithMode(modelPath: String, cacheDir: String? = null, useGpu: Boolean = false): LiteRtReasoner? {
            // cacheDir goes into the config only when non-null. The engine must be initialized
            // before it is wrapped, and a failure anywhere, including in initialize(), is logged
            // and returns null instead of throwing.
            return try {
                val backend = if (useGpu) Backend.GPU() else Backend.CPU()
                val config = if (cacheDir != null) {
                    EngineConfig(modelPath, backend, cacheDir = cacheDir)
                } else {
                    EngineConfig(modelPath, backend)
                }
                val eng = Engine(config)
                eng.initialize()
                LiteRtReasoner(eng)
            } catch (e: Throwable) {
                Log.e(TAG, "open failed", e)
                null
            }
        }

        /** Joins the text parts of the response and trims the result. */
        private fun responseText(msg: Message): String {
            return msg.contents.contents
                .filterIsInstance<Content.Text>()
                .joinToString("") { it.text }
                .trim()
        }

        /**
         * Null parts become empty, and the system text is joined with a blank line only when
         * non-empty: (null, "Hi") gives "Hi", and ("Be brief", "Hi") gives "Be brief\n\nHi".
         */
        private fun buildPrompt(system: String?, prompt: String?): String {
            val s = system ?: ""
            val p = prompt ?: ""
            return if (s.isEmpty()) p else "$s\n\n$p"
        }

        private const val TAG = "LiteRtReasoner"
    }
}
