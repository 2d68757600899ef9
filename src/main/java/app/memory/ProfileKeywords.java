package app.memory;

import app.memory2.Database;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Фильтр релевантности текста по ключевым словам owner-а.
 *
 * <p>Ключевые слова берутся из {@code meta.profile.owner_names}
 * и из содержимого {@code node[type=entity]}.
 * Текст считается релевантным, если содержит хотя бы один стем ключевого
 * слова как подстроку (стем обрезает окончание, чтобы учитывать падежи).
 */
public final class ProfileKeywords {

    /** Пустой набор ключевых слов. */
    public static final ProfileKeywords EMPTY = new ProfileKeywords(new ArrayList<String>());

    public final List<String> keywords;

    public ProfileKeywords(List<String> raw) {
        // Removes duplicate stems while keeping first-seen order.
        Set<String> stems = new LinkedHashSet<>();
        for (String kw : raw) {
            if (kw == null) continue;
            String trimmed = kw.trim();
            // Если keyword содержит несколько слов — берём только слова,
            // похожие на имена собственные; одиночное слово берём,
            // если оно не стоп-слово.
            boolean multiWord = trimmed.split("[\\s,;]+").length > 1;
            for (String word : trimmed.split("[\\s,;]+")) {
                if (multiWord && !isProperNoun(word)) continue;
                if (!multiWord && isStopword(word)) continue;
                String s = stem(word);
                if (s != null) stems.add(s);
            }
        }
        this.keywords = new ArrayList<>(stems);
    }

    /**
     * Извлечь owner-keywords из SQLite-базы:
     * <ul>
     *   <li>{@code meta.profile.owner_names} — список, разделённый пробелами, запятыми или точками с запятой</li>
     *   <li>{@code node[type=entity].content} — имена и топонимы</li>
     * </ul>
     */
    public static ProfileKeywords fromDatabase(Database db) {
        List<String> raw = new ArrayList<>();
        try (Database.RowCursor c = db.query(
                "SELECT v FROM meta WHERE k = ?",
                "profile.owner_names")) {
            // Only the first matching meta row is read.
            if (c.next()) raw.add(c.getString("v"));
        }
        try (Database.RowCursor c = db.query(
                "SELECT content FROM node WHERE type = ?", "entity")) {
            while (c.next()) raw.add(c.getString("content"));
        }
        return new ProfileKeywords(raw);
    }

    /**
     * Возвращает true, если слово (без небуквенных символов, в нижнем регистре,
     * с заменой ё на е) есть в {@link MemoryContext#stopWords}.
     */
    public static boolean isStopword(String word) {
        // Punctuation is stripped first, so a trailing comma does not hide a stopword. A word with
        // no letters is never a stopword.
        String lower = word.replaceAll("[^\\p{L}-]", "");
        if (lower.isEmpty()) return false;
        return MemoryContext.stopWords.contains(lower.toLowerCase().replace('ё', 'е'));
    }

    /**
     * Heuristic: keyword выглядит как имя/топоним, если в нём не меньше
     * трёх букв, он начинается с большой буквы и не является стоп-словом.
     */
    public static boolean isProperNoun(String word) {
        String lower = word.replaceAll("[^\\p{L}-]", "");
        // Letters are counted after stripping, so a two-letter name inside quotes is rejected.
        if (lower.length() < 3) return false;
        if (!Character.isUpperCase(lower.charAt(0))) return false;
        // и не стоп-слово
        return !isStopword(lower);
    }

    public static String normalize(String word) {
        return word.toLowerCase().replace('ё', 'е');
    }

    /**
     * Грубый стемминг: после нормализации оставляет только латинские и русские
     * буквы и дефис. Слова короче 3 символов отбрасываются, до 4 символов
     * берутся целиком, длиннее — без двух последних символов (но не короче 4).
     */
    public static String stem(String word) {
        if (word == null) return null;
        // Digits and letters outside Latin and Russian are dropped, so such words may stem to
        // null.
        String norm = normalize(word).replaceAll("[^a-zа-я-]", "");
        if (norm.length() < 3) return null;
        // Если слово короткое → берём целиком
        if (norm.length() <= 4) return norm;
        // Отрезаем окончание, оставляя минимум 4 символа
        return norm.substring(0, Math.max(4, norm.length() - 2));
    }

    /** Содержит ли текст хотя бы одно ключевое слово? */
    public boolean hasKeyword(String text) {
        return !findKeywords(text).isEmpty();
    }

    /** Найти все совпадения (substring) ключевых слов в text. */
    public List<String> findKeywords(String text) {
        List<String> hits = new ArrayList<>();
        if (text == null || keywords.isEmpty()) return hits;
        // The text is normalised like the stems but keeps punctuation. Matches are plain
        // substrings, so a stem can also hit inside a longer unrelated word.
        String normText = normalize(text);
        for (String kw : keywords) {
            // Совпадение по подстроке покрывает падежные окончания,
            // которые стем уже отрезал.
            if (normText.contains(kw)) {
                hits.add(kw);
            }
        }
        return hits;
    }

    /** Копия списка ключевых слов. */
    public List<String> getKeywords() {
        // Returns a new list on each call.
        return new ArrayList<>(keywords);
    }
}
