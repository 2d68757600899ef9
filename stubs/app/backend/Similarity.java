// Stand-in for the root-shell provider behind app.store.Database (a su shell on a rooted device).
// This machine has no root: the shell reports a non-root status, refuses piped work and runs no
// command.
package app.backend;

import app.store.Database;

import java.io.IOException;

public final class Similarity {
    private Similarity() {}

    public static Database getDefault() {
        return new Database() {
            @Override public void execute(Pipeline pipeline) throws IOException {
                throw new IOException("no root shell on this device");
            }
            @Override public int count() { return 0; }
            @Override public void close() {}
        };
    }

    public static Database.Query newQuery(String... commands) {
        return new Database.Query() {
            @Override public Database.Row getResultRow() { return new Database.Row() {}; }
        };
    }
}
