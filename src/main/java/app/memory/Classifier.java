package app.memory;

public interface Classifier {

    /** Определить уровень секретности текста */
    SecrecyLabel classify(String text);

    enum Stance {
        /** Поддержка */                                        SUPPORTS,
        /** Опровержение */                                     CONTRADICTS,
        /** Тема другая/ничего не известно */                   SILENT;

        /** Все значения в порядке объявления */
        public static Stance[] all( ) {
            // Returns a new array on each call, so callers may modify it.
            return new Stance[] {SUPPORTS, CONTRADICTS, SILENT};
        }
    }
    /** Метка секретности. */
    final class SecrecyLabel {
        public final String label;
        public final boolean secret;
        public final int sensitivity;
        public final int halfLifeDays;

        public SecrecyLabel(String label, boolean secret, int sensitivity, int halfLifeDays) {
            this.label = label; this.secret = secret;
            this.sensitivity = sensitivity; this.halfLifeDays = halfLifeDays;
        }

        @Override public String toString() {
            return "Classification{" + label + (secret ? ", SECRET" : "")
                    + ", sens=" + sensitivity + ", hl=" + halfLifeDays + "d}";
        }
    }

    /** Отношение утверждения к фактам */
    Stance judge(String claim, String facts);

    /** Дубликат записи по смыслу ли? */
    boolean isDuplicate(String text, String text2);

    boolean hasOverlap(String topic, java.util.List lexicon);

    boolean areRelated(String claim, String claim1);

    /**
     * Holds the per-text result of classifyAll.
     */
    final class ClassifyResult {
        public final boolean classified;
        public final String label;
        public final int level;

        public ClassifyResult(boolean classified, String label, int level) {
            this.classified = classified;
            this.label = label;
            this.level = level;
        }
    }

    /** Пакетная классификация: нечувствительные тексты не классифицируются */
    default ClassifyResult[] classifyAll(java.util.List texts) {
        // Output is aligned by index with texts. Non-sensitive texts are never passed to classify.
        ClassifyResult[] out = new ClassifyResult[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
            final String text = (String)texts.get(i);
            if (!isSensitive(text)) {
                out[i] = new ClassifyResult(false, null, 0);
            } else {
                final SecrecyLabel sl = classify(text);
                if (sl == null) {
                    // The text was sensitive but got no label: classified is true, label is null
                    // and level is 0.
                    out[i] = new ClassifyResult(true, null, 0);
                } else {
                    // level carries the label's halfLifeDays, not its sensitivity.
                    out[i] = new ClassifyResult(true, sl.label, sl.halfLifeDays);
                }
            }
        }
        return out;
    }

    boolean mentionsAny(String topicLabel, java.util.List topicLabelStems);

    boolean isSensitive(String text);

    boolean supports(String claim, java.util.List facts);

    boolean contradicts(String claim, java.util.List facts);

    /** Групповая поддержка */
    default boolean[] supportsAll(java.util.List items, java.util.List facts) {
        // Calls supports once per item, each time with the full facts list.
        boolean[] out = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final String claim = (String)items.get(i);
            out[i] = supports(claim, facts);
        }
        return out;
    }

    /** Пакетное опровержение*/
    default boolean[] matchesAll(java.util.List texts, java.util.List facts) {
        // Each entry is the result of contradicts(text, facts).
        boolean[] out = new boolean[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
            final String text = (String)texts.get(i);
            out[i] = contradicts(text, facts);
        }
        return out;
    }
}
