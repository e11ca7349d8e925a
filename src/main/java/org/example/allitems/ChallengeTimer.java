/*
 * Tracks two stopwatch durations, a total and a per-item one, each kept as folded-in milliseconds
 * plus a start mark that is -1 while no span is open. The timer holds no game state, so callers
 * pass challengeRunning and hasTarget on every call. resume opens marks only when the timer is
 * enabled, unpaused and the challenge is running. pause adds any open span to the stored sums. The
 * readers add the live span on top of the stored value without changing it.
 */
package org.example.allitems;

final class ChallengeTimer {

    /**
     * Starts disabled and paused; enable and setDefaults are the only paths that set enabled to
     * true.
     */
    private boolean enabled = false;
    private boolean paused = true;

    private long totalElapsedMs = 0L;
    private long itemElapsedMs = 0L;

    /**
     * A value of -1 means no span is open; any value of 0 or more is the System.currentTimeMillis
     * reading taken when the span began.
     */
    private long totalRunningSince = -1L;
    private long itemRunningSince = -1L;

    void enable(boolean challengeRunning, boolean hasTarget) {
        // A repeated enable does nothing, so an open span keeps its original start instead of
        // restarting.
        if (enabled) return;
        enabled = true;
        paused = false;
        resume(challengeRunning, hasTarget);
    }

    void disable() {
        pause();
        enabled = false;
        paused = true;
    }

    void resume(boolean challengeRunning, boolean hasTarget) {
        // When any condition fails, both marks are cleared without adding their spans to the
        // stored sums.
        if (!enabled || paused || !challengeRunning) {
            totalRunningSince = -1L;
            itemRunningSince = -1L;
            return;
        }
        final long now = now();
        // Only missing marks are set, so calling resume while already running keeps the earlier
        // start; the item mark also needs a target, the total mark does not.
        if (totalRunningSince < 0L) totalRunningSince = now;
        if (hasTarget && itemRunningSince < 0L) itemRunningSince = now;
    }

    void pause() {
        final long now = now();
        if (totalRunningSince >= 0L) {
            // A span is counted only while enabled, otherwise it is dropped; disable calls pause
            // before clearing enabled, so its span still counts. Example: a mark at 1000 and now
            // at 4000 adds 3000.
            if (enabled) totalElapsedMs += (now - totalRunningSince);
            totalRunningSince = -1L;
        }
        if (itemRunningSince >= 0L) {
            if (enabled) itemElapsedMs += (now - itemRunningSince);
            itemRunningSince = -1L;
        }
        paused = true;
    }

    /**
     * Clears paused even when disabled; resume then leaves both marks cleared.
     */
    void unpause(boolean challengeRunning, boolean hasTarget) {
        paused = false;
        resume(challengeRunning, hasTarget);
    }

    void resetAll(boolean challengeRunning, boolean hasTarget) {
        totalElapsedMs = 0L;
        itemElapsedMs = 0L;
        totalRunningSince = -1L;
        itemRunningSince = -1L;
        // Zeroed sums restart only if the timer is enabled and unpaused, and resume still requires
        // challengeRunning.
        if (enabled && !paused) {
            resume(challengeRunning, hasTarget);
        }
    }

    void resetItem(boolean challengeRunning, boolean hasTarget) {
        itemElapsedMs = 0L;
        // A fresh item span opens at the current time only when all four conditions hold.
        itemRunningSince = (enabled && !paused && challengeRunning && hasTarget) ? now() : -1L;
    }

    /**
     * Negative stored values clamp to 0, a disabled timer is always restored as paused, and marks
     * start cleared so no span from before the load is counted.
     */
    void setFromPersistence(long total, long item, boolean enabled, boolean paused, boolean challengeRunning, boolean hasTarget) {
        this.totalElapsedMs = Math.max(0L, total);
        this.itemElapsedMs = Math.max(0L, item);
        this.enabled = enabled;
        this.paused = paused || !enabled;
        this.totalRunningSince = -1L;
        this.itemRunningSince = -1L;
        if (enabled && !this.paused) {
            resume(challengeRunning, hasTarget);
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isPaused() {
        return paused;
    }

    /**
     * Example: stored 5000 with a span opened 2000 ms ago returns 7000; when paused or not
     * running, only the stored 5000.
     */
    long totalElapsed(boolean challengeRunning) {
        long base = totalElapsedMs;
        if (enabled && !paused && challengeRunning && totalRunningSince >= 0L) {
            base += now() - totalRunningSince;
        }
        return base;
    }

    long itemElapsed(boolean challengeRunning, boolean hasTarget) {
        // With no target this returns 0 even if itemElapsedMs is nonzero.
        if (!hasTarget) return 0L;
        long base = itemElapsedMs;
        if (enabled && !paused && challengeRunning && itemRunningSince >= 0L) {
            base += now() - itemRunningSince;
        }
        return base;
    }

    /**
     * Returns only the folded-in sum, without any open span.
     */
    long storedTotal() {
        return totalElapsedMs;
    }

    long storedItem() {
        return itemElapsedMs;
    }

    boolean storedPaused() {
        return paused;
    }

    /**
     * paused is set to the opposite of defaultEnabled, then resetAll zeroes both sums and may open
     * new spans.
     */
    void setDefaults(boolean defaultEnabled, boolean challengeRunning, boolean hasTarget) {
        this.enabled = defaultEnabled;
        this.paused = !defaultEnabled;
        resetAll(challengeRunning, hasTarget);
    }

    /**
     * Uses the wall clock, so a change to the system clock shifts any open span by the same
     * amount.
     */
    private long now() {
        return System.currentTimeMillis();
    }
}
