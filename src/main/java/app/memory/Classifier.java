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

    /** Делает ли новое утверждение прежнее неверным? */
    boolean isSupersededBy(String oldClaim, String newClaim);

    boolean isStated(String situation, java.util.List contexts);

    boolean isFeeling(String role, String attitude);

    /**
     * Holds the per-text result of classifyAll.
     */
    final class ClassifyResult {
        public final boolean classified;
        public final String label;
        public final int halfLifeDays;

        public ClassifyResult(boolean classified, String label, int halfLifeDays) {
            this.classified = classified;
            this.label = label;
            this.halfLifeDays = halfLifeDays;
        }
    }

    /** Пакетная классификация: тексты, которые не стоит хранить, не классифицируются */
    default ClassifyResult[] classifyAll(java.util.List texts) {
        // Output is aligned by index with texts. Texts not worth keeping are never passed to classify.
        ClassifyResult[] out = new ClassifyResult[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
            final String text = (String)texts.get(i);
            if (!isWorthKeeping(text)) {
                out[i] = new ClassifyResult(false, null, 0);
            } else {
                final SecrecyLabel sl = classify(text);
                if (sl == null) {
                    // The text was worth keeping but got no label: classified is true, label is null
                    // and halfLifeDays is 0.
                    out[i] = new ClassifyResult(true, null, 0);
                } else {
                    // The result carries the label's halfLifeDays, not its sensitivity.
                    out[i] = new ClassifyResult(true, sl.label, sl.halfLifeDays);
                }
            }
        }
        return out;
    }

    boolean endsItself(String situation, java.util.List contexts);

    boolean isWorthKeeping(String text);

    boolean isAboutSpeaker(String claim, java.util.List facts);

    boolean isBackedBy(String claim, java.util.List facts);

    /** Пакетная проверка isAboutSpeaker */
    default boolean[] areAboutSpeaker(java.util.List items, java.util.List facts) {
        // Calls isAboutSpeaker once per item, each time with the full facts list.
        boolean[] out = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final String claim = (String)items.get(i);
            out[i] = isAboutSpeaker(claim, facts);
        }
        return out;
    }

    /** Пакетная проверка isBackedBy */
    default boolean[] areBackedBy(java.util.List texts, java.util.List facts) {
        // Each entry is the result of isBackedBy(text, facts).
        boolean[] out = new boolean[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
            final String text = (String)texts.get(i);
            out[i] = isBackedBy(text, facts);
        }
        return out;
    }
}
