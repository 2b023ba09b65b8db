// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.fluids.NaquadahFluid;

public class FluidInit {
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "sgjourney");

    public static final DeferredHolder<Fluid, Fluid> LIQUID_NAQUADAH_SOURCE = FLUIDS.register("liquid_naquadah", NaquadahFluid::new);
    public static final DeferredHolder<Fluid, Fluid> HEAVY_LIQUID_NAQUADAH_SOURCE = FLUIDS.register("heavy_liquid_naquadah", NaquadahFluid::new);

    public static void register(IEventBus eventBus) {
        FLUIDS.register(eventBus);
    }
}
