// Stand-in for TensorFlow Lite's Tensor (see org.tensorflow.lite.Interpreter in stubs/).
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
