package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.items.RfIrisItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

/**
 * Resolves entity impacts against a gate's iris.
 *
 * Mechanical irises lose one durability per impact point and block the entity unless they
 * break. RF irises instead have to drain enough energy from the gate within a limited
 * window, otherwise the iris is forced open.
 */
public final class IrisDefenseManager {

    /** RF charge window for an iris when an entity collides with it. */
    public static final int RF_IMPACT_TIMEOUT_TICKS = 100;

    /**
     * All three maps are keyed by dimension plus position. Any method that touches them throws
     * IllegalStateException on a client level.
     */
    private static final Map<GateKey, PendingImpact> PENDING_IMPACTS = new HashMap<>();
    private static final Map<GateKey, Boolean> FORCED_OPEN = new HashMap<>();
    private static final Map<GateKey, Boolean> POWER_FAILURE = new HashMap<>();

    private IrisDefenseManager() {}

    /** Result of processing one iris-impact cycle. */
    public enum ImpactResult {
        WAITING,   // impact not resolved yet
        BLOCKED,   // iris stopped the entity
        PASSED     // entity gets through
    }

    /**
     * Processes one impact tick of an entity against the gate's iris.
     *
     * @param gate         the iris stargate entity receiving impacts
     * @param incomingType entity type of the mob trying to pass through
     * @param impactId     id of the current impact; a new id starts a new RF charge window
     * @return the resolved impact state for this tick
     */
    public static ImpactResult processIncomingEntity(IrisStargateEntity gate,
                                                     EntityType<?> incomingType,
                                                     String impactId) {
        // Steps run in this order: no iris passes, an open iris waits only while a closure marker
        // is pending, and otherwise the iris item picks the path.
        IrisInfo irisInfo = gate.irisInfo();
        if (!irisInfo.hasIris()) {
            clearPendingImpact(gate);
            return ImpactResult.PASSED;
        }
        if (irisInfo.getIrisProgress() <= 0) {
            // The iris is open, but a closure is pending; hold the impact until it resolves.
            if (DialingComputerProtection.isClosurePending(gate)) {
                return ImpactResult.WAITING;
            }
            // Discards any half-collected RF charge, so a later closure starts a fresh window.
            clearPendingImpact(gate);
            return ImpactResult.PASSED;
        }

        ItemStack installedIris = irisInfo.getIris();
        int impactDamage = getImpactDamage(incomingType);

        // Every iris item other than RF_IRIS takes the durability path.
        if (!installedIris.is(ModItems.RF_IRIS.get())) {
            return processMechanicalImpact(irisInfo, impactDamage);
        }

        return processRfImpact(gate, irisInfo, incomingType, impactId, impactDamage);
    }

    /**
     * Applies impactDamage points one at a time and passes as soon as the iris is gone, open, or
     * has just lost its last point. Durability 3 against damage 5 passes on the third point;
     * against damage 2 it blocks and 1 remains.
     */
    private static ImpactResult processMechanicalImpact(IrisInfo irisInfo, int impactDamage) {
        // The thud plays once per impact, even when the entity then passes.
        irisInfo.playIrisThudSound();
        for (int damagePoint = 0; damagePoint < impactDamage; damagePoint++) {
            if (!irisInfo.hasIris() || irisInfo.getIrisProgress() <= 0) {
                return ImpactResult.PASSED;
            }

            int durabilityBefore = irisInfo.getIrisDurability();
            irisInfo.decreaseIrisDurability();
            if (durabilityBefore <= 1 || !irisInfo.hasIris() || irisInfo.getIrisDurability() <= 0) {
                return ImpactResult.PASSED;
            }
        }

        return ImpactResult.BLOCKED;
    }

