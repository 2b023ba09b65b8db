// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.apiimp;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CommonMinecoloniesAPIImpl {
    public static final ResourceKey<Registry<BuildingEntry>> BUILDINGS =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecolonies", "buildings"));
}
