/*
 * Moves the local player onto a train carriage deck after a standing-rider transfer, one transfer
 * at a time. receive, registered in client setup as the payload's client hook, stores the packet
 * and resets the counters. Each pre-tick binds the current player as the rider, turns off gravity
 * and fall damage, and gives up after 200 ticks. Each post-tick waits until the target carriage
 * body is resolved and set up, places the rider on its deck, and sends Ready after enough stable
 * ticks. A matching release token does a last placement and clears the state, and clear restores
 * the rider's gravity.
 */
package com.welbelix.wayfarer;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class ClientTrainDeckTransfer {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * The single active transfer; null means idle, and every tick handler returns early on it.
     */
    private static TrainStandingTransferPayload pending;
    /**
     * ticks drives the timeout; stableTicks counts consecutive post-ticks in which the deck was
     * found and the rider placed; bound marks that a pre-tick has taken the player as rider;
     * requested stops body motion from being resumed twice.
     */
    private static Entity rider; private static int ticks, stableTicks; private static boolean bound, requested;

    @EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            // Both hooks are assigned inside enqueueWork, so they are set on the main thread
            // during client setup.
            event.enqueueWork(() -> {
                TrainStandingTransferPayload.client = ClientTrainDeckTransfer::receive;
                TrainStandingTransferPayload.released = ClientTrainDeckTransfer::release;
            });
        }
    }

    private static void receive(TrainStandingTransferPayload packet) {
        // A new packet replaces any earlier one, and clear first gives the old rider back its
        // gravity.
        clear(); pending = packet; ticks = stableTicks = 0; bound = requested = false;
    }
    /**
     * True only while a transfer is pending and the entity is the bound rider.
     */
    public static boolean protectedRider(Entity entity) { return pending != null && rider == entity; }

    @SubscribeEvent public static void before(ClientTickEvent.Pre event) {
        if (pending == null) return; Minecraft mc = Minecraft.getInstance();
        // 200 client ticks is about ten seconds at the usual 20 ticks per second, counted from
        // receive whether or not the deck ever loaded.
        if (++ticks >= 200) { LOG.warn("Standing train rider client arrival timed out: carriage={}, bound={}, stable={}", pending.body(), bound, stableTicks); clear(); return; }
        // Before binding, a missing level or another dimension only means waiting, for example mid
        // dimension change. Once bound, leaving the packet's dimension abandons the transfer.
        if (mc.level == null || mc.player == null || !mc.level.dimension().location().equals(pending.dimension())) { if (bound) clear(); return; }
        // If the player entity was replaced, the old one gets its gravity back and the stability
        // count starts again for the new one.
        if (rider != mc.player) { if (rider != null) rider.setNoGravity(pending.originalGravity()); rider = mc.player; stableTicks = 0; }
        bound = true; rider.setNoGravity(true); rider.fallDistance = 0;
    }

    private static Entity body() {
        Minecraft mc = Minecraft.getInstance(); if (pending == null || mc.level == null) return null;
        Entity body = mc.level.getEntity(pending.bodyId());
        // The network id is checked against the packet's UUID and liveness, so a reused id that
        // now names another entity resolves to null.
        return body == null || !body.getUUID().equals(pending.body()) || !body.isAlive() ? null : body;
    }

    /**
     * Needs a contraption, a carriage, that carriage's dimensional entry for the body's level with
     * pointsInitialised set, and firstPositionUpdate cleared on the body. A missing field throws,
     * and the post-tick handler catches it.
     */
    private static boolean initialized(Entity body) throws ReflectiveOperationException {
        if (SableAccess.call(body, "getContraption") == null) return false;
        Object carriage = SableAccess.call(body, "getCarriage");
        if (carriage == null) return false;
        Object dimension = SableAccess.call(carriage, "getDimensional", body.level());
        return dimension != null && dimension.getClass().getField("pointsInitialised").getBoolean(dimension) &&
                !body.getClass().getField("firstPositionUpdate").getBoolean(body);
    }

    private static boolean align(Entity body) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.getInstance();
        TrainRiderMotion.Arrival motion = TrainRiderMotion.arrival(body, pending.feet(), pending.velocity());
        // Placement is refused while the chunk at the computed point is unloaded or the deck does
        // not support the rider there, and the caller treats a refusal as an unstable tick.
        if (!mc.level.hasChunkAt(BlockPos.containing(motion.position())) || !TrainDeckPassengers.supportsAt(rider, body, motion.position())) return false;
        rider.setPos(motion.position()); rider.setDeltaMovement(motion.velocity()); rider.setOnGround(true); rider.fallDistance = 0;
        SableAccess.call(body, "registerColliding", rider); return true;
    }

    @SubscribeEvent public static void after(ClientTickEvent.Post event) {
        if (pending == null || rider == null || !bound) return; Entity body = body();
        try {
            // Any failed step resets stableTicks, so Ready only follows five good ticks in a row.
            if (body == null || !initialized(body) || !align(body)) { stableTicks = 0; return; }
            if (++stableTicks < 5) return;
            // Example: at stableTicks 5, motion is resumed once and Ready is sent. Ticks 6 to 9
            // send nothing, 10 sends Ready again, and so on until release.
            if (!requested) { TrainPoseSync.resumeMotion(body); requested = true; }
            if (stableTicks % 5 == 0) PacketDistributor.sendToServer(new TrainStandingTransferPayload.Ready(pending.transfer()));
        } catch (ReflectiveOperationException | RuntimeException failure) { LOG.error("Standing train rider destination deck could not be loaded", failure); clear(); }
    }

    private static void release(UUID token) {
        // A release whose token differs from the pending transfer is a stale one and is ignored.
        if (pending == null || !pending.transfer().equals(token)) return;
        // The result of align is ignored here, and clear runs in finally, so the transfer ends
        // even if the deck is not ready or a step throws.
        try { Entity body = body(); if (rider != null && body != null && initialized(body)) { align(body); TrainPoseSync.resumeMotion(body); SableAccess.call(body, "registerColliding", rider); LOG.info("SG Mobs standing train rider released onto loaded deck: carriage={}", pending.body()); } }
        catch (ReflectiveOperationException | RuntimeException failure) { LOG.error("Standing train rider deck handoff failed", failure); }
        finally { clear(); }
    }

    /**
     * Gravity is restored only while both the rider and the packet are still known, because
     * originalGravity comes from the packet.
     */
    private static void clear() { if (rider != null && pending != null) rider.setNoGravity(pending.originalGravity()); pending = null; rider = null; bound = false; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    private ClientTrainDeckTransfer() {}
}
