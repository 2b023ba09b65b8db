/*
 * Describes one gate's side of a connection: the session, the peer gate's id, position and
 * dimension, and whether this side is incoming. matches checks that two sides mirror each other,
 * and matchesAcross adds a dimension check, using the own dimension wherever a side stores an
 * empty peer dimension, as the four-argument constructor does.
 */
package com.welbelix.wayfarer.core;

import java.util.UUID;

public record GateConnection(UUID session, UUID peerId, long peerPosition, boolean incoming, String peerDimension) {
    public GateConnection(UUID session, UUID peerId, long peerPosition, boolean incoming) {
        this(session, peerId, peerPosition, incoming, "");
    }

    public boolean matchesAcross(UUID ownId, long ownPos, String ownDim, UUID otherId, long otherPos, String otherDim, GateConnection other) {
        if (other == null) return false;
        String wantedPeerDim = peerDimension.isEmpty() ? ownDim : peerDimension;
        String otherPeerDim = other.peerDimension.isEmpty() ? otherDim : other.peerDimension;
        return wantedPeerDim.equals(otherDim) && otherPeerDim.equals(ownDim) && matches(ownId, ownPos, otherId, otherPos, other);
    }

    /** True when both sides describe the same session from opposite ends. */
    public boolean matches(UUID ownId, long ownPos, UUID otherId, long otherPos, GateConnection other) {
        return other != null && peerId.equals(otherId) && peerPosition == otherPos
                && session.equals(other.session) && ownId.equals(other.peerId)
                && ownPos == other.peerPosition && incoming != other.incoming;
    }
}
