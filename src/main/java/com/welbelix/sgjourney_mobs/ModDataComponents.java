/*
 * Registers one integer data component in the sgjourney_mobs namespace, available once the
 * deferred register has run.
 */
package com.welbelix.sgjourney_mobs;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {

    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "sgjourney_mobs");

    /**
     * The value is saved through Codec.INT and sent to clients as a variable-length int, so 300
     * takes two bytes while any negative value takes five.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> VANIR_ENERGY =
            DATA_COMPONENTS.register("vanir_energy",
                    () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    private ModDataComponents() {}
}
