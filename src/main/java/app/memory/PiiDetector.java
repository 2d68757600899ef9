package app.memory;

import app.memory2.NodeStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Распознаёт личные данные в тексте. */
public abstract class PiiDetector {
    public static final Pattern emailPattern = Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.]{2,}");
    // 10–15 цифр с необязательным кодом страны и разделителями: номер телефона целиком.
    public static final Pattern phonePattern = Pattern.compile(
        "(?<!\\d)(?:\\+\\d{1,3}[\\s(-]?)?(?:\\d[\\s()-]?){9,14}\\d(?!\\d)");
    // 13–19 цифр подряд с пробелами/дефисами - больше типичного номера, как номер карты
    public static final Pattern cardPattern = Pattern.compile(
        "(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)");
    // Любой токен из 9+ цифр подряд - паспорт, ИНН, СНИЛС, счёт и т.п.
    public static final Pattern longNumberPattern = Pattern.compile(
        "(?<!\\d)\\d{9,}(?!\\d)");
    public static final Pattern urlPattern = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S{3,}");
    // @ник: буква и ещё минимум три символа, не внутри слова.
    public static final Pattern handlePattern = Pattern.compile("(?<!\\w)@[A-Za-z][\\w.]{3,}");

    // Типы узлов-выводов, в отличие от записей о жизни.
    public static final java.util.Set<String> genericTypes =
        new java.util.HashSet<>(java.util.Arrays.asList(
            "value", "belief", "intent", "pattern", "preference"));

    /**
     * These labels are what describeNode shows to the user.
     */
    public enum PiiType {
        EMAIL("почта"), PHONE("телефон"), CARD("номер карты"),
        LONG_NUMBER("длинный номер"), URL("ссылка"), HANDLE("ник"), NAME("имя");

        public final String label;
        PiiType(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    public static boolean hasPii(String text) {
        return !detectPii(text).isEmpty();
    }

    /** Личные темы текста за вычетом переданных исключений. */
    public static java.util.Set<TopicDetector.Topic> topicsExcluding(String text,
            java.util.Set<TopicDetector.Topic> excluded) {
        java.util.Set<TopicDetector.Topic> topics = TopicDetector.detectTopics(text);
        if (excluded != null && !excluded.isEmpty()) {
            topics.removeAll(excluded);
        }
        return topics;
    }

    /**
     * The list is empty, never null, for null or empty text. Types appear in check order.
     */
    public static List<PiiType> detectPii(String text) {
        List<PiiType> found = new ArrayList<>();
        if (text == null || text.isEmpty()) return found;

        if (emailPattern.matcher(text).find()) found.add(PiiType.EMAIL);
        if (urlPattern.matcher(text).find()) found.add(PiiType.URL);
        // A card run also matches the phone and long-number patterns, so a card is reported once,
        // as CARD only.
        boolean hasCard = cardPattern.matcher(text).find();
        if (hasCard) found.add(PiiType.CARD);
        // телефон не ищем при найденной карте, длинный номер - при карте или телефоне
        if (!hasCard && phonePattern.matcher(text).find()) found.add(PiiType.PHONE);
        // A bare run of 10+ digits matches the phone pattern too, so LONG_NUMBER is reported only
        // when neither card nor phone was found.
        if (!hasCard && !found.contains(PiiType.PHONE)
            && longNumberPattern.matcher(text).find()) found.add(PiiType.LONG_NUMBER);
        // When an email is present, HANDLE is never reported, even for a separate @handle.
        if (!found.contains(PiiType.EMAIL) && handlePattern.matcher(text).find()) {
            found.add(PiiType.HANDLE);
        }

        return found;
    }

    /** Заменяет личные данные в тексте короткими метками. */
    public static String maskPii(String text) {
        if (text == null) return "";
        String masked = text;
        masked = replaceMatches(masked, emailPattern, "⟨почта⟩");
        masked = replaceMatches(masked, urlPattern, "⟨ссылка⟩");
        // Cards are masked before phones; otherwise the phone pattern would mask the first 10–15
        // digits of a spaced card and leave the rest visible.
        masked = replaceMatches(masked, cardPattern, "⟨номер⟩");
        masked = replaceMatches(masked, phonePattern, "⟨телефон⟩");
        masked = replaceMatches(masked, longNumberPattern, "⟨номер⟩");
        masked = replaceMatches(masked, handlePattern, "⟨ник⟩");
        return masked;
    }

    /** Узел-вывод без личных тем и без личных данных. */
    public static boolean isShareable(NodeStore.NodeRecord node, ProfileKeywords profileKeywords,
                                     java.util.Set<TopicDetector.Topic> excludedTopics) {
        // True only for a generic node with no personal topic and no personal data.
        if (node == null || !isGenericNode(node)) return false;
        if (!topicsExcluding(node.content, excludedTopics).isEmpty()) return false;
        return !hasPersonalInfo(node.content, profileKeywords);
    }

    /** Есть ли в тексте что-то о конкретном человеке: контакты или имена из профиля. */
    public static boolean hasPersonalInfo(String text, ProfileKeywords profileKeywords) {
        return !detectPersonalInfo(text, profileKeywords).isEmpty();
    }

    public static List<PiiType> detectPersonalInfo(String text, ProfileKeywords profileKeywords) {
        List<PiiType> found = detectPii(text);
        // Имена ловит не шаблон, а ключевые слова профиля.
        if (profileKeywords != null && profileKeywords.hasKeyword(text)) {
            // NAME is always last and appended to the fresh list detectPii returned.
            found.add(PiiType.NAME);
        }
        return found;
    }

    /** Узел одного из обобщённых типов (value, belief, intent, pattern, preference). */
    public static boolean isGenericNode(NodeStore.NodeRecord node) {
        // The type must equal one of the types exactly, including case.
        return node.type != null && genericTypes.contains(node.type);
    }

    /** Причина, по которой узел нельзя показывать, или null, если можно. */
    public static String describeNode(NodeStore.NodeRecord node,
                                      ProfileKeywords profileKeywords) {
        // Checks run in a fixed order and the first failing one gives the reason. Null means the
        // node may be shown.
        if (node == null) return "узла нет";
        if (!isGenericNode(node)) {
            return "это запись о жизни, а не вывод — такое остаётся на телефоне";
        }
        // With no exclusions, every detected topic counts.
        java.util.Set<TopicDetector.Topic> topics = topicsExcluding(node.content, java.util.Collections.<TopicDetector.Topic>emptySet());
        if (!topics.isEmpty()) {
            StringBuilder label = new StringBuilder("личная тема: ");
            boolean first = true;
            for (TopicDetector.Topic topic : topics) {
                if (!first) label.append(", ");
                label.append(topic.getLabel());
                first = false;
            }
            return label.toString();
        }
        List<PiiType> personal = detectPersonalInfo(node.content, profileKeywords);
        if (!personal.isEmpty()) {
            StringBuilder label = new StringBuilder("здесь есть личные данные: ");
            for (int i = 0; i < personal.size(); i++) {
                if (i > 0) label.append(", ");
                label.append(personal.get(i).getLabel());
            }
            return label.toString();
        }
        return null;
    }

    public static String replaceMatches(String text, Pattern pattern, String replacement) {
        // quoteReplacement keeps labels literal even if they ever contain $ or \.
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }
}
