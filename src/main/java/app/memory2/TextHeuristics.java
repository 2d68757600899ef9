package app.memory2;

import app.memory.ProfileKeywords;

/**
 * Эвристики качества текстовых значений: пустышки-плейсхолдеры, размытые ответы,
 * описания групп людей, выделение имени. Чистые функции без состояния.
 */
public abstract class TextHeuristics {
    /**
     * Маркеры отсутствующего значения («не указан …», «неизвестн…», «-»): значение, начинающееся
     * с такого маркера, считается пустышкой. Сравнение по префиксу нормализованного значения.
     * Голые {@code "нет"}/{@code "не"} проверяются точным совпадением в {@link #hasRealValue}.
     */
    public static final String[] EMPTY_VALUE_MARKERS = {
            "не указан", "не сказан", "не сказал", "не назван", "не названа", "не названо",
            "не сообщ", "не упомян", "не определ", "неизвестн", "нет данных", "отсутству",
            "не ясно", "неясно", "не понятно", "непонятно", "пусто", "n/a", "null", "-"
    };

    /** Размытые ответы, а не имя или значение; сравнение точное, см. {@link #isVague}. */
    public static final String[] VAGUE_WORDS = {
            "неважно", "незнаю", "непомню", "любой", "любая", "любое", "оба", "обе", "все", "все",
            "никто", "неа", "пропустить", "потом", "разница"
    };

    /**
     * Слова, описывающие группы людей, а не конкретное имя. Сравнение по границам слов,
     * см. {@link #isNotPeopleWord}.
     */
    public static final String[] PEOPLE_NOUNS = {
            "ребята", "коллеги", "друзья", "родители", "дети", "братья", "сёстры", "сестры",
            "родственники", "знакомые", "соседи", "команда", "семья", "все", "люди", "окружающие",
            "близкие", "родные", "сотрудники", "одноклассники", "однокурсники", "подписчики",
            "клиенты", "ученики", "участники"
    };

    /**
     * true, если значение НЕ является описанием группы людей. Значение нормализуется
     * (trim, lowercase, ё→е); оно отвергается, если равно слову из {@link #PEOPLE_NOUNS},
     * начинается с него и пробела или заканчивается пробелом и им. Для {@code null} — false.
     */
    public static boolean isNotPeopleWord(String normalizedValue) {
        if (normalizedValue == null) {
            return false;
        }
        String v = normalizedValue.trim().toLowerCase().replace('ё', 'е');
        for (String noun : PEOPLE_NOUNS) {
            if (v.equals(noun)
                    || v.startsWith(noun + " ")
                    || v.endsWith(" " + noun)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Проверка субъекта: value непустое и не описание группы людей ({@link #isNotPeopleWord}).
     * Если имя пользователя задано, берётся его основа (без двух последних букв при длине больше 4),
     * и субъект отвергается, если value или object начинаются с этой основы либо value — «слушатель».
     */
    public static boolean isValidSubject(String value, String object,
                                          String userName) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        if (!isNotPeopleWord(value)) {
            return false;
        }
        if (userName == null || userName.trim().isEmpty()) {
            return true;
        }
        String stem = userName.trim().toLowerCase().replace('ё', 'е');
        if (stem.length() > 4) {
            stem = stem.substring(0, stem.length() - 2);
        }
        String o = object == null ? "" : object.trim().toLowerCase().replace('ё', 'е');
        String v = value.trim().toLowerCase().replace('ё', 'е');
        return !o.startsWith(stem) && !v.startsWith(stem)
                && !v.equals("слушатель");
    }

    /**
     * @param value значение под проверку
     * @return true — value имеет смысл сохранять; false — null, короче 3 символов
     *         или пустышка-плейсхолдер.
     */
    public static boolean hasRealValue(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase().replace('ё', 'е');
        if (v.isEmpty() || v.length() < 3) return false;
        for (String marker : EMPTY_VALUE_MARKERS) {
            if (v.startsWith(marker)) return false;
        }
        // голые отрицания — не значение
        if (v.equals("нет") || v.equals("не")) return false;
        return true;
    }

    /**
     * true, если ответ — размытое слово, а не имя/значение. Принимает
     * сырой (ненормализованный) ответ; нормализация — {@link #normalize}.
     */
    public static boolean isVague(String rawAnswer) {
        String v = normalize(rawAnswer);
        for (String w : VAGUE_WORDS) {
            if (v.equals(w)) return true;
        }
        return false;
    }

    /**
     * Выделить имя из сырой реплики: первое слово с заглавной буквы длиной ≥3, которое не
     * стоп-слово и не размытое слово. Если слово в реплике одно — оно само при тех же условиях,
     * кроме заглавной буквы. Иначе, а также для реплики без реального значения — null.
     */
    public static String extractName(String rawTurn) {
        if (rawTurn == null) return null;
        String trimmed = rawTurn.trim();
        if (!hasRealValue(trimmed)) return null;

        String[] tokens = trimmed.split("[^\\p{L}-]+");
        int words = 0;
        String lastWord = null;
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            words++;
            if (Character.isUpperCase(token.charAt(0))
                    && token.length() >= 3
                    && !ProfileKeywords.isStopword(token)
                    && !isVague(token)) {
                return token;
            }
            lastWord = token;
        }

        // единственное слово принимается и без заглавной буквы
        if (words == 1
                && lastWord != null && lastWord.length() >= 3
                && !ProfileKeywords.isStopword(lastWord)
                && !isVague(lastWord)) {
            return lastWord;
        }
        return null;
    }

    /** Нормализатор: trim + lowercase (Locale.ROOT) + ё→е. */
    public static String normalize(String s) {
        return s.trim().toLowerCase(java.util.Locale.ROOT).replace('ё', 'е');
    }

    /** true, если обе строки не null и совпадают после {@link #normalize}. */
    public static boolean equalsNormalized(String a, String b) {
        if (a != null && b != null) {
            return normalize(a).equals(normalize(b));
        }
        return false;
    }

}
