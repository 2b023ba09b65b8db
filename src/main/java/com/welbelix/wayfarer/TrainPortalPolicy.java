/*
 * Returns false when neither gate end is a portal; otherwise denies unless both ends are portals,
 * usable, on the same network, connected and in different dimensions.
 */
package com.welbelix.wayfarer;

final class TrainPortalPolicy {
    static boolean deny(boolean sourcePortal, boolean peerPortal, boolean usable, boolean sameNetwork,
            boolean connectedPeer, boolean differentDimension) {
        if (!sourcePortal && !peerPortal) return false;
        return !sourcePortal || !peerPortal || !usable || !sameNetwork || !connectedPeer
                || !differentDimension;
    }

    private TrainPortalPolicy() {
    }
}
