/*
 * Decides whether two texts share enough keywords to count as similar. keywords lowercases a text,
 * splits it into tokens and passes each token of five or more characters through stem, then drops
 * any stemmed result found in stopWords. isSimilar builds both keyword sets and compares their
 * overlap with the smaller set. The class holds no state, and every member is static.
 */
package app.agenda.text;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keyword-overlap similarity: words of five or more characters are stemmed by suffix stripping and
 * cut to six characters, stop words are dropped, and two texts match when at least 45% of the smaller
 * keyword set is shared.
 */
public abstract class TextSimilarity {
    /**
     * The endings are tried in array order and only the first match is removed, so a longer ending
     * listed early wins over a shorter one that it contains.
     */
    public static final String[] suffixes = {"ались","ться","ется","ются","ался","ишь","ешь","ать","ять","ить","еть","ыть","ами","ями","ого","ему","ому","ыми","ими","ий","ый","ая","ое","ые","ие","ах","ях","ам","ям","ом","ем","ой","ей","ью","ия","ии","ся","а","я","о","е","у","ю","ы","и","ь"};
    /**
     * Entries are compared after stemming, so they are stored in their stemmed, truncated form.
     */
    public static final Set stopWords = new HashSet(Arrays.asList("сегодн","завтр","мож","попроб","стоит","котор","будет","может","прост","немн","чтоб","этог","этом","своим","сво","своих","тольк","важн","такж","очен","сам","мног","дале","позвол","так","легк","когд","дела","день","дням"));

    public static boolean isSimilar(final String first, final String second) {
        Set firstWords = keywords(first);
        Set secondWords = keywords(second);

        // A null or keyword-free text yields an empty set, and an empty set is never similar to
        // anything, even another empty one.
        if (firstWords.isEmpty() || secondWords.isEmpty()) {
            return false;
        }

        int overlap = 0;
        for (Object word : firstWords) {
            if (secondWords.contains(word)) {
                overlap++;
            }
        }
        // Example: if the sets have 4 and 10 keywords and share 2, the ratio is 2/4 = 0.5 and the
        // texts match, while 1 shared keyword gives 0.25 and they do not.
        return (double) overlap / Math.min(firstWords.size(), secondWords.size()) >= 0.45d;
    }

    public static String stem(String word) {
        for (String suffix : suffixes) {
            // A suffix is stripped only if at least three characters remain, so a 7-character
            // token ending in a 3-character entry keeps 4 characters.
            if (word.length() - suffix.length() >= 3 && word.endsWith(suffix)) {
                word = word.substring(0, word.length() - suffix.length());
                break;
            }
        }
        // Example: an 8-letter Latin token matches no ending and is cut to its first 6 letters.
        return word.length() > 6 ? word.substring(0, 6) : word;
    }

    public static Set keywords(String text) {
        Set words = new LinkedHashSet();
        if (text != null) {
            // ё is replaced before splitting because it lies outside the а-я range of the regex
            // and would otherwise break a word in two.
            text = text.toLowerCase().replace('ё', 'е');
            for (String token : text.split("[^а-яa-z0-9]+")) {
                // The length check also discards the empty leading token that split yields when
                // the text starts with a separator.
                if (token.length() >= 5) {
                    String stemmed = stem(token);
                    if (!stopWords.contains(stemmed)) {
                        // A LinkedHashSet drops repeated stems and keeps them in first-seen order.
                        words.add(stemmed);
                    }
                }
            }
        }
        return words;
    }
}
