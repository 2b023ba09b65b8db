// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.data;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Galaxy;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

// One solar system per dimension, all in the Milky Way; addresses follow from the world seed and the dimension id.
public class Universe extends SavedData {
    private static final String FILE_NAME = "sgjourney-universe";
    public static final ResourceKey<Symbols> MILKY_WAY_SYMBOLS =
            ResourceKey.create(Symbols.REGISTRY_KEY, ResourceLocation.fromNamespaceAndPath("sgjourney", "milky_way"));

    private final Map<ResourceKey<Level>, AddressRegion> byDimension = new LinkedHashMap<>();
    private final Set<Address.Immutable> usedAddresses = new HashSet<>();
    private long seed;
    private MinecraftServer server;

    public static Universe get(MinecraftServer server) {
        Universe universe = server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Universe::new,
                (tag, provider) -> new Universe(), null), FILE_NAME);
        if (universe.server != server)
            universe.update(server);
        return universe;
    }

    public static Universe get(Level level) {
        return level.getServer() == null ? null : get(level.getServer());
    }

    public void update(MinecraftServer server) {
        this.server = server;
        this.seed = server.overworld().getSeed();
        for (ServerLevel level : server.getAllLevels())
            region(level.dimension());
    }

    private AddressRegion region(ResourceKey<Level> dimension) {
        AddressRegion region = byDimension.get(dimension);
        if (region != null || server == null || server.getLevel(dimension) == null)
            return region;
        Random random = new Random(seed * 31 + dimension.location().toString().hashCode());
        Address.Immutable galactic;
        do
            galactic = randomAddress(random, 6);
        while (!usedAddresses.add(galactic));
        Address.Immutable extragalactic;
        do
            extragalactic = randomAddress(random, 7);
        while (!usedAddresses.add(extragalactic));
        region = new AddressRegion(ResourceKey.create(AddressRegion.REGISTRY_KEY, dimension.location()), Galaxy.MILKY_WAY,
                galactic, extragalactic, MILKY_WAY_SYMBOLS);
        region.getDimensions().add(dimension);
        byDimension.put(dimension, region);
        return region;
    }

    private static Address.Immutable randomAddress(Random random, int length) {
        int[] symbols = new int[length];
        boolean[] used = new boolean[39];
        for (int i = 0; i < length; i++) {
            int symbol;
            do
                symbol = 1 + random.nextInt(38);
            while (used[symbol]);
            used[symbol] = true;
            symbols[i] = symbol;
        }
        return new Address.Immutable(symbols);
    }

    private static Address.Immutable plain(Address address) {
        return new Address.Immutable(address.withoutPointOfOrigin());
    }

    public AddressRegion getAddressRegionFromDimension(ResourceKey<Level> dimension) {
        return region(dimension);
    }

    public ResourceKey<AddressRegion> getAddressRegionKeyFromDimension(ResourceKey<Level> dimension) {
        AddressRegion region = region(dimension);
        return region == null ? null : region.getResourceKey();
    }

    public AddressRegion getSameGalaxyAddressRegion(AddressRegion origin, Address address) {
        Address.Immutable wanted = plain(address);
        for (AddressRegion region : byDimension.values())
            if ((origin == null || region.getGalaxy().equals(origin.getGalaxy())) && region.getGalacticAddress().equals(wanted))
                return region;
        return null;
    }

    public AddressRegion getAddressRegionFromExtragalacticAddress(Address address) {
        Address.Immutable wanted = plain(address);
        for (AddressRegion region : byDimension.values())
            if (region.getExtragalacticAddress().equals(wanted))
                return region;
        return null;
    }

    public Address.Immutable getAddressInGalaxyFromDimension(ResourceKey<Galaxy> galaxy, ResourceKey<Level> dimension) {
        AddressRegion region = region(dimension);
        return region != null && region.getGalaxy().equals(galaxy) ? region.getGalacticAddress() : null;
    }

    public Address.Immutable getExtragalacticAddressFromDimension(ResourceKey<Level> dimension) {
        AddressRegion region = region(dimension);
        return region == null ? null : region.getExtragalacticAddress();
    }

    public ResourceKey<Symbols> getSymbols(ResourceKey<Level> dimension) {
        AddressRegion region = region(dimension);
        return region == null ? null : region.getSymbols();
    }

    /**
     * Writes nothing, and the load factory passed in get ignores the saved tag, so every region is
     * rebuilt from the world seed on each load. Stargate Journey's own Universe writes its data to
     * this save file instead.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        return tag;
    }
}
