/*
 * Backs up the exported graph and restores it, using the meta table to remember the state of the
 * last backup. performBackup returns early if the device is not charging, then if the graph is
 * empty, then if the SHA-256 hex of the exported JSON matches the stored hash. Otherwise it
 * encrypts and uploads the JSON, and writes the hash and time only after the upload succeeds.
 * restoreBackup imports a downloaded blob and then stores the hash of the graph as re-exported
 * from the database. readMeta and writeMeta are the key/value access that both paths share.
 */
package app.memory2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Бэкап шифрованного снапшота графа, когда граф изменился и устройство
 * заряжается. Хеш и время последнего бэкапа хранятся в таблице meta
 * (ключи backup.last_hash и backup.last_at).
 */
public abstract class BackupService {

    public enum BackupOutcome {
        UPLOADED, SKIPPED_UNCHANGED, SKIPPED_NOT_CHARGING, SKIPPED_EMPTY, FAILED_UPLOAD
    }

    public static final class BackupResult {
        public final BackupOutcome outcome;
        /**
         * Holds the encrypted blob length for UPLOADED and 0 for every other outcome.
         */
        public final int uploadedBytes;

        public BackupResult(BackupOutcome outcome, int uploadedBytes) {
            this.outcome = outcome;
            this.uploadedBytes = uploadedBytes;
        }
    }

    /**
     * Шифрует и выгружает граф, если устройство заряжается, граф не пуст
     * и изменился с прошлого бэкапа.
     */
    public static BackupResult performBackup(Database dbm,
                                             char[] passphrase,
                                             boolean isCharging,
                                             BlobMatcher upload,
                                             long now) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The charging check comes first, so nothing is read from the database when the device is
        // not charging.
        if (!isCharging) {
            return new BackupResult(BackupOutcome.SKIPPED_NOT_CHARGING, 0);
        }
        // An empty graph returns before any hashing, and the stored hash is left as it was.
        if (NodeStore.findAll(dbm).isEmpty()) {
            return new BackupResult(BackupOutcome.SKIPPED_EMPTY, 0);
        }
        String graphJson = GraphCodec.exportGraph(dbm);
        String hash = BackupService.sha256Hex(graphJson);
        String storedHash = readMeta(dbm, "backup.last_hash");
        // On the first backup storedHash is null, and hash.equals(null) is false, so the backup
        // goes ahead.
        if (hash.equals(storedHash)) {
            return new BackupResult(BackupOutcome.SKIPPED_UNCHANGED, 0);
        }
        byte[] blob = BackupCrypto.encrypt(graphJson, passphrase);
        // When the upload fails, meta is not written, so the next call sees the same differing
        // hash and tries again.
        if (!upload.put(blob)) {
            return new BackupResult(BackupOutcome.FAILED_UPLOAD, 0);
        }
        writeMeta(dbm, "backup.last_hash", hash);
        writeMeta(dbm, "backup.last_at", String.valueOf(now));
        return new BackupResult(BackupOutcome.UPLOADED, blob.length);
    }

    public static String readMeta(Database d, String key) {
        try (Database.RowCursor c = d.query(
                "SELECT v FROM meta WHERE k = ?", key)) {
            // Returns null when the key has no row.
            return c.next() ? c.getString("v") : null;
        }
    }

    /**
     * Получает шифрованный снапшот через {@code download} и импортирует его
     * в {@code d}; затем пишет в meta хеш получившегося графа и время.
     *
     * @return {@code false}, если блоба нет; иначе {@code true}
     * @throws GeneralSecurityException битый блоб или неверный пароль
     */
    public static boolean restoreBackup(Database d, char[] pass,
                                        BlobMatcher download, long now)
            throws GeneralSecurityException {
        byte[] blob = download.get();
        if (blob == null) return false;
        GraphCodec.importEncrypted(d, pass, blob, now);
        // Hashes the re-exported graph rather than the blob, because importGraph assigns new node
        // ids. The stored hash therefore matches what performBackup would compute from the
        // database now.
        writeMeta(d, "backup.last_hash",
                BackupService.sha256Hex(GraphCodec.exportGraph(d)));
        writeMeta(d, "backup.last_at", String.valueOf(now));
        return true;
    }

    public static void writeMeta(Database d, String key, String value) {
        // INSERT OR REPLACE replaces the existing row when the new row conflicts on a unique
        // constraint.
        d.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", key, value);
    }

    public static String sha256Hex(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Writes the high nibble and then the low nibble of each byte, and the & 0xF
                // removes the sign extension. For example, byte 0xAB (-85) gives 'a' then 'b'. A
                // 32-byte digest becomes 64 lowercase hex characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so that callers need no throws clause.
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

}
