/*
 * Produces embedding vectors through a native JNI library, holding the native handle from open
 * until close.
 */
package app.memory;

import io.veldetra.app.cascade.LlamaJni;

/**
 * TextEmbedder backed by native embeddings via JNI.
 */
public final class LlamaEmbedder implements TextEmbedder, AutoCloseable {

    public final long handle;

    public LlamaEmbedder(long handle) {
        this.handle = handle;
    }

    public static LlamaEmbedder open(String modelPath, int threads, int contextSize) {
        // Returns null instead of throwing when the library is not loaded or init yields a zero
        // handle.
        if (!LlamaJni.isLoaded()) return null;
        long h = LlamaJni.nativeInitEmbed(modelPath, threads, contextSize);
        if (h == 0L) return null;
        return new LlamaEmbedder(h);
    }

    @Override
    public float[] embed(String text) {
        // Null or empty text gives null without a native call; EmbeddingClusterer then skips the
        // item and caches nothing.
        if (text == null || text.isEmpty()) return null;
        return LlamaJni.nativeEmbed(handle, text);
    }

    @Override
    public void close() {
        LlamaJni.nativeFree(handle);
    }

    @Override
    public String getModelId() {
        // Stored with cached vectors; a cached vector is reused only when this id matches.
        return "bge-m3-q4";
    }
}
