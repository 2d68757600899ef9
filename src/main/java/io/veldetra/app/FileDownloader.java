package io.veldetra.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resumable, SHA-256-verified file download.
 *
 * Bytes are appended to a ".part" file next to the destination, so an interrupted download
 * resumes from where it stopped instead of starting again from zero. Only a complete file whose
 * hash matches the expected one is moved onto the destination path.
 */
public abstract class FileDownloader {

    /** Outcome of an ensure-downloaded call. */
    public enum DownloadResult {
        /** Destination already present and its hash matches; nothing was fetched. */
        INSTALLED_ALREADY,
        /** Downloaded (or resumed) then verified and moved into place by this call. */
        DOWNLOADED,
        /** Downloaded fully but the hash did NOT match; the partial file is deleted. */
        VERIFY_FAILED,
        /** An IO error, a short download or a failed rename; the .part is kept for resume. */
        IO_FAILED
    }

    /** Reports download progress; called from the thread running the download. */
    public interface ProgressListener {
        void onProgress(long downloaded, long total);
    }

    /** A byte source that can serve its content starting at a given offset (for resume). */
    public interface ByteSource {
        /** Total length in bytes. */
        long size() throws IOException;

        /** Opens a stream starting at {@code offset} (0 = from the start). */
        InputStream openStream(long offset) throws IOException;
    }

    /**
     * Ensures {@code destination} holds bytes whose SHA-256 equals {@code expectedSha256} (hex).
     *
     * @param source              resumable byte source
     * @param destination          final file path to install
     * @param expectedSha256       hex SHA-256 the bytes must match before install
     * @param progress             optional progress sink (may be null)
     */
    public static DownloadResult downloadVerified(
            ByteSource source, File destination, String expectedSha256, ProgressListener progress) {
        // Checking the destination first means an installed, matching file costs one hash pass and
        // never calls source.size().
        if (isVerified(destination, expectedSha256)) return DownloadResult.INSTALLED_ALREADY;

        File part = new File(destination.getParentFile(), destination.getName() + ".part");
        try {
            long total = source.size();

            // Resume from however much already landed in .part (0 if none, restart if it grew too big).
            long offset = part.isFile() ? part.length() : 0L;
            // A .part longer than the source cannot be a prefix of it. With total 1,000 and a
            // 1,200-byte .part, the file is deleted and the download restarts at 0.
            if (offset > total) {
                deleteQuietly(part);
                offset = 0L;
            }

            // When offset equals total nothing is fetched, and the existing .part goes straight to
            // the length and hash checks below.
            if (offset < total) appendStream(source, part, offset, total, progress);

            // The stream has ended (or resumed to the end): confirm the staged bytes are whole AND
            // match the expected hash before promoting them to the install path.
            if (part.length() != total) return DownloadResult.IO_FAILED;
            if (!expectedSha256.equalsIgnoreCase(sha256File(part))) {
                deleteQuietly(part); // corrupt — next call restarts clean
                return DownloadResult.VERIFY_FAILED;
            }
            // The old destination is removed before the rename. If the rename then fails, nothing
            // is at the destination path, and the .part stays for the next call.
            deleteQuietly(destination);
            if (!part.renameTo(destination)) return DownloadResult.IO_FAILED;
            return DownloadResult.DOWNLOADED;
        } catch (IOException e) {
            return DownloadResult.IO_FAILED; // .part kept → next call resumes
        }
    }

    /** True iff {@code file} exists and its hex SHA-256 equals {@code expectedSha256}. */
    public static boolean isVerified(File file, String expectedSha256) {
        if (!file.isFile()) return false;
        return expectedSha256.equalsIgnoreCase(sha256File(file));
    }

    // ---------------------------------------------------------------- internals

    /** Appends from {@code source} starting at {@code offset} into {@code part}, tracking progress. */
    public static void appendStream(ByteSource source, File part, long offset, long total,
                                    ProgressListener progress) throws IOException {
        try (InputStream in = source.openStream(offset);
                OutputStream out = new FileOutputStream(part, /* append */ true)) {
            byte[] buf = new byte[64 * 1024];
            // Counting starts at offset so progress reports whole-file figures. Resuming at 40,000
            // of 100,000, the first report is 40,000 plus the first chunk.
            long done = offset;
            int n;
            // Chunks are written as they arrive, so if a read throws midway, everything written so
            // far stays in .part for the next resume.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null) progress.onProgress(done, total);
            }
            out.flush();
        }
    }

    /** Hex SHA-256 of the file's content, or "" when it can't be read. */
    public static String sha256File(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Each byte becomes two lowercase digits, for example 0x0A becomes "0a". Callers compare with
     * equalsIgnoreCase, so uppercase expected hashes also match.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * The result of delete is ignored. Callers learn the outcome from the later length check or
     * rename instead.
     */
    public static void deleteQuietly(File f) {
        if (f != null && f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }
}
