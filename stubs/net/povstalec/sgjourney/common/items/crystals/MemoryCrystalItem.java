// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items.crystals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.items.ItemData;

// Keeps a list of memory entries; when full the oldest entry is dropped if overwriting is allowed.
public class MemoryCrystalItem extends AbstractCrystalItem {
    public static final int CAPACITY = 16;

    public MemoryCrystalItem(Properties properties) {
        super(properties, false);
    }

    public ListTag getMemory(ItemStack stack) {
        return ItemData.read(stack).getList("Memory", Tag.TAG_COMPOUND);
    }

    // Returns the entry (to pass on to the next crystal), or null if it could not be stored.
    public CompoundTag saveCompound(ItemStack stack, CompoundTag entry, boolean overwriteOldest) {
        ListTag memory = getMemory(stack);
        if (memory.size() >= CAPACITY) {
            if (!overwriteOldest)
                return null;
            memory.remove(0);
        }
        memory.add(entry.copy());
        ItemData.edit(stack, tag -> tag.put("Memory", memory));
        return entry;
    }
}
