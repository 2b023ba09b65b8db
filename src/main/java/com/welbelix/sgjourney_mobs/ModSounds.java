/*
 * Declares the mod's sound events in a deferred register under the sgjourney_mobs namespace. Each
 * holder resolves to its SoundEvent only after SOUNDS has been attached to the mod event bus and
 * registration has run.
 */
package com.welbelix.sgjourney_mobs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "sgjourney_mobs");

    /**
     * Registered inline rather than through the helper below, but it builds the same kind of
     * variable-range event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JAFFA_HORN = SOUNDS.register(
            "jaffa_horn",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "jaffa_horn"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> REPLICATOR_AMBIENT = register("replicator_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> REPLICATOR_HURT = register("replicator_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> REPLICATOR_DEATH = register("replicator_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> REPLICATOR_STEP = register("replicator_step");

    private ModSounds() {
    }

    /**
     * The name serves as both the register key and the ResourceLocation path, so "replicator_hurt"
     * becomes sgjourney_mobs:replicator_hurt. With a variable-range event, how far the sound
     * carries grows with its volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(
                name,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", name))
        );
    }
}
