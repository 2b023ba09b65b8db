/*
 * Moves players standing on a train carriage through a gate into another dimension, then holds
 * them on the matching carriage body there until their client reports the deck is ready. capture
 * records one Transfer per standing player in a shared static map keyed by player UUID. tick walks
 * that map in two phases: it waits for the player to cross the source gate while the destination
 * body and chunk come ready, then changes dimension and keeps re-placing the player on the deck.
 * The client gets an arrival payload with a token and answers through ready, which checks deck
 * support and ends the transfer. finish removes the entry and, once arrived, restores gravity and
 * sends a release.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Carries players standing on a train carriage through a gate that leads into
 * another dimension, placing them on the matching carriage body on arrival.
 */
final class CrossDimensionTrainRiders {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * 20 × 60 = 1200 ticks, one minute at the standard 20 ticks per second, counted from capture.
     */
    private static final long TIMEOUT_TICKS = 20L * 60L;
    /**
     * 200 ticks (ten seconds) allowed between arrival and the client's ready call.
     */
    private static final long LOADING_TIMEOUT_TICKS = 20L * 10L;
    /**
     * At most one transfer per player, since the key is the player UUID; every method here reads
     * or edits this one map.
     */
    private static final Map<UUID, Transfer> PENDING = new HashMap<>();

    /**
     * One player's crossing: fixed source and target data plus the latest deck snapshot. feet is
     * in the carriage body's local space, since it is mapped through toGlobalVector before use.
     */
    private static final class Transfer {
        /**
         * Random per transfer, so a ready reply or release from an older crossing never matches a
         * newer one.
         */
        final UUID token = UUID.randomUUID();
        final UUID player;
        final Object carriage;
        final Entity sourceBody;
        final GateBlockEntity sourceGate;
        final GateBlockEntity targetGate;
        final long started;
        Vec3 feet;
        Vec3 look;
        Vec3 velocity;
        /**
         * Stays null before the dimension change and is set once the player is moved, so non-null
         * marks the arrived phase.
         */
        Entity destinationBody;
        long arrived;
        /**
         * Holds the player's no-gravity flag from just before the teleport, restored in finish.
         */
        boolean gravity;

        Transfer(ServerPlayer player, Object carriage, TrainDeckPassengers.Rider rider,
                 GateBlockEntity source, GateBlockEntity target, long started) {
            this.player = player.getUUID();
            this.carriage = carriage;
            sourceBody = rider.carriage();
            sourceGate = source;
            targetGate = target;
            this.started = started;
            update(rider);
        }

        void update(TrainDeckPassengers.Rider rider) {
            feet = rider.feet();
            look = rider.look();
            velocity = rider.velocity();
        }
    }

