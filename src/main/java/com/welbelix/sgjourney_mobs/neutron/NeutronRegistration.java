/*
 * Registers the activator's block, block item, block entity type and menu, and exposes its fuel
 * tank and inventory as capabilities. Each step is skipped unless mekanism is loaded, leaving the
 * static fields null. The client screen and the creative tab entry check for that null. The item
 * and the block entity type read BLOCK, so the block registry must be handled before those
 * registries.
 */
package com.welbelix.sgjourney_mobs.neutron;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class NeutronRegistration {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "goauld_neutron_activator");
    public static NeutronBlock BLOCK;
    public static BlockEntityType<NeutronBlockEntity> ENTITY;
    public static MenuType<NeutronMenu> MENU;

    public static boolean enabled() {
        return ModList.get().isLoaded("mekanism");
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) {
            return;
        }
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new NeutronBlock(BlockBehaviour.Properties.of()
                    .strength(4.5F, 12.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NeutronBlock.LIT) ? 7 : 0));
            helper.register(ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> helper.register(ID, new BlockItem(BLOCK, new Item.Properties()) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
                // Adds five gray tooltip lines, with keys ending in .1 to .5.
                for (int i = 1; i <= 5; i++) {
                    lines.add(Component.translatable("tooltip.sgjourney_mobs.goauld_neutron_activator." + i)
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            ENTITY = BlockEntityType.Builder.of(NeutronBlockEntity::new, BLOCK).build(null);
            helper.register(ID, ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            MENU = IMenuTypeExtension.create(NeutronMenu::new);
            helper.register(ID, MENU);
        });
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        if (!enabled()) {
            return;
        }
        // Chemical capabilities are registered through the bridge, while fluid and item handlers
        // ignore the side and return the same tank and inventory on every face.
        MekanismBridge.register(event);
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ENTITY,
                (blockEntity, side) -> blockEntity.fuel);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY,
                (blockEntity, side) -> blockEntity.inventory);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (BLOCK != null && event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(BLOCK);
        }
    }
}
