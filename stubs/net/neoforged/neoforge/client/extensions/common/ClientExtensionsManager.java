// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

// Extensions registered through RegisterClientExtensionsEvent (fluids keyed by fluid, as this stand-in has no FluidType).
public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();
    static final Map<Fluid, IClientFluidTypeExtensions> FLUIDS = new ConcurrentHashMap<>();

    private ClientExtensionsManager() {
    }
}
