/*
 * Static forwarders to MarkClassifier; loadModel builds a model from disk once so it can be passed
 * repeatedly to classifyWithModel instead of rereading marks for each message.
 */
package app.marks;

import android.content.Context;

public abstract class MarkClassifierKt {
    public static String classify(Context context, String sender, String text) {
        return MarkClassifier.classify(context, sender, text);
    }

    public static String classifyWithModel(MarkClassifier.Model model, String sender, String text) {
        return MarkClassifier.classifyWithModel(model, sender, text);
    }

    public static MarkClassifier.Model loadModel(Context context) {
        return MarkClassifier.createModel(context);
    }
}
