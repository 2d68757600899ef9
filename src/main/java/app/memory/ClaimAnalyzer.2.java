package app.memory;

import java.util.List;

/**
 * Общая основа модели-анализатора: извлечение устойчивых фактов об авторе реплики.
 */
public abstract class ClaimAnalyzer implements Classifier, Retriever {

    private static final double TEMPERATURE = 0.3;

    /**
     * The reply must fit this token budget; raising maxItems or maxLength in the schema without
     * raising it may cut the JSON short.
     */
    private static final int MAX_TOKENS = 192;

    // --- экстракция фактов о говорящем ---

    private static final String EXTRACT_TASK = "extract";

    /**
     * The limits here (at most 8 facts, each up to 150 characters) repeat the 150-character rule
     * in EXTRACT_SYSTEM; change both together so they agree.
     */
    private static final String EXTRACT_SCHEMA =
            "{\"type\":\"object\",\"properties\":{\"facts\":{\"type\":\"array\",\"maxItems\":8,"
            + "\"items\":{\"type\":\"string\",\"maxLength\":150}}},\"required\":[\"facts\"]}";

    /**
     * A fact is kept only if it passes all three checks: it is about the author, it is lasting,
     * and it is stated in the text.
     */
    private static final String EXTRACT_SYSTEM = "Тебе дан ОДИН короткий фрагмент речи ОДНОГО "
            + "человека (реплика из разговора или интервью). Извлеки из него КОНКРЕТНЫЕ "
            + "УСТОЙЧИВЫЕ факты О САМОМ АВТОРЕ — кто он: роли, связи, ценности, навыки, "
            + "устойчивые интересы, предпочтения, привычки. Сформулируй каждый как короткое "
            + "утверждение об авторе, НЕ копируя его фразу дословно.\n\n"

            // — три проверки —
            + "Бери факт, только если он проходит ВСЕ три проверки:\n"
            + "\n"
            + "1) О КОМ он. Речь должна быть о САМОМ авторе. Если это другой человек, вещь "
            + "или тема — не бери, как бы он ни был назван (именем, «он/она», ролью). Сравни: "
            + "«я врач» — про автора, бери; «он врач», «мой знакомый врач» — про другого, "
            + "пропусти. Про других допустимо лишь одно: прямо высказанное отношение самого "
            + "автора к ним.\n"
            + "\n"
            + "2) ЧЕРТА, а не МОМЕНТ. Бери устойчивое — какой автор вообще; отбрасывай "
            + "разовое и сиюминутное — что он делает или чувствует сегодня, сейчас, на этой "
            + "неделе. Если устойчивая черта названа внутри рассказа о конкретной ситуации — "
            + "вытащи черту, ситуацию отбрось.\n"
            + "\n"
            + "3) ЕСТЬ В ТЕКСТЕ. Бери лишь то, что прямо сказано. Ничего не додумывай.\n"
            + "\n"
            + "Ценности и позиция автора о себе — что он ценит, как решает поступать, каким "
            + "быть отказывается — это факт о нём, бери.\n"
            + "\n"
            + "Устойчивые ЖЕЛАНИЯ, СТРЕМЛЕНИЯ, ЦЕЛИ "
            + "и МЕЧТЫ автора о своей жизни (каким он хочет быть, чего хочет в отношениях, к "
            + "какой жизни стремится, что для него мечта) — это устойчивый факт о нём, бери. "
            + "Это НЕ «сиюминутное»: отбрасывай лишь бытовые хотелки момента («сейчас хочу "
            + "кофе», «хочу спать»).\n"
            + "\n"
            + "НЕ бери: приветствия, благодарности, поддакивания и связки («привет», "
            + "«спасибо», «да, понятно», «это интересно»); банальности, верные для любого; "
            + "общие рассуждения, оценки событий и советы миру; сведения из общих знаний; "
            + "чувства, если автор сам о них не сказал.\n"
            + "\n"
            + "\n"
            + "\n"
            + "СОХРАНЯЙ РАМКУ факта — без неё он превращается в другой факт:\n"
            + "• ДЛЯ КОГО сделано: «организовал занятия СЫНУ» — не то же, что «организовал "
            + "занятия».\n"
            + "• КОГДА: если сказано о прошлом («тогда», «в тот год», «был»), так и пиши — в "
            + "прошлом.\n"
            + "• КТО ИМЕННО: если во фрагменте есть противопоставление («получает она, а не "
            + "я»; «не он, а она»), сохрани, на чьей стороне что. Переставить местами — "
            + "записать неправду.\n"
            + "• СИЛА сказанного: пиши ровно то, что сказано. «Нет задачи выиграть суд» — это "
            + "не «хочет выиграть» и не «готов судиться».\n"
            + "\n"
            + "Каждый факт — одна короткая фраза до 150 символов. Если устойчивых фактов об "
            + "авторе в тексте нет, верни пустой список — это нормально и часто.";

    @Override
    public List extractFacts(String text) {
        String raw = askTimed(EXTRACT_TASK, EXTRACT_SYSTEM, text, EXTRACT_SCHEMA, TEMPERATURE, MAX_TOKENS);
        // A null reply from askTimed is passed on as null rather than as an empty list, so callers
        // can tell "no answer" apart from "no facts found"; the prompt says an empty list is a
        // normal, frequent result.
        if (raw == null) return null;
        // "facts" is the key the schema marks as required, so a reply that follows the schema
        // always has it.
        return JsonUtil.getStringList(raw, "facts");
    }

}
