package app.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules the memory jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemoryRulesTest {
    private static final long DAY = 86_400_000L;

    @Test
    public void confidenceMath() {
        assertEquals(0.75 * (1 - Math.exp(-1)), ConfidenceMath.confidence(3, 1), 1e-9);
        assertEquals(0.95, ConfidenceMath.confidence(30, 0), 1e-9);
        assertEquals(0.0, ConfidenceMath.confidence(0, 0), 0);
        assertEquals(0.0, ConfidenceMath.confidence(-1, 0), 0);
        // logScale inverts the saturation factor below the cap.
        assertEquals(4.0, ConfidenceMath.logScale(ConfidenceMath.confidence(4, 0)), 1e-9);
        assertEquals(0.0, ConfidenceMath.logScale(1.0), 0);
        assertEquals(0.0, ConfidenceMath.logScale(0), 0);
    }

    @Test
    public void budget() {
        Budget b = new Budget(2, 0);
        assertTrue(b.tryAcquire());
        assertTrue(b.tryAcquire());
        assertFalse(b.tryAcquire());
        assertTrue(b.acquire());
        assertEquals(3, b.used);
        assertEquals(1, b.overflowCount);
        Budget late = new Budget(5, System.currentTimeMillis() - 1);
        assertFalse(late.tryAcquire());
        assertFalse(late.acquire());
        assertTrue(late.isExpired());
        assertEquals("Budget{0/∞}", new Budget(Integer.MAX_VALUE, 0).toString());
    }

    @Test
    public void russianDates() {
        long dec1 = RussianDateParser.dateToUtcMillis(2025, 11, 1);
        assertEquals(RussianDateParser.dateToUtcMillis(2025, 10, 28), RussianDateParser.parseDate("суд 28 ноября", dec1));
        // A day-month still ahead of "now" is read as last year's.
        assertEquals(RussianDateParser.dateToUtcMillis(2024, 11, 20), RussianDateParser.parseDate("к 20 декабря", dec1));
        assertEquals(RussianDateParser.dateToUtcMillis(2021, 4, 3), RussianDateParser.parseDate("3 мая 2021", dec1));
        assertEquals(RussianDateParser.dateToUtcMillis(2025, 2, 1), RussianDateParser.parseDate("1 марта", dec1));
        assertEquals(RussianDateParser.dateToUtcMillis(2023, 11, 1), RussianDateParser.parseDate("до 01.12.2023 и 5 мая", dec1));
        assertNull(RussianDateParser.parseDate("31.02.2023", dec1));
        assertNull(RussianDateParser.parseDate("завтра", dec1));
        assertEquals(dec1 - 3 * DAY, (long) RussianDateParser.parseDate("28 ноября 2025", dec1));
    }

    @Test
    public void intentWeight() {
        assertEquals(3.0, IntentDetector.intentWeight("Я давно не хочу спешить", "value"), 0);
        assertEquals(1.5, IntentDetector.intentWeight("мне важно успеть", "episode"), 0);
        assertEquals(1.5, IntentDetector.intentWeight("Меня всё чаще раздражает шум", "pattern"), 0);
        assertEquals(1.0, IntentDetector.intentWeight("заря хочу", "value"), 0);
        assertEquals(1.0, IntentDetector.intentWeight(null, "value"), 0);
    }
}
