/*
 * Keeps weak per-level registries of tauri crystal interface devices and caches, for each device,
 * the closest eligible supergate. track and forget maintain DEVICES keyed by block position, and
 * interfaces prunes dead or unloaded entries while listing the rest. nearby reuses the cached gate
 * while it stays eligible and otherwise rescans loaded gates, at most once per 20 ticks. Distances
 * come from SupergateDhdSpace's ring-aware positions and are checked against SupergateDhdRange;
 * wirelessDistance and playerNear answer range questions with the same world positions.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.compat.rings.RingDiscovery;
import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.wayfarer.core.SupergateDhdRange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Builds one weak control link between a tauri device and a supergate. */
public final class SupergateControlLinks {
    private SupergateControlLinks() {}

    private static final Map<ServerLevel, Map<BlockPos, WeakReference<TauriCrystalInterfaceEntity>>> DEVICES =
            new WeakHashMap<>();
    /**
     * Weak keys let a device's link disappear once the device is no longer referenced.
     */
    private static final Map<TauriCrystalInterfaceEntity, Link> LINKS = new WeakHashMap<>();

    /**
     * gate is a weak reference that is cleared when the cached gate stops being eligible;
     * nextSearch is the game time before which rescans are throttled.
     */
    private static final class Link {
        WeakReference<GateBlockEntity> gate = new WeakReference<>(null);
        long nextSearch;
    }

    public static void track(TauriCrystalInterfaceEntity device) {
        if (device.getLevel() instanceof ServerLevel level) {
            // A device tracked later at the same position replaces the earlier entry.
            DEVICES.computeIfAbsent(level, k -> new HashMap<>())
                    .put(device.getBlockPos().immutable(), new WeakReference<>(device));
        }
    }

    public static void forget(TauriCrystalInterfaceEntity device) {
        if (device.getLevel() instanceof ServerLevel level) {
            Map<BlockPos, WeakReference<TauriCrystalInterfaceEntity>> entries = DEVICES.get(level);
            if (entries != null) {
                WeakReference<TauriCrystalInterfaceEntity> old = entries.get(device.getBlockPos());
                // Removes the entry only if it still refers to this device, so forgetting a
                // replaced device keeps its successor.
                if (old != null && old.get() == device) entries.remove(device.getBlockPos());
            }
        }
        LINKS.remove(device);
    }

    public static List<TauriCrystalInterfaceEntity> interfaces(ServerLevel level) {
        Map<BlockPos, WeakReference<TauriCrystalInterfaceEntity>> entries = DEVICES.get(level);
        if (entries == null) return List.of();
        ArrayList<TauriCrystalInterfaceEntity> result = new ArrayList<>();
        // One pass both drops removed, moved, collected or unloaded devices and collects the live
        // ones.
        entries.entrySet().removeIf(entry -> {
            TauriCrystalInterfaceEntity device = entry.getValue().get();
            if (device == null || device.isRemoved() || device.getLevel() != level || !level.hasChunkAt(entry.getKey())) {
                return true;
            }
            result.add(device);
            return false;
        });
        return result;
    }

    public static GateBlockEntity nearby(TauriCrystalInterfaceEntity device) {
        if (!(device.getLevel() instanceof ServerLevel level)) return null;
        Link link = LINKS.computeIfAbsent(device, k -> new Link());
        GateBlockEntity current = link.gate.get();
        if (eligible(level, device.getBlockPos(), current)) return current;
        link.gate.clear();
        long now = level.getGameTime();
        // The second condition lets a nextSearch more than 20 ticks ahead, such as after game time
        // went backwards, stop blocking the search.
        if (now < link.nextSearch && link.nextSearch - now <= 20L) return null;
        // Search for a new gate at most once every 20 ticks.
        link.nextSearch = now + 20L;
        GateBlockEntity best = null;
        double closest = Double.POSITIVE_INFINITY;
        for (GateBlockEntity gate : GateNetwork.loadedGates(level)) {
            if (!eligible(level, device.getBlockPos(), gate)) continue;
            double distance = SupergateDhdSpace.distance(level, device.getBlockPos(), gate.getBlockPos());
            // Equal distances are broken by the lower packed block position, so the choice does
            // not depend on iteration order.
            if (best == null || distance < closest
                    || distance == closest && gate.getBlockPos().asLong() < best.getBlockPos().asLong()) {
                best = gate;
                closest = distance;
            }
        }
        // A null result is cached too, so calls within the next 20 ticks return null without
        // scanning.
        link.gate = new WeakReference<>(best);
        return best;
    }

    private static boolean eligible(ServerLevel level, BlockPos origin, GateBlockEntity gate) {
        // A gate qualifies when it is a live, functional supergate in this level, its chunk is
        // loaded and its ring-aware distance is within DHD range.
        return gate != null && !gate.isRemoved() && gate.getLevel() == level && gate.supergate()
                && gate.functional() && level.hasChunkAt(gate.getBlockPos())
                && SupergateDhdRange.contains(
                        SupergateDhdSpace.distance(level, origin, gate.getBlockPos()));
    }

    /**
     * Returns infinity for a removed device or one in another level; supergate-attached devices
     * report the horizontal squared distance to the interface, others the full squared distance up
     * to 16384, which is 128 blocks.
     */
    public static double wirelessDistance(Level level, BlockPos computer, TauriCrystalInterfaceEntity device) {
        if (device.getLevel() != level || device.isRemoved()) return Double.POSITIVE_INFINITY;
        GateBlockEntity gate = JourneyInterfaces.attached(device);
        if (gate != null && gate.supergate()) {
            // Both the supergate and the interface must be within DHD range of the computer.
            double toGate = SupergateDhdSpace.distance(level, computer, gate.getBlockPos());
            double toInterface = SupergateDhdSpace.distance(level, computer, device.getBlockPos());
            return SupergateDhdRange.contains(toGate)
                    && SupergateDhdRange.contains(toInterface)
                    ? toInterface : Double.POSITIVE_INFINITY;
        }
        try {
            Vec3 computerPosition = RingDiscovery.world(level, computer);
            Vec3 devicePosition = RingDiscovery.world(level, device.getBlockPos());
            if (computerPosition == null || devicePosition == null) return Double.POSITIVE_INFINITY;
            double distance = computerPosition.distanceToSqr(devicePosition);
            return Double.isFinite(distance) && distance <= 16_384.0 ? distance : Double.POSITIVE_INFINITY;
        } catch (RuntimeException | LinkageError unavailable) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Compares the player's ring-compensated position with the target's; lookup failures,
     * including missing classes, count as not near.
     */
    public static boolean playerNear(Player player, Level level, BlockPos pos, double squaredRange) {
        if (level == null || player.level() != level) return false;
        try {
            Vec3 target = RingDiscovery.world(level, pos);
            if (target == null) return false;
            double distance = SableRingSpace.world(player).distanceToSqr(target);
            return Double.isFinite(distance) && distance <= squaredRange;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }
}
