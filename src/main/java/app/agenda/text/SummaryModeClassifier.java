package app.agenda.text;

/** Tags a card as GENERATED, SHAPE or NONE. Pure logic. */
public abstract class SummaryModeClassifier {

    /**
     * GENERATED: the raw model text is not blank and the trusted text equals the final text.
     * SHAPE: otherwise, if a shape note is present. NONE: no shape note either.
     */
    public static String classifyMode(String rawModelCtx, String finalText, String modelTrustedCtx,
                                      String shapeNote) {
        // A null trusted text can never yield GENERATED. A null final text fails the equals check
        // too.
        if (!isBlank(rawModelCtx) && modelTrustedCtx != null
                && modelTrustedCtx.equals(finalText)) {
            return "GENERATED";
        }
        // Blank means null, or only characters that String.trim removes.
        if (!isBlank(shapeNote)) {
            return "SHAPE";
        }
        return "NONE";
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
