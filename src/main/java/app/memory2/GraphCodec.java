/*
 * Serializes the graph as newline-delimited JSON: one header line, one "n" line per node, then one
 * "e" line per edge. exportGraph builds node lines with nodeJson and appendOptionalLong.
 * importGraph reads the lines back, recreating each node through importNode and remapping old ids
 * to new ones before it adds the edges. importEncrypted decrypts a blob and passes the text to
 * importGraph. Every field is read back with JsonUtil.getValue.
 */
package app.memory2;

import app.memory.JsonUtil;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Экспорт и импорт графа построчным JSON.
 */
public abstract class GraphCodec {

    /** Добавляет поле с числом, только если значение задано. */
    public static void appendOptionalLong(StringBuilder s, String key, Long value) {
        // A null value leaves the field out entirely, and parseLongOrNull turns the missing key
        // back into null on import.
        if (value != null) {
            s.append(",\"");
            s.append(key);
            s.append("\":");
            s.append(value.longValue());
        }
    }

    public static String exportGraph(Database d) {
        List<NodeStore.NodeRecord> nodes = NodeStore.findAll(d);
        List<EdgeTable.EdgeRow> edges = EdgeTable.listEdges(d);
        // The capacity is only an initial size estimate; for example, 10 nodes reserve 256 + 2000
        // = 2256 characters.
        StringBuilder out = new StringBuilder(256 + nodes.size() * 200);
        // The header carries format 1 and the counts of nodes and edges. importGraph ignores any
        // line whose k is neither "n" nor "e", so the header is skipped.
        out.append("{\"k\":\"h\",\"format\":").append(1).append(",\"nodes\":")
                .append(nodes.size()).append(",\"edges\":").append(edges.size()).append("}\n");
        for (NodeStore.NodeRecord n : nodes) {
            out.append(nodeJson(d, n)).append('\n');
        }
        for (EdgeTable.EdgeRow e : edges) {
            // src and dst are the ids in the source database, and importGraph maps them to new
            // ids.
            out.append("{\"k\":\"e\",\"src\":").append(e.sourceId)
                    .append(",\"dst\":").append(e.targetId)
                    .append(",\"weight\":").append(e.weight)
                    .append(",\"type\":").append(JsonUtil.quote(e.type)).append("}\n");
        }
        return out.toString();
    }

    /**
     * Импортирует граф из строк JSON: старые id узлов отображаются на новые,
     * рёбра ставятся после всех узлов по этому отображению.
     */
    public static void importGraph(Database d, String text, long now) {
        // Maps each node's exported id to the id that upsertNode returns in the target database.
        java.util.Map<Long, Long> idMap = new java.util.HashMap<>();
        java.util.List<String> edgeLines = new java.util.ArrayList<>();
        for (String line : text.split("\n")) {
            // Skips blank lines, such as those left by an empty line between records.
            if (line.isEmpty()) continue;
            String kind = JsonUtil.getValue(line, "k");
            if ("n".equals(kind)) {
                long oldId = Long.parseLong(JsonUtil.getValue(line, "id"));
                long newId = importNode(d, line, now);
                idMap.put(oldId, newId);
            } else if ("e".equals(kind)) {
                // Edge lines are held back until every node line has been read, so the edges
                // resolve whatever the order of the lines.
                edgeLines.add(line);
            }
        }
        for (String line : edgeLines) {
            Long src = idMap.get(Long.parseLong(JsonUtil.getValue(line, "src")));
            Long dst = idMap.get(Long.parseLong(JsonUtil.getValue(line, "dst")));
            // An edge whose endpoint was not among the imported nodes is dropped.
            if (src == null || dst == null) continue;
            EdgeTable.upsertEdge(d, src, dst, JsonUtil.getValue(line, "type"),
                    Double.parseDouble(JsonUtil.getValue(line, "weight")), now);
        }
    }

    public static long importNode(Database d, String line, long now) {
        NodeStore.NodeBuilder b = NodeStore.newBuilder(
                JsonUtil.getValue(line, "type"),
                JsonUtil.getValue(line, "content"))
                .withOrigin(JsonUtil.getValue(line, "origin"))
                .withStatus(JsonUtil.getValue(line, "status"))
                .withConfidence(Double.parseDouble(JsonUtil.getValue(line, "confidence")))
                .withEvidenceCount(Integer.parseInt(JsonUtil.getValue(line, "evidenceCount")))
                .withAltitude(Integer.parseInt(JsonUtil.getValue(line, "altitude")))
                .withHalfLifeDays(Integer.parseInt(JsonUtil.getValue(line, "halfLifeDays")))
                .withDirty(Boolean.parseBoolean(JsonUtil.getValue(line, "dirty")))
                .withValidFrom(parseLongOrNull(JsonUtil.getValue(line, "validFrom")))
                .withValidTo(parseLongOrNull(JsonUtil.getValue(line, "validTo")))
                .withLastVerified(parseLongOrNull(JsonUtil.getValue(line, "lastVerified")));
        // ownFraming is set only when it is present, so that an absent key leaves the builder's
        // default in place.
        String framing = JsonUtil.getValue(line, "ownFraming");
        if (framing != null) b.withOwnFraming(framing);
        long id = NodeStore.upsertNode(d, b.build(), now);
        // The presence of horizonDays marks a node that has intent scalars, and commitment is then
        // required as well.
        String horizon = JsonUtil.getValue(line, "horizonDays");
        if (horizon != null) {
            NodeStore.saveIntentScalars(d, id, Integer.parseInt(horizon),
                    Double.parseDouble(JsonUtil.getValue(line, "commitment")), now);
        }
        return id;
    }

    public static String nodeJson(Database d, NodeStore.NodeRecord n) {
        StringBuilder s = new StringBuilder(200);
        // id is written only so that importGraph can key idMap with it, because imported nodes get
        // new ids.
        s.append("{\"k\":\"n\",\"id\":").append(n.id)
                .append(",\"confidence\":").append(n.confidence)
                .append(",\"evidenceCount\":").append(n.evidenceCount)
                .append(",\"altitude\":").append(n.altitude)
                .append(",\"halfLifeDays\":").append(n.halfLifeDays)
                .append(",\"dirty\":").append(n.dirty);
        appendOptionalLong(s, "validFrom", n.validFrom);
        appendOptionalLong(s, "validTo", n.validTo);
        appendOptionalLong(s, "lastVerified", n.lastVerified);
        // Runs one extra lookup per node; the intent fields are written only when that lookup
        // returns a record.
        NodeStore.IntentScalars intent = NodeStore.findIntentScalars(d, n.id);
        if (intent != null) {
            s.append(",\"horizonDays\":").append(intent.horizonDays)
                    .append(",\"commitment\":").append(intent.commitment);
        }
        s.append(",\"type\":").append(JsonUtil.quote(n.type))
                .append(",\"origin\":").append(JsonUtil.quote(n.origin))
                .append(",\"status\":").append(JsonUtil.quote(n.status));
        if (n.ownFraming != null) {
            s.append(",\"ownFraming\":").append(JsonUtil.quote(n.ownFraming));
        }
        return s.append(",\"content\":").append(JsonUtil.quote(n.content))
                .append("}").toString();
    }

    public static Long parseLongOrNull(String value) {
        // A non-numeric value throws NumberFormatException from Long.valueOf.
        return value == null ? null : Long.valueOf(value);
    }

    public static void importEncrypted(Database d, char[] pass, byte[] blob, long now)
            throws GeneralSecurityException {
        // A decryption failure throws before anything is imported.
        importGraph(d, BackupCrypto.decrypt(blob, pass), now);
    }
}
