// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

// A solar system: its dimensions share one address in its galaxy and one extragalactic address.
public class AddressRegion {
    public static final ResourceKey<Registry<AddressRegion>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sgjourney", "address_region"));

    private final ResourceKey<AddressRegion> key;
    private final ResourceKey<Galaxy> galaxy;
    private final Address.Immutable galacticAddress;
    private final Address.Immutable extragalacticAddress;
    private final ResourceKey<Symbols> symbols;
    private final List<ResourceKey<Level>> dimensions = new ArrayList<>();

    public AddressRegion(ResourceKey<AddressRegion> key, ResourceKey<Galaxy> galaxy, Address.Immutable galacticAddress,
            Address.Immutable extragalacticAddress, ResourceKey<Symbols> symbols) {
        this.key = key;
        this.galaxy = galaxy;
        this.galacticAddress = galacticAddress;
        this.extragalacticAddress = extragalacticAddress;
        this.symbols = symbols;
    }

    public ResourceKey<AddressRegion> getResourceKey() {
        return key;
    }

    public ResourceKey<Galaxy> getGalaxy() {
        return galaxy;
    }

    public Address.Immutable getGalacticAddress() {
        return galacticAddress;
    }

    public Address.Immutable getExtragalacticAddress() {
        return extragalacticAddress;
    }

    public ResourceKey<Symbols> getSymbols() {
        return symbols;
    }

    public List<ResourceKey<Level>> getDimensions() {
        return dimensions;
    }
}
