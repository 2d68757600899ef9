/*
 * Tests the check chain that starts from SuccessResult. require takes a named predicate and
 * returns the same computer while checks pass. compute returns the value, or after a failed check
 * acts according to the VerificationMode. The logger lambda appends "tag: message" lines to
 * logged, so the test can see what LOG mode writes and that QUIET writes nothing.
 */
package app.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.window.core.SpecificationComputer;
import androidx.window.core.VerificationMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckChainTest {
    private final List<String> logged = new ArrayList<>();
    private final Logger logger = (tag, message) -> logged.add(tag + ": " + message);

    /**
     * On "abc" the "short" check fails; the third predicate throws if it is ever evaluated, so
     * passing tests show that checks after the first failure are not run.
     */
    private SpecificationComputer<Object> chain(VerificationMode mode) {
        return new SuccessResult("abc", "Tag", mode, logger)
                .require("not empty", v -> !((String) v).isEmpty())
                .require("short", v -> ((String) v).length() < 2)
                .require("never asked", v -> { throw new AssertionError(); });
    }

    @Test
    public void passingChainReturnsItsValue() {
        SpecificationComputer<Object> ok = new SuccessResult("abc", "Tag", VerificationMode.STRICT, logger);
        // A passing require returns the very same object, not a copy.
        assertSame(ok, ok.require("not empty", v -> true));
        assertEquals("abc", ok.compute());
    }

    @Test
    public void failedChainActsByItsMode() {
        try {
            chain(VerificationMode.STRICT).compute();
            fail();
        } catch (Throwable e) {
            // STRICT throws FailureException, and its message names the failed check.
            assertTrue(e instanceof FailureException);
            assertTrue(e.getMessage().contains("short"));
        }
        // QUIET returns null and logs nothing, while LOG returns null and logs exactly one line
        // prefixed with the tag and naming the check.
        assertNull(chain(VerificationMode.QUIET).compute());
        assertTrue(logged.isEmpty());
        assertNull(chain(VerificationMode.LOG).compute());
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("Tag: ") && logged.get(0).contains("short"));
    }
}
