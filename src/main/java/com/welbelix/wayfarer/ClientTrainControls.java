/*
 * Reconnects the player to a train's driving controls on the client after a server handoff, using
 * a token to pair messages. A non-commit payload becomes pending and opens a 200-tick window. Each
 * client tick, apply checks keys, dimension, the train entity, its contraption and carriage, and
 * reach to the controls, then sends Ready to the server at most every 10 ticks. A commit payload
 * with the same token then starts controlling through the controls handler class found by
 * reflection. Cancelled tokens are remembered for 240 ticks so late payloads for them are ignored.
 */
package com.welbelix.wayfarer;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sgjourney_mobs")
public final class ClientTrainControls {
    private static TrainControlPayload pending;
    /**
     * Token to the tick after which it is forgotten; tick removes expired entries.
     */
    private static final Map<UUID, Long> cancelled = new HashMap<>();
    private static long ticks;
    private static long deadline;
    /**
     * Starts at -20 for a new token so the first Ready is sent on the first successful check,
     * since ticks - (-20) is at least 10.
     */
    private static long lastAck;

    @EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD, modid = "sgjourney_mobs")
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> TrainControlPayload.client = ClientTrainControls::receive);
        }
    }

    private static void receive(TrainControlPayload payload) {
        // Payloads for a recently cancelled token are dropped, whether commit or not.
        if (cancelled.containsKey(payload.token())) return;
        if (payload.commit()) {
            // A commit is taken only when it matches the token already pending; a commit for
            // anything else is ignored.
            if (pending == null || !pending.token().equals(payload.token())) return;
            pending = payload;
        } else {
            // Only a new token resets the window and acknowledgement timer. Example: first seen at
            // tick 1000 gives deadline 1200; repeats of the same token keep that deadline.
            if (pending == null || !pending.token().equals(payload.token())) {
                deadline = ticks + 200;
                lastAck = -20;
            }
            pending = payload;
        }
        apply();
    }

    private static void apply() {
        if (pending == null) return;
        Minecraft client = Minecraft.getInstance();
        // Losing the player or level, or passing the deadline, cancels the token instead of
        // waiting.
        if (client.player == null || client.level == null || ticks > deadline) {
            cancel();
            return;
        }
        try {
            long window = client.getWindow().getWindow();
            Class<?> controls = Class.forName(
                    "com.simibubi.create.foundation.utility.ControlsUtil");
            // Escape or sneak aborts the reconnection.
            if (InputConstants.isKeyDown(window, 256)
                    || Boolean.TRUE.equals(SableAccess.call(controls, "isActuallyPressed", client.options.keyShift))) {
                cancel();
                return;
            }
            // A different dimension means waiting, not cancelling; the deadline still applies.
            if (!client.level.dimension().location().equals(pending.dimension())) return;
            // The entity is found by its network id and must also carry the payload's UUID, be
            // alive and be a train.
            Entity entity = client.level.getEntity(pending.entityId());
            if (entity == null
                    || !entity.isAlive()
                    || !entity.getUUID().equals(pending.entity())
                    || !GateVehicleCompat.train(entity)) return;
            if (SableAccess.call(entity, "getContraption") == null
                    || SableAccess.call(entity, "getCarriage") == null) return;
            // The player must be within 8 blocks of the controls' centre, as judged by the
            // entity's canInteractWithBlock.
            if (!Boolean.TRUE.equals(SableAccess.call(
                    entity,
                    "canInteractWithBlock",
                    client.player,
                    pending.controls().getCenter(),
                    8.0))) return;
            // Before the commit arrives, a passing check only resends Ready, throttled to once per
            // 10 ticks.
            if (!pending.commit()) {
                if (ticks - lastAck >= 10) {
                    PacketDistributor.sendToServer(new TrainControlPayload.Ready(pending.token()));
                    lastAck = ticks;
                }
                return;
            }
            Class<?> contraption = Class.forName(
                    "com.simibubi.create.content.contraptions.actors.trainControls.ControlsHandler");
            Collection<?> pressed = (Collection<?>)
                    contraption.getField("currentlyPressed").get(null);
            // The handler's shared currentlyPressed collection is emptied before control starts.
            pressed.clear();
            SableAccess.call(entity, "setControllingPlayer", client.player.getUUID());
            SableAccess.call(contraption, "startControlling", entity, pending.controls());
            // Clearing pending after success stops apply from starting control again on later
            // ticks.
            pending = null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            LogUtils.getLogger().warn("Could not reconnect train driving controls", error);
            cancel();
        }
    }

    private static void cancel() {
        // The token is blocked for 240 ticks after cancellation, so payloads still in flight for
        // it are ignored.
        if (pending != null) cancelled.put(pending.token(), ticks + 240);
        pending = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ticks++;
        // Expired tokens are pruned before apply runs on this tick.
        cancelled.values().removeIf(expiry -> expiry < ticks);
        apply();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops all pending work and cancelled tokens and restarts the counter at 0.
        pending = null;
        cancelled.clear();
        ticks = 0;
    }

    private ClientTrainControls() {}
}
