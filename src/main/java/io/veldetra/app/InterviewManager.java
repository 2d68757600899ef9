/*
 * Builds the interview question queue and stores the answers in the memory database. Every method
 * is static and receives the Database explicitly. pendingQuestionsAt puts person-driven questions
 * first: at most one about an unidentified pending person, then at most one attitude or status
 * follow-up per known person with a role. Unanswered bank questions come next, sorted by ascending
 * domain coverage when coverage rows exist. Answers go to recordEntityAnswer for pending keys,
 * updateAnswer for person keys, or recordQuestionAnswer for bank keys, and each stored answer
 * becomes a raw interview item plus a graph node linked by provenance; a skip only bumps ask
 * counters.
 */
package io.veldetra.app;

import java.util.Comparator;

import app.memory2.CoverageTable;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.PersonDao;
import app.memory2.PersonPhrases;
import app.memory2.ProvenanceDao;
import app.memory2.RawItemDao;
import app.memory2.ReviewSchedule;
import app.memory2.TextHeuristics;
import app.memory.Defaults;

/** Интервью-логика, не привязанная к UI. */
public abstract class InterviewManager {

    /** Вопрос интервью: понятный текст + тип записи-ответа. */
    public static final class Question {
        /**
         * Bank keys name the meta flag "interview.answered.<key>"; person-derived keys are built
         * by PersonPhrases and parsed back by resolveKeys and parsePendingKey.
         */
        public final String key;
        public final String text;
        /** Тип записи, в которую кладётся ответ. */
        public final String kind;
        /** Срок жизни записи-ответа. */
        public final int halfLifeDays;
        /** Домен для сортировки по покрытию; null — нейтральный балл. */
        public final String category;

        public Question(String key, String text, String kind, int halfLifeDays, String category) {
            this.key = key;
            this.text = text;
            this.kind = kind;
            this.halfLifeDays = halfLifeDays;
            this.category = category;
        }
    }

    /** Базовый банк вопросов интервью. */
    public static final Question[] QUESTIONS = {
        new Question("circle",
            "Кто из друзей и близких для тебя особенно важен — кого держишь в поле "
                + "внимания?", "entity", 0, "social"),
        new Question("family",
            "Расскажи про свою семью — кто ещё для тебя важен, о ком мне стоит знать?",
            "entity", 0, "family"),
        new Question("focus",
            "Что для тебя сейчас в приоритете — на этой неделе, в этот период?",
            "intent", 180, "work"),
        new Question("health",
            "Что важно знать про твоё здоровье или самочувствие сейчас?",
            "entity", 365, "health"),
        new Question("leisure",
            "Чем ты отдыхаешь — хобби, выходные, что помогает восстановиться?",
            "preference", 0, "leisure"),
        new Question("money",
            "Есть что-то про быт или деньги, что мне стоит учитывать, когда планирую?",
            "preference", 180, "money"),
        new Question("principles",
            "Есть принципы или красные линии, которые Линкеон не должен нарушать?",
            "preference", 0, null),
        new Question("hidden",
            "Что бы ты хотел, чтобы Линкеон о тебе знал, но вряд ли догадается сам?",
            "entity", 0, null),
    };

    /** Неотвеченные вопросы по порядку банка. */
    public static java.util.List<Question> unansweredQuestions(Database db) {
        // Runs one meta lookup per bank question and keeps bank order, so the result is a fresh
        // list the caller may sort without touching QUESTIONS.
        java.util.List<Question> out = new java.util.ArrayList<>();
        for (Question q : QUESTIONS) {
            if (!isAnswered(db, q.key)) out.add(q);
        }
        return out;
    }

    /** Очередь вопросов на текущий момент. */
    public static java.util.List<Question> pendingQuestions(Database db) {
        return pendingQuestionsAt(db, System.currentTimeMillis());
    }

    /** Очередь на момент now: сначала вопросы о людях, затем неотвеченные из банка;
     *  если покрытие есть — от слабейшего домена к сильнейшему. */
    public static java.util.List<Question> pendingQuestionsAt(Database db, long now) {
        // Person questions from candidateQuestions always stay ahead of bank questions; only the
        // bank part is reordered below.
        java.util.List<Question> all = unansweredQuestions(db);
        java.util.List<Question> queue = candidateQuestions(db, now);
        java.util.List<CoverageTable.CoverageRow> cov = CoverageTable.loadCoverage(db);
        // With no coverage rows at all, bank questions keep their declared order.
        if (cov.isEmpty()) { queue.addAll(all); return queue; }
        java.util.Map<String, Double> level = new java.util.HashMap<>();
        for (CoverageTable.CoverageRow c : cov) level.put(c.domain, c.level);
        // Ascending and stable, so equal scores keep bank order. Example with levels {social: 0.8,
        // health: 0.2} and nothing answered: health (0.2) comes first, then family, focus,
        // leisure, money, principles and hidden at the neutral 0.5, and circle (0.8) comes last.
        all.sort(Comparator.comparingDouble((Question q) -> scoreOf(level, q.category)));
        queue.addAll(all);
        return queue;
    }

