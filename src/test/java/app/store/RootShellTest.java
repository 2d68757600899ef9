/*
 * Runs where root is unavailable: Shell must report no root access, and a shell obtained anyway
 * must refuse execTask with an IOException.
 */
package app.store;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class RootShellTest {
    @Test public void deviceWithoutRootReportsNoRootAndRefusesWork() throws Exception {
        assertFalse(Shell.rootAccess());
        try (Shell shell = Shell.getShell()) {
            assertFalse(shell.isRoot());
            try { shell.execTask((in, out, err) -> {}); fail(); } catch (IOException expected) {}
        }
    }
}
