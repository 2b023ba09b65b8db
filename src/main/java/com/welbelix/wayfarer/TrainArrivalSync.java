/*
 * After a train has been relocated, `begin` reads its carriage entities by reflection and sends
 * their poses to riders and to players within 128 blocks. If players are standing on the train, it
 * freezes the train and saves the prior speed, target speed and paused flag in a `Hold` keyed by
 * train id. Clients confirm through `ready`, which clears a player from the hold's awaiting set
 * once they are near a carriage body. `tick` releases a hold once everyone has confirmed (after at
 * least 2 ticks) or after 100 ticks. It restores motion unless the hold timed out, and sends
 * `Resume` to the riders. `HOLDS` and `recipients` are linked by the per-transfer token, and
 * `clear` releases everything.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Sends carriage poses of a relocated train to nearby players and holds the train
 * until its standing passengers confirm they are back on the deck.
 */
public final class TrainArrivalSync {
    /**
     * `token` identifies one `begin` call, and `awaiting` is the mutable set of player UUIDs still
     * unconfirmed. `started` is the server tick used for the timeout, and `speed`, `target` and
     * `paused` are the motion to restore on release.
     */
    private record Hold(UUID token, Object train, Set<UUID> awaiting, long started, double speed,
                        double target, boolean paused) { }

