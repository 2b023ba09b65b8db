/*
 * Applies an aircraft transit on the client once the server has sent it. receive stores the
 * payload and gives it 100 client ticks, and apply is retried every tick until the client is in
 * the payload's dimension and every listed ship is loaded and finalized. It then snaps all ship
 * poses at once and places the player at the anchor point in the world, keeping the view, velocity
 * and fall distance in step. Each snapped ship gets a guard that calls discardOld before and after
 * every client tick for 40 ticks. All state is static and shared between the tick handlers, and a
 * level change clears it.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sgjourney_mobs")
public final class ClientAircraftTransit {
    /**
     * Ship id to guard; each guard keeps the ship's body, the payload tick passed to discardOld
     * and the tick after which it is dropped.
     */
    private static final Map<UUID, Guard> guards = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * The client level seen last, compared each tick to detect a disconnect or dimension switch.
     */
    private static ClientLevel level;
    private static AircraftTransitPayload pending;
    /**
     * Client tick counter, advanced only in before, used for the deadline and guard expiry.
     */
    private static long ticks;
    private static long deadline;

    private record Guard(Object body, int tick, long expires) {}

    @EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD, modid = "sgjourney_mobs")
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork registers receive as the payload's client handler from within the setup
            // work queue.
            event.enqueueWork(
                    () -> AircraftTransitPayload.clientHandler(ClientAircraftTransit::receive)
            );
        }
    }

    /**
     * A new payload replaces any earlier one and drops its guards. Example: received at tick 500
     * gives deadline 600, so the payload is abandoned at tick 601 if still unapplied.
     */
    private static void receive(AircraftTransitPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        guards.clear();
        level = minecraft.level;
        pending = payload;
        deadline = ticks + 100;
        apply();
    }

    private static void apply() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning keeps pending intact, so the transit is retried on later ticks, for example
        // after the player reaches the target dimension.
        if (pending == null
                || minecraft.player == null
                || minecraft.level == null
                || !minecraft.level.dimension().location().equals(pending.dimension())) {
            return;
        }
        try {
            Object container = SableAccess.call(
                    SableAccess.type("api.sublevel.SubLevelContainer"),
                    "getContainer",
                    minecraft.level);
            // No container yet means the level is not ready; the next tick tries again.
            if (container == null) return;
            // Wait until every ship of the transit is loaded and finalized on the client.
            Map<UUID, Object> bodies = new HashMap<>();
            for (AircraftTransitPayload.Ship ship : pending.ships()) {
                Object body = SableAccess.call(container, "getSubLevel", ship.id());
                // Bodies are collected before any pose is touched, so ships are snapped either all
                // together or not at all.
                if (body == null || !(Boolean) SableAccess.call(body, "isFinalized")) return;
                bodies.put(ship.id(), body);
            }
            for (AircraftTransitPayload.Ship ship : pending.ships()) {
                Object body = bodies.get(ship.id());
                AircraftPoseSync.snap(body, ship.pose(), pending.tick());
                // Each guard lasts 40 ticks: applied at tick 200 it expires at 240 and is removed
                // at tick 241.
                guards.put(ship.id(), new Guard(body, pending.tick(), ticks + 40));
            }
            AircraftViewReset.reset(minecraft.gameRenderer);
            Object body = bodies.get(pending.body());
            // The anchor is in the body's local space; transforming it by the body's logical pose
            // gives the world position for the player.
            Object pose = SableAccess.call(body, "logicalPose");
            Vec3 position = (Vec3) SableAccess.call(pose, "transformPosition", pending.anchor());
            minecraft.player.absMoveTo(
                    position.x, position.y, position.z, pending.yaw(), pending.pitch());
            AircraftViewReset.align(minecraft.player, pending.yaw(), pending.pitch());
            minecraft.player.setDeltaMovement(pending.velocity());
            minecraft.player.fallDistance = 0.0F;
            SableRingSpace.track(minecraft.player, body);
            AircraftPoseClearance.arrived(minecraft.player, pending.body());
            // pending is cleared only after a complete application, which stops further retries.
            pending = null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // On failure the whole transit is abandoned and its guards dropped rather than retried
            // every tick.
            pending = null;
            guards.clear();
            LOG.error("Aircraft passenger client synchronization failed", error);
        }
    }

    @SubscribeEvent
    public static void before(ClientTickEvent.Pre event) {
        ticks++;
        Minecraft minecraft = Minecraft.getInstance();
        // A level change means a disconnect or dimension switch, which invalidates guards and any
        // pending work that does not target the new level.
        if (minecraft.level != level) {
            guards.clear();
            if (pending != null && (minecraft.level == null
                    || !minecraft.level.dimension().location().equals(pending.dimension()))) {
                pending = null;
            }
            level = minecraft.level;
        }
        // Past the deadline the payload is dropped; apply then returns at once because pending is
        // null.
        if (ticks > deadline) pending = null;
        apply();
        prune();
    }

    @SubscribeEvent
    public static void after(ClientTickEvent.Post event) {
        // Pruning after the tick as well as before it runs discardOld on both sides of the client
        // tick.
        prune();
    }

    private static void prune() {
        Iterator<Guard> iterator = guards.values().iterator();
        while (iterator.hasNext()) {
            Guard guard = iterator.next();
            // Expired guards are removed before any cleanup call.
            if (ticks > guard.expires) {
                iterator.remove();
                continue;
            }
            try {
                AircraftPoseSync.discardOld(guard.body, guard.tick);
            } catch (ReflectiveOperationException | RuntimeException error) {
                // A failing guard is removed so the same error is logged only once.
                iterator.remove();
                LOG.error("Aircraft stale snapshot cleanup failed", error);
            }
        }
    }

    private ClientAircraftTransit() {}
}
