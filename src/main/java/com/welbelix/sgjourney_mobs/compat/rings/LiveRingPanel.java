/*
 * Declares a single no-argument method, sgmobs$refreshNearby, for implementing classes to supply.
 */
package com.welbelix.sgjourney_mobs.compat.rings;

public interface LiveRingPanel {
    void sgmobs$refreshNearby();
}
