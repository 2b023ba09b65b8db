package com.welbelix.sgjourney_mobs.timeloop;

/**
 * Retired bootstrap, kept empty.
 */
@Deprecated
public final class P4X639NetworkBootstrap {
    /**
     * No members; the private constructor prevents outside instantiation.
     */
    private P4X639NetworkBootstrap() {}
}
