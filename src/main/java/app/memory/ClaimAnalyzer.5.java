package app.memory;

public abstract class ClaimAnalyzer implements ClaimJudge, PromptClient {

    // Asks the model whether the new claim makes the earlier one no longer true; anything but "yes" counts as no.
    @Override
    public boolean isDuplicate(String oldClaim, String newClaim) {
        // A missing claim returns false without asking the model.
        if (oldClaim == null || newClaim == null) return false;

        // The prompt asks for yes only when the new claim explicitly ends the old one, including
        // when it cancels just one part of a compound claim; topic overlap, added detail or doubt
        // must give no.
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
        // The schema limits the verdict to "yes" or "no".
        String json = askTimed("supersede", system, user,
                "{\"type\":\"object\",\"properties\":{\"verdict\":{\"type\":\"string\",\"enum\":[\"yes\",\"no\"]}},\"required\":[\"verdict\"]}",
                0.0, 24);
        // A null reply counts as no.
        return json != null && "yes".equals(JsonUtil.getValue(json, "verdict"));
    }
}
