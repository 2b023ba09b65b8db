/*
 * Moves a gate through LOADING, ACTIVE, CLOSING and RELEASED, with deadlines in the caller's time
 * units: a load times out 200 units after construction, and a close from any phase but loading
 * waits 58.
 */
package com.welbelix.wayfarer.core;

/** Tracks the load and close lifecycle of a gate. */
public final class GateLease {
    public enum Phase { LOADING, ACTIVE, CLOSING, RELEASED }
    public static final long LOAD_TIMEOUT = 200, CLOSE_GRACE = 58;

    private Phase phase = Phase.LOADING;
    private final long loadDeadline;
    private long closeDeadline = Long.MAX_VALUE;

    public GateLease(long now) { loadDeadline = now + LOAD_TIMEOUT; }
    public Phase phase() { return phase; }
    public boolean timedOut(long now) { return phase == Phase.LOADING && now >= loadDeadline; }

    public void activate() {
        // Activation is allowed only once, straight from loading.
        if (phase != Phase.LOADING) throw new IllegalStateException("Not loading");
        phase = Phase.ACTIVE;
    }

    /** Closing while loading is ready at once; otherwise after the grace period. */
    public void close(long now) {
        if (phase == Phase.RELEASED) return;
        if (phase == Phase.LOADING) {
            closeDeadline = now;
            phase = Phase.CLOSING;
        } else {
            phase = Phase.CLOSING;
            // Taking the minimum means a repeated close never postpones an earlier deadline.
            closeDeadline = Math.min(closeDeadline, now + CLOSE_GRACE);
        }
    }

    public boolean readyToRelease(long now) { return phase == Phase.CLOSING && now >= closeDeadline; }
    public void released() { phase = Phase.RELEASED; }
}
