// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

// Every gate record by its 9-chevron address (8 symbols and the point of origin); saved with the overworld.
public class BlockEntityList extends SavedData {
    private static final String FILE_NAME = "sgjourney-block_entities";

    private final MinecraftServer server;
    private final Map<Address.Immutable, Stargate> stargates = new LinkedHashMap<>();

    public BlockEntityList(MinecraftServer server) {
        this.server = server;
    }

    public static BlockEntityList get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> new BlockEntityList(server),
                (tag, provider) -> load(server, tag), null), FILE_NAME);
    }

    public static BlockEntityList get(ServerLevel level) {
        return get(level.getServer());
    }

    private static BlockEntityList load(MinecraftServer server, CompoundTag tag) {
        BlockEntityList list = new BlockEntityList(server);
        list.deserialize(tag);
        return list;
    }

    public Address.Immutable generate9ChevronAddress(RandomSource random) {
        while (true) {
            int[] symbols = new int[9];
            boolean[] used = new boolean[39];
            for (int i = 0; i < 8; i++) {
                int symbol;
                do
                    symbol = 1 + random.nextInt(38);
                while (used[symbol]);
                used[symbol] = true;
                symbols[i] = symbol;
            }
            Address.Immutable address = new Address.Immutable(symbols);
            if (!stargates.containsKey(address))
                return address;
        }
    }

    private static Address.Immutable key(Address.Immutable address) {
        return address == null ? null : Address.Immutable.extendWithPointOfOrigin(address);
    }

    public Stargate getStargate(Address.Immutable address) {
        return address == null ? null : stargates.get(key(address));
    }

    public Map<Address.Immutable, Stargate> getStargates() {
        return stargates;
    }

    public boolean containsStargate(Address.Immutable address) {
        return address != null && stargates.containsKey(key(address));
    }

    public void addStargate(Address.Immutable address, Stargate stargate) {
        stargates.put(key(address), stargate);
        setDirty();
    }

    public void removeStargate(Address.Immutable address) {
        if (address != null && stargates.remove(key(address)) != null)
            setDirty();
    }

    public void deserialize(CompoundTag tag) {
        CompoundTag gates = tag.getCompound("stargates");
        for (String name : gates.getAllKeys()) {
            CompoundTag data = gates.getCompound(name);
            StargateType<?> type = StargateType.getType(ResourceLocation.tryParse(data.getString("stargate_type")));
            if (type == null)
                continue;
            Address.Immutable address = key(new Address.Immutable(Address.parse(name)));
            Stargate stargate = type.create(server);
            stargate.deserializeNBT(address, data, server.registryAccess());
            stargates.put(address, stargate);
        }
    }

    public CompoundTag serialize() {
        CompoundTag gates = new CompoundTag();
        HolderLookup.Provider provider = server.registryAccess();
        for (Map.Entry<Address.Immutable, Stargate> entry : stargates.entrySet()) {
            CompoundTag data = new CompoundTag();
            entry.getValue().serializeNBT(data, provider);
            if (entry.getValue().getStargateType() != null && !data.contains("stargate_type"))
                data.putString("stargate_type", String.valueOf(entry.getValue().getStargateType().getId()));
            gates.put(entry.getKey().toString(), data);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("stargates", gates);
        return tag;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.merge(serialize());
        return tag;
    }
}
