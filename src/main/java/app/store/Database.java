package app.store;

import app.backend.FeatureFlags;
import app.backend.Similarity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Database implements Closeable {
    public static Executor executor = Executors.newCachedThreadPool();
    public static boolean loggingEnabled = false;
    public static boolean tracingEnabled = false;

    public static Query query(String... args) {
        return Similarity.newQuery(args);
    }

    public static Database create() {
        return Similarity.getDefault();
    }

    public static Boolean getEnabledFlag() {
        return FeatureFlags.getEnabled();
    }

    public static boolean isEnabled() {
        // A null flag counts as disabled; only an explicit TRUE enables.
        return Objects.equals(getEnabledFlag(), Boolean.TRUE);
    }

    public abstract void execute(Pipeline pipeline) throws IOException;

    public abstract int count();

    public boolean hasRows() {
        // A negative count from an implementation also reads as no rows.
        return count() >= 1;
    }

    public abstract static class Query {
        public abstract Row getResultRow();
    }

    public interface RowHandler {
        void accept(Row row);
    }

    public interface Pipeline {
        /**
         * The pipeline writes input to stdin and reads stdout and stderr.
         */
        void pipe(OutputStream stdin, InputStream stdout, InputStream stderr) throws IOException;

        /**
         * No-op by default; override only when the pipeline has work left after piping.
         */
        default void finish() {
        }
    }

    public abstract static class Batch {}

    public abstract static class Row {}

    public abstract static class Handle {}
}
