package com.welbelix.sgjourney_mobs.compat.rings;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.misc.CoordinateHelper;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

/**
 * Finds the rings within range of a position, measuring rings that sit on a Sable ship at their
 * projected world position.
 */
public final class RingDiscovery {
    private RingDiscovery() {
    }

    /**
     * Where {@code pos} sits in world space, projected through its train carriage or its ship if it
     * has one, or null when it lies in the plot grid without a ship.
     */
    @Nullable
    public static Vec3 world(Level level, BlockPos pos) {
        if (MountedControlDevices.isAddress(level, pos)) return MountedControlDevices.world(level, pos);
        Object ship = SableRingSpace.ship(level, pos);
        if (ship != null) {
            return SableRingSpace.point(ship, pos.getCenter());
        }
        // A plot-grid position without a ship cannot be resolved.
        if (SableRingSpace.inPlotGrid(level, pos)) {
            return null;
        }
        return pos.getCenter();
    }

    @Nullable
    public static Vec3 position(Transporter target) {
        if (target instanceof BlockEntityTransporter<?> block) {
            if (target.getLevel() == null) {
                return null;
            }
            return world(target.getLevel(), block.getBlockPos());
        }
        return target.getPosition();
    }

    /**
     * The registered rings within {@code range} of {@code localOrigin}, nearest first, that pass
     * {@code filter}. A NaN or negative range yields no rings.
     */
    public static List<Transporter> nearby(ServerLevel level, Vec3 localOrigin, double range,
                                           Predicate<Transporter> filter,
                                           boolean region) {
        Object ship = SableRingSpace.ship(level, BlockPos.containing(localOrigin));
        // An origin in the plot grid without a ship has no world position, so no rings are
        // returned.
        if (ship == null && SableRingSpace.inPlotGrid(level, BlockPos.containing(localOrigin))) {
            return List.of();
        }
        Vec3 origin = SableRingSpace.point(ship, localOrigin);
        if (Double.isNaN(range) || range < 0) {
            return List.of();
        }

        TransporterNetwork network = TransporterNetwork.get(level);
        // When region is true, this takes every transporter in the level's address region.
        // Otherwise it takes only this dimension's transporters.
        List<Transporter> registered = region
                ? network.getTransportersInRegion(Universe.get(level)
                .getAddressRegionKeyFromDimension(level.dimension()))
                : network.getTransportersInDimension(level.dimension());

        record Candidate(Transporter ring, double distance) {
        }
        List<Candidate> candidates = new ArrayList<>();
        // Each ID is taken once; later entries with the same ID are skipped.
        Set<Object> seen = new HashSet<>();
        for (Transporter target : new ArrayList<>(registered)) {
            Vec3 point = position(target);
            if (point == null || target.getLevel() == null || target.getDimension() == null) continue;
            // Compared squared: a range of 16 accepts distances up to 256. Non-finite distances
            // are dropped.
            double distance = CoordinateHelper.distanceAcrossDimensionsSqr(
                    level.dimensionType(), origin, target.getLevel().dimensionType(), point);
            // An ID is marked seen only once its entry is in range, so a distant or unresolved
            // duplicate never hides a nearer one.
            if (Double.isFinite(distance) && distance <= range * range && seen.add(target.getID())) {
                candidates.add(new Candidate(target, distance));
            }
        }

        // Ties are broken by ID so the order is stable.
        candidates.sort(Comparator.comparingDouble(Candidate::distance)
                .thenComparing(candidate -> candidate.ring().getID().toString()));
        // The filter runs after sorting, so results stay nearest first. A filtered-out ring still
        // claimed its ID, so later entries with that ID stay skipped.
        return candidates.stream().map(Candidate::ring).filter(filter).toList();
    }
}
