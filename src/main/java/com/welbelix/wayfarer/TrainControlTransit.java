/*
 * Keeps a player driving a train carriage after the train passes through a gate. remember records
 * who drives which carriage entity and from which controls block, but only while that entity
 * reports that player as its controller. capture turns each such still-eligible driver in the
 * source level into a pending transfer that lasts 600 ticks. Each server tick, once the player is
 * in the destination level, the carriage's new entity is found and an offer packet is sent; the
 * client's Ready reply lets ready start control there, release the old entity and send a commit
 * packet.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class TrainControlTransit {
    /**
     * Driver's UUID plus the controls block position; remember stores an immutable copy of the
     * position.
     */
    private record Control(UUID player, BlockPos pos) {}
    /**
     * One pending handoff, stored in pending under the player's UUID; a fresh random token per
     * capture means ready rejects a Ready reply that echoes an earlier transfer's token.
     */
    private static final class Transfer {
        final UUID token = UUID.randomUUID(), player;
        final Object carriage;
        final Entity source;
        final ServerLevel destination;
        final BlockPos pos;
        final long expires;
        /**
         * Set by tick to the entity last offered; ready only commits if the entity it finds still
         * has this id and UUID.
         */
        int targetId = -1;
        UUID targetUuid;
        /**
         * Starts at -20 so the first resend check passes at once, even at tick count 0: 0 - (-20)
         * = 20, which is at least 10.
         */
        long sent = -20;
        Transfer(Control control, Object carriage, Entity source, ServerLevel destination, long expires) {
            player = control.player;
            pos = control.pos;
            this.carriage = carriage;
            this.source = source;
            this.destination = destination;
            this.expires = expires;
        }
    }

    /**
     * Keys are held weakly, so an entry can disappear once its carriage entity is otherwise
     * unreachable.
     */
    private static final Map<Entity, Control> controls = new WeakHashMap<>();
    /**
     * At most one transfer per player; capture skips players who already have one.
     */
    private static final Map<UUID, Transfer> pending = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Records nothing on the client side, with a null player, or when the entity's controller is
     * missing or is someone else; a reflection failure just leaves no record.
     */
    public static void remember(Object body, BlockPos pos, Player player) {
        if (!(body instanceof Entity entity) || entity.level().isClientSide || player == null) return;
        try {
            if (SableAccess.call(entity, "getControllingPlayer") instanceof Optional<?> current
                    && current.filter(player.getUUID()::equals).isPresent()) {
                controls.put(entity, new Control(player.getUUID(), pos.immutable()));
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Reads the public train and carriages fields reflectively and lets those failures reach the
     * caller; both gates must sit in server levels.
     */
    static void capture(Object train, GateBlockEntity source, GateBlockEntity target) throws ReflectiveOperationException {
        if (train == null) return;
        if (!(source.getLevel() instanceof ServerLevel from) || !(target.getLevel() instanceof ServerLevel to)) return;
        Object content = train.getClass().getField("train").get(train);
        for (Object carriage : (List<?>) content.getClass().getField("carriages").get(content)) {
            // Only entities still in the source level qualify, and the remembered driver must
            // still be online, be its current controller and pass eligible before a transfer with
            // a 600-tick deadline is queued.
            Consumer<Entity> visitor = entity -> {
                if (entity.level() != from) return;
                Control control = controls.get(entity);
                if (control == null || pending.containsKey(control.player)) return;
                try {
                    Object current = SableAccess.call(entity, "getControllingPlayer");
                    ServerPlayer player = from.getServer().getPlayerList().getPlayer(control.player);
                    if (!(current instanceof Optional<?> id) || id.filter(control.player::equals).isEmpty()
                            || player == null || !eligible(player, entity, control.pos)) return;
                    pending.put(control.player, new Transfer(control, carriage, entity, to,
                            from.getServer().getTickCount() + 600L));
                } catch (ReflectiveOperationException ignored) {
                }
            };
            SableAccess.call(carriage, "forEachPresentEntity", visitor);
        }
    }

    /**
     * Player and entity must be alive, in the same level and not a spectator, and the entity must
     * answer TRUE to canInteractWithBlock for the controls block centre with 8.0 as the last
     * argument.
     */
    static boolean eligible(ServerPlayer player, Entity entity, BlockPos pos) throws ReflectiveOperationException {
        return player.isAlive() && !player.isSpectator() && entity.isAlive() && player.level() == entity.level()
                && Boolean.TRUE.equals(SableAccess.call(entity, "canInteractWithBlock", player,
                pos.getCenter(), 8.0));
    }

    /**
     * Keeps the last live entity of the carriage in the destination level other than the source;
     * if none exists, the source is used when it is itself already there and alive.
     */
    private static Entity target(Transfer transfer) throws ReflectiveOperationException {
        Entity[] found = {null};
        Consumer<Entity> visitor = entity -> {
            if (entity.level() == transfer.destination && entity.isAlive() && entity != transfer.source) {
                found[0] = entity;
            }
        };
        SableAccess.call(transfer.carriage, "forEachPresentEntity", visitor);
        if (found[0] == null && transfer.source.level() == transfer.destination && transfer.source.isAlive()) {
            found[0] = transfer.source;
        }
        return found[0];
    }

    /**
     * Removes the player's entry from the per-level receivedInputs map for the source entity's
     * level, so inputs held on the old carriage are dropped.
     */
    private static void clearOldInput(Transfer transfer) throws ReflectiveOperationException {
        Class<?> handler = Class.forName("com.simibubi.create.content.contraptions.actors.trainControls"
                + ".ControlsServerHandler");
        Object received = handler.getField("receivedInputs").get(null);
        Map<UUID, ?> inputs = (Map<UUID, ?>) SableAccess.call(received, "get", transfer.source.level());
        inputs.remove(transfer.player);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // Iterates over a copy because entries are removed during the loop.
        for (Transfer transfer : new ArrayList<>(pending.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(transfer.player);
            // Drops transfers that passed their deadline or whose player is offline, dead or
            // spectating.
            if (now > transfer.expires || player == null || !player.isAlive() || player.isSpectator()) {
                pending.remove(transfer.player);
                continue;
            }
            try {
                // While the player is not in the old carriage's level, stale inputs are cleared
                // again each tick.
                if (player.level() != transfer.source.level()) {
                    clearOldInput(transfer);
                }
                if (player.level() != transfer.destination) continue;
                Entity entity = target(transfer);
                if (entity == null || !eligible(player, entity, transfer.pos)) continue;
                Object current = SableAccess.call(entity, "getControllingPlayer");
                // Another player now controls the target, so the handoff is abandoned rather than
                // retried.
                if (current instanceof Optional<?> id && id.isPresent() && !id.get().equals(transfer.player)) {
                    pending.remove(transfer.player);
                    continue;
                }
                // Resend the offer at most every 10 ticks until the client confirms
                if (now - transfer.sent >= 10) {
                    transfer.targetId = entity.getId();
                    transfer.targetUuid = entity.getUUID();
                    transfer.sent = now;
                    PacketDistributor.sendToPlayer(player, packet(transfer, entity, false));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                pending.remove(transfer.player);
                LOG.warn("Could not restore train driving controls", e);
            }
        }
    }

    /**
     * commit is false for offers sent from tick and true for the confirmation sent from ready.
     */
    private static TrainControlPayload packet(Transfer transfer, Entity entity, boolean commit) {
        return new TrainControlPayload(transfer.token, transfer.destination.dimension().location(),
                entity.getId(), entity.getUUID(), transfer.pos, commit);
    }

    /**
     * Repeats all the tick checks, plus deadline and same-entity checks, because the reply may
     * arrive later. Old inputs are cleared before startControlling, and control is recorded only
     * if that call returns TRUE.
     */
    static void ready(ServerPlayer player, TrainControlPayload.Ready ready) {
        Transfer transfer = pending.get(player.getUUID());
        if (transfer == null || !transfer.token.equals(ready.token())) return;
        try {
            if (player.server.getTickCount() > transfer.expires || player.level() != transfer.destination) return;
            Entity entity = target(transfer);
            if (entity == null || entity.getId() != transfer.targetId || !entity.getUUID().equals(transfer.targetUuid)
                    || !eligible(player, entity, transfer.pos)) return;
            Object current = SableAccess.call(entity, "getControllingPlayer");
            if (current instanceof Optional<?> id && id.isPresent() && !id.get().equals(player.getUUID())) return;
            clearOldInput(transfer);
            if (!Boolean.TRUE.equals(SableAccess.call(entity, "startControlling", transfer.pos, player))) return;
            // When the fallback target is the source itself, it is not released, since the next
            // line sets it again.
            if (transfer.source != entity) SableAccess.call(transfer.source, "setControllingPlayer", (Object) null);
            SableAccess.call(entity, "setControllingPlayer", player.getUUID());
            // Recording the new entity lets a later gate crossing capture this driver again.
            controls.put(entity, new Control(player.getUUID(), transfer.pos));
            pending.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player, packet(transfer, entity, true));
        } catch (ReflectiveOperationException | RuntimeException e) {
            pending.remove(player.getUUID());
            LOG.warn("Could not complete train control handoff", e);
        }
    }

    /**
     * Static state would otherwise outlive the server that filled it.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        pending.clear();
        controls.clear();
    }

    private TrainControlTransit() {}
}
