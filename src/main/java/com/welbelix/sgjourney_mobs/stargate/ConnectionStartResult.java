package com.welbelix.sgjourney_mobs.stargate;

/**
 * Result of an attempt to start a connection.
 */
public enum ConnectionStartResult {
    /**
     * One of three outcomes returned when a connection start is attempted.
     */
    STARTED,
    RETRY_LATER,
    CANCEL
}