    // Players standing on a held train, keyed by transfer token.
    private static final Map<UUID, List<ServerPlayer>> recipients = new HashMap<>();
    /**
     * Keyed by train id, so each train has at most one hold and a later `begin` replaces it.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Throws if the train has no graph or no carriage entity in this level. Both checks come
     * before any hold is created or any packet is sent.
     */
    static void begin(Object train, List<TrainDeckPassengers.Rider> riders, ServerLevel level) throws ReflectiveOperationException {
        // Only riders that are server players can be held and asked to confirm.
        final var players = riders.stream().filter(r -> r.entity() instanceof ServerPlayer).toList();
        final UUID id = (UUID) train.getClass().getField("id").get(train);
        final UUID token = UUID.randomUUID();
        final Object graph = train.getClass().getField("graph").get(train);
        if (graph == null) throw new IllegalStateException("Missing relocated train graph");
        final UUID graphId = (UUID) graph.getClass().getField("id").get(graph);
        // The graph's network id is a private field.
        Field netIdField = graph.getClass().getDeclaredField("netId");
        netIdField.setAccessible(true);
        final int graphNetId = netIdField.getInt(graph);
        final List<TrainTransitPayload.Carriage> poses = new ArrayList<>();
        // Carriage bodies are collected through a callback, and only bodies in the given level
        // contribute poses.
        for (final Object carriage : (List<?>) train.getClass().getField("carriages").get(train)) {
            final List<Entity> bodies = new ArrayList<>();
            final Consumer<Entity> collect = bodies::add;
            SableAccess.call(carriage, "forEachPresentEntity", collect);
            for (final Entity body : bodies)
                if (body.level() == level) poses.add(new TrainTransitPayload.Carriage(body.getId(), body.getUUID(),
                        body.getClass().getField("carriageIndex").getInt(body), body.position(), TrainPoseSync.angle(body, "yaw"),
                        TrainPoseSync.angle(body, "pitch"), TrainPoseSync.encode(body)));
        }
        if (poses.isEmpty()) throw new IllegalStateException("Relocated train has no live carriage entity");

        final Map<UUID, TrainDeckPassengers.Rider> aboard = new HashMap<>();
        for (final TrainDeckPassengers.Rider rider : players) aboard.put(rider.entity().getUUID(), rider);
        final Map<ServerPlayer, TrainTransitPayload> messages = new LinkedHashMap<>();
        for (final ServerPlayer player : level.players()) {
            final TrainDeckPassengers.Rider rider = aboard.get(player.getUUID());
            // Riders always get a message. Other players get one only within 128 blocks of some
            // carriage; the squared distances are compared, so no square root is taken. Non-riders
            // get `NO_RIDER` and zero vectors and rotations.
            if (rider == null && poses.stream().noneMatch(p -> player.distanceToSqr(p.position()) < 128.0 * 128.0)) continue;
            messages.put(player, new TrainTransitPayload(level.dimension().location(), id, token, graphId, graphNetId,
                    poses, rider == null ? TrainTransitPayload.NO_RIDER : rider.carriage().getUUID(),
                    rider == null ? Vec3.ZERO : rider.feet(), rider == null ? 0f : player.getYRot(),
                    rider == null ? 0f : player.getXRot(), rider == null ? Vec3.ZERO : rider.velocity()));
        }
        // A hold is created only when players are standing on the train; observers alone never
        // stop it.
        if (!players.isEmpty()) {
            // A train that is already held has speed 0 and is paused from the earlier freeze. So
            // the earlier hold's saved values are carried over, otherwise the original motion
            // would be lost.
            final Hold previous = HOLDS.get(id);
            final double speed = previous != null ? previous.speed : train.getClass().getField("speed").getDouble(train);
            final double target = previous != null ? previous.target : train.getClass().getField("targetSpeed").getDouble(train);
            final Object runtime = train.getClass().getField("runtime").get(train);
            final boolean paused = previous != null ? previous.paused : runtime.getClass().getField("paused").getBoolean(runtime);
            // The replaced hold's riders are told to resume under the old token, and its
            // `recipients` entry is removed. Its awaiting set is discarded with it.
            if (previous != null) {
                final List<ServerPlayer> earlier = recipients.remove(previous.token);
                if (earlier != null) for (final ServerPlayer player : earlier)
                    PacketDistributor.sendToPlayer(player, new TrainContactPayload.Resume(previous.token));
            }
            final Set<UUID> awaiting = new HashSet<>(aboard.keySet());
            recipients.put(token, players.stream().map(r -> (ServerPlayer) r.entity()).toList());
            // `started` is the current tick, which `tick` measures the 100-tick timeout from.
            HOLDS.put(id, new Hold(token, train, awaiting, level.getServer().getTickCount(), speed, target, paused));
            train.getClass().getField("speed").setDouble(train, 0.0);
            train.getClass().getField("targetSpeed").setDouble(train, 0.0);
            runtime.getClass().getField("paused").setBoolean(runtime, true);
        }
        // Sent in `level.players()` order, which the `LinkedHashMap` keeps, and only after any
        // freeze has been applied.
        for (final var message : messages.entrySet()) PacketDistributor.sendToPlayer(message.getKey(), message.getValue());
        // The observer count is total messages minus standing players.
        LOG.info("SG Mobs train arrival: train={}, carriages={}, standing players={}, observer updates={}",
                id, poses.size(), players.size(), messages.size() - players.size());
    }

    /**
     * True while the entity is listed as a rider of any unreleased transfer; every recipient list
     * is scanned.
     */
    static boolean carrying(Entity entity) {
        return recipients.values().stream().anyMatch(players -> players.contains(entity));
    }

    /**
     * Acts only on the hold whose token matches and which still awaits this player, so stale or
     * repeated tokens are ignored. A player not near a carriage stays in awaiting, so the hold
     * keeps waiting for a later confirmation or the timeout. A reflection failure is logged and
     * also leaves the player waiting.
     */
    static void ready(ServerPlayer player, UUID token) {
        for (final Hold hold : HOLDS.values()) if (hold.token.equals(token) && hold.awaiting.contains(player.getUUID())) {
            try {
                boolean aboard = false;
                for (final Object carriage : (List<?>) hold.train.getClass().getField("carriages").get(hold.train)) {
                    final List<Entity> bodies = new ArrayList<>();
                    final Consumer<Entity> collect = bodies::add;
                    SableAccess.call(carriage, "forEachPresentEntity", collect);
                    // A player counts as aboard within three blocks of a carriage body.
                    for (final Entity body : bodies) if (body.level() == player.level()
                            && body.getBoundingBox().inflate(3.0).contains(player.position())) aboard = true;
                }
                if (aboard) hold.awaiting.remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                LOG.error("Could not validate train passenger arrival", error);
            }
            return;
        }
    }

