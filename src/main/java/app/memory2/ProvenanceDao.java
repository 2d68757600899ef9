package app.memory2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ProvenanceDao {

	/** Типы рёбер, по которым пометка dirty распространяется на зависимые узлы. */
	public static final String[] RELATION_TYPES = { "supports", "causes" };
	public static boolean addProvenance(Database db, long nodeId, long rawId) {
		if (isSecret(db, rawId))
			return false; // секретное письмо не получает ссылок provenance
		// OR IGNORE makes a repeated (node, raw) pair a no-op; true is still returned.
		db.insert("INSERT OR IGNORE INTO provenance (node_id, raw_id) VALUES (?, ?)", nodeId, rawId);
		return true;
	}
	/**
	 * The query must alias its single column as "v".
	 */
	public static List<Long> queryIds(Database db, String sql, Object... p) {
		List<Long> out = new ArrayList<>();
		try (Database.RowCursor c = db.query(sql, p)) {
			while (c.next())
				out.add(c.getLong("v"));
		}
		return out;
	}
	public static boolean isSecret(Database db, long rawId) {
		try (Database.RowCursor c = db.query("SELECT is_secret FROM raw_item WHERE id = ?", rawId)) {
			// An unknown rawId yields false.
			return c.next() && c.getLong("is_secret") == 1;
		}
	}

	/**
	 * Размер порции id в одном UPDATE ... IN (...). См. {@link #markDirtyClosure}.
	 */

	private static final int SQL_VAR_CHUNK = 400;

	/**
	 * Помечает узлы с указанными id как dirty.
	 */

	public static void markDirty(Database db, List<Long> ids) {
		StringBuilder sb = new StringBuilder("UPDATE node SET dirty = 1 WHERE id IN (");
		Object[] p = new Object[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			sb.append(i == 0 ? "?" : ",?");
			p[i] = ids.get(i);
		}
		db.executeUpdate(sb.append(")").toString(), p);
	}

	/**
	 * Помечает dirty все узлы, выведенные из сырого письма, и всё, что достижимо от них по рёбрам
	 * supports/causes. Возвращает число помеченных узлов.
	 */

	public static int markDirtyClosure(Database db, long rawId) {
		List<Long> roots = getNodesForRaw(db, rawId);
		if (roots.isEmpty()) return 0;
		// The set also stops cycles: each node is queued at most once, roots included.
		Set<Long> reached = new LinkedHashSet<>(roots); // детерминированный порядок обхода
		ArrayDeque<Long> queue = new ArrayDeque<>(roots);
		while (!queue.isEmpty()) {
			for (long downstream : getDownstream(db, queue.removeFirst())) {
				if (reached.add(downstream)) // обход в ширину
					queue.addLast(downstream);
			}
		}
		// Помечаем порциями в одной транзакции.
		List<Long> all = new ArrayList<>(reached);
		// Traversal reads run outside the transaction; only the updates are all-or-nothing.
		db.runInTransaction(() -> {
			// Each UPDATE gets at most 400 bind parameters, below SQLite's host-parameter limit;
			// 1000 ids are marked as 400, 400 and 200.
			for (int from = 0; from < all.size(); from += SQL_VAR_CHUNK) {
				markDirty(db, all.subList(from, Math.min(from + SQL_VAR_CHUNK, all.size())));
			}
			return null;
		});
		// The count includes the root nodes.
		return all.size();
	}

	/** Узлы, выведенные из данного сырого письма. */

	public static List<Long> getNodesForRaw(Database db, long rawId) {
		return queryIds(db, "SELECT node_id AS v FROM provenance WHERE raw_id = ? ORDER BY node_id", rawId);
	}

	/**
	 * Сырые письма, из которых выведен узел.
	 */

	public static List<Long> getRawForNode(Database db, long nodeId) {
		return queryIds(db, "SELECT raw_id AS v FROM provenance WHERE node_id = ? ORDER BY raw_id", nodeId);
	}

	/**
	 * Follows edges from src to dst only; the SQL has exactly two type placeholders, so
	 * RELATION_TYPES must keep two entries unless this query changes.
	 */
	public static List<Long> getDownstream(Database db, long nodeId) {
		return queryIds(db, "SELECT dst AS v FROM edge WHERE src = ? AND type IN (?, ?)", nodeId, RELATION_TYPES[0],
				RELATION_TYPES[1]);
	}
}
