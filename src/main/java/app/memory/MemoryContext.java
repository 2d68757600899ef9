/*
 * Finds personal records that match a question and readies them for a prompt. recallSnippets turns
 * the question into keyword prefixes and keeps active records that PiiDetector lets share for the
 * question's topics. It ranks those records by the summed IDF of shared keywords and returns at
 * most ten, with PII and known names masked. buildRecallBlock joins them as dash-prefixed lines.
 * Name stems come from the owner-names meta entry and from capitalised words in entity nodes. The
 * save methods store questions and conversation turns as raw "ask" items.
 */
package app.memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.RawItemDao;

public abstract class MemoryContext {

    /**
     * Family, pronoun, month and role words that addStem never turns into name stems, so
     * maskKnownNames leaves them visible.
     */
    public static final Set stopWords = new HashSet();
    static {
        String[] sw = {
                "сын", "дочь", "дети", "ребенок", "жена", "муж", "мама", "папа", "отец", "мать",
                "дядя", "тетя", "брат", "сестра", "бабушка", "дедушка", "родители", "семья",
                "автор", "человек", "он", "она", "оно", "они", "мы",
                "четверо", "трое", "двое", "оба", "январь", "февраль", "март", "апрель",
                "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
                "текст", "запись", "старший", "старшая", "младший", "младшая",
                "средний", "средняя", "супруга", "супруг", "бывшая", "бывший",
                "основной", "основная"
        };
        for (int i = 0; i < sw.length; i++) stopWords.add(sw[i]);
    }

    public static void addStem(Set stems, String w, boolean capsOnly) {
        if (w == null || w.isEmpty()) return;
        if (capsOnly && !Character.isUpperCase(w.charAt(0))) return;
        // Lowercases, folds ё to е and drops everything but Latin and Cyrillic letters and
        // hyphens, e.g. "Анна," becomes "анна".
        String s = w.toLowerCase().replace('ё', 'е').replaceAll("[^a-zа-я-]", "");
        if (s.length() < 3 || stopWords.contains(s)) return;
        // Words longer than four letters lose their last two characters, the same cut
        // maskKnownNames applies, e.g. "марией" → "мари" while "анна" stays.
        stems.add(s.length() > 4 ? s.substring(0, s.length() - 2) : s);
    }

