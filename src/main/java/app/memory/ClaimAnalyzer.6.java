package app.memory;

import java.util.ArrayList;
import java.util.List;

public abstract class ClaimAnalyzer
        implements Classifier, Retriever {

    /**
     * Extracts the people from the speaker's life mentioned in the given text fragment.
     * Returns {@code null} when the model gave no answer; entries without a role are skipped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List tokenize(String ctxText) {
        // The prompt asks for empty strings instead of filler like "not stated", since such text
        // would be stored as if it were a fact.
        String role = """
            Тебе дан ОДИН фрагмент речи ОДНОГО человека — он разговаривает с ассистентом по имени Роман. Найди ЛЮДЕЙ ИЗ ЕГО ЖИЗНИ, о которых он рассказывает.

            Самого Романа не бери: это ассистент, а не человек из его жизни. Обращения к нему («смотри, Ром», «слушай дальше») людьми не являются.

            Для каждого найденного запиши:

            РОЛЬ — кем этот человек ему приходится: сын, жена, брат, мама, коллега, друг. Пиши своими словами, списка нет. Роль обязательна: без неё человека не берём.

            СОСТОЯНИЕ — что сказано про их отношения ПРЯМО СЕЙЧАС: «живут вместе», «в процессе развода», «перестали общаться», «переехал к нему». Пиши, ТОЛЬКО если про это прямо сказано. Если человек просто упомянут — оставь ПУСТУЮ СТРОКУ. Пустое поле — верный ответ, он встречается чаще заполненного.

            ОТНОШЕНИЕ — что рассказчик к этому человеку ЧУВСТВУЕТ, его собственными словами: «волнуется за него», «гордится», «тяжело с ней», «благодарен». Бери ТОЛЬКО если он сказал это сам. Не додумывай по тону и не выводи из поступков: заботится — не значит сказал, что любит. Не сказал — оставь пустым, это нормально и часто.

            Имя записывай, если названо, но роль важнее: человек без имени, но с ролью — годится; имя без роли — нет.

            \u26a0\ufe0f ПУСТОЕ ПОЛЕ — ЭТО ОТВЕТ. Пиши пустую строку, а не «не указано», «не сказал», «не названа» — такие слова станут содержимым профиля и будут выглядеть как факт.

            Бери только тех, о ком он РАССКАЗЫВАЕТ. Люди, упомянутые мимоходом в примере или рассуждении, в его жизнь не входят.

            Если людей в тексте нет, верни пустой список — это нормально.""";
        // Only role is required, so name, status and attitude may come back absent or empty. The
        // caps of four people and 40 or 90 characters bound how much one fragment can add.
        String schema = "{\"type\":\"object\",\"properties\":{\"people\":{\"type\":\"array\",\"maxItems\":4,"
                + "\"items\":{\"type\":\"object\","
                + "\"properties\":{\"role\":{\"type\":\"string\",\"maxLength\":40},"
                + "\"name\":{\"type\":\"string\",\"maxLength\":40},"
                + "\"status\":{\"type\":\"string\",\"maxLength\":90},"
                + "\"attitude\":{\"type\":\"string\",\"maxLength\":90}"
                + "},\"required\":[\"role\"]}}},\"required\":[\"people\"]}";
        String json = askTimed("people", role, ctxText, schema, 0.3, 320);
        // Null means the model gave no answer. An empty list means it found nobody, so callers can
        // tell the two apart.
        if (json == null) return null;
        List people = new ArrayList<>();
        for (String item : (List<String>) JsonUtil.getObjectList(json, "people")) {
            String role_ = JsonUtil.getValue(item, "role");
            // A blank role drops the whole entry, even if a name is present, as the prompt
            // demands.
            if (role_ == null || role_.trim().isEmpty()) continue;
            people.add(new Retriever.NodeRecord(
                    role_,
                    JsonUtil.getValue(item, "name"),
                    JsonUtil.getValue(item, "status"),
                    JsonUtil.getValue(item, "attitude")));
        }
        return people;
    }

    /**
     * Asks the model whether the recorded attitude towards a person with the given role
     * is a feeling of the speaker; an empty attitude or a missing answer counts as "no".
     */
    @Override
    public boolean areRelated(String query, String sent) {
        // A blank attitude is rejected without calling the model.
        if (sent == null || sent.trim().isEmpty()) return false;
        String role = """
            Дано: роль человека и строка, записанная в поле «отношение рассказчика к нему». Реши ОДНО: это ЧУВСТВО или нет.

            feeling — состояние самого рассказчика по отношению к этому человеку: волнуется, гордится, благодарен, обижен, скучает, тяжело с ней, стыдно перед ним, спокоен за него, раздражает. Отвечает на вопрос «что он к нему чувствует».

            other — всё остальное: поступок («выступил с претензией», «подал в суд», «переехал»), намерение («не хочет провоцировать конфликт», «собирается поговорить»), положение дел («живут вместе», «в разводе»), оценка фактов («хорошо учится»). Это может быть правдой и может быть важным, но на вопрос «что он чувствует» не отвечает.

            Сомневаешься — other: пустое поле честнее поступка, выданного за чувство.""";
        // A null role is sent as an empty string, and the attitude is trimmed.
        String user = "РОЛЬ: " + (query == null ? "" : query)
                + "\nОТНОШЕНИЕ: " + sent.trim();
        String schema = "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\","
                + "\"enum\":[\"feeling\",\"other\"]}},\"required\":[\"verdict\"]}";
        String json = askTimed("feeling", role, user, schema, 0.0, 24);
        // Only an exact "feeling" verdict counts. A missing answer or any other value gives false,
        // in line with the prompt's "when unsure, other".
        return json != null && "feeling".equals(JsonUtil.getValue(json, "verdict"));
    }
}
