/*
 * Sends a person's records and speech through a language model to extract facts, situations,
 * people and conversation requests, to propose claims, and to answer yes/no checks about them.
 * Each method builds a system prompt, a user text and a JSON schema, then calls askTimed. askTimed
 * delegates to queryModelWithSchema, logs the time and a preview, and hands back the raw reply,
 * which JsonUtil then parses. The class keeps no mutable state, so calls can come in any order.
 * The answer used when the model gives no reply differs by method: list extractors return null,
 * while each check falls back to its own verdict (keep, author, not supported, silent, lasts).
 */
package app.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * Language-model backed analysis of personal records: proposes claims about the
 * person from record fragments, classifies single records and judges how a piece
 * of evidence bears on a claim.
 */
public abstract class ClaimAnalyzer implements Classifier, Retriever, ClaimJudge, PromptClient {
    // Single-line preview of a text, cut to max characters with an ellipsis.
    public static String truncate(String s, int max) {
        if (s == null) return "null";
        s = s.replace('\n', ' ').replace('\r', ' ');
        return s.length() <= max ? s : s.substring(0,max)+"…";
    }

    /**
     * The fragments are numbered from 1 so the model can refer to them, and each element is
     * appended through its string form. Returns null when the model gives no reply; otherwise
     * returns the "claims" array, which the schema caps at three strings of at most 150 characters
     * each.
     */
    @Override public List<String> proposeClaims(List fragments) {
        // For fragments ["A", "B"] the user text becomes "1. A\n2. B\n". An empty list still
        // triggers a call, with an empty user text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragments.size(); i++)
            sb.append(i+1).append(". ").append(fragments.get(i)).append('\n');
        // A temperature of 0.3 leaves some freedom in the wording. The 192-token limit bounds the
        // reply to a few short claims.
        String reply = askTimed("propose",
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
        // A missing reply is passed on as null rather than as an empty list. This lets callers
        // tell "the model said nothing applies" apart from "no answer".
        return reply == null ? null : JsonUtil.getStringList(reply, "claims");
    }

    /**
     * Returns null when there is no reply or when node_type is missing. The other three fields
     * fall back to defaults instead of rejecting the label.
     */
    @Override public SecrecyLabel classify(String fragment) {
        // Temperature 0 keeps the classification as repeatable as the model allows. The 64-token
        // limit is enough for the four small schema fields.
        String reply = askTimed("classify",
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
        // Without a reply there is nothing to parse, so null signals that no label could be made.
        if (reply == null) return null;
        String nt = JsonUtil.getValue(reply, "node_type");
        Boolean secret = JsonUtil.getBoolean(reply, "is_secret");
        Integer sens = JsonUtil.getInteger(reply, "sensitivity");
        Integer hl = JsonUtil.getInteger(reply, "half_life_d");
        // node_type is the only field whose absence makes the whole label null. The schema enum
        // limits it to the eight listed kinds.
        if (nt == null) return null;
        // Defaults when a field is absent: not secret, sensitivity 1, half-life 365 days. For
        // example, {"node_type":"episode"} alone yields a label of episode, false, 1, 365, while
        // an explicit is_secret=true is kept as true.
        return new SecrecyLabel(nt, secret != null && secret, sens != null ? sens : 1, hl != null ? hl : 365);
    }

    /**
     * The prompt separates evidence on another topic (silent) from evidence that says the opposite
     * (contradicts).
     */
    @Override public Stance judge(String claim, String evidence) {
        String reply = askTimed("bearing",
            "Как СВИДЕТЕЛЬСТВО относится к УТВЕРЖДЕНИЮ? Строго по схеме.\n" +
            "supports — свидетельство подтверждает утверждение\n" +
            "contradicts — свидетельство говорит ОБРАТНОЕ утверждению\n" +
            "silent — свидетельство про другое, оно ни за, ни против\n" +
            "Выбирай contradicts ТОЛЬКО если свидетельство прямо противоречит. " +
            "Если оно просто на другую тему — это silent.",
            "УТВЕРЖДЕНИЕ: " + claim + "\nСВИДЕТЕЛЬСТВО: " + evidence,
            "{\"type\":\"object\",\"properties\":{\"bearing\":{\"type\":\"string\",\"enum\":[\"supports\",\"contradicts\",\"silent\"]}},\"required\":[\"bearing\"]}",
            0.0, 24);
        // A missing reply and a missing field both leave bearing null. Both therefore reach the
        // silent fallback below.
        String bearing = reply == null ? null : JsonUtil.getValue(reply, "bearing");
        // The comparisons put the literal first, so a null bearing is simply unequal rather than
        // an error. Any value outside the two checked words, including one outside the enum,
        // becomes SILENT.
        if ("supports".equals(bearing)) return Stance.SUPPORTS;
        if ("contradicts".equals(bearing)) return Stance.CONTRADICTS;
        return Stance.SILENT; // fail toward silence
    }

    // Общая основа модели-анализатора: извлечение устойчивых фактов об авторе реплики.

    private static final double TEMPERATURE = 0.3;

    /**
     * This reply cap is likewise used only by extractFacts. Up to eight facts of at most 150
     * characters each must fit in it.
     */
    private static final int MAX_TOKENS = 192;

    // --- экстракция фактов о говорящем ---

    private static final String EXTRACT_TASK = "extract";

    /**
     * Requires a "facts" array of at most eight strings, each of at most 150 characters.
     */
    private static final String EXTRACT_SCHEMA =
            "{\"type\":\"object\",\"properties\":{\"facts\":{\"type\":\"array\",\"maxItems\":8,"
            + "\"items\":{\"type\":\"string\",\"maxLength\":150}}},\"required\":[\"facts\"]}";

    /**
     * This prompt applies three tests to each fact: it is about the author, it is a lasting trait,
     * and it is stated in the text. It also keeps the framing of each fact (for whom, when, which
     * side of a contrast, how strongly said) so that the extracted fact keeps its meaning.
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

    /**
     * Returns null when the model gives no reply. Otherwise it returns the parsed "facts" list,
     * which may be empty when the fragment holds nothing lasting about the speaker.
     */
    @Override
    public List extractFacts(String text) {
        String raw = askTimed(EXTRACT_TASK, EXTRACT_SYSTEM, text, EXTRACT_SCHEMA, TEMPERATURE, MAX_TOKENS);
        if (raw == null) return null;
        return JsonUtil.getStringList(raw, "facts");
    }

    // LLM-анализ текста — отдельно и для классификации, и для извлечения.

    /**
     * Спрашивает модель, оставить ли факт в профиле человека.
     * Без ответа модели факт остаётся.
     */
    @Override
    public boolean isWorthKeeping(String text) {
        // The prompt makes keep the default and lists the narrow cases for drop: generic
        // platitudes, maxims, facts about others, and retellings of a source. This matches the
        // code below, which keeps the fact unless the verdict is exactly "drop".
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

        // Temperature 0 and a 24-token cap are enough for the single enum verdict.
        String reply = askTimed("quality", prompt, text,
                "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\",\"enum\":[\"keep\",\"drop\"]}},\"required\":[\"verdict\"]}",
                0.0, 24);

        // The result is true for a missing reply, a missing verdict, or any value other than
        // "drop". Only an explicit "drop" returns false.
        return reply == null || !"drop".equals(JsonUtil.getValue(reply, "verdict"));
    }

    /**
     * Извлекает из фрагмента речи длительные обстоятельства жизни человека.
     * Без ответа модели возвращает null.
     */
    @Override
    public List extractSituations(String text) {
        // Asks only for ongoing circumstances that last weeks or months and are stated by the
        // person about their own life. It also asks for them to be worded without names, dates,
        // diagnoses, addresses or sums.
        String prompt = """
                Тебе дан ОДИН фрагмент речи ОДНОГО человека. Найди в нём ОБСТОЯТЕЛЬСТВА ЕГО ЖИЗНИ — то, что с ним ПРОИСХОДИТ СЕЙЧАС и будет длиться ещё какое-то время.

                Это НЕ черта характера и НЕ встреча в календаре. Это положение, в котором человек находится: болезнь близкого, операция, развод, суд, переезд, потеря работы, рождение ребёнка, уход за родителем, учёба, долгий конфликт.

                Бери, только если выполнено ВСЁ:
                1) Человек сказал это О СВОЕЙ жизни САМ. Не о чужой, не намёком, не твоя догадка.
                2) Это ДЛИТСЯ: не один вечер, а недели или месяцы. Разовая встреча, покупка, поездка на выходные — не бери.
                3) Это ПРЯМО В ТЕКСТЕ. Ничего не додумывай и не делай выводов о его чувствах.

                Формулируй коротко и БЕЗ ПОДРОБНОСТЕЙ: без имён, дат, диагнозов, адресов, сумм. «У сына предстоит операция» — да. «Операция у Миши 17-го в Бакулева» — нет.

                Если обстоятельств в тексте нет, верни пустой список — это нормально и часто.""";

        // The schema allows at most five items of up to 120 characters each. Temperature 0.3
        // matches the other list extractors.
        String reply = askTimed("situation", prompt, text,
                "{\"type\":\"object\",\"properties\":{\"items\":{\"type\":\"array\",\"maxItems\":5,\"items\":{\"type\":\"string\",\"maxLength\":120}}},\"required\":[\"items\"]}",
                0.3, 192);

        // No reply gives null, which is distinct from the possibly empty list returned when a
        // reply exists.
        if (reply == null) {
            return null;
        }

        return JsonUtil.getStringList(reply, "items");
    }

    /**
     * Fails open: the result is true unless the model explicitly answers "other". The fragments
     * must hold Strings, because the loop below casts the raw list.
     */
    @Override
    public boolean isAboutAuthor(String fact, List fragments) {
        // The user text lists the fact first and then every fragment on its own line. An empty
        // fragment list leaves only the "ФРАГМЕНТ:" header.
        StringBuilder sb = new StringBuilder();
        sb.append("ФАКТ: ").append(fact).append('\n');
        sb.append("ФРАГМЕНТ:\n");
        // The unchecked cast means a non-String element throws ClassCastException while the loop
        // iterates.
        for (String f : (List<String>) fragments) {
            sb.append(f).append('\n');
        }

        // The prompt narrows "other" to two cases: roles swapped between fragment and fact, and a
        // stranger's fact unrelated to the author's life. Events involving close relatives count
        // as author.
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

        // bearer is listed before subject, and the prompt asks the model to name the bearer first.
        // Only subject is read below.
        String schema = "{\"type\":\"object\",\"properties\":{" +
                "\"bearer\":{\"type\":\"string\"}," +
                "\"subject\":{\"type\":\"string\",\"enum\":[\"author\",\"other\"]}" +
                "},\"required\":[\"bearer\",\"subject\"]}";

        // The 64-token limit leaves room for the free-text bearer word in addition to the enum
        // subject.
        String reply = askTimed("subject", system, sb.toString(), schema, 0.0, 64);
        // A missing reply, a missing subject, or anything other than "other" counts as about the
        // author.
        return reply == null || !"other".equals(JsonUtil.getValue(reply, "subject"));
    }

    /**
     * Unlike isAboutAuthor, this check fails closed. Only an explicit "yes" confirms the fact, and
     * a missing reply counts as unsupported.
     */
    @Override
    public boolean isSupported(String fact, List fragments) {
        // Each piece of evidence is written as a "- " bullet under the statement. For example, the
        // fact X with fragments [a, b] becomes "УТВЕРЖДЕНИЕ: X\nСВИДЕТЕЛЬСТВА:\n- a\n- b\n".
        StringBuilder sb = new StringBuilder();
        sb.append("УТВЕРЖДЕНИЕ: ").append(fact).append('\n');
        sb.append("СВИДЕТЕЛЬСТВА:\n");
        for (String f : (List<String>) fragments) {
            sb.append("- ").append(f).append('\n');
        }

        // The prompt stresses checking direction: who acts, who receives, and contrasts such as
        // "she, not me". A fact that flips the side must be answered no even if it sounds
        // plausible.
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
        // The literal comes first, so a null verdict is simply false.
        return reply != null && "yes".equals(JsonUtil.getValue(reply, "supported"));
    }

    // Asks the model whether the new claim makes the earlier one no longer true; anything but "yes" counts as no.
    @Override
    public boolean isSupersededBy(String oldClaim, String newClaim) {
        // A null on either side returns false without calling the model.
        if (oldClaim == null || newClaim == null) return false;

        // Counts as superseded when the new circumstance directly ends the old one, even if only
        // one part of a compound old circumstance ends. A continuation or a more detailed version
        // of the old one does not count.
        String system = """
                Перед тобой два обстоятельства жизни одного человека: ПРЕЖНЕЕ (записано раньше) и НОВОЕ \
                (он сказал только что). Ответь, делает ли новое прежнее НЕВЕРНЫМ на сегодня.
                yes — только если из нового прямо следует, что прежнего больше нет: событие, которого ждали, \
                наступило («предстоит операция» → «после операции»); процесс, который шёл, закончился \
                («лежит в больнице» → «выписали»); состояние сменилось на противоположное.
                yes и тогда, когда прежнее состоит из нескольких частей, а новое отменяет хотя бы ОДНУ из \
                них, даже если остальные ещё верны («лежит в больнице, предстоит операция» → «после \
                операции»: ожидание операции кончилось).
                no — во всех остальных случаях. В частности no, если:
                 • они просто об одном и том же человеке или об одной теме;
                 • новое — продолжение или подробность прежнего («операция» → «операция завтра»);
                 • одно могло бы отменить другое, но прямо об этом не сказано;
                 • ты не уверен.
                Сомневаешься — NO.""";
        String user = "ПРЕЖНЕЕ: " + oldClaim + "\nНОВОЕ: " + newClaim;
        String json = askTimed("supersede", system, user,
                "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\",\"enum\":[\"yes\",\"no\"]}},\"required\":[\"verdict\"]}",
                0.0, 24);
        // Only an explicit "yes" returns true. A missing reply or an unparsed verdict keeps the
        // old circumstance.
        return json != null && "yes".equals(JsonUtil.getValue(json, "verdict"));
    }

    /**
     * Extracts the people from the speaker's life mentioned in the given text fragment.
     * Returns {@code null} when the model gave no answer; entries without a role are skipped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List extractPeople(String ctxText) {
        // Asks for people from the speaker's own life, with role required, and leaves out the
        // assistant he is addressing. It insists on empty strings rather than placeholder words,
        // because such words would be stored as content.
        String system = """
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
        // Allows at most four people. Only role is required, and each field is capped at 40 or 90
        // characters.
        String schema = "{\"type\":\"object\",\"properties\":{\"people\":{\"type\":\"array\",\"maxItems\":4,"
                + "\"items\":{\"type\":\"object\","
                + "\"properties\":{\"role\":{\"type\":\"string\",\"maxLength\":40},"
                + "\"name\":{\"type\":\"string\",\"maxLength\":40},"
                + "\"status\":{\"type\":\"string\",\"maxLength\":90},"
                + "\"attitude\":{\"type\":\"string\",\"maxLength\":90}"
                + "},\"required\":[\"role\"]}}},\"required\":[\"people\"]}";
        // The 320-token limit is the largest in this class, since up to four objects with four
        // fields each must fit.
        String json = askTimed("people", system, ctxText, schema, 0.3, 320);
        if (json == null) return null;
        // Entries are built in the order the model returned them. The list may be empty when a
        // reply exists but names nobody.
        List people = new ArrayList<>();
        // getObjectList is cast to a list of Strings, and each element is then parsed again as its
        // own JSON object.
        for (String item : (List<String>) JsonUtil.getObjectList(json, "people")) {
            String role = JsonUtil.getValue(item, "role");
            // This repeats the rule that role is mandatory: an entry whose role is null, empty or
            // only whitespace is dropped. For example, an item with name only is skipped, while
            // role "сын" with no name is kept.
            if (role == null || role.trim().isEmpty()) continue;
            // Arguments go in the order role, name, status, attitude. name, status and attitude
            // may be null or empty, because the schema does not require them.
            people.add(new Retriever.Candidate(
                    role,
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
    public boolean isFeeling(String role, String attitude) {
        // A blank or null attitude returns false without a model call, so there is nothing to
        // classify.
        if (attitude == null || attitude.trim().isEmpty()) return false;
        // Separates feelings from actions, intentions, states of affairs and evaluations, and
        // tells the model to lean towards other when in doubt.
        String system = """
            Дано: роль человека и строка, записанная в поле «отношение рассказчика к нему». Реши ОДНО: это ЧУВСТВО или нет.

            feeling — состояние самого рассказчика по отношению к этому человеку: волнуется, гордится, благодарен, обижен, скучает, тяжело с ней, стыдно перед ним, спокоен за него, раздражает. Отвечает на вопрос «что он к нему чувствует».

            other — всё остальное: поступок («выступил с претензией», «подал в суд», «переехал»), намерение («не хочет провоцировать конфликт», «собирается поговорить»), положение дел («живут вместе», «в разводе»), оценка фактов («хорошо учится»). Это может быть правдой и может быть важным, но на вопрос «что он чувствует» не отвечает.

            Сомневаешься — other: пустое поле честнее поступка, выданного за чувство.""";
        // A null role is sent as an empty string, and the attitude is trimmed. For example, role
        // "мама" with attitude " гордится " becomes "РОЛЬ: мама\nОТНОШЕНИЕ: гордится".
        String user = "РОЛЬ: " + (role == null ? "" : role)
                + "\nОТНОШЕНИЕ: " + attitude.trim();
        String schema = "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\","
                + "\"enum\":[\"feeling\",\"other\"]}},\"required\":[\"verdict\"]}";
        String json = askTimed("feeling", system, user, schema, 0.0, 24);
        // Only an explicit "feeling" returns true. Every other outcome counts as not a feeling.
        return json != null && "feeling".equals(JsonUtil.getValue(json, "verdict"));
    }

    /**
     * Every prompt goes through here: one schema-bound call, its time and a preview of the reply
     * in the cascade log. A missing reply is passed on as null.
     */
    protected String askTimed(String task, String system, String user, String schema,
                              double temperature, int maxTokens) {
        // The clock is read immediately before the model call, so the logged time covers that call
        // alone.
        long t0 = System.nanoTime();
        String reply = queryModelWithSchema(system, user, schema, temperature, maxTokens);
        // Nanoseconds are converted to whole milliseconds by integer division. For example,
        // 1,534,700,000 ns is logged as 1534ms. The task tag in brackets tells which method
        // produced the line, and a null reply appears as "null" in the preview.
        CascadeLog.log("[" + task + "] " + (System.nanoTime() - t0) / 1_000_000L + "ms → "
                + truncate(reply, 120));
        // The reply is returned as is, without parsing, so each caller chooses its own field and
        // its own fallback.
        return reply;
    }

    /** Проверка «subject»: факт о самом авторе фрагментов. */
    @Override
    public boolean isAboutSpeaker(String claim, List facts) {
        // Same check and same fail-open default as isAboutAuthor: true unless the model answers
        // "other".
        return isAboutAuthor(claim, facts);
    }

    /** Проверка «verify»: фрагменты подтверждают утверждение. */
    @Override
    public boolean isBackedBy(String claim, List facts) {
        // Same fail-closed default as isSupported: true only for an explicit "yes".
        return isSupported(claim, facts);
    }

    /** Обстоятельство действительно сказано человеком в этом фрагменте (та же проверка «verify»). */
    @Override
    public boolean isStated(String situation, List contexts) {
        // Reuses the evidence check for circumstances, so a missing reply means the circumstance
        // is treated as not stated.
        return isSupported(situation, contexts);
    }

    /**
     * Кончится ли обстоятельство само (событие с естественным концом) или это длящееся
     * положение. contexts может быть null. Без ответа модели — «длится».
     */
    @Override
    public boolean endsItself(String situation, List contexts) {
        // Circumstance first, then the fragment section only when contexts are present. Elements
        // are appended through their string form, so no String cast is needed here.
        StringBuilder sb = new StringBuilder("ОБСТОЯТЕЛЬСТВО: ").append(situation).append('\n');
        if (contexts != null) {
            sb.append("ФРАГМЕНТ:\n");
            for (Object c : contexts) sb.append(c).append('\n');
        }
        // Sorts each circumstance as either an event with a natural end or an open-ended state,
        // and tells the model to choose lasts when in doubt.
        String system = """
                Дано обстоятельство жизни человека. Реши, кончится ли оно САМО.
                ends — событие с естественным концом: операция, суд, переезд, экзамен, командировка, ремонт, ожидание ребёнка. Пройдёт — и обстоятельства не станет.
                lasts — длящееся положение без назначенного конца: болезнь, развод, уход за родителем, долгий конфликт, учёба, поиск работы.
                Сомневаешься — lasts.""";
        // Temperature 0 and a 24-token cap suit the single enum answer.
        String json = askTimed("kind", system, sb.toString(),
                "{\"type\":\"object\",\"properties\":{\"kind\":{\"type\":\"string\",\"enum\":[\"ends\",\"lasts\"]}},\"required\":[\"kind\"]}",
                0.0, 24);
        // Only an explicit "ends" returns true. A missing reply counts as lasting, so the
        // circumstance is not treated as ending by itself.
        return json != null && "ends".equals(JsonUtil.getValue(json, "kind"));
    }

    /**
     * Явные просьбы человека о том, как с ним разговаривать: каждая начинается с «просит»,
     * до 120 символов. Без ответа модели — null.
     */
    @Override
    public List extractStyles(String text) {
        // Collects only explicit requests about how to talk to the speaker, each phrased as a
        // sentence starting with the same verb. It tells the model not to infer requests from
        // tone.
        String system = """
                Тебе дан ОДИН фрагмент речи ОДНОГО человека, он разговаривает с ассистентом. Найди его ЯВНЫЕ ПРОСЬБЫ о том, КАК с ним разговаривать: тон, длина ответов, обращение, темы, которых не касаться, что делать, когда ему тяжело.
                Бери, только если он сказал это сам и прямо. Не выводи просьбу из тона и не додумывай.
                Каждую пиши одной фразой, начиная со слова «просит»: «просит отвечать коротко», «просит не напоминать о разводе». До 120 символов.
                Если таких просьб нет, верни пустой список — это нормально и часто.""";
        // The schema allows at most three requests of up to 120 characters each.
        String json = askTimed("style", system, text,
                "{\"type\":\"object\",\"properties\":{\"items\":{\"type\":\"array\",\"maxItems\":3,\"items\":{\"type\":\"string\",\"maxLength\":120}}},\"required\":[\"items\"]}",
                0.3, 192);
        // No reply gives null; otherwise the "items" list is returned, which may be empty.
        return json == null ? null : JsonUtil.getStringList(json, "items");
    }
}
