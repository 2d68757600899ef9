/*
 * Produces an ordered, duplicate-free list of candidate phrases that combine a note with the
 * leading sentences of a summary, longest first. buildCandidates splits the summary with
 * splitSentences and derives a shorter subject with firstClause. It assembles each combination
 * with joinFirstSentences and collects the results through addUnique.
 */
package app.agenda.text;

import java.util.ArrayList;
import java.util.List;

/** Builds candidate phrases from a note and a summary. Pure, no I/O. */
public abstract class PhraseUtils {

    /**
     * Skips null or blank strings and exact duplicates; the comparison is case-sensitive and uses
     * the untrimmed string.
     */
    public static void addUnique(List<String> list, String str) {
        if (str == null || str.trim().isEmpty() || list.contains(str)) {
            return;
        }
        list.add(str);
    }

    /**
     * Example: note "Demo, room 5" and summary "A. B." give "Demo, room 5 A. B.", "Demo, room 5
     * A.", "Demo. A. B.", "Demo. A.", "A. B.", "A." and then "Demo, room 5". With no sentences
     * only the note remains, and nothing remains if it is blank.
     */
    public static List<String> buildCandidates(String firstMeetingNote, String summary) {
        List<String> out = new ArrayList<>();
        String primaryNote = firstMeetingNote == null ? "" : firstMeetingNote.trim();
        String primarySubject = firstClause(primaryNote);
        String trimmedSummary = summary == null ? null : summary.trim();
        List<String> sentences = splitSentences(trimmedSummary);
        // 1) primaryNote followed by the first N sentences, N descending; then the same for its
        //    first clause, if that differs.
        for (int n = sentences.size(); n >= 1; n--) {
            addUnique(out, joinFirstSentences(primaryNote, sentences, n));
        }
        if (primarySubject != null && !primarySubject.equals(primaryNote)) {
            for (int n = sentences.size(); n >= 1; n--) {
                addUnique(out, joinFirstSentences(primarySubject, sentences, n));
            }
        }
        // 2) first N sentences without primaryNote, N descending.
        for (int n = sentences.size(); n >= 1; n--) {
            addUnique(out, joinFirstSentences("", sentences, n));
        }
        // 3) primaryNote as-is.
        addUnique(out, primaryNote);
        return out;
    }

    public static String joinFirstSentences(String primary, List<String> sentences, int n) {
        StringBuilder sb = new StringBuilder(primary == null ? "" : primary.trim());
        // An n larger than the list is clamped, and a blank primary adds no leading space.
        for (int i = 0; i < n && i < sentences.size(); i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(sentences.get(i));
        }
        return sb.toString().trim();
    }

    /**
     * A sentence ends at '.', '!', '?' or '…' only when a space or the end follows, so "3.5" or
     * the '?' of "?!" do not split; trailing text without a terminator becomes the last sentence.
     */
    public static List<String> splitSentences(String trimmedSummary) {
        List<String> sentences = new ArrayList<>();
        if (trimmedSummary == null) {
            return sentences;
        }
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < trimmedSummary.length(); index++) {
            char ch = trimmedSummary.charAt(index);
            current.append(ch);
            if (ch == '.' || ch == '!' || ch == '?' || ch == '…') {
                boolean endOfSummary = index + 1 >= trimmedSummary.length();
                if (endOfSummary || trimmedSummary.charAt(index + 1) == ' ') {
                    String sentence = current.toString().trim();
                    if (!sentence.isEmpty()) {
                        sentences.add(sentence);
                    }
                    current.setLength(0);
                }
            }
        }
        String remainder = current.toString().trim();
        if (!remainder.isEmpty()) {
            sentences.add(remainder);
        }
        return sentences;
    }

    /**
     * Cuts at the first comma and appends a period, so "Demo, room 5" becomes "Demo."; with no
     * comma, or a comma first, the trimmed input is returned unchanged.
     */
    public static String firstClause(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        int comma = trimmed.indexOf(',');
        if (comma <= 0) {
            return trimmed;
        }
        String clause = trimmed.substring(0, comma);
        return clause + '.';
    }

    /** The day frame as the day line shows it: the trimmed sentence, or "" when there is none. */
    public static String renderFrame(String frame) {
        return frame == null ? "" : frame.trim();
    }
}