    private static ImpactResult processRfImpact(IrisStargateEntity gate,
                                                IrisInfo irisInfo,
                                                EntityType<?> incomingType,
                                                String impactId,
                                                int impactDamage) {
        GateKey key = GateKey.of(gate);
        // Each damage point costs 20,000 energy, so damage 8 needs 160,000 and damage 30 needs
        // 600,000.
        long requiredEnergy = impactDamage * RfIrisItem.ENERGY_PER_DURABILITY;
        PendingImpact pending = PENDING_IMPACTS.get(key);

        // A new impact id discards the charge collected for the previous impact and restarts the
        // 100-tick window.
        if (pending == null || !pending.impactId().equals(impactId)) {
            pending = new PendingImpact(impactId, incomingType, requiredEnergy, 0L, RF_IMPACT_TIMEOUT_TICKS);
            PENDING_IMPACTS.put(key, pending);
        }

        // A requirement that is already met blocks without draining anything.
        long remaining = pending.requiredEnergy() - pending.collectedEnergy();
        if (remaining <= 0) {
            irisInfo.playIrisThudSound();
            PENDING_IMPACTS.remove(key);
            return ImpactResult.BLOCKED;
        }

        long available = gate.getEnergyStorage().getTrueEnergyStored();
        if (available > 0) {
            // Never asks for more than is still needed. Only the amount actually drained is
            // counted, and it may be less than requested.
            long requested = Math.min(remaining, available);
            long drained = gate.getEnergyStorage().depleteEnergy(requested, false);
            pending = pending.withCollectedEnergy(pending.collectedEnergy() + drained);
        }

        // The window counts down once per call whether or not energy arrived. 100 calls on the
        // same id without enough energy force the iris open.
        pending = pending.withTicksRemaining(pending.ticksRemaining() - 1);
        // Checked before the timeout, so meeting the requirement on the last tick still blocks.
        if (pending.collectedEnergy() >= pending.requiredEnergy()) {
            irisInfo.playIrisThudSound(); // enough energy collected, iris holds
            PENDING_IMPACTS.remove(key);
            return ImpactResult.BLOCKED;
        }

        if (pending.ticksRemaining() <= 0) {
            // Window expired before enough energy was collected: iris is forced open
            PENDING_IMPACTS.remove(key);
            // Sets both the forced-open and power-failure flags; callers clear each one
            // separately.
            forceOpen(gate);
            return ImpactResult.PASSED;
        }

        // Records are immutable, so the updated state must be put back for the next tick.
        PENDING_IMPACTS.put(key, pending);
        return ImpactResult.WAITING;
    }

    public static boolean hasPendingImpact(IrisStargateEntity gate) {
        return PENDING_IMPACTS.containsKey(GateKey.of(gate));
    }

    public static void clearPendingImpact(IrisStargateEntity gate) {
        PENDING_IMPACTS.remove(GateKey.of(gate));
    }

    /** Marks this gate as forced open due to power failure. */
    public static void forceOpen(IrisStargateEntity gate) {
        FORCED_OPEN.put(GateKey.of(gate), true);
        POWER_FAILURE.put(GateKey.of(gate), true);
    }

    public static boolean shouldForceOpen(IrisStargateEntity gate) {
        return FORCED_OPEN.getOrDefault(GateKey.of(gate), false);
    }

    public static void clearForcedOpen(IrisStargateEntity gate) {
        FORCED_OPEN.remove(GateKey.of(gate));
    }

    public static boolean hasPowerFailure(IrisStargateEntity gate) {
        return POWER_FAILURE.getOrDefault(GateKey.of(gate), false);
    }

    public static void clearPowerFailure(IrisStargateEntity gate) {
        POWER_FAILURE.remove(GateKey.of(gate));
    }

    /** Returns how many iris durability points this mob deals per impact. */
    public static int getImpactDamage(EntityType<?> entityType) {
        if (entityType == ModEntities.KULL_WARRIOR.get())   return 8;
        if (entityType == ModEntities.WRAITH.get())          return 5;
        if (entityType == ModEntities.DOG_GUARD.get())       return 3;
        if (entityType == ModEntities.BIRD_GUARD.get())      return 2;
        if (entityType == ModEntities.SERPENT_GUARD.get())    return 2;
        if (entityType == ModEntities.ELITE_SERPENT_GUARD.get()) return 2;
        if (entityType == ModEntities.FIRST_PRIME.get())      return 8;
        if (entityType == ModEntities.SYSTEM_LORD.get())      return 30;
        if (entityType == ModEntities.SYSTEM_LORD_RA.get())   return 30;
        return 1; // anything not listed above
    }

    private record GateKey(ResourceKey<Level> dimension, BlockPos position) {
        private static GateKey of(IrisStargateEntity gate) {
            Level level = gate.getLevel();
            if (level instanceof ServerLevel serverLevel) {
                return new GateKey(serverLevel.dimension(), gate.getBlockPos().immutable());
            }
            throw new IllegalStateException("RF iris state can only be accessed on the server.");
        }
    }

    private record PendingImpact(String impactId,
                                 EntityType<?> incomingType,
                                 long requiredEnergy,
                                 long collectedEnergy,
                                 int ticksRemaining) {
        /**
         * A null id would break the impact id comparison in processRfImpact.
         */
        private PendingImpact {
            Objects.requireNonNull(impactId);
            Objects.requireNonNull(incomingType);
        }

        private PendingImpact withCollectedEnergy(long newCollectedEnergy) {
            return new PendingImpact(impactId, incomingType, requiredEnergy, newCollectedEnergy, ticksRemaining);
        }

        private PendingImpact withTicksRemaining(int newTicksRemaining) {
            return new PendingImpact(impactId, incomingType, requiredEnergy, collectedEnergy, newTicksRemaining);
        }
    }
}