    /** Пропуск: отмечает, что вопрос задавали, не помечая его отвеченным. */
    public static void markSkipped(Database db, Question q, long at) {
        // A null question yields -1 here, and resolveKeys(null) then returns null, so nothing is
        // written.
        long pendingId = q == null ? -1L : PersonPhrases.parsePendingKey(q.key);
        if (pendingId >= 0L) {
            PersonDao.bumpPendingAsked(db, pendingId, at);
            return;
        }
        // Bank questions fall through to a null key and are left untouched, so a skipped bank
        // question stays in the queue with no record of the skip.
        long[] personKey = resolveKeys(q);
        if (personKey == null) return;
        // Field code 0 is treated as attitude and any other code as status.
        PersonDao.markAsked(db, personKey[0],
            personKey[1] == 0L ? "attitude" : "status", at);
    }

    /** Сначала вопрос о неопознанном человеке, затем созревшие уточнения
     *  по известным людям. */
    public static java.util.List<Question> candidateQuestions(Database db, long now) {
        // The pending-person prompt goes first, ahead of any per-person follow-up.
        java.util.List<Question> out = new java.util.ArrayList<>();
        out.addAll(familyPrompts(db, now));
        for (PersonDao.PersonRecord p : PersonDao.listPersons(db)) {
            // The role text becomes the label in the question, so persons without a role are never
            // asked about.
            if (p.role == null || p.role.trim().isEmpty()) continue;
            String label = p.role.trim();
            // If both are missing and due, attitude wins. Status is asked only when attitude is
            // present or not yet due again, so each person contributes at most one question per
            // call.
            if (!p.hasAttitude() && ReviewSchedule.isReviewDue(false,
                PersonDao.askedTimes(db, p.id, "attitude"),
                PersonDao.askedAt(db, p.id, "attitude"), now)) {
                out.add(new Question(PersonPhrases.personKey(p.id, "attitude"),
                    PersonPhrases.attitudeQuestion(label), "preference", 0, "family"));
            } else if (!p.hasStatus() && ReviewSchedule.isReviewDue(false,
                PersonDao.askedTimes(db, p.id, "status"),
                PersonDao.askedAt(db, p.id, "status"), now)) {
                out.add(new Question(PersonPhrases.personKey(p.id, "status"),
                    PersonPhrases.questionEcho(label), "preference", 0, "family"));
            }
        }
        return out;
    }

    /** Не более одного вопроса: первый созревший кандидат из очереди. */
    public static java.util.List<Question> familyPrompts(Database db, long now) {
        // Returns at most one question, the first due row in listPending order; pending rows that
        // are not due are passed over.
        java.util.List<Question> out = new java.util.ArrayList<>();
        for (PersonDao.PendingRecord p : PersonDao.listPending(db)) {
            if (!ReviewSchedule.isReviewDue(false, p.askedTimes, p.askedAt, now)) continue;
            // Known names with the same role are offered as choices in the question text.
            java.util.List<String> choices = PersonDao.namesForRole(db, p.role);
            out.add(new Question(PersonPhrases.pendingKey(p.id),
                PersonPhrases.describeCandidates(p.role, choices, p.snippet),
                "preference", 0, "family"));
            break;
        }
        return out;
    }

    /** Балл покрытия домена; null или неизвестный домен → нейтральное 0.5. */
    public static double scoreOf(java.util.Map<String, Double> level, String category) {
        // The neutral 0.5 sorts a category-less question after any domain with a lower level and
        // before any with a higher one.
        if (category == null) return 0.5;
        Double v = level.get(category);
        return v == null ? 0.5 : v;
    }

    /** Ключ вопроса о человеке -> {personId, поле}; для прочих вопросов null. */
    public static long[] resolveKeys(Question q) {
        // Returns whatever parsePersonKeys gives for the key; callers treat null as "not a person
        // question".
        if (q == null) return null;
        return PersonPhrases.parsePersonKeys(q.key);
    }

