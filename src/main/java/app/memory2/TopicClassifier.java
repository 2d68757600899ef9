package app.memory2;

import java.util.HashMap;
import java.util.Map;

/**
 * Классификация узла слоя памяти по навигационной категории — детерминированная
 * эвристика по ключевым словам.
 */
public abstract class TopicClassifier {

    /** Ключевые слова навигационных доменов — основы слов, сопоставляются
     *  по вхождению подстроки, чтобы покрывать разные формы слова. */
    public static final Map<String, String[]> KEYWORDS_BY_CATEGORY = new HashMap<String, String[]>();
    static {
        KEYWORDS_BY_CATEGORY.put("work", new String[]{
            "работ","проект","задач","дедлайн","офис","карьер","релиз","код",
            "разработ","бизнес","компан","совещан","клиент","стартап"});
        KEYWORDS_BY_CATEGORY.put("family", new String[]{
            "сын","дочь","дет","ребён","ребен","жена","муж","супруг","брат",
            "сестр","мам","пап","мать","отец","родител","семь","бабушк",
            "дедушк","внук","племян"});
        KEYWORDS_BY_CATEGORY.put("leisure", new String[]{
            "отдых","хобби","выходн","отпуск","путешеств","спорт","прогул","фильм",
            "книг","игр","музык","развлеч","увлеч","досуг","рыбалк","дач","баня"});
        KEYWORDS_BY_CATEGORY.put("health", new String[]{
            "здоров","самочувств","болезн","болел","врач","доктор","лекарств",
            "таблетк","боль","сон","спал","питани","диет","анализ","клиник",
            "аптек","давлен","простуд"});
        KEYWORDS_BY_CATEGORY.put("money", new String[]{
            "деньг","финанс","трат","доход","расход","покупк","купил","купить",
            "банк","бюджет","зарплат","кредит","платёж","платеж","рубл","оплат","подписк"});
        KEYWORDS_BY_CATEGORY.put("social", new String[]{
            "друг","друзь","знаком","приятел","обща","созвон","сосед","переписк",
            "встреч","общени","тусовк"});
    }

    /** Возвращает категорию, чьи ключевые слова встречаются чаще всего в
     *  тексте, или null если никакая не совпала. */
    public static String classify(String content) {
        if (content == null || content.isEmpty()) return null;
        // The keywords are lowercase, so lowercasing the text makes the match case-insensitive.
        String lower = content.toLowerCase();
        String best = null;
        int bestHits = 0;
        // Every entry in CATEGORIES needs a keyword array. Otherwise get() returns null and the
        // inner loop throws.
        for (String cat : CoverageTable.CATEGORIES) {
            int hits = 0;
            // Each keyword counts at most once, however often it appears. Substring matching also
            // hits inside longer words.
            for (String w : KEYWORDS_BY_CATEGORY.get(cat)) if (lower.contains(w)) hits++;
            // The strict > means ties go to the category listed earlier in CATEGORIES. For
            // example, 2 "work" hits and 2 "family" hits give "work".
            if (hits > bestHits) { bestHits = hits; best = cat; }
        }
        return best; // null если bestHits == 0
    }

    /** Русское название категории для отображения. */
    public static String localizedName(String category) {
        // A switch on a null string throws NullPointerException, so a null result from classify
        // must be handled before this call.
        switch (category) {
            case "work": return "работа";
            case "family": return "семья";
            case "leisure": return "отдых";
            case "health": return "здоровье";
            case "money": return "быт и деньги";
            case "social": return "друзья";
            default: return category;
        }
    }

    /** вывести покрытие навигационных доменов из содержимого слоя памяти — число узлов, размеченных каждой категорией,
     * нормализованное к самому сильному охвату (доминирующий домен = 1.0, более слабые
     * шкалируются относительно него). */
    public static void recomputeCoverage(Database db, long now) {
        Map<String, Integer> hits = new HashMap<String, Integer>();
        for (String cat : CoverageTable.CATEGORIES) hits.put(cat, 0);
        // Each node counts toward at most one category.
        for (NodeStore.NodeRecord n : NodeStore.findActive(db, now)) {
            String cat = classify(n.content);
            if (cat != null) hits.put(cat, hits.get(cat) + 1);
        }
        // Starting at 1 avoids division by zero. With no hits anywhere, every domain is saved as
        // 0. With work=4 and family=2, the levels are 1.0 and 0.5.
        int max = 1;
        for (String cat : CoverageTable.CATEGORIES) max = Math.max(max, hits.get(cat));
        for (String cat : CoverageTable.CATEGORIES) {
            // The cast before dividing matters. Integer division would give 0 for every domain
            // except the top one.
            CoverageTable.saveCoverage(db, cat, (double) hits.get(cat) / max, now);
        }
    }
}
