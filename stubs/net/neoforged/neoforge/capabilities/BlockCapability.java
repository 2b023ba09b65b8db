// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

// Keeps the providers registered through RegisterCapabilitiesEvent; Level.getCapability asks getCapability here.
public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
    private final List<Entry<T, C>> providers = new CopyOnWriteArrayList<>();

    private record Entry<T, C>(Block block, BlockEntityType<?> type, IBlockCapabilityProvider<T, C> provider) {
    }

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> cap = REGISTRY.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
        if (cap.typeClass() != typeClass || cap.contextClass() != contextClass) {
            throw new IllegalStateException("Capability " + name + " already exists with other classes");
        }
        return (BlockCapability<T, C>) cap;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    void addBlockProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        providers.add(new Entry<>(block, null, provider));
    }

    void addBlockEntityProvider(BlockEntityType<?> type, IBlockCapabilityProvider<T, C> provider) {
        providers.add(new Entry<>(null, type, provider));
    }

    // The first provider that matches the block or block entity type and returns non-null wins.
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // A null state or block entity is not fetched from the level here, so block providers then
        // never match and block-entity providers match only a given block entity; NeoForge looks
        // both up from the level and position first.
        for (Entry<T, C> e : providers) {
            boolean matches = e.block() != null
                    ? state != null && state.getBlock() == e.block()
                    : blockEntity != null && blockEntity.getType() == e.type();
            if (matches) {
                T result = e.provider().getCapability(level, pos, state, blockEntity, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
