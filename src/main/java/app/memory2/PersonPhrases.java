package app.memory2;

import java.util.List;

/**
 * Русские фразы о людях и ключи вида person.*.
 */
public abstract class PersonPhrases {

    /** Форма роли после «про»: «мама» → «маму», «друг» → «друга». */
    public static String toAccusativeCase(String role) {
        // Null or empty role yields an empty string rather than an exception.
        if (role == null || role.isEmpty()) return "";
        // The lowercase copy is used only for the ending checks; the result keeps the caller's
        // casing, e.g. "Мама" → "Маму".
        String lower = role.toLowerCase().replace('ё', 'е');
        // Ending "а" → "у", "я" → "ю", "ь" → "я"; any other ending gets "а": "тётя" → "тётю",
        // "учитель" → "учителя", "брат" → "брата".
        if (lower.endsWith("а")) return role.substring(0, role.length() - 1) + "у";
        if (lower.endsWith("я")) return role.substring(0, role.length() - 1) + "ю";
        if (lower.endsWith("ь")) return role.substring(0, role.length() - 1) + "я";
        return role + "а"; // «друг» → «друга»
    }

    /** Вопрос об отношении к человеку с этой ролью. */
    public static String attitudeQuestion(String role) {
        return "Ты рассказывал про " + toAccusativeCase(role) + ". Что ты к нему сейчас чувствуешь?";
    }

    /** Инструментальный падеж роли: «мама» → «мамой», «подруга» → «подругой»,
     *  «девушка» → «девушкой», «друг» → «другом». */
    public static String toInstrumentalCase(String role) {
        if (role == null || role.isEmpty()) return "";
        String lower = role.toLowerCase().replace('ё', 'е');
        // Ending "а" → "ой", "я" → "ей" ("дядя" → "дядей"), "ь" → "ем" ("учитель" → "учителем");
        // every other ending just gets "ом".
        if (lower.endsWith("а")) return role.substring(0, role.length() - 1) + "ой";
        if (lower.endsWith("я")) return role.substring(0, role.length() - 1) + "ей";
        if (lower.endsWith("ь")) return role.substring(0, role.length() - 1) + "ем";
        return role + "ом"; // «друг» → «другом»
    }

    /** Ключи вида person.<node_id>.<field>. */
    public static String personKey(long personId, String field) {
        return "person." + personId + "." + field;
    }

    /**
     * Просит уточнить, о ком из кандидатов речь: повторяет сказанное
     * (если есть) и перечисляет кандидатов. Параметр question не используется.
     */
    public static String describeCandidates(String question, java.util.List<String> roleNames,
                                            String voxQuote) {
        StringBuilder sb = new StringBuilder();
        // A blank or whitespace-only quote adds nothing; a present quote is trimmed before
        // quoting.
        if (voxQuote != null && !voxQuote.trim().isEmpty()) {
            sb.append("Ты говорил: «").append(voxQuote.trim()).append("». ");
        }
        sb.append("Это про кого из них");
        sb.append(" — ");
        for (int i = 0; i < roleNames.size(); i++) {
            // ", " goes between items and " или " before the last, so [мама, сестра, подруга] →
            // "мама, сестра или подруга".
            if (i > 0) sb.append(i == roleNames.size() - 1 ? " или " : ", ");
            sb.append(roleNames.get(i));
        }
        // With no candidates the sentence still asks: "Это про кого из них — не знаю, кого ты
        // имеешь в виду?".
        if (roleNames.isEmpty()) sb.append("не знаю, кого ты имеешь в виду");
        sb.append("? Если кто-то ещё — назови.");
        return sb.toString();
    }

    /** Разбирает ключ person.<node_id>.<field>: {node_id, 1 для status, иначе 0};
     *  null, если ключ не такого вида. */
    public static long[] parsePersonKeys(String k) {
        if (k == null || !k.startsWith("person.")) return null;
        String[] parts = k.split("\\.");
        // "person.12.status" → {12, 1}. "person.pending.5" fails to parse "pending" and gives
        // null. "person.12." splits into two parts and gives null.
        if (parts.length != 3) return null;
        try {
            // Any field other than "status", e.g. "attitude", maps to 0.
            return new long[]{Long.parseLong(parts[1]), "status".equals(parts[2]) ? 1L : 0L};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** id из ключа person.pending.<id>, иначе -1. */
    public static long parsePendingKey(String k) {
        long id = -1L;
        if (k != null && k.startsWith("person.pending.")) {
            try {
                // "person.pending.7" → 7; a non-numeric or empty tail leaves -1.
                id = Long.parseLong(k.substring("person.pending.".length()));
            } catch (NumberFormatException e) {
                // не число — остаётся -1
            }
        }
        return id;
    }

    /** Ключ вида person.pending.<id>. */
    public static String pendingKey(long pendingId) {
        return "person.pending." + pendingId;
    }

    /** Вопрос «Как у вас сейчас с …?» о человеке с этой ролью. */
    public static String questionEcho(String role) {
        return "Как у вас сейчас с " + toInstrumentalCase(role) + "?";
    }
}
