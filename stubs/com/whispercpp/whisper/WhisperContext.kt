// Stand-in for whisper.cpp's Android binding (com.whispercpp.whisper.WhisperContext), a native
// speech recogniser that can't run here. It recognises no words: transcribeData describes the
// speech it finds, one "[речь N,N с]" entry for each stretch of audio louder than silence.
package com.whispercpp.whisper

import java.io.File
import java.util.Locale

class WhisperContext private constructor(val modelPath: String) {

    suspend fun transcribeData(data: FloatArray, printTimestamp: Boolean = true): String {
        val out = StringBuilder()
        var start = -1
        val window = 1600 // 0.1 s at 16 kHz
        for (w in 0..data.size / window) {
            val from = w * window
            val to = minOf(data.size, from + window)
            var sum = 0.0
            for (i in from until to) sum += data[i] * data[i]
            val loud = to > from && Math.sqrt(sum / (to - from)) > 0.02
            if (loud && start < 0) start = from
            if ((!loud || to == data.size) && start >= 0) {
                out.append(String.format(Locale.ROOT, "[речь %.1f с] ", (to - start) / 16000.0).replace('.', ','))
                start = -1
            }
        }
        return out.toString().trim()
    }

    companion object {
        fun createContextFromFile(filePath: String): WhisperContext {
            require(File(filePath).isFile) { "no model at $filePath" }
            return WhisperContext(filePath)
        }
    }
}