    /**
     * Checks whether the carriage's train is, by identity, any held train. It skips reflection
     * when nothing is held, and returns false if reflection fails.
     */
    public static boolean holdingCarriage(Object carriage) {
        if (HOLDS.isEmpty()) return false;
        try {
            final Object train = carriage.getClass().getField("train").get(carriage);
            for (final Hold hold : HOLDS.values()) if (hold.train == train) return true;
        } catch (ReflectiveOperationException error) {
            LOG.error("Could not inspect train arrival hold", error);
        }
        return false;
    }

    /**
     * Checks whether the given object is the same instance as some held train's `status` field. A
     * reflection failure stops the scan and returns false.
     */
    static boolean holdingStatus(Object status) {
        for (final Hold hold : HOLDS.values()) try {
            if (hold.train.getClass().getField("status").get(hold.train) == status) return true;
        } catch (ReflectiveOperationException error) {
            return false;
        }
        return false;
    }

    /**
     * Drops offline players from awaiting first, so a disconnect does not stall the train until
     * the timeout. Example: with `started` at 500 and everyone confirmed, tick 501 still waits (1
     * < 2) and tick 502 releases. At tick 600 the hold is released whether or not everyone
     * confirmed.
     */
    static void tick(MinecraftServer server) {
        TrainDeckContacts.expire();
        final Iterator<Hold> iterator = HOLDS.values().iterator();
        while (iterator.hasNext()) {
            Hold hold = iterator.next();
            hold.awaiting.removeIf(player -> server.getPlayerList().getPlayer(player) == null);
            boolean timeout = server.getTickCount() - hold.started >= 100L;
            if (!timeout && (!hold.awaiting.isEmpty() || server.getTickCount() - hold.started < 2L)) continue;
            // Removed through the iterator because `HOLDS` is being iterated here.
            iterator.remove();
            release(hold, timeout);
            // After a timeout, only players who never confirmed get the action-bar notice.
            if (timeout) for (final UUID player : hold.awaiting) {
                final ServerPlayer target = server.getPlayerList().getPlayer(player);
                if (target != null) target.displayClientMessage(Component.literal(
                        "Train paused: the passenger deck did not finish loading. Use the train controls when ready."), true);
            }
        }
    }

    /**
     * On timeout the train is left stopped and paused; otherwise the saved speed, target and
     * paused flag return. Riders get `Resume` and the token's `recipients` entry is dropped.
     */
    private static void release(Hold hold, boolean timeout) {
        try {
            hold.train.getClass().getField("speed").setDouble(hold.train, timeout ? 0.0 : hold.speed);
            hold.train.getClass().getField("targetSpeed").setDouble(hold.train, timeout ? 0.0 : hold.target);
            final Object runtime = hold.train.getClass().getField("runtime").get(hold.train);
            runtime.getClass().getField("paused").setBoolean(runtime, timeout || hold.paused);
            final List<ServerPlayer> players = recipients.remove(hold.token);
            if (players != null) for (final ServerPlayer player : players)
                PacketDistributor.sendToPlayer(player, new TrainContactPayload.Resume(hold.token));
            LOG.info("SG Mobs train resume: transfer={}, timeout={}, speed={}", hold.token, timeout,
                    timeout ? 0.0 : hold.speed);
        } catch (ReflectiveOperationException error) {
            LOG.error("Could not release train arrival hold", error);
        }
    }

    /**
     * Releases every hold as if confirmed, restoring its motion, then empties both maps and the
     * deck contacts.
     */
    static void clear() {
        for (Hold hold : HOLDS.values()) release(hold, false);
        HOLDS.clear();
        recipients.clear();
        TrainDeckContacts.clear();
    }

    private TrainArrivalSync() { }
}
