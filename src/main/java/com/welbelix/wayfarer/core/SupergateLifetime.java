package com.welbelix.wayfarer.core;

/** Supergate energy expiry; ordinary gate connections never expire here. */
public final class SupergateLifetime {
    public static final int OPEN_TICKS = 12_000;

    private SupergateLifetime() {}

    public static boolean expired(boolean supergate, long openTicks) {
        // Expires at exactly 12000 ticks. Non-Supergate connections never expire.
        return supergate && openTicks >= OPEN_TICKS;
    }
}
