// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PointOfOrigin {
    public static final ResourceKey<Registry<PointOfOrigin>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sgjourney", "point_of_origin"));
    public static final ResourceLocation UNIVERSAL_LOCATION = ResourceLocation.fromNamespaceAndPath("sgjourney", "universal");
}
