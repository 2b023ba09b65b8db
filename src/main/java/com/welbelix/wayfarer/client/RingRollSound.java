/*
 * Drives client audio for gates near the player. clientTick is called with a gate. It starts an
 * idle loop while the gate's wormhole is open, and a Motion, an optional start sound plus a
 * rotation loop, while its ring moves. Both are stored in static maps keyed by the block entity.
 * It replaces a sound that has gone silent after 20 ticks. Each Loop recomputes its volume and
 * position every tick and stops itself once its gate becomes inaudible or leaves the state the
 * sound belongs to. The ClientTickEvent.Post cleanup drops map entries whose gates no longer
 * qualify. It plays a one-shot stop cue when a dialing ring comes to rest.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.GateAudio;
import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.core.DialingTimeline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Ring-roll and open-wormhole idle sounds for gates near the player, plus the ring stop cue. */
@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class RingRollSound {
    private RingRollSound() {}

    /**
     * At most one Motion and one idle loop exist per gate; each entry is removed by cleanup once
     * its gate stops qualifying.
     */
    private static final Map<GateBlockEntity, Motion> MOTION = new HashMap<>();
    private static final Map<GateBlockEntity, Loop> IDLE = new HashMap<>();

    /** One ring rotation: an optional start sound plus the rotation loop. */
    private static final class Motion {
        /**
         * Game time when the sound was started; clientTick waits 20 ticks past it before checking
         * whether the sound manager still plays it.
         */
        final long born;
        final Loop start;
        final Loop loop;
        final boolean stopCue;

        Motion(GateBlockEntity gate, boolean startup) {
            born = gate.getLevel().getGameTime();
            stopCue = dialingMotion(gate);
            // The start sound, and the stop cue later, require an outgoing mechanical dial that is
            // not closing.
            startup &= stopCue;
            start = startup ? new Loop(gate, GateAudio.rotationId(gate, true), Kind.START, born) : null;
            loop = new Loop(
                    gate,
                    GateAudio.rotationId(gate, false),
                    startup ? Kind.ROTATION : Kind.MID_ROTATION,
                    born);
            if (start != null) play(start);
            play(loop);
        }

        void stop() {
            if (start != null) halt(start);
            halt(loop);
        }
    }

    private enum Kind { START, ROTATION, MID_ROTATION, IDLE }

    public static boolean moving(final GateBlockEntity gate) {
        if (gate.isRemoved()) return false;
        // Pegasus gates derive ring movement from DialingTimeline, using the address length and
        // elapsed time; all other gates report it themselves.
        if (gate.pegasus()) {
            return gate.mechanicalDialing()
                    && !gate.incoming()
                    && !gate.cancelling()
                    && gate.running()
                    && DialingTimeline.ringMoving(gate.addressLength(), gate.elapsed(0f));
        }
        return gate.ringMoving(0f);
    }

    /** True while the gate is mechanically dialing out and has not started closing. */
    public static boolean dialingMotion(final GateBlockEntity gate) {
        return !gate.isRemoved() && gate.mechanicalDialing() && !gate.incoming()
                && gate.running() && !gate.cancelling() && gate.closingAge(0f) < 0.0;
    }

    private static boolean audible(final GateBlockEntity gate) {
        var mc = Minecraft.getInstance();
        // Requires the same level, nonzero master and block volumes, and the player within max(48,
        // radius + 24) of the portal centre: 48 blocks for radius 10, 64 blocks for radius 40.
        return !gate.isRemoved() && gate.functional() && mc.level == gate.getLevel()
                && mc.player != null && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f
                && mc.options.getSoundSourceVolume(SoundSource.BLOCKS) > 0f
                && mc.player.position().distanceToSqr(gate.portalCenter())
                        < Math.pow(Math.max(48.0, gate.portalRadius() + 24.0), 2);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, GateBlockEntity gate) {
        if (!audible(gate)) return;
        var manager = Minecraft.getInstance().getSoundManager();
        long now = level.getGameTime();
        // Keep an idle hum running while the wormhole is open, restarting it if it died.
        if (gate.isWormholeOpen()) {
            var idle = IDLE.get(gate);
            // The idle loop is restarted if it is missing, has stopped, or is more than 20 ticks
            // old and no longer active in the sound manager.
            if (idle == null || idle.isStopped() || (now - idle.born > 20 && !manager.isActive(idle))) {
                if (idle != null) halt(idle);
                var started = new Loop(gate, "gate_idle", Kind.IDLE, now);
                IDLE.put(gate, started);
                play(started);
            }
        }
        if (!moving(gate)) return;
        var old = MOTION.get(gate);
        if (old == null) {
            // A fresh rotation with at least 29 units of travel left gets the start sound; joining
            // with 10 units left gives only the mid-rotation loop.
            MOTION.put(gate, new Motion(gate, gate.ringMovementRemaining(0f) >= 29.0));
        } else if (now - old.born > 20 && !manager.isActive(old.loop)) {
            // The loop is no longer playing; replace it.
            old.stop();
            MOTION.put(gate, new Motion(gate, false));
        }
    }

    private static void play(Loop sound) {
        if (sound.getLocation() != null) Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void halt(Loop sound) {
        // Marks the sound stopped before asking the manager to stop it, so isStopped reports it
        // done even if the manager had not started it.
        sound.finish();
        Minecraft.getInstance().getSoundManager().stop(sound);
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        final GateBlockEntity gate;
        final Kind kind;
        final long born;

        Loop(GateBlockEntity gate, String id, Kind kind, long born) {
            super(Objects.requireNonNull(GateAudio.event(id)), SoundSource.BLOCKS,
                    SoundInstance.createUnseededRandom());
            this.gate = gate;
            this.kind = kind;
            this.born = born;
            // The start sound plays once; every other kind loops until stopped.
            this.looping = kind != Kind.START;
            this.relative = false;
            // The real volume is set on each tick.
            this.volume = 0.01f;
            this.pitch = 1.0f;
            // The sound is placed at the portal centre and moved again every tick, so it follows
            // the gate's current centre.
            position();
        }

        private void position() {
            var center = gate.portalCenter();
            x = center.x;
            y = center.y;
            z = center.z;
        }

        void finish() { stop(); }
        @Override
        public boolean canStartSilent() {
            // Allows the manager to start the sound at a low volume, since tick raises it
            // afterward.
            return true;
        }

        @Override
        public void tick() {
            // Idle loops end when the wormhole closes; every other kind ends when the ring stops
            // moving.
            if (!audible(gate) || (kind == Kind.IDLE ? !gate.isWormholeOpen() : !moving(gate))) {
                stop();
                return;
            }
            position();
            // Clamped at zero so a born time ahead of the level clock never yields a negative age.
            double age = Math.max(0L, gate.getLevel().getGameTime() - born);
            double fade = Math.min(1.0, age / 10.0);
            if (kind == Kind.START) {
                if (age >= 10.0) {
                    stop();
                    return;
                }
                // Fades from 1.5 to 0 over 10 ticks: at age 5 the volume is 0.75.
                volume = (float) (1.5D * (1.0 - fade));
            } else if (kind == Kind.IDLE) {
                // Ramps to 0.55 over 6 ticks: at age 3 the volume is 0.275.
                volume = (float) (0.55D * Math.min(1.0, age / 6.0));
            } else {
                // Fade in over 10 ticks (except mid-rotation) and fade out over the last 2 units of travel.
                volume = (float) (1.5D * (kind == Kind.MID_ROTATION ? 1.0D : fade)
                        * Math.min(1.0D, Math.max(0.0D, gate.ringMovementRemaining(0f)) / 2.0D));
            }
        }
    }

    @SubscribeEvent
    public static void cleanup(ClientTickEvent.Post event) {
        Iterator<Map.Entry<GateBlockEntity, Motion>> roll = MOTION.entrySet().iterator();
        while (roll.hasNext()) {
            var entry = roll.next();
            var gate = entry.getKey();
            // Entries whose gate is still audible and moving are kept.
            if (audible(gate) && moving(gate)) continue;
            // The sounds are stopped and the entry removed first; the stop cue is then checked
            // against the gate's current state.
            entry.getValue().stop();
            roll.remove();
            // Play the stop cue once the ring settles while the gate is still dialing.
            if (entry.getValue().stopCue && dialingMotion(gate) && audible(gate) && !moving(gate)
                    && !gate.pegasus() && !gate.universe()) {
                var center = gate.portalCenter();
                var stop = GateAudio.event("gate_ring_roll_stop");
                // If the stop sound event is not found, no cue is played.
                if (stop != null) Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                        stop, SoundSource.BLOCKS, 1f, 1f, SoundInstance.createUnseededRandom(), center.x, center.y, center.z));
            }
        }
        Iterator<Map.Entry<GateBlockEntity, Loop>> idle = IDLE.entrySet().iterator();
        while (idle.hasNext()) {
            var entry = idle.next();
            // Idle loops are kept only while their gate is audible and its wormhole is still open.
            if (audible(entry.getKey()) && entry.getKey().isWormholeOpen()) continue;
            halt(entry.getValue());
            idle.remove();
        }
    }
}
