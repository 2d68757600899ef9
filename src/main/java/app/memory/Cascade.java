/*
 * Turns stored raw items into derived memory nodes by asking a Retriever for candidate statements
 * and a Classifier to check them, spending a Budget unit before each model call. run is the
 * watermark pass. It does maintenance first, then loads raws above a stored watermark and splits
 * them by source. Extract-phase sources go through extractPass one raw at a time, and the rest are
 * grouped or clustered and go through consolidateGroups. The watermark then moves only over a
 * contiguous handled prefix, and a raw that stalls three runs is parked. runLife is a separate
 * pass over recent dialog raws not yet in life_done, pulling out situations, styles and persons.
 * Both share the meta key/value table and the node, provenance and embedding tables. upsertNode is
 * the common write path: it reinforces a matching node or inserts a new one with provenance.
 */
package app.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every member is static, so none of this code needs an instance.
 */
public abstract class Cascade {

    /**
     * phaseFor maps each raw source to one of these. EXTRACT raws are handled singly by
     * extractPass and CONSOLIDATE raws in batches by consolidateGroups.
     */
    public enum Phase {
        EXTRACT, CONSOLIDATE;
        /**
         * Returns values(), which gives a new array on each call.
         */
        public static Phase[] all() { return values(); }
    }

    /**
     * Immutable copy of one raw_item row. The source decides the phase in run and the bucket in
     * groupBatches.
     */
    public static final class RawItem {
        public final long id;
        public final String source;
        public final String body;
        public RawItem(long id, String source, String body) {
            this.id = id; this.source = source; this.body = body;
        }
    }

    /**
     * Counters shared by every step of one run or runLife call. accepted counts statements that
     * passed their checks, and written counts only those that created a new node. budgetExceeded
     * is also set when extractPass stops because labelling failed.
     */
    public static final class Result {
        public int groups;
        public int proposed;
        public int accepted;
        public int rejected;
        public int written;
        public boolean budgetExceeded;

        @Override
        public String toString() {
            // The budget marker is appended only when budgetExceeded is set.
            return "Result{групп=" + groups + ", предложено=" + proposed
                    + ", принято=" + accepted + ", отклонено=" + rejected
                    + ", записано=" + written
                    + (budgetExceeded ? ", БЮДЖЕТ ИСЧЕРПАН" : "") + "}";
        }
    }

    /**
     * Tunables read by both passes. Each field is public and mutable.
     */
    public static final class Config {
        /**
         * Batches smaller than this are skipped by consolidateGroups, and batchesFor also passes
         * it to the clusterer as the minimum cluster size.
         */
        public int minGroup = 3;
        /**
         * Largest batch size. groupBatches clamps it to at least 1, and batchesFor passes it to
         * the clusterer as the maximum cluster size.
         */
        public int groupLimit = 6;
        /**
         * Characters kept from each member body when building consolidation contexts.
         */
        public int textLimit = 400;
        /**
         * Characters kept from a raw body in extractPass and in the runLife steps.
         */
        public int contextLimit = 1200;
        /**
         * batchesFor writes minClusterSize and maxClusterSize into this object itself, so those
         * values stay changed on it after the call.
         */
        public EmbeddingClusterer.ClusterConfig linkConfig = EmbeddingClusterer.ClusterConfig.defaults();
        public Recall recall = new Recall();
        /**
         * When set, a statement whose label came back with classified false is rejected. A missing
         * label does not reject it.
         */
        public boolean strictMode = true;
        /**
         * Turns on the areAboutSpeaker check in extractPass. When off, every backed fact counts as
         * verified.
         */
        public boolean checkEnabled = true;
        /**
         * Only this many facts from one raw are considered, and the rest are dropped uncounted.
         */
        public int extractLimit = 5;
        public boolean situationsEnabled = true;
        public boolean stylesEnabled = true;
        public boolean personsEnabled = true;
        /**
         * Caps persons handled per raw in processPersonEntries. Only candidates that pass
         * isValidSubject count toward it.
         */
        public int maxFacts = 3;
        public int maxStyles = 2;
        public int maxSituations = 2;
        /**
         * supportWeight given to the single-raw tallies built in extractPass, processSituations,
         * processStyles and processPersonEntries.
         */
        public double weight = 4.0;

        /**
         * Settings for findSimilarRaws, which adds similar raws from outside a batch as extra
         * evidence for a claim.
         */
        public static final class Recall {
            public boolean enabled = true;
            public int limit = 6;
            /**
             * The scan in findSimilarRaws stops at the first neighbour scoring below this.
             */
            public double minScore = 0.55;
        }

        /**
         * Each call returns a new Config, so changing one instance leaves other callers' configs
         * alone.
         */
        public static Config defaults() {
            return new Config();
        }
    }

    /**
     * Looks up received_at for each id with its own query and keeps the largest. Ids without a row
     * add nothing. If no value above 0 is found, fallback is returned. Example: ids {5, 9}
     * received at 100 and 250 give 250, and an empty list gives fallback.
     */
    public static long latestReceivedAt(app.memory2.Database db, List<Long> rawIds, long fallback) {
        long max = 0L;
        for (Long id : rawIds) {
            try (app.memory2.Database.RowCursor c = db.query(
                    "SELECT received_at FROM raw_item WHERE id = ?", id)) {
                if (c.next()) max = Math.max(max, c.getLong("received_at"));
            }
        }
        return max > 0 ? max : fallback;
    }

