package com.welbelix.sgjourney_mobs.stargate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;

/**
 * Server-side markers for gates that are briefly waiting on an iris closure.
 *
 * A marker lives for a few ticks; while it is set, iris impact handling waits instead of
 * letting entities pass through an open iris.
 */
public final class DialingComputerProtection {
    /**
     * Marked at game time 100, a gate expires at 105. isClosurePending still returns true at 105
     * and returns false from 106.
     */
    private static final int MARKER_LIFETIME_TICKS = 5;
    /**
     * Shared by all server levels and keyed by dimension plus position. Every method only touches
     * it for a ServerLevel.
     */
    private static final Map<GateKey, Long> CLOSURE_PENDING = new HashMap<>();

    private DialingComputerProtection() {
    }

    /**
     * Marks the gate as waiting on an iris closure for the next few ticks.
     */
    public static void markClosurePending(IrisStargateEntity gate) {
        // Gates on a client level are ignored. Marking again pushes the deadline forward.
        if (gate.getLevel() instanceof ServerLevel level) {
            CLOSURE_PENDING.put(GateKey.of(gate), level.getGameTime() + MARKER_LIFETIME_TICKS);
        }
    }

    /**
     * Returns whether this gate still has an unexpired closure marker; expired markers are dropped.
     */
    public static boolean isClosurePending(IrisStargateEntity gate) {
        if (gate.getLevel() instanceof ServerLevel level) {
            GateKey key = GateKey.of(gate);
            // A gate that has no marker gets Long.MIN_VALUE, which is always below the game time,
            // so it reads as expired.
            long expiresAt = CLOSURE_PENDING.getOrDefault(key, Long.MIN_VALUE);
            if (expiresAt < level.getGameTime()) {
                CLOSURE_PENDING.remove(key);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the closure marker for this gate.
     */
    public static void clear(IrisStargateEntity gate) {
        if (gate.getLevel() instanceof ServerLevel) {
            CLOSURE_PENDING.remove(GateKey.of(gate));
        }
    }

    /**
     * Including the dimension keeps gates at the same position in different dimensions apart. The
     * immutable copy stops later mutation of a BlockPos from changing the key.
     */
    private record GateKey(ResourceKey<Level> dimension, BlockPos position) {
        private static GateKey of(IrisStargateEntity gate) {
            return new GateKey(gate.getLevel().dimension(), gate.getBlockPos().immutable());
        }
    }
}
