/*
 * Holds the latest objectives packet as static client state; until the first accept call, readers
 * get the hidden packet.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;

public final class DungeonObjectiveClientState {
    private static ClientboundDungeonObjectivesPacket current = ClientboundDungeonObjectivesPacket.hidden();

    private DungeonObjectiveClientState() {
    }

    public static void accept(ClientboundDungeonObjectivesPacket packet) {
        current = packet;
    }

    public static ClientboundDungeonObjectivesPacket current() {
        return current;
    }
}
