// Stand-in for the root-shell provider behind app.store.Shell (a su shell on a rooted device).
// This machine has no root: the shell reports a non-root status, refuses piped work and runs no
// command.
package app.backend;

import app.store.Shell;

import java.io.IOException;

public final class MainShell {
    private MainShell() {}

    public static Shell get() {
        return new Shell() {
            @Override public void execTask(Task task) throws IOException {
                throw new IOException("no root shell on this device");
            }
            @Override public int getStatus() { return 0; }
            @Override public void close() {}
        };
    }

    public static Shell.Job newJob(String... commands) {
        return new Shell.Job() {
            @Override public Shell.Result exec() { return new Shell.Result() {}; }
        };
    }
}
