/*
 * Lets a command user test an incoming raid: run picks the nearest loaded receiving Stargate of
 * any type, starts an incoming connection there, and its callback queues a TestRaidEvent once the
 * wormhole opens. The static ACTIVE_EVENTS list is the state shared between that callback and the
 * server tick handler, which ticks each queued test of the ticking server and drops it once tick
 * reports it is finished. A test finishes when it has spawned three SerpentGuard mobs in front of
 * the gate, been stopped by a closed iris, timed out or lost its connection. Stopping a server
 * discards that server's pending tests.
 */
package com.welbelix.sgjourney_mobs.events;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.stargate.ConnectionStartResult;
import com.welbelix.sgjourney_mobs.stargate.RaidReceiver;
import com.welbelix.sgjourney_mobs.stargate.RequiredGateType;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;
import com.welbelix.wayfarer.GateBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

@EventBusSubscriber(modid = "sgjourney_mobs")
public class CommandIncomingRaidTest {

    /**
     * Holds pending tests for every running server; each entry keeps its own server, so the tick
     * and stop handlers touch only the entries of the server that fired the event.
     */
    private static final List<TestRaidEvent> ACTIVE_EVENTS = new ArrayList<>();

    /**
     * Returns 1 once the connection has started and 0 when no receiver is found or the receiver
     * refuses the start; a failure reported later, before the wormhole opens, can only send a
     * message because run has already returned.
     */
    public static int run(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        RaidReceiver target = StargateConnectionManager.findNearestReceiver(server, source.getLevel(),
                source.getPosition(), RequiredGateType.ANY);
        if (target == null) {
            source.sendFailure(Component.literal("Could not find an available loaded receiving Stargate near you."));
            return 0;
        }

        ConnectionStartResult result = StargateConnectionManager.startIncomingAtReceiver(server, target,
                "command_incoming_" + UUID.randomUUID(), 900, new StargateConnectionManager.ConnectionCallback() {
                    @Override
                    public void onWormholeOpened(String id, Stargate sender, Stargate receiver) {
                        ACTIVE_EVENTS.add(new TestRaidEvent(server, sender, RaidReceiver.nativeGate(receiver)));
                    }

                    @Override
                    public void onCustomWormholeOpened(String id, GateBlockEntity receiver, UUID session) {
                        // A custom gate has no sender Stargate, so the test gets a null source
                        // gate and tick skips the sender check and the iris disconnect.
                        ACTIVE_EVENTS.add(new TestRaidEvent(server, null, RaidReceiver.custom(receiver, session)));
                    }

                    @Override
                    public void onConnectionFailed(String id) {
                        source.sendFailure(Component.literal("Incoming raid test failed before the wormhole opened."));
                    }
                });

        if (result != ConnectionStartResult.STARTED) {
            source.sendFailure(Component.literal("Receiving gate could not accept the raid test; try again when it is idle."));
            return 0;
        }

        // The true flag also broadcasts the success line to server operators.
        source.sendSuccess(() -> Component.literal("Incoming raid test started at the nearest eligible Stargate."), true);
        return 1;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_EVENTS.removeIf(test -> test.server == event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The server check runs first, so tick and its timeout count advance only on the test's
        // own server; tick returning true removes the entry.
        ACTIVE_EVENTS.removeIf(test -> test.server == event.getServer() && test.tick());
    }

    private static class TestRaidEvent {
        private final MinecraftServer server;
        private final Stargate sourceGate;
        private final RaidReceiver targetGate;
        /**
         * Counts down once per server tick: 900 ticks, about 45 seconds at 20 ticks per second,
         * before the test gives up.
         */
        private int timeout = 900;
        private int retryCooldown;
        private int blockedChecks;

        private TestRaidEvent(MinecraftServer server, Stargate source, RaidReceiver target) {
            this.server = server;
            this.sourceGate = source;
            this.targetGate = target;
        }

        private boolean tick() {
            timeout--;
            // Ends the test without spawning anything when time runs out or either side of the
            // connection is gone or no longer valid; sourceGate is checked only when it is known.
            if (timeout <= 0
                    || (sourceGate != null && !sourceGate.isConnected())
                    || !targetGate.isConnected()
                    || !targetGate.checkValidity()) {
                return true;
            }

            AbstractStargateEntity<?> entity = targetGate.nativeEntity(server);
            // For a native receiver the test waits, staying in the list, until the block entity is
            // loaded, the wormhole is open and the gate is not the dialing side.
            if (targetGate.nativeGate() != null) {
                if (entity == null || !entity.isWormholeOpen() || entity.isDialingOut()) return false;
            }

            if (retryCooldown > 0) {
                retryCooldown--;
                return false;
            }

            // A closed iris blocks the raid; after repeated checks the incoming connection is dropped
            if (entity instanceof IrisStargateEntity iris && iris.irisInfo().getIrisProgress() > 0) {
                // Iris checks are spaced 41 ticks apart: a block at tick t sets the 40-tick
                // cooldown, ticks t+1 to t+40 spend it, and t+41 checks again, so the fourth
                // block, at t+123, ends the test.
                blockedChecks++;
                if (blockedChecks >= 4) {
                    if (sourceGate != null) {
                        // Only a known sender can be told to disconnect; without one the test
                        // simply ends here.
                        sourceGate.bypassDisconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE.withInfo());
                    }
                    return true;
                }
                retryCooldown = 40;
                return false;
            }

            spawnHostiles(server);
            return true;
        }

        private void spawnHostiles(MinecraftServer server) {
            RaidReceiver.Pose pose = targetGate.pose(server);
            // Without a pose nothing spawns, yet tick still returns true, so the test is over
            // either way.
            if (pose == null) return;
            ServerLevel level = pose.level();
            Vec3 center = pose.center();
            Direction facing = pose.facing();
            Vec3 forward = pose.forward();
            // Horizontal vector perpendicular to the gate's forward direction
            Vec3 right = new Vec3(-forward.z, 0, forward.x);

            // For forward (0,0,1), right is (-1,0,0); side offsets for i = 0, 1, 2 are -0.85, 0
            // and 0.85, giving three guards in a row 2.35 blocks out from the gate centre, one
            // block lower, facing the gate's direction.
            for (int i = 0; i < 3; i++) {
                SerpentGuard guard = ModEntities.SERPENT_GUARD.get().create(level);
                // A failed create skips that guard, so fewer than three may spawn.
                if (guard == null) continue;
                double sideOffset = (i - 1) * 0.85D;
                Vec3 spawnPos = center.add(forward.scale(2.35D)).add(right.scale(sideOffset));
                guard.moveTo(spawnPos.x, spawnPos.y - 1, spawnPos.z, facing.toYRot(), 0);
                // finalizeSpawn runs before addFreshEntity, with the EVENT spawn type and the
                // local difficulty, so the guard is set up before it enters the world.
                guard.finalizeSpawn(level, level.getCurrentDifficultyAt(guard.blockPosition()),
                        MobSpawnType.EVENT, null);
                level.addFreshEntity(guard);
            }
        }
    }
}
