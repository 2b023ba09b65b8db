/*
 * Finds entities standing on train carriage decks, records their pose in carriage-local
 * coordinates and places them again after the carriage moves. Deck adapts a contraption's block
 * map and world to the AircraftDeckSupport geometry, so support tests run on the carriage's own
 * blocks. capture gathers riders from client contacts and from nearby entities, merge combines a
 * boundary snapshot with a later one, and restore teleports each rider to its arrival point with
 * its look direction and velocity.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

final class TrainDeckPassengers {
    /**
     * feet is a carriage-local point; look and velocity are local offsets from feet, not points.
     */
    record Rider(Entity entity, Entity carriage, Vec3 feet, Vec3 look, Vec3 velocity) {
    }

    /**
     * blocks is keyed by contraption-local positions; world supplies the collision shapes.
     */
    private record Deck(Entity carriage, Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks,
                        BlockGetter world)
            implements AircraftDeckSupport.Geometry {
        @Override
        public Vec3 localPoint(Object body, Vec3 global) throws ReflectiveOperationException {
            return (Vec3) SableAccess.call(body, "toLocalVector", global, 1F);
        }

        @Override
        public AircraftApertureFit.Plot deckPlot(Object body) {
            return new AircraftApertureFit.Plot() {
                @Override
                public boolean loaded(int x, int z) {
                    return true;
                }

                @Override
                public boolean occupied(int x, int y, int z) {
                    return blocks.containsKey(new BlockPos(x, y, z));
                }

                @Override
                public List<AABB> shapes(int x, int y, int z) {
                    BlockPos pos = new BlockPos(x, y, z);
                    StructureTemplate.StructureBlockInfo info = blocks.get(pos);
                    // Unoccupied positions have no shapes; occupied ones use the block's collision
                    // shape in the contraption world.
                    return info == null ? List.of() : info.state().getCollisionShape(world, pos).toAabbs();
                }
            };
        }

        boolean supports(Entity entity) throws ReflectiveOperationException {
            return eligible(entity) && AircraftDeckSupport.supports(this, carriage,
                    entity.position(), entity.getBbWidth());
        }
    }

    /**
     * Returns null when the carriage has no contraption, which callers treat as no deck.
     */
    private static Deck deck(Entity carriage) throws ReflectiveOperationException {
        Object contraption = SableAccess.call(carriage, "getContraption");
        return contraption == null ? null : new Deck(carriage,
                (Map<BlockPos, StructureTemplate.StructureBlockInfo>) SableAccess.call(contraption, "getBlocks"),
                (BlockGetter) SableAccess.call(contraption, "getContraptionWorld"));
    }

    /**
     * Train entities are excluded, so a carriage is never counted as a rider.
     */
    private static boolean eligible(Entity entity) {
        return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger()
                && !GateVehicleCompat.train(entity);
    }

    static boolean supportsAt(Entity entity, Entity carriage, Vec3 global)
            throws ReflectiveOperationException {
        Deck deck = deck(carriage);
        return deck != null && eligible(entity)
                && AircraftDeckSupport.supports(deck, carriage, global, entity.getBbWidth());
    }

    static boolean deckReady(Entity entity, Entity carriage)
            throws ReflectiveOperationException {
        Deck deck = deck(carriage);
        return deck != null && deck.supports(entity);
    }

    /**
     * True at once if any of the three transit helpers is carrying the entity; otherwise searches
     * trains within 8 blocks horizontally and 1 vertically, skipping any carriage whose check
     * fails.
     */
    static boolean standing(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !eligible(entity)) return false;
        if (SameDimensionTrainTransit.carrying(entity) || TrainArrivalSync.carrying(entity)
                || CrossDimensionTrainRiders.carrying(entity))
            return true;
        for (Entity carriage : level.getEntities(entity, entity.getBoundingBox().inflate(8, 1, 8),
                e -> !e.isPassenger() && GateVehicleCompat.train(e))) {
            try {
                Deck deck = deck(carriage);
                if (deck != null && (deck.supports(entity)
                        || TrainDeckContacts.aboard(entity, carriage))) return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                continue;
            }
        }
        return false;
    }

    /**
     * Client contacts are added before the server's own scan, and the seen set keeps that first
     * entry per UUID.
     */
    static List<Rider> capture(List<?> carriages) throws ReflectiveOperationException {
        List<Rider> result = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (Object carriage : carriages) {
            List<Entity> present = new ArrayList<>();
            Consumer<Entity> collect = present::add;
            SableAccess.call(carriage, "forEachPresentEntity", collect);
            for (Entity body : present) {
                if (!(body.level() instanceof ServerLevel level)) continue;
                Deck deck = deck(body);
                if (deck == null) continue;
                for (Rider rider : TrainDeckContacts.aboard(body)) {
                    if (seen.add(rider.entity.getUUID())) result.add(rider);
                }
                // Searches a box around the carriage widened by 0.5 horizontally and 1 vertically.
                for (Entity entity : level.getEntities(body, body.getBoundingBox().inflate(0.5, 1, 0.5),
                        TrainDeckPassengers::eligible)) {
                    if (seen.contains(entity.getUUID()) || !deck.supports(entity)) continue;
                    // Converting a second point and subtracting the local feet gives a local
                    // direction; for a carriage that is only shifted by an offset d,
                    // (p+look-d)-(p-d) = look.
                    Vec3 feet = deck.localPoint(body, entity.position());
                    Vec3 look = deck.localPoint(body, entity.position().add(entity.getLookAngle()))
                            .subtract(feet);
                    Vec3 velocity = deck.localPoint(body, entity.position().add(entity.getDeltaMovement()))
                            .subtract(feet);
                    result.add(new Rider(entity, body, feet, look, velocity));
                    seen.add(entity.getUUID());
                }
            }
        }
        return result;
    }

    /**
     * Riders that became ineligible, whose carriage died or that changed level are skipped; errors
     * are logged per rider and do not stop the others.
     */
    static void restore(List<Rider> riders) {
        for (Rider rider : riders) {
            Entity entity = rider.entity, body = rider.carriage;
            if (!eligible(entity) || !body.isAlive() || entity.level() != body.level()) continue;
            try {
                TrainRiderMotion.Arrival arrival = TrainRiderMotion.arrival(body, rider.feet, rider.velocity);
                Vec3 position = arrival.position();
                Vec3 global = world(body, rider.feet.add(rider.look));
                Vec3 look = global.subtract(position);
                Vec3 velocity = arrival.velocity();
                // Minecraft yaw convention: a look of (0,0,1) gives 0 degrees and (-1,0,0) gives
                // atan2(1,0) = 90 degrees.
                float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
                // Pitch is negative when looking up: a look of (1,1,0) gives -atan2(1,1) = -45
                // degrees.
                float pitch = (float) -Math.toDegrees(Math.atan2(look.y,
                        Math.sqrt(look.x * look.x + look.z * look.z)));
                if (entity instanceof ServerPlayer player) {
                    ServerLevel level = player.serverLevel();
                    // A POST_TELEPORT ticket of radius 1 on the arrival chunk keeps it loaded for
                    // the player.
                    level.getChunkSource().addRegionTicket(TicketType.POST_TELEPORT,
                            new ChunkPos(BlockPos.containing(position)), 1, player.getId());
                    player.connection.teleport(position.x(), position.y(), position.z(), yaw, pitch);
                    player.connection.resetPosition();
                } else {
                    entity.moveTo(position.x(), position.y(), position.z(), yaw, pitch);
                }
                entity.setDeltaMovement(velocity);
                // Fall distance is reset, and hurtMarked flags the new velocity for sending;
                // players also get an explicit motion packet below.
                entity.fallDistance = 0;
                entity.hurtMarked = true;
                if (entity instanceof ServerPlayer player) player.connection.send(
                        new ClientboundSetEntityMotionPacket(player));
                // Registers the entity as colliding with the carriage once it has been placed.
                SableAccess.call(body, "registerColliding", entity);
            } catch (ReflectiveOperationException | RuntimeException error) {
                LOG.error("Train moved but a standing passenger could not be synchronized", error);
            }
        }
    }

    /**
     * Current riders come first in map order. A boundary rider replaces or joins them only if
     * still eligible, in its carriage's level, and either also found now or within 1 block
     * (squared distance 1) of its recorded feet in world space.
     */
    static List<Rider> merge(List<Rider> boundary, List<Rider> current) throws ReflectiveOperationException {
        Map<UUID, Rider> result = new LinkedHashMap<>();
        for (Rider rider : current) result.put(rider.entity.getUUID(), rider);
        // Boundary riders win when they are still present and near their recorded deck position
        for (Rider rider : boundary) {
            if (eligible(rider.entity) && rider.carriage.isAlive()
                    && rider.entity.level() == rider.carriage.level()
                    && (result.containsKey(rider.entity.getUUID())
                    || rider.entity.position().distanceToSqr(world(rider.carriage, rider.feet)) <= 1))
                result.put(rider.entity.getUUID(), rider);
        }
        // Returns an unmodifiable list.
        return List.copyOf(result.values());
    }

    private static Vec3 world(Entity carriage, Vec3 local) throws ReflectiveOperationException {
        return (Vec3) SableAccess.call(carriage, "toGlobalVector", local, 1F);
    }

    private TrainDeckPassengers() {
    }

    private static final Logger LOG = LogUtils.getLogger();
}
