// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

// Stand-in helper (not in Minecraft): the NBT form of the data component values this mod stores on stacks.
final class ComponentNbt {
    private ComponentNbt() {
    }

    @Nullable
    static Tag encode(DataComponentType<?> type, Object value, HolderLookup.Provider registries) {
        // Only these value classes are written here; any other component value gives null and is
        // left out of the saved stack, where Minecraft encodes each component through its type's
        // codec.
        if (value instanceof CustomData data) return data.copyTag();
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof String s) return StringTag.valueOf(s);
        // A name is flattened to its plain text, so styling and translation keys are not read
        // back.
        if (value instanceof Component c) {
            CompoundTag tag = new CompoundTag();
            tag.putString("text", c.getString());
            return tag;
        }
        if (value instanceof ItemEnchantments enchantments) {
            // Enchantment id -> level.
            CompoundTag tag = new CompoundTag();
            enchantments.keySet().forEach(held -> tag.putInt(held.getKey().location().toString(), enchantments.getLevel(held)));
            return tag;
        }
        if (value instanceof ItemContainerContents contents) {
            ListTag list = new ListTag();
            contents.stream().forEach(stack -> list.add(stack.saveOptional(registries)));
            return list;
        }
        return null;
    }

    @Nullable
    static Object decode(DataComponentType<?> type, Tag tag, HolderLookup.Provider registries) {
        if (tag instanceof IntTag i) return i.getAsInt();
        if (tag instanceof StringTag s) return s.getAsString();
        if (tag instanceof ListTag list) {
            java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
            for (int i = 0; i < list.size(); i++) stacks.add(ItemStack.parseOptional(registries, list.getCompound(i)));
            return ItemContainerContents.fromItems(stacks);
        }
        if (tag instanceof CompoundTag compound && (type == DataComponents.ENCHANTMENTS || type == DataComponents.STORED_ENCHANTMENTS)) {
            Map<Holder<Enchantment>, Integer> levels = new HashMap<>();
            HolderLookup.RegistryLookup<Enchantment> enchantments = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (String id : compound.getAllKeys()) {
                enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id)))
                        .ifPresent(held -> levels.put(held, compound.getInt(id)));
            }
            return new ItemEnchantments(levels);
        }
        if (tag instanceof CompoundTag compound) {
            if (compound.size() == 1 && compound.contains("text") && type == net.minecraft.core.component.DataComponents.CUSTOM_NAME) {
                return Component.literal(compound.getString("text"));
            }
            return CustomData.of(compound);
        }
        return null;
    }
}