    /** Records every standing player on the carriage when the gates lie in different dimensions. */
    static void capture(Object carriage, GateBlockEntity source, GateBlockEntity target)
            throws ReflectiveOperationException {
        // Gates in the same level mean no dimension crossing, so nothing is recorded.
        if (carriage == null || source.getLevel() == target.getLevel()) {
            return;
        }
        if (!(source.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (TrainDeckPassengers.Rider rider : TrainDeckPassengers.capture(List.of(carriage))) {
            // A player already pending keeps the first Transfer and its token.
            if (rider.entity() instanceof ServerPlayer player && !PENDING.containsKey(player.getUUID())) {
                PENDING.put(player.getUUID(), new Transfer(player, carriage, rider, source, target,
                        level.getServer().getTickCount()));
            }
        }
    }

    /** Whether the entity has a pending standing transfer. */
    static boolean carrying(Entity entity) {
        return PENDING.containsKey(entity.getUUID());
    }

    static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        // Iterates a copy because finish removes entries from PENDING during the loop.
        for (Transfer transfer : new ArrayList<>(PENDING.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(transfer.player);
            // A null player still reaches finish, which then only drops the map entry.
            if (player == null || !player.isAlive() || player.isSpectator() || player.isPassenger()
                    || now - transfer.started > TIMEOUT_TICKS) {
                finish(player, transfer);
                continue;
            }
            try {
                if (!(transfer.targetGate.getLevel() instanceof ServerLevel destination)) {
                    finish(player, transfer);
                    continue;
                }
                // Arrived phase. If the destination body died, a new one is looked up and the
                // arrival is resent so the client learns the new entity id.
                if (transfer.destinationBody != null) {
                    if (!transfer.destinationBody.isAlive()) {
                        Entity replacement = destinationBody(transfer, destination);
                        if (replacement != null) {
                            transfer.destinationBody = replacement;
                            sendArrival(player, transfer, destination);
                        }
                    }
                    if (player.level() != destination || !transfer.destinationBody.isAlive()) {
                        finish(player, transfer);
                    } else if (now - transfer.arrived >= LOADING_TIMEOUT_TICKS) {
                        LOG.warn("Standing train rider deck loading timed out: {}",
                                player.getGameProfile().getName());
                        finish(player, transfer);
                    } else {
                        // Re-placed every tick until ready or a timeout ends the transfer.
                        place(player, transfer);
                    }
                    continue;
                }
                // Pre-crossing phase: the player must still be in the source level with both gates
                // present and still paired.
                if (player.level() != transfer.sourceGate.getLevel()
                        || transfer.sourceGate.isRemoved() || transfer.targetGate.isRemoved()) {
                    finish(player, transfer);
                    continue;
                }
                if (GateVehicleCompat.peer(transfer.sourceGate) != transfer.targetGate) {
                    finish(player, transfer);
                    continue;
                }
                refresh(player, transfer);
                // refresh can finish the transfer when the player has left the deck.
                if (!PENDING.containsKey(transfer.player)) {
                    continue;
                }
                double entry = GateTransit.frame(transfer.sourceGate)
                        .local(GateTransit.point(player.position())).z();
                // The crossing waits until the player's local z in the source gate frame drops to
                // 0.35 or below. For example, 0.5 waits and 0.3 proceeds.
                if (entry > 0.35d) {
                    continue;
                }
                Entity body = destinationBody(transfer, destination);
                if (body == null) {
                    continue;
                }
                Vec3 destinationFeet = (Vec3) SableAccess.call(body, "toGlobalVector", transfer.feet, 1f);
                double exit = GateTransit.frame(transfer.targetGate).local(GateTransit.point(destinationFeet)).z();
                // Mirrors the entry test: the mapped feet must be at least 0.35 in the target gate
                // frame and in a loaded chunk, otherwise the next tick retries.
                if (exit < 0.35d || !destination.hasChunkAt(BlockPos.containing(destinationFeet))) {
                    continue;
                }
                transfer.destinationBody = body;
                transfer.arrived = now;
                transfer.gravity = player.isNoGravity();
                // The look direction is mapped by transforming two points, feet and feet+look, and
                // subtracting them.
                Vec3 look = ((Vec3) SableAccess.call(body, "toGlobalVector",
                        transfer.feet.add(transfer.look), 1f)).subtract(destinationFeet);
                // Yaw uses atan2(-x, z): look (0,0,1) gives 0° and (-1,0,0) gives 90°. Pitch is
                // negative upward, so (0,1,1) gives -45°.
                float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
                float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
                // Radius-1 ticket keyed by the player id keeps the arrival chunk loaded around the
                // teleport.
                destination.getChunkSource().addRegionTicket(TicketType.POST_TELEPORT,
                        new ChunkPos(BlockPos.containing(destinationFeet)),
                        1, player.getId());
                // Arrives with zero motion; place then applies the carriage-relative velocity.
                player.changeDimension(new DimensionTransition(destination, destinationFeet, Vec3.ZERO,
                        yaw, pitch, DimensionTransition.DO_NOTHING));
                // If changeDimension did not move the player, the transfer is dropped.
                if (player.level() != destination) {
                    finish(player, transfer);
                } else {
                    place(player, transfer);
                    sendArrival(player, transfer, destination);
                    LOG.info("SG Mobs standing train rider transferred: player={}, from={}, to={}, carriage={}",
                            player.getGameProfile().getName(), transfer.sourceGate.getLevel().dimension().location(),
                            destination.dimension().location(), body.getUUID());
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                LOG.error("Standing train rider transfer failed", exception);
                finish(player, transfer);
            }
        }
    }

    /**
     * Updates the deck snapshot from a fresh capture. If the player is no longer seen on the
     * source body, it allows up to 2 blocks (squared distance 4) from the expected spot before
     * abandoning. A dead source body leaves the last snapshot unchanged.
     */
    private static void refresh(ServerPlayer player, Transfer transfer) throws ReflectiveOperationException {
        if (!transfer.sourceBody.isAlive()) {
            return;
        }
        for (TrainDeckPassengers.Rider rider : TrainDeckPassengers.capture(List.of(transfer.carriage))) {
            if (rider.entity() == player && rider.carriage() == transfer.sourceBody) {
                transfer.update(rider);
                return;
            }
        }
        Vec3 expected = (Vec3) SableAccess.call(transfer.sourceBody, "toGlobalVector", transfer.feet, 1f);
        if (player.position().distanceToSqr(expected) > 4d) {
            finish(player, transfer);
        }
    }

    /**
     * Returns null until the carriage's data for this level has pointsInitialised set. After that
     * it returns the first present entity in that level that is alive, past firstPositionUpdate
     * and has a contraption.
     */
    private static Entity destinationBody(Transfer transfer, ServerLevel level)
            throws ReflectiveOperationException {
        Object dimensional = SableAccess.call(transfer.carriage, "getDimensional", level);
        if (dimensional == null
                || !dimensional.getClass().getField("pointsInitialised").getBoolean(dimensional)) {
            return null;
        }
        List<Entity> bodies = new ArrayList<>();
        // Entities are collected first so the checks, which throw checked reflective exceptions,
        // run outside the callback.
        Consumer<Entity> collect = bodies::add;
        SableAccess.call(transfer.carriage, "forEachPresentEntity", collect);
        for (Entity body : bodies) {
            if (body.level() == level && body.isAlive()
                    && !body.getClass().getField("firstPositionUpdate").getBoolean(body)
                    && SableAccess.call(body, "getContraption") != null) {
                return body;
            }
        }
        return null;
    }

    /**
     * Puts the player at the arrival position computed from the body, feet and velocity. It resets
     * the synced position, marks the player grounded with zero fall distance and registers them as
     * colliding with the body.
     */
    private static void place(ServerPlayer player, Transfer transfer) throws ReflectiveOperationException {
        TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(
                transfer.destinationBody, transfer.feet, transfer.velocity);
        // Keep the transferred train velocity.
        player.connection.teleport(motion.position().x, motion.position().y, motion.position().z,
                player.getYRot(), player.getXRot());
        player.connection.resetPosition();
        player.setDeltaMovement(motion.velocity());
        player.setOnGround(true);
        player.fallDistance = 0f;
        SableAccess.call(transfer.destinationBody, "registerColliding", player);
    }

    /**
     * Ignores stale tokens, unarrived transfers and players in another level.
     */
    static void ready(ServerPlayer player, UUID token) {
        Transfer transfer = PENDING.get(player.getUUID());
        if (transfer == null || !transfer.token.equals(token) || transfer.destinationBody == null
                || player.level() != transfer.destinationBody.level()) {
            return;
        }
        try {
            TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(
                    transfer.destinationBody, transfer.feet, transfer.velocity);
            // Without deck support at the arrival point it returns and keeps the transfer pending
            // for a later call or the loading timeout.
            if (!TrainDeckPassengers.supportsAt(player, transfer.destinationBody, motion.position())) {
                return;
            }
            place(player, transfer);
            LOG.info("SG Mobs standing train rider handoff ready: player={}, carriage={}, loading ticks={}",
                    player.getGameProfile().getName(), transfer.destinationBody.getUUID(),
                    player.server.getTickCount() - transfer.arrived);
            // Finishing after the final placement restores gravity and releases the client.
            finish(player, transfer);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOG.error("Standing train rider deck readiness could not be validated", exception);
            finish(player, transfer);
        }
    }

    private static void sendArrival(ServerPlayer player, Transfer transfer, ServerLevel destination) {
        Entity body = transfer.destinationBody;
        // Carries the token the client must echo to ready, and the body's network id and UUID.
        PacketDistributor.sendToPlayer(player, new TrainStandingTransferPayload(
                destination.dimension().location(), transfer.token, body.getId(), body.getUUID(),
                transfer.feet, transfer.velocity, transfer.gravity));
    }

    private static void finish(ServerPlayer player, Transfer transfer) {
        // Removal always happens; gravity and the release message only apply once arrived, since
        // the client heard nothing before that.
        PENDING.remove(transfer.player);
        if (player != null && transfer.destinationBody != null) {
            player.setNoGravity(transfer.gravity);
            PacketDistributor.sendToPlayer(player,
                    new TrainStandingTransferPayload.Released(transfer.token));
        }
    }

    static void clear(MinecraftServer server) {
        // Players who are offline come back as null, so only their entries are removed.
        for (Transfer transfer : new ArrayList<>(PENDING.values())) {
            finish(server.getPlayerList().getPlayer(transfer.player), transfer);
        }
    }

    private CrossDimensionTrainRiders() {
    }
}
