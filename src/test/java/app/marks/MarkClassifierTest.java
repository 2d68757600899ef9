/*
 * Checks TextFeatures sender buckets and feature strings, and MarkClassifier.classifyWithModel,
 * which labels text by the nearest stored Mark. When no mark is close enough, the text is blank or
 * the model is empty, the label is "important".
 */
package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules under the inbox tabs: features and nearest-mark labelling. */
public class MarkClassifierTest {
    @Test
    public void senderBucketsAndFeatures() {
        assertEquals("person", TextFeatures.classifySender("Ann Lee"));
        assertEquals("alpha", TextFeatures.classifySender("SHOP"));
        assertEquals("short", TextFeatures.classifySender("900"));
        assertEquals("mobile", TextFeatures.classifySender("+1 (555) 010-2000"));
        assertEquals("unknown", TextFeatures.classifySender("  "));
        // Features are prefixed strings: a lowercased word pair joined by an underscore ("go_to"),
        // "has:url" for the www link, and a "len:" length bucket.
        List<String> f = TextFeatures.extractFeatures("900", "Go to www.x.ru now");
        assertTrue(f.contains("w:go_to"));
        assertTrue(f.contains("has:url"));
        assertTrue(f.contains("len:s"));
    }

    @Test
    public void labelNeedsThresholdAndMustBeatImportant() {
        // Two marks on the same channel with different labels, so each exact text below must pick
        // its own mark.
        MarkClassifier.Model model = new MarkClassifier.Model(List.of(
                new Mark("sms", "Скидки до 70% только сегодня", "spam", 2),
                new Mark("sms", "Код для входа 4821", "important", 1)));
        assertEquals("spam", MarkClassifier.classifyWithModel(model, "sms", "Скидки до 70% только сегодня"));
        assertEquals("important", MarkClassifier.classifyWithModel(model, "sms", "Код для входа 4821"));
        // Nothing close enough: the fallback is important.
        assertEquals("important", MarkClassifier.classifyWithModel(model, "sms", "Купи хлеба"));
        // A blank text and an empty model both give "important" rather than an error.
        assertEquals("important", MarkClassifier.classifyWithModel(model, "sms", " "));
        assertEquals("important", MarkClassifier.classifyWithModel(new MarkClassifier.Model(List.of()), "sms", "x"));
    }
}
