// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    protected boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains("LootTable", 8)) {
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable")));
            lootTableSeed = tag.getLong("LootTableSeed");
            return true;
        }
        return false;
    }

    protected boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) {
            return false;
        }
        tag.putString("LootTable", lootTable.location().toString());
        if (lootTableSeed != 0L) {
            tag.putLong("LootTableSeed", lootTableSeed);
        }
        return true;
    }

    // Rolls the table once (seeded when a seed is set) and puts each stack into a random empty slot.
    public void unpackLootTable(Player player) {
        // The player argument is never read, while Minecraft uses it for the luck and this-entity
        // loot parameters and to fire the loot-generation advancement trigger.
        if (lootTable == null || !(level instanceof ServerLevel serverLevel) || serverLevel.getServer() == null) {
            return;
        }
        ResourceKey<LootTable> key = lootTable;
        lootTable = null;
        RandomSource random = lootTableSeed == 0L ? serverLevel.getRandom() : RandomSource.create(lootTableSeed);
        LootParams.Builder params = new LootParams.Builder(serverLevel).withOptionalParameter(LootContextParams.BLOCK_ENTITY, this);
        List<ItemStack> stacks = LootTable.get(serverLevel.getServer().getResourceManager(), key.location())
                .map(table -> table.getRandomItems(params, random)).orElse(List.of());
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItems().get(i).isEmpty()) {
                free.add(i);
            }
        }
        for (ItemStack stack : stacks) {
            if (free.isEmpty()) {
                break;
            }
            // Each stack goes whole into one random free slot, whereas Minecraft's table fill may
            // also split stacks across empty slots.
            getItems().set(free.remove(random.nextInt(free.size())), stack);
        }
        setChanged();
    }

    @Override
    public boolean isEmpty() {
        unpackLootTable(null);
        return super.isEmpty();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        unpackLootTable(null);
        return super.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        unpackLootTable(null);
        return super.removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack getItem(int slot) {
        unpackLootTable(null);
        return super.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        super.setItem(slot, stack);
    }
}
