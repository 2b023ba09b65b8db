// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder());
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", DataComponentType.<ItemContainerContents>builder());
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", DataComponentType.<CustomData>builder());
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", DataComponentType.<ItemEnchantments>builder());
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", DataComponentType.<ItemEnchantments>builder());

    /**
     * The types are built here with no codec set, while the game's components carry codecs for
     * saving and for the network.
     */
    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
