package app.memory2;

public abstract class RawItemDao {

	/**
	 * Поля нового сырого письма для {@link #saveRawItem} (без id).
	 */
	public static final class NewRawItem {
		public String source;
		public String sourcePkg;
		public String externalId;
		public long receivedAt;
		public String body;
		public int durability;
		public int recoverable;
		public int sensitivity;
		public int halfLifeDays;
		public boolean secret;
	}
	// null — без срока хранения.
	public static Long expiresAt(long receivedAt, int halfLifeDays) {
		// The product is computed in long; 180 days is 15,552,000,000 ms, beyond int range. A zero
		// or negative half-life gives no expiry.
		return halfLifeDays <= 0 ? null : receivedAt + (long) halfLifeDays * 86_400_000L;
	}

	/**
	 * Поиск сырого письма по ключу источника {@code (source, externalId)}, который UNIQUE.
	 */
	public static Long findRawId(Database db, String source, String externalId) {
		try (Database.RowCursor c = db.query("SELECT id FROM raw_item WHERE source = ? AND external_id = ?", source, externalId)) {
			return c.next() ? c.getLong("id") : null;
		}
	}

	/** Сохранить сырое письмо и вернуть его id; дубль по (source, externalId) возвращает существующий id.
	 * См. {@link #saveRawItem}. */

	public static long insertRawItem(Database db, String source, String sourcePkg, String externalId, long receivedAt, String body, int durability, int recoverable, int sensitivity, int halfLifeDays, boolean secret) {
		NewRawItem item = new NewRawItem();
		item.source = source;
		item.sourcePkg = sourcePkg;
		item.externalId = externalId;
		item.receivedAt = receivedAt;
		item.body = body;
		item.durability = durability;
		item.recoverable = recoverable;
		item.sensitivity = sensitivity;
		item.halfLifeDays = halfLifeDays;
		item.secret = secret;
		return saveRawItem(db, item);
	}

	/**
	 * When (source, externalId) already exists, that row's id is returned and its stored fields
	 * are left as they were.
	 */
	public static long saveRawItem(Database db, NewRawItem item) {
		// Тело секретного письма в БД не сохраняется.
		final String storedBody = item.secret ? null : item.body;
		final Long expiresAt = expiresAt(item.receivedAt, item.halfLifeDays);
		return (Long) db.runInTransaction(() -> {

			// Дедуп по (source, externalId).
			if (item.externalId != null) {
				// Lookup and insert share one transaction, so the check and the write happen
				// together.
				Long existing = findRawId(db, item.source, item.externalId);
				if (existing != null)
					return existing;
			}
			return db.insert("INSERT INTO raw_item (source,source_pkg,external_id,received_at,body, durability,recoverable,sensitivity,half_life_d,is_secret,expires_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)", item.source, item.sourcePkg, item.externalId, item.receivedAt, storedBody, item.durability, item.recoverable, item.sensitivity, item.halfLifeDays, item.secret ? 1 : 0, expiresAt);
		});
	}
}