    /** Ответ на вопрос о неопознанном человеке: находим или создаём узел,
     *  переносим provenance и удаляем кандидата из очереди. */
    public static long recordEntityAnswer(Database db, Question q, String answer, long now) {
        // Returns -1 and writes nothing for non-pending keys, a pending row that no longer exists,
        // or a blank or null answer.
        long pendingId = q == null ? -1L : PersonPhrases.parsePendingKey(q.key);
        if (pendingId < 0L) return -1L;
        PersonDao.PendingRecord p = PersonDao.findPending(db, pendingId);
        if (p == null) return -1L;
        // A null answer is treated as an empty string before name extraction.
        String name = TextHeuristics.extractName(answer == null ? "" : answer.trim());
        // With no recognisable name, the pending row is kept and only counted as asked again, so
        // it comes back once the review schedule makes it due.
        if (name == null) {
            PersonDao.bumpPendingAsked(db, pendingId, now);
            return -1L;
        }
        Long entityId = null;
        // Only persons with the same role are considered; the first whose name matches after
        // normalisation is reused instead of creating a duplicate.
        for (PersonDao.PersonRecord person : PersonDao.findPersonsByRole(db, p.role)) {
            if (person.name != null &&
                TextHeuristics.equalsNormalized(person.name, name)) {
                entityId = person.id;
                break;
            }
        }
        if (entityId == null) {
            // The new node's text is "role — name", and its origin reuses the question key.
            entityId = createAnswerEntity(db, "entity",
                0, p.role + " — " + name, "q:" + q.key, now);
            if (entityId < 0L) return -1L;
            PersonDao.upsertPerson(db, entityId, p.role, name, now);
        }
        // Re-read after the possible upsert, so the checks below see the current status and
        // attitude.
        PersonDao.PersonRecord person = PersonDao.findPerson(db, entityId);
        // Values noted on the pending row are copied only into empty fields, so answers already
        // given about the person are never overwritten.
        if (person != null && p.status != null && !person.hasStatus())
            PersonDao.setStatus(db, entityId, p.status, now);
        if (person != null && p.attitude != null && !person.hasAttitude())
            PersonDao.setAttitude(db, entityId, p.attitude, now);
        // Links the person to the raw item where the pending person was first noticed, in addition
        // to the answer's own raw item when a node was just created.
        ProvenanceDao.addProvenance(db, entityId, p.rawId);
        // Deleted last, only after the person and provenance are in place; this path writes no
        // answered flag to meta.
        PersonDao.deletePending(db, pendingId);
        return entityId;
    }

    /** Сохраняет уточнение об известном человеке и записывает ответ. */
    public static long updateAnswer(Database db, Question q, String answer, long at) {
        // Field code 1 is stored as status and any other code as attitude, and the answer trimmed
        // here is the stored value.
        long[] keys = resolveKeys(q);
        if (keys == null || answer == null || answer.trim().isEmpty()) return -1L;
        String text = answer.trim();
        if (keys[1] == 1L) {
            PersonDao.setStatus(db, keys[0], text, at);
        } else {
            PersonDao.setAttitude(db, keys[0], text, at);
        }
        // Also creates an answer node and writes an answered flag under the person key; the
        // untrimmed answer is passed because createAnswerEntity trims it again.
        return recordQuestionAnswer(db, q, answer, at);
    }

    /** Свободный ответ без выбранного вопроса — в журнал интервью. */
    public static long saveFreeform(Database db, String answer, long at) {
        // Stores only a raw interview item keyed "freeform#<at>", with no graph node and no
        // answered flag.
        if (answer == null || answer.trim().isEmpty()) return -1L;
        return RawItemDao.insertRawItem(db, "interview", null, "freeform#" + at, at,
            answer.trim(), 3, 1, 2,
            0, false);
    }

    /** Ответ -> запись графа с provenance на строку-ответ; помечает вопрос
     *  отвеченным. */
    public static long recordQuestionAnswer(Database db, Question q, String answer, long now) {
        // Requires a non-null question, because its kind and key are read directly.
        long entityId = createAnswerEntity(db, q.kind, q.halfLifeDays, answer,
            "q:" + q.key, now);
        // The flag is written only when a node was created; INSERT OR REPLACE makes answering the
        // same key twice leave a single row.
        if (entityId >= 0) db.insert(
            "INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
            "interview.answered." + q.key, "1");
        return entityId;
    }

    public static long createAnswerEntity(Database db, String kind, int halfLifeDays,
                                           String answer, String origin, long now) {
        // A blank answer returns -1 before anything is written.
        if (answer == null || answer.trim().isEmpty()) return -1L;
        String value = answer.trim();
        long rawId = RawItemDao.insertRawItem(db, "interview", null, origin + "#" + now,
            now, value, 3, 1, 2, 0, false);
        // Marks the node as asserted with confidence 0.95 and one piece of evidence.
        long entityId = NodeStore.insert(db, NodeStore.newBuilder(kind, value)
            .withOrigin("asserted").withConfidence(0.95)
            .withEvidenceCount(1)
            .withAltitude(Defaults.one())
            .withStatus("active").withHalfLifeDays(halfLifeDays).withCreatedAt(now).build(), now);
        // Ties the node to the raw answer row stored just above.
        ProvenanceDao.addProvenance(db, entityId, rawId);
        return entityId;
    }

    public static boolean isAnswered(Database db, String key) {
        // Only whether a row exists is checked, not the stored value; try-with-resources closes
        // the cursor on every path.
        try (Database.RowCursor c = db.query(
                "SELECT v FROM meta WHERE k = ?", "interview.answered." + key)) {
            return c.next();
        }
    }
}
