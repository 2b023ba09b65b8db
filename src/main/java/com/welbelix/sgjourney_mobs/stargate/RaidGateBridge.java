/*
 * Manages a virtual raid origin gate inside SGJourney's block-entity list. create registers a
 * RaidSourceGate under a fresh 9-chevron address, and open dials the target from it. connection
 * and ownsConnection confirm that a live connection still belongs to the source. close ends its
 * connections and resets it, release also removes it from the network and the list, and
 * clearOrphans releases every raid source left in the list.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.compat.JourneyGateEntityLookup;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

final class RaidGateBridge {
    private RaidGateBridge() {}

    static RaidSourceGate create(MinecraftServer server, Stargate target, int duration) {
        BlockEntityList list = BlockEntityList.get(server);
        // A random 9-chevron address serves as the new gate's key in the list.
        Address.Immutable id = list.generate9ChevronAddress(server.overworld().getRandom());
        CompoundTag data = new CompoundTag();
        // The type id selects the raid_origin StargateType, whose factory builds a RaidSourceGate;
        // the stored duration is at least 20 ticks.
        data.putString("stargate_type", RaidGateRegistration.ID.toString());
        data.putInt("RaidDuration", Math.max(20, duration));
        CompoundTag gates = new CompoundTag();
        gates.put(id.toString(), data);
        CompoundTag addition = new CompoundTag();
        addition.put("stargates", gates);

        // Register the gate through the list's own deserialization so the
        // stored stargate type creates the raid source.
        list.deserialize(addition);
        // Any other result of deserialization means registration failed, and the exception reports
        // it instead of returning a wrong gate.
        if (list.getStargate(id) instanceof RaidSourceGate source) {
            list.setDirty();
            source.prepare(target.get9ChevronAddress(), duration);
            return source;
        }
        throw new IllegalStateException("SGJourney could not register the SGMobs raid origin");
    }

    /** Connects the raid source to the given target as a 9-chevron dial. */
    static StargateInfo.FeedbackMessage open(RaidSourceGate source, Stargate target) {
        return target.tryConnect(source, Address.Type.ADDRESS_9_CHEVRON, true, Dialing.Action.EXECUTE);
    }

    static StargateConnection connection(RaidSourceGate source) {
        // Returns null when the source has no connection id, the network no longer knows it, or
        // the connection found is dialed by a different gate.
        if (source.connectionId() == null) return null;
        StargateConnection connection = StargateNetwork.get(source.getServer()).getConnection(source.connectionId());
        return connection != null && connection.getDialingStargate() == source ? connection : null;
    }

    /**
     * True only when the target is among the dialed gates, is a loaded block-entity stargate, and
     * its block entity reports the source's connection id.
     */
    static boolean ownsConnection(RaidSourceGate source, Stargate target) {
        StargateConnection connection = connection(source);
        if (connection == null || !connection.getDialedStargates().contains(target) ||
                !(target instanceof BlockEntityStargate<?> physical) || !target.isLoaded()) return false;
        AbstractStargateEntity<?> entity = JourneyGateEntityLookup.get(physical, source.getServer());
        return entity != null && source.connectionId().equals(entity.getConnectionID());
    }

    static void markDirty(MinecraftServer server) { BlockEntityList.get(server).setDirty(); }

    static void close(RaidSourceGate source, StargateInfo.FeedbackMessage feedback) {
        // Scans a copy of every connection, because terminating or removing one changes the map,
        // and stale connections of this source are caught too.
        for (StargateConnection connection : java.util.List.copyOf(StargateNetwork.get(source.getServer()).getConnections().values())) {
            if (connection.getDialingStargate() != source) continue;
            // If a dialed receiver already belongs to a different connection,
            // only remove this stale connection instead of terminating it.
            boolean receiverReused = connection.getDialedStargates().stream().anyMatch(gate -> {
                if (!(gate instanceof BlockEntityStargate<?> physical) || !gate.isLoaded()) return false;
                AbstractStargateEntity<?> entity = JourneyGateEntityLookup.get(physical, source.getServer());
                return entity != null && !connection.getID().equals(entity.getConnectionID());
            });
            if (receiverReused) StargateNetwork.get(source.getServer()).removeConnection(connection.getID());
            else connection.terminate(source.getServer(), feedback);
        }
        // The source is reset only after all its connections have been handled.
        source.resetStargate(feedback);
    }

    static void release(RaidSourceGate source) {
        MinecraftServer server = source.getServer();
        // Closes first, so connections end before the gate leaves the network and the list.
        close(source, StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE.withInfo());
        StargateNetwork.get(server).removeStargate(source);
        BlockEntityList list = BlockEntityList.get(server);
        // Removes the list entry only if the address still maps to this source, so a different
        // gate under that address is left alone.
        if (list.getStargate(source.get9ChevronAddress()) == source) list.removeStargate(source.get9ChevronAddress());
    }

    /**
     * Iterates a copy because release removes entries; every RaidSourceGate still in the list is
     * released, whichever raid created it.
     */
    static void clearOrphans(MinecraftServer server) {
        for (Stargate gate : java.util.List.copyOf(BlockEntityList.get(server).getStargates().values()))
            if (gate instanceof RaidSourceGate source) release(source);
    }
}
