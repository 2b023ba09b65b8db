/*
 * Registers the gate, DHD, iris and shield sound events and plays them on the server. Small id
 * helpers turn a gate's variant (universe, pegasus, supergate or plain) into a sound id string.
 * event resolves that id to a SoundEvent, either from a Wayfarer holder or from the map that
 * register fills, and play emits it at the portal centre. Weak-keyed maps hold per-gate state: the
 * game tick of the last failure or travel sound, and the universe gates whose dial-start sound
 * prime already played, which begin then consumes. register must run before event can resolve any
 * map-backed id.
 */
package com.welbelix.wayfarer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GateAudio {
    private GateAudio() {}

    /**
     * Filled only by register; ids absent here, and not in event's switch, resolve to null.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> EVENTS = new HashMap<>();
    /**
     * Game tick of the last permitted failure sound per gate, read and written by permit; weak
     * keys let discarded block entities drop out.
     */
    private static final Map<GateBlockEntity, Long> FAILURES = new WeakHashMap<>();
    /**
     * Same throttle record for travel sounds, kept apart so a failure sound never suppresses a
     * travel sound or the reverse.
     */
    private static final Map<GateBlockEntity, Long> TRAVELERS = new WeakHashMap<>();
    // Universe gates whose dial-start sound has already been played ahead of dialing.
    private static final Set<GateBlockEntity> PRIMED =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Each id is registered in the wayfarer namespace with a fixed hearing range, and its holder
     * is stored in EVENTS; ids such as "gate_kawoosh" are not listed because event maps them to
     * Wayfarer fields.
     */
    public static void register(final DeferredRegister<SoundEvent> sounds) {
        for (final String id : List.of(
            "gate_ring_roll_loop", "gate_ring_roll_stop", "gate_chevron_encode",
            "gate_incoming", "gate_close", "gate_idle", "gate_travel",
            "pegasus_open", "pegasus_roll_start", "pegasus_roll_loop",
            "pegasus_lock", "pegasus_incoming", "pegasus_fail", "universe_dial_start",
            "universe_roll_start", "universe_roll_loop", "universe_lock",
            "universe_top_lock", "universe_open", "universe_close", "universe_fail",
            "dhd_press", "dhd_enter", "pegasus_dhd_press", "pegasus_dhd_enter",
            "iris_open", "iris_close", "iris_hit", "shield_open", "shield_close",
            "shield_idle", "shield_hit")) {
            // DHD sounds carry a shorter range than the gate itself.
            EVENTS.put(id, sounds.register(id, () -> SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath("wayfarer", id), id.contains("dhd_") ? 24.0F : 96.0F)));
        }
    }

    /**
     * Five ids map to holders on Wayfarer and every other id goes through EVENTS. Any
     * RuntimeException or LinkageError while fetching becomes null, so callers must treat null as
     * "play nothing".
     */
    public static SoundEvent event(final String id) {
        try {
            return switch (id) {
                case "gate_kawoosh" -> Wayfarer.KAWOOSH.get();
                case "gate_ring_roll_start" -> Wayfarer.RING_ROLL.get();
                case "gate_chevron_open" -> Wayfarer.CHEVRON_OPEN.get();
                case "gate_chevron_shut" -> Wayfarer.CHEVRON_SHUT.get();
                case "gate_dial_fail" -> Wayfarer.DIAL_FAIL.get();
                default -> EVENTS.containsKey(id) ? EVENTS.get(id).get() : null;
            };
        } catch (final RuntimeException | LinkageError missingRegistry) {
            return null;
        }
    }

    public static String family(final GateBlockEntity gate) {
        // The universe check runs first, so it wins when both flags are set.
        return gate.universe() ? "universe" : gate.pegasus() ? "pegasus" : "gate";
    }

    public static String openingId(final GateBlockEntity gate) {
        return gate.universe() ? "universe_open"
            : gate.pegasus() ? "pegasus_open" : "gate_kawoosh";
    }

    public static int openingLead(final GateBlockEntity gate) {
        return gate.universe() ? 8 : 30;
    }

    /**
     * Yields "universe_fail", "pegasus_fail" or "gate_dial_fail", each matching an id from
     * register or event's switch.
     */
    public static String failureId(final GateBlockEntity gate) {
        final String family = family(gate);
        return family + "_" +
            (gate.universe() || gate.pegasus() ? "fail" : "dial_fail");
    }

    /**
     * A plain gate with start=true gives "gate_ring_roll_start", which event resolves through
     * Wayfarer.RING_ROLL rather than EVENTS.
     */
    public static String rotationId(final GateBlockEntity gate, final boolean start) {
        return gate.universe() ? "universe_roll_" + (start ? "start" : "loop")
            : gate.pegasus() ? "pegasus_roll_" + (start ? "start" : "loop")
            : "gate_ring_roll_" + (start ? "start" : "loop");
    }

    public static String chevronId(final GateBlockEntity gate, final boolean opening,
        final boolean encode, final int chevron) {
        // A null id makes play do nothing, so supergates stay silent on chevrons.
        if (gate.supergate()) return null;
        // Universe and pegasus gates sound only on lock, not on opening; chevron 0 on a universe
        // gate gets the separate top-lock sound.
        if (gate.universe())
            return opening ? null : chevron == 0 ? "universe_top_lock" : "universe_lock";
        if (gate.pegasus()) return opening ? null : "pegasus_lock";
        return opening ? "gate_chevron_open" : encode ? "gate_chevron_encode" : "gate_chevron_shut";
    }

    public static void play(final Level level, final Vec3 position, final String id,
        final float volume) {
        // A null player in playSound sends the sound to every nearby client, so only the server
        // emits it and client-side calls are ignored.
        if (level == null || level.isClientSide || position == null || id == null) return;
        // Lookup or playback errors are swallowed so a missing sound never interrupts gate logic.
        try {
            final SoundEvent sound = event(id);
            if (sound != null) level.playSound(null,
                position.x, position.y, position.z, sound, SoundSource.BLOCKS, volume, 1.0F);
        } catch (final RuntimeException | LinkageError unavailable) {}
    }

    public static void play(final GateBlockEntity gate, final String id, final float volume) {
        if (gate != null) play(gate.getLevel(), gate.portalCenter(), id, volume);
    }

    public static void opening(final GateBlockEntity gate) {
        play(gate, openingId(gate), 2.0F);
    }

    public static void closing(final GateBlockEntity gate) {
        play(gate, gate.universe() ? "universe_close" : "gate_close", 1.5F);
    }

    public static void prime(final GateBlockEntity gate) {
        // Set.add returns false for a gate already primed, so repeated calls play once until begin
        // or clear removes the entry.
        if (!gate.universe() || !PRIMED.add(gate)) return;
        play(gate, "universe_dial_start", 1.5F);
    }

    // Plays the dial-start sound for outgoing universe dials unless it was already primed.
    public static void begin(final GateBlockEntity gate) {
        // remove both tests and consumes the prime. Trace: prime then begin makes remove return
        // true, so the else branch runs and no second sound plays. The else branch also drops any
        // leftover prime for incoming dials or non-universe gates.
        if (!gate.incoming() && gate.universe() && !PRIMED.remove(gate)) {
            play(gate, "universe_dial_start", 1.5F);
        } else {
            PRIMED.remove(gate);
        }
    }

    public static void clear(final GateBlockEntity gate) {
        // Dropping the prime makes the next outgoing begin play the dial-start sound again.
        PRIMED.remove(gate);
    }

    // Server-side throttle: allows at most one sound per gate within the given tick interval.
    private static boolean permit(final Map<GateBlockEntity, Long> times,
        final GateBlockEntity gate, final int interval) {
        // Returning false on the client or without a level means callers never play from there.
        if (gate == null || gate.getLevel() == null || gate.getLevel().isClientSide)
            return false;
        final long now = gate.getLevel().getGameTime();
        final Long old = times.get(gate);
        // With interval 6 and the last sound at tick 100, tick 105 is refused and tick 106
        // allowed. A current time below the stored one counts as allowed and overwrites it.
        // Refused calls leave the timestamp alone, so they don't extend the window.
        if (old != null && now >= old && now - old < interval) return false;
        times.put(gate, now);
        return true;
    }

    public static void failure(final GateBlockEntity gate) {
        if (permit(FAILURES, gate, 6)) play(gate, failureId(gate), 1.5F);
    }

    public static void incoming(final GateBlockEntity gate) {
        // Supergates and universe gates have no incoming sound.
        if (gate.supergate() || gate.universe()) return;
        if (gate.pegasus()) {
            play(gate, "pegasus_incoming", 1.3F);
        } else {
            play(gate, "gate_incoming", 1.3F);
        }
    }

    public static String dhdId(final DhdBlockEntity dhd, final boolean encode) {
        // Supergate controllers reuse the pegasus DHD sounds; encode picks "enter" over "press".
        final String family = dhd.pegasus() || dhd.supergateController()
            ? "pegasus_dhd_" : "dhd_";
        return family + (encode ? "enter" : "press");
    }

    public static void dhd(final DhdBlockEntity dhd, final boolean encode) {
        play(dhd.getLevel(),
            SupergateDhdSpace.position(dhd.getLevel(), dhd.getBlockPos()),
            dhdId(dhd, encode), 1.0F);
    }

    public static void dhdFailure(final DhdBlockEntity dhd) {
        final GateBlockEntity gate = dhd.loadedLinkedGate();
        // Shares the linked gate's FAILURES entry with failure, so gate and DHD failure sounds
        // together play at most once per 6 ticks. With no loaded gate there is no throttle.
        if (gate != null && !permit(FAILURES, gate, 6)) return;
        // Without a linked gate the sound is picked by DHD kind; otherwise it follows the gate's
        // family.
        play(dhd.getLevel(),
            SupergateDhdSpace.position(dhd.getLevel(), dhd.getBlockPos()),
            gate == null ? dhd.pegasus() || dhd.supergateController()
                ? "pegasus_fail" : "gate_dial_fail" : failureId(gate), 1.0F);
    }

    public static void transit(final GateBlockEntity source,
        final GateBlockEntity destination) {
        // Each end is throttled to one travel sound per 4 ticks. A gate that is both source and
        // destination plays only once, and a null destination is refused by permit.
        if (permit(TRAVELERS, source, 4)) play(source, "gate_travel", 0.5F);
        if (destination != source && permit(TRAVELERS, destination, 4))
            play(destination, "gate_travel", 0.5F);
    }
}
