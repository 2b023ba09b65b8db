/*
 * Places Create trains and a riding player on the client when a train transit packet arrives,
 * keeping each arrival in a map keyed by its transfer token. Each pre-tick retries every arrival
 * until Create's client railway manager holds the train and track graph (the graph is requested
 * once if missing). It then writes decoded wheel data to the carriages, positions their bodies
 * and, for rider arrivals, puts the player on the rider's deck. Post-ticks keep the placed rider
 * pinned and send one position update plus Ready. The server's resume hook finishes the arrival.
 * Arrivals also end at their deadline or on a level change, and every other tick the player's
 * contact with a train deck is reported.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class ClientTrainTransit {
    private static final Logger LOG = LogUtils.getLogger();

    @EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                TrainTransitPayload.clientHandler(ClientTrainTransit::receive);
                TrainContactPayload.resumed = ClientTrainTransit::resume;
            });
        }
    }

    private static final class Arrival {
        /**
         * deadline is an absolute value of the ticks counter. decoded caches wheel data per
         * carriage UUID so each carriage is decoded once across retries.
         */
        final TrainTransitPayload packet; final long deadline;
        final Map<UUID, Object> decoded = new HashMap<>();
        /**
         * placed means the bodies and rider have been positioned and apply is skipped from then
         * on. ready means Ready was sent. requested means a graph request went out.
         */
        Entity player; boolean originalGravity, placed, requested, ready; long placedAt;
        Arrival(TrainTransitPayload packet, long deadline) { this.packet = packet; this.deadline = deadline; }
        boolean rider() { return !packet.riderBody().equals(TrainTransitPayload.NO_RIDER); }
    }

    /**
     * Keyed by transfer token in arrival order; loops iterate over a copy because finish removes
     * entries.
     */
    private static final Map<UUID, Arrival> pending = new LinkedHashMap<>();
    /**
     * level is the ClientLevel the pending arrivals belong to; ticks counts client pre-ticks since
     * load.
     */
    private static ClientLevel level; private static long ticks;

    private static void receive(TrainTransitPayload packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for another dimension, or arriving with no level or player, are dropped.
        if (mc.level == null || mc.player == null || !mc.level.dimension().location().equals(packet.dimension())) return;
        if (level != mc.level) clearAll();
        level = mc.level;
        for (Arrival old : new ArrayList<>(pending.values())) {
            // A new packet ends any arrival for the same train, and a new rider packet ends any
            // earlier rider arrival, so at most one rider arrival is pending.
            if (old.packet.train().equals(packet.train()) ||
                    (old.rider() && !packet.riderBody().equals(TrainTransitPayload.NO_RIDER))) finish(old);
        }
        // Example: at ticks 1000 a cargo-only arrival expires at 1040, a rider arrival at 1100.
        Arrival arrival = new Arrival(packet, ticks + (packet.riderBody().equals(TrainTransitPayload.NO_RIDER) ? 40 : 100));
        if (arrival.rider()) {
            // Gravity is read before grace turns it off, so finish can restore the player's own
            // setting.
            arrival.player = mc.player; arrival.originalGravity = mc.player.isNoGravity(); grace(arrival);
        }
        pending.put(packet.transfer(), arrival); apply(arrival);
    }

    private static void grace(Arrival arrival) {
        if (arrival.player == null) return;
        arrival.player.setNoGravity(true); arrival.player.fallDistance = 0;
        Vec3 velocity = arrival.player.getDeltaMovement();
        // Only downward velocity is cancelled; horizontal motion and upward motion are kept.
        if (velocity.y < 0) arrival.player.setDeltaMovement(velocity.x, 0, velocity.z);
    }

    private static Entity body(Arrival arrival, UUID id) {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return null;
        for (TrainTransitPayload.Carriage pose : arrival.packet.carriages()) if (pose.entity().equals(id)) {
            Entity body = mc.level.getEntity(pose.entityId());
            // Only entities listed in the packet's carriages resolve, and only when the UUID
            // matches and GateVehicleCompat accepts it as a train.
            return body == null || !body.getUUID().equals(id) || !GateVehicleCompat.train(body) ? null : body;
        }
        return null;
    }

    private static boolean loaded(TrainTransitPayload.Carriage pose) {
        return Minecraft.getInstance().level.hasChunkAt(BlockPos.containing(pose.position()));
    }

    private static void apply(Arrival arrival) {
        Minecraft mc = Minecraft.getInstance(); TrainTransitPayload packet = arrival.packet;
        // Once placed, apply does nothing, and it also stops if the client level has changed under
        // the arrival.
        if (arrival.placed || mc.level != level) return;
        try {
            Object manager = Class.forName("com.simibubi.create.CreateClient").getField("RAILWAYS").get(null);
            Object train = ((Map<?, ?>) manager.getClass().getField("trains").get(manager)).get(packet.train());
            Object graph = ((Map<?, ?>) manager.getClass().getField("trackNetworks").get(manager)).get(packet.graph());
            // A missing train just waits for a later tick. A missing graph sends one request and
            // waits.
            if (train == null) return; if (graph == null) { requestGraph(arrival); return; }
            Entity context = null;
            for (TrainTransitPayload.Carriage pose : packet.carriages()) {
                // The context body is the first loaded carriage with a contraption; for a rider
                // arrival only the rider's own carriage can qualify.
                if (!loaded(pose) || (arrival.rider() && !pose.entity().equals(packet.riderBody()))) continue;
                Entity candidate = body(arrival, pose.entity());
                if (candidate != null && SableAccess.call(candidate, "getContraption") != null) { context = candidate; break; }
            }
            if (context == null) return;
            List<?> cars = (List<?>) train.getClass().getField("carriages").get(train);
            // Every carriage's wheel data must resolve against the client graph before anything is moved
            for (TrainTransitPayload.Carriage pose : packet.carriages()) {
                // An index past the client's carriage list means the train is not fully synced
                // yet, so the whole placement waits.
                if (pose.index() >= cars.size()) return;
                Object data = arrival.decoded.get(pose.entity());
                if (data == null) { data = TrainPoseSync.decode(pose.wheels()); arrival.decoded.put(pose.entity(), data); }
                if (!TrainPoseSync.graphReady(data, graph)) { requestGraph(arrival); return; }
            }
            // Wheels are written for all carriages, then all anchors updated, then bodies moved;
            // each pass finishes before the next begins.
            for (TrainTransitPayload.Carriage pose : packet.carriages())
                TrainPoseSync.applyWheels(context, cars.get(pose.index()), graph, arrival.decoded.get(pose.entity()));
            for (TrainTransitPayload.Carriage pose : packet.carriages()) SableAccess.call(cars.get(pose.index()), "updateContraptionAnchors");
            for (TrainTransitPayload.Carriage pose : packet.carriages()) {
                Entity body = body(arrival, pose.entity());
                // Carriages whose body or chunk is not loaded keep their wheel data but are not
                // moved.
                if (body == null || !loaded(pose) || SableAccess.call(body, "getContraption") == null) continue;
                TrainPoseSync.apply(body, cars.get(pose.index()), graph, packet.graph(), arrival.decoded.get(pose.entity()));
                body.setPos(pose.position()); body.getClass().getField("yaw").setFloat(body, pose.yaw());
                body.getClass().getField("pitch").setFloat(body, pose.pitch()); TrainPoseSync.resetMotion(body);
            }
            // Cargo-only arrivals are done once the bodies are placed.
            if (!arrival.rider()) { finish(arrival); return; }
            TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(context, packet.riderAnchor(), packet.velocity());
            Vec3 point = motion.position(); mc.player.absMoveTo(point.x, point.y, point.z, packet.yaw(), packet.pitch());
            mc.player.setDeltaMovement(motion.velocity()); mc.player.fallDistance = 0;
            SableAccess.call(context, "registerColliding", mc.player);
            // placedAt lets the post-tick send Ready no earlier than the tick after placement.
            arrival.placed = true; arrival.placedAt = ticks;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Train client arrival failed", error); finish(arrival);
        }
    }

    private static void requestGraph(Arrival arrival) throws ReflectiveOperationException {
        // Only one graph request is sent per arrival, however many ticks find the graph missing.
        if (arrival.requested) return; arrival.requested = true;
        // Create's request packet is built by name with the graph's network id and sent as a
        // payload.
        Object packet = Class.forName("com.simibubi.create.content.trains.graph.TrackGraphRequestPacket")
                .getConstructor(int.class).newInstance(arrival.packet.graphNetId());
        PacketDistributor.sendToServer((CustomPacketPayload) packet);
    }

    @SubscribeEvent public static void before(ClientTickEvent.Pre event) {
        ticks++; Minecraft mc = Minecraft.getInstance();
        // A level change finishes every arrival and adopts the new level without processing it
        // this tick.
        if (mc.level != level) { clearAll(); level = mc.level; return; }
        for (Arrival arrival : new ArrayList<>(pending.values())) {
            // An arrival ends at its deadline or when the player entity was replaced; otherwise
            // grace is reapplied and placement retried.
            if (ticks >= arrival.deadline || (arrival.player != null && arrival.player != mc.player)) finish(arrival);
            else { grace(arrival); apply(arrival); }
        }
    }

    @SubscribeEvent public static void after(ClientTickEvent.Post event) {
        for (Arrival arrival : new ArrayList<>(pending.values())) if (arrival.rider() && arrival.placed) try {
            Minecraft mc = Minecraft.getInstance(); Entity body = body(arrival, arrival.packet.riderBody());
            if (mc.player == null || body == null) continue;
            Vec3 anchor = (Vec3) SableAccess.call(body, "toGlobalVector", arrival.packet.riderAnchor(), 1F);
            // The anchor is turned into world space and checked for deck support; until the deck
            // supports the player there, nothing is moved or sent.
            if (!TrainDeckPassengers.supportsAt(mc.player, body, anchor)) continue;
            TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(body, arrival.packet.riderAnchor(), arrival.packet.velocity());
            // The player is pinned to the deck every post-tick while keeping their own view
            // rotation.
            mc.player.absMoveTo(motion.position().x, motion.position().y, motion.position().z, mc.player.getYRot(), mc.player.getXRot());
            mc.player.setDeltaMovement(motion.velocity()); mc.player.fallDistance = 0; SableAccess.call(body, "registerColliding", mc.player);
            UUID token = arrival.packet.transfer();
            if (!arrival.ready && ticks > arrival.placedAt) {
                // The movement packet goes out before Ready so the server has the deck position
                // when it handles Ready, and this happens only once per arrival.
                arrival.ready = true; mc.player.connection.send(new ServerboundMovePlayerPacket.PosRot(
                        mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot(), mc.player.getXRot(), mc.player.onGround()));
                PacketDistributor.sendToServer(new TrainTransitPayload.Ready(token));
            }
        } catch (ReflectiveOperationException | RuntimeException error) { LOG.error("Train deck readiness check failed", error); finish(arrival); }
        reportContact();
    }

    public static boolean protectedRider(Entity entity) {
        // True for a rider in a deck transfer or the player of any pending rider arrival.
        return ClientTrainDeckTransfer.protectedRider(entity) || pending.values().stream().anyMatch(a -> a.rider() && a.player == entity);
    }

    public static boolean heldBody(Entity entity) {
        // A carriage counts as held only after a rider arrival has been placed.
        return pending.values().stream().anyMatch(a -> a.rider() && a.placed &&
                a.packet.carriages().stream().anyMatch(c -> c.entity().equals(entity.getUUID())));
    }

    private static void resume(UUID token) {
        // Tokens with no pending arrival are ignored.
        Arrival arrival = pending.get(token); if (arrival == null) return;
        try {
            Entity body = body(arrival, arrival.packet.riderBody());
            if (body != null) {
                TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(body, arrival.packet.riderAnchor(), arrival.packet.velocity());
                // Places the rider one last time and resumes motion on every carriage that
                // resolves; finish runs in finally even if this throws.
                Minecraft mc = Minecraft.getInstance(); mc.player.setPos(motion.position()); mc.player.setDeltaMovement(motion.velocity());
                SableAccess.call(body, "registerColliding", mc.player);
                for (TrainTransitPayload.Carriage pose : arrival.packet.carriages()) {
                    Entity carriage = body(arrival, pose.entity());
                    if (carriage != null) TrainPoseSync.resumeMotion(carriage);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) { LOG.error("Train rider resume failed", error); }
        finally { finish(arrival); }
    }

    /**
     * UUID of the last body reported as touched; NO_RIDER means none.
     */
    private static UUID reported = TrainTransitPayload.NO_RIDER;
    private static void reportContact() {
        // Skipped while the player is protected, and on odd tick counts, so contact goes out at
        // most every second tick.
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null || protectedRider(mc.player) || ticks % 2 != 0) return;
        try {
            // Searches a box grown by 2 horizontally and 1 vertically around the player, and only
            // the first deck-ready body is reported.
            for (Entity body : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(2, 1, 2), GateVehicleCompat::train)) {
                if (!TrainDeckPassengers.deckReady(mc.player, body)) continue;
                Vec3 feet = (Vec3) SableAccess.call(body, "toLocalVector", mc.player.position(), 1F);
                // Look and velocity are turned into body-local directions by converting the tip
                // points and subtracting the local feet.
                Vec3 look = ((Vec3) SableAccess.call(body, "toLocalVector", mc.player.position().add(mc.player.getLookAngle()), 1F)).subtract(feet);
                Vec3 velocity = ((Vec3) SableAccess.call(body, "toLocalVector", mc.player.position().add(mc.player.getDeltaMovement()), 1F)).subtract(feet);
                PacketDistributor.sendToServer(new TrainContactPayload(body.getUUID(), feet, look, velocity));
                reported = body.getUUID(); return;
            }
            // On leaving the deck a single clearing packet with zero vectors is sent, then
            // reporting stays quiet.
            if (!reported.equals(TrainTransitPayload.NO_RIDER)) {
                PacketDistributor.sendToServer(new TrainContactPayload(TrainTransitPayload.NO_RIDER, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO));
                reported = TrainTransitPayload.NO_RIDER;
            }
        } catch (ReflectiveOperationException | RuntimeException error) { LOG.debug("Train deck contact not available", error); }
    }

    private static void finish(Arrival arrival) {
        if (arrival.player != null) arrival.player.setNoGravity(arrival.originalGravity);
        // Restores gravity, drops the arrival, and empties its decode cache.
        pending.remove(arrival.packet.transfer()); arrival.decoded.clear();
    }
    /**
     * Also resets the contact report, so the next deck contact is sent fresh.
     */
    private static void clearAll() { for (Arrival arrival : new ArrayList<>(pending.values())) finish(arrival); level = null; reported = TrainTransitPayload.NO_RIDER; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clearAll(); }
    private ClientTrainTransit() {}
}
