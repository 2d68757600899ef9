/*
 * Runs the three-stage wake-word chain from assets. melSpectrogram turns audio samples into frames
 * × mels floats. embed takes batches shaped 76 × 32 × 1 and returns 96 floats per item. score
 * feeds an embedding to the classifier and returns its single output. batchSize and inputSize
 * record the shapes the interpreters were last sized for, so a tensor reallocation happens only
 * when a call brings a new length or batch.
 */
package app.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

/**
 * On-device wake-word engine: a TFLite chain of melspectrogram, embedding and classifier models
 * loaded from the app's assets.
 */
public final class WakeWordModel implements VoiceEngine {

    public final Interpreter wakeWordInterpreter;
    public final Interpreter embeddingInterpreter;
    public final Interpreter melInterpreter;
    /**
     * This field and inputSize mirror the interpreter input shapes set in the constructor and are
     * updated whenever a call resizes them.
     */
    public int batchSize;
    public int inputSize;

    public WakeWordModel(final Context context) {
        this.batchSize = 1;
        this.inputSize = 1280;
        AssetManager assetManager = context.getAssets();
        // The mel model runs without XNNPACK, while the embedding and classifier models get
        // XNNPACK with two threads.
        Interpreter.Options singleThreadOptions = new Interpreter.Options().setUseXNNPACK(false);
        Interpreter.Options multiThreadOptions = new Interpreter.Options().setUseXNNPACK(true).setNumThreads(2);

        MappedByteBuffer melModelBuffer = loadModel(assetManager, "voice/melspectrogram.tflite");
        this.melInterpreter = new Interpreter(melModelBuffer, singleThreadOptions);

        MappedByteBuffer embeddingModelBuffer = loadModel(assetManager, "voice/embedding_model.tflite");
        this.embeddingInterpreter = new Interpreter(embeddingModelBuffer, multiThreadOptions);

        MappedByteBuffer wakeWordModelBuffer = loadModel(assetManager, "voice/veldetra.tflite");
        this.wakeWordInterpreter = new Interpreter(wakeWordModelBuffer, multiThreadOptions);

        // The mel input is sized to 1280 samples to match the initial inputSize, so the first
        // 1280-sample call skips reallocation.
        this.melInterpreter.resizeInput(0, new int[]{1, 1280});
        this.melInterpreter.allocateTensors();
        this.embeddingInterpreter.resizeInput(0, new int[]{1, 76, 32, 1});
        this.embeddingInterpreter.allocateTensors();
        // The classifier keeps the input shape stored in its model file.
        this.wakeWordInterpreter.allocateTensors();
    }

    @Override
    public MelspecOutput melSpectrogram(final float[] audio) {
        // Example: a 1600-sample call after 1280 resizes once, and later 1600-sample calls reuse
        // the allocated tensors.
        if (audio.length != this.inputSize) {
            this.melInterpreter.resizeInput(0, new int[]{1, audio.length});
            this.melInterpreter.allocateTensors();
            this.inputSize = audio.length;
        }
        ByteBuffer inputBuffer = allocateBuffer(audio.length);
        inputBuffer.asFloatBuffer().put(audio);
        ((Buffer) inputBuffer).rewind();

        // The shape is read after any resize, so frames reflects the current audio length.
        int[] outputShape = this.melInterpreter.getOutputTensor(0).shape();
        // The output shape holds frames at index 2 and mels at index 3.
        int frames = outputShape[2];
        int mels = outputShape[3];
        // Example: if the shape reports 5 frames and 32 mels, 160 floats (640 bytes) are
        // allocated.
        int outputSize = frames * mels;
        ByteBuffer outputBuffer = allocateBuffer(outputSize);
        this.melInterpreter.run(inputBuffer, outputBuffer);
        ((Buffer) outputBuffer).rewind();

        float[] outputArray = new float[outputSize];
        outputBuffer.asFloatBuffer().get(outputArray);
        return new MelspecOutput(outputArray, frames, mels);
    }

    @Override
    public float[] embed(final float[] data, final int batchSize) {
        if (batchSize != this.batchSize) {
            this.embeddingInterpreter.resizeInput(0, new int[]{batchSize, 76, 32, 1});
            this.embeddingInterpreter.allocateTensors();
            this.batchSize = batchSize;
        }
        // data is expected to hold batchSize × 76 × 32 floats, that is 2432 per item.
        ByteBuffer inputBuffer = allocateBuffer(data.length);
        inputBuffer.asFloatBuffer().put(data);
        ((Buffer) inputBuffer).rewind();
        // Example: a batch of 2 gives 192 output floats.
        int outputSize = 96 * batchSize;
        ByteBuffer outputBuffer = allocateBuffer(outputSize);
        this.embeddingInterpreter.run(inputBuffer, outputBuffer);
        ((Buffer) outputBuffer).rewind();

        float[] outputArray = new float[outputSize];
        outputBuffer.asFloatBuffer().get(outputArray);
        return outputArray;
    }

    @Override
    public float score(final float[] embedding) {
        ByteBuffer inputBuffer = allocateBuffer(embedding.length);
        inputBuffer.asFloatBuffer().put(embedding);
        ((Buffer) inputBuffer).rewind();
        // The classifier yields one float, read back from index 0.
        ByteBuffer outputBuffer = allocateBuffer(1);
        this.wakeWordInterpreter.run(inputBuffer, outputBuffer);
        ((Buffer) outputBuffer).rewind();
        return outputBuffer.asFloatBuffer().get(0);
    }

    public ByteBuffer allocateBuffer(final int count) {
        // Each float takes 4 bytes. The buffer is direct and in native byte order because the
        // interpreter reads its raw memory.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder());
    }

    public MappedByteBuffer loadModel(final AssetManager assetManager, final String fileName) {
        try {
            // openFd works only for assets stored uncompressed in the package.
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName);
            try (FileInputStream fileInputStream = assetFileDescriptor.createInputStream()) {
                FileChannel fileChannel = fileInputStream.getChannel();
                long startOffset = assetFileDescriptor.getStartOffset();
                long declaredLength = assetFileDescriptor.getDeclaredLength();
                // The start offset and declared length select the model's region inside the
                // package file. The mapping stays valid after the stream is closed.
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            }
        } catch (IOException e) {
            // The IOException propagates unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception is rethrown without being
        // declared. The RuntimeException return type lets callers write throw to end the method.
        throw (T) thrown;
    }
}
