package app.voice;

/** The wake-word chain: audio → mel frames → embeddings → wake score. */
public interface VoiceEngine {
    MelspecOutput melSpectrogram(float[] audio);

    float[] embed(float[] data, int batchSize);

    float score(float[] embedding);
}