    /** Извлекает слова от 4 символов, обрезанные до первых 5 символов */
    public static Set extractKeywords(String text) {
        Set words = new HashSet();
        if (text == null) return words;
        // Every non-letter, non-digit becomes a space, and the length check below drops any empty
        // leading part.
        String[] parts = text.toLowerCase().replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]", " ").split("\\s+");
        for (int j = 0; j < parts.length; j++) {
            String w = parts[j];
            if (w.length() < 4) continue;
            // The five-character cut lets word forms share a key, e.g. "работа" and "работаю" both
            // become "работ".
            if (w.length() > 5) w = w.substring(0, 5);
            words.add(w);
        }
        return words;
    }

    /** Подбирает до 10 личных записей, подходящих под запрос, с маскированием известных имён.
     *  TF-IDF ранжирование: редкие совпадения весят больше. */
    public static List recallSnippets(Database db, String question, long now) {
        // Преобразуем вопрос пользователя в набор значимых ключевых слов
        Set qWords = extractKeywords(question);
        // A question with no word of four or more characters returns without touching the
        // database.
        if (qWords.isEmpty())
            return new ArrayList();
        Set nameStems = collectNameStems(db);
        // Загружаем профиль пользователя, чтобы понимать, что является "личным"
        ProfileKeywords profile = ProfileKeywords.fromDatabase(db);
        Set queryTopics = TopicDetector.detectTopics(question);
        // Подготовка "документов" для ранжирования:
        // каждый document = одна запись с подсчитанными ключевыми словами
        List docNodes = new ArrayList(); // сами записи
        List docWords = new ArrayList(); // множество ключевых слов для каждой записи
        Map df = new HashMap();
        List docs = NodeStore.findActive(db, now);
        for (int i = 0; i < docs.size(); i++) {
            NodeStore.NodeRecord node = (NodeStore.NodeRecord) docs.get(i);
            // Records with validTo set or no content are skipped even when findActive returns
            // them.
            if (node.validTo != null || node.content == null) continue;
            // Filtering before counting df means unshareable records do not affect how rare a word
            // looks.
            if (!PiiDetector.isShareable(node, profile, queryTopics)) continue;
            Set words = extractKeywords(node.content);
            docNodes.add(node);
            docWords.add(words);
            // Подсчёт документ-частоты (df): сколько записей содержит каждое слово
            Iterator wit = words.iterator();
            while (wit.hasNext()) {
                Object word = wit.next();
                // words is a set, so each record adds at most 1 to a word's df.
                df.merge(word, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
            }
        }
        int totalDocs = Math.max(1, docNodes.size());
        double[] scores = new double[docNodes.size()];
        List scored = new ArrayList();
        for (int i = 0; i < docNodes.size(); i++) {
            double score = 0;
            Iterator qIt = qWords.iterator();
            while (qIt.hasNext()) {
                Object word = qIt.next();
                if (((Set) docWords.get(i)).contains(word)) {
                    // idf = log(N / df + 1)
                    int docFreq = ((Integer) df.getOrDefault(word, 1)).intValue();
                    // e.g. with 10 records and the word in 2 of them, log(10/2+1) ≈ 1.79; in all
                    // 10, log 2 ≈ 0.69. The value is always above zero.
                    double idf = Math.log((double) totalDocs / docFreq + 1.0);
                    score += idf;
                }
            }
            // Because every idf is positive, a record is ranked exactly when it shares at least
            // one keyword with the question.
            if (score > 0) {
                scores[i] = score;
                scored.add(Integer.valueOf(i));
            }
        }
        // Higher scores come first; ties go to the lower node id, so order is deterministic.
        scored.sort((Comparator) (a, b) -> {
            int cmp = Double.compare(scores[((Integer) b).intValue()], scores[((Integer) a).intValue()]);
            if (cmp != 0) return cmp;
            return Long.compare(((NodeStore.NodeRecord) docNodes.get(((Integer) a).intValue())).id,
                    ((NodeStore.NodeRecord) docNodes.get(((Integer) b).intValue())).id);
        });
        List result = new ArrayList();
        // Snippets that mask to blank are skipped and do not count toward the ten.
        for (int i = 0; i < scored.size() && result.size() < 10; i++) {
            NodeStore.NodeRecord node = (NodeStore.NodeRecord) docNodes.get(((Integer) scored.get(i)).intValue());
            // PII masking runs first, then known-name masking on its output.
            String s = maskKnownNames(PiiDetector.maskPii(node.content), nameStems);
            if (s != null && !s.trim().isEmpty()) result.add(s.trim());
        }
        return result;
    }

    public static String buildRecallBlock(Database db, String question, long now) {
        StringBuilder sb = new StringBuilder();
        List snippets = recallSnippets(db, question, now);
        for (int i = 0; i < snippets.size(); i++) {
            sb.append("— ").append((String) snippets.get(i)).append('\n');
        }
        // trim drops the final newline; with no snippets the result is empty.
        return sb.toString().trim();
    }

    public static final Pattern wordPattern = Pattern.compile("[\\p{L}]+");

    /** Заменяет слова, основа которых совпадает с известным именем, на ⟨имя⟩. */
    public static String maskKnownNames(String text, Set nameStems) {
        if (text == null || text.isEmpty() || nameStems.isEmpty()) return text;
        Matcher m = wordPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String w = m.group();
            String s = w.toLowerCase().replace('ё', 'е');
            // Same two-character cut as addStem, e.g. "Марией" → "мари", so that form matches a
            // stem built from it.
            if (s.length() > 4) s = s.substring(0, s.length() - 2);
            if (nameStems.contains(s)) w = "⟨имя⟩";
            // quoteReplacement keeps $ or \ in the text from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(w));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Известные имена: owner (из meta) плюс имена-сущности, записанные с большой буквы */
    public static Set collectNameStems(Database db) {
        Set stems = new HashSet();
        Database.RowCursor c = db.query("SELECT v FROM meta WHERE k = ?", "profile.owner_names");
        // Owner names are split on whitespace, commas and semicolons and added whatever their
        // case.
        try { if (c.next()) for (String w : String.valueOf(c.getString("v")).split("[\\s,;]+")) addStem(stems, w, false); }
        finally { c.close(); }
        c = db.query("SELECT content FROM node WHERE type = ?", "entity");
        // Entity text is split on punctuation, brackets and dashes, and only words starting with a
        // capital are added.
        try { while (c.next()) for (String w : String.valueOf(c.getString("content")).split("[\\s,;()\\[\\].!?—-]+")) addStem(stems, w, true); }
        finally { c.close(); }
        return stems;
    }

    /** Сохраняет личный вопрос пользователя как сырую запись. */
    public static void saveUserQuestion(Database db, String question, String themeLabel, long now) {
        String q = question == null ? "" : question.trim();
        // A null or blank question saves nothing.
        if (q.isEmpty()) return;
        String text = "Личный вопрос: " + q;
        RawItemDao.insertRawItem(db, "ask", null, "ask#" + now, now, text, 3, 1, 2, 0, false);
    }

    /** Сохраняет фразу из разговора как сырую запись. */
    public static void saveConversationNote(Database db, String conversationId, int turn, String text, long now) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return;
        String itemText = "Из разговора: " + t;
        // The key carries conversation id and turn, giving each turn of a conversation its own
        // key.
        RawItemDao.insertRawItem(db, "ask", null,
                "conv#" + conversationId + "#" + turn, now, itemText, 3, 1, 2, 0, false);
    }
}
