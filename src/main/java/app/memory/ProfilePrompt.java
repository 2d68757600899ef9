package app.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.memory2.Database;
import app.memory2.Embeddings;
import app.memory2.NodeStore;
import app.memory2.NodeStore.NodeRecord;
import app.memory2.PersonDao;
import app.memory2.SituationTable;

/**
 * Сборка блока профиля собеседника — «что телефон понял о человеке» — для
 * промпта: отбор узлов памяти и компоновка секций в заданный бюджет символов.
 */
public abstract class ProfilePrompt {

    private static final int LINE_LIMIT = 12;
    private static final String HEADER =
            "--- Что телефон понял о собеседнике ---\n"
            + "Это важнее того, что ты знаешь по облачным чатам: здесь живёт полный профиль.\n";
    /** Основы названий месяцев в любом падеже — по ним узнаются строки с датами. */
    public static final String[] monthNames = {"январ", "феврал", "март", "апрел",
            "мая", "май", "июн", "июл", "август", "сентябр", "октябр", "ноябр", "декабр"};
    /** Сколько ситуаций попадает в секцию «Сейчас в жизни человека». */
    private static final int MAX_SITUATION_FACTS = 3;
    /** Косинусная близость, начиная с которой стиль считается повтором уже взятого. */
    private static final double NEAR_DUPLICATE_SIMILARITY = 0.85;

    /** Сколько людей показано в «Люди вокруг него». */
    private static final int MAX_PEOPLE = 5;

    /** Время узла: последнее полученное сообщение о нём, иначе дата проверки, иначе дата создания. */
    public static long effectiveTime(Map<Long, Long> receivedByNode, NodeRecord node) {
        Long received = receivedByNode.get(node.id);
        // A zero timestamp is treated as missing and falls through to the next source.
        if (received != null && received > 0) {
            return received;
        }
        Long verified = node.lastVerified;
        return verified != null ? verified : node.createdAt;
    }

    /**
     * Дата последнего сообщения с непустым телом, из которого выведен каждый
     * узел, — одним запросом по {@code provenance} на весь список.
     */
    public static Map<Long, Long> latestReceivedByNode(Database db) {
        Map<Long, Long> latest = new HashMap<>();
        try (Database.RowCursor c = db.query(
                "SELECT p.node_id nid, MAX(ri.received_at) mx FROM provenance p "
                        + "JOIN raw_item ri ON ri.id = p.raw_id WHERE ri.body IS NOT NULL "
                        + "GROUP BY p.node_id")) {
            while (c.next()) {
                // MAX is NULL when every matching received_at is NULL. Such nodes get no entry,
                // and effectiveTime falls back to the verification or creation date.
                if (!c.isNull("mx")) {
                    latest.put(c.getLong("nid"), c.getLong("mx"));
                }
            }
        }
        return latest;
    }

    /**
     * Эпизод-кандидат с заранее посчитанным числом общих с запросом основ и
     * временем — чтобы не пересчитывать их при каждом сравнении в сортировке.
     */
    public static final class Candidate {
        public final NodeRecord item;
        public final int score;
        /** Время узла по {@link #effectiveTime}. */
        public final long time;

        public Candidate(NodeRecord item, int score, long time) {
            this.item = item;
            this.score = score;
            this.time = time;
        }
    }

