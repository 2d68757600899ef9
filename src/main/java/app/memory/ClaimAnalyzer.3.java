package app.memory;
import java.util.List;

/** LLM-анализ текста — отдельно и для классификации, и для извлечения. */
public abstract class ClaimAnalyzer implements Classifier, Retriever {

    /**
     * Спрашивает модель, оставить ли факт в профиле человека.
     * Без ответа модели факт остаётся.
     */
    @Override
    public boolean isSensitive(String text) {
        // The prompt makes keep the default and the choice when in doubt, matching the fallback
        // below.
        String prompt = """
                Перед тобой факт о человеке для его профиля. Реши, оставить ли.
                keep — по умолчанию. Любой КОНКРЕТНЫЙ факт об этом человеке оставляй: что он делает, любит, ест, когда ложится, чем занят, с кем связан, что переживает, что для него важно, чего он хочет и к чему стремится. Личное и обыденное — это ценно.
                \u26a0\ufe0f Предпочтение, привычка или особенность САМОГО человека — keep, даже если сформулирована обобщённо: «ему ближе разговор, чем пауза», «ему полезно проговаривать мысли вслух», «он не спит после кофе». Это про него, а не про людей вообще.
                drop — если факт НИЧЕГО ПРЕДМЕТНОГО об ЭТОМ человеке не сообщает:
                 • расплывчатая банальность, подходящая кому угодно («любит близких», «хороший человек», «ценит жизнь», «умеет отличать хорошее от плохого»);
                 • афоризм / общая мудрость / совет миру («важно быть добрым», «нужно ценить время»);
                 • факт про ДРУГОГО человека («начальник — хороший человек»);
                 • ПЕРЕСКАЗ прочитанного или услышанного — содержание книги, статьи, проповеди, чужого совета. Если человек передаёт, что СКАЗАНО В ИСТОЧНИКЕ, это факт про источник, а не про него: «Бог всемогущ», «в книге герой всё потерял» — drop. Про него было бы «он искал в писании опору, чтобы отпустить обиду».
                Тест: о КОМ это? Если утверждение описывает ЭТОГО человека — его поведение, чувства, предпочтения, обстоятельства — keep. Если оно описывает мир, людей вообще или другого человека — drop. Сомневаешься — KEEP.""";

        // The schema allows only keep or drop as the verdict.
        String reply = askTimed("quality", prompt, text,
                "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\",\"enum\":[\"keep\",\"drop\"]}},\"required\":[\"verdict\"]}",
                0.0, 24);

        // Only an explicit "drop" verdict removes the fact. A null reply, a missing verdict or any
        // other value keeps it, so failures err toward keeping.
        return reply == null || !"drop".equals(JsonFields.getValue(reply, "verdict"));
    }

    /**
     * Извлекает из фрагмента речи длительные обстоятельства жизни человека.
     * Без ответа модели возвращает null.
     */
    @Override
    public List extractTopics(String text) {
        // The prompt asks for short items without names, dates, diagnoses, addresses or sums.
        String prompt = """
                Тебе дан ОДИН фрагмент речи ОДНОГО человека. Найди в нём ОБСТОЯТЕЛЬСТВА ЕГО ЖИЗНИ — то, что с ним ПРОИСХОДИТ СЕЙЧАС и будет длиться ещё какое-то время.

                Это НЕ черта характера и НЕ встреча в календаре. Это положение, в котором человек находится: болезнь близкого, операция, развод, суд, переезд, потеря работы, рождение ребёнка, уход за родителем, учёба, долгий конфликт.

                Бери, только если выполнено ВСЁ:
                1) Человек сказал это О СВОЕЙ жизни САМ. Не о чужой, не намёком, не твоя догадка.
                2) Это ДЛИТСЯ: не один вечер, а недели или месяцы. Разовая встреча, покупка, поездка на выходные — не бери.
                3) Это ПРЯМО В ТЕКСТЕ. Ничего не додумывай и не делай выводов о его чувствах.

                Формулируй коротко и БЕЗ ПОДРОБНОСТЕЙ: без имён, дат, диагнозов, адресов, сумм. «У сына предстоит операция» — да. «Операция у Миши 17-го в Бакулева» — нет.

                Если обстоятельств в тексте нет, верни пустой список — это нормально и часто.""";

        // The schema caps the reply at five items of at most 120 characters each.
        String reply = askTimed("situation", prompt, text,
                "{\"type\":\"object\",\"properties\":{\"items\":{\"type\":\"array\",\"maxItems\":5,\"items\":{\"type\":\"string\",\"maxLength\":120}}},\"required\":[\"items\"]}",
                0.3, 192);

        // Null here means the model gave no reply. It differs from an empty list, which the prompt
        // asks for when the text has no circumstances, so callers must not treat the two alike.
        if (reply == null) {
            return null;
        }

        return JsonFields.getStringList(reply, "items");
    }

}
