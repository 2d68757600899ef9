package app.sms;

/**
 * Maps classifier labels and stored verdict names to verdicts and back,
 * and builds the one-line spam snippet.
 */
public abstract class SmsVerdicts {
    /**
     * Any label other than "spam" or "other", including null, maps to IMPORTANT.
     */
    public static SmsVerdict parseVerdict(String label) {
        if ("spam".equals(label)) return SmsVerdict.SPAM;
        if ("other".equals(label)) return SmsVerdict.OTHER;
        return SmsVerdict.IMPORTANT;
    }

    public static SmsVerdict parseStoredVerdict(String name) {
        return parseVerdict(name);
    }

    /**
     * A null verdict is written as "important", matching parseVerdict's default.
     */
    public static String verdictToName(SmsVerdict verdict) {
        if (verdict == SmsVerdict.SPAM) return "spam";
        if (verdict == SmsVerdict.OTHER) return "other";
        return "important";
    }

    /**
     * Collapses whitespace runs to single spaces and trims. Text over 60 characters is cut to 60
     * and gets an ellipsis.
     */
    public static String snippet(String body) {
        if (body == null) return "";
        String s = body.replaceAll("\\s+", " ").trim();
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }
}