    /**
     * Собирает блок профиля: шапка, затем секции ситуаций, стиля общения и
     * людей вокруг, а после них — эпизоды, сколько влезет в остаток {@code budget}.
     * Если нет ни одной секции и ни одного эпизода, возвращает пустую строку.
     */
    public static String buildPrompt(List<NodeRecord> items, List<PersonDao.PersonRecord> people,
                                     String latestUserMessage, ProfileKeywords keywords,
                                     Set<String> nameStems, Map<Long, Long> receivedByNode,
                                     Set<Long> eventSituationIds, Map<Long, float[]> styleVectors,
                                     long nowMs, int budget) {
        // ── Разбор входа. ────────────────────────────────────────────────────
        Set<TopicDetector.Topic> exclude = Collections.emptySet();
        Set<String> queryPrefixes = wordPrefixes(latestUserMessage);

        List<NodeRecord> situations = new ArrayList<>();
        List<NodeRecord> styles = new ArrayList<>();
        Set<Long> selfEndingSituations = new HashSet<>();
        for (NodeRecord item : items) {
            if ("situation".equals(item.type)) {
                // В «сейчас» попадают только не устаревшие ситуации.
                boolean selfResolves = eventSituationIds.contains(item.id);
                // Staleness depends on whether the situation ends by itself, so the same age can
                // keep one situation and drop another.
                long freshness = effectiveTime(receivedByNode, item);
                if (SituationTable.isStale(selfResolves, freshness, nowMs)) continue;
                // These ids are passed on so buildFactsSection can put self-ending situations
                // first.
                if (selfResolves) selfEndingSituations.add(item.id);
                situations.add(item);
            } else if ("style".equals(item.type)) {
                styles.add(item);
            }
        }

        // ── Эпизоды: список, а не строка — берём столько, сколько влезет. ───
        List<Candidate> episodes = new ArrayList<>();
        for (NodeRecord item : items) {
            // Situations and styles belong only to their own sections. A situation dropped above
            // as stale does not come back here as an episode.
            if ("situation".equals(item.type) || "style".equals(item.type)) continue;
            if (!PiiDetector.isShareable(item, keywords, exclude)) continue;
            // Пересказ чужого текста — не сведения о собеседнике.
            if (isTextReference(item.content)) continue;
            int score = 0;
            for (String prefix : wordPrefixes(item.content)) {
                if (queryPrefixes.contains(prefix)) score++;
            }
            episodes.add(new Candidate(item, score, effectiveTime(receivedByNode, item)));
        }
        // All four keys sort in descending order (b before a): query match first, then recency,
        // then confidence, then last update.
        Collections.sort(episodes, (a, b) -> {
            if (a.score != b.score) return Integer.compare(b.score, a.score); // совпадение с запросом
            if (a.time != b.time) return Long.compare(b.time, a.time);        // свежее
            int byConfidence = Double.compare(b.item.confidence, a.item.confidence);
            if (byConfidence != 0) {
                return byConfidence;
            }
            return Long.compare(b.item.updatedAt, a.item.updatedAt);
        });

        // ── Компоновка в бюджете. ────────────────────────────────────────────
        String factsSection = buildFactsSection(situations, keywords, nameStems,
                selfEndingSituations);
        String peopleSection = buildPeopleSection(people);
        String stylesSection = buildStyleSection(styles, styleVectors);
        int sectionsLength = HEADER.length();
        // The +1 covers the newline added after each non-empty section in the output, so this
        // total matches the length of what gets printed.
        if (!factsSection.isEmpty()) sectionsLength += factsSection.length() + 1;
        if (!peopleSection.isEmpty()) sectionsLength += peopleSection.length() + 1;
        if (!stylesSection.isEmpty()) sectionsLength += stylesSection.length() + 1;
        // The sections are always printed in full, and only episodes are cut to fit. With budget
        // 1200 and 1000 characters of header and sections, 200 characters are left for episodes.
        // If the sections alone exceed the budget, no episode fits.
        int charBudget = Math.max(0, budget - sectionsLength);

        StringBuilder lines = new StringBuilder();
        int kept = 0;
        for (Candidate episode : episodes) {
            // Only lines actually appended count toward LINE_LIMIT. Episodes that end up empty
            // after masking do not use up a slot.
            if (kept >= LINE_LIMIT) break;
            String content = episode.item.content;
            content = PiiDetector.maskPii(content);
            content = MemoryContext.maskKnownNames(content, nameStems);
            if (content == null || content.trim().isEmpty()) continue;
            String line = "— " + stripRolePrefix(content.trim());
            // The +1 is counted even for the first line, so the budget is kept slightly short. The
            // loop stops at the first episode that does not fit, and later, shorter episodes are
            // not tried.
            if (lines.length() + line.length() + 1 > charBudget) break;
            if (lines.length() > 0) lines.append('\n');
            lines.append(line);
            kept++;
        }

        // The header is never returned on its own. If no section and no episode line survive, the
        // result is an empty string.
        if (lines.length() == 0 && factsSection.isEmpty() && stylesSection.isEmpty()
                && peopleSection.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(HEADER);
        // The print order (facts, styles, people) differs from the order the lengths were summed,
        // but the total is the same.
        if (!factsSection.isEmpty()) out.append(factsSection).append('\n');
        if (!stylesSection.isEmpty()) out.append(stylesSection).append('\n');
        if (!peopleSection.isEmpty()) out.append(peopleSection).append('\n');
        out.append(lines);
        return out.toString();
    }

    /**
     * Профиль собеседника из базы: действующие узлы с текстом, люди, ключевые
     * слова, основы имён и векторы стилей — и сборка через {@link #buildPrompt}
     * с бюджетом 1200 символов.
     */
    public static String buildProfile(Database db, String about, long nowMs) {
        List<NodeRecord> items = new ArrayList<>();
        for (NodeRecord node : NodeStore.findActive(db, nowMs)) {
            // Only current nodes (validTo is null) that have text reach the profile.
            if (node.validTo == null && node.content != null) items.add(node);
        }
        return buildPrompt(items, PersonDao.listPersons(db), about,
                ProfileKeywords.fromDatabase(db), loadNameStems(db),
                latestReceivedByNode(db), SituationTable.selfEndingNodeIds(db),
                loadStyleMap(db, items), nowMs, 1200);
    }

    /** Векторы {@code style}-узлов — по ним {@link #buildStyleSection} отсекает повторы. */
    public static Map<Long, float[]> loadStyleMap(Database db, List<NodeRecord> items) {
        Map<Long, float[]> vectors = new HashMap<>();
        for (NodeRecord item : items) {
            if (!"style".equals(item.type)) continue;
            // Nodes with no stored embedding are left out of the map, so buildStyleSection cannot
            // deduplicate them.
            Embeddings.EmbeddingRecord embedding = Embeddings.findRecord(db, "node", item.id);
            if (embedding != null && embedding.vector != null) {
                vectors.put(item.id, embedding.vector);
            }
        }
        return vectors;
    }

    /** Основы известных имён для маскировки. */
    public static Set<String> loadNameStems(Database db) {
        return MemoryContext.collectNameStems(db);
    }

    /**
     * Секция стиля общения: не больше четырёх {@code style}-узлов, самые
     * свежие первыми; узлы с персональными данными пропускаются, а почти
     * дословные повторы уже взятых отсекаются по векторам.
     */
    public static String buildStyleSection(List<NodeRecord> styles, Map<Long, float[]> styleVectors) {
        List<NodeRecord> sorted = new ArrayList<>(styles);
        Collections.sort(sorted, (a, b) -> Long.compare(effectiveTime(Collections.emptyMap(), b), effectiveTime(Collections.emptyMap(), a)));
        final int limit = 4;
        List<String> lines = new ArrayList<>();
        List<float[]> kept = new ArrayList<>();
        for (NodeRecord item : sorted) {
            if (lines.size() >= limit) break;
            if (item.content != null && item.validTo == null
                    && !PiiDetector.hasPii(item.content)) {
                float[] vector = styleVectors.get(item.id);
                // A style without a vector is never treated as a duplicate. Its null is still
                // added to kept, and isNearDuplicate skips it.
                if (vector != null && isNearDuplicate(vector, kept)) continue;
                String line = PiiDetector.maskPii(item.content).trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                    kept.add(vector);
                }
            }
        }
        if (lines.isEmpty()) return "";
        StringBuilder section = new StringBuilder(
                "Как с ним разговаривать — он просил об этом сам:");
        for (String line : lines) section.append("\n— ").append(line);
        section.append("\nЭто не пожелания, а указания: следуй им с первой фразы.");
        return section.toString();
    }

