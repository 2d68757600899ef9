// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose engine is
// native and Android-only. It runs no model file: it computes the three stages of the wake-word
// chain that the app loads from its input shape, with the shapes the app expects:
//  [1, n] audio samples         -> [1, 1, frames, 32] log band energies (400-sample frames, hop 160)
//  [b, 76, 32, 1] mel windows   -> [b, 96] means of 96 equal slices of each window
//  anything else (the scorer)   -> [1, 1] logistic of the input's mean
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Interpreter {
    private static final int MELS = 32;
    private int[] inputShape = new int[0];
    private int[] outputShape = {1, 1};

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() == 0) throw new IllegalArgumentException("empty model");
    }

    public void resizeInput(int index, int[] dims) {
        inputShape = dims.clone();
    }

    public void allocateTensors() {
        if (inputShape.length == 2) {
            outputShape = new int[]{1, 1, Math.max(0, (inputShape[1] - 400) / 160 + 1), MELS};
        } else if (inputShape.length == 4) {
            outputShape = new int[]{inputShape[0], 96};
        } else {
            outputShape = new int[]{1, 1};
        }
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(outputShape);
    }

    public void run(Object input, Object output) {
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer out = ((ByteBuffer) output).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] x = new float[in.remaining()];
        in.get(x);
        if (inputShape.length == 2) {
            for (int f = 0; f < outputShape[2]; f++) {
                for (int m = 0; m < MELS; m++) {
                    // Energy of the m-th band (frequencies spaced on a log scale) in frame f.
                    double freq = 60 * Math.pow(8000 / 60.0, m / (double) MELS) / 16000.0;
                    double re = 0, im = 0;
                    for (int i = 0; i < 400; i++) {
                        double a = 2 * Math.PI * freq * i;
                        re += x[f * 160 + i] * Math.cos(a);
                        im += x[f * 160 + i] * Math.sin(a);
                    }
                    out.put((float) Math.log1p(re * re + im * im));
                }
            }
        } else if (inputShape.length == 4) {
            int per = x.length / outputShape[0];
            for (int b = 0; b < outputShape[0]; b++) {
                for (int k = 0; k < 96; k++) {
                    int from = b * per + k * per / 96, to = b * per + (k + 1) * per / 96;
                    double sum = 0;
                    for (int i = from; i < to; i++) sum += x[i];
                    out.put((float) (sum / Math.max(1, to - from)));
                }
            }
        } else {
            double sum = 0;
            for (float v : x) sum += v;
            out.put((float) (1 / (1 + Math.exp(-(sum / Math.max(1, x.length) - 4)))));
        }
    }

    public static class Options {
        public Options setUseXNNPACK(boolean use) {
            return this;
        }

        public Options setNumThreads(int threads) {
            return this;
        }
    }
}
