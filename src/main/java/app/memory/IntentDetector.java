package app.memory;

import java.util.regex.Pattern;

/**
 * Detects intent signals in raw text content using a dictionary of Russian patterns.
 */
public abstract class IntentDetector {

    /**
     * Russian patterns for intent signals.
     * Matches first-person self-expression: "я хочу", "я люблю", "мне важно", "мне нравится", etc.
     */
    public static final Pattern INTENT_PATTERN = Pattern.compile(
            "(?iu)"
                    // перед совпадением не должно быть русской буквы (не матчим внутри слова)
                    + "(?<![\u0430-\u044f\u0451])"
                    // я + отрицания/частицы + глагол намерения или привычки
                    + "(я\\s+(не\\s+|всё\\s+чаще\\s+|уже\\s+|давно\\s+|постепенно\\s+)*"
                    + "(ценю|хочу|хотел[аи]?|люблю|понял[аи]?|понимаю|чувствую|считаю|верю|думаю"
                    + "|знаю|помню|замечаю|вижу|стал[аи]?|начал[аи]?|перестал[аи]?"
                    + "|научил|разучил|стараюсь|предпочитаю|боюсь|жалею|горжусь"
                    + "|устал[аи]?|привык[лаи]*|терпеть|сомневаюсь|надеюсь|мечтаю"
                    + "|избегаю|выбираю|отказываюсь)"
                    // мне + важно, нравится, кажется, хочется …
                    + "|мне\\s+(не\\s+)?"
                    + "(важно|важна|важен|важны|нравится|нравятся|кажется|хочется|интересно"
                    + "|тяжело|легко|проще|спокойнее|стыдно|жаль|странно|близко)"
                    // меня + раздражает, беспокоит …
                    + "|меня\\s+(не\\s+|же\\s+|давно\\s+|уже\\s+|теперь\\s+|всё\\s+чаще\\s+"
                    + "|в\\s+первую\\s+очередь\\s+|по-настоящему\\s+)*"
                    + "(будет\\s+|будут\\s+)?"
                    + "(раздражает|раздражают|беспокоит|беспокоят|волнует|волнуют"
                    + "|радует|радуют|бесит|задевает|злит|пугает"
                    + "|интересует|интересуют|интересовать|интересно"
                    + "|цепляет|трогает)"
                    // для меня + …
                    + "|для\\s+меня\\s+"
                    // моя/мой/моё + способ, путь, правило, принцип
                    + "|мо[йяё]\\s+(способ|путь|правило|принцип)"
                    + "|я\\s+бы\\s+(не\\s+)?(хотел|стал|смог))"
    );

    /**
     * Проверить, является ли тип значащим (value, belief, preference, intent).
     */
    public static boolean isValueType(String type) {
        // Exact, case-sensitive comparison against four type names; a null or differently cased
        // type gives false.
        return "value".equals(type)
                || "belief".equals(type)
                || "preference".equals(type)
                || "intent".equals(type);
    }

    /**
     * Проверить, совпадает ли текст с паттерном интента.
     *
     * @param text текст для проверки
     * @return true если текст содержит маркер намерения
     */
    public static boolean matchesIntent(String text) {
        // Null text counts as no intent. find() searches anywhere in the text, so one matching
        // clause is enough. The lookbehind only rules out a match that starts inside a word.
        return text != null && INTENT_PATTERN.matcher(text).find();
    }

    /**
     * Вычислить вес интента по паттерну.
     *
     * @param text текст параграфа
     * @param type тип узла
     * @return множитель веса: 3.0 для value/belief/preference/intent с интентом, 1.5 для прочих типов с интентом, 1.0 без интента
     */
    public static double intentWeight(String text, String type) {
        // Without a marker the type is ignored, so even an "intent" node with no first-person
        // phrase gets the neutral 1.0.
        if (!matchesIntent(text)) {
            return 1.0;
        }
        // Reached only after a marker was found. Any other type, including null, gets 1.5 for the
        // same text.
        if (isValueType(type)) {
            return 3.0;
        }
        return 1.5;
    }
}