    /**
     * Closes open derived commitment and intent nodes whose content names a date already past.
     * Each call examines at most 200 nodes, in ascending id order, going on after the last id the
     * previous call examined and starting over once a call finds fewer than 200, so nodes without
     * a date do not keep newer ones from being checked.
     */
    public static int expireStale(app.memory2.Database db, long nowMs) {
        // Ids are collected first so the cursor is closed before any node is updated.
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // The resume id comes from META_EXPIRE_AFTER. It reads as 0 when missing or unparseable,
        // which scans from the start.
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id FROM node WHERE origin = ? AND valid_to IS NULL AND type IN (?, ?) AND id > ? ORDER BY id LIMIT ?",
                "derived", "commitment", "intent", readMetaLong(db, META_EXPIRE_AFTER), 200)) {
            while (c.next()) ids.add(c.getLong("id"));
        }
        // Example: a full page ending at id 4312 stores 4312, so the next call begins after it. A
        // page of 57 ids stores 0.
        writeMeta(db, META_EXPIRE_AFTER, String.valueOf(ids.size() < 200 ? 0L : ids.get(ids.size() - 1)));
        int closed = 0;
        for (long id : ids) {
            app.memory2.NodeStore.NodeRecord node = app.memory2.NodeStore.findById(db, id);
            if (node == null || node.content == null) continue;
            // Relative dates in the content are resolved against the newest received_at among the
            // node's source raws. When there are none, the node's creation time is used.
            long refAt = latestReceivedAt(db, app.memory2.ProvenanceDao.getRawForNode(db, id), node.createdAt);
            Long due = RussianDateParser.parseDate(node.content, refAt);
            // A date counts as past only when it is more than one day (86400000 ms) before nowMs.
            // A date 12 hours ago keeps the node open.
            if (due == null || due >= nowMs - 86400000L) continue;
            // valid_to is set to the named date itself, not to nowMs.
            app.memory2.NodeStore.update(db, node.toBuilder().withValidTo(due).build(), nowMs);
            app.changelog.ChangeLog.recordClosed(db, id, node.confidence, nowMs);
            closed++;
            CascadeLog.log("обязательство истекло по названной дате, узел " + id
                    + ": «" + truncate(node.content, 60) + "»");
        }
        return closed;
    }

    /**
     * Pulls people out of ctx and writes each valid one as an "entity" node plus a person row.
     * Status and attitude are added only when the classifier finds them backed by ctx. Returns
     * false only when the first budget unit is refused. A later refused unit skips just the status
     * or attitude.
     */
    public static boolean processPersonEntries(app.memory2.Database db, Classifier classifier,
                                               Retriever retriever, RawItem raw, String ctx,
                                               Budget budget, Config config, long nowMs, Result result) {
        // One unit pays for the extractPeople call.
        if (!budget.acquire()) { result.budgetExceeded = true; return false; }
        List<Retriever.Candidate> people = retriever.extractPeople(ctx);
        if (people == null || people.isEmpty()) return true;
        // Schema is ensured before any person table is read or written below.
        app.memory2.PersonDao.ensureSchema(db);
        int done = 0;
        for (Retriever.Candidate person : people) {
            // The cap is checked before validation, so rejected candidates never use up a slot.
            if (done >= config.maxFacts) return true;
            if (!app.memory2.TextHeuristics.isValidSubject(person.role, person.name, USER_NAME)) {
                result.rejected++;
                continue;
            }
            done++;
            // A role without a name that already matches two or more persons goes to the
            // pending list instead of being written.
            if (!app.memory2.TextHeuristics.hasRealValue(person.name)
                    && app.memory2.PersonDao.findPersonsByRole(db, person.role).size() >= 2) {
                app.memory2.PersonDao.addPendingIfAbsent(db, person.role.trim(), raw.id,
                        app.memory2.TextHeuristics.hasRealValue(person.status) ? person.status.trim() : null,
                        app.memory2.TextHeuristics.hasRealValue(person.attitude) ? person.attitude.trim() : null,
                        clip(ctx), nowMs);
                result.rejected++;
                continue;
            }
            // Example: role "brother" with name " Petr " gives "brother — Petr". Without a name
            // the role alone is the content, so one bare role maps to one node.
            String content = app.memory2.TextHeuristics.hasRealValue(person.name)
                    ? person.role + " — " + person.name.trim() : person.role;
            Tally tally = new Tally();
            tally.supports = 1;
            tally.supportWeight = config.weight;
            tally.rawIds.add(raw.id);
            // -1 marks that no open derived node has exactly this content.
            long nodeId = findDerivedNode(db, content) != null ? findDerivedNode(db, content) : -1L;
            if (nodeId < 0) {
                // upsertFact gets no embedder, so only an exact content match would be reused. If
                // nothing is inserted, for example because the content is suppressed, the lookup
                // below finds nothing and the candidate is dropped without being counted accepted.
                if (upsertFact(db, content, "entity", 0, tally, nowMs)) result.written++;
                Long fresh = findDerivedNode(db, content);
                if (fresh == null) continue;
                nodeId = fresh;
            } else {
                // An existing node only gains a provenance row here. Its evidence count catches up
                // later through bumpEvidence.
                app.memory2.ProvenanceDao.addProvenance(db, nodeId, raw.id);
            }
            app.memory2.PersonDao.upsertPerson(db, nodeId, person.role,
                    app.memory2.TextHeuristics.hasRealValue(person.name) ? person.name.trim() : null, nowMs);
            List<String> contexts = Collections.singletonList(ctx);
            // Because of short-circuiting, a unit is spent only when there is a status, and the
            // classifier is called only when that unit was granted.
            if (app.memory2.TextHeuristics.hasRealValue(person.status)
                    && budget.acquire()
                    && classifier.isBackedBy(person.role + ": " + person.status.trim(), contexts)) {
                app.memory2.PersonDao.setStatus(db, nodeId, person.status.trim(), nowMs);
            }
            // An attitude needs two units, one for isFeeling and one for isBackedBy. If the second
            // is refused, the attitude is not stored.
            if (app.memory2.TextHeuristics.hasRealValue(person.attitude)
                    && budget.acquire()
                    && classifier.isFeeling(person.role, person.attitude.trim())
                    && budget.acquire()
                    && classifier.isBackedBy("о человеке «" + person.role + "» сказано: " + person.attitude.trim(), contexts)) {
                app.memory2.PersonDao.setAttitude(db, nodeId, person.attitude.trim(), nowMs);
            }
            // Counted as accepted even when neither status nor attitude was stored.
            result.accepted++;
        }
        return true;
    }

    /**
     * Passed to isValidSubject with every person candidate.
     */
    private static final String USER_NAME = "Иван";

    /**
     * Highest raw id that run treats as finished. loadRawsAfter reads only ids above it.
     */
    private static final String META_CASCADE_WM = "cascade.raw_watermark";
    /**
     * One-time flag. The first run that finds it unset jumps the watermark to the newest raw.
     */
    private static final String META_NOISE_BASELINE = "cascade.noise_baseline_v1";
    /**
     * One-time flag for rewinding the watermark to the earliest conversation raw.
     */
    private static final String META_CONV_RERIPE = "cascade.conv_reripe_v1";

    /**
     * Id after which the next expireStale call resumes.
     */
    private static final String META_EXPIRE_AFTER = "cascade.expire_after";
    /**
     * Lowest ripe raw id seen in the last run that made no progress.
     */
    private static final String META_STALL_HEAD = "cascade.stall_head";
    /**
     * Consecutive runs in which the same head failed to advance.
     */
    private static final String META_STALL_COUNT = "cascade.stall_count";
    /**
     * Comma-separated list of every raw id ever parked.
     */
    private static final String META_PARKED_RAWS = "cascade.parked_raws";
    /**
     * Version of the supersede question whose answers are stored in supersede_asked.
     */
    private static final String META_SUPERSEDE_PROMPT_V = "cascade.supersede_prompt_v";
    /**
     * Example: a head stuck on three runs in a row is parked on the third.
     */
    private static final int STALL_CYCLES_TO_PARK = 3;

    /**
     * When the stored version differs from 2, including when it is absent, clears every recorded
     * pair so supersedeSimilar will ask about them again. Later calls see the same version and
     * return at once.
     */
    public static void migrateSupersedePrompt(app.memory2.Database db) {
        String seen = readMeta(db, META_SUPERSEDE_PROMPT_V);
        String want = String.valueOf(2);
        if (want.equals(seen)) return;
        // The table is created here too, because the migration can run before supersedeSimilar has
        // ever created it.
        db.execSql("CREATE TABLE IF NOT EXISTS supersede_asked ( fresh_id INTEGER NOT NULL,"
                + " old_id INTEGER NOT NULL, asked_at INTEGER NOT NULL,"
                + " PRIMARY KEY (fresh_id, old_id))");
        db.executeUpdate("DELETE FROM supersede_asked");
        writeMeta(db, META_SUPERSEDE_PROMPT_V, want);
        CascadeLog.log("редакция вопроса о гашении изменилась (" + seen + "→" + want
                + ") — спросим заново по всем парам");
    }

    /**
     * Runs the maintenance steps, then the two phases over ripe raws, then moves the watermark. A
     * run that makes no progress counts toward parking the lowest stuck raw.
     */
    public static Result run(app.memory2.Database db, Classifier classifier, Retriever retriever,
                             TextEmbedder embedder, Budget budget, Config config, long nowMs) {
        Result result = new Result();
        long watermark = readWatermark(db);
        // Example: with the watermark at 0 and 5000 raws already stored, the watermark becomes
        // 5000 and that backlog is never processed.
        if (!"1".equals(readMeta(db, Cascade.META_NOISE_BASELINE))) {
            long currentMax = maxRawId(db);
            if (currentMax > watermark) {
                setWatermark(db, currentMax);
                watermark = currentMax;
            }
            db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", Cascade.META_NOISE_BASELINE, "1");
            CascadeLog.log("Cascade.run: noise baseline set — watermark→" + watermark
                    + " (skip historical noise)");
        }
        // Example: if the earliest raw with an external_id starting "conv#" at or below a
        // watermark of 5000 is 4200, the watermark becomes 4199 so that raw is ripe again. A
        // result of 0 or less leaves the watermark as it is.
        if (!"1".equals(readMeta(db, Cascade.META_CONV_RERIPE))) {
            long firstConv = minConversationRawId(db, watermark);
            if (firstConv > 0 && firstConv - 1 < watermark) {
                watermark = firstConv - 1;
                setWatermark(db, watermark);
                CascadeLog.log("Cascade.run: conv re-ripe — watermark→" + watermark
                        + " (recover stranded voice turns from id " + firstConv + ")");
            }
            db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", Cascade.META_CONV_RERIPE, "1");
        }
        // These three steps run on every call before any budgeted work and spend no budget.
        bumpEvidence(db, nowMs);
        expireStale(db, nowMs);
        migrateSupersedePrompt(db);
        List<RawItem> raws = loadRawsAfter(db, watermark);
        CascadeLog.log("Cascade.run: watermark=" + watermark + " ripe=" + raws.size()
                + " embedder=" + (embedder != null));
        // With nothing ripe, the result goes back with every counter at zero.
        if (raws.isEmpty()) return result;
        // Ids fully processed in this run. Both phases add to it, and maxContiguousRaw reads it.
        final Set<Long> handled = new HashSet<>();
        final long startWatermark = watermark;
        // The one-element array lets the lambda keep the last written value. The watermark is
        // written only when it grows, so progress is saved batch by batch.
        final long[] prev = { watermark };
        final Runnable advance = () -> {
            // Always measured from the starting watermark over all ripe raws, so handled raws from
            // both phases count.
            long next = maxContiguousRaw(db, raws, embedder, startWatermark, handled);
            if (next > prev[0]) { setWatermark(db, next); prev[0] = next; }
        };
        List<RawItem> extractRaws = new ArrayList<>();
        List<RawItem> consolidateRaws = new ArrayList<>();
        // The split keeps loadRawsAfter's order of source, received_at, id.
        for (RawItem raw : raws) {
            if (Cascade.phaseFor(raw.source) == Phase.EXTRACT) extractRaws.add(raw);
            else consolidateRaws.add(raw);
        }

        extractPass(db, classifier, retriever, embedder, extractRaws, budget, config,
                nowMs, handled, result, advance);
        // The extract pass also stops on a classifier answer of the wrong length, with budget
        // left. Its flag must not stop consolidation after a batch is already marked handled.
        boolean extractStopped = result.budgetExceeded;
        result.budgetExceeded = false;
        consolidateGroups(db, classifier, retriever, embedder, consolidateRaws, budget, config,
                nowMs, handled, result, advance);
        result.budgetExceeded |= extractStopped;
        // The final position is recomputed over all raws after both passes.
        long newWm = maxContiguousRaw(db, raws, embedder, watermark, handled);
        if (newWm > watermark) {
            setWatermark(db, newWm);
            // Any progress resets the stall counter.
            writeMeta(db, META_STALL_COUNT, "0");
        } else {
            // The same lowest raw failing to advance for several cycles gets parked past the watermark.
            long head = Long.MAX_VALUE;
            // head is the lowest ripe id of this run. raws is never empty at this point.
            for (RawItem ri : raws) head = Math.min(head, ri.id);
            long stuckHead = readMetaLong(db, META_STALL_HEAD);
            // Example: a stored head of 812 with count 1 and the same head now gives 2. A
            // different head starts again at 1.
            int stalls = (head == stuckHead) ? 1 + (int) readMetaLong(db, META_STALL_COUNT) : 1;
            writeMeta(db, META_STALL_HEAD, String.valueOf(head));
            writeMeta(db, META_STALL_COUNT, String.valueOf(stalls));
            // Setting the watermark to head makes loadRawsAfter, which reads ids strictly above
            // it, skip that raw. The row stays in raw_item and is recorded in META_PARKED_RAWS.
            // Example: a list of "812" becomes "812,900".
            if (stalls >= STALL_CYCLES_TO_PARK && head != Long.MAX_VALUE) {
                String parked = readMeta(db, META_PARKED_RAWS);
                writeMeta(db, META_PARKED_RAWS,
                        (parked == null || parked.isEmpty() ? "" : parked + ",") + head);
                setWatermark(db, head);
                writeMeta(db, META_STALL_COUNT, "0");
                CascadeLog.log("Cascade.run: PARKED stuck raw=" + head
                        + " (не продвигается " + stalls + " циклов)"
                        + " → watermark=" + head + " (raw сохранён, не удалён)");
            }
        }
        return result;
    }

    /**
     * Independent of the watermark. Each raw is marked in life_done only after every enabled step
     * for it returned true.
     */
    public static Result runLife(app.memory2.Database db, Classifier classifier,
                                 Retriever retriever, TextEmbedder embedder,
                                 Budget budget, Config config, long nowMs) {
        Result result = new Result();
        db.execSql("CREATE TABLE IF NOT EXISTS life_done ( raw_id INTEGER PRIMARY KEY,"
                + " done_at INTEGER NOT NULL)");
        // The window is 7 × 86400000 ms, so only raws received in the last 7 days before nowMs are
        // loaded.
        List<RawItem> raws = loadUnprocessedRaws(db, nowMs - 7L * 86400000L);
        CascadeLog.log("Cascade.runLife: не разобрано диалоговых " + raws.size()
                + " (окно 7 дн.), идём от свежего");
        // These four steps run before the per-raw loop, whatever the budget.
        classifySituationKinds(db, classifier, budget, config, nowMs, result);
        backfillStyleVectors(db, embedder);
        if (config.personsEnabled) cleanGroupedPersons(db, nowMs);
        if (config.situationsEnabled) supersedeRecentSituations(db, embedder, classifier, budget, nowMs, result);
        for (RawItem raw : raws) {
            // hasRemaining looks at the budget without taking a unit.
            if (!budget.hasRemaining()) { result.budgetExceeded = true; return result; }
            String ctx = truncate(raw.body, config.contextLimit);
            if (config.situationsEnabled
                    && !processSituations(db, classifier, retriever, embedder, raw, ctx, budget, config, nowMs, result)) break;
            if (config.stylesEnabled
                    && !processStyles(db, retriever, embedder, raw, ctx, budget, config, nowMs, result)) break;
            if (config.personsEnabled
                    && !processPersonEntries(db, classifier, retriever, raw, ctx, budget, config, nowMs, result)) break;
            // INSERT OR IGNORE keeps the first done_at if the raw is somehow marked twice.
            db.insert("INSERT OR IGNORE INTO life_done (raw_id, done_at) VALUES (?, ?)", raw.id, nowMs);
        }
        return result;
    }

    /**
     * True when the trimmed, lower-cased text starts with "просит" and is 11 to 120 characters
     * long. Example: "просит говорить короче" passes, while "просит" alone (6 characters) does
     * not.
     */
    public static boolean isRequest(String citation) {
        if (citation == null) return false;
        String t = citation.trim().toLowerCase();
        return t.startsWith("просит") && t.length() > 10 && t.length() <= 120;
    }

    /**
     * Labels at most three open situation nodes that have no situation_kind row, most recently
     * verified first. Each costs one unit, and the classifier gets no contexts. Stops with
     * budgetExceeded when a unit is refused.
     */
    public static void classifySituationKinds(app.memory2.Database db, Classifier classifier,
                                              Budget budget, Config config, long nowMs, Result result) {
        if (!config.situationsEnabled) return;
        app.memory2.SituationTable.createSituationTable(db);
        List<Long> ids = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT n.id id, n.content c FROM node n LEFT JOIN situation_kind k ON k.node_id = n.id"
                        + " WHERE n.type = ? AND n.valid_to IS NULL AND k.node_id IS NULL"
                        + " ORDER BY n.last_verified DESC LIMIT ?", "situation", 3)) {
            // Rows are buffered so the cursor is closed before the classifier calls and writes.
            while (c.next()) { ids.add(c.getLong("id")); contents.add(c.getString("c")); }
        }
        for (int i = 0; i < ids.size(); i++) {
            if (!budget.acquire()) { result.budgetExceeded = true; return; }
            boolean endsItself = classifier.endsItself(contents.get(i), null);
            app.memory2.SituationTable.recordSituation(db, ids.get(i), endsItself, nowMs);
            CascadeLog.log("[kind] #" + ids.get(i) + " " + (endsItself ? "само кончится" : "стоит")
                    + " — " + contents.get(i));
        }
    }

    /**
     * Whitespace runs collapse to single spaces, and text up to 180 characters is returned whole.
     * Longer text is cut at the last space at or before index 180 if that space is past index 40,
     * otherwise at exactly 180, and then "…" is added. Example: a last space at 175 keeps 175
     * characters, while a single space at 30 gives a hard cut at 180.
     */
    public static String clip(String text) {
        if (text == null) return null;
        String s = text.trim().replaceAll("\\s+", " ");
        if (s.length() <= 180) return s;
        int cut = s.lastIndexOf(' ', 180);
        return s.substring(0, cut > 40 ? cut : 180) + "…";
    }

    /**
     * Secret rows and rows without a body are left out. The order is by source, so the list is not
     * in id order. maxContiguousRaw sorts its own copy.
     */
    public static List<RawItem> loadRawsAfter(app.memory2.Database db, long watermark) {
        List<RawItem> raws = new ArrayList<>();
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id, source, body FROM raw_item WHERE id > ?"
                        + " AND is_secret = 0 AND body IS NOT NULL ORDER BY source, received_at, id",
                watermark)) {
            while (c.next()) raws.add(new RawItem(c.getLong("id"), c.getString("source"),
                    c.getString("body")));
        }
        return raws;
    }

    /**
     * Finds an open derived node of the same type whose embedding scores at least 0.93 against
     * content. Only the 5 nearest node embeddings are scanned, and the scan stops at the first one
     * below the threshold. Returns null without an embedder, content or vector.
     */
    public static Long findSimilarDerived(app.memory2.Database db, TextEmbedder embedder,
                                          String content, String type) {
        if (embedder == null || content == null) return null;
        float[] vec = embedder.embed(content);
        if (vec == null) return null;
        List<app.memory2.Embeddings.ScoredMatch> nearest = app.memory2.Embeddings.findSimilar(
                db, "node", embedder.getModelId(), vec, 5);
        for (app.memory2.Embeddings.ScoredMatch m : nearest) {
            if (m.score < 0.93) break;
            app.memory2.NodeStore.NodeRecord node = app.memory2.NodeStore.findById(db, m.ownerId);
            if (node != null && node.validTo == null && "derived".equals(node.origin)
                    && Objects.equals(node.type, type)
                    && hasNegation(node.content) == hasNegation(content)) return node.id;
        }
        return null;
    }

    /**
     * Padding with spaces lets a negation word match at either end, and ё is folded to е. "
     * перестал" matches any word starting with it. Only words bounded by spaces count, so one
     * followed directly by punctuation is not found.
     */
    public static boolean hasNegation(String content) {
        if (content == null) return false;
        String w = " " + content.toLowerCase().replace('ё', 'е') + " ";
        return w.contains(" не ") || w.contains(" нет ") || w.contains(" ни ")
                || w.contains(" никогда ") || w.contains(" без ") || w.contains(" перестал");
    }

    /**
     * Overwrites the stored watermark unconditionally, even with a smaller value. The rewind and
     * parking steps in run depend on this.
     */
    public static void setWatermark(app.memory2.Database db, long watermark) {
        db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", META_CASCADE_WM, String.valueOf(watermark));
    }

    /**
     * Returns false only on budget exhaustion. Every topic counts toward maxSituations, whether it
     * is accepted or rejected. Only newly written situations trigger supersedeSimilar, but both
     * new and existing ones get recordSituationKind.
     */
    public static boolean processSituations(app.memory2.Database db, Classifier classifier,
                                            Retriever retriever, TextEmbedder embedder, RawItem raw,
                                            String ctx, Budget budget, Config config, long nowMs,
                                            Result result) {
        // One unit pays for extractSituations. This return and the one inside the loop end
        // runLife's loop for this raw.
        if (!budget.acquire()) { result.budgetExceeded = true; return false; }
        List<String> situations = retriever.extractSituations(ctx);
        if (situations == null || situations.isEmpty()) return true;
        int done = 0;
        for (String situation : situations) {
            if (done >= config.maxSituations) return true;
            done++;
            if (!budget.acquire()) { result.budgetExceeded = true; return false; }
            List<String> contexts = Collections.singletonList(ctx);
            // A situation is kept only if the classifier finds it stated in ctx.
            if (!classifier.isStated(situation, contexts)) {
                result.rejected++;
                continue;
            }
            result.accepted++;
            Tally tally = new Tally();
            tally.supports = 1;
            tally.supportWeight = config.weight;
            tally.rawIds.add(raw.id);
            // For type "situation", upsertNode skips the near-duplicate search, so only an exact
            // content match is reused. A new node still gets its embedding saved, which
            // supersedeSimilar then searches.
            if (upsertNode(db, embedder, situation, "situation", 0, tally, nowMs)) {
                result.written++;
                supersedeSimilar(db, embedder, classifier, situation, budget, nowMs, result);
            }
            // Also runs for reused nodes. recordSituationKind returns early for a node that
            // already has a kind.
            recordSituationKind(db, classifier, situation, contexts, budget, nowMs, result);
        }
        return true;
    }

    /**
     * Stores requests made in ctx as "style" nodes. Only sentences passing isRequest count toward
     * maxStyles. A near-duplicate of an existing style only gains provenance and increments both
     * accepted and rejected.
     */
    public static boolean processStyles(app.memory2.Database db, Retriever retriever,
                                        TextEmbedder embedder, RawItem raw, String ctx,
                                        Budget budget, Config config, long nowMs, Result result) {
        if (!budget.acquire()) { result.budgetExceeded = true; return false; }
        List<String> selected = retriever.extractStyles(ctx);
        if (selected == null || selected.isEmpty()) return true;
        int done = 0;
        for (String sentence : selected) {
            if (done >= config.maxStyles) return true;
            if (!isRequest(sentence)) { result.rejected++; continue; }
            done++;
            result.accepted++;
            Tally tally = new Tally();
            tally.supports = 1;
            tally.supportWeight = config.weight;
            tally.rawIds.add(raw.id);
            Long existing = findStyleNode(db, embedder, sentence);
            if (existing != null) {
                app.memory2.ProvenanceDao.addProvenance(db, existing, raw.id);
                result.rejected++;
                continue;
            }
            // upsertFact uses no embedder, so an identical existing content is reinforced rather
            // than inserted again.
            if (upsertFact(db, sentence, "style", 0, tally, nowMs)) result.written++;
            // The id is looked up by content after the upsert, so it may be a reused node.
            // storeStyleVector returns without writing when a vector already exists.
            storeStyleVector(db, embedder, findDerivedNode(db, sentence), sentence);
        }
        return true;
    }

    /**
     * Compares sentence against every open style node in turn at a 0.85 threshold and returns the
     * first match. With no embedder there is no near-duplicate detection.
     */
    public static Long findStyleNode(app.memory2.Database db, TextEmbedder embedder, String sentence) {
        if (embedder == null) return null;
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id, content FROM node WHERE type = ? AND valid_to IS NULL", "style")) {
            while (c.next()) {
                if (SimilarityCheck.isSimilar(embedder, c.getString("content"), sentence, 0.85)) return c.getLong("id");
            }
        }
        return null;
    }

    /**
     * Writes at most one vector per node and never replaces an existing one. Any Throwable is
     * logged and swallowed, so the caller keeps going without a vector.
     */
    public static void storeStyleVector(app.memory2.Database db, TextEmbedder embedder,
                                        Long nodeId, String content) {
        try {
            if (embedder == null || nodeId == null) return;
            if (app.memory2.Embeddings.findRecord(db, "node", nodeId) != null) return;
            app.memory2.Embeddings.save(db, "node", nodeId,
                    embedder.getModelId(), embedder.embed(content));
        } catch (Throwable t) {
            CascadeLog.log("[style] вектор не сохранён для #" + nodeId + ": " + t);
        }
    }

    /**
     * Gives a vector to each open style node that lacks one.
     */
    public static void backfillStyleVectors(app.memory2.Database db, TextEmbedder embedder) {
        if (embedder == null) return;
        List<Long> ids = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        // Rows are buffered so the cursor is closed before the vectors are written.
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id, content FROM node WHERE type = ? AND valid_to IS NULL", "style")) {
            while (c.next()) { ids.add(c.getLong("id")); contents.add(c.getString("content")); }
        }
        for (int i = 0; i < ids.size(); i++) storeStyleVector(db, embedder, ids.get(i), contents.get(i));
    }

    /**
     * Repeats the supersede check for the two newest open situations. supersede_asked stops the
     * same pair from being asked twice across runs.
     */
    public static void supersedeRecentSituations(app.memory2.Database db, TextEmbedder embedder,
                                                 Classifier classifier, Budget budget,
                                                 long nowMs, Result result) {
        if (embedder == null) return;
        List<Long> recent = new ArrayList<>();
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id FROM node WHERE type = ? AND valid_to IS NULL ORDER BY created_at DESC LIMIT ?",
                "situation", 2)) {
            while (c.next()) recent.add(c.getLong("id"));
        }
        for (Long id : recent) {
            app.memory2.NodeStore.NodeRecord node = app.memory2.NodeStore.findById(db, id);
            if (node == null || node.validTo != null) continue;
            supersedeSimilar(db, embedder, classifier, node.content, budget, nowMs, result);
            // Stops as soon as a check has run out of budget.
            if (result.budgetExceeded) return;
        }
    }

    /**
     * Returns "" for null and cuts by char count. Example: ("abcdef", 4) gives "abcd".
     */
    public static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Returns 0 when the key is missing or its value is not a number, which makes every raw ripe.
     */
    public static long readWatermark(app.memory2.Database db) {
        try (app.memory2.Database.RowCursor c = db.query("SELECT v FROM meta WHERE k = ?", META_CASCADE_WM)) {
            if (c.next()) {
                try { return Long.parseLong(c.getString("v")); } catch (NumberFormatException ignore) {}
            }
        }
        return 0L;
    }

    /**
     * Passes no embedder, so only an exact content match is reused and no vector is saved for a
     * new node.
     */
    public static boolean upsertFact(app.memory2.Database db, String content, String type, int stability,
                                     Tally tally, long nowMs) {
        return upsertNode(db, null, content, type, stability, tally, nowMs);
    }

    /**
     * Returns true only when a new node was inserted. An exact or similar existing node is
     * reinforced instead, and suppressed content writes nothing.
     */
    public static boolean upsertNode(app.memory2.Database db, TextEmbedder embedder,
                                     String content, String type, int stability,
                                     Tally tally, long nowMs) {
        Long id = findDerivedNode(db, content);
        // Situations skip the similarity match. Related situations are linked later by
        // supersedeSimilar instead.
        if (id == null && !"situation".equals(type)) id = findSimilarDerived(db, embedder, content, type);
        if (id != null) {
            for (Long rawId : tally.rawIds) {
                app.memory2.ProvenanceDao.addProvenance(db, id, rawId);
                // Every supporting raw gets a provenance row and markDirtyClosure before
                // reinforcement.
                app.memory2.ProvenanceDao.markDirtyClosure(db, rawId);
            }
            // reinforceNode counts the provenance rows, which now include the raws just added.
            reinforceNode(db, id, tally, nowMs);
            return false;
        }
        // Suppression is checked only before an insert, so an existing match is reinforced even
        // when suppressed.
        if (app.memory2.SuppressionTable.isSuppressed(db, content)) return false;
        int altitude = Defaults.one();
        double confidence = ConfidenceMath.confidence(tally.supportWeight, tally.contradictWeight);
        // lastVerified is the newest received_at among the supporting raws, or nowMs when they
        // have none.
        long lastVerified = latestReceivedAt(db, tally.rawIds, nowMs);
        app.memory2.NodeStore.NodeRecord fresh = app.memory2.NodeStore.newBuilder(type, content)
                .withOrigin("derived")
                .withConfidence(confidence)
                .withEvidenceCount(tally.supports)
                .withAltitude(altitude)
                .withStatus("active")
                .withHalfLifeDays(stability)
                .withLastVerified(lastVerified).build();
        // The embedding, changelog entry and provenance are written only after the insert returns
        // the new id.
        long nodeId = app.memory2.NodeStore.insert(db, fresh, nowMs);
        if (embedder != null) {
            float[] vector = embedder.embed(content);
            if (vector != null) {
                app.memory2.Embeddings.save(db, "node",
                        nodeId, embedder.getModelId(), vector);
            }
        }
        app.changelog.ChangeLog.recordAppeared(db, nodeId, confidence, nowMs);
        for (Long rawId : tally.rawIds) app.memory2.ProvenanceDao.addProvenance(db, nodeId, rawId);
        return true;
    }

    /**
     * Looks up to 6 nearest node embeddings scoring at least 0.78 and asks the classifier about
     * open situations among them, at most 2 per call. Each fresh/old pair is asked only once. On a
     * yes, the old node's provenance is copied to the fresh node, a supersede edge is added and
     * the change is logged.
     */
    public static void supersedeSimilar(app.memory2.Database db, TextEmbedder embedder,
                                        Classifier classifier, String freshContent,
                                        Budget budget, long nowMs, Result result) {
        if (embedder == null) return;
        db.execSql("CREATE TABLE IF NOT EXISTS supersede_asked ( fresh_id INTEGER NOT NULL,"
                + " old_id INTEGER NOT NULL, asked_at INTEGER NOT NULL,"
                + " PRIMARY KEY (fresh_id, old_id))");
        // The fresh node is found by exact content. When no open derived node has it, nothing is
        // asked.
        Long freshId = findDerivedNode(db, freshContent);
        if (freshId == null) return;
        float[] vector = embedder.embed(freshContent);
        if (vector == null) return;
        int asked = 0;
        for (app.memory2.Embeddings.ScoredMatch m : app.memory2.Embeddings.findSimilar(db,
                "node", embedder.getModelId(), vector, 6)) {
            // The loop ends at the first neighbour below 0.78 or once two questions were asked.
            if (m.score < 0.78 || asked >= 2) break;
            // The fresh node's own embedding is among the neighbours and is skipped.
            if (m.ownerId == freshId) continue;
            app.memory2.NodeStore.NodeRecord old = app.memory2.NodeStore.findById(db, m.ownerId);
            if (old == null || old.validTo != null || !"situation".equals(old.type)) continue;
            if (hasSupersedeAsked(db, freshId, old.id)) continue;
            if (!budget.acquire()) { result.budgetExceeded = true; return; }
            asked++;
            boolean same = classifier.isSupersededBy(old.content, freshContent);
            // The pair is recorded whatever the answer, so a "no" is not asked again either.
            db.insert("INSERT OR IGNORE INTO supersede_asked (fresh_id, old_id, asked_at)"
                    + " VALUES (?, ?, ?)", freshId, old.id, nowMs);
            if (same) {
                for (Long rawId : app.memory2.ProvenanceDao.getRawForNode(db, old.id)) {
                    app.memory2.ProvenanceDao.addProvenance(db, freshId, rawId);
                }
                app.memory2.EdgeTable.supersedeEdge(db, old.id, freshId, nowMs);
                app.changelog.ChangeLog.recordSuperseded(db, freshId, old.id, nowMs);
                CascadeLog.log("обстоятельство " + old.id + " закрыто новым " + freshId
                        + ": «" + clip(old.content) + "» → «" + clip(freshContent) + "»");
            }
        }
    }

    /**
     * Reads supersede_asked, which supersedeSimilar and migrateSupersedePrompt create before it is
     * used.
     */
    public static boolean hasSupersedeAsked(app.memory2.Database db, long freshId, long oldId) {
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT 1 AS v FROM supersede_asked WHERE fresh_id = ? AND old_id = ?", freshId, oldId)) {
            return c.next();
        }
    }

    /**
     * Returns up to recall.limit raws not in group whose embeddings score at least recall.minScore
     * against ctx. Asking for limit plus the group size lets excluded group members not shrink the
     * result. Example: limit 6 and a group of 4 request 10 neighbours.
     */
    public static List<RawItem> findSimilarRaws(app.memory2.Database db, TextEmbedder embedder,
                                                String ctx, Set<Long> group, Config.Recall recall) {
        if (embedder == null || recall == null || !recall.enabled || recall.limit <= 0) return java.util.Collections.emptyList();
        float[] vec = embedder.embed(ctx);
        if (vec == null) return java.util.Collections.emptyList();
        List<app.memory2.Embeddings.ScoredMatch> nearest = app.memory2.Embeddings.findSimilar(
                db, "raw", embedder.getModelId(), vec, recall.limit + group.size());
        List<RawItem> out = new ArrayList<>();
        for (app.memory2.Embeddings.ScoredMatch m : nearest) {
            if (out.size() >= recall.limit || m.score < recall.minScore) break;
            if (group.contains(m.ownerId)) continue;
            // Secret or bodiless raws are dropped here, and a dropped match does not count toward
            // the limit.
            try (app.memory2.Database.RowCursor c = db.query(
                    "SELECT source, body FROM raw_item WHERE id = ?"
                            + " AND is_secret = 0 AND body IS NOT NULL", m.ownerId)) {
                if (c.next()) out.add(new RawItem(m.ownerId, c.getString("source"), c.getString("body")));
            }
        }
        return out;
    }

    /**
     * Removes every person row whose role fails isNotPeopleWord, closing its node at nowMs if it is
     * still open.
     */
    public static int cleanGroupedPersons(app.memory2.Database db, long nowMs) {
        app.memory2.PersonDao.ensureSchema(db);
        int cleaned = 0;
        for (app.memory2.PersonDao.PersonRecord row : app.memory2.PersonDao.listPersons(db)) {
            // Rows whose role passes isNotPeopleWord are kept.
            if (app.memory2.TextHeuristics.isNotPeopleWord(row.role)) continue;
            app.memory2.NodeStore.NodeRecord node = app.memory2.NodeStore.findById(db, row.id);
            if (node != null && node.validTo == null) {
                app.memory2.NodeStore.updateUnlessAsserted(db, node.toBuilder().withValidTo(nowMs).build(), nowMs);
            }
            // The person row is deleted even when the node update leaves the node unchanged.
            db.executeUpdate("DELETE FROM person WHERE node_id = ?", row.id);
            CascadeLog.log("слой людей: убрана групповая запись «" + row.role + "»");
            cleaned++;
        }
        return cleaned;
    }

    /**
     * Walks the raws in id order from watermark and returns the last id of the longest prefix in
     * which each raw is blank, handled, or a consolidate raw embedded under the current model id.
     * Example: 101 handled, 102 blank, 103 an unhandled extract raw, 104 handled gives 102.
     */
    public static long maxContiguousRaw(app.memory2.Database db, List<RawItem> raws,
                                        TextEmbedder embedder, long watermark,
                                        Set<Long> handled) {
        String modelVer = embedder == null ? null : embedder.getModelId();
        List<RawItem> sorted = new ArrayList<>(raws);
        sorted.sort(new Comparator<RawItem>() {
            @Override
            public int compare(RawItem a, RawItem b) { return Long.compare(a.id, b.id); }
        });
        long last = watermark;
        for (RawItem r : sorted) {
            if (!isBlank(r.body) && !handled.contains(r.id)) {
                // Counting embedded consolidate raws as passable lets the watermark move past raws
                // that never formed a big enough batch. Without an embedder, any unhandled
                // non-blank raw stops the walk.
                if (embedder == null || Cascade.phaseFor(r.source) != Phase.CONSOLIDATE) break;
                app.memory2.Embeddings.EmbeddingRecord rec = app.memory2.Embeddings.findRecord(
                        db, "raw", r.id);
                // modelVer is not null here because the embedder is not null.
                if (rec == null || !modelVer.equals(rec.modelVer)) break;
            }
            last = r.id;
        }
        return last;
    }

    /**
     * For each batch: one unit for proposeClaims, one for areBackedBy, one for classifyAll on the
     * backed claims, then one per member for each accepted claim's tally. Returns with
     * budgetExceeded whenever a unit is refused.
     */
    public static void consolidateGroups(app.memory2.Database db, Classifier classifier,
                                         Retriever retriever, TextEmbedder embedder,
                                         List<RawItem> raws, Budget budget, Config config,
                                         long nowMs, Set<Long> handled, Result result,
                                         Runnable advance) {
        List<List<RawItem>> batches = batchesFor(db, raws, embedder, config);
        // Runs once before any batch, so raws that need no processing move the watermark first.
        advance.run();
        for (List<RawItem> batch : batches) {
            // Small batches are skipped without being marked handled.
            if (batch.size() < config.minGroup) continue;
            if (!budget.hasRemaining()) { result.budgetExceeded = true; return; }
            List<String> contexts = new ArrayList<>();
            for (RawItem raw : batch) contexts.add(truncate(raw.body, config.textLimit));
            if (!budget.tryAcquire()) { result.budgetExceeded = true; return; }
            List<String> texts = retriever.proposeClaims(contexts);
            // A null proposeClaims leaves the batch unhandled for retry. An empty list marks the batch
            // handled with nothing proposed.
            if (texts == null) continue;
            result.groups++;
            // The batch is marked handled as soon as claims come back, before they are checked. A
            // later budget stop does not make the batch propose claims again.
            for (RawItem raw : batch) handled.add(raw.id);
            advance.run();
            if (texts.isEmpty()) continue;
            result.proposed += texts.size();
            if (!budget.tryAcquire()) { result.budgetExceeded = true; return; }
            boolean[] matched = classifier.areBackedBy(texts, contexts);
            List<String> checked = new ArrayList<>();
            List<Integer> checkedIds = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) {
                if (matched[i]) { checked.add(texts.get(i)); checkedIds.add(i); }
                else result.rejected++;
            }
            Classifier.ClassifyResult[] labels = new Classifier.ClassifyResult[texts.size()];
            if (!checked.isEmpty()) {
                if (!budget.tryAcquire()) { result.budgetExceeded = true; return; }
                Classifier.ClassifyResult[] classified = classifier.classifyAll(checked);
                // On a wrong-length answer every label stays null. A null label is not rejected in
                // strictMode and gets type "pattern" with stability 365.
                if (classified != null && classified.length == checked.size()) {
                    for (int i = 0; i < classified.length; i++) labels[checkedIds.get(i)] = classified[i];
                }
            }
            for (int i = 0; i < texts.size(); i++) {
                String text = texts.get(i);
                if (!matched[i]) continue;
                Classifier.ClassifyResult label = labels[i];
                if (config.strictMode && label != null && !label.classified) {
                    result.rejected++;
                    continue;
                }
                result.accepted++;
                // Example: a label "preference" with halfLifeDays 90 gives type "preference" and
                // stability 90. A missing label gives "pattern" and 365.
                String type = (label == null || label.label == null) ? "pattern" : label.label;
                int stability = (label != null && label.label != null) ? label.halfLifeDays : 365;
                List<RawItem> groupForText = batch;
                List<String> contextsForText = contexts;
                // Up to recall.limit similar raws from outside the batch join the tally as extra
                // evidence for this claim only.
                List<RawItem> reinforcement = findSimilarRaws(db, embedder, text, idsOf(batch), config.recall);
                if (!reinforcement.isEmpty()) {
                    groupForText = new ArrayList<>(batch);
                    contextsForText = new ArrayList<>(contexts);
                    for (RawItem raw : reinforcement) {
                        groupForText.add(raw);
                        contextsForText.add(truncate(raw.body, config.textLimit));
                    }
                }
                // Costs one unit per member of groupForText.
                Tally tally = tally(classifier, budget, text, groupForText, contextsForText, type);
                // An aborted tally takes back its accepted count, and the batch loop then returns.
                if (tally.aborted) { result.budgetExceeded = true; result.accepted--; break; }
                // A claim with no supporting member is moved from accepted to rejected.
                if (tally.supports == 0) { result.rejected++; result.accepted--; continue; }
                if (upsertNode(db, embedder, text, type, stability, tally, nowMs)) result.written++;
                if (result.budgetExceeded) break;
            }
            if (result.budgetExceeded) return;
        }
    }

    /**
     * Buckets raws by source in first-seen order, then cuts each bucket into consecutive chunks of
     * groupLimit. Example: 14 raws from one source with a limit of 6 give batches of 6, 6 and 2.
     * The last is then skipped when minGroup is 3.
     */
    public static List<List<RawItem>> groupBatches(List<RawItem> raws, Config config) {
        Map<String, List<RawItem>> bySource = new LinkedHashMap<>();
        for (RawItem raw : raws) {
            List<RawItem> bucket = bySource.get(raw.source);
            if (bucket == null) { bucket = new ArrayList<>(); bySource.put(raw.source, bucket); }
            bucket.add(raw);
        }
        int size = Math.max(1, config.groupLimit);
        List<List<RawItem>> out = new ArrayList<>();
        for (List<RawItem> bucket : bySource.values()) {
            for (int i = 0; i < bucket.size(); i += size) {
                out.add(new ArrayList<>(bucket.subList(i, Math.min(i + size, bucket.size()))));
            }
        }
        return out;
    }

    /**
     * Sets evidenceCount to the node's provenance row count, but only when that count has grown.
     * Confidence is recomputed as incoming × per-raw support against the tally's contradiction
     * weight and never goes down. lastVerified never moves backwards.
     */
    public static void reinforceNode(app.memory2.Database db, long nodeId, Tally tally, long nowMs) {
        app.memory2.NodeStore.NodeRecord current = app.memory2.NodeStore.findById(db, nodeId);
        if (current == null) return;
        int incoming = app.memory2.ProvenanceDao.getRawForNode(db, nodeId).size();
        // Without new provenance rows nothing is written or logged.
        if (incoming <= current.evidenceCount) return;
        // A tally with no support weight counts each raw as weight 1. Example: 3 rows at weight 4
        // pass 12 to confidence().
        double support = tally.supportWeight > 0.0 ? tally.supportWeight : 1.0;
        double confidence = ConfidenceMath.confidence(incoming * support, tally.contradictWeight);
        Long previousVerified = current.lastVerified;
        app.memory2.NodeStore.updateUnlessAsserted(db, current.toBuilder()
                .withConfidence(Math.max(current.confidence, confidence))
                .withEvidenceCount(incoming)
                .withLastVerified(Math.max(previousVerified == null ? 0L : previousVerified, latestReceivedAt(db, tally.rawIds, nowMs)))
                .build(), nowMs);
        CascadeLog.log("подкреплён узел " + nodeId + ": свидетельств " + current.evidenceCount
                + "→" + incoming + ", уверенность "
                + String.format(Locale.US, "%.2f", current.confidence) + "→"
                + String.format(Locale.US, "%.2f", Math.max(current.confidence, confidence)));
    }

    /**
     * Catches up open derived nodes whose provenance count exceeds evidenceCount, 200 per call in
     * id order. These can come from provenance added without reinforcement, as in
     * processPersonEntries or supersedeSimilar. Confidence is rescaled on the log scale in
     * proportion to the new count.
     */
    public static int bumpEvidence(app.memory2.Database db, long nowMs) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT n.id AS id FROM node n WHERE n.origin = ? AND n.valid_to IS NULL"
                        + " AND (SELECT COUNT(*) FROM provenance p WHERE p.node_id = n.id)"
                        + "     > n.evidence_count ORDER BY n.id LIMIT ?", "derived", 200)) {
            while (c.next()) ids.add(c.getLong("id"));
        }
        int bumped = 0;
        for (long id : ids) {
            app.memory2.NodeStore.NodeRecord node = app.memory2.NodeStore.findById(db, id);
            // Only confidences strictly between 0 and 1 are rescaled. Other nodes are left
            // unchanged.
            if (node == null || node.confidence <= 0.0 || node.confidence >= 1.0) continue;
            java.util.List<Long> provenance = app.memory2.ProvenanceDao.getRawForNode(db, id);
            int incoming = provenance.size();
            if (incoming <= node.evidenceCount) continue;
            // Example: evidenceCount 2 with 3 provenance rows gives the log-scale value per
            // evidence multiplied by 3 instead of 2.
            double per = ConfidenceMath.logScale(node.confidence) / Math.max(1, node.evidenceCount);
            double fresh = ConfidenceMath.confidence(per * incoming, 0.0);
            app.memory2.NodeStore.updateUnlessAsserted(db, node.toBuilder()
                    .withConfidence(Math.max(node.confidence, fresh))
                    .withEvidenceCount(incoming)
                    .withLastVerified(Math.max(
                            node.lastVerified == null ? 0L : node.lastVerified,
                            latestReceivedAt(db, provenance, nowMs)))
                    .build(), nowMs);
            bumped++;
            CascadeLog.log("добор подкрепления, узел " + id + ": свидетельств "
                    + node.evidenceCount + "→" + incoming + ", уверенность "
                    + String.format(java.util.Locale.US, "%.2f", node.confidence) + "→"
                    + String.format(java.util.Locale.US, "%.2f", Math.max(node.confidence, fresh)));
        }
        return bumped;
    }

    /**
     * group and texts are parallel lists of the same size. Each member costs one unit and is
     * judged against content, with weights from IntentDetector for that text and type. Only
     * supporting members' raw ids are kept. When a unit is refused, the partial tally comes back
     * with aborted set.
     */
    public static Tally tally(Classifier classifier, Budget budget, String content, List<RawItem> group,
                              List<String> texts, String type) {
        Tally out = new Tally();
        for (int i = 0; i < group.size(); i++) {
            if (!budget.tryAcquire()) { out.aborted = true; return out; }
            double weight = IntentDetector.intentWeight(texts.get(i), type);
            Classifier.Stance stance = classifier.judge(content, texts.get(i));
            if (stance == Classifier.Stance.SUPPORTS) {
                out.supports++; out.supportWeight += weight; out.rawIds.add(group.get(i).id);
            } else if (stance == Classifier.Stance.CONTRADICTS) {
                out.contradicts++; out.contradictWeight += weight;
            } else {
                out.neutral++;
            }
        }
        return out;
    }

    /**
     * Records whether a situation ends on its own, at most once per node and for one unit. Returns
     * without cost when the node is missing or already recorded.
     */
    public static void recordSituationKind(app.memory2.Database db, Classifier classifier, String situation,
                                      List<String> contexts, Budget budget, long nowMs, Result result) {
        Long id = findDerivedNode(db, situation);
        if (id == null || app.memory2.SituationTable.hasSituation(db, id)) return;
        if (!budget.acquire()) { result.budgetExceeded = true; return; }
        boolean endsItself = classifier.endsItself(situation, contexts);
        app.memory2.SituationTable.recordSituation(db, id, endsItself, nowMs);
    }

    /**
     * Exact content match among open derived nodes. With duplicates, LIMIT 1 returns one
     * unspecified row.
     */
    public static Long findDerivedNode(app.memory2.Database db, String content) {
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT id FROM node WHERE content = ? AND origin = ?"
                        + " AND valid_to IS NULL LIMIT 1", content, "derived")) {
            return c.next() ? c.getLong("id") : null;
        }
    }

    /**
     * Per raw: one unit for extractFacts, one for areBackedBy, one for areAboutSpeaker and one for
     * classifyAll. Each surviving fact is then written as a single-raw tally. A null extraction
     * leaves the raw unhandled for a later run, and an empty one marks it handled.
     */
    public static void extractPass(app.memory2.Database db, Classifier classifier, Retriever retriever,
                                   TextEmbedder embedder, List<RawItem> raws, Budget budget,
                                   Config config, long nowMs, Set<Long> handled, Result result, Runnable advance) {
        for (RawItem raw : raws) {
            // The remaining budget is checked first, and then a unit is taken for the extraction
            // call.
            if (!budget.hasRemaining()) { result.budgetExceeded = true; break; }
            if (!budget.tryAcquire()) { result.budgetExceeded = true; break; }
            String ctx = truncate(raw.body, config.contextLimit);
            List<String> facts = retriever.extractFacts(ctx);
            if (facts == null) continue;
            result.groups++;
            if (facts.isEmpty()) { handled.add(raw.id); advance.run(); continue; }
            List<String> contexts = Collections.singletonList(ctx);
            List<String> checked = new ArrayList<>();
            for (String f : facts) {
                if (checked.size() >= config.extractLimit) break;
                checked.add(f);
            }

            boolean[] matched, verified;
            if (checked.isEmpty()) {
                matched = new boolean[0];
                verified = new boolean[0];
            } else {
                if (!budget.acquire()) { result.budgetExceeded = true; break; }
                matched = classifier.areBackedBy(checked, contexts);
                // When the speaker check is off or no unit is left for it, every fact counts as
                // verified.
                if (!config.checkEnabled || !budget.acquire()) {
                    verified = new boolean[checked.size()];
                    java.util.Arrays.fill(verified, true);
                } else {
                    verified = classifier.areAboutSpeaker(checked, contexts);
                }
            }

            List<String> labelled = new ArrayList<>();
            List<Integer> labelledIds = new ArrayList<>();
            for (int i = 0; i < checked.size(); i++) {
                if (!matched[i]) continue;
                if (config.checkEnabled && !verified[i]) continue;
                labelled.add(checked.get(i));
                labelledIds.add(i);
            }
            Classifier.ClassifyResult[] classes = new Classifier.ClassifyResult[checked.size()];
            // With nothing to label, labelling counts as done so the loop below can still reject
            // everything.
            boolean classified = labelled.isEmpty();
            if (!labelled.isEmpty()) {
                if (budget.acquire()) {
                    Classifier.ClassifyResult[] got = classifier.classifyAll(labelled);
                    if (got != null && got.length == labelled.size()) {
                        for (int i = 0; i < got.length; i++) classes[labelledIds.get(i)] = got[i];
                        classified = true;
                    }
                }
                // Returns from the whole pass, leaving this raw unhandled and the rest of the list
                // untouched.
                if (!classified) {
                    result.budgetExceeded = true;
                    CascadeLog.log("extractPass: нет бюджета на qualify_n для raw=" + raw.id
                            + " — чанк остаётся ripe, ретрай");
                    return;
                }
            }
            // fi walks in step with checked, so matched, verified and classes line up with each
            // text.
            int fi = -1;
            for (String text : checked) {
                fi++;
                result.proposed++;
                if (!matched[fi]) { result.rejected++; continue; }
                if (config.checkEnabled && !verified[fi]) { result.rejected++; continue; }
                Classifier.ClassifyResult label = classes[fi];
                if (config.strictMode && label != null && !label.classified) {
                    result.rejected++;
                    continue;
                }
                result.accepted++;
                String type = (label == null || label.label == null) ? "pattern" : label.label;
                int stability = (label != null && label.label != null) ? label.halfLifeDays : 365;
                Tally tally = new Tally();
                tally.supports = 1;
                tally.supportWeight = config.weight;
                tally.rawIds.add(raw.id);
                if (upsertNode(db, embedder, text, type, stability, tally, nowMs)) result.written++;
            }
            // The raw is marked handled only after all of its facts were processed.
            handled.add(raw.id);
            advance.run();
        }
    }

    /**
     * Without an embedder or linkConfig, falls back to source chunks from groupBatches. Otherwise
     * it clusters by embedding after copying minGroup and groupLimit into linkConfig.
     */
    public static List<List<RawItem>> batchesFor(app.memory2.Database db, List<RawItem> raws,
                                                 TextEmbedder embedder, Config config) {
        if (embedder == null || config.linkConfig == null) return groupBatches(raws, config);
        EmbeddingClusterer.ClusterConfig cluster = config.linkConfig;
        cluster.minClusterSize = config.minGroup;
        cluster.maxClusterSize = config.groupLimit;
        return EmbeddingClusterer.cluster(db, raws, embedder, cluster);
    }

    /**
     * Null, empty and whitespace-only bodies all count as blank.
     */
    public static boolean isBlank(String body) { return body == null || body.trim().isEmpty(); }

    /**
     * ask, interview, elicitation and note go to EXTRACT. Any other source, including null, goes
     * to CONSOLIDATE.
     */
    public static Phase phaseFor(String source) {
        if ("ask".equals(source) || "interview".equals(source) || "elicitation".equals(source) || "note".equals(source)) return Phase.EXTRACT;
        return Phase.CONSOLIDATE;
    }

    public static Set<Long> idsOf(List<RawItem> group) {
        Set<Long> out = new HashSet<>();
        for (RawItem raw : group) out.add(raw.id);
        return out;
    }

    /**
     * Returns ask and interview raws received at or after safetyLimitMs that are not secret, have
     * a body and have no life_done row, newest first.
     */
    public static List<RawItem> loadUnprocessedRaws(app.memory2.Database db, long safetyLimitMs) {
        List<RawItem> raws = new ArrayList<>();
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT r.id AS id, r.source AS source, r.body AS body FROM raw_item r"
                        + " LEFT JOIN life_done d ON d.raw_id = r.id"
                        + " WHERE d.raw_id IS NULL AND r.received_at >= ?"
                        + " AND r.is_secret = 0 AND r.body IS NOT NULL"
                        + " AND r.source IN ('ask', 'interview') ORDER BY r.id DESC", safetyLimitMs)) {
            while (c.next()) raws.add(new RawItem(c.getLong("id"), c.getString("source"),
                    c.getString("body")));
        }
        return raws;
    }

    public static long maxRawId(app.memory2.Database db) {
        try (app.memory2.Database.RowCursor c = db.query("SELECT MAX(id) m FROM raw_item")) {
            if (c.next()) return c.getLong("m");
        }
        return 0L;
    }

    /**
     * Returns null when the key has no row.
     */
    public static String readMeta(app.memory2.Database db, String key) {
        try (app.memory2.Database.RowCursor c = db.query("SELECT v FROM meta WHERE k = ?", key)) {
            if (c.next()) return c.getString("v");
        }
        return null;
    }

    /**
     * Returns 0 for a missing or non-numeric value, so an unset stall head or expiry cursor reads
     * as 0.
     */
    public static long readMetaLong(app.memory2.Database db, String key) {
        String v = readMeta(db, key);
        if (v == null) return 0L;
        try { return Long.parseLong(v); } catch (NumberFormatException ignore) { return 0L; }
    }

    public static void writeMeta(app.memory2.Database db, String key, String value) {
        db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", key, value);
    }

    /**
     * Lowest id whose external_id starts with "conv#", among ids up to max.
     */
    public static long minConversationRawId(app.memory2.Database db, long max) {
        try (app.memory2.Database.RowCursor c = db.query(
                "SELECT MIN(id) m FROM raw_item WHERE external_id LIKE 'conv#%' AND id <= ?", max)) {
            if (c.next()) return c.getLong("m");
        }
        return 0L;
    }

    /**
     * Outcome of judging one statement against a group of texts. rawIds holds only the supporting
     * raws, and aborted is set when the budget ran out partway.
     */
    public static final class Tally {
        public int supports;
        public int contradicts;
        public int neutral;
        public double supportWeight;
        public double contradictWeight;
        public boolean aborted;
        public final List<Long> rawIds = new ArrayList<>();
    }
}
