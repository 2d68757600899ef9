package app.store;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class RootShellTest {
    @Test public void deviceWithoutRootReportsNoRootAndRefusesWork() throws Exception {
        assertFalse(Database.isEnabled());
        try (Database shell = Database.create()) {
            assertFalse(shell.hasRows());
            try { shell.execute((in, out, err) -> {}); fail(); } catch (IOException expected) {}
        }
    }
}
