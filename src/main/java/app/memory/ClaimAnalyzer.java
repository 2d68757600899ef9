package app.memory;

import java.util.List;

/**
 * Language-model backed analysis of personal records: proposes claims about the
 * person from record fragments, classifies single records and judges how a piece
 * of evidence bears on a claim.
 */
public abstract class ClaimAnalyzer implements Classifier, Retriever {
    // Single-line preview of a text, cut to max characters with an ellipsis.
    public static String truncate(String s, int max) {
        // A null input gives the four-character text "null" rather than an exception.
        if (s == null) return "null";
        // Line breaks become spaces before measuring, so the preview stays on one line and the
        // length counts the replaced text.
        s = s.replace('\n', ' ').replace('\r', ' ');
        // For example, truncate("abcdef", 3) gives "abc…", so the result can be max plus one
        // characters.
        return s.length() <= max ? s : s.substring(0,max)+"…";
    }

    /**
     * Sends the fragments as a 1-based numbered list and returns up to three proposed claims, or
     * null when the call returns nothing.
     */
    @Override public List<String> rerank(List<String> fragments) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragments.size(); i++)
            sb.append(i+1).append(". ").append(fragments.get(i)).append('\n');
        String r = askTimed("propose",
            "Тебе даны фрагменты записей ОДНОГО человека. Предложи до трёх утверждений О САМОМ ЧЕЛОВЕКЕ, " +
            "которые эти записи могли бы поддерживать.\n\n" +
            "Различай:\n" +
            "— О ЧЁМ текст (тема, идея, чужой совет) — это НЕ утверждение о человеке\n" +
            "— ЧТО текст говорит про того, кто это записал — это оно\n\n" +
            "Правила:\n" +
            "— не приписывай чувств и состояний, если человек сам о них не сказал\n" +
            "— описывай, не оценивай и не давай советов\n" +
            "— НЕ банальности и общие истины, верные для кого угодно («любит близких», «умеет отличать хорошее от плохого»); НЕ афоризмы и максимы; НЕ факты о других людях\n" +
            "— если общего вывода нет, верни пустой список\n" +
            "Каждое утверждение — одна фраза до 150 символов.",
            sb.toString(),
            "{\"type\":\"object\",\"properties\":{\"claims\":{\"type\":\"array\",\"maxItems\":3,\"items\":{\"type\":\"string\",\"maxLength\":150}}},\"required\":[\"claims\"]}",
            0.3, 192);
        // The schema caps the list at three strings of at most 150 characters each.
        return r == null ? null : JsonUtil.getStringList(r, "claims");
    }

    @Override public SecrecyLabel classify(String fragment) {
        String r = askTimed("classify",
            "Ты классификатор личных записей. Отвечай строго по схеме, без пояснений.\n" +
            "is_secret=true ТОЛЬКО если в тексте есть учётные данные или их эквивалент: " +
            "пароль, seed-фраза, приватный ключ, номер карты с cvv, PIN, одноразовый код, " +
            "кодовое слово банка, ответ на секретный вопрос, api-ключ.\n" +
            "is_secret=false для обычной личной информации: планы, встречи, чувства, мнения, " +
            "события, предпочтения, адреса, имена — даже если они личные и чувствительные.\n" +
            "node_type: entity|episode|commitment|pattern|value|intent|belief|preference.\n" +
            "half_life_d: через сколько дней запись перестанет быть полезной (0 = не устаревает).",
            fragment,
            "{\"type\":\"object\",\"properties\":{\"node_type\":{\"type\":\"string\",\"enum\":[\"entity\",\"episode\",\"commitment\",\"pattern\",\"value\",\"intent\",\"belief\",\"preference\"]},\"is_secret\":{\"type\":\"boolean\"},\"sensitivity\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":3},\"half_life_d\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":3650}},\"required\":[\"node_type\",\"is_secret\",\"sensitivity\",\"half_life_d\"]}",
            0.0, 64);
        // No response gives null, never a default label.
        if (r == null) return null;
        String nt = JsonUtil.getValue(r, "node_type");
        Boolean s = JsonUtil.getBoolean(r, "is_secret");
        Integer sens = JsonUtil.getInteger(r, "sensitivity");
        Integer hl = JsonUtil.getInteger(r, "half_life_d");
        // Only node_type is required here. The other fields fall back to defaults below.
        if (nt == null) return null;
        // Missing fields default to not secret, sensitivity 1 and a half-life of 365 days.
        return new SecrecyLabel(nt, s != null && s, sens != null ? sens : 1, hl != null ? hl : 365);
    }

    @Override public Stance judge(String claim, String evidence) {
        String r = askTimed("bearing",
            "Как СВИДЕТЕЛЬСТВО относится к УТВЕРЖДЕНИЮ? Строго по схеме.\n" +
            "supports — свидетельство подтверждает утверждение\n" +
            "contradicts — свидетельство говорит ОБРАТНОЕ утверждению\n" +
            "silent — свидетельство про другое, оно ни за, ни против\n" +
            "Выбирай contradicts ТОЛЬКО если свидетельство прямо противоречит. " +
            "Если оно просто на другую тему — это silent.",
            "УТВЕРЖДЕНИЕ: " + claim + "\nСВИДЕТЕЛЬСТВО: " + evidence,
            "{\"type\":\"object\",\"properties\":{\"bearing\":{\"type\":\"string\",\"enum\":[\"supports\",\"contradicts\",\"silent\"]}},\"required\":[\"bearing\"]}",
            0.0, 24);
        // A null response or any unexpected bearing value ends as SILENT.
        String b = r == null ? null : JsonUtil.getValue(r, "bearing");
        if ("supports".equals(b)) return Stance.SUPPORTS;
        if ("contradicts".equals(b)) return Stance.CONTRADICTS;
        return Stance.SILENT; // fail toward silence
    }

}
