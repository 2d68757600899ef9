/*
 * Counts attempts against a limit and an optional wall-clock deadline, where a deadline of zero or
 * below means none. tryAcquire counts an attempt only while both the limit and the deadline allow
 * it. acquire counts it even past the limit, tallying the excess in overflowCount, and refuses
 * only once the deadline has passed. toString shows Integer.MAX_VALUE as ∞.
 */
package app.memory;

import diagnostics.ErrorLog;

public final class Budget {
    public final int limit;
    public final long deadlineMillis;
    public int used;
    public int overflowCount;

    public Budget(int limit, long deadlineMillis) {
        if (limit < 0) ErrorLog.fail("отрицательный бюджет");
        this.limit = limit;
        this.deadlineMillis = deadlineMillis;
    }

    public boolean hasRemaining() {
        if (used >= limit) return false;
        // With deadlineMillis of 0 or below only the limit matters.
        return deadlineMillis <= 0 || System.currentTimeMillis() < deadlineMillis;
    }

    public boolean isExpired() {
        return deadlineMillis > 0 && System.currentTimeMillis() >= deadlineMillis;
    }

    public boolean tryAcquire() {
        if (!hasRemaining()) return false;
        used++;
        return true;
    }

    /** Списывает попытку в любом случае (если успел до дедлайна).
     *  Попытки сверх лимита считаются в overflowCount. */
    public boolean acquire() {
        // The limit is not checked, e.g. with limit 2 a third call makes used 3 and overflowCount
        // 1 and still returns true.
        if (deadlineMillis > 0 && System.currentTimeMillis() >= deadlineMillis) return false;
        used++;
        if (used > limit) overflowCount++;
        return true;
    }

    @Override public String toString() {
        return "Budget{" + used + "/" + (limit == Integer.MAX_VALUE ? "∞" : limit)
                + (overflowCount > 0 ? ", сверх счётчика на доработку " + overflowCount : "")
                + (isExpired() ? ", время вышло" : "") + "}";
    }
}
