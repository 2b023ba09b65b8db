// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.data.Universe;

// Symbols are kept as given; a trailing 0 is the point of origin.
public abstract class Address {
    protected int[] symbols;

    protected Address(int[] symbols) {
        this.symbols = symbols == null ? new int[0] : symbols.clone();
    }

    public boolean isEmpty() {
        return symbols.length == 0;
    }

    public int[] toArray() {
        return symbols.clone();
    }

    public List<Integer> toList() {
        List<Integer> list = new ArrayList<>();
        for (int symbol : symbols)
            list.add(symbol);
        return list;
    }

    public int getLength() {
        return symbols.length;
    }

    public int symbolAt(int index) {
        return symbols[index];
    }

    public boolean hasPointOfOrigin() {
        return symbols.length > 0 && symbols[symbols.length - 1] == 0;
    }

    public int[] withoutPointOfOrigin() {
        return hasPointOfOrigin() ? Arrays.copyOf(symbols, symbols.length - 1) : symbols.clone();
    }

    public Type getType() {
        return Type.fromSymbols(withoutPointOfOrigin().length);
    }

    public boolean canBeDialed() {
        int[] plain = withoutPointOfOrigin();
        if (Type.fromSymbols(plain.length) == null)
            return false;
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] <= 0)
                return false;
            for (int j = 0; j < i; j++)
                if (plain[j] == plain[i])
                    return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Address address && Arrays.equals(symbols, address.symbols);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(symbols);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("-");
        for (int symbol : symbols)
            builder.append(symbol).append('-');
        return builder.toString();
    }

    public static int[] parse(String text) {
        return Arrays.stream(text.split("-")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    public enum Type {
        ADDRESS_7_CHEVRON(6),
        ADDRESS_8_CHEVRON(7),
        ADDRESS_9_CHEVRON(8);

        private final int symbols;

        Type(int symbols) {
            this.symbols = symbols;
        }

        public int getSymbolCount() {
            return symbols;
        }

        public static Type fromSymbols(int count) {
            for (Type type : values())
                if (type.symbols == count)
                    return type;
            return null;
        }
    }

    public static final class Immutable extends Address {
        public Immutable(int[] symbols) {
            super(symbols);
        }

        public Immutable(Address address) {
            super(address.symbols);
        }

        // From a Lua table: the values in key order.
        public Immutable(Map<Double, Double> table) {
            super(new TreeMap<>(table).values().stream().mapToInt(Double::intValue).toArray());
        }

        public static Immutable extendWithPointOfOrigin(Immutable address) {
            if (address.hasPointOfOrigin())
                return address;
            int[] extended = Arrays.copyOf(address.symbols, address.symbols.length + 1);
            return new Immutable(extended);
        }
    }

    public static final class Mutable extends Address {
        public Mutable() {
            super(new int[0]);
        }

        public Mutable(int[] symbols) {
            super(symbols);
        }

        public Mutable(Address address) {
            super(address.symbols);
        }
    }

    public static final class Dimension extends Address {
        private final ResourceKey<Level> dimension;
        private final Optional<ResourceKey<Galaxy>> galaxy;

        public Dimension(ResourceKey<Level> dimension, Optional<ResourceKey<Galaxy>> galaxy, int[] symbols) {
            super(symbols);
            this.dimension = dimension;
            this.galaxy = galaxy;
        }

        public ResourceKey<Level> getDimension() {
            return dimension;
        }

        public Optional<ResourceKey<Galaxy>> getGalaxy() {
            return galaxy;
        }

        public void generate(MinecraftServer server) {
            Universe universe = Universe.get(server);
            Address found = galaxy.isPresent() ? universe.getAddressInGalaxyFromDimension(galaxy.get(), dimension)
                    : universe.getExtragalacticAddressFromDimension(dimension);
            if (found != null)
                symbols = found.toArray();
        }

        public void saveToCompoundTag(CompoundTag tag, String key) {
            CompoundTag data = new CompoundTag();
            data.putString("dimension", dimension.location().toString());
            galaxy.ifPresent(g -> data.putString("galaxy", g.location().toString()));
            data.putIntArray("address", symbols);
            tag.put(key, data);
        }

        public static Dimension loadFromCompoundTag(CompoundTag tag, String key) {
            if (!tag.contains(key, Tag.TAG_COMPOUND))
                return null;
            CompoundTag data = tag.getCompound(key);
            ResourceLocation dimension = ResourceLocation.tryParse(data.getString("dimension"));
            if (dimension == null)
                return null;
            ResourceLocation galaxy = data.contains("galaxy", Tag.TAG_STRING) ? ResourceLocation.tryParse(data.getString("galaxy")) : null;
            return new Dimension(ResourceKey.create(Registries.DIMENSION, dimension),
                    Optional.ofNullable(galaxy).map(g -> ResourceKey.create(Galaxy.REGISTRY_KEY, g)), data.getIntArray("address"));
        }
    }
}