    /** Есть ли среди уже взятых векторов почти совпадающий с данным; {@code null} среди них пропускаются. */
    public static boolean isNearDuplicate(float[] vector, List<float[]> kept) {
        for (float[] other : kept) {
            if (other == null) continue;
            // The threshold is inclusive: a similarity of exactly 0.85 counts as a repeat.
            if (TextEmbedder.cosineSimilarity(vector, other) >= NEAR_DUPLICATE_SIMILARITY) return true;
        }
        return false;
    }

    /**
     * Секция «Люди вокруг него»: роль, статус и отношение, не больше
     * {@link #MAX_PEOPLE} человек. Повторяющаяся роль помечается как одна из нескольких.
     */
    public static String buildPeopleSection(List<PersonDao.PersonRecord> people) {
        if (people != null && !people.isEmpty()) {
            // Сколько раз встречается каждая роль.
            Map<String, Integer> roleCounts = new HashMap<>();
            for (PersonDao.PersonRecord person : people) {
                String role = person.role;
                if (role != null && !role.trim().isEmpty()) {
                    // Trimming and lowercasing with Locale.ROOT make "Брат" and "брат " count as
                    // the same role.
                    String key = person.role.trim().toLowerCase(Locale.ROOT);
                    int count = 1;
                    if (roleCounts.containsKey(key)) {
                        count = 1 + roleCounts.get(key);
                    }
                    roleCounts.put(key, count);
                }
            }
            List<String> lines = new ArrayList<>();
            for (PersonDao.PersonRecord person : people) {
                // People with a blank role are skipped and do not take one of the MAX_PEOPLE
                // places.
                if (lines.size() >= MAX_PEOPLE) break;
                String role = person.role;
                if (role != null && !role.trim().isEmpty()) {
                    String trimmedRole = person.role.trim();
                    Integer count = roleCounts.get(trimmedRole.toLowerCase(Locale.ROOT));
                    StringBuilder line = new StringBuilder("— ");
                    line.append(trimmedRole);
                    line.append(count != null && count > 1 ? " (один из нескольких)" : "");
                    if (person.hasStatus()) {
                        line.append(": ").append(person.status.trim());
                    }
                    if (person.hasAttitude()) {
                        line.append(person.hasStatus() ? "; " : ": ");
                        line.append(person.attitude.trim());
                    } else {
                        // A missing attitude is stated explicitly, so every line says something
                        // about the relationship. The separator is "; " after a status and ": "
                        // otherwise.
                        line.append(person.hasStatus() ? "; " : ": ");
                        line.append("что он к нему чувствует — не знаю");
                    }
                    lines.add(line.toString());
                }
            }
            if (lines.isEmpty()) return "";
            StringBuilder section = new StringBuilder("Люди вокруг него:");
            for (String line : lines) section.append('\n').append(line);
            return section.append("\nИмён он тебе не передал — называй по роли. Чего не знаешь,"
                    + " не додумывай: спросить можно, предполагать нельзя.").toString();
        }
        return "";
    }

