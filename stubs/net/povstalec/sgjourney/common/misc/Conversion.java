// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.sgjourney.Galaxy;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

public class Conversion {
    public static ResourceKey<Symbols> stringToSymbols(String text) {
        ResourceLocation location = ResourceLocation.tryParse(text);
        return location == null || text.isEmpty() ? null : ResourceKey.create(Symbols.REGISTRY_KEY, location);
    }

    public static ResourceKey<Level> stringToDimension(String text) {
        ResourceLocation location = ResourceLocation.tryParse(text);
        return location == null || text.isEmpty() ? null : ResourceKey.create(Registries.DIMENSION, location);
    }

    public static ResourceKey<Galaxy> stringToGalaxyKey(String text) {
        ResourceLocation location = ResourceLocation.tryParse(text);
        return location == null || text.isEmpty() ? null : ResourceKey.create(Galaxy.REGISTRY_KEY, location);
    }
}
