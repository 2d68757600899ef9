package app.store;

import app.backend.MainShell;
import app.backend.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Shell implements Closeable {
    public static Executor executor = Executors.newCachedThreadPool();
    public static boolean loggingEnabled = false;
    public static boolean tracingEnabled = false;

    public static Job cmd(String... commands) {
        return MainShell.newJob(commands);
    }

    public static Shell getShell() {
        return MainShell.get();
    }

    public static Boolean isAppGrantedRoot() {
        return Utils.isAppGrantedRoot();
    }

    public static boolean rootAccess() {
        // A null grant counts as no root; only an explicit TRUE grants it.
        return Objects.equals(isAppGrantedRoot(), Boolean.TRUE);
    }

    public abstract void execTask(Task task) throws IOException;

    public abstract int getStatus();

    public boolean isRoot() {
        // A negative status from an implementation also reads as not root.
        return getStatus() >= 1;
    }

    public abstract static class Job {
        public abstract Result exec();
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    public interface Task {
        /**
         * The task writes input to stdin and reads stdout and stderr.
         */
        void run(OutputStream stdin, InputStream stdout, InputStream stderr) throws IOException;

        /**
         * No-op by default; override only when the task has work left after running.
         */
        default void finish() {
        }
    }

    public abstract static class Batch {}

    public abstract static class Result {}

    public abstract static class Handle {}
}
