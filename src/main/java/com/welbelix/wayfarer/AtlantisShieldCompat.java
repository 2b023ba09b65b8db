/*
 * Runs a gate's energy-shield iris using an item from the sgjatlantis_dhd namespace. On each tick
 * while the shield is closed, it draws 1200 energy from the gate, topping up from a separate DHD
 * storage, and opens the shield when a simulated draw falls short. It remembers each gate's last
 * closed state in a weak map and plays an opening or closing sound when that state changes. sound
 * prefers the gate's own mapped sound and falls back to the registry entry of the given name.
 */
package com.welbelix.wayfarer;

import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;

public final class AtlantisShieldCompat {
    public static final ResourceLocation ITEM = ResourceLocation.fromNamespaceAndPath(
            "sgjatlantis_dhd", "pegasus_upgraded_shield");
    public static final long ENERGY_PER_TICK = 1200;
    /**
     * Weak keys drop unloaded gates. A gate's first recorded tick stores its state without playing
     * a sound, because no earlier value exists.
     */
    private static final WeakHashMap<GateBlockEntity, Boolean> CLOSED = new WeakHashMap<>();

    private AtlantisShieldCompat() {
    }

    public static boolean isShield(ItemStack stack) {
        // Empty stacks are rejected before the registry lookup.
        return !stack.isEmpty() && ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Draws from the gate first, then from its controlling DHD if that has a separate storage. */
    public static long transfer(GateBlockEntity gate, boolean simulate) {
        // For example, if the gate yields 700, the DHD is asked for 500, for 1200 in total; the
        // identity check keeps a shared storage from being drained twice.
        long accepted = gate.power().depleteEnergy(ENERGY_PER_TICK, simulate);
        AbstractDHDEntity<?> controller = JourneyDhdBridge.controller(gate);
        if (accepted < ENERGY_PER_TICK && controller != null
                && controller.getEnergyStorage() != gate.power()) {
            accepted += controller.getEnergyStorage().depleteEnergy(ENERGY_PER_TICK - accepted, simulate);
        }
        return accepted;
    }

    public static boolean canEngage(GateBlockEntity gate) {
        // Simulating drains nothing, so this only reports whether a full tick's worth is
        // available.
        return transfer(gate, true) >= ENERGY_PER_TICK;
    }

    public static void tick(GateBlockEntity gate) {
        GateIris iris = gate.irisInfo();
        if (!iris.energyShield()) {
            // Forgetting the gate means re-enabling the shield later starts with no stored state,
            // so no sound plays on that first tick.
            CLOSED.remove(gate);
            return;
        }
        if (iris.isIrisClosed()) {
            if (canEngage(gate)) {
                // The real draw only follows a simulation that found the full amount.
                transfer(gate, false);
            } else {
                // Not enough power to hold the shield: retract it.
                iris.openEnergyShield();
            }
        }
        boolean closed = iris.isIrisClosed();
        // put returns the old value, so a change in either direction triggers exactly one sound.
        Boolean previous = CLOSED.put(gate, closed);
        if (previous != null && previous != closed) {
            sound(gate, closed ? "pegasus_shield_closing" : "pegasus_shield_opening", 1.0F);
        }
    }

    /**
     * Plays the gate's own shield sound when one is registered, otherwise the Atlantis sound of that name.
     * Returns false when neither exists.
     */
    public static boolean sound(GateBlockEntity gate, String mappedEvent, float volume) {
        // Client-side or level-less gates play nothing and report false.
        if (gate.getLevel() == null || gate.getLevel().isClientSide) return false;
        String own = switch (mappedEvent) {
            case "pegasus_shield_opening" -> "shield_open";
            case "pegasus_shield_closing" -> "shield_close";
            case "pegasus_shield_hit" -> "shield_hit";
            default -> null;
        };
        if (own != null && GateAudio.event(own) != null) {
            GateAudio.play(gate, own, volume);
            return true;
        }
        Optional<SoundEvent> event = BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("sgjatlantis_dhd", mappedEvent));
        if (event.isEmpty()) return false;
        // A null player means every nearby player hears the sound.
        gate.getLevel().playSound(null, gate.getBlockPos(), event.get(), SoundSource.BLOCKS, volume, 1.0F);
        return true;
    }
}
