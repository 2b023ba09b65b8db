package com.welbelix.sgjourney_mobs.compat;

import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;

public final class JourneyGateEntityLookup {

    private JourneyGateEntityLookup() {}

    /** Returns the API stargate backing the given block entity. */
    public static Stargate endpoint(AbstractStargateEntity<?> gate) {
        // Plain pass-through to the block entity's own API stargate.
        return gate.getStargate();
    }

    /** Returns the gate's block entity, or null when it is not an SGJourney stargate entity. */
    public static AbstractStargateEntity<?> get(BlockEntityStargate<?> gate, MinecraftServer server) {
        // Returns null when the backing block entity is another type or missing, since instanceof
        // is false for null.
        return gate.getStargateBlockEntity() instanceof AbstractStargateEntity<?> nativeGate
                ? nativeGate : null;
    }
}
