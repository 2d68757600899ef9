package app.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Greetings and addressing in spoken turns. The person talks to the assistant and calls it by
 * name ("смотри, Ром", "привет, Рома"); such a name is an addressee, not someone from his life,
 * and a turn that only greets, thanks or calls out carries nothing to remember.
 */
public final class Greetings {

    private Greetings() {}

    /** Greeting, thanks, farewell and attention words (lower case, ё as е). */
    private static final Set<String> GREETING_WORDS = new HashSet<>(Arrays.asList(
            "привет", "приветик", "приветствую", "здравствуй", "здравствуйте", "здрасте", "здорово",
            "хай", "hello", "hi", "hey", "добрый", "доброе", "доброй", "утро", "утра", "день",
            "дня", "вечер", "вечера", "ночи", "спокойной", "спасибо", "спасибки", "благодарю",
            "пока", "до", "свидания", "встречи", "увидимся", "слушай", "смотри", "эй", "алло"));

    /** A capitalised word right after a greeting: "привет, Ром", "спасибо Рома". */
    private static final Pattern AFTER_GREETING = Pattern.compile(
            "(?iu:привет|приветик|здравствуй|здравствуйте|здорово|хай|спасибо|пока|слушай|смотри|эй)"
                    + "[\\s,!]+(\\p{Lu}\\p{Ll}+)");
    /** A capitalised word after a comma that closes the clause: "смотри, Ром." */
    private static final Pattern CLOSING_VOCATIVE = Pattern.compile(
            ",\\s*(\\p{Lu}\\p{Ll}+)\\s*(?=[.!?,]|$)");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /** Per addressed word (lower case), the number of turns that address it. */
    public static Map<String, Integer> countAddressees(List<String> turns) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (turns == null) return counts;
        for (String turn : turns) {
            if (turn == null) continue;
            Set<String> names = new HashSet<>();
            for (Pattern p : new Pattern[] {AFTER_GREETING, CLOSING_VOCATIVE}) {
                Matcher m = p.matcher(turn);
                while (m.find()) {
                    String name = key(m.group(1));
                    if (!GREETING_WORDS.contains(name)) names.add(name);
                }
            }
            for (String name : names) counts.merge(name, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Drops turns made only of greetings, thanks and addressees, and strips the addressees that
     * open a turn ("Ром, купи хлеба" gives "купи хлеба"). The order is kept.
     */
    public static List<String> filterMessages(List<String> msgs, Set<String> addressees) {
        List<String> out = new ArrayList<>();
        for (String msg : msgs) {
            if (msg == null) continue;
            // A name this very turn greets or calls counts as addressing too.
            Set<String> called = countAddressees(java.util.Collections.singletonList(msg)).keySet();
            boolean content = false;
            Matcher m = WORD.matcher(msg);
            while (m.find() && !content) {
                String w = key(m.group());
                content = !GREETING_WORDS.contains(w) && !addressees.contains(w) && !called.contains(w);
            }
            if (!content) continue;
            String text = msg.trim();
            while (true) {
                Matcher first = WORD.matcher(text);
                if (!first.find() || first.start() != 0 || !addressees.contains(key(first.group()))) break;
                text = text.substring(first.end()).replaceFirst("^[\\s,!.:—-]+", "");
            }
            out.add(text);
        }
        return out;
    }

    private static String key(String word) {
        return word.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }
}
