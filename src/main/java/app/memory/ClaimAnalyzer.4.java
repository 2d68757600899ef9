package app.memory;
import java.util.List;

public abstract class ClaimAnalyzer implements Classifier, Retriever {

    @Override
    public boolean isAboutAuthor(String fact, List fragments) {
        StringBuilder sb = new StringBuilder();
        sb.append("ФАКТ: ").append(fact).append('\n');
        sb.append("ФРАГМЕНТ:\n");
        // The raw List is cast per element, so every fragment must be a String or the loop throws
        // ClassCastException. An empty list still sends the fact with an empty fragment section.
        for (String f : (List<String>) fragments) {
            sb.append(f).append('\n');
        }

        String system =
                "Дан ФРАГМЕНТ речи автора (он говорит о себе от первого лица, «я») и ФАКТ для его профиля. " +
                "Задача узкая: отсеять ошибку атрибуции.\n" +
                "author — по умолчанию. Это СОБЫТИЕ ЕГО ЖИЗНИ или его свойство, действие, состояние, " +
                "мнение, отношение. ⚠️ Близкие — часть его жизни: «из-за развода пострадали дети», " +
                "«сын лежит в больнице», «жена подала на развод», «партнёр просил у него прощения» — " +
                "всё это author, потому что произошло В ЕГО ЖИЗНИ, даже если действует не он.\n" +
                "other — ровно два случая:\n" +
                "1) ПОДМЕНА РОЛЕЙ: во фрагменте свойство или действие принадлежит ОДНОМУ, а в факте " +
                "приписано ДРУГОМУ. Во фрагменте «я оглох от боли» → факт «партнёр оглох от боли» — other. " +
                "Во фрагменте «она получает выплаты» → факт «автор получает выплаты» — other. " +
                "Сверь, КТО именно несёт это свойство в тексте.\n" +
                "2) ЧУЖОЙ ФАКТ САМ ПО СЕБЕ: свойство или дело постороннего человека, не являющееся событием " +
                "жизни автора («начальник — хороший управленец», «знакомая принимает лекарства»).\n" +
                "Сначала в поле bearer одним словом укажи, КТО во фрагменте несёт свойство из ФАКТА " +
                "(«автор», «дети», «партнёр», «начальник»). Затем subject. Сомневаешься — author.";

        // "bearer" is listed before "subject" so the model names who holds the property before it
        // classifies. Both fields are required.
        String schema = "{\"type\":\"object\",\"properties\":{" +
                "\"bearer\":{\"type\":\"string\"}," +
                "\"subject\":{\"type\":\"string\",\"enum\":[\"author\",\"other\"]}" +
                "},\"required\":[\"bearer\",\"subject\"]}";

        String reply = askTimed("subject", system, sb.toString(), schema, 0.0, 64);
        // Fails open: a null reply or any "subject" value other than "other" keeps the fact as the
        // author's. Only an explicit "other" rejects it, matching the prompt's "in doubt, author"
        // default.
        return reply == null || !"other".equals(JsonUtil.getValue(reply, "subject"));
    }

    @Override
    public boolean isSupported(String fact, List fragments) {
        StringBuilder sb = new StringBuilder();
        sb.append("УТВЕРЖДЕНИЕ: ").append(fact).append('\n');
        sb.append("СВИДЕТЕЛЬСТВА:\n");
        for (String f : (List<String>) fragments) {
            // Each piece of evidence is bulleted so separate fragments stay distinguishable in the
            // prompt.
            sb.append("- ").append(f).append('\n');
        }

        String system =
                "Проверь, подтверждается ли УТВЕРЖДЕНИЕ приведёнными СВИДЕТЕЛЬСТВАМИ.\n" +
                "yes — свидетельства подтверждают утверждение\n" +
                "no — не подтверждают, даже если утверждение звучит правдоподобно\n" +
                "no — ОСОБО: если свидетельства говорят ОБРАТНОЕ или приписывают это ДРУГОМУ лицу. " +
                "Сверь направление: кто действует, кто получает, кому принадлежит. " +
                "Во фрагменте может стоять противопоставление — «получает она, а не я», «не он, а она», " +
                "«уже не», «перестал». Утверждение, которое меняет сторону на противоположную, — это no.\n" +
                "Ты проверяешь ТОЛЬКО то, что есть в свидетельствах. Правдоподобие само по себе не подтверждение.";

        String schema = "{\"type\":\"object\",\"properties\":{" +
                "\"supported\":{\"type\":\"string\",\"enum\":[\"yes\",\"no\"]}" +
                "},\"required\":[\"supported\"]}";

        String reply = askTimed("verify", system, sb.toString(), schema, 0.0, 24);
        // Fails closed, the reverse of isAboutAuthor: a null reply or anything but an explicit
        // "yes" counts as unsupported.
        return reply != null && "yes".equals(JsonUtil.getValue(reply, "supported"));
    }

}
