/*
 * Links Create's moving contraptions and Tau'ri chairs. While a contraption is assembled, chair
 * blocks are added to its seat list, and a rider already sitting in a chair's seat entity is
 * recorded as that seat's passenger. Later, a mounted player can be tested for sitting on a chair.
 * Create is reached only by class name and through OptionalApiMethods.call, and reflective,
 * runtime or linkage failures there yield false instead of an error.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.blocks.decor.TauriChairBlock;
import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

public final class CreateChairSeats {

    private CreateChairSeats() {}

    public static boolean isChair(Player player) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return false;
        boolean contraption = false;
        // Walks the superclass chain by name, so the check works without Create's classes being
        // loadable.
        for (Class<?> type = vehicle.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.simibubi.create.content.contraptions.AbstractContraptionEntity")) {
                contraption = true;
                break;
            }
        }
        if (!contraption) return false;
        try {
            return isChairSeat(
                    OptionalApiMethods.call(vehicle, "getContraption"), player.getUUID());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Adds every Tau'ri chair block of an assembly to the seat list, matched by block identity. */
    public static void repairSeats(
            Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks, List<BlockPos> seats) {
        blocks.entrySet().stream()
                .filter(entry -> entry.getValue().state().getBlock() instanceof TauriChairBlock)
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .forEach(pos -> {
                    if (!seats.contains(pos)) seats.add(pos);
                });
    }

    /** Registers a Tau'ri chair as a seat and captures its current rider on the server. */
    public static void captureChair(
            Level level, BlockPos worldPos, BlockPos localPos, BlockState state,
            List<BlockPos> seats, Map<BlockPos, Entity> passengers) {
        if (!(state.getBlock() instanceof TauriChairBlock)) return;
        if (!seats.contains(localPos)) seats.add(localPos);
        // The seat position is registered on both sides, but riders are looked up only on the
        // server.
        if (level.isClientSide) return;

        List<GoauldBenchSeatEntity> riders = level.getEntitiesOfClass(
                GoauldBenchSeatEntity.class, new AABB(worldPos).inflate(0.2));
        captureRiders(worldPos, localPos, riders, passengers);
    }

    static void captureRiders(
            BlockPos worldPos, BlockPos localPos, List<GoauldBenchSeatEntity> seats,
            Map<BlockPos, Entity> passengers) {
        for (GoauldBenchSeatEntity seat : seats) {
            // Only live Tau'ri chair seats standing on this exact block count; a seat caught by
            // the box but belonging to a neighbouring block is skipped.
            if (seat.isRemoved() || !seat.isTauriChairSeat()
                    || !seat.blockPosition().equals(worldPos)) continue;
            for (Entity rider : seat.getPassengers()) {
                if (rider.isAlive() && rider.getVehicle() == seat) {
                    // The first alive rider still mounted on this seat is taken. putIfAbsent keeps
                    // a passenger already mapped to the position, and the return limits each chair
                    // to one capture.
                    passengers.putIfAbsent(localPos, rider);
                    return;
                }
            }
        }
    }

    static boolean isChairSeat(Object contraption, UUID passenger) {
        if (contraption == null || passenger == null) return false;
        try {
            // The seat found for the passenger's UUID is used as the key into the contraption's
            // block map, and only a Tau'ri chair block at that key counts.
            Object seat = OptionalApiMethods.call(contraption, "getSeatOf", passenger);
            if (seat == null) return false;
            Object blocks = OptionalApiMethods.call(contraption, "getBlocks");
            if (!(blocks instanceof Map<?, ?> map)
                    || !(map.get(seat) instanceof StructureTemplate.StructureBlockInfo info)) {
                return false;
            }
            return info.state().getBlock() instanceof TauriChairBlock;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
