package app.voice;

/** Mel frames of one audio chunk: {@code frames} rows of {@code mels} values, row after row. */
public final class MelspecOutput {
    public final float[] data;
    public final int frames;
    public final int mels;

    public MelspecOutput(float[] data, int frames, int mels) {
        this.data = data;
        this.frames = frames;
        this.mels = mels;
    }
}
