// Stand-in for the LiteRT-LM on-device engine (native, Android-only; no served release has the
// API the app uses). Only the members app.memory.LiteRtGenerator and LiteRtReasoner call. The
// model file must exist; replies are computed from the message by the llama.cpp stand-in's
// completion (JSON fitting the constraint's schema, or plain text).
package com.google.ai.edge.litertlm

import io.veldetra.app.cascade.LlamaJni

sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int)

class ConversationConfig(val samplerConfig: SamplerConfig, val ephemeral: Boolean = false)

class Constraint private constructor(val schema: String) {
    companion object {
        fun fromJsonSchema(schema: String) = Constraint(schema)
    }
}

sealed class Content {
    class Text(val text: String) : Content()
}

class Contents(val contents: List<Content>)

class Message(val contents: Contents)

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var handle = 0L

    fun initialize() {
        handle = LlamaJni.nativeInit(config.modelPath, 1, 0)
        check(handle != 0L) { "model not found: ${config.modelPath}" }
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(handle != 0L) { "engine not initialized" }
        return Conversation(handle, config)
    }

    override fun close() {
        LlamaJni.nativeFree(handle)
        handle = 0L
    }
}

class Conversation(private val handle: Long, private val config: ConversationConfig) : AutoCloseable {

    /**
     * With a constraint, the text after the last blank line is the item to fill the schema from
     * and what precedes it the instructions; a free answer is made from the whole message's data.
     */
    fun sendMessage(text: String, constraint: Constraint? = null): Message {
        val cut = text.lastIndexOf("\n\n")
        val system = if (cut < 0) "" else text.substring(0, cut)
        val user = if (cut < 0) text else text.substring(cut + 2)
        val temp = config.samplerConfig.temperature.toFloat()
        val reply = if (constraint != null) {
            LlamaJni.nativeComplete(handle, system, user, constraint.schema, temp, 512)
        } else {
            LlamaJni.nativeGenerate(handle, system, text, temp, 512)
        }
        return Message(Contents(listOf(Content.Text(reply))))
    }

    override fun close() {}
}
