/*
 * Answers prompts through a native JNI model as a ClaimAnalyzer, owning the handle from create
 * until close. queryModelWithSchema passes a JSON schema to the native completion call, while
 * queryModel generates freely. Both map null or empty native output to null.
 */
package app.memory;

import io.veldetra.app.cascade.LlamaJni;

/**
 * ClaimAnalyzer backed by a native LLM via JNI.
 */
public final class LlamaTextGenerator extends ClaimAnalyzer implements AutoCloseable {

    public final long handle;

    public LlamaTextGenerator(long handle) {
        this.handle = handle;
    }

    public static LlamaTextGenerator create(String modelPath, int threads, int contextSize) {
        // Like LlamaEmbedder.open, returns null rather than throwing when the library is not
        // loaded or init fails.
        if (!LlamaJni.isLoaded()) return null;
        long h = LlamaJni.nativeInit(modelPath, threads, contextSize);
        if (h == 0L) return null;
        return new LlamaTextGenerator(h);
    }

    @Override
    public void close() {
        LlamaJni.nativeFree(handle);
    }

    @Override
    public String queryModelWithSchema(String systemPrompt, String userMessage,
                                           String schemaJson, double temperature, int maxTokens) {
        String r = LlamaJni.nativeComplete(handle, systemPrompt, userMessage,
                schemaJson, (float) temperature, maxTokens);
        // Schema output is returned untrimmed, whereas queryModel trims its result.
        return (r == null || r.isEmpty()) ? null : r;
    }

    @Override
    public String queryModel(String systemPrompt, String userMessage,
                                 double temperature, int maxTokens) {
        String r = LlamaJni.nativeGenerate(handle, systemPrompt, userMessage,
                (float) temperature, maxTokens);
        return (r == null || r.isEmpty()) ? null : r.trim();
    }
}