    /** Основы слов (первые 6 символов слов от 4 букв, «ё» как «е») для совпадения с запросом. */
    public static Set<String> wordPrefixes(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        StringBuilder word = new StringBuilder();
        // The loop runs one step past the end and feeds a sentinel space, so the last word is
        // flushed by the same code as every other word instead of needing a separate step after
        // the loop.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? Character.toLowerCase(text.charAt(i)) : ' ';
            if (Character.isLetterOrDigit(c)) {
                // Lowercasing happens first, so both "Ё" and "ё" become "е" and "Ёлка" matches
                // "елка".
                if (c == 'ё') c = 'е';
                word.append(c);
                continue;
            }
            if (word.length() >= 4) {
                // Words shorter than 4 characters are dropped, and longer ones are cut to 6, so
                // "работаю" and "работать" both give "работа" and count as one shared prefix.
                out.add(word.substring(0, Math.min(word.length(), 6)));
            }
            word.setLength(0);
        }
        return out;
    }

    /** Пересказ чужого текста («в статье…», «она …»), а не сведения о самом человеке. */
    public static boolean isTextReference(String text) {
        String lower;
        if (text == null) {
            lower = "";
        } else {
            // A null text is treated as empty and is never a reference. Markers are matched only
            // at the start of the trimmed text.
            lower = text.trim().toLowerCase().replace('ё', 'е');
        }
        String[] markers = {"в тексте", "текст представ", "текст описыв", "в статье", "в записи",
                "автор текста", "в документе", "в книге", "в материале"};
        for (String marker : markers) {
            if (lower.startsWith(marker)) return true;
        }
        return lower.startsWith("её ") || lower.startsWith("ее ") || lower.startsWith("она ");
    }

    /** Снимает префикс «Автор »/«Человек », если после него остаётся не меньше 12 символов. */
    public static String stripRolePrefix(String text) {
        for (String prefix : new String[]{"Автор ", "Человек "}) {
            if (text.startsWith(prefix)) {
                String rest = text.substring(prefix.length()).trim();
                // The prefix match is case-sensitive. "Человек любит горы" leaves "любит горы",
                // which is only 10 characters, so the original text is kept.
                return rest.length() >= 12 ? rest : text;
            }
        }
        return text;
    }

    /** Есть ли в строке цифры, название месяца или перечисление. */
    public static boolean hasDateOrEnumeration(String text) {
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            // Any digit at all marks the line, not only digits that form a date.
            if (Character.isDigit(lower.charAt(i))) return true;
        }
        for (String month : monthNames) {
            if (lower.contains(month)) return true;
        }
        int commas = 0;
        for (int i = 0; i < lower.length(); i++) {
            if (lower.charAt(i) == ',') commas++;
        }
        // Either two commas, or one comma together with " и ", counts as an enumeration. For
        // example, "кошка, собака и рыбка" matches.
        return commas >= 2 || (commas >= 1 && lower.contains(" и "));
    }

    /**
     * Секция «Сейчас в жизни человека»: до {@link #MAX_SITUATION_FACTS}
     * ситуаций без персональных данных, дат, перечислений и интимных тем, с
     * замаскированными именами, не длиннее 90 символов и без общих основ с уже взятыми.
     */
    public static String buildFactsSection(List<NodeRecord> situations, ProfileKeywords keywords,
                                           Set<String> nameStems,
                                           Set<Long> selfEndingSituationIds) {
        List<String> live = new ArrayList<>();
        List<NodeRecord> sorted = new ArrayList<>(situations);
        // Сначала ситуации, которые завершатся сами, затем — свежее.
        Collections.sort(sorted, (a, b) -> {
            boolean aEnds = selfEndingSituationIds.contains(a.id);
            if (aEnds != selfEndingSituationIds.contains(b.id)) {
                return aEnds ? -1 : 1;
            }
            return Long.compare(effectiveTime(Collections.emptyMap(), b), effectiveTime(Collections.emptyMap(), a));
        });
        for (NodeRecord item : sorted) {
            if (live.size() >= MAX_SITUATION_FACTS) break;
            String content = item.content;
            if (content != null && item.validTo == null
                    && !PiiDetector.hasPersonalInfo(content, keywords)
                    && !hasDateOrEnumeration(item.content)
                    && !TopicDetector.detectTopics(item.content).contains(TopicDetector.Topic.INTIMATE)) {
                String text = MemoryContext.maskKnownNames(PiiDetector.maskPii(item.content),
                        nameStems).trim();
                // The 90-character limit applies to the masked text. A situation sharing a
                // long-word stem with one already taken is dropped, so the earlier-sorted one
                // wins.
                if (!text.isEmpty() && text.length() <= 90 && !sharesStemWith(text, live)) {
                    live.add(text);
                }
            }
        }
        if (live.isEmpty()) return "";
        StringBuilder section = new StringBuilder("Сейчас в жизни человека: ");
        section.append(String.join("; ", live)).append('.');
        section.append("\nЭто про ТОН: не бодрись и не грузи планами. Спросить"
                + " об этом можно мягко и один раз — но не настаивай, не выпытывай подробности и не строй"
                + " на этом советов, о которых не просили.");
        return section.toString();
    }

    /** Есть ли у строки общая основа длинного слова хотя бы с одной из уже взятых. */
    public static boolean sharesStemWith(String text, List<String> others) {
        java.util.Set<String> mine = longWordStems(text);
        // A text with no word of 7 or more letters never counts as a repeat.
        if (mine.isEmpty()) return false;
        for (String other : others) {
            for (String stem : longWordStems(other)) {
                if (mine.contains(stem)) return true;
            }
        }
        return false;
    }

    /** Первые 6 букв каждого слова длиной от 7 букв. */
    public static java.util.Set<String> longWordStems(String text) {
        java.util.Set<String> out = new java.util.HashSet<>();
        // Digits and letters outside the Russian and Latin alphabets act as separators. The empty
        // leading piece that split can produce is too short to be added.
        for (String word : text.toLowerCase().split("[^а-яёa-z]+")) {
            // "больница" gives "больни", so "больница" and "больничный" count as the same stem.
            if (word.length() >= 7) out.add(word.substring(0, 6));
        }
        return out;
    }

}
