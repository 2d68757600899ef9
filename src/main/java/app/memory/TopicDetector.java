package app.memory;

import java.util.EnumSet;
import java.util.Set;

/**
 * TopicDetector — эвристика «какая это тема чувствительности» по корням слов.
 *
 * Детектор даёт множество {@link Topic}, корень которых встречается в тексте.
 * Корень засчитывается, только если он стоит в начале слова (перед ним начало
 * строки или не буквенно-цифровой символ).
 */
public abstract class TopicDetector {
    /**
     * Набор тем чувствительности. Корни тем — в {@link #TOPIC_STEMS}.
     */
    public enum Topic {
        HEALTH("здоровье"),
        MONEY("деньги"),
        RELATIONSHIPS("отношения"),
        BELIEFS("убеждения"),
        LEGAL("закон"),
        ADDICTION("зависимости"),
        INTIMATE("интимное");

        public final String label;

        Topic(String label) {
            this.label = label;
        }

        /**
         * Короткая русская метка темы.
         */
        public String getLabel() {
            return label;
        }

        /**
         * Новый массив всех тем.
         */
        public static Topic[] all() {
            // A fresh array each call, so callers may modify it freely.
            return new Topic[]{HEALTH, MONEY, RELATIONSHIPS, BELIEFS, LEGAL, ADDICTION, INTIMATE};
        }
    }

    /**
     * Корни тем в нормализованном нижнем регистре; индекс строки совпадает с
     * индексом темы в {@link #TOPICS}.
     */
    public static final String[][] TOPIC_STEMS = {
            // HEALTH
            {"болезн", "заболева", "диагноз", "врач", "больниц", "поликлиник",
                    "лекарств", "таблетк", "депресс", "тревожност", "паническ",
                    "психотерап", "психиатр", "операци", "онколог", "диабет", "аллерги",
                    "бессонниц", "симптом", "лечени", "лечить", "госпитал", "обезболива",
                    "антидепресс"},
            // MONEY
            {"долги", "долгов", "задолжен", "кредит", "ипотек", "зарплат", "займ",
                    "банкрот", "накоплен", "коллектор", "просрочк", "безденеж",
                    "нищет", "микрозайм", "рассрочк"},
            // RELATIONSHIPS
            {"развод", "расстал", "расставан", "ссор", "свидани", "бывш", "замуж",
                    "влюб", "любовник", "любовниц", "ревнует", "ревност", "тещ",
                    "свекров", "разошлись", "изменил", "изменяет", "измены", "брачн"},
            // BELIEFS
            {"религ", "церков", "молитв", "атеист", "православ", "ислам", "буддиз",
                    "иудаи", "политическ", "голосовал", "верующ"},
            // LEGAL
            {"судебн", "полици", "адвокат", "штраф", "уголовн", "пристав", "арестова",
                    "прокурат", "следовател"},
            // ADDICTION
            {"алкогол", "запой", "курит", "сигарет", "зависимост", "наркот",
                    "бросил пить", "выпива"},
            // INTIMATE
            {"секс", "интимн", "беремен", "аборт", "контрацеп", "ориентаци"}
    };

    /**
     * The order must match the rows of TOPIC_STEMS, since detectTopics maps row t to TOPICS[t].
     */
    public static final Topic[] TOPICS = {
            Topic.HEALTH, Topic.MONEY, Topic.RELATIONSHIPS, Topic.BELIEFS,
            Topic.LEGAL, Topic.ADDICTION, Topic.INTIMATE,
    };

    /**
     * Нормализация для сверки: нижний регистр, ё→е.
     */
    public static String normalize(String text) {
        // The length is kept character for character. Null text throws here; detectTopics checks
        // for null first.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char lc = Character.toLowerCase(c);
            // ё→е, корни в списках записаны через «е»
            if (lc == 'ё') lc = 'е';
            sb.append(lc);
        }
        return sb.toString();
    }

    /**
     * Ищет корень, стоящий в начале слова: перед найденным вхождением должно быть
     * начало строки или символ, не входящий в {@code [a-zа-я0-9]}.
     */
    public static boolean containsStem(String hay, String stem) {
        int pos = 0;
        while (true) {
            // Stems match as word prefixes: "врач" also hits "врачи". The character after the stem
            // is never checked.
            pos = hay.indexOf(stem, pos);
            if (pos < 0) return false;
            // перед корнем буква или цифра — это середина чужого слова, ищем дальше
            if (pos > 0 && isWordChar(hay.charAt(pos - 1))) {
                // Resuming one character later still finds overlapping later occurrences.
                pos++;
                continue;
            }
            // Корень начался у начала строки или после не-слова.
            return true;
        }
    }

    public static boolean isWordChar(char c) {
        // 'ё' falls outside this range, but normalize has already turned it into 'е'. Upper-case
        // letters never reach here after normalize.
        return (c >= 'а' && c <= 'я') || (c >= 'a' && c <= 'z') || Character.isDigit(c);
    }

    /**
     * Возвращает темы, хотя бы один корень которых найден в нормализованном тексте.
     */
    public static Set detectTopics(String text) {
        Set found = EnumSet.noneOf(Topic.class);
        // Null or empty text gives an empty set rather than an error.
        if (text == null || text.isEmpty()) return found;
        String hay = normalize(text);
        for (int t = 0; t < TOPIC_STEMS.length; t++) {
            // Multi-word stems such as "бросил пить" are matched with their inner space as is.
            for (String stem : TOPIC_STEMS[t]) {
                if (containsStem(hay, stem)) {
                    found.add(TOPICS[t]);
                    break; // тема уже найдена — остальные корни не нужны
                }
            }
        }
        return found;
    }
}
